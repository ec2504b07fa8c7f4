/*
 * A back button plus one text view, whose string resource is chosen by the starting intent's
 * "txt_type" extra.
 */
package com.evlatec.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.b5m.mylauncher.R;

/**
 * Shows a text with a back button: extra "txt_type" 0 is the user agreement, 1 the thanks.
 */
public class TxtActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because requesting a window feature after the
		// content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.txt_activity);
		findViewById(R.id.back).setOnClickListener(this);
		// A missing extra reads as 0. Any value other than 1, for example 2, shows protocal_txt.
		int type = getIntent().getIntExtra("txt_type", 0);
		((TextView) findViewById(R.id.txt)).setText(type == 1 ? R.string.thanks_txt : R.string.protocal_txt);
	}

	@Override
	public void onClick(View v) {
		// Only the back button has this listener, so every click ends the page.
		finish();
	}
}
