/*
 * Shows a single ImageView, created in code with no image set, as the whole content of the screen.
 */
package com.bravifen.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

public class TestActivity extends Activity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView imageView=new ImageView(this);
		
		setContentView(imageView);
	}
}
