/*
 * Shows the record layout on its own and sets its playback bar to 50. It attaches no listeners and
 * does no recording.
 */
package com.bravifen.activity;

import android.os.Bundle;
import android.widget.ProgressBar;

import com.bravifen.R;
import com.bravifen.base.BaseActivity;

public class RecordActivity extends BaseActivity{
	private ProgressBar playProgressBar;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record);
		playProgressBar = (ProgressBar) findViewById(R.id.playProgressBar);
		playProgressBar.setProgress(50);
	}

}
