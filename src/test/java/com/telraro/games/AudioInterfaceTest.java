/*
 * Drives the AudioInterface bridge that MainActivity registers on its WebView. Its private sounds
 * map is read by reflection to reach each MediaPlayer, so the shadow player's state, looping,
 * volume, position and completion callback can be checked.
 */
package com.telraro.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;

import com.telraro.MainActivity;
import com.telraro.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class AudioInterfaceTest {

	private WebView webView;
	private AudioInterface audioInterface;
	private Map<String, MediaPlayer> sounds;

	@Before
	@SuppressWarnings("unchecked")
	public void startGame() throws Exception {
		// the host's part: Robolectric's MediaPlayer plays any media for a second
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = (WebView) activity.findViewById(R.id.webView);
		audioInterface = (AudioInterface) shadowOf(webView).getJavascriptInterface("audioInterface");
		Field field = AudioInterface.class.getDeclaredField("sounds");
		field.setAccessible(true);
		// The map's keys join the asset path under football_mania with the id after "::", so
		// kick.wav with id 1 becomes football_mania/kick.wav::1.
		sounds = (Map<String, MediaPlayer>) field.get(audioInterface);
	}

	@Test
	public void soundsPlayPauseLoopSeekAndMute() {
		audioInterface.load("kick.wav", 1);
		MediaPlayer player = sounds.get("football_mania/kick.wav::1");
		assertEquals(State.PREPARED, shadowOf(player).getState());
		audioInterface.play("kick.wav", 1);
		assertEquals(State.STARTED, shadowOf(player).getState());
		audioInterface.pause("kick.wav", 1);
		assertEquals(State.PAUSED, shadowOf(player).getState());
		// With the first flag false and the second true, the player loops at the given volume 0.5;
		// with the first flag true and the second false, it stops looping and its volume drops to
		// 0, although 0.5 is passed.
		audioInterface.updateState("kick.wav", 1, false, true, 0.5f);
		assertTrue(player.isLooping());
		assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0);
		audioInterface.updateState("kick.wav", 1, true, false, 0.5f);
		assertFalse(player.isLooping());
		assertEquals(0f, shadowOf(player).getRightVolume(), 0);
		audioInterface.seek("kick.wav", 1, 300);
		// The seek finishes on the main looper, which must be idled before the position reads 300.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(300, player.getCurrentPosition());
	}

	@Test
	public void anEndedSoundTellsTheGameItsId() {
		audioInterface.load("kick.wav", 4);
		audioInterface.play("kick.wav", 4);
		// 1001 ms runs past the one-second length set in startGame, so the completion fires and
		// reports id 4 to the page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
		assertEquals("javascript:NE.AndroidAudio.onCompletion(4);", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void releaseDropsEveryIdOfAPathAndAMissingFileLeavesTheRest() {
		audioInterface.load("kick.wav", 1);
		audioInterface.load("kick.wav", 2);
		audioInterface.load("goal.wav", 1);
		// missing.wav has no asset, so id 3 leaves no entry. Releasing kick.wav ends both of its
		// ids, and only goal.wav::1 remains, still playable.
		audioInterface.load("missing.wav", 3);
		MediaPlayer kick = sounds.get("football_mania/kick.wav::2");
		audioInterface.release("kick.wav");
		assertEquals(State.END, shadowOf(kick).getState());
		assertEquals("[football_mania/goal.wav::1]", sounds.keySet().toString());
		audioInterface.play("goal.wav", 1);
		assertEquals(State.STARTED, shadowOf(sounds.get("football_mania/goal.wav::1")).getState());
	}
}
