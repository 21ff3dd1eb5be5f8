/*
 * Shows a static about page with a back button. The button and a left-to-right swipe both call
 * goBack, which adds a slide-out transition. dispatchTouchEvent checks for the swipe before any
 * child view sees the event.
 */
package com.bravifen.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.bravifen.R;
import com.bravifen.base.BaseActivity;
import com.bravifen.util.CommonUtil;

public class AboutActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		View cancel = findViewById(R.id.goBack);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
	}
	
	@Override
	protected void goBack() {
		super.goBack();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result;
		if (CommonUtil.touchLeft2Right(ev)) {
			goBack();
			result = true;
		} else {
			result = super.dispatchTouchEvent(ev);
		}
		return result;
	}

}
