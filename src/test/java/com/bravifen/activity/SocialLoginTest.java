/*
 * Signs in from the square's login dialog with Sina Weibo, or with QQ, whose Tencent Weibo page
 * returns its result to the dialog's owner activity, and checks what the app saves. signedIn waits
 * for the app's user object, then reads back the saved id and its id type; the tests compare these
 * with the primed id and the TCQ_Login type numbers. A cancelled sign-in leaves no user and no
 * toast, and the dialog stays open.
 */
package com.bravifen.activity;

import static com.bravifen.activity.SocialSteps.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;

import com.bravifen.AppHost;
import com.bravifen.R;
import com.bravifen.base.Global;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_Login;
import com.bravifen.util.AppConfigUtil;
import com.tencent.weibo.OAuthV2AuthorizeWebView;
import com.weibo.net.Weibo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Signing in with Sina Weibo and with "QQ" (Tencent Weibo) from the login dialog. */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest {

	/**
	 * The Robolectric application, cast to the app's Global, which holds the signed-in user.
	 */
	private static Global global() {
		return (Global) RuntimeEnvironment.getApplication();
	}

	/** Waits for the app's LoginTask; the saved sign-in, or null. */
	private static String[] signedIn() {
		// Up to 100 checks 50 ms apart for getUser_2 to become non-null, then 100 ms more before
		// the preferences are read.
		for (int i = 0; i < 100 && global().getUser_2() == null; i++) {
			AppHost.idle(50);
		}
		AppHost.idle(100);
		SharedPreferences p = AppConfigUtil.getConfigSharedPreferences(global());
		// Null when no user appeared; the type reads as -1 when it was never saved.
		return global().getUser_2() == null ? null
				: new String[] { p.getString(AppConfigUtil.USER_ID, null), String.valueOf(p.getInt(AppConfigUtil.USER_ID_TYPE, -1)) };
	}

	private static Dialog loginDialog() throws Exception {
		square(null).findViewById(R.id.mainMenuLogin).performClick();
		AppHost.idle(200);
		// The latest dialog is taken as the login dialog, so nothing else may open between the
		// click and this call.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void signInWithSinaWeibo() throws Exception {
		Dialog login = loginDialog();
		String uid = AppHost.unique("sina");
		Weibo.setNextAuthorization(AppHost.unique("tok"), uid, 3600);
		login.findViewById(R.id.sinaWeiboLogin).performClick();
		assertArrayEquals(new String[] { uid, String.valueOf(TCQ_Login.Type.Weibo_Oid.getNumber()) }, signedIn());
		assertFalse("the login dialog closes", login.isShowing());
	}

	@Test
	public void signInWithQqThroughTencentWeiboResult7() throws Exception {
		Dialog login = loginDialog();
		String openId = AppHost.unique("qq");
		OAuthV2AuthorizeWebView.setNextAuthorization(AppHost.unique("tok"), openId, 3600);
		login.findViewById(R.id.qqLogin).performClick();
		Activity page = AppHost.follow(3000);
		assertTrue(page instanceof OAuthV2AuthorizeWebView);
		// The page's result goes to the dialog's owner activity, the one that started the page.
		returnResult(login.getOwnerActivity(), page);
		assertArrayEquals(new String[] { openId, String.valueOf(TCQ_Login.Type.Qq_Oid.getNumber()) }, signedIn());
	}

	@Test
	public void cancelledAuthorisationSignsNobodyInAndSaysNothing() throws Exception {
		Dialog login = loginDialog();
		// Nothing is primed, so both sign-ins end without an answer; only the QQ one opens a page
		// to return.
		login.findViewById(R.id.sinaWeiboLogin).performClick();
		login.findViewById(R.id.qqLogin).performClick();
		returnResult(login.getOwnerActivity(), AppHost.follow(3000));
		AppHost.idle(500);
		assertNull(global().getUser_2());
		assertNull(toast());
		assertTrue("the login dialog stays", login.isShowing());
	}
}
