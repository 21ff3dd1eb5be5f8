/*
 * Exercises the my-works screen and the search screen: works are published straight to the server
 * as their author, the app is launched as that user, and the tests drive lists, rows, dialogs and
 * edit forms through People's helpers. The works field holds the current my-works screen, so
 * list() and onFirst() can reach its inner ListView and the first work row past the headers.
 * Server state after a delete or edit is confirmed by fetching the item by id. Search tests switch
 * between the works and users tabs, follow and unfollow from results, and check what a logged-out
 * user is refused.
 */
package com.bravifen.people;

import static com.bravifen.people.People.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.bravifen.AppHost;
import com.bravifen.R;
import com.bravifen.activity.*;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCA_GetItemById;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCA_GetTagList.ItemTag;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCQ_GetItemById;
import com.bravifen.model.protoBuf.TalpicModel.*;
import com.bravifen.widget.pulltorefresh.PullToRefreshListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** One's own works, deleting and editing one, and searching works and users. */
@RunWith(RobolectricTestRunner.class)
public class WorksSearchTest {

	/**
	 * Set by each my-works test before list() or onFirst() is used; both read it.
	 */
	private Activity works;

	@After
	public void close() {
		closeAll();
	}

	private ListView list() {
		// The wrapped ListView, whose header views come before the work rows in its positions.
		return ((PullToRefreshListView) works.findViewById(R.id.pullListView)).getRefreshableView();
	}

	/** Taps a view of the first work's row. */
	private void onFirst(int id) {
		// Position getHeaderViewsCount() is the first work row; row() subtracts the first visible
		// position, e.g. one header with first visible 0 gives child 1, so the row must be on
		// screen.
		row(list(), list().getHeaderViewsCount()).findViewById(id).performClick();
		AppHost.idle(100);
	}

	private static TCA_GetItemById item(People p, String id) throws Exception {
		// The result code of this fetch tells an existing work from a deleted one.
		return p.ask(TCQ_GetItemById.newBuilder().setFId(id).build());
	}

	private static void assertOpened(Class<?> screen, String extra, Object value) {
		Intent i = started();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		Object o = i.getSerializableExtra(extra);
		// The extra is compared by user name if it is a TM_User and otherwise by item title, so
		// any other extra type fails the cast.
		assertEquals(value, o instanceof TM_User ? ((TM_User) o).getFName() : ((TM_Item_Info) o).getFTitle());
	}

	@Test
	public void myWorksCountLoadMorePlayRefreshAndOpen() throws Exception {
		People ann = make("ann");
		// With newest first, work 20 to work 1 fill the first page of 20 and work 0 waits for load
		// more.
		for (int i = 0; i < 21; i++) {
			ann.publish("work " + i, null);
		}
		works = open(ann.launch(), R.id.buttonMyWorks);
		lists(works, "work 1");
		// The count label shows all 21 works before the second page is loaded.
		assertEquals("21", ((TextView) works.findViewById(R.id.myWorkNumber)).getText().toString());
		assertFalse(listed(list()).contains("work 0"));
		scroll(works, true);
		tap(works, R.string.click_to_load_more);
		lists(works, "work 0");
		// Back at the top, the first work row is visible for onFirst.
		scroll(works, false);

		// Drains earlier service starts so only this tap's play request counts.
		played();
		onFirst(R.id.itemAudioRoundBar);
		String[] voice = new String[1];
		until("voice played", () -> (voice[0] = played()) != null);
		// Every published work carries the voice 1, 2, 3, so the played file must hold exactly
		// those bytes.
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(voice[0]).toPath()));

		ann.publish("work 21", null);
		// The refresh puts the newest work at the top, which the row tap below then opens.
		pull(list());
		lists(works, "work 21");
		tapRow(list(), list().getHeaderViewsCount());
		assertOpened(ViewItemDetailActivity.class, "INIT_INTENT_ITEM_INFO", "work 21");
	}

	@Test
	public void noWorksYetThenRetryShowsThem() throws Exception {
		People ann = make("ann");
		works = open(ann.launch(), R.id.buttonMyWorks);
		// With no works, the screen shows the no-data label and its refresh control.
		shows(works, works.getString(R.string.no_data));
		ann.publish("first", null);
		tap(works, R.string.refresh);
		lists(works, "first");
	}

	@Test
	public void deleteAWorkAfterConfirming() throws Exception {
		People ann = make("ann");
		ann.publish("keep", null);
		// drop is published after keep, so it is newest and therefore the first row that onFirst
		// deletes.
		String drop = ann.publish("drop", null);
		works = open(ann.launch(), R.id.buttonMyWorks);
		lists(works, "drop");
		onFirst(R.id.deleteMyWork);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toasted(R.string.tip_delete_suc);
		until("row gone", () -> !listed(list()).contains("drop"));
		assertTrue(listed(list()).contains("keep"));
		// Fetching the deleted work's id now answers PARAM_ERROR.
		assertEquals(TM_Result_Code.PARAM_ERROR, item(ann, drop).getFCode());
	}

	/** Opens the first work's edit screen from my works. */
	private Activity editFirst(People p, String title) throws Exception {
		works = open(p.launch(), R.id.buttonMyWorks);
		lists(works, title);
		onFirst(R.id.editMyWork);
		// follow waits up to 5000 ms for the edit screen the row's edit control started.
		return AppHost.follow(5000);
	}

	/** Opens the tag list and taps the tag. */
	private static void tag(Activity edit, int id) {
		edit.findViewById(R.id.publishTagArea).performClick();
		// The tag list is a dialog; its rows are ItemTag entries.
		ListView tags = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		for (int i = 0; i < tags.getCount(); i++) {
			if (((ItemTag) tags.getItemAtPosition(i)).getFId() == id) {
				// Each click on a matching tag toggles it, adding it if absent and taking it off
				// if present.
				tags.performItemClick(null, i, 0);
			}
		}
		AppHost.idle(100);
	}

	@Test
	public void editAWorksTitleTagsOpennessAndLocation() throws Exception {
		People ann = make("ann");
		// Published with tag 1 and a location, so the edit below adds a tag, drops the location
		// and changes openness.
		String id = ann.publish("old title", geo(30, 120));
		Activity edit = editFirst(ann, "old title");
		((EditText) edit.findViewById(R.id.publishTitle)).setText("new title");
		tag(edit, 2);
		// Toggles openness, which the saved share status and the private flag on the row then
		// reflect.
		edit.findViewById(R.id.openSign).performClick();
		// Toggles the location off, so the saved work has no geo.
		edit.findViewById(R.id.locationSign).performClick();
		edit.findViewById(R.id.edit).performClick();
		toasted(R.string.update_item_success);
		returnTo(works, edit);
		lists(works, "new title");
		assertTrue(row(list(), list().getHeaderViewsCount()).findViewById(R.id.privateWorkFlag).isShown());
		TM_Item_Info saved = item(ann, id).getFItem();
		// Expected: the new title, tags [1, 2], share status 1, no geo, and the two files from
		// publish unchanged; one string reports every field at once.
		assertEquals("new title [1, 2] 1 false 2", saved.getFTitle() + " " + saved.getFTagsList() + " "
				+ saved.getFShareStatus() + " " + saved.hasFGeo() + " " + saved.getFFilesCount());
	}

	@Test
	public void editNeedsATitleAndOneToThreeTags() throws Exception {
		People ann = make("ann");
		String id = ann.publish("t", null);
		Activity edit = editFirst(ann, "t");
		((EditText) edit.findViewById(R.id.publishTitle)).setText("");
		edit.findViewById(R.id.edit).performClick();
		toasted(R.string.publish_title_empty_error);
		((EditText) edit.findViewById(R.id.publishTitle)).setText("t2");
		tag(edit, 1); // the only tag, taken off
		edit.findViewById(R.id.edit).performClick();
		toasted(R.string.publish_tag_empty_error);
		// Tags 1 to 3 are accepted and the fourth raises the out-of-max toast.
		for (int t = 1; t <= 4; t++) {
			tag(edit, t);
		}
		toasted(R.string.publish_tag_list_out_of_max);
		// No save succeeded, so the server still has the original title.
		assertEquals("t", item(ann, id).getFItem().getFTitle());
	}

	/** The search screen from the main menu's title, with the keyword searched. */
	private static Activity search(Activity menuScreen, String keyword) {
		// The search entry sits in the main menu, so the menu is opened before its title search
		// control is tapped.
		menuScreen.findViewById(R.id.openMainMenu).performClick();
		Activity search = open(menuScreen, R.id.mainMenuTitleSearch);
		((EditText) search.findViewById(R.id.searchInput)).setText(keyword);
		search.findViewById(R.id.search).performClick();
		return search;
	}

	@Test
	public void searchWorksAndUsersThenFollowAndOpen() throws Exception {
		People ann = make("ann"), zed = make("zed");
		// The title holds zed's unique name, so searching that name finds this work and no other
		// test's.
		zed.publish("kite of " + zed.name(), null);
		Activity search = search(ann.launch(), zed.name());
		lists(search, "kite of " + zed.name());
		// The works results are a grid; row 0 of the first shown grid is zed's work.
		tapRow(all(search.getWindow().getDecorView(), GridView.class, new ArrayList<GridView>()).get(0), 0);
		assertOpened(ViewItemDetailActivity.class, "INIT_INTENT_ITEM_INFO", "kite of " + zed.name());

		// Switches to the users results, where each row has a follow button.
		search.findViewById(R.id.usersTxt).performClick();
		lists(search, zed.name());
		tap(search, R.string.add_follow);
		shows(search, search.getString(R.string.has_followed));
		assertEquals(1, zed.fresh().getFFanCount());
		tap(search, R.string.has_followed);
		shows(search, search.getString(R.string.add_follow));
		assertEquals(0, zed.fresh().getFFanCount());
		zed.publish("sail of " + zed.name(), null); // searched again: the works page is fetched again too
		search.findViewById(R.id.search).performClick();
		// Switching back to works shows the result list fetched by the repeated search.
		search.findViewById(R.id.worksTxt).performClick();
		lists(search, "sail of " + zed.name());
		search.findViewById(R.id.usersTxt).performClick();
		lists(search, zed.name());
		tapRow(search, zed.name());
		assertOpened(UserActivity.class, "INTENT_USER_INFO", zed.name());
	}

	/** No search without a keyword; following and messaging ask to log in first. */
	@Test
	public void searchNeedsAKeywordAndFollowingALogin() throws Exception {
		People zed = make("zed");
		// A keyword of a single space is refused like an empty one.
		Activity search = search(anonymous(), " ");
		toasted(R.string.no_keyword);
		EditText input = (EditText) search.findViewById(R.id.searchInput);
		// The keyboard's search action goes through the same keyword check as the button.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		toasted(R.string.no_keyword);
		// No grid is shown, so neither refused search produced results.
		assertTrue(all(search.getWindow().getDecorView(), GridView.class, new ArrayList<GridView>()).isEmpty());
		input.setText(zed.name());
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		search.findViewById(R.id.usersTxt).performClick();
		lists(search, zed.name());
		tap(search, R.string.add_follow);
		// Following while anonymous gives the no-login toast and a dialog, which is dismissed so
		// later taps reach the screen.
		toasted(R.string.no_login);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		tapRow(search, zed.name());
		// The intent started by the row tap is handed to AppHost.start to open zed's profile.
		Activity profile = AppHost.start(started());
		tap(profile, R.string.add_follow);
		toasted(R.string.no_login);
		profile.findViewById(R.id.sendMessage).performClick();
		toasted(R.string.no_login);
		// None of the refused actions reached the server, so zed still has no fans.
		assertEquals(0, zed.fresh().getFFanCount());
	}
}
