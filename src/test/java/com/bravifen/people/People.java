package com.bravifen.people;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import com.bravifen.AppHost;
import com.bravifen.R;
import com.bravifen.base.Global;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCA_CreateItem;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCQ_CreateItem;
import com.bravifen.model.protoBuf.TalpicC2S_User.*;
import com.bravifen.model.protoBuf.TalpicModel.*;
import com.bravifen.net.TalpicClient;
import com.bravifen.util.AppConfigUtil;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

/**
 * Issue 10's people: users made on the stand-in server through the app's own TalpicClient (one
 * connection each), the app started as one of them, and what a person does on its screens.
 */
class People {

	private static final List<TalpicClient> open = new ArrayList<TalpicClient>();
	final TalpicClient c;
	final TM_User u;

	private People(TalpicClient c, TM_User u) {
		this.c = c;
		this.u = u;
	}

	/** A new user named with the prefix and a number no other test uses. */
	static People make(String prefix) throws Exception {
		AppHost.server();
		TalpicClient c = new TalpicClient(7);
		for (int i = 0; i < 400 && !c.isInited(); i++) {
			Thread.sleep(25);
		}
		open.add(c);
		String name = AppHost.unique(prefix);
		TCA_Register r = (TCA_Register) c.doRequest(TCQ_Register.newBuilder().setFEmail(name + "@mail.test")
				.setFPassword("secret1").build());
		c.doRequest(TCQ_SetUserName.newBuilder().setFAccount(name).setFScreenName(name).build());
		return new People(c, TM_User.newBuilder(r.getFUser()).setFName(name).build());
	}

	static void closeAll() {
		for (TalpicClient c : open) {
			c.stop();
		}
		open.clear();
	}

	@SuppressWarnings("unchecked")
	<T> T ask(MessageLite request) throws Exception {
		return (T) c.doRequest(request);
	}

	String name() {
		return u.getFName();
	}

	long uid() {
		return u.getFUid();
	}

	void follow(People other) throws Exception {
		ask(TCQ_AddFollowers.newBuilder().addFFollowerId(other.uid()).build());
	}

	/** This user as the server has it now. */
	TM_User fresh() throws Exception {
		return ((TCA_GetUserInfos) ask(TCQ_GetUserInfos.newBuilder().addFUid(uid()).build())).getFUser(0);
	}

	/** Publishes an open item of tag 1 with the voice {1,2,3} and a picture; returns its id. */
	String publish(String title, TM_Geo_Info geo) throws Exception {
		TCQ_CreateItem.Builder b = TCQ_CreateItem.newBuilder().setFTitle(title).setFAuthorId(uid()).addFTags(1)
				.addFFiles(payload(TM_Payload.Type.Audio, 1, 2, 3)).addFFiles(payload(TM_Payload.Type.Image, 4, 5));
		return ((TCA_CreateItem) ask((geo == null ? b : b.setFGeo(geo)).build())).getFItemId();
	}

	static TM_Payload payload(TM_Payload.Type type, int... bytes) {
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) bytes[i];
		}
		return TM_Payload.newBuilder().setFType(type).setFData(ByteString.copyFrom(data)).build();
	}

	static TM_Geo_Info geo(double lat, double lon) {
		return TM_Geo_Info.newBuilder().setFLatitude(lat).setFLongitude(lon).build();
	}

	/** Starts the app from LoadActivity with this user's login saved; returns the screen it opens. */
	Activity launch() throws Exception {
		AppConfigUtil.getConfigSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(AppConfigUtil.USER_ID, name()).putString(AppConfigUtil.USER_PWD, "secret1").commit();
		return anonymous();
	}

	/** Starts the app (anonymous unless a login is saved); every voice lasts a second. */
	static Activity anonymous() throws Exception {
		((Global) RuntimeEnvironment.getApplication()).setSetting("FIRST_VISITE_KEY", "FIRST_VISITE_VALUE_NO");
		AppHost.soundsLast(1000);
		return AppHost.launch();
	}

	/** Taps a view of the screen and brings up the activity it starts. */
	static Activity open(Activity from, int id) {
		from.findViewById(id).performClick();
		return AppHost.follow(5000);
	}

	/** One's own profile, through the main menu's user header. */
	static Activity ownProfile(Activity menuScreen) {
		menuScreen.findViewById(R.id.openMainMenu).performClick();
		return open(menuScreen, R.id.mainUserInfoBg);
	}

	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static void until(String what, Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 8000; !done.call(); AppHost.idle(40)) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
		}
	}

	static void shows(Activity a, String text) throws Exception {
		until(text, () -> AppHost.visibleTexts(a).contains(text));
	}

	static void toasted(int string) throws Exception {
		String text = RuntimeEnvironment.getApplication().getString(string);
		until("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	/** Waits until a list or grid of the screen holds the user (by name) or the item (by title). */
	static void lists(Activity a, String text) throws Exception {
		until("listed " + text, () -> listed(a.getWindow().getDecorView()).contains(text));
	}

	static List<String> listed(View v) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; v instanceof AdapterView && v.isShown() && i < ((AdapterView<?>) v).getCount(); i++) {
			Object o = null;
			try {
				o = ((AdapterView<?>) v).getItemAtPosition(i);
			} catch (IndexOutOfBoundsException loadMoreRow) {
			}
			names.add(o instanceof TM_User ? ((TM_User) o).getFName() : o instanceof TM_Item_Info ? ((TM_Item_Info) o).getFTitle() : "");
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			names.addAll(listed(((ViewGroup) v).getChildAt(i)));
		}
		return names;
	}

	/** Scrolls every list and grid of the screen to its last row, or swipes back to its first. */
	static void scroll(Activity a, boolean toEnd) {
		for (AbsListView v : all(a.getWindow().getDecorView(), AbsListView.class, new ArrayList<AbsListView>())) {
			if (toEnd) {
				v.setSelection(v.getCount() - 1);
			}
			for (int k = 0; !toEnd && k < 50 && v.getFirstVisiblePosition() > 0; k++) {
				v.scrollListBy(-v.getHeight()); // a header row can't be selected
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		AppHost.idle(50);
	}

	/** The shown views of the class in the view's tree, in order. */
	static <T extends View> List<T> all(View v, Class<T> c, List<T> found) {
		if (c.isInstance(v) && v.isShown()) {
			found.add(c.cast(v));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			all(((ViewGroup) v).getChildAt(i), c, found);
		}
		return found;
	}

	/** The shown label with the text, on the activity or else on its latest dialog. */
	static TextView text(Activity a, String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		for (View root : new View[] { a.getWindow().getDecorView(), d != null && d.isShowing() ? d.getWindow().getDecorView() : null }) {
			for (TextView v : root == null ? new ArrayList<TextView>() : all(root, TextView.class, new ArrayList<TextView>())) {
				if (!(v instanceof EditText) && text.equals(v.getText().toString())) {
					return v;
				}
			}
		}
		throw new AssertionError("not shown: " + text);
	}

	static void tap(Activity a, int string) {
		tap(a, a.getString(string));
	}

	/** Taps the shown label, or the row around it that takes the tap. */
	static void tap(Activity a, String text) {
		View v = text(a, text);
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
		AppHost.idle(100);
	}

	/** Taps the list or grid row that shows the text. */
	static void tapRow(Activity a, String text) {
		View v = text(a, text);
		while (!(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		AdapterView<?> list = (AdapterView<?>) v.getParent();
		tapRow(list, list.getPositionForView(v));
	}

	/** Taps a row of a list or grid by its position (header rows included). */
	static void tapRow(AdapterView<?> list, int position) {
		list.performItemClick(row(list, position), position, 0);
		AppHost.idle(100);
	}

	static View row(AdapterView<?> list, int position) {
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Pulls the list or grid around the view down from its top, as a finger would. */
	static void pull(View v) {
		while (!v.getClass().getSimpleName().startsWith("PullToRefresh")) {
			v = (View) v.getParent();
		}
		long t = SystemClock.uptimeMillis();
		for (int y = 10; y <= 610; y += 20) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 10 ? 0 : y < 610 ? 2 : 1, 100, y, 0)); // down, move, up
		}
		AppHost.idle(100);
	}

	/** Answers the activity the screen started for a result, as the platform would; returns its intent. */
	static Intent answer(Activity a, int resultCode, Intent data) {
		Intent request = started();
		shadowOf(a).receiveResult(request, resultCode, data);
		AppHost.idle(100);
		return request;
	}

	/** Hands a finished screen's result back to the screen that started it. */
	static void returnTo(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		AppHost.idle(200);
	}

	/** The media path of the last voice the app asked its MediaService to play; null if none. */
	static String played() {
		String path = null;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			path = "com.bravifen.music.PLAY_ACTION".equals(i.getAction()) ? i.getStringExtra("media_path") : path;
		}
		return path;
	}
}
