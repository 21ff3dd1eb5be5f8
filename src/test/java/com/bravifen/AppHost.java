package com.bravifen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravifen.activity.LoadActivity;
import com.bravifen.service.TalpicService;
import com.bravifen.stubserver.TalpicStubServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The host's part of a run, which Robolectric does not do by itself: the stand-in server on this
 * machine, the real TalpicService handed to the app's bindService, and each activity the app starts
 * brought up in turn. The app's own code runs unchanged.
 */
public class AppHost {

	private static TalpicStubServer server;

	/** The stand-in server on this machine at the app's port, started once per run. */
	public static synchronized TalpicStubServer server() throws Exception {
		if (server == null) {
			System.setProperty("talpic.host", "localhost");
			server = new TalpicStubServer();
			server.start(TalpicStubServer.DEFAULT_PORT);
		}
		return server;
	}

	/** Makes the real TalpicService answer the app's bindService. */
	public static TalpicService provideService() {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<TalpicService> controller = Robolectric.buildService(TalpicService.class).create();
		TalpicService service = controller.get();
		ShadowApplication shadowApp = shadowOf(app);
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, TalpicService.class),
				service.onBind(new Intent(app, TalpicService.class)));
		return service;
	}

	/** Runs the main looper, and lets the app's threads work, for about the given time. */
	public static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the app starts an activity and brings it up; null if none starts in time. */
	public static Activity follow(long timeoutMillis) {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			idle(50);
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				return start(next);
			}
		}
		return null;
	}

	/** Brings up the activity of an intent that the app started. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
			idle(100);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Starts the app from its launcher and follows it to the screen that LoadActivity opens; the
	 * LoadActivity itself when it opens none in time (the server down).
	 */
	public static Activity launch() throws Exception {
		server();
		provideService();
		Activity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
		Activity next = follow(15000);
		return next != null ? next : load;
	}

	/**
	 * Gives the device what the app's camera requests need: a mounted SD card (CameraTool keeps the
	 * picture there) and the platform's media store, which the platform asks to scan a file URI of
	 * a capture request for an app of targetSdk 10.
	 */
	public static void camera() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	/** The platform's media store, as far as a capture request needs it: file URIs stay as they are. */
	public static final class MediaStoreStandIn extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}

		// @formatter:off
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		// @formatter:on
	}

	/** How long every sound lasts for the platform's media player, which knows no lengths. */
	public static int soundMs;

	/** From now on every sound the media player opens lasts this long (or {@link #soundMs} as set). */
	public static void soundsLast(int ms) {
		soundMs = ms;
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(soundMs, 0));
	}

	/** A microphone for the app's MediaRecorder: a started recording holds {@link #sound}. */
	@Implements(MediaRecorder.class)
	public static class Mic extends ShadowMediaRecorder {
		/** What the next recordings hold; a test that checks the bytes sets it. */
		public static byte[] sound = { 0, 0, 0, 24, 'f', 't', 'y', 'p' };

		@Implementation
		@Override
		protected void start() {
			super.start();
			try {
				Files.write(new File(getOutputPath()).toPath(), sound);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Drags a pull-to-refresh list down from its top and lets go. */
	public static void pull(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 410; y += 20) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 410, 0));
	}

	private static int unique;

	/** A name no other test of this run uses, for users made on the shared server. */
	public static synchronized String unique(String prefix) {
		return prefix + System.nanoTime() % 100000 + "x" + (++unique);
	}

	/** The texts that a person sees on the activity's window, in order. */
	public static List<String> visibleTexts(Activity activity) {
		return visibleTexts(activity.getWindow().getDecorView());
	}

	/** The texts that a person sees in a view (a page, a row, a dialog's window), in order. */
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), texts);
			}
		}
	}
}
