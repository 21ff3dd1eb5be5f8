/*
 * Drives the item detail screen end to end under Robolectric. Each test starts with begin, creates
 * its people, items and comments through DetailWorld's helpers and the server, then opens the
 * screen from the square. It then acts through views, menus and dialogs, using waitFor because
 * pictures, comments and server answers arrive asynchronously. Server-side effects are checked by
 * asking the server directly or, for the hot rank, by reading its store through reflection.
 */
package com.bravifen.activity;

import static com.bravifen.activity.DetailWorld.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.bravifen.AppHost;
import com.bravifen.R;
import com.bravifen.adapter.ViewItemDetailListViewAdapyer;
import com.bravifen.util.FileUtils;
import com.bravifen.model.protoBuf.TalpicC2S_Item.*;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_SetUserAvatar;
import com.bravifen.model.protoBuf.TalpicModel.*;

import java.io.File;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

/** The item detail screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Mic.class)
public class ViewItemDetailActivityTest {

	@Test
	public void viewItemFromTheSquareThenPullToRefresh() throws Exception {
		begin(2000);
		Person author = person("au"), viewer = person("vi"), fan = person("fa");
		// The author's avatar is 20x20, so its width tells it apart from the 64x48 item picture
		// checked below.
		ask(author, TCQ_SetUserAvatar.newBuilder().setFAvatar(picture(20, 20, Color.BLUE)).build());
		TM_Item_Info item = item(author, "sea", picture(64, 48, Color.RED), voice());
		Activity square = launch(viewer);
		square.findViewById(R.id.newTxt).performClick(); // the Newest tab: tap the item
		// The lambda below can only capture effectively final locals, so it stores the grid it
		// finds in this one-element array.
		View[] grid = new View[1];
		// Polls until some view in the square's tree is a GridView holding the item. at returns -1
		// for every other view, so only that grid matches.
		waitFor(() -> (grid[0] = TwoUsers.find(square.getWindow().getDecorView(), v -> at(v, item) >= 0)) != null);
		((GridView) grid[0]).performItemClick(null, at(grid[0], item), 0);
		// The cast assumes that the click on the grid item starts the detail screen.
		ViewItemDetailActivity d = (ViewItemDetailActivity) AppHost.follow(5000);
		// Row 0 of the detail list is the item itself, and later rows are its comments, as the
		// checks on row 1 show.
		ImageView picture = (ImageView) row(d, 0).findViewById(R.id.itemPicture);
		waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
		// A width of 64 shows that the item picture was loaded, not the 20-pixel avatar.
		assertEquals(64, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
		ImageView avatar = (ImageView) d.findViewById(R.id.itemAuthorHead);
		// Waiting for width 20 rather than for any bitmap makes the wait end only once the
		// author's own picture is shown.
		waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 20);
		List<String> texts = AppHost.visibleTexts(d);
		// "0" is the like count before anyone likes the item, and some_comments is formatted with
		// zero comments, matching the empty-comments text.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList(author.user.getFName(), "sea", "Scenery,Food",
				"00:02", "GuangdongShenzhen", "0", d.getString(R.string.some_comments, 0),
				d.getString(R.string.comment_loading_empty))));
		// The publish time depends on the clock, so only its presence is checked.
		assertFalse(text(row(d, 0), R.id.itemPublishTime).isEmpty());
		row(d, 0).findViewById(R.id.itemPictureAudioRoundBar).performClick(); // the item's voice
		// player is shared state from DetailWorld, polled until playback has started.
		waitFor(() -> player != null && player.getState() == ShadowMediaPlayer.State.STARTED);

		// The like and the comment go through the server as another user, so the open screen only
		// sees them after the pull to refresh.
		ask(fan, TCQ_LikeItem.newBuilder().setFItemId(item.getFItemId()).build());
		comment(fan, item, "hi", null);
		pull(d);
		// Before the refresh there was no comment, so position 1 becoming a TM_Comment marks the
		// arrival of the refreshed list.
		waitFor(() -> adapter(d).getItem(1) instanceof TM_Comment);
		assertTrue(AppHost.visibleTexts(row(d, 1)).contains(fan.user.getFName() + ":hi"));
		// Row 0 is looked up again after the refresh instead of reusing the earlier view.
		View head = row(d, 0);
		assertEquals("1", text(head, R.id.upCount));
		assertEquals(d.getString(R.string.some_comments, 1), text(head, R.id.itemComment));

		long t = SystemClock.uptimeMillis(); // a swipe to the right goes back
		// The swipe moves 440 pixels right (x from 20 to 460) and 10 pixels down in 200 ms.
		d.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 300, 0));
		d.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 460, 310, 0));
		assertTrue(d.isFinishing());
	}

	@Test
	public void readCommentsLoadMorePlayAVoiceAndSeeAPictureFullScreen() throws Exception {
		begin(1500);
		Person author = person("au"), viewer = person("vi"), fan = person("fa");
		TM_Item_Info item = item(author, "hill", picture(64, 48, Color.RED));
		// This comment carries only a 30x40 picture, so a height of 40 identifies it later in full
		// screen.
		comment(fan, item, "", picture(30, 40, Color.GREEN));
		// Nineteen text comments c1 to c19 follow, then a voice comment, making 21 comments in
		// all: one more than the first page of 20.
		for (int i = 1; i <= 19; i++) {
			comment(fan, item, "c" + i, null);
		}
		comment(fan, item, "", voice());
		ViewItemDetailActivity d = open(launch(viewer), item);
		ViewItemDetailListViewAdapyer a = adapter(d);
		assertEquals(22, a.getCount()); // the item, the 20 newest comments, "load more"
		// Comments are listed newest first, so row 1 holds the voice comment and row 2 holds c19.
		assertEquals(fan.user.getFName() + ":c19", text(row(d, 2), R.id.messageText));
		// Row 21 is the last position, which is the load-more row.
		View more = row(d, 21).findViewById(R.id.loadMoreText);
		assertEquals(d.getString(R.string.click_to_load_more), ((TextView) more).getText().toString());
		more.performClick();
		// Loading more brings all 21 comments plus the item, 22 entries, and the count stays 22
		// because the load-more row is dropped.
		waitFor(() -> a.getList().size() == 22);
		assertEquals(22, a.getCount()); // all read: no more "load more"
		// Row 21 now holds the oldest comment, the picture one, whose image is set as a background
		// once it has loaded.
		waitFor(() -> row(d, 21).findViewById(R.id.messageImage).getBackground() instanceof BitmapDrawable);
		row(d, 21).findViewById(R.id.messageImage).performClick();
		Dialog full = ShadowDialog.getLatestDialog();
		assertTrue(full.isShowing());
		assertEquals(40, ((BitmapDrawable) ((ImageView) full.findViewById(R.id.showImage)).getDrawable()).getBitmap().getHeight());
		// Tapping the full-screen layout closes the dialog.
		full.findViewById(R.id.showImageLayout).performClick();
		assertFalse(full.isShowing());

		// Row 1 is the newest comment, the voice one.
		row(d, 1).findViewById(R.id.messagePlayer).performClick();
		waitFor(() -> player != null && player.getState() == ShadowMediaPlayer.State.STARTED);
		assertTrue(d.audioPlaying);
		// playToEnd runs the shared player through to completion, which must clear audioPlaying.
		playToEnd();
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player.getState());
		assertFalse(d.audioPlaying);
		assertEquals(5, d.audioPlayer.getStatus());
	}

	@Test
	public void likeTheItemOnceButNotOnesOwnAndTakeItBackWhenTheServerRefuses() throws Exception {
		begin(1000);
		Person author = person("au"), viewer = person("vi");
		TM_Item_Info item = item(author, "like me", picture(64, 48, Color.RED));
		Activity square = launch(viewer);
		ViewItemDetailActivity d = open(square, item);
		// The like count updates at once, and the server's count is then polled separately.
		row(d, 0).findViewById(R.id.upItem).performClick();
		assertEquals("1", text(row(d, 0), R.id.upCount)); // at once, before the server answers
		// The item is fetched again from the server by its id, and the wait lasts until its like
		// count there reaches 1.
		waitFor(() -> item(author, item.getFItemId()).getFPosCount() == 1);
		// After a like the button loses its listener, so a second like cannot be sent.
		assertFalse(row(d, 0).findViewById(R.id.upItem).hasOnClickListeners());
		// An item posted by the viewer is opened in a new detail screen, and its like button never
		// gets a listener.
		assertFalse(row(open(square, item(viewer, "mine", picture(64, 48, Color.RED))), 0)
				.findViewById(R.id.upItem).hasOnClickListeners());

		// The item is deleted on the server before the like, so the server refuses it and the
		// screen takes the optimistic count back to 0.
		TM_Item_Info gone = item(author, "gone", picture(64, 48, Color.RED));
		ViewItemDetailActivity d2 = open(square, gone);
		ask(author, TCQ_DeleteItem.newBuilder().setFItemId(gone.getFItemId()).build());
		row(d2, 0).findViewById(R.id.upItem).performClick();
		waitFor(() -> "0".equals(text(row(d2, 0), R.id.upCount)));
	}

	@Test
	public void longPressThePictureToSaveItWithItsWatermark() throws Exception {
		begin(1000);
		Person author = person("au"), viewer = person("vi");
		// A 320x240 picture is used so that the saved file's size can be compared with it.
		TM_Item_Info item = item(author, "keep", picture(320, 240, Color.BLACK));
		ViewItemDetailActivity d = open(launch(viewer), item);
		// Waits until FileUtils reports the picture's file as present, so the save has a file to
		// read.
		waitFor(() -> FileUtils.hasFile(item.getFFiles(0).getFFid(), 4));
		row(d, 0).findViewById(R.id.itemPicture).performLongClick();
		// dialog chooses the Save entry from the long-press menu.
		dialog(d.getString(R.string.save));
		waitForToast(d.getString(R.string.save_picture_success));
		// Saved pictures are found by their talpic_ prefix, and the last one after sorting by path
		// is taken as the one just saved.
		File[] saved = new File(FileUtils.APP_BASE_PATH).listFiles((dir, name) -> name.startsWith("talpic_"));
		Arrays.sort(saved);
		Bitmap b = BitmapFactory.decodeFile(saved[saved.length - 1].getPath());
		assertEquals(320, b.getWidth()); // (the watermark's text is not drawn by Robolectric's legacy graphics)
		assertEquals(240, b.getHeight());
	}

	@Test
	public void longPressACommentToCopyItAndAsAManagerToDeleteIt() throws Exception {
		begin(1000);
		Person author = person("au"), manager = person("ma"), fan = person("fa");
		TM_Item_Info item = item(author, "talk", picture(64, 48, Color.RED));
		comment(fan, item, "first", null);
		// comment returns the new comment's id, which is used below to remove that comment on the
		// server.
		String second = comment(fan, item, "second", null);
		// The role is set before the screen opens, so the screen's menus include delete.
		server.setRole(manager.user.getFUid(), TM_Role.Manager);
		ViewItemDetailActivity d = open(launch(manager), item);
		// Row 1 is the newest comment, "second".
		row(d, 1).findViewById(R.id.commentRoot).performLongClick();
		String copy = d.getString(R.string.copy), delete = d.getString(R.string.delete);
		// dialog returns the menu's entries and clicks copy. A manager sees copy, delete and
		// cancel.
		assertEquals(Arrays.asList(copy, delete, d.getString(R.string.cancel)), dialog(copy));
		waitForToast(d.getString(R.string.copy_success));
		ClipboardManager clip = (ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("second", clip.getPrimaryClip().getItemAt(0).getText().toString());

		// Row 2 is "first". Deleting it leaves the item plus one comment, which is two list
		// entries.
		row(d, 2).findViewById(R.id.commentRoot).performLongClick();
		dialog(delete);
		waitFor(() -> adapter(d).getList().size() == 2);
		TCA_QueryComment left = ask(author, comments(item).build());
		assertEquals(1, left.getFCommentsCount());
		assertEquals("second", left.getFComments(0).getFText());

		// "second" is removed on the server first, so the screen's own delete fails, a failure
		// toast shows and the list keeps both entries.
		ask(manager, TCQ_Item_Admin.newBuilder().setFId(second).setFOp(TCQ_Item_Admin.TCQ_Admin_OP.REMOVE_COMMENT).build());
		row(d, 1).findViewById(R.id.commentRoot).performLongClick();
		dialog(delete);
		waitForToast(d.getString(R.string.tip_delete_failed));
		assertEquals(2, adapter(d).getList().size());
	}

	@Test
	public void anEditorRecommendsToHotWithOneWhenTheNumberIsEmpty() throws Exception {
		begin(1000);
		Person author = person("au"), editor = person("ed");
		TM_Item_Info item = item(author, "pick me", picture(64, 48, Color.RED));
		server.setRole(editor.user.getFUid(), TM_Role.Editor);
		ViewItemDetailActivity d = open(launch(editor), item);
		menuKey(d);
		String recommend = d.getString(R.string.recommend);
		// An editor's menu offers only recommend and cancel.
		assertEquals(Arrays.asList(recommend, d.getString(R.string.cancel)), dialog(recommend));
		// The number field is left empty, so the recommendation goes out with 1, which is read
		// back as the hot rank.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitForToast(d.getString(R.string.recomment_success));
		assertEquals(1, hot(item));
	}

	@Test
	public void aManagerRecommendsWithANumberAndRemovesTheItem() throws Exception {
		begin(1000);
		Person author = person("au"), manager = person("ma");
		TM_Item_Info item = item(author, "too much", picture(64, 48, Color.RED));
		server.setRole(manager.user.getFUid(), TM_Role.Manager);
		ViewItemDetailActivity d = open(launch(manager), item);
		menuKey(d);
		String recommend = d.getString(R.string.recommend), shield = d.getString(R.string.shield);
		assertEquals(Arrays.asList(recommend, shield, d.getString(R.string.cancel)), dialog(recommend));
		AlertDialog number = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) number.findViewById(R.id.number)).setText("5");
		number.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitForToast(d.getString(R.string.recomment_success));
		assertEquals(5, hot(item));

		menuKey(d);
		// Shielding asks for confirmation. After it the screen closes, and fetching the item from
		// the server answers PARAM_ERROR.
		dialog(shield);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitFor(d::isFinishing);
		TCA_GetItemById a = ask(author, TCQ_GetItemById.newBuilder().setFId(item.getFItemId()).build());
		assertEquals(TM_Result_Code.PARAM_ERROR, a.getFCode());
	}

	@Test
	public void tapTheAuthorOrACommenterToOpenTheirProfile() throws Exception {
		begin(1000);
		Person author = person("au"), viewer = person("vi"), fan = person("fa");
		TM_Item_Info item = item(author, "who", picture(64, 48, Color.RED));
		comment(fan, item, "me", null);
		ViewItemDetailActivity d = open(launch(viewer), item);
		// Tapping the author's head starts UserActivity carrying the author's user.
		d.findViewById(R.id.itemAuthorHead).performClick();
		assertEquals(author.user.getFUid(), profile(d).getFUid());
		row(d, 1).findViewById(R.id.commentUserHeadImage).performClick();
		TM_User u = profile(d);
		assertEquals(fan.user.getFUid(), u.getFUid());
		assertEquals(fan.user.getFName(), u.getFName());
		// someone without a role may only copy a comment
		row(d, 1).findViewById(R.id.commentRoot).performLongClick();
		// dialog is given null here, so only the list of entries is checked.
		assertEquals(Arrays.asList(d.getString(R.string.copy), d.getString(R.string.cancel)), dialog(null));
	}

	/**
	 * Takes the next activity the screen started, checks that it is UserActivity, and returns the
	 * user it carries under INTENT_USER_INFO. Each call consumes one started intent, so calls must
	 * follow the order of the clicks.
	 */
	private static TM_User profile(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(UserActivity.class.getName(), i.getComponent().getClassName());
		return (TM_User) i.getSerializableExtra("INTENT_USER_INFO");
	}

	/** The menu key: the window opens its options menu (Robolectric's window ignores the key itself). */
	private static void menuKey(Activity d) {
		// Closing first puts the menu in a known closed state before it opens, since menuKey is
		// called more than once in a test.
		d.closeOptionsMenu();
		d.openOptionsMenu();
		// AppHost.idle lets the menu's handlers run before the test looks for its dialog.
		AppHost.idle(50);
	}

	/** The item's place on the hot list, read from the stand-in server's store. */
	private static int hot(TM_Item_Info item) {
		// Reads the private store field of the server, then its items map keyed by item id, then
		// that entry's hot field. A missing item gives null to field, which then throws
		// NullPointerException.
		Object store = field(server, "store");
		return (Integer) field(((Map<?, ?>) field(store, "items")).get(item.getFItemId()), "hot");
	}

	/**
	 * Only fields declared on the object's own class are found, not inherited ones. Access is
	 * forced, and reflection failures are rethrown as IllegalStateException so callers need no
	 * checked handling.
	 */
	private static Object field(Object o, String name) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Where a grid of the square shows the item; -1 if it does not. */
	private static int at(View v, TM_Item_Info item) {
		// Any view that is not a GridView skips the loop and gives -1, so the method can test
		// every view in a tree. Items are matched by id, not by object identity.
		for (int i = 0; v instanceof GridView && i < ((GridView) v).getCount(); i++) {
			Object o = ((GridView) v).getItemAtPosition(i);
			if (o instanceof TM_Item_Info && ((TM_Item_Info) o).getFItemId().equals(item.getFItemId())) {
				return i;
			}
		}
		return -1;
	}
}
