/*
 * Tests the login/register dialog that the square's main menu opens: account and e-mail login,
 * e-mail registration with its input checks, and the forgotten-password dialog. The instance
 * fields square and dialog are filled by openDialog, so each test calls it before type,
 * expectToast or assertLoggedIn, which all act on them. A login counts as done when the dialog
 * closes, the global user is set, the id, password and id type are saved in the config
 * SharedPreferences, and the menu header shows the user. Test users come from StartTest's
 * awayUser, and waiting uses its await and toasted.
 */
package com.bravifen.activity;

import static com.bravifen.activity.StartTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravifen.AppHost;
import com.bravifen.R;
import com.bravifen.data.database.impl.TalpicMessageDAOImpl;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_Login;
import com.bravifen.model.protoBuf.TalpicModel.TM_User;
import com.bravifen.util.AppConfigUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Logging in, registering by e-mail and a forgotten password: the login/register dialog that
 * the main menu of the square opens, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginRegisterTest {

	/**
	 * Set by openDialog. forgotPassword later points dialog at the second dialog that opens over
	 * the first.
	 */
	private SquareActivity square;
	private Dialog dialog;

	/** From the square's main menu: its Login (page 0) or Register (page 1) entry. */
	private void openDialog(int entry) throws Exception {
		square = square();
		square.findViewById(R.id.openMainMenu).performClick();
		square.findViewById(entry).performClick();
		// Lets posted work run so the dialog is showing before the latest one is read.
		AppHost.idle(100);
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
	}

	private void type(int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	/** Clicks a button of the dialog and waits for the toast it gives. */
	private void expectToast(int button, int toast) {
		// Clears earlier toasts so toasted can only match the toast caused by this click.
		ShadowToast.reset();
		dialog.findViewById(button).performClick();
		assertTrue(await(() -> toasted(toast), 5000));
	}

	private void assertLoggedIn(TM_User u, String savedId, String password, int savedType) {
		assertTrue(await(() -> !dialog.isShowing(), 5000));
		assertEquals(u.getFUid(), global().getUser_2().getFUid());
		SharedPreferences saved = AppConfigUtil.getConfigSharedPreferences(global());
		// The saved id is lowercased. An account name from unique("Acc") and an address ending
		// "@Mail.test" are both stored in lower case.
		assertEquals(savedId, saved.getString(AppConfigUtil.USER_ID, null));
		assertEquals(password, saved.getString(AppConfigUtil.USER_PWD, null));
		assertEquals(savedType, saved.getInt(AppConfigUtil.USER_ID_TYPE, -1));
		// the menu's header now shows the user instead of login/register
		assertEquals(View.VISIBLE, square.findViewById(R.id.mainUserInfoBg).getVisibility());
		assertEquals(View.GONE, square.findViewById(R.id.mainMenuLoginRegisterBg).getVisibility());
		assertEquals(u.getFName(), ((TextView) square.findViewById(R.id.mainUserInfoName)).getText().toString());
	}

	@Test
	public void logInWithAccount() throws Exception {
		String name = AppHost.unique("Acc");
		TM_User u = awayUser(name, "secret1");
		// Sends one chat and one notice to the user while logged out, then stops the sender.
		// Logging in must fetch them as offline messages, which the badge then shows as 2.
		sendChatsAndFollow(u.getFUid(), 1).stop();
		openDialog(R.id.mainMenuLogin);
		type(R.id.loginEmail, name);
		type(R.id.loginPassword, "secret1");
		dialog.findViewById(R.id.login).performClick();
		// A plain name logs in with the Account type, whereas an e-mail address uses the Email
		// type.
		assertLoggedIn(u, name.toLowerCase(), "secret1", TCQ_Login.Type.Account_VALUE);
		// the offline chat and notice are fetched, and the badge shows them
		TextView badge = (TextView) square.findViewById(R.id.bottomMessageNotifyCount);
		assertTrue(await(() -> "2".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE, 5000));
	}

	/** After a login from the dialog, pushes while staying on the square are counted, notified and stored. */
	@Test
	public void pushesAfterLoggingInFromTheDialogArrive() throws Exception {
		String name = AppHost.unique("psh");
		TM_User u = awayUser(name, "secret1");
		openDialog(R.id.mainMenuLogin);
		type(R.id.loginEmail, name);
		type(R.id.loginPassword, "secret1");
		dialog.findViewById(R.id.login).performClick();
		assertLoggedIn(u, name.toLowerCase(), "secret1", TCQ_Login.Type.Account_VALUE);
		// Here the messages are sent after login, so they arrive as pushes. That yields a posted
		// notification and one unread chat plus one unread notice in the DAO for this user.
		sendChatsAndFollow(u.getFUid(), 1).stop();
		TextView badge = (TextView) square.findViewById(R.id.bottomMessageNotifyCount);
		assertTrue(await(() -> "2".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE, 5000));
		NotificationManager nm = (NotificationManager) square.getSystemService(Context.NOTIFICATION_SERVICE);
		assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
		TalpicMessageDAOImpl dao = (TalpicMessageDAOImpl) TalpicMessageDAOImpl.getInstance(square);
		assertEquals(1, dao.getNoReadMessageCount(u.getFUid()));
		assertEquals(1, dao.getNoReadNoticeCount(u.getFUid()));
	}

	@Test
	public void logInChecksThenLogsInWithEmail() throws Exception {
		String name = AppHost.unique("mail");
		TM_User u = awayUser(name, "secret1");
		openDialog(R.id.mainMenuLogin);
		// The checks run in this order: empty id, then empty password, then a wrong password
		// reported by the server. Each field is filled just before the click that gets past its
		// check.
		expectToast(R.id.login, R.string.user_id_empty_error);
		type(R.id.loginEmail, name + "@Mail.test");
		expectToast(R.id.login, R.string.password_empty_error);
		type(R.id.loginPassword, "secret2");
		expectToast(R.id.login, R.string.id_or_password_err);
		assertTrue(dialog.isShowing());
		// A refused login keeps the dialog open and sets no global user.
		assertNull(global().getUser_2());
		type(R.id.loginPassword, "secret1");
		dialog.findViewById(R.id.login).performClick();
		assertLoggedIn(u, name.toLowerCase() + "@mail.test", "secret1", TCQ_Login.Type.Email_VALUE);
	}

	@Test
	public void registerByEmail() throws Exception {
		String email = AppHost.unique("Reg") + "@Mail.test";
		openDialog(R.id.mainMenuRegister);
		// The Register entry opens the same dialog on its second page, index 1.
		assertEquals(1, ((ViewPager) dialog.findViewById(R.id.viewpager)).getCurrentItem());
		type(R.id.registerEmail, email);
		type(R.id.registerPassword, "secret1");
		type(R.id.registerRepeatPassword, "secret1");
		dialog.findViewById(R.id.register).performClick();
		// The new user's id is not known in advance, so it is read from the global user once
		// registration has logged in.
		assertTrue(await(() -> global().getUser_2() != null, 5000));
		// The name is cleared for the comparison, so the header is expected to show an empty name
		// for a fresh registration. The saved id type is checked as 1.
		TM_User u = global().getUser_2().toBuilder().setFName("").build();
		assertLoggedIn(u, email.toLowerCase(), "secret1", 1);
	}

	@Test
	public void registerChecks() throws Exception {
		String taken = AppHost.unique("tkn");
		awayUser(taken, "secret1");
		openDialog(R.id.mainMenuRegister);
		expectToast(R.id.register, R.string.user_id_empty_error);
		type(R.id.registerEmail, "a@b.c");
		expectToast(R.id.register, R.string.user_id_length_error);
		type(R.id.registerEmail, "someone.mail.test");
		expectToast(R.id.register, R.string.username_must_be_email);
		type(R.id.registerEmail, taken + "@mail.test");
		type(R.id.registerPassword, "12345");
		// A five-character password fails the length check. It is tried with an address that is
		// already taken, showing that the taken check comes last.
		expectToast(R.id.register, R.string.password_length_error);
		type(R.id.registerPassword, "secret1");
		type(R.id.registerRepeatPassword, "secret2");
		expectToast(R.id.register, R.string.password_not_same);
		type(R.id.registerRepeatPassword, "secret1");
		// The agreement starts ticked: the first click unticks it to get the refusal, and the
		// second ticks it again.
		dialog.findViewById(R.id.registrationAgreement).performClick();
		expectToast(R.id.register, R.string.agree_agreement_false);
		dialog.findViewById(R.id.registrationAgreement).performClick();
		// All local checks pass, and the server refuses the address because awayUser already
		// registered it.
		expectToast(R.id.register, R.string.user_email_has_exist);
		assertTrue(dialog.isShowing());
		assertNull(global().getUser_2());
	}

	@Test
	public void forgotPassword() throws Exception {
		String name = AppHost.unique("fgt");
		awayUser(name, "secret1");
		openDialog(R.id.mainMenuLogin);
		// Forget password opens another dialog. It becomes the field so the helpers act on it.
		dialog.findViewById(R.id.forgetPassword).performClick();
		AppHost.idle(100);
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		type(R.id.userEmailTxt, "not an e-mail");
		// The address format is checked locally first, then the server answers for an unknown
		// address and for the known one.
		expectToast(R.id.confirmBtn, R.string.email_input_error);
		type(R.id.userEmailTxt, AppHost.unique("nobody") + "@mail.test");
		expectToast(R.id.confirmBtn, R.string.get_password_failed_user_not_exist);
		type(R.id.userEmailTxt, name + "@mail.test");
		expectToast(R.id.confirmBtn, R.string.get_password_success);
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the "validating" progress
		// After the success toast the password dialog is still open, and cancel closes it.
		dialog.findViewById(R.id.cancelBtn).performClick();
		assertFalse(dialog.isShowing());
	}
}
