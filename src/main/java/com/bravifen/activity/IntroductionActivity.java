/*
 * Runs a paged introduction whose pages come from three drawables, with a CircleIndicator that
 * tracks the selected page. Reaching the last page slides in the start view, and tapping startTxt
 * opens SquareActivity and finishes. The BACK_TO_SQUARE_PAGE intent extra decides whether Back
 * opens SquareActivity or just closes.
 */
package com.bravifen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.bravifen.R;
import com.bravifen.adapter.IntroductionViewPagerAdapter;
import com.bravifen.base.BaseActivity;
import com.bravifen.widget.CircleIndicator;

public class IntroductionActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Intent extra key; when true, Back opens SquareActivity instead of only finishing.
	 */
	public final static String BACK_TO_SQUARE_PAGE = "BACK_TO_SQUARE_PAGE";
	
	private ViewPager viewpager;
	private View start;
	private View startTxt;
	private IntroductionViewPagerAdapter adapter;
	private Animation bottomIn;
	private CircleIndicator indicator;
	private int[] introPictures;
	private boolean backToSquare = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.introduction);
		introPictures = new int[]{R.drawable.intro1, R.drawable.intro2, R.drawable.intro3};
		backToSquare = this.getIntent().getBooleanExtra(BACK_TO_SQUARE_PAGE, false);
		
		start = findViewById(R.id.start);
		startTxt = findViewById(R.id.startTxt);
		startTxt.setOnClickListener(this);
		viewpager = (ViewPager) findViewById(R.id.viewpager);
		adapter = new IntroductionViewPagerAdapter(this, introPictures);
		viewpager.setAdapter(adapter);
		// The listener reads indicator, which is assigned below, but only when a page is selected
		// after onCreate.
		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int which) {
				indicator.setSelection(which);
				pageToggle(which);
			}
		});
		
		indicator = (CircleIndicator) findViewById(R.id.indicator);
		indicator.setCount(adapter.getCount());
		indicator.setSelection(0);
		bottomIn = AnimationUtils.loadAnimation(this, R.anim.bottom_in);
		
		// The setting is written as soon as the introduction opens, not when the user finishes it.
		global.setSetting("FIRST_VISITE_KEY", "FIRST_VISITE_VALUE_NO");
	}
	
	@Override
	protected boolean isAddStatistics() {
		return false;
	}
	
	/**
	 * Acts only on the last page. The GONE check keeps the slide-in from replaying when the user
	 * returns to that page, and the start view is never hidden again.
	 */
	private final void pageToggle(int which) {
		if(which == adapter.getCount() - 1) {
			if(start.getVisibility() == View.GONE) {
				start.startAnimation(bottomIn);
				start.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.startTxt:
			Intent i = new Intent(this, SquareActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses an existing SquareActivity in the task and removes
			// the activities above it.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			finish();
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The repeat-count check lets a held Back key act only once.
		if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if(backToSquare) {
				Intent i = new Intent(this, SquareActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
				finish();
			}else {
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		}
		return false;
	}

}
