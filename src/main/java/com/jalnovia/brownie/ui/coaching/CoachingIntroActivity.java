/*
 * Shows a coaching intro screen. "Let's go" opens CoachingActivity for a result, and the title bar
 * closes the screen with RESULT_CANCELED. When coaching returns RESULT_OK, the account preference
 * coaching_done is set. In every case the result code is passed on to this screen's caller before
 * it finishes.
 */
package com.jalnovia.brownie.ui.coaching;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieActivity;

public class CoachingIntroActivity extends BrownieActivity {

	private static final String TAG = "CoachingIntroActivity";

	private static final int COACHING = 1003;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		showTitleBar = false;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.coaching_intro_activity);

		findViewById(R.id.coaching_intro_titlebar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onExit();
			}
		});

		findViewById(R.id.coaching_intro_lets_go).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchCoaching();
			}
		});
	}

	private void onExit() {
		setResult(RESULT_CANCELED);
		onBackPressed();
	}

	private void launchCoaching() {
		Intent intent;
		// Element 0 of the start list is INTRO, so the ready button appears after the last video.
		intent = CoachingActivity.getStartIntent(getApplicationContext(), CoachingActivity.getCoachingStartList().get(0));
		startActivityForResult(intent, COACHING);
	}

	@Override
	protected void onActivityResult(int requestCode,
									int resultCode, Intent data) {
		// Results for other request codes are ignored.
		if(requestCode == COACHING) {
			if(resultCode == RESULT_OK) {
				ApplicationManager.getInstance().getAccountPreference().setPreference("coaching_done", true);
			}
			setResult(resultCode);
			finish();
		}
	}
}
