package com.bravifen.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;

import com.bravifen.AppHost;
import com.bravifen.R;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_Login;
import com.bravifen.util.AppConfigUtil;
import com.bravifen.weibo.ShareUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Steps the settings, sharing and sign-in tests (issue 12) take through the app's own screens. */
class SocialSteps {

	/**
	 * The app from its start to the square; signed in with a Weibo id when weiboId is not null (the
	 * saved sign-in LoadActivity uses). ShareUtil's assistants outlive a test, so they go first.
	 */
	static Activity square(String weiboId) throws Exception {
		ShareUtil.getInstance().destroy();
		if (weiboId != null) {
			SharedPreferences.Editor e = AppConfigUtil.getConfigSharedPreferences(RuntimeEnvironment.getApplication()).edit();
			e.putString(AppConfigUtil.USER_ID, weiboId).putInt(AppConfigUtil.USER_ID_TYPE, TCQ_Login.Type.Weibo_Oid.getNumber()).commit();
		}
		Activity screen = AppHost.launch();
		if (screen instanceof IntroductionActivity) {
			ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
			pager.setCurrentItem(pager.getAdapter().getCount() - 1);
			screen.findViewById(R.id.startTxt).performClick();
			screen = AppHost.follow(15000);
		}
		return screen;
	}

	/** Clicks a view and brings up the activity that the click starts. */
	static Activity open(Activity a, int viewId) {
		a.findViewById(viewId).performClick();
		return AppHost.follow(5000);
	}

	/** Hands the result of a finished activity to the one that started it for a result. */
	static void returnResult(Activity caller, Activity started) {
		shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
		AppHost.idle(100);
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits until a toast with this text shows; false when none does in time. */
	static boolean toastShows(String text, long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			AppHost.idle(50);
			if (ShadowToast.showedToast(text)) {
				return true;
			}
		} while (System.currentTimeMillis() < end);
		return false;
	}
}
