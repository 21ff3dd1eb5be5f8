package com.bravifen.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.bravifen.AppHost;
import com.bravifen.R;
import com.bravifen.base.Global;
import com.bravifen.data.database.impl.TalpicMessageDAOImpl;
import com.bravifen.model.protoBuf.TalpicC2S_Message.TCA_GetOfflineMessage;
import com.bravifen.model.protoBuf.TalpicC2S_Message.TCQ_GetOfflineMessage;
import com.bravifen.model.protoBuf.TalpicC2S_Message.TCQ_SendChat;
import com.bravifen.model.protoBuf.TalpicC2S_User.*;
import com.bravifen.model.protoBuf.TalpicModel.TM_Message;
import com.bravifen.model.protoBuf.TalpicModel.TM_User;
import com.bravifen.net.TalpicClient;
import com.bravifen.stubserver.TalpicStubServer;
import com.bravifen.util.AppConfigUtil;
import com.google.protobuf.MessageLite;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (anonymous, saved login, server down, failed login) and the introduction, from
 * LoadActivity against the stand-in server. Also the helpers of the login/menu tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	static Global global() {
		return (Global) RuntimeEnvironment.getApplication();
	}

	/** Starts the app and, on a first visit, goes through the introduction to the square. */
	static SquareActivity square() throws Exception {
		Activity screen = AppHost.launch();
		if (screen instanceof IntroductionActivity) {
			((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(2);
			screen.findViewById(R.id.startTxt).performClick();
			screen = AppHost.follow(5000);
		}
		return (SquareActivity) screen;
	}

	/** Runs the app until done holds; false if it does not within ms. */
	static boolean await(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			AppHost.idle(50);
		}
		return true;
	}

	static boolean toasted(int resId) {
		return ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(resId));
	}

	/** Another client of the stand-in server, with its stream open. */
	static TalpicClient client() throws Exception {
		AppHost.server();
		TalpicClient c = new TalpicClient(7);
		for (int i = 0; i < 200 && !c.isInited(); i++) {
			Thread.sleep(50);
		}
		assertTrue(c.isInited());
		return c;
	}

	@SuppressWarnings("unchecked")
	static <T> T ask(TalpicClient c, MessageLite request) throws Exception {
		return (T) c.doRequest(request);
	}

	/** A user registered (e-mail name@mail.test) and named on another client, which stays logged in. */
	static TM_User newUser(TalpicClient c, String name, String password) throws Exception {
		TCA_Register r = ask(c, TCQ_Register.newBuilder().setFEmail(name + "@mail.test").setFPassword(password).build());
		ask(c, TCQ_SetUserName.newBuilder().setFAccount(name).setFScreenName(name).build());
		return r.getFUser().toBuilder().setFName(name).build();
	}

	/** A user who is away: registered, then logged out, so messages to it wait on the server. */
	static TM_User awayUser(String name, String password) throws Exception {
		TalpicClient c = client();
		TM_User u = newUser(c, name, password);
		ask(c, TCQ_Logout.newBuilder().build());
		c.stop();
		return u;
	}

	/** The login as the app saves it after logging in (AppConfigUtil's preferences). */
	static void saveLogin(String id, String password, TCQ_Login.Type type) {
		AppConfigUtil.getConfigSharedPreferences(global()).edit().putString(AppConfigUtil.USER_ID, id)
				.putString(AppConfigUtil.USER_PWD, password).putInt(AppConfigUtil.USER_ID_TYPE, type.getNumber()).commit();
	}

	/** Another user sends `chats` chats to `to` and starts following it; returns that client. */
	static TalpicClient sendChatsAndFollow(long to, int chats) throws Exception {
		TalpicClient c = client();
		newUser(c, AppHost.unique("snd"), "secret1");
		for (int i = 0; i < chats; i++) {
			ask(c, TCQ_SendChat.newBuilder().setMessage(TM_Message.newBuilder().setFTo(to).setFMessage("hi " + i)).build());
		}
		ask(c, TCQ_AddFollowers.newBuilder().addFFollowerId(to).build());
		return c;
	}

	@Test
	public void anonymousFirstVisitGoesThroughIntroductionThenStraightToSquare() throws Exception {
		Activity intro = AppHost.launch();
		assertTrue(intro instanceof IntroductionActivity);
		assertNull(global().getUser_2());
		assertEquals(6, global().getTagList().size()); // the stand-in server's tags
		// three pages; "start" appears on the last one
		ViewPager pager = (ViewPager) intro.findViewById(R.id.viewpager);
		View start = intro.findViewById(R.id.start);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		assertEquals(View.GONE, start.getVisibility());
		pager.setCurrentItem(2);
		assertEquals(View.VISIBLE, start.getVisibility());
		intro.findViewById(R.id.startTxt).performClick();
		assertTrue(intro.isFinishing());
		assertTrue(AppHost.follow(5000) instanceof SquareActivity);

		// back on the introduction that Load opened also leads to the square
		Activity again = AppHost.start(intro.getIntent());
		again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent toSquare = shadowOf(again).getNextStartedActivity();
		assertEquals(SquareActivity.class.getName(), toSquare.getComponent().getClassName());
		assertTrue(again.isFinishing());

		// the next start goes straight to the square
		assertTrue(AppHost.launch() instanceof SquareActivity);
	}

	@Test
	public void savedLoginLogsInAndFetchesOfflineMessages() throws Exception {
		String name = AppHost.unique("Sav");
		TM_User u = awayUser(name, "secret1");
		sendChatsAndFollow(u.getFUid(), 1).stop();
		saveLogin(name.toLowerCase(), "secret1", TCQ_Login.Type.Account);

		SquareActivity square = square();
		assertEquals(u.getFUid(), global().getUser_2().getFUid());
		assertTrue(ShadowToast.showedToast(square.getString(R.string.tip_login_suc, name)));
		// the chat and the follow notice are stored unread, then cleaned on the server
		TalpicMessageDAOImpl dao = (TalpicMessageDAOImpl) TalpicMessageDAOImpl.getInstance(square);
		assertTrue(await(() -> dao.getNoReadMessageCount(u.getFUid()) == 1, 5000));
		assertEquals(1, dao.getNoReadNoticeCount(u.getFUid()));
		TalpicClient c = client();
		ask(c, TCQ_Login.newBuilder().setFType(TCQ_Login.Type.Account).setFId(name).setFPassword("secret1").build());
		assertEquals(0, ((TCA_GetOfflineMessage) ask(c, TCQ_GetOfflineMessage.newBuilder().build())).getMessageCount());
		c.stop();
	}

	@Test
	public void wrongSavedPasswordOffersRetryWhichGoesOnAnonymously() throws Exception {
		String name = AppHost.unique("wrg");
		awayUser(name, "secret1");
		saveLogin(name, "secret2", TCQ_Login.Type.Account);
		AlertDialog retry = failedStart();
		// the wrong login is forgotten
		assertFalse(AppConfigUtil.getConfigSharedPreferences(global()).contains(AppConfigUtil.USER_ID));
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.follow(15000) instanceof IntroductionActivity);
		assertNull(global().getUser_2());
	}

	@Test
	public void backOrExitOnTheRetryDialogEndsTheApp() throws Exception {
		saveLogin(AppHost.unique("nobody"), "secret1", TCQ_Login.Type.Account);
		AlertDialog retry = failedStart();
		Activity load = global().currentActivity();
		assertTrue(load instanceof LoadActivity);
		load.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		ShadowProcess.reset();
		retry.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle(100);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/** Starts with a saved login that fails: the login-failed toast and the retry/exit dialog. */
	private static AlertDialog failedStart() throws Exception {
		AppHost.server();
		AppHost.provideService();
		Activity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
		assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(load.getString(R.string.init_failed), shadowOf(dialog).getMessage());
		assertTrue(toasted(R.string.tip_login_failed));
		return dialog;
	}

	/**
	 * With the server down the screen tells that the connection failed and is retried, then, after
	 * the retries, that it failed; the retry dialog then comes from LoadActivity's 2-minute timer
	 * (a real wait). With the server back,
	 * Retry connects and logs in with the saved login.
	 */
	@Test
	public void serverDownShowsConnectionStatusThenRetryConnectsAndLogsIn() throws Exception {
		String name = AppHost.unique("dwn");
		TM_User u = awayUser(name, "secret1");
		saveLogin(name, "secret1", TCQ_Login.Type.Account);
		global().setSetting("FIRST_VISITE_KEY", "FIRST_VISITE_VALUE_NO");
		TalpicStubServer server = AppHost.server();
		server.stop();
		boolean up = false;
		ActivityController<LoadActivity> load = null;
		try {
			AppHost.provideService();
			load = Robolectric.buildActivity(LoadActivity.class).setup();
			TextView tip = (TextView) load.get().findViewById(R.id.tipText);
			AppHost.idle(200);
			assertEquals(load.get().getString(R.string.init_network), tip.getText().toString());
			String retrying = load.get().getString(R.string.init_network_retry);
			assertTrue(await(() -> retrying.equals(tip.getText().toString()), 60000));
			assertNull(shadowOf(global()).getNextStartedActivity());
			assertNull(ShadowDialog.getLatestDialog());
			assertTrue(await(() -> ShadowDialog.getLatestDialog() != null, 100000));
			AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(load.get().getString(R.string.init_failed), shadowOf(retry).getMessage());
			assertEquals(load.get().getString(R.string.init_network_failed), tip.getText().toString());
			server.start(TalpicStubServer.DEFAULT_PORT);
			up = true;
			retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(AppHost.follow(30000) instanceof SquareActivity);
			assertEquals(u.getFUid(), global().getUser_2().getFUid());
		} finally {
			if (!up) {
				server.start(TalpicStubServer.DEFAULT_PORT);
			}
			if (load != null) {
				load.destroy(); // stops the 2-minute timer
			}
		}
	}

	/** A lost network is told, and the service waits for its info off the main thread meanwhile. */
	@Test
	public void aLostNetworkIsToldWithoutHoldingTheScreens() throws Exception {
		square();
		ConnectivityManager cm = (ConnectivityManager) global().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null); // no info yet while the network changes
		global().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		long t = System.currentTimeMillis();
		AppHost.idle(0);
		assertTrue("main thread free", System.currentTimeMillis() - t < 5000);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, State.DISCONNECTED));
		assertTrue(await(() -> toasted(R.string.network_dis_connect), 5000));
	}
}
