/*
 * Tests the messages side: pushed chats and notices, their notifications, the conversations and
 * notices lists, and choosing a friend for a new private message. Each test builds a TwoUsers pair
 * in which the friend's requests send chats, follows and comments to me, the logged-in user.
 * Results are checked through the message DAO, the badges, the notifications posted to the
 * application's NotificationManager, and the screens that the notifications or rows start. Started
 * screens are read from the activity's shadow, and after every test appDidNotCrash asserts through
 * noCrash that the app did not crash.
 */
package com.bravifen.activity;

import static com.bravifen.activity.TwoUsers.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bravifen.AppHost;
import com.bravifen.R;
import com.bravifen.model.TalpicMessage;
import com.bravifen.model.protoBuf.TalpicC2S_Item.*;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_AddFollowers;
import com.bravifen.model.protoBuf.TalpicModel.TM_Item_Info;
import com.bravifen.model.protoBuf.TalpicModel.TM_Payload;
import com.bravifen.model.protoBuf.TalpicModel.TM_User;
import com.google.protobuf.ByteString;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

/** Messages: conversations, notices, a new private message, and the pushes behind them. */
@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest {

	private static List<Notification> notifications() {
		// Reads what is currently posted. Cancelled notifications drop out, so opening the chat is
		// expected to leave zero.
		ShadowNotificationManager nm = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
		return nm.getAllNotifications();
	}

	private static List<TalpicMessage> notices(TwoUsers u) {
		// Queries my stored messages of type 12 with no further filters. These are the notices
		// that the tests count.
		return dao().getMessages(String.valueOf(u.me.getFUid()), 12, null, null, null);
	}

	private static Intent started(Activity a) {
		// Consumes the next started intent and fails with a message if no screen was started.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertNotNull("an activity started", next);
		return next;
	}

	@After
	public void appDidNotCrash() {
		noCrash();
	}

	/** A push while logged in is stored, counted on the badge and shown as a notification. */
	@Test
	public void chatPushIsStoredCountedAndNotifiedAndItsNotificationOpensTheChat() throws Exception {
		TwoUsers u = new TwoUsers();
		Activity square = u.launch();
		u.chat("hello there");
		TextView badge = (TextView) square.findViewById(R.id.messageNotifyCount);
		assertTrue("badge", until(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString())));

		List<TalpicMessage> conversations = u.conversations();
		assertEquals(1, conversations.size());
		assertEquals("hello there", conversations.get(0).getMessage());
		// The conversation is stored with state 1, the value the badge test treats as unread.
		assertEquals(1, conversations.get(0).getState());

		assertEquals(1, notifications().size());
		// The saved intent behind the notification's PendingIntent shows which screen a tap on it
		// would open.
		Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		Activity chat = AppHost.start(open);
		assertTrue(until(() -> shows(chat, "hello there")));
		assertTrue(shows(chat, u.friend.getFName()));
		assertEquals("the chat clears the bar", 0, notifications().size());
	}

	/** A notice's notification opens the notices; with notifications off none is shown. */
	@Test
	public void noticeNotificationOpensTheNoticesAndNoneIsShownWhenTurnedOff() throws Exception {
		TwoUsers u = new TwoUsers();
		Activity square = u.launch();
		// The friend follows me, which pushes a notice whose notification opens MessagesActivity
		// on page 1.
		u.ask(TCQ_AddFollowers.newBuilder().addFFollowerId(u.me.getFUid()).build());
		assertTrue(until(() -> notifications().size() == 1));
		Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		assertEquals(MessagesActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra(MessagesActivity.INIT_OPEN_PAGE_NUMBER, 0));

		// With notifications turned off, the next chat is still stored and counted on the badge,
		// now 2. The only notification left is still the notice's, pointing at the messages
		// screen.
		global().setSetting("MESSAGE_NOTIFY_KEY", "MESSAGE_NOTIFY_VALUE_OFF");
		u.chat("quiet");
		TextView badge = (TextView) square.findViewById(R.id.messageNotifyCount);
		assertTrue("counted", until(() -> "2".equals(badge.getText().toString())));
		assertEquals(1, u.conversations().size());
		assertEquals(1, notifications().size());
		assertEquals(open.getComponent(), shadowOf(notifications().get(0).contentIntent).getSavedIntent().getComponent());

		Activity messages = AppHost.start(open);
		// A follow notice reads as the friend's name followed by the follow_you string.
		String follow = u.friend.getFName() + messages.getString(R.string.follow_you);
		assertTrue(until(() -> shows(messages, follow)));
	}

	/** The last chat per user, updated live by a push; tap opens the chat, delete drops it. */
	@Test
	public void conversationsShowTheLastChatLiveAndCanBeOpenedOrDeleted() throws Exception {
		TwoUsers u = new TwoUsers();
		Activity square = u.launch();
		u.chat("first");
		assertTrue(until(() -> u.conversations().size() == 1));
		Activity messages = openMessages(square);
		assertTrue(until(() -> shows(messages, "first")));
		assertTrue(shows(messages, u.friend.getFName()));

		u.chat("second");
		assertTrue("live update", until(() -> shows(messages, "second")));
		// A conversation row shows only the last chat, so "first" is replaced by "second" and the
		// row counts 2 unread.
		assertFalse(shows(messages, "first"));
		assertEquals("2", ((TextView) rowOf(shown(messages, "second")).findViewById(R.id.notifyCount)).getText().toString());
		assertEquals("no notification on this screen", 0, notifications().size());

		tapRow(messages, "second");
		Intent chat = started(messages);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(u.friend.getFUid(), ((TM_User) chat.getSerializableExtra(ChatActivity.INTENT_USER_INFO)).getFUid());

		// Deleting from the long-press menu removes the conversation from the store, and its
		// unread chats no longer count.
		longPressRow(messages, "second");
		choose(messages.getString(R.string.delete));
		assertTrue(until(() -> !shows(messages, "second")));
		assertEquals(0, u.conversations().size());
		assertEquals(0, dao().getNoReadMessageCount(u.me.getFUid()));
	}

	/** Follow, comment and reply notices; a tap marks read and opens the profile or item. */
	@Test
	public void noticesOpenTheProfileOrTheItemAndCanBeDeleted() throws Exception {
		TwoUsers u = new TwoUsers();
		TCA_CreateItem item = u.meAsk(TCQ_CreateItem.newBuilder().setFTitle("harbour").setFAuthorId(u.me.getFUid())
				.addFTags(1).setFShareStatus(0).addFFiles(TM_Payload.newBuilder().setFType(TM_Payload.Type.Image)
						.setFData(ByteString.copyFrom(new byte[] { 1, 2, 3 }))).build());
		TCA_CreateComment mine = u.meAsk(TCQ_CreateComment.newBuilder().setFItemId(item.getFItemId())
				.setFAuthorId(u.me.getFUid()).setFText("my own").build());
		Activity square = u.launch();
		u.ask(TCQ_CreateComment.newBuilder().setFItemId(item.getFItemId()).setFAuthorId(u.me.getFUid()).setFText("nice").build());
		u.ask(TCQ_CreateComment.newBuilder().setFItemId(item.getFItemId()).setFAuthorId(u.me.getFUid())
				.setFReplyToCommId(mine.getFCommId()).setFReplyToUserId(u.me.getFUid()).setFText("thanks").build());
		u.chat("unread");
		// Waits until both notices and the unread chat are stored before opening the messages
		// screen.
		assertTrue(until(() -> notices(u).size() == 2 && u.conversations().size() == 1));

		Activity messages = openMessages(square);
		messages.findViewById(R.id.notice).performClick();
		String name = u.friend.getFName();
		String follow = name + messages.getString(R.string.follow_you);
		String comment = name + messages.getString(R.string.comment_you_work) + "harbour";
		String reply = messages.getString(R.string.reply_you);
		assertTrue(until(() -> shows(messages, comment)));
		assertTrue(shows(messages, reply));
		// The follow arrives while the notices are on screen and is added without reopening,
		// making 3 unread notices.
		u.ask(TCQ_AddFollowers.newBuilder().addFFollowerId(u.me.getFUid()).build());
		assertTrue("live", until(() -> shows(messages, follow)));
		TextView count = (TextView) messages.findViewById(R.id.noticeNotifyCount);
		assertTrue(until(() -> "3".equals(count.getText().toString())));

		tapRow(messages, follow);
		Intent profile = started(messages);
		assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(u.friend.getFUid(), ((TM_User) profile.getSerializableExtra("INTENT_USER_INFO")).getFUid());
		// Tapping the follow notice marks it read: unread notices drop from 3 to 2, on the count
		// and in the DAO.
		assertTrue("marked read", until(() -> dao().getNoReadNoticeCount(u.me.getFUid()) == 2 && "2".equals(count.getText().toString())));
		TextView chats = (TextView) messages.findViewById(R.id.privateMessageNotifyCount);
		// Reading notices leaves the unread chat's count on its own tab unchanged.
		assertTrue("the unread chat still counts", chats.isShown() && "1".equals(chats.getText().toString()));

		tapRow(messages, comment);
		Intent detail = started(messages);
		assertEquals(ViewItemDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(item.getFItemId(), ((TM_Item_Info) detail.getSerializableExtra(ViewItemDetailActivity.INIT_INTENT_ITEM_INFO)).getFItemId());

		// The comment notice was tapped as well, leaving only the reply unread. Deleting the reply
		// takes stored notices from 3 to 2 and unread notices to 0.
		longPressRow(messages, reply);
		choose(messages.getString(R.string.delete));
		assertTrue(until(() -> !shows(messages, reply)));
		assertEquals(2, notices(u).size());
		assertEquals(0, dao().getNoReadNoticeCount(u.me.getFUid()));
	}

	/** The bottom button picks a friend, whose chat then opens; picking oneself opens none. */
	@Test
	public void newPrivateMessageChoosesAFriendThenOpensTheChat() throws Exception {
		TwoUsers u = new TwoUsers();
		u.meAsk(TCQ_AddFollowers.newBuilder().addFFollowerId(u.friend.getFUid()).build());
		Activity messages = openMessages(u.launch());
		messages.findViewById(R.id.publicMenu).performClick();
		ShadowActivity.IntentForResult request = shadowOf(messages).getNextStartedActivityForResult();
		// The bottom button starts the friend chooser for a result, with request code 8.
		assertEquals(8, request.requestCode);
		Activity choose = AppHost.start(request.intent);
		assertTrue(until(() -> shows(choose, u.friend.getFName())));
		tapRow(choose, u.friend.getFName());
		assertTrue(choose.isFinishing());

		ShadowActivity chooser = shadowOf(choose);
		// Passes the chooser's result code and data back to the messages screen, which then starts
		// the chat.
		shadowOf(messages).receiveResult(request.intent, chooser.getResultCode(), chooser.getResultIntent());
		Intent chat = started(messages);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(u.friend.getFUid(), ((TM_User) chat.getSerializableExtra(ChatActivity.INTENT_USER_INFO)).getFUid());

		// Drains the intents still on record so the next check sees only what the second result
		// starts.
		while (shadowOf(messages).getNextStartedActivity() != null) {
			// the chooser itself, still on record
		}
		// A result naming me as the chosen user starts no chat.
		shadowOf(messages).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().putExtra(ChooseFriendActivity.CHOOSE_USER_INFO, u.me));
		assertNull("no chat with oneself", shadowOf(messages).getNextStartedActivity());
	}

	/** Friends from the Following or the Fans tab. */
	@Test
	public void chooseFriendListsFollowingAndFansAndReturnsTheChosenOne() throws Exception {
		TwoUsers u = new TwoUsers();
		u.ask(TCQ_AddFollowers.newBuilder().addFFollowerId(u.me.getFUid()).build());
		u.launch();
		Activity choose = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ChooseFriendActivity.class));
		assertTrue("following: none", until(() -> shows(choose, choose.getString(R.string.no_data))));
		assertFalse(shows(choose, u.friend.getFName()));

		choose.findViewById(R.id.fansUsers).performClick();
		assertTrue(until(() -> shows(choose, u.friend.getFName())));
		tapRow(choose, u.friend.getFName());
		// Choosing the friend sets RESULT_OK with that user under CHOOSE_USER_INFO and finishes
		// the chooser.
		assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
		TM_User chosen = (TM_User) shadowOf(choose).getResultIntent().getSerializableExtra(ChooseFriendActivity.CHOOSE_USER_INFO);
		assertEquals(u.friend.getFUid(), chosen.getFUid());
		assertTrue(choose.isFinishing());
	}
}
