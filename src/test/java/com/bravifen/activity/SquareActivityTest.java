package com.bravifen.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.*;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.*;

import com.bravifen.AppHost;
import com.bravifen.R;
import com.bravifen.adapter.TagListViewAdapter;
import com.bravifen.base.Global;
import com.bravifen.base.TalpicBaseAdapter;
import com.bravifen.model.protoBuf.TalpicC2S_Item.*;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCA_GetTagList.ItemTag;
import com.bravifen.model.protoBuf.TalpicC2S_Misc.TCA_CheckVersion;
import com.bravifen.model.protoBuf.TalpicC2S_Misc.TCQ_CheckVersion;
import com.bravifen.model.protoBuf.TalpicC2S_User.*;
import com.bravifen.model.protoBuf.TalpicModel.*;
import com.bravifen.net.TalpicClient;
import com.bravifen.service.MediaService;
import com.bravifen.util.AppConfigUtil;
import com.bravifen.util.FileUtils;
import com.bravifen.widget.pulltorefresh.PullToRefreshAdapterViewBase;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The square from the app's start against the stand-in server. The items are published there by
 * the test, from "another phone" (the app's own TalpicClient).
 */
@RunWith(RobolectricTestRunner.class)
public class SquareActivityTest {
	private static final String PW = "secret1";
	private final Global global = (Global) RuntimeEnvironment.getApplication();

	/** Someone on another phone, signed up on an own connection to the stand-in server. */
	static final class Person {
		final TalpicClient c;
		final String name = AppHost.unique("sq"), email = name + "@mail.test";
		final long uid;

		Person() throws Exception {
			AppHost.server();
			c = new TalpicClient(7);
			for (int i = 0; i < 400 && !c.isInited(); i++) {
				Thread.sleep(25);
			}
			uid = this.<TCA_Register>ask(TCQ_Register.newBuilder().setFEmail(email).setFPassword(PW)).getFUser().getFUid();
			ask(TCQ_SetUserName.newBuilder().setFAccount(name).setFScreenName(name));
		}

		@SuppressWarnings("unchecked")
		<T> T ask(MessageLite.Builder q) {
			try {
				return (T) c.doRequest(q.build());
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}

		String publish(String title, int tag, byte[] voice, TM_Geo_Info geo) {
			return publish(title, tag, voice, geo, false);
		}

		/** Publishes an item with the tag, a voice and position (or null), a picture; returns its id. */
		String publish(String title, int tag, byte[] voice, TM_Geo_Info geo, boolean picture) {
			TCQ_CreateItem.Builder b = TCQ_CreateItem.newBuilder().setFTitle(title).addFTags(tag);
			if (picture) {
				b.addFFiles(TM_Payload.newBuilder().setFType(TM_Payload.Type.Image).setFData(ByteString.copyFrom(new byte[] { 1 })));
			}
			if (voice != null) {
				b.addFFiles(TM_Payload.newBuilder().setFType(TM_Payload.Type.Audio).setFDimension(3000).setFData(ByteString.copyFrom(voice)));
			}
			if (geo != null) {
				b.setFGeo(geo);
			}
			return this.<TCA_CreateItem>ask(b).getFItemId();
		}

		void follow(Person p) {
			ask(TCQ_AddFollowers.newBuilder().addFFollowerId(p.uid));
		}
	}

	/** Starts the app, as the person (saved sign-in) or anonymous (null); returns the square it opens. */
	private SquareActivity square(Person as) throws Exception {
		global.setSetting("FIRST_VISITE_KEY", "FIRST_VISITE_VALUE_NO"); // the introduction was read before
		if (as != null) {
			AppConfigUtil.getConfigSharedPreferences(global).edit().putString(AppConfigUtil.USER_ID, as.email)
					.putString(AppConfigUtil.USER_PWD, PW).putInt(AppConfigUtil.USER_ID_TYPE, 1).commit();
		}
		Activity a = AppHost.launch();
		assertTrue("opened " + a, a instanceof SquareActivity);
		return (SquareActivity) a;
	}

	/** Another square of the same run. */
	private SquareActivity squareAgain() {
		return (SquareActivity) AppHost.start(new Intent(global, SquareActivity.class));
	}

	private static void until(String what, BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); AppHost.idle(50)) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
		}
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** A square page as the pager holds it: 0 hot, 1 newest, 2 following, 3 nearby. */
	private static View page(Activity a, int position) {
		ViewPager p = (ViewPager) a.findViewById(R.id.viewpager);
		for (int i = 0; i < p.getChildCount(); i++) {
			Object info = ReflectionHelpers.callInstanceMethod(p, "infoForChild", ClassParameter.from(View.class, p.getChildAt(i)));
			if (info != null && (Integer) ReflectionHelpers.getField(info, "position") == position) {
				return p.getChildAt(i);
			}
		}
		return null;
	}

	private static List<String> texts(Activity a, int page) {
		return AppHost.visibleTexts(page(a, page));
	}

	/** The list or grid of a page once it shows items, else null. */
	private static AbsListView items(Activity a, int page) {
		View v = page(a, page);
		View l = v == null ? null : v.findViewById(page == 2 ? R.id.pullListView : R.id.pullGridView);
		return l == null ? null : ((PullToRefreshAdapterViewBase<?>) l).getRefreshableView();
	}

	/** The app's adapter of a page's list, or null. */
	private static TalpicBaseAdapter adapter(Activity a, int page) {
		AbsListView l = items(a, page);
		Adapter ad = l == null ? null : l.getAdapter();
		return (TalpicBaseAdapter) (ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad);
	}

	/** The titles of the items that a page's list holds, in order. */
	private static List<String> titles(Activity a, int page) {
		List<String> t = new ArrayList<String>();
		if (adapter(a, page) != null) {
			for (Object o : (List<?>) adapter(a, page).getList()) {
				t.add(((TM_Item_Info) o).getFTitle());
			}
		}
		return t;
	}

	/** The row of the following list that shows the title. */
	private static View row(Activity a, String title) {
		ListView l = (ListView) items(a, 2);
		for (int i = 0; l != null && i < l.getChildCount(); i++) {
			TextView t = (TextView) l.getChildAt(i).findViewById(R.id.itemTitle);
			if (t != null && t.getText().toString().equals(title)) {
				return l.getChildAt(i);
			}
		}
		return null;
	}

	/** Clicks what shows the text in the dialog: the text itself, or the row that holds it. */
	private static void click(Dialog d, String text) {
		ArrayList<View> found = new ArrayList<View>();
		d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertFalse("no " + text + " in " + AppHost.visibleTexts(d.getWindow().getDecorView()), found.isEmpty());
		View v = found.get(0);
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
		AppHost.idle(100);
	}

	/** The shown dialog that says the text, or null. */
	private static Dialog dialog(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && AppHost.visibleTexts(d.getWindow().getDecorView()).toString().contains(text)) {
				return d;
			}
		}
		return null;
	}

	/** Sets the platform's last known position, which the location stand-in reports. */
	private static void standAt(double lat, double lng) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	private static File photo(String path) throws Exception {
		File f = new File(path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/** The next service intent the app started with the action, skipping others; null if none. */
	private static Intent startedService(String action) {
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			if (action.equals(i.getAction())) {
				return i;
			}
		}
		return null;
	}

	@Test
	public void publishStartsWithAPictureFromTheGalleryOrTheCamera() throws Exception {
		AppHost.camera(); // an SD card for the pictures, and the media store a camera request needs
		SquareActivity sq = square(null);
		String[] choice = sq.getResources().getStringArray(R.array.image_choice);
		sq.findViewById(R.id.publicMenu).performClick();
		click(ShadowDialog.getLatestDialog(), choice[0]);
		IntentForResult pick = shadowOf(sq).getNextStartedActivityForResult();
		Intent get = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(4, pick.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT + " image/*", get.getAction() + " " + get.getType());
		File picked = photo(sq.getCacheDir() + "/gallery/p.jpg");
		shadowOf(sq).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertPublishStep(sq);

		// the camera writes where the app asked; the same sheet is shown again
		sq.findViewById(R.id.publicMenu).performClick();
		click(ShadowDialog.getLatestDialog(), choice[1]);
		IntentForResult shot = shadowOf(sq).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		photo(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shadowOf(sq).receiveResult(shot.intent, Activity.RESULT_OK, null);
		assertPublishStep(sq);

		// a cancelled pick goes nowhere
		sq.findViewById(R.id.publicMenu).performClick();
		click(ShadowDialog.getLatestDialog(), choice[0]);
		shadowOf(sq).receiveResult(shadowOf(sq).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(nextScreen(sq));
	}

	/** The next app screen that the activity started (past pickers and the camera), or null. */
	private static Intent nextScreen(Activity a) {
		Intent i;
		while ((i = shadowOf(a).getNextStartedActivity()) != null && i.getComponent() == null) {
		}
		return i;
	}

	/** The app went on to the publish steps with the picture, its shorter side cut to 480. */
	private static void assertPublishStep(Activity sq) {
		Intent step = nextScreen(sq);
		assertEquals(PublishStepActivity.class.getName(), step.getComponent().getClassName());
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(step.getStringExtra("PUBLISH_ITEM_PICTURE"), o);
		assertEquals(480, Math.min(o.outWidth, o.outHeight));
	}

	@Test
	public void browseHotNewestFollowingAndNearbyThenRefreshLoadMoreAndOpen() throws Exception {
		Person author = new Person(), me = new Person();
		me.follow(author);
		for (int i = 0; i < 21; i++) {
			author.publish(author.name + " #" + i, 1, null, null);
		}
		double lat = 20 + author.uid % 500 / 10.0;
		author.publish(author.name + " here", 2, null, TM_Geo_Info.newBuilder().setFLatitude(lat).setFLongitude(100.01).build());
		SquareActivity sq = square(me);
		until("hot items", () -> titles(sq, 0).contains(author.name + " here"));
		assertTrue(texts(sq, 0).contains(titles(sq, 0).get(0))); // 2 columns, with titles

		sq.findViewById(R.id.newTxt).performClick();
		until("newest items", () -> titles(sq, 1).size() >= 20);
		assertEquals(author.name + " here", titles(sq, 1).get(0));
		assertEquals(author.name + " #20", titles(sq, 1).get(1));
		author.publish(author.name + " new", 1, null, null);
		AppHost.pull((View) items(sq, 1).getParent());
		until("refreshed", () -> titles(sq, 1).get(0).equals(author.name + " new"));
		AbsListView grid = items(sq, 1);
		grid.setSelection(19); // the last cell shown loads more
		until("more cells", () -> titles(sq, 1).size() > 20);
		grid.setSelection(0);
		AppHost.idle(100);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent detail = shadowOf(sq).getNextStartedActivity();
		assertEquals(ViewItemDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(author.name + " new", ((TM_Item_Info) detail.getSerializableExtra(ViewItemDetailActivity.INIT_INTENT_ITEM_INFO)).getFTitle());

		sq.findViewById(R.id.followTxt).performClick();
		until("following rows", () -> row(sq, author.name + " new") != null);
		assertTrue(AppHost.visibleTexts(row(sq, author.name + " new")).contains(author.name));
		row(sq, author.name + " new").findViewById(R.id.userHeadIcon).performClick();
		Intent user = shadowOf(sq).getNextStartedActivity();
		assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
		assertEquals(author.uid, ((TM_User) user.getSerializableExtra(UserActivity.INTENT_USER_INFO)).getFUid());
		// 20 rows and a "load more" row; a tap there brings the last 3
		ListView list = (ListView) items(sq, 2);
		assertEquals(21, adapter(sq, 2).getCount());
		list.setSelection(20);
		AppHost.idle(100);
		TextView more = (TextView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.loadMoreText);
		assertEquals(text(R.string.click_to_load_more), more.getText().toString());
		more.performClick();
		until("more rows", () -> titles(sq, 2).size() == 23);
		assertEquals(author.name + " #0", titles(sq, 2).get(22));
		assertEquals(23, adapter(sq, 2).getCount()); // all there: no "load more" row

		standAt(lat + 0.01, 100);
		sq.findViewById(R.id.nearTxt).performClick();
		until("nearby items", () -> titles(sq, 3).contains(author.name + " here"));
		assertTrue(texts(sq, 3).toString(), texts(sq, 3).get(0).matches("[0-9.]+" + text(R.string.kilometer)));
	}

	@Test
	public void followingAsksAnonymousToLogInAndNearbyFailsUntilRetriedWithAPosition() throws Exception {
		Person author = new Person();
		author.publish(author.name + " far", 3, null, TM_Geo_Info.newBuilder().setFLatitude(-40 - author.uid % 100 / 10.0).setFLongitude(-60).build());
		SquareActivity sq = square(null);
		sq.findViewById(R.id.followTxt).performClick();
		until("login tip", () -> page(sq, 2).findViewById(R.id.login) != null);
		page(sq, 2).findViewById(R.id.login).performClick();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.loginBtn));

		// no position: the user gives up waiting for one
		sq.findViewById(R.id.nearTxt).performClick();
		until("position dialog", () -> dialog(text(R.string.gps_dialog_message)) != null);
		dialog(text(R.string.gps_dialog_message)).cancel();
		until("failed", () -> texts(sq, 3).contains(text(R.string.get_data_failed)));
		standAt(-40 - author.uid % 100 / 10.0, -60.02);
		page(sq, 3).findViewById(R.id.retry).performClick();
		until("nearby items", () -> titles(sq, 3).contains(author.name + " far"));
	}

	@Test
	public void followingNobodyShowsNoDataUntilRetriedAfterFollowing() throws Exception {
		Person author = new Person(), me = new Person();
		author.publish(author.name + " one", 4, null, null);
		SquareActivity sq = square(me);
		sq.findViewById(R.id.followTxt).performClick();
		until("no data", () -> page(sq, 2).findViewById(R.id.retry) != null);
		assertEquals(text(R.string.no_data), ((TextView) page(sq, 2).findViewById(R.id.showTxt)).getText().toString());
		me.follow(author);
		page(sq, 2).findViewById(R.id.retry).performClick();
		until("following rows", () -> titles(sq, 2).equals(List.of(author.name + " one")));
	}

	@Test
	public void aTabShowsOnlyTheChosenCategoryOthersKeepTheirOwn() throws Exception {
		Person author = new Person();
		author.publish(author.name + " food", 2, null, null);
		author.publish(author.name + " pets", 3, null, null);
		SquareActivity sq = square(null);
		sq.findViewById(R.id.newTxt).performClick();
		until("newest items", () -> titles(sq, 1).indexOf(author.name + " pets") == 0);
		sq.findViewById(R.id.chooseTag).performClick();
		ListView tags = (ListView) sq.findViewById(R.id.tagList);
		AppHost.idle(100);
		List<ItemTag> shown = ((TagListViewAdapter) tags.getAdapter()).getList(); // "all", then no activities
		assertEquals(List.of(-1, 1, 2, 3, 4), shown.stream().map(ItemTag::getFId).toList());
		assertEquals(text(R.string.all), AppHost.visibleTexts(tags.getChildAt(0)).get(0));
		tags.performItemClick(tags.getChildAt(2), 2, 0); // food
		assertEquals(View.GONE, sq.findViewById(R.id.tagListLayout).getVisibility());
		until("food only", () -> titles(sq, 1).indexOf(author.name + " food") == 0);
		assertFalse(titles(sq, 1).contains(author.name + " pets"));

		sq.findViewById(R.id.hotTxt).performClick();
		until("hot items", () -> titles(sq, 0).contains(author.name + " pets"));
		sq.findViewById(R.id.newTxt).performClick();
		AppHost.idle(300);
		assertFalse(titles(sq, 1).contains(author.name + " pets"));
		sq.findViewById(R.id.chooseTag).performClick();
		tags.performItemClick(tags.getChildAt(0), 0, 0); // all again
		until("all", () -> titles(sq, 1).indexOf(author.name + " pets") == 0);
	}

	@Test
	public void likeCountsAtOnceAndIsTakenBackWhenTheServerRefuses() throws Exception {
		Person author = new Person(), me = new Person();
		me.follow(author);
		String refused = author.publish(author.name + " liked elsewhere", 1, null, null);
		String liked = author.publish(author.name + " to like", 1, null, null);
		me.ask(TCQ_LikeItem.newBuilder().setFItemId(refused)); // on my other phone: this app does not know
		SquareActivity sq = square(me);
		sq.findViewById(R.id.followTxt).performClick();
		until("rows", () -> row(sq, author.name + " liked elsewhere") != null);

		row(sq, author.name + " to like").findViewById(R.id.itemGood).performClick();
		AppHost.idle(50);
		assertEquals("1", upCount(sq, author.name + " to like"));
		until("liked on the server", () -> likes(author, liked) == 1);
		row(sq, author.name + " liked elsewhere").findViewById(R.id.itemGood).performClick();
		AppHost.idle(1000);
		assertEquals("1", upCount(sq, author.name + " liked elsewhere"));
		assertEquals(1, likes(author, refused));
		// bound again: an item liked here takes no more taps
		assertFalse(row(sq, author.name + " to like").findViewById(R.id.itemGood).hasOnClickListeners());
	}

	private static String upCount(Activity sq, String title) {
		return ((TextView) row(sq, title).findViewById(R.id.upCount)).getText().toString();
	}

	private static int likes(Person p, String id) {
		return p.<TCA_GetItemById>ask(TCQ_GetItemById.newBuilder().setFId(id)).getFItem().getFPosCount();
	}

	@Test
	@Config(qualifiers = "h1000dp") // all three rows on the screen
	public void aVoiceIsDownloadedThenPlayedByTheMediaServiceAndStopsOnAnotherTab() throws Exception {
		AppHost.soundsLast(3000);
		Person author = new Person(), me = new Person();
		me.follow(author);
		byte[] voice = ("voice of " + author.name).getBytes();
		author.publish(author.name + " shows", 1, new byte[] { 3 }, null, true);
		String gone = author.publish(author.name + " gone", 1, new byte[] { 1, 2 }, null);
		author.publish(author.name + " says", 1, voice, null);
		SquareActivity sq = square(me);
		sq.findViewById(R.id.followTxt).performClick();
		until("rows", () -> row(sq, author.name + " gone") != null);
		author.ask(TCQ_DeleteItem.newBuilder().setFItemId(gone)); // meanwhile, with its voice
		row(sq, author.name + " gone").findViewById(R.id.itemAudioIcon).performClick();
		until("download failed", () -> text(R.string.tip_download_failed).equals(ShadowToast.getTextOfLatestToast()));

		row(sq, author.name + " says").findViewById(R.id.itemAudioIcon).performClick();
		Intent[] play = new Intent[1];
		until("played", () -> (play[0] = startedService(MediaService.PLAY_ACTION)) != null);
		assertTrue(ShadowToast.showedToast(text(R.string.tip_download_ing)));
		File file = new File(play[0].getStringExtra(MediaService.MEDIA_PATH_KEY));
		assertArrayEquals(voice, Files.readAllBytes(file.toPath()));
		// the platform hands the request to the app's MediaService
		MediaService media = Robolectric.buildService(MediaService.class, play[0]).create().startCommand(0, 1).get();
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(media, "mMediaPlayer")).isPlaying());
		// the bar on a picture plays too; a tab change stops what plays
		row(sq, author.name + " shows").findViewById(R.id.itemPictureAudioRoundBar).performClick();
		until("played", () -> (play[0] = startedService(MediaService.PLAY_ACTION)) != null);
		sq.findViewById(R.id.hotTxt).performClick();
		List<String> stopped = new ArrayList<String>();
		for (Intent i; (i = startedService(MediaService.STOP_ACTION)) != null;) {
			stopped.add(i.getStringExtra(MediaService.MEDIA_PATH_KEY));
		}
		assertTrue(stopped.contains(play[0].getStringExtra(MediaService.MEDIA_PATH_KEY)));
	}

	@Test
	public void aPlayingRowReusedForAnotherVoiceShowsThatVoiceUnplayed() throws Exception {
		AppHost.soundsLast(3000);
		Person author = new Person(), me = new Person();
		me.follow(author);
		for (int i = 0; i < 8; i++) {
			author.publish(author.name + " v" + i, 1, new byte[] { (byte) i }, null);
		}
		SquareActivity sq = square(me);
		sq.findViewById(R.id.followTxt).performClick();
		until("rows", () -> row(sq, author.name + " v7") != null);
		View played = row(sq, author.name + " v7");
		ProgressBar bar = (ProgressBar) played.findViewById(R.id.itemAudioProcess);
		played.findViewById(R.id.itemAudioIcon).performClick();
		until("playing", () -> bar.getProgress() > 0);
		ListView list = (ListView) items(sq, 2);
		until("row reused", () -> { // scrolled down a row at a time
			list.setSelection(list.getFirstVisiblePosition() + 1);
			return played.getParent() == list
					&& !((TextView) played.findViewById(R.id.itemTitle)).getText().toString().endsWith(" v7");
		});
		AppHost.idle(300);
		assertEquals(0, bar.getProgress());
		assertEquals(R.drawable.button_play, shadowOf(played.findViewById(R.id.itemAudioIcon).getBackground()).getCreatedFromResId());
	}

	@Test
	public void bannersShowTheirImageOpenTheActivityAndStayClosedUntilANewVersion() throws Exception {
		SquareActivity sq = square(null);
		Gallery banner = (Gallery) sq.findViewById(R.id.banner);
		until("banner image", () -> sq.findViewById(R.id.bannerLayout).getVisibility() == View.VISIBLE
				&& banner.getSelectedView() != null && ((ImageView) banner.getSelectedView()).getDrawable() instanceof BitmapDrawable);
		String url = global.getBannerList().get(0).getFUrl();
		assertArrayEquals(new URL(url).openStream().readAllBytes(), FileUtils.getBytes(String.valueOf(url.hashCode()), 10));
		banner.performItemClick(banner.getSelectedView(), banner.getSelectedItemPosition(), 0);
		Intent open = shadowOf(sq).getNextStartedActivity();
		assertEquals(ActivityActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(5, ((ItemTag) open.getSerializableExtra(ActivityActivity.INTENT_ACTIVITY_INFO)).getFId());

		sq.findViewById(R.id.closeBanner).performClick();
		assertEquals(View.GONE, sq.findViewById(R.id.bannerLayout).getVisibility());
		SquareActivity again = squareAgain();
		AppHost.idle(1500);
		assertEquals(View.GONE, again.findViewById(R.id.bannerLayout).getVisibility());
		AppHost.server().renewBanners();
		SquareActivity renewed = squareAgain();
		until("new banners", () -> renewed.findViewById(R.id.bannerLayout).getVisibility() == View.VISIBLE);
	}

	@Test
	public void theFirstRunOffersAShortcutThenGuidesToPublishing() throws Exception {
		SquareActivity sq = square(null);
		click(dialog(text(R.string.confim_create_shortcut)), text(R.string.confirm));
		assertTrue(AppConfigUtil.getConfigSharedPreferences(global).getBoolean(AppConfigUtil.SHORTCUT_ICON, false));
		assertEquals("talpic_launcher", sq.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getId());
		Dialog guide = ShadowDialog.getLatestDialog();
		guide.findViewById(R.id.clickPublishMenu).performClick();
		assertFalse(guide.isShowing());
		assertNotNull(dialog(sq.getResources().getStringArray(R.array.image_choice)[1])); // the publish sheet
		squareAgain();
		assertNull(dialog(text(R.string.confim_create_shortcut)));
	}

	@Test
	public void theLastRunsCrashIsReportedOnceThroughTheAnalytics() throws Exception {
		String why = AppHost.unique("crash");
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("Delete_Cache_Thread")) {
				t.join(); // the start's clean-up empties the app folder here (Robolectric's disk looks full)
			}
		}
		FileUtils.writeErrorLog("ErrorInfo: \n" + why); // what the last run's crash handler left
		global.setSetting("ERROR_REPORT_KEY", "ERROR_REPORT_VALUE_TRUE");
		int reported = MobclickAgent.errors.size();
		square(null);
		assertEquals(reported + 1, MobclickAgent.errors.size());
		assertTrue(MobclickAgent.errors.get(reported).contains(why));
		squareAgain();
		assertEquals(reported + 1, MobclickAgent.errors.size());
	}

	@Test
	public void aNewerVersionIsOfferedUntilIgnoredAndBackGoesToTheDesk() throws Exception {
		SquareActivity sq = square(null);
		until("update offer", () -> dialog(text(R.string.new_version)) != null);
		Dialog offer = dialog(text(R.string.new_version));
		assertTrue(AppHost.visibleTexts(offer.getWindow().getDecorView()).toString().contains("1.1"));
		click(offer, text(R.string.ignore));
		assertEquals("2", global.getSetting("IGNORE_VERSION_CODE", null));
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		sq.dispatchKeyEvent(back);
		assertEquals(text(R.string.tip_click_back_agin_exit), ShadowToast.getTextOfLatestToast());
		sq.dispatchKeyEvent(back);
		assertTrue(shadowOf(sq).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	// the update, downloaded from the address of the server's answer
	@Test
	public void acceptingTheOfferDownloadsThePackageAndOpensItsInstall() throws Exception {
		SquareActivity sq = square(null);
		until("update offer", () -> dialog(text(R.string.new_version)) != null);
		((AlertDialog) dialog(text(R.string.new_version))).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
		Dialog download = ShadowDialog.getLatestDialog();
		ProgressBar progress = (ProgressBar) download.findViewById(R.id.progress);
		Intent[] install = new Intent[1];
		until("install", () -> (install[0] = shadowOf(sq).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals(100, progress.getProgress());
		assertFalse(download.isShowing());
		TCA_CheckVersion offer = new Person().ask(TCQ_CheckVersion.newBuilder()
				.setFType(TCQ_CheckVersion.ClientType.android).setFCurrentVersion(1));
		assertArrayEquals(new URL(offer.getFUpdateUrl()).openStream().readAllBytes(),
				Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
	}

	@Test
	public void anIgnoredVersionIsNotOfferedAgain() throws Exception {
		global.setSetting("IGNORE_VERSION_CODE", "2"); // on an earlier run
		square(null);
		AppHost.idle(1000);
		assertNull(dialog(text(R.string.new_version)));
	}
}
