/*
 * Tests the settings and about screens by clicking each row and checking what the app asked for.
 * It opens screens with the SocialSteps helpers and picks dialog options with TwoUsers.choose.
 * started() returns the app's next activity request without bringing it up, and prompts() counts
 * the update dialogs shown so far. Stored settings are read back through Global, and sign-in state
 * through the config preferences. The exit test also checks that the process was killed.
 */
package com.bravifen.activity;

import static com.bravifen.activity.SocialSteps.*;
import static com.bravifen.activity.TwoUsers.choose;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;
import android.view.View;

import com.bravifen.AppHost;
import com.bravifen.R;
import com.bravifen.base.Global;
import com.bravifen.util.AppConfigUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** The settings screen and the about screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private static Global global() {
		// The application object is the app's Global, which holds its settings and the signed-in
		// user.
		return (Global) RuntimeEnvironment.getApplication();
	}

	/** The next activity the app asked for, without bringing it up (also the system's screens). */
	private static Intent started() {
		AppHost.idle(100);
		// getNextStartedActivity removes the intent it returns, so each request can be read only
		// once.
		return shadowOf(global()).getNextStartedActivity();
	}

	/** The update prompts shown so far (the square checks once at its start too). */
	private static List<AlertDialog> prompts() {
		// Counts every update dialog ever shown, so callers compare the count before and after a
		// click.
		List<AlertDialog> prompts = new ArrayList<AlertDialog>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && string(R.string.new_version).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				prompts.add((AlertDialog) d);
			}
		}
		return prompts;
	}

	@Test
	public void settingsOpenShareSettingsInvitesRatingAboutAndIntroduction() throws Exception {
		String name = AppHost.unique("sina");
		Activity settings = open(square(name), R.id.mainMenuTitleSetting);
		assertTrue(open(settings, R.id.shareSetting) instanceof ShareSettingActivity);

		settings.findViewById(R.id.invite).performClick();
		choose(string(R.string.invite_by_microblog));
		assertTrue(AppHost.follow(3000) instanceof MicroBlogInviteActivity);
		settings.findViewById(R.id.invite).performClick();
		choose(string(R.string.invite_by_sms));
		Intent sms = started();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS goes to no recipient ("smsto:") and carries the share text as its body.
		assertEquals("smsto:", sms.getDataString());
		assertEquals(string(R.string.share_sms), sms.getStringExtra("sms_body"));
		settings.findViewById(R.id.invite).performClick();
		choose(string(R.string.invite_by_email));
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The mail is wrapped in a chooser, and the send intent is its EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(string(R.string.share_object), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue("signed in: the mail names the user", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
				.contains(global().getUser_2().getFName()));

		settings.findViewById(R.id.scoreToTalpic).performClick();
		assertEquals("market://details?id=com.bravifen", started().getDataString());
		assertTrue(open(settings, R.id.aboutTalpic) instanceof AboutActivity);
		settings.findViewById(R.id.versionIntroduction).performClick();
		Intent intro = started();
		assertEquals(IntroductionActivity.class.getName(), intro.getComponent().getClassName());
		// The intent's default is true here, so the assertion passes only if the app explicitly
		// sets BACK_TO_SQUARE_PAGE to false.
		assertFalse(intro.getBooleanExtra("BACK_TO_SQUARE_PAGE", true));
		assertFalse(settings.isFinishing());
	}

	@Test
	public void ratingFallsBackToTheWebWithoutAStore() throws Exception {
		Activity settings = open(square(null), R.id.mainMenuTitleSetting);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=com.bravifen"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "a.browser";
		browser.activityInfo.name = "a.browser.Main";
		shadowOf(global().getPackageManager()).addResolveInfoForIntent(web, browser);
		// With activity checking on, starting an intent that nothing resolves fails, so the market
		// address has no handler and the app has to fall back to the web address that the browser
		// resolves.
		shadowOf(global()).checkActivities(true);
		settings.findViewById(R.id.scoreToTalpic).performClick();
		assertEquals(web.getDataString(), started().getDataString());
	}

	@Test
	public void checkForUpdateNotificationsLogOutAndExit() throws Exception {
		Activity square = square(AppHost.unique("sina"));
		Activity settings = open(square, R.id.mainMenuTitleSetting);
		// The square may already have shown a prompt when it started, so only prompts after this
		// count are considered.
		int shown = prompts().size();
		settings.findViewById(R.id.checkNewVersion).performClick();
		// Polls every 50 ms, at most 100 times, so about 5 s in all.
		for (int i = 0; i < 100 && prompts().size() == shown; i++) {
			AppHost.idle(50);
		}
		AlertDialog prompt = prompts().get(shown);
		// The prompt must be showing, and its message must name version 1.1.
		assertTrue("the stand-in server's newest version is 1.1", prompt.isShowing()
				&& shadowOf(prompt).getMessage().toString().contains("1.1"));

		View notify = settings.findViewById(R.id.openMessageNotify);
		notify.performClick();
		// Each click flips the stored notification setting between off and on.
		assertEquals("MESSAGE_NOTIFY_VALUE_OFF", global().getSetting("MESSAGE_NOTIFY_KEY", null));
		notify.performClick();
		assertEquals("MESSAGE_NOTIFY_VALUE_ON", global().getSetting("MESSAGE_NOTIFY_KEY", null));

		settings.findViewById(R.id.logout).performClick();
		// Logging out finishes the settings screen, and the loop gives that up to about 5 s.
		for (int i = 0; i < 100 && !settings.isFinishing(); i++) {
			AppHost.idle(50);
		}
		assertTrue(settings.isFinishing());
		assertNull(global().getUser_2());
		// Logging out clears both the user in Global and the saved sign-in id.
		assertNull(AppConfigUtil.getConfigSharedPreferences(global()).getString(AppConfigUtil.USER_ID, null));

		settings = open(square, R.id.mainMenuTitleSetting);
		// Once no one is signed in, the log-out row is hidden.
		assertEquals("anonymous: no log out", View.GONE, settings.findViewById(R.id.logout).getVisibility());
		settings.findViewById(R.id.exit).performClick();
		assertTrue(settings.isFinishing() && square.isFinishing());
		// Exit finishes both the settings screen and the square, then kills the app's own process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void checkForUpdateWhenNewestAlready() throws Exception {
		// The package's versionCode is raised to 2 before launch, so the check finds no newer
		// version.
		shadowOf(global().getPackageManager()).getInternalMutablePackageInfo(global().getPackageName()).versionCode = 2;
		Activity settings = open(square(null), R.id.mainMenuTitleSetting);
		settings.findViewById(R.id.checkNewVersion).performClick();
		assertTrue(toastShows(string(R.string.the_newest_version), 5000));
		AppHost.idle(200);
		// No update prompt is shown at all, not even from the square's own check at start.
		assertEquals(0, prompts().size());
	}

	@Test
	public void about() throws Exception {
		Activity about = open(open(square(null), R.id.mainMenuTitleSetting), R.id.aboutTalpic);
		// The about screen shows only two texts: the back button's label, then the app name.
		assertEquals(Arrays.asList("返回", string(R.string.app_name)), AppHost.visibleTexts(about));
		about.findViewById(R.id.goBack).performClick();
		assertTrue(about.isFinishing());
	}
}
