/*
 * Drives the share settings screen, the microblog invite, and an item's share and Weixin send
 * actions under Robolectric, then checks what each network's SDK class recorded. The toggle helper
 * primes every SDK's next sign-in answer and clicks a switch. It follows and returns the sign-in
 * page that QQ or Tencent Weibo opens, then clears the primed answers so none carries into a later
 * click. Tests read the size of each SDK's recorded list before acting, then poll with await until
 * the list grows, so entries left by earlier tests don't matter. isShareReturned closes the
 * settings screen and reads the IS_SHARE flag it hands back.
 */
package com.bravifen.activity;

import static com.bravifen.activity.SocialSteps.*;
import static com.bravifen.activity.TwoUsers.choose;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.bravifen.AppHost;
import com.bravifen.R;
import com.bravifen.base.BaseActivity;
import com.bravifen.model.protoBuf.TalpicModel.TM_Payload;
import com.bravifen.service.TalpicService;
import com.bravifen.util.CommonUtil;
import com.bravifen.weibo.ShareUtil;
import com.bravifen.widget.TalpicCheckBox;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.google.protobuf.ByteString;
import com.renren.api.connect.android.Renren;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.TAuthView;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.weibo.OAuthV2AuthorizeWebView;
import com.tencent.weibo.TAPI;
import com.weibo.net.Weibo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sharing an item, sending it by Weixin, share settings, microblog invites. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

	/**
	 * Five switches, walked in this order by every loop over SWITCHES; the invite test uses only
	 * the Weibo and Tencent Weibo ones directly.
	 */
	private static final int[] SWITCHES = { R.id.weiboShareOnOff, R.id.facebookShareOnOff, R.id.renrenShareOnOff,
			R.id.qqShareOnOff, R.id.tencentWeiboShareOnOff };

	/**
	 * The cast is unchecked, so id must name a TalpicCheckBox on the activity's current layout; an
	 * id not found there gives a null view and a NullPointerException on isChecked.
	 */
	private static boolean checked(Activity a, int id) {
		return ((TalpicCheckBox) a.findViewById(id)).isChecked();
	}

	/** Waits for a background answer; true when it came in time. */
	private static boolean await(Callable<Boolean> done) throws Exception {
		// At most 100 checks with a 50 ms idle after each failed one, roughly 5 seconds in all;
		// the loop stops as soon as done answers true.
		for (int i = 0; i < 100 && !done.call(); i++) {
			AppHost.idle(50);
		}
		// done is asked once more after the loop, so a late answer that arrived during the last
		// idle still counts as true.
		return done.call();
	}

	/**
	 * Clicks a network's switch on the screen with the answer of its sign-in page set beforehand
	 * (a token, or null for "the user cancels"), and goes through the page the SDK opens.
	 */
	private static void toggle(Activity screen, int id, String token) {
		// A fresh user id on each call, so each primed sign-in differs from any earlier one.
		String user = AppHost.unique("u");
		// All five SDKs are primed together because the switch decides which one the click
		// reaches; the primings left unused are cleared at the end.
		if (token != null) {
			Weibo.setNextAuthorization(token, user, 3600);
			Facebook.setNextAuthorization(token, 3600);
			Renren.setNextAuthorization(token, user, 3600);
			TAuthView.setNextAuthorization(token, user, 3600);
			OAuthV2AuthorizeWebView.setNextAuthorization(token, user, 3600);
		}
		// Decided before the click, because the click flips the checked state: only switching QQ
		// or Tencent Weibo on opens a page to follow, so follow is called only in those two cases.
		boolean pageOpens = !checked(screen, id) && (id == R.id.qqShareOnOff || id == R.id.tencentWeiboShareOnOff);
		screen.findViewById(id).performClick();
		Activity page = pageOpens ? AppHost.follow(3000) : null;
		// Only the Tencent Weibo page has its result handed back to the screen by hand; the QQ
		// page is followed but its result is not returned here.
		if (id == R.id.tencentWeiboShareOnOff && page != null) {
			returnResult(screen, page);
		}
		// Idle first, then clear every priming, so an answer this click did not use cannot answer
		// a later toggle.
		AppHost.idle(300);
		Weibo.setNextAuthorization(null, null, 0);
		Facebook.setNextAuthorization(null, 0);
		Renren.setNextAuthorization(null, null, 0);
		TAuthView.setNextAuthorization(null, null, 0);
		OAuthV2AuthorizeWebView.setNextAuthorization(null, null, 0);
	}

	/**
	 * goBack must finish the screen with RESULT_OK; the IS_SHARE extra reads as false when the
	 * result carries none.
	 */
	private static boolean isShareReturned(Activity shareSetting) {
		shareSetting.findViewById(R.id.goBack).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(shareSetting).getResultCode());
		return shadowOf(shareSetting).getResultIntent().getBooleanExtra(ShareSettingActivity.IS_SHARE, false);
	}

	@Test
	public void switchEachNetworkOnAndOff() throws Exception {
		// Settings from the square's menu, then share settings on top; settings stays the caller
		// so the screen can be opened again later.
		Activity settings = open(square(null), R.id.mainMenuTitleSetting);
		Activity screen = open(settings, R.id.shareSetting);
		for (int id : SWITCHES) {
			toggle(screen, id, AppHost.unique("tok"));
			// The resource entry name labels a failure with the switch that stayed off.
			assertTrue(screen.getResources().getResourceEntryName(id), checked(screen, id));
		}
		assertTrue(isShareReturned(screen));

		// Dropping the shared ShareUtil instance means the reopened screen builds new assistants,
		// so switches still checked there show the authorisation outlived the instance.
		ShareUtil.getInstance().destroy(); // as the closed screen's onDestroy does
		screen = open(settings, R.id.shareSetting);
		for (int id : SWITCHES) {
			assertTrue("still authorised", checked(screen, id));
			// Null token: switching off needs no sign-in, and the second click switches on with
			// nothing primed, which leaves the switch off.
			toggle(screen, id, null);
			assertFalse(checked(screen, id));
			toggle(screen, id, null); // on again, and the sign-in is cancelled
			assertFalse(checked(screen, id));
		}
		ShareUtil.getInstance().destroy();
		// After another destroy, targets 1 to 5 get fresh assistants, and none may report an
		// authorisation.
		for (int target = 1; target <= 5; target++) {
			assertFalse("token forgotten", ShareUtil.getInstance().getAssistant(target, screen).isAuthorizeAction());
		}
		// With every switch off, the screen hands back IS_SHARE false.
		assertFalse(isShareReturned(screen));
	}

	@Test
	public void cancelledAuthorisationLeavesTheSwitchOffAndTencentWeiboAloneIsASharing() throws Exception {
		Activity settings = open(square(null), R.id.mainMenuTitleSetting);
		Activity screen = open(settings, R.id.shareSetting);
		// Clicked with nothing primed, each switch stays off.
		for (int id : SWITCHES) {
			toggle(screen, id, null);
			assertFalse(screen.getResources().getResourceEntryName(id), checked(screen, id));
		}
		assertFalse(isShareReturned(screen));
		// Reopened from settings, switching on Tencent Weibo alone is enough to hand back IS_SHARE
		// true.
		screen = open(settings, R.id.shareSetting);
		toggle(screen, R.id.tencentWeiboShareOnOff, AppHost.unique("tok"));
		assertTrue(isShareReturned(screen));
	}

	@Test
	public void inviteByMicroblog() throws Exception {
		Activity settings = open(square(null), R.id.mainMenuTitleSetting);
		settings.findViewById(R.id.invite).performClick();
		// choose picks the microblog entry from the sheet the invite click opens.
		choose(string(R.string.invite_by_microblog));
		Activity invite = AppHost.follow(3000);
		((EditText) invite.findViewById(R.id.microBlogText)).setText("come and play");
		// Only Weibo and Tencent Weibo are on, so publishing posts to these two.
		toggle(invite, R.id.weiboShareOnOff, AppHost.unique("tok"));
		toggle(invite, R.id.tencentWeiboShareOnOff, AppHost.unique("tok"));
		// Sizes before publishing; the new entries are read at exactly these indices.
		int statuses = Weibo.statuses.size(), posts = TAPI.posts.size();
		invite.findViewById(R.id.publish).performClick();
		// The invite screen finishes at once while the posts arrive later, so they are awaited.
		assertTrue(invite.isFinishing());
		assertTrue(await(() -> Weibo.statuses.size() > statuses && TAPI.posts.size() > posts));
		// Weibo records the text then the picture path; TAPI records text, picture and a third
		// field that stays null here.
		String[] status = Weibo.statuses.get(statuses), post = TAPI.posts.get(posts);
		assertEquals("come and play", status[0]);
		// The path must end in invite.jpg and name a non-empty file.
		assertTrue("the bundled picture goes along", status[1].endsWith("/invite.jpg") && new File(status[1]).length() > 0);
		assertArrayEquals(new String[] { "come and play", status[1], null }, post);
		assertTrue(toastShows(string(R.string.tip_sina_weibo_share_success), 2000));
		assertTrue(toastShows(string(R.string.tip_tencent_weibo_share_success), 2000));
	}

	@Test
	public void inviteRefusedWithoutTextOrPlatform() throws Exception {
		Activity invite = open(square(null), R.id.mainMenuTitleSetting);
		invite.findViewById(R.id.invite).performClick();
		choose(string(R.string.invite_by_microblog));
		invite = AppHost.follow(3000);
		// Empty text is refused first; once text is set, the platform check refuses next, and the
		// screen stays open.
		invite.findViewById(R.id.publish).performClick();
		assertEquals(string(R.string.no_invite_text), toast());
		((EditText) invite.findViewById(R.id.microBlogText)).setText("come and play");
		invite.findViewById(R.id.publish).performClick();
		assertEquals(string(R.string.no_invite_platform), toast());
		assertFalse(invite.isFinishing());
	}

	/** The square of a user signed in by a saved Weibo id, and the detail of an item the user published. */
	private static Activity itemDetail() throws Exception {
		// A unique saved Weibo id gives each test a fresh signed-in user.
		Activity square = square(AppHost.unique("sina"));
		// The square's service creates the item directly, without going through the publish
		// screens.
		TalpicService svc = ((BaseActivity) square).getTalpicService();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 64×48 bitmap compressed to JPEG at quality 80; its byte count becomes FSize, and the
		// same bytes become FData.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
		TM_Payload picture = TM_Payload.newBuilder().setFType(TM_Payload.Type.Image).setFSize(jpeg.size())
				.setFData(ByteString.copyFrom(jpeg.toByteArray())).build();
		// Title "sunset" with tag 1 and the one picture; the share assertions later look for
		// "sunset" in the posted text.
		String id = svc.createItem("sunset", Arrays.asList(1), Arrays.asList(picture), null, true).getFItemId();
		CommonUtil.gotoItemDetail(square, svc.getItemById(id));
		Activity detail = AppHost.follow(3000);
		// Gives the detail screen time to run its queued work before the tests click on it.
		AppHost.idle(500);
		return detail;
	}

	@Test
	public void shareAnItemAfterShareSettingsThenStraightAway() throws Exception {
		Activity detail = itemDetail();
		// No network is authorised yet, so sharing opens the share settings screen with the
		// no_share_setting tip.
		detail.findViewById(R.id.shareItem).performClick();
		Activity screen = AppHost.follow(3000);
		assertTrue(screen instanceof ShareSettingActivity);
		assertTrue(toastShows(string(R.string.no_share_setting), 1000));
		for (int id : SWITCHES) {
			toggle(screen, id, AppHost.unique("tok"));
		}
		// Indices 0 to 4 hold the Weibo, Facebook, Renren, QQ and Tencent Weibo counts, read by
		// both awaits below.
		int[] before = { Weibo.statuses.size(), AsyncFacebookRunner.requests.size(), Renren.sharedLinks.size(),
				TencentOpenAPI.shares.size(), TAPI.posts.size() };
		screen.findViewById(R.id.goBack).performClick();
		// Handing the settings result back to the detail starts the share to all five networks.
		returnResult(detail, screen);
		assertTrue(toastShows(string(R.string.share_ing), 1000));
		assertTrue(await(() -> Weibo.statuses.size() > before[0] && AsyncFacebookRunner.requests.size() > before[1]
				&& Renren.sharedLinks.size() > before[2] && TencentOpenAPI.shares.size() > before[3] && TAPI.posts.size() > before[4]));
		assertTrue(Weibo.statuses.get(before[0])[0].contains("sunset"));
		for (int tip : new int[] { R.string.tip_sina_weibo_share_success, R.string.tip_facebook_share_success,
				R.string.tip_renren_share_success, R.string.tip_qq_share_success, R.string.tip_tencent_weibo_share_success }) {
			assertTrue(string(tip), toastShows(string(tip), 2000));
		}

		// Every network is authorised now, so no settings screen opens, and Weibo and Tencent
		// Weibo each get one more post.
		detail.findViewById(R.id.shareItem).performClick();
		assertNull("authorised: no share settings", AppHost.follow(300));
		assertTrue(await(() -> Weibo.statuses.size() > before[0] + 1 && TAPI.posts.size() > before[4] + 1));
	}

	private static List<SendMessageToWX.Req> sendToWeixin(Activity detail, int supportApi, int choice) {
		// Sets what the Weixin factory reports as installed before the click, then returns only
		// the requests this call added, as a view of the shared list.
		WXAPIFactory.installedSupportApi = supportApi;
		int sent = WXAPIFactory.sentRequests.size();
		detail.findViewById(R.id.sendOther).performClick();
		choose(string(choice));
		return WXAPIFactory.sentRequests.subList(sent, WXAPIFactory.sentRequests.size());
	}

	@Test
	public void sendToAWeixinFriendAndMoments() throws Exception {
		Activity detail = itemDetail();
		// The friend choice sends to the session scene and the moments choice sends to the
		// timeline scene, one request each time.
		List<SendMessageToWX.Req> sent = sendToWeixin(detail, 553779201, R.string.send_to_weixin_friend);
		assertEquals(1, sent.size());
		assertEquals(SendMessageToWX.Req.WXSceneSession, sent.get(0).scene);
		assertTrue(sent.get(0).message.title.contains("sunset"));
		sent = sendToWeixin(detail, 553779201, R.string.send_to_weixin_time_line);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.get(0).scene);
		// Reset to 0, the value the next test treats as not installed.
		WXAPIFactory.installedSupportApi = 0;
	}

	@Test
	public void weixinNotInstalledOrTooOldForMoments() throws Exception {
		Activity detail = itemDetail();
		assertTrue(sendToWeixin(detail, 0, R.string.send_to_weixin_friend).isEmpty());
		assertTrue(toastShows(string(R.string.weixin_no_installed), 1000));
		// 553779200, one below the value that works above, sends nothing for moments and shows the
		// too-old tip.
		assertTrue(sendToWeixin(detail, 553779200, R.string.send_to_weixin_time_line).isEmpty());
		assertTrue(toastShows(string(R.string.weixin_not_support_time_line), 1000));
		WXAPIFactory.installedSupportApi = 0;
	}
}
