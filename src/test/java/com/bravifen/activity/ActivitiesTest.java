/*
 * Drives the activities screens from the square: the activity tags the server serves and their
 * cached images, an activity's hot and newest item lists, and publishing with an activity's tag
 * already chosen. Each test reaches ActivitiesListActivity through activities(), which clicks the
 * square's button and takes the screen that click started. Items are made on the server through
 * ask, as if from another phone, and are then awaited in the app's lists. The tests share server
 * data, so each sticks to its own activity or its own titles.
 */
package com.bravifen.activity;

import static com.bravifen.activity.Publishing.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.bravifen.AppHost;
import com.bravifen.R;
import com.bravifen.adapter.SquareGridViewColumn2Adapter;
import com.bravifen.adapter.SquareGridViewColumn3Adapter;
import com.bravifen.base.Global;
import com.bravifen.base.TalpicBaseAdapter;
import com.bravifen.model.protoBuf.TalpicC2S_Item.*;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCA_GetTagList.ItemTag;
import com.bravifen.model.protoBuf.TalpicModel.TM_Item_Info;
import com.bravifen.util.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The activities: the list with images, an activity's items, publishing into one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Mic.class)
public class ActivitiesTest {
	/**
	 * The two tabs of an activity's page are told apart by their adapter classes; titles and
	 * Publishing's list look up a tab's list by one of these.
	 */
	static final Class<?> HOT = SquareGridViewColumn2Adapter.class, NEWEST = SquareGridViewColumn3Adapter.class;

	@Test
	public void theActivityTagsWithTheirImagesFromTheServer() throws Exception {
		ActivitiesListActivity list = activities(square(false));
		// tag(6) is "Voice diary" and tag(5) is "Spring snapshots", as the image checks below
		// show.
		assertEquals("Voice diary", text(list, R.id.activity1_txt)); // the last activity tag first
		assertEquals("Spring snapshots", text(list, R.id.activity2_txt));
		// Only two activity tags fill the slots, so the third slot's text is empty.
		assertEquals("", text(list, R.id.activity3_txt));
		assertEquals(View.VISIBLE, list.findViewById(R.id.activity1_sign).getVisibility());
		// Activity 1 is selected at start, so the right-hand image is tag 6's, read from
		// getTagList().get(5).
		assertImage(list, tag(6));

		list.findViewById(R.id.activity3).performClick(); // no activity there
		assertEquals(View.GONE, list.findViewById(R.id.activity3_sign).getVisibility());
		list.findViewById(R.id.activity2).performClick();
		assertEquals(View.GONE, list.findViewById(R.id.activity1_sign).getVisibility());
		assertEquals(View.VISIBLE, list.findViewById(R.id.activity2_sign).getVisibility());
		assertImage(list, tag(5));
		list.findViewById(R.id.viewDetail).performClick();
		// The started intent is only recorded here, which lets its extras be checked without
		// opening the screen.
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(ActivityActivity.class.getName(), detail.getComponent().getClassName());
		// The detail gets the selected tag (tag 5 after the second slot was clicked), not the
		// first one.
		assertEquals(tag(5), detail.getSerializableExtra(ActivityActivity.INTENT_ACTIVITY_INFO));
	}

	@Test
	public void anActivitysItemsHotAndNewestWithRetryRefreshAndLoadMore() throws Exception {
		ActivitiesListActivity list = activities(square(true));
		list.findViewById(R.id.viewDetail).performClick();
		// follow gives back the screen that the click started, waiting up to 3000 ms.
		ActivityActivity act = (ActivityActivity) AppHost.follow(3000);
		assertEquals("Voice diary", text(act, R.id.showActivityTxt));
		// only this test puts items into "Voice diary": none yet, and a retry button
		waitFor(() -> act.findViewById(R.id.retry) != null);
		assertTrue(AppHost.visibleTexts(act).contains(act.getString(R.string.no_data)));
		List<String> mine = new ArrayList<String>();
		// 21 items are one more than a page of 20, so a second page has to load; adding at index 0
		// keeps mine newest first, [#20, #19, …, #0].
		for (int i = 0; i < 21; i++) {
			mine.add(0, publish(me.getFName() + " #" + i, 6));
		}
		// Tag 1 is not this activity's tag, so this item must stay out of its lists.
		String other = publish(me.getFName() + " elsewhere", 1);
		act.findViewById(R.id.retry).performClick();
		waitFor(() -> titles(act, HOT).size() == 20);
		list(act.findViewById(R.id.viewpager), HOT).setSelection(19); // scrolled to the end: the next page comes
		waitFor(() -> titles(act, HOT).size() == 21);
		// The hot list shows all 21 own items, in the same order as mine.
		assertEquals(mine, titles(act, HOT));

		act.findViewById(R.id.newTxt).performClick();
		waitFor(() -> titles(act, NEWEST).size() == 20);
		// The newest tab's first page holds 20 items, #20 down to #1.
		assertEquals(mine.subList(0, 20), titles(act, NEWEST));
		assertFalse(titles(act, NEWEST).contains(other));
		String latest = publish(me.getFName() + " latest", 6);
		// The pull goes to the list's parent, the pull-to-refresh view, which reloads the newest
		// list with the new item at its head.
		AppHost.pull((View) list(act.findViewById(R.id.viewpager), NEWEST).getParent());
		waitFor(() -> latest.equals(titles(act, NEWEST).get(0)));
		list(act.findViewById(R.id.viewpager), NEWEST).performItemClick(null, 0, 0);
		Intent detail = shadowOf(act).getNextStartedActivity();
		assertEquals(latest, ((TM_Item_Info) detail.getSerializableExtra(ViewItemDetailActivity.INIT_INTENT_ITEM_INFO)).getFTitle());
	}

	@Test
	public void publishIntoAnActivityWithItsTagChosen() throws Exception {
		ActivitiesListActivity list = activities(square(true));
		list.findViewById(R.id.activity2).performClick(); // "Spring snapshots"
		PublishStepActivity step = wizard(list);
		// The wizard gets the chosen activity's tag as a one-element list, [5].
		assertEquals(new ArrayList<Integer>(Arrays.asList(5)), step.getIntent().getSerializableExtra(PublishStepActivity.PUBLISH_ITEM_TAG_LIST));
		Intent form = finish(step, null);
		// The description is the activity's name, the person's name and "_1", joined by
		// underscores.
		assertEquals("Spring snapshots_" + me.getFName() + "_1", form.getStringExtra("INTENT_DATA_ITEM_DESCRIPTION"));
		PublishItemActivity publish = (PublishItemActivity) AppHost.start(form);
		assertEquals("Spring snapshots", text(publish, R.id.tagTxt));
		PublishItemActivityTest.publish(publish);
		TM_Item_Info item = PublishItemActivityTest.mine().get(0);
		// The published item carries only tag 5, so it belongs to "Spring snapshots".
		assertEquals(Arrays.asList(5), item.getFTagsList());

		list.findViewById(R.id.viewDetail).performClick(); // the activity's own page
		ActivityActivity act = (ActivityActivity) AppHost.follow(3000);
		act.findViewById(R.id.newTxt).performClick();
		waitFor(() -> titles(act, NEWEST).contains(item.getFTitle()));
		step = wizard(act);
		// Starting the wizard from the activity's own page also presets tag 5.
		assertEquals(new ArrayList<Integer>(Arrays.asList(5)), step.getIntent().getSerializableExtra(PublishStepActivity.PUBLISH_ITEM_TAG_LIST));
	}

	static ActivitiesListActivity activities(Activity square) {
		square.findViewById(R.id.buttonActivities).performClick();
		return (ActivitiesListActivity) AppHost.follow(3000);
	}

	static ItemTag tag(int id) { // the server's tags come in id order
		return ((Global) RuntimeEnvironment.getApplication()).getTagList().get(id - 1);
	}

	/** The activity's image, fetched over HTTP from the server, is cached by its URL's hash and shown. */
	static void assertImage(ActivitiesListActivity list, ItemTag tag) throws Exception {
		// The cache file's name is the decimal String.valueOf of the URL string's hashCode(),
		// which may be negative.
		File cached = new File(FileUtils.FOLDER_IMAGE_ACTIVITY, String.valueOf(tag.getFActUrl().hashCode()));
		ImageView image = (ImageView) list.findViewById(R.id.rightImage);
		// Polls until the file has bytes and the ImageView holds a bitmap 160 pixels wide.
		waitFor(() -> cached.length() > 0 && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 160);
		try (InputStream in = new URL(tag.getFActUrl()).openStream()) {
			// The cached file must hold exactly the bytes the server serves at that URL.
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(cached.toPath()));
		}
	}

	/** Publishes an open item of the person with one tag, as from another phone; returns its title. */
	static String publish(String title, int tag) throws Exception {
		TCA_CreateItem a = ask(TCQ_CreateItem.newBuilder().setFTitle(title).setFAuthorId(me.getFUid()).addFTags(tag).build());
		// An item id in the answer is what marks the create as done.
		assertTrue(a.hasFItemId());
		return title;
	}

	static List<String> titles(Activity a, Class<?> type) {
		List<String> t = new ArrayList<String>();
		TalpicBaseAdapter ad = (TalpicBaseAdapter) adapter(a.findViewById(R.id.viewpager), type);
		// A tab that has no adapter yet gives no titles, so waitFor conditions keep polling
		// instead of failing.
		for (Object o : ad == null ? new ArrayList<Object>() : (List<?>) ad.getList()) {
			t.add(((TM_Item_Info) o).getFTitle());
		}
		return t;
	}
}
