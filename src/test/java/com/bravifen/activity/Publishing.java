package com.bravifen.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.bravifen.AppHost;
import com.bravifen.R;
import com.bravifen.adapter.ChooseTagListViewAdapter;
import com.bravifen.base.Global;
import com.bravifen.model.protoBuf.TalpicC2S_User.*;
import com.bravifen.model.protoBuf.TalpicModel.TM_User;
import com.bravifen.net.TalpicClient;
import com.bravifen.util.AppConfigUtil;
import com.bravifen.weibo.ShareUtil;
import com.google.protobuf.MessageLite;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

/**
 * The publishing tests' world. The host's part: a device with an SD card, a media player that knows
 * every sound to last 3 s, a microphone ({@link AppHost.Mic}) that records {@link #VOICE}, a gallery and a camera that answer with a
 * picture the test wrote. The person is made on the stand-in server through the app's TalpicClient.
 */
class Publishing {
	static final byte[] VOICE = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' };
	static TalpicClient client;
	static TM_User me;

	@SuppressWarnings("unchecked")
	static <T> T ask(MessageLite q) throws Exception {
		return (T) client.doRequest(q);
	}

	/** Starts the app past the introduction, as a new person (or anonymously); returns the square. */
	static Activity square(boolean loggedIn) throws Exception {
		AppHost.camera(); // an SD card, and the media store that camera requests need
		ShareUtil.getInstance().destroy(); // the networks' sign-ins that an earlier test left in memory
		AppHost.soundsLast(3000);
		AppHost.Mic.sound = VOICE;
		Global g = (Global) RuntimeEnvironment.getApplication();
		g.setSetting("FIRST_VISITE_KEY", "FIRST_VISITE_VALUE_NO");
		if (loggedIn) {
			AppHost.server();
			client = new TalpicClient(7);
			for (int i = 0; i < 250 && !client.isInited(); i++) {
				Thread.sleep(20);
			}
			String name = AppHost.unique("pub");
			TCA_Register r = ask(TCQ_Register.newBuilder().setFEmail(name + "@mail.test").setFPassword("pw").build());
			ask(TCQ_SetUserName.newBuilder().setFAccount(name).setFScreenName(name).build());
			me = r.getFUser().toBuilder().setFName(name).build();
			AppConfigUtil.getConfigSharedPreferences(g).edit().putString(AppConfigUtil.USER_ID, name + "@mail.test")
					.putString(AppConfigUtil.USER_PWD, "pw").putInt(AppConfigUtil.USER_ID_TYPE, TCQ_Login.Type.Email_VALUE).commit();
		}
		Activity square = AppHost.launch();
		assertTrue(square instanceof SquareActivity);
		return square;
	}

	/** Publish from a menu screen with a picture from the gallery; returns the wizard. */
	static PublishStepActivity wizard(Activity from) throws Exception {
		from.findViewById(R.id.publicMenu).performClick();
		gallery(from);
		return (PublishStepActivity) AppHost.follow(3000);
	}

	/** Picks "from the gallery" in the open choice sheet; the gallery answers with a new picture. */
	static void gallery(Activity from) throws Exception {
		click(ShadowDialog.getLatestDialog(), from.getResources().getStringArray(R.array.image_choice)[0]);
		Intent chooser = shadowOf(from).getNextStartedActivity();
		File f = picture(new File(from.getExternalFilesDir(null), System.nanoTime() + ".jpg"), 640, 480);
		shadowOf(from).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
	}

	static File picture(File f, int w, int h) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/** The publish form as the wizard opens it: the new picture, a voice if asked, tags and title. */
	static PublishItemActivity form(Activity from, boolean voice, String title, int... tags) throws Exception {
		PublishStepActivity step = wizard(from);
		if (voice) {
			step.findViewById(R.id.recordState).performClick();
			step.findViewById(R.id.recordState).performClick();
			step.findViewById(R.id.recordSave).performClick();
		}
		return (PublishItemActivity) AppHost.start(finish(step, title, tags));
	}

	/** From step 1 or 2: taps the tags at the positions, types the title, goes on; the form's intent. */
	static Intent finish(PublishStepActivity step, String title, int... tags) {
		if (text(step, R.id.publishStepTitle).equals(step.getString(R.string.publish_add_audio))) {
			next(step);
		}
		for (int p : tags) {
			tap(tags(step), p);
		}
		next(step);
		if (title != null) {
			((EditText) step.findViewById(R.id.publishTitle)).setText(title);
		}
		next(step);
		Intent i = shadowOf(step).getNextStartedActivity();
		assertEquals(PublishItemActivity.class.getName(), i.getComponent().getClassName());
		return i;
	}

	static void next(PublishStepActivity step) {
		step.findViewById(R.id.next).performClick();
		AppHost.idle(20);
	}

	static ListView tags(PublishStepActivity step) {
		return (ListView) step.findViewById(R.id.listView);
	}

	static void tap(ListView l, int position) {
		l.performItemClick(null, position, position);
		AppHost.idle(20);
	}

	static List<Integer> chosen(ListView l) {
		return ((ChooseTagListViewAdapter) l.getAdapter()).getChoosedTagList();
	}

	/** Clicks what shows the text in the dialog: the text, or the row that holds it. */
	static void click(Dialog d, String text) {
		ArrayList<View> found = new ArrayList<View>();
		d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		View v = found.get(0);
		while (!v.isClickable()) {
			v = (View) v.getParent();
		}
		v.performClick();
		AppHost.idle(50);
	}

	/** The list or grid under the view whose adapter is of the type; null if none. */
	static AbsListView list(View v, Class<?> type) {
		if (v instanceof AbsListView && type.isInstance(adapter((AbsListView) v))) {
			return (AbsListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			AbsListView r = list(((ViewGroup) v).getChildAt(i), type);
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	static Adapter adapter(AbsListView l) {
		Adapter a = l == null ? null : l.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	@SuppressWarnings("unchecked")
	static <T> T adapter(View v, Class<T> type) {
		return (T) adapter(list(v, type));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The intent the app sent last to MediaService (Robolectric only records them). */
	static Intent lastMediaIntent() {
		Intent i, last = null;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			last = i;
		}
		return last;
	}

	/** Runs the app until the condition holds; fails after 10 s. */
	static void waitFor(BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); AppHost.idle(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}
}
