/*
 * Opens WallPaperMarketActivity as soon as it is created, then finishes, so only the market screen
 * stays on the back stack.
 */
package com.evlatec.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WallPaperMarketActivityPreload extends Activity {
	
	private static final String TAG = "[myLauncher][WallPaperMarketActivityPreload]";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i = new Intent(WallPaperMarketActivityPreload.this, WallPaperMarketActivity.class);
		startActivity(i);
		this.finish();
	}

}
