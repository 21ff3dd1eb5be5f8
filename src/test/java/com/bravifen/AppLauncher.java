package com.bravifen;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.bravifen.activity.IntroductionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: the stand-in server, then the app from LoadActivity to the screen it
 * reaches, whose visible texts are printed. Run only on request (-Dtest=AppLauncher).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		Activity screen = AppHost.launch();
		if (screen instanceof IntroductionActivity) {
			// a first visit: go through the introduction as a person would
			print(screen);
			ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
			pager.setCurrentItem(pager.getAdapter().getCount() - 1);
			screen.findViewById(R.id.startTxt).performClick();
			screen = AppHost.follow(15000);
		}
		print(screen);
	}

	private static void print(Activity screen) {
		AppHost.idle(3000); // let the screen's first loads arrive
		System.out.println("== " + screen.getClass().getSimpleName());
		for (String text : AppHost.visibleTexts(screen)) {
			System.out.println(text);
		}
	}
}
