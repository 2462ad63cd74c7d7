/*
 * Plays game sounds for the page. JavaScript loads each asset into its own MediaPlayer and then
 * controls it by the same path and numeric id. Players are kept in a table keyed by the asset path
 * under football_mania/ plus "::" and the id, so one file can be loaded several times under
 * different ids. When a player finishes, its key is found by identity and the id is sent back to
 * the page.
 */
package com.telraro.games;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class AudioInterface implements MediaPlayer.OnCompletionListener {

  private static final boolean DEBUG = false;
  private JavascriptClient jsClient;
  private Hashtable<String, MediaPlayer> sounds;
  private Context context;

  public AudioInterface(Context context, JavascriptClient jsClient) {
    this.jsClient = jsClient;
    this.context = context;
    this.sounds = new Hashtable<String, MediaPlayer>();
  }

  @JavascriptInterface
  public void load(String audio, int id) {
    String audioUrl = audioUrl(audio);
    try
    {
      // The player is prepared synchronously from the asset's offset and length. Any failure is
      // printed and nothing is stored, so later calls for that key find no player.
      AssetFileDescriptor fileDescriptor = context.getAssets().openFd(audioUrl);
      MediaPlayer mp = new MediaPlayer();
      mp.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
      fileDescriptor.close();
      mp.prepare();
      mp.setOnCompletionListener(this);
      this.sounds.put(this.audioKey(audio, id), mp);        
    } catch(Throwable e){
      e.printStackTrace();
    }
  }

  @JavascriptInterface
  public void release(String audioPath) {
    // Matching keys are collected first and removed afterwards, because removing from the table
    // while iterating its entries would break the iterator. Matching is by substring, so an empty
    // path releases every sound.
    ArrayList<String> keys = new ArrayList<String>();
    Iterator<Map.Entry<String, MediaPlayer>> iterator = this.sounds.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, MediaPlayer> entry = iterator.next();
      String key =  entry.getKey();
      if (key.contains(audioPath)){
        keys.add(key);
      }
    }

    Iterator<String> keyIterator = keys.iterator();
    while(keyIterator.hasNext()) {
      String name = keyIterator.next();
      this.sounds.get(name).release();
      this.sounds.remove(name);
    }
  }

  @JavascriptInterface
  public void play(String audio, int id) {
    String key = this.audioKey(audio, id);
    // The sound must already have been loaded with the same audio and id.
    MediaPlayer mp = this.sounds.get(key);
    mp.start();
  }

  @JavascriptInterface
  public void pause(String audio, int id) {
    String key = this.audioKey(audio, id);
    MediaPlayer mp = this.sounds.get(key);
    mp.pause();
  }

  @JavascriptInterface
  public void updateState(String audio, int id, boolean mute, boolean loop, float volume) {
    String key = this.audioKey(audio, id);
    MediaPlayer mp = this.sounds.get(key);
    mp.setLooping(loop);
    // Muting sets both channels to zero whatever the volume is; otherwise the single volume
    // applies to both channels.
    if (mute) {
      mp.setVolume(0, 0);
    } else {
      mp.setVolume(volume, volume);
    }

  }

  @JavascriptInterface
  public void seek(String audio, int id, int time) {
    String key = this.audioKey(audio, id);
    MediaPlayer mp = this.sounds.get(key);
    mp.seekTo(time);
  }

  private String audioUrl(String audio) {
    return "football_mania/" + audio;
  }

  private String audioKey(String audio, int id) {
    return this.audioUrl(audio) + "::" + id;	
  }

  @Override
  public void onCompletion(MediaPlayer player) {
    String sound = null;
    Iterator<Map.Entry<String, MediaPlayer>> iterator = this.sounds.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, MediaPlayer> entry = iterator.next();
      String key =  entry.getKey();
      MediaPlayer value = entry.getValue();

      if (value == player) {
        sound = key;
        break;
      }
    }
    String id = null;
    if (sound != null) {
      // A key such as football_mania/goal.mp3::3 yields the id 3. An unknown player leaves the id
      // null, and the page receives null.
      id = sound.split("::")[1];
    }
    jsClient.dispatchToJS("javascript:NE.AndroidAudio.onCompletion(" + id + ");");
  }

}
