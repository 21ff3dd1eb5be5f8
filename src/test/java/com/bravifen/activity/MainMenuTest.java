/*
 * Tests the main menu shared by the MenuBaseActivity screens, as seen from SquareActivity. It
 * covers opening and closing by the menu button, the menu key and back, and which entries ask an
 * anonymous user to log in. It checks which entries start screens flagged to open with the menu
 * showing and with CLEAR_TOP, the menu guide that appears once, and the unread badge. menuShowing
 * checks that all three parts of the menu agree on visibility, and assertOpens consumes the next
 * started intent recorded by the activity's shadow. Users and stored logins come from StartTest's
 * awayUser and saveLogin.
 */
package com.bravifen.activity;

import static com.bravifen.activity.StartTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.bravifen.AppHost;
import com.bravifen.R;
import com.bravifen.base.MenuBaseActivity;
import com.bravifen.data.database.impl.TalpicMessageDAOImpl;
import com.bravifen.model.TalpicMessage;
import com.bravifen.model.protoBuf.TalpicC2S_Message.TCQ_SendChat;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_Login;
import com.bravifen.model.protoBuf.TalpicModel.TM_Message;
import com.bravifen.model.protoBuf.TalpicModel.TM_User;
import com.bravifen.net.TalpicClient;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main menu of the MenuBaseActivity screens and the unread badge, on the square. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/**
	 * Uses the left menu's visibility as the expected state and asserts that the right menu and
	 * the title match it, so a half-shown menu fails the test.
	 */
	private static boolean menuShowing(Activity a) {
		int[] parts = { R.id.leftMainMenu, R.id.rightMainMenu, R.id.mainMenuTitle };
		boolean showing = a.findViewById(parts[0]).getVisibility() == View.VISIBLE;
		for (int id : parts) {
			assertEquals(showing, a.findViewById(id).getVisibility() == View.VISIBLE);
		}
		return showing;
	}

	private static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Lets posted work run before visibility is checked again.
		AppHost.idle(50);
	}

	/** The menu key: the window prepares the options menu (onPrepareOptionsMenu), then closes it. */
	private static void menuKey(Activity a) {
		a.openOptionsMenu();
		a.closeOptionsMenu();
		AppHost.idle(50);
	}

	/** The entry opens the screen, with the menu flag (and CLEAR_TOP); returns its intent. */
	private static Intent assertOpens(Activity a, int entry, Class<?> screen) {
		a.findViewById(entry).performClick();
		// getNextStartedActivity removes the intent it returns, so each call consumes one started
		// screen.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// The new screen is told, through this extra, to open with the menu showing.
		assertTrue(next.getBooleanExtra(MenuBaseActivity.INTENT_MIAN_MENU_SHOWING, false));
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		return next;
	}

	@Test
	public void anonymousMenu() throws Exception {
		SquareActivity square = square();
		assertFalse(menuShowing(square));
		square.findViewById(R.id.openMainMenu).performClick();
		assertTrue(menuShowing(square));
		assertEquals(View.VISIBLE, square.findViewById(R.id.mainMenuLoginRegisterBg).getVisibility());
		assertEquals(View.GONE, square.findViewById(R.id.mainUserInfoBg).getVisibility());
		// With nobody logged in, the bottom unread badge stays hidden.
		assertEquals(View.GONE, square.findViewById(R.id.bottomMessageNotifyCount).getVisibility());
		// the square's own entry only closes the menu
		square.findViewById(R.id.buttonSquare).performClick();
		assertFalse(menuShowing(square));
		// From closed, the menu key opens the menu again.
		menuKey(square);
		assertTrue(menuShowing(square));
		// friends, messages and my works ask for a login
		for (int entry : new int[] { R.id.buttonFriends, R.id.buttonMessages, R.id.buttonMyWorks }) {
			ShadowToast.reset();
			square.findViewById(entry).performClick();
			AppHost.idle(50);
			Dialog login = ShadowDialog.getLatestDialog();
			assertTrue(login.isShowing());
			// These entries open the login dialog on its login page and toast no_login instead of
			// starting their screen.
			assertEquals(0, ((ViewPager) login.findViewById(R.id.viewpager)).getCurrentItem());
			assertTrue(toasted(R.string.no_login));
			assertNull(shadowOf(square).getNextStartedActivity());
			login.findViewById(R.id.loginRegisterMenuBack).performClick();
			assertFalse(login.isShowing());
		}
		// publish asks "gallery | camera"
		square.findViewById(R.id.buttonPublish).performClick();
		AppHost.idle(50);
		Dialog publish = ShadowDialog.getLatestDialog();
		assertTrue(publish.isShowing());
		// The publish entry opens a dialog whose visible texts include every string of the
		// image_choice array.
		assertTrue(AppHost.visibleTexts(publish.getWindow().getDecorView()).containsAll(
				Arrays.asList(square.getResources().getStringArray(R.array.image_choice))));
		publish.dismiss();
		assertOpens(square, R.id.buttonActivities, ActivitiesListActivity.class);
		// Settings and search start their screens directly. These are checked by class only,
		// without the menu extra or flags.
		square.findViewById(R.id.mainMenuTitleSetting).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(square).getNextStartedActivity().getComponent().getClassName());
		square.findViewById(R.id.mainMenuTitleSearch).performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(square).getNextStartedActivity().getComponent().getClassName());
		// closing: the menu's close entry, the menu key, back
		square.findViewById(R.id.mainMenuBack).performClick();
		assertFalse(menuShowing(square));
		menuKey(square);
		assertTrue(menuShowing(square));
		menuKey(square);
		assertFalse(menuShowing(square));
		// Opens the menu so that back can close it. The null that follows shows that back only
		// closed the menu and did not leave or start a screen.
		menuKey(square);
		back(square);
		assertFalse(menuShowing(square));
		assertNull(shadowOf(square).getNextStartedActivity());
	}

	@Test
	public void loggedInMenuOpensTheUsersScreens() throws Exception {
		String name = AppHost.unique("Men");
		TM_User u = awayUser(name, "secret1");
		// Saves credentials before the square starts so it logs in on its own, and the menu shows
		// this user.
		saveLogin(name.toLowerCase(), "secret1", TCQ_Login.Type.Account);
		SquareActivity square = square();
		square.findViewById(R.id.openMainMenu).performClick();
		assertEquals(name, ((TextView) square.findViewById(R.id.mainUserInfoName)).getText().toString());
		assertEquals(View.GONE, square.findViewById(R.id.mainMenuLoginRegisterBg).getVisibility());
		assertOpens(square, R.id.buttonFriends, FriendsActivity.class);
		assertOpens(square, R.id.buttonMessages, MessagesActivity.class);
		Intent works = assertOpens(square, R.id.buttonMyWorks, MyWorksActivity.class);
		// Tapping the user header opens UserActivity for the logged-in user, whose id is passed
		// under INTENT_USER_INFO.
		Intent profile = assertOpens(square, R.id.mainUserInfoBg, UserActivity.class);
		assertEquals(u.getFUid(), ((TM_User) profile.getSerializableExtra("INTENT_USER_INFO")).getFUid());
		// the screen opens with the menu, which then closes
		Activity myWorks = AppHost.start(works);
		assertFalse(menuShowing(myWorks));
	}

	@Test
	public void menuGuideShowsOnceOnTheNextMenuScreen() throws Exception {
		SquareActivity square = square();
		// The menu is opened once on the square before moving on. The guide then appears on the
		// next menu screen, not on the square.
		menuKey(square);
		Activity activities = AppHost.start(assertOpens(square, R.id.buttonActivities, ActivitiesListActivity.class));
		Dialog guide = ShadowDialog.getLatestDialog();
		assertTrue(guide.isShowing());
		// While the guide is up the menu stays hidden, and dismissing the guide brings the menu
		// up.
		assertFalse(menuShowing(activities));
		guide.findViewById(R.id.clickGuideMenu).performClick();
		assertFalse(guide.isShowing());
		assertTrue(menuShowing(activities));
		// from another screen the square's entry goes back to the square
		Intent back = assertOpens(activities, R.id.buttonSquare, SquareActivity.class);
		// Going back to the square also sets SINGLE_TOP, besides the menu extra and CLEAR_TOP.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
		AppHost.start(new Intent(activities, ActivitiesListActivity.class));
		// Starting the screen again shows no new dialog: the latest one is still the old guide,
		// now hidden.
		assertSame(guide, ShadowDialog.getLatestDialog());
		assertFalse(guide.isShowing());
	}

	/**
	 * The badge adds the unread chats and notices of the local message store (left from an earlier
	 * run), the offline ones fetched at login and the pushed ones; from 100 it shows "99+".
	 */
	@Test
	public void unreadBadgeCountsChatsAndNotices() throws Exception {
		String name = AppHost.unique("Bdg");
		TM_User u = awayUser(name, "secret1");
		TalpicClient sender = sendChatsAndFollow(u.getFUid(), 1);
		TalpicMessageDAOImpl dao = (TalpicMessageDAOImpl) TalpicMessageDAOImpl.getInstance(global());
		// 97 chats are stored, and only the first is saved as read, so 96 count as unread.
		for (int i = 0; i < 97; i++) {
			// as the app stores a received chat: unread (1), except one already read (0)
			dao.saveChat(u.getFUid(), TalpicMessage.cloneFrom(TM_Message.newBuilder().setFMid("old" + i)
					.setFType(TM_Message.Type.Chat).setFFrom(1).setFTo(u.getFUid()).build()), i == 0 ? 0 : 1);
		}
		TalpicMessage notice = TalpicMessage.cloneFrom(TM_Message.newBuilder().setFMid("oldN")
				.setFType(TM_Message.Type.Notify).setFFrom(1).setFTo(u.getFUid()).build());
		// The notice is saved with type 12 and state 1 and counts as one more stored unread item,
		// giving 96 + 1 stored.
		notice.setMsgType(12);
		notice.setState(1);
		dao.saveMessage(String.valueOf(u.getFUid()), notice);
		saveLogin(name.toLowerCase(), "secret1", TCQ_Login.Type.Account);

		SquareActivity square = square();
		TextView menuBadge = (TextView) square.findViewById(R.id.messageNotifyCount);
		TextView bottomBadge = (TextView) square.findViewById(R.id.bottomMessageNotifyCount);
		// 96 + 1 stored, 1 + 1 offline
		assertTrue(await(() -> "99".equals(menuBadge.getText().toString()), 5000));
		assertEquals("99", bottomBadge.getText().toString());
		assertEquals(View.VISIBLE, bottomBadge.getVisibility());
		// one more, pushed while on the square
		StartTest.ask(sender, TCQ_SendChat.newBuilder().setMessage(TM_Message.newBuilder().setFTo(u.getFUid())
				.setFMessage("now")).build());
		// The pushed chat brings the total to 100, which the badges show as "99+".
		assertTrue(await(() -> "99+".equals(bottomBadge.getText().toString()), 5000));
		assertEquals("99+", menuBadge.getText().toString());
		sender.stop();
	}
}
