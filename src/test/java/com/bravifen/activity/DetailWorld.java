package com.bravifen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.bravifen.AppHost;
import com.bravifen.R;
import com.bravifen.adapter.ViewItemDetailListViewAdapyer;
import com.bravifen.base.Global;
import com.bravifen.model.protoBuf.TalpicC2S_Item.*;
import com.bravifen.model.protoBuf.TalpicC2S_User.*;
import com.bravifen.model.protoBuf.TalpicModel.*;
import com.bravifen.net.TalpicClient;
import com.bravifen.service.MediaService;
import com.bravifen.stubserver.TalpicStubServer;
import com.bravifen.util.AppConfigUtil;
import com.bravifen.util.CommonUtil;
import com.bravifen.widget.pulltorefresh.PullToRefreshListView;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

/**
 * The item detail tests' world: people, items and comments made on the stand-in server through the
 * app's own TalpicClient, the app started as one of those people, and the host's part for sound:
 * Robolectric only records startService (MediaService is run here on the intents the app sends),
 * its media player knows no lengths (every sound lasts {@link AppHost#soundMs}) and its recorder
 * writes nothing ({@link AppHost.Mic} writes what a microphone would: {@link #voice()}'s bytes).
 */
class DetailWorld {

	/** A person on the server, logged in on a main connection of their own. */
	static class Person {
		TalpicClient client;
		TM_User user;
	}

	static TalpicStubServer server;
	private static ServiceController<MediaService> media;
	static ShadowMediaPlayer player;
	private static final List<TalpicClient> clients = new ArrayList<TalpicClient>();

	/** Call first in each test: the server, and sounds of the given length. */
	static void begin(int ms) throws Exception {
		server = AppHost.server();
		for (TalpicClient c : clients) {
			c.stop(); // the people of the test before
		}
		clients.clear();
		media = null;
		player = null;
		AppHost.soundsLast(ms);
		AppHost.Mic.sound = voice().getFData().toByteArray();
	}

	@SuppressWarnings("unchecked")
	static <T> T ask(Person p, MessageLite q) {
		try {
			return (T) p.client.doRequest(q);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Person person(String prefix) throws Exception {
		Person p = new Person();
		clients.add(p.client = new TalpicClient(7));
		for (int i = 0; i < 250 && !p.client.isInited(); i++) {
			Thread.sleep(20);
		}
		String name = AppHost.unique(prefix);
		TCA_Register r = ask(p, TCQ_Register.newBuilder().setFEmail(name + "@mail.test").setFPassword("pw").build());
		ask(p, TCQ_SetUserName.newBuilder().setFAccount(name).setFScreenName(name).build());
		p.user = r.getFUser().toBuilder().setFName(name).build();
		return p;
	}

	static TM_Payload payload(TM_Payload.Type type, byte[] data, int dimension) {
		return TM_Payload.newBuilder().setFType(type).setFData(ByteString.copyFrom(data)).setFSize(data.length)
				.setFDimension(dimension).build();
	}

	static TM_Payload picture(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return payload(TM_Payload.Type.Image, out.toByteArray(), w << 16 | h);
	}

	static TM_Payload voice() {
		return payload(TM_Payload.Type.Audio, new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' }, AppHost.soundMs);
	}

	/** An open item with the given files, tags 1 and 2, and a location; as the server lists it. */
	static TM_Item_Info item(Person author, String title, TM_Payload... files) {
		TCQ_CreateItem.Builder q = TCQ_CreateItem.newBuilder().setFTitle(title).setFAuthorId(author.user.getFUid())
				.addFTags(1).addFTags(2).setFShareStatus(0).setFGeo(TM_Geo_Info.newBuilder().setFLatitude(22.5)
						.setFLongitude(114).setFLocation("Guangdong\tShenzhen"));
		for (TM_Payload f : files) {
			q.addFFiles(f);
		}
		TCA_CreateItem a = ask(author, q.build());
		return item(author, a.getFItemId());
	}

	static TM_Item_Info item(Person viewer, String itemId) {
		TCA_GetItemById a = ask(viewer, TCQ_GetItemById.newBuilder().setFId(itemId).build());
		return a.getFItem();
	}

	static String comment(Person p, TM_Item_Info item, String text, TM_Payload file) {
		TCQ_CreateComment.Builder q = TCQ_CreateComment.newBuilder().setFItemId(item.getFItemId())
				.setFAuthorId(item.getFAuthorId()).setFText(text);
		TCA_CreateComment a = ask(p, (file == null ? q : q.setFFile(file)).build());
		assertEquals(TM_Result_Code.SUCCESS, a.getFCode());
		return a.getFCommId();
	}

	static TCQ_QueryComment.Builder comments(TM_Item_Info item) {
		return TCQ_QueryComment.newBuilder().setFItemId(item.getFItemId()).setFLimit(100);
	}

	/** Starts the app (past the introduction) as this person, or anonymously; returns the square. */
	static Activity launch(Person me) throws Exception {
		Global g = (Global) RuntimeEnvironment.getApplication();
		g.setSetting("FIRST_VISITE_KEY", "FIRST_VISITE_VALUE_NO");
		if (me != null) {
			AppConfigUtil.getConfigSharedPreferences(g).edit().putString(AppConfigUtil.USER_ID, me.user.getFName() + "@mail.test")
					.putString(AppConfigUtil.USER_PWD, "pw")
					.putInt(AppConfigUtil.USER_ID_TYPE, TCQ_Login.Type.Email_VALUE).commit();
		}
		Activity square = AppHost.launch();
		assertTrue(square instanceof SquareActivity);
		return square;
	}

	/** Opens the item the way the app does, and waits until its comments have loaded. */
	static ViewItemDetailActivity open(Activity from, TM_Item_Info item) {
		CommonUtil.gotoItemDetail(from, item);
		final ViewItemDetailActivity d = (ViewItemDetailActivity) AppHost.follow(5000);
		waitFor(() -> !Integer.valueOf(0).equals(adapter(d).getItem(1)));
		return d;
	}

	static ListView list(Activity d) {
		return ((PullToRefreshListView) d.findViewById(R.id.pullListView)).getRefreshableView();
	}

	static ViewItemDetailListViewAdapyer adapter(Activity d) {
		return (ViewItemDetailListViewAdapyer) ((HeaderViewListAdapter) list(d).getAdapter()).getWrappedAdapter();
	}

	/** Lays the screen out (as a frame would) and returns the row showing the list's entry. */
	static View row(Activity d, int position) {
		ListView l = list(d);
		int at = position + l.getHeaderViewsCount();
		l.setSelection(at);
		layout(d);
		return l.getChildAt(at - l.getFirstVisiblePosition());
	}

	static void layout(Activity a) {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Runs the app (its looper, threads and media intents) until the condition holds; fails after 10 s. */
	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out; last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
			AppHost.idle(20);
			serveMedia();
		}
	}

	static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Lets the sound play to its end on the looper's clock. */
	static void playToEnd() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.soundMs + 100));
		serveMedia();
		AppHost.idle(50);
	}

	/** Hands the app's MediaService intents to one MediaService, as Android would. */
	static void serveMedia() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent i;
		while ((i = app.getNextStartedService()) != null) {
			if (MediaService.class.getName().equals(i.getComponent().getClassName())) {
				if (media == null) {
					ShadowMediaPlayer.setCreateListener((MediaPlayer mp, ShadowMediaPlayer s) -> player = s);
					media = Robolectric.buildService(MediaService.class).create();
					ShadowMediaPlayer.setCreateListener(null);
				}
				media.withIntent(i).startCommand(0, 0);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drags the list down from its top and lets go, as a person pulls to refresh. */
	static void pull(Activity d) {
		View v = d.findViewById(R.id.pullListView);
		list(d).setSelection(0);
		layout(d);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 40; y <= 400; y += 20) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
			layout(d);
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	/** The texts of the dialog on top; with a text, taps that row (or button) of it first. */
	static List<String> dialog(String tap) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		List<String> texts = AppHost.visibleTexts(dialog.getWindow().getDecorView());
		if (tap != null) {
			View v = TwoUsers.find(dialog.getWindow().getDecorView(),
					t -> t instanceof TextView && tap.equals(((TextView) t).getText().toString()));
			while (!v.hasOnClickListeners()) {
				v = (View) v.getParent();
			}
			v.performClick();
			AppHost.idle(50);
		}
		return texts;
	}
}
