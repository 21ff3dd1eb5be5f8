package com.bravifen.activity;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bravifen.AppHost;
import com.bravifen.R;
import com.bravifen.base.Global;
import com.bravifen.data.database.impl.TalpicMessageDAOImpl;
import com.bravifen.data.database.inter.TalpicMessageDAO;
import com.bravifen.model.TalpicMessage;
import com.bravifen.model.protoBuf.TalpicC2S_Message.TCQ_SendChat;
import com.bravifen.model.protoBuf.TalpicC2S_User.*;
import com.bravifen.model.protoBuf.TalpicModel.TM_Message;
import com.bravifen.model.protoBuf.TalpicModel.TM_Payload;
import com.bravifen.model.protoBuf.TalpicModel.TM_Result_Code;
import com.bravifen.model.protoBuf.TalpicModel.TM_User;
import com.bravifen.net.TalpicClient;
import com.bravifen.util.AppConfigUtil;
import com.google.protobuf.MessageLite;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Two users made on the stand-in server for a test: "me", whom the app signs in with its saved
 * login, and "friend", whose side is the app's own TalpicClient held by the test on a main
 * connection (privilege 7), so the server pushes friend's messages to it.
 */
class TwoUsers {
	static final String PASSWORD = "secret1";

	final TM_User me, friend;
	/** me's own connection, until the app signs me in. */
	private final TalpicClient mine;
	final TalpicClient friendClient;
	/** What the server pushed to friend. */
	final LinkedBlockingQueue<TM_Message> friendGot = new LinkedBlockingQueue<TM_Message>();

	TwoUsers() throws Exception {
		AppHost.server();
		mine = connect(7);
		me = register(mine, AppHost.unique("me"));
		friendClient = connect(7);
		friend = register(friendClient, AppHost.unique("fr"));
		friendClient.setNotifyReceiveListener(list -> friendGot.addAll(list));
	}

	static TalpicClient connect(int privilege) throws Exception {
		TalpicClient c = new TalpicClient(privilege);
		for (int i = 0; i < 200 && !c.isInited(); i++) {
			Thread.sleep(25);
		}
		assertTrue("stream opened", c.isInited());
		return c;
	}

	private static TM_User register(TalpicClient c, String name) throws Exception {
		TCA_Register r = ask(c, TCQ_Register.newBuilder().setFEmail(name + "@mail.test").setFPassword(PASSWORD).build());
		assertEquals(TM_Result_Code.SUCCESS, r.getFCode());
		ask(c, TCQ_SetUserName.newBuilder().setFAccount(name).setFScreenName(name).build());
		return r.getFUser().toBuilder().setFName(name).build();
	}

	@SuppressWarnings("unchecked")
	static <T> T ask(TalpicClient c, MessageLite request) throws Exception {
		return (T) c.doRequest(request);
	}

	/** A request of me's, before the app signs me in. */
	<T> T meAsk(MessageLite request) throws Exception {
		return ask(mine, request);
	}

	/** A request of friend's. */
	<T> T ask(MessageLite request) throws Exception {
		return ask(friendClient, request);
	}

	/** friend sends me a chat text. */
	void chat(String text) throws Exception {
		chat(text, TM_Payload.getDefaultInstance());
	}

	/** friend sends me a chat with an attachment (none when it is empty). */
	void chat(String text, TM_Payload attach) throws Exception {
		TM_Message.Builder m = TM_Message.newBuilder().setFFrom(friend.getFUid()).setFTo(me.getFUid())
				.setFType(TM_Message.Type.Chat).setFDate(System.currentTimeMillis()).setFMessage(text);
		ask(TCQ_SendChat.newBuilder().setMessage(attach.hasFType() ? m.setFAttach(attach) : m).build());
	}

	/** The next message the server pushed to friend. */
	TM_Message friendReceives() throws InterruptedException {
		TM_Message m = friendGot.poll(10, TimeUnit.SECONDS);
		assertNotNull("pushed to friend", m);
		return m;
	}

	static Global global() {
		return (Global) RuntimeEnvironment.getApplication();
	}

	/** Starts the app with me as its saved login, past the introduction; the screen it opens. */
	Activity launch() throws Exception {
		mine.stop();
		Application app = RuntimeEnvironment.getApplication();
		AppConfigUtil.getConfigSharedPreferences(app).edit().putString(AppConfigUtil.USER_ID, me.getFName() + "@mail.test")
				.putString(AppConfigUtil.USER_PWD, PASSWORD).putInt(AppConfigUtil.USER_ID_TYPE, TCQ_Login.Type.Email_VALUE)
				.commit();
		global().setSetting("FIRST_VISITE_KEY", "FIRST_VISITE_VALUE_NO");
		// a phone used by touch, as the app's list scrolling expects
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
		Activity screen = AppHost.launch();
		assertTrue("signed in: " + screen, screen instanceof SquareActivity);
		assertEquals(me.getFUid(), global().getUser_2().getFUid());
		return screen;
	}

	static TalpicMessageDAO dao() {
		return TalpicMessageDAOImpl.getInstance(RuntimeEnvironment.getApplication());
	}

	/** My stored conversations, newest first. */
	List<TalpicMessage> conversations() {
		return dao().getLastChat(String.valueOf(me.getFUid()), null, null);
	}

	/** My stored chat with friend, newest first. */
	List<TalpicMessage> chatRecord() {
		return dao().getMessages(me.getFUid() + "," + friend.getFUid(), 10, null, null, null);
	}

	/** Messages, from the menu of the app's main screen. */
	static Activity openMessages(Activity square) {
		square.findViewById(R.id.buttonMessages).performClick();
		Activity messages = AppHost.follow(5000);
		assertTrue(messages instanceof MessagesActivity);
		return messages;
	}

	/** The app's crash handler (UnCatchHandler) recorded no crash of its threads. */
	static void noCrash() {
		assertNotEquals("no crash", "ERROR_REPORT_VALUE_TRUE", global().getSetting("ERROR_REPORT_KEY", "none"));
	}

	/** Runs the app until the condition holds (10 s at most). */
	static boolean until(BooleanSupplier condition) {
		for (int i = 0; i < 200; i++) {
			AppHost.idle(50);
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	/** The first shown view under root that matches, or null. */
	static View find(View root, Predicate<View> match) {
		if (!root.isShown()) {
			return null;
		} else if (match.test(root)) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), match);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static View text(View root, String text) {
		return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text));
	}

	static boolean shows(Activity a, String text) {
		return text(a.getWindow().getDecorView(), text) != null;
	}

	/** The row of a list (AdapterView) that holds the view. */
	static View rowOf(View v) {
		while (!(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** Taps the list row that shows the text. */
	static void tapRow(Activity a, String text) {
		View row = rowOf(shown(a, text));
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int p = list.getPositionForView(row);
		list.performItemClick(row, p, list.getItemIdAtPosition(p));
		AppHost.idle(100);
	}

	/** Holds a finger on the list row that shows the text. */
	static void longPressRow(Activity a, String text) {
		rowOf(shown(a, text)).performLongClick();
		AppHost.idle(100);
	}

	static View shown(Activity a, String text) {
		View v = text(a.getWindow().getDecorView(), text);
		assertNotNull("shows " + text, v);
		return v;
	}

	/** Taps the row of the latest menu sheet (TalpicAlertUtil) that shows the given text. */
	static void choose(String row) {
		sheetRow(row).performClick();
		AppHost.idle(0);
	}

	/** The row of the showing menu sheet that says the text, as it takes a tap. */
	static View sheetRow(String row) {
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue("menu sheet showing", sheet != null && sheet.isShowing());
		View v = text(sheet.getWindow().getDecorView(), row);
		assertNotNull("row " + row, v);
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		return v;
	}
}
