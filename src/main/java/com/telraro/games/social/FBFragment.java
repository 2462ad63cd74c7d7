/*
 * Shows the Facebook login button and hands each lifecycle call of the fragment to the SDK's
 * UiLifecycleHelper, whose session callback asks the game's FacebookInterface to refresh its
 * connection state. The helper is built in onCreate, so the other lifecycle methods expect
 * onCreate to have run first. setFacebookInterface must be called before any session change
 * arrives, because the callback dereferences that field.
 */
package com.telraro.games.social;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.telraro.gamecorelib.R;

/**
 * Shows the Facebook login button and tells the game of every session change.
 */
public class FBFragment extends Fragment {

	private UiLifecycleHelper uiHelper;
	private FacebookInterface facebookInterface;

	private final Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// The session, state and exception are not passed on; the callback only triggers the
			// refresh.
			facebookInterface.refreshConnectionState();
		}
	};

	public void setFacebookInterface(FacebookInterface facebookInterface) {
		this.facebookInterface = facebookInterface;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uiHelper = new UiLifecycleHelper(getActivity(), callback);
		uiHelper.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_fb, container, false);
		LoginButton loginButton = (LoginButton) view.findViewById(R.id.fbLogin);
		// Ties the button to this fragment so its login result comes back through onActivityResult
		// below and on to the helper.
		loginButton.setFragment(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}
}
