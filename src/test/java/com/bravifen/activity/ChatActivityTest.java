package com.bravifen.activity;

import static com.bravifen.activity.TwoUsers.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bravifen.AppHost;
import com.bravifen.R;
import com.bravifen.base.FullScreenDialog;
import com.bravifen.base.MediaInputActivity;
import com.bravifen.model.TalpicMessage;
import com.bravifen.model.protoBuf.TalpicC2S_Misc.TCA_GetFile;
import com.bravifen.model.protoBuf.TalpicC2S_Misc.TCQ_GetFile;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_AddFollowers;
import com.bravifen.model.protoBuf.TalpicModel.TM_Message;
import com.bravifen.model.protoBuf.TalpicModel.TM_Payload;
import com.bravifen.model.protoBuf.TalpicModel.TM_User;
import com.bravifen.widget.RoundProgressBar;
import com.bravifen.widget.pulltorefresh.PullToRefreshListView;
import com.google.protobuf.ByteString;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The chat with one user: history, sending, and what can be done with a message. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Mic.class)
public class ChatActivityTest {

	static final byte[] VOICE = { 5, 4, 3, 2, 1, 0 };

	private static byte[] png(int w, int h) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** The chat with the user, as the app opens it from a profile or a conversation. */
	private static Activity openChat(long uid, String name) {
		TM_User user = TM_User.newBuilder().setFUid(uid).setFName(name).build();
		Activity chat = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra(ChatActivity.INTENT_USER_INFO, user));
		AppHost.idle(300);
		return chat;
	}

	private static ListView list(Activity chat) {
		return ((PullToRefreshListView) chat.findViewById(R.id.pullListView)).getRefreshableView();
	}

	/** The messages the chat lists, oldest first. */
	private static String texts(Activity chat) {
		ListAdapter a = list(chat).getAdapter();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getItem(i) instanceof TalpicMessage) {
				b.append(((TalpicMessage) a.getItem(i)).getMessage()).append(' ');
			}
		}
		return b.toString().trim();
	}

	private static void send(Activity chat, String text) {
		((EditText) chat.findViewById(R.id.inputText)).setText(text);
		chat.findViewById(R.id.sendMessage).performClick();
	}

	private static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
	}

	/** The device's decoder: every clip lasts 1.5 s; its microphone: a recording holds VOICE. */
	@Before
	public void clipsLast1500msAndHoldVoice() {
		AppHost.soundsLast(1500);
		AppHost.Mic.sound = VOICE;
	}

	@After
	public void appDidNotCrash() {
		noCrash();
	}

	/** The latest 20 messages, older ones on a pull; reading them marks them read. */
	@Test
	public void historyShowsTheLatestMessagesLoadsOlderOnPullAndMarksThemRead() throws Exception {
		TwoUsers u = new TwoUsers();
		Activity square = u.launch();
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < 25; i++) {
			u.chat("m" + i);
			all.append(" m").append(i);
		}
		assertTrue(until(() -> dao().getNoReadMessageCount(u.me.getFUid()) == 25));
		assertTrue(until(() -> global().getPrivateMessageCount() == 25));

		Activity messages = openMessages(square);
		assertTrue(until(() -> shows(messages, "m24")));
		tapRow(messages, "m24");
		Activity chat = AppHost.start(shadowOf(messages).getNextStartedActivity());
		assertTrue(until(() -> texts(chat).startsWith("m5 ")));
		assertEquals(all.substring(all.indexOf("m5")), texts(chat));
		assertTrue("the newest shows", shows(chat, "m24"));
		assertEquals(0, dao().getNoReadMessageCount(u.me.getFUid()));
		assertEquals(0, u.conversations().get(0).getState());
		assertTrue(until(() -> global().getPrivateMessageCount() == 0));

		PullToRefreshListView pull = (PullToRefreshListView) chat.findViewById(R.id.pullListView);
		list(chat).setSelection(0);
		AppHost.idle(100);
		long t = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		for (int y = 70; y <= 450; y += 20) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 450, 0));
		assertTrue("older on pull", until(() -> texts(chat).startsWith("m0 ")));
		assertEquals(all.toString().trim(), texts(chat));
	}

	/** Text, an emoticon, a voice and a photo, each received by the other user. */
	@Test
	public void textEmoticonVoiceAndPhotoReachTheOtherUser() throws Exception {
		TwoUsers u = new TwoUsers();
		u.launch();
		Activity chat = openChat(u.friend.getFUid(), u.friend.getFName());
		EditText input = (EditText) chat.findViewById(R.id.inputText);

		send(chat, "hi friend");
		assertEquals("hi friend", u.friendReceives().getFMessage());
		assertTrue(until(() -> "hi friend".equals(texts(chat))));
		assertEquals("", input.getText().toString());

		chat.findViewById(R.id.mediaInputFace).performClick();
		GridView faces = (GridView) chat.findViewById(R.id.faceGridView);
		assertTrue(faces.isShown());
		faces.performItemClick(null, 0, 0);
		String face = faces.getAdapter().getItem(0).toString();
		assertEquals(face, input.getText().toString());
		chat.findViewById(R.id.sendMessage).performClick();
		assertEquals(face, u.friendReceives().getFMessage());

		chat.findViewById(R.id.mediaInputText).performClick();
		View record = chat.findViewById(R.id.tapToRecord);
		assertTrue(record.isShown());
		touch(record, MotionEvent.ACTION_DOWN);
		AppHost.idle(800);
		touch(record, MotionEvent.ACTION_UP);
		assertTrue(until(() -> chat.findViewById(R.id.operaAudioArea).isShown()));
		chat.findViewById(R.id.sendConfirm).performClick();
		TM_Message voice = u.friendReceives();
		assertEquals(TM_Payload.Type.Audio, voice.getFAttach().getFType());
		assertEquals(1500, voice.getFAttach().getFDimension());
		TCA_GetFile clip = u.ask(TCQ_GetFile.newBuilder().setFId(voice.getFAttach().getFFid()).build());
		assertArrayEquals(VOICE, clip.getFData().toByteArray());

		chat.findViewById(R.id.mediaInputImage).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(MediaInputActivity.REQUEST_CODE_GET_IMAGE_FROM_GALLERY, gallery.requestCode);
		AppHost.camera(); // the SD card, where CameraTool keeps the resized photo
		File picture = new File(chat.getCacheDir(), "sea.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			out.write(png(64, 48));
		}
		shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		TM_Message photo = u.friendReceives();
		assertEquals(TM_Payload.Type.Image, photo.getFAttach().getFType());
		assertEquals(64 << 16 | 48, photo.getFAttach().getFDimension());
		assertTrue(until(() -> u.chatRecord().size() == 4));
	}

	/** A failed send keeps the text and says so; an empty input sends nothing. */
	@Test
	public void failedSendKeepsTheTextAndEmptyInputSendsNothing() throws Exception {
		TwoUsers u = new TwoUsers();
		u.launch();
		Activity chat = openChat(u.friend.getFUid() + 1000000, "nobody");
		send(chat, "lost words");
		assertTrue(until(() -> chat.getString(R.string.chat_message_send_failed).equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("lost words", ((EditText) chat.findViewById(R.id.inputText)).getText().toString());
		assertEquals("", texts(chat));

		Activity withFriend = openChat(u.friend.getFUid(), u.friend.getFName());
		send(withFriend, "");
		AppHost.idle(300);
		assertTrue(u.friendGot.isEmpty());
		assertEquals("", texts(withFriend));
	}

	/** Pushes on the chat screen: the open chat's messages show at once, read; others are counted. */
	@Test
	public void pushesIntoTheOpenChatShowReadAndOthersAreCounted() throws Exception {
		TwoUsers u = new TwoUsers();
		u.launch();
		Activity chat = openChat(u.friend.getFUid(), u.friend.getFName());
		u.chat("live");
		assertTrue(until(() -> "live".equals(texts(chat))));
		assertEquals(0, dao().getNoReadMessageCount(u.me.getFUid()));
		u.ask(TCQ_AddFollowers.newBuilder().addFFollowerId(u.me.getFUid()).build());
		assertTrue("notice stored", until(() -> dao().getNoReadNoticeCount(u.me.getFUid()) == 1));
		assertTrue("notice counted", until(() -> global().getNoticeCount() == 1));
		assertEquals(0, global().getPrivateMessageCount());
	}

	/** Play a voice, view an image full screen, copy or delete a message, clear the chat. */
	@Test
	public void voicePlaysImageOpensFullScreenMessagesCopyDeleteAndClear() throws Exception {
		TwoUsers u = new TwoUsers();
		u.launch();
		u.chat("", TM_Payload.newBuilder().setFType(TM_Payload.Type.Audio).setFData(ByteString.copyFrom(VOICE)).build());
		u.chat("", TM_Payload.newBuilder().setFType(TM_Payload.Type.Image).setFData(ByteString.copyFrom(png(40, 30))).build());
		u.chat("copy me");
		u.chat("drop me");
		assertTrue(until(() -> dao().getNoReadMessageCount(u.me.getFUid()) == 4));
		Activity chat = openChat(u.friend.getFUid(), u.friend.getFName());
		assertTrue(until(() -> texts(chat).endsWith("copy me drop me")));
		list(chat).setSelection(0);
		AppHost.idle(500);

		RoundProgressBar player = (RoundProgressBar) find(list(chat), v -> v.getId() == R.id.messagePlayer);
		player.performClick();
		assertTrue("playing", until(() -> player.getStatus() == 2));
		Intent play;
		do {
			play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!"com.bravifen.music.PLAY_ACTION".equals(play.getAction()));
		assertTrue(new File(play.getStringExtra("media_path")).length() == VOICE.length);

		View image = find(list(chat), v -> v.getId() == R.id.messageImage);
		assertTrue(until(() -> image.getBackground() != null || ((android.widget.ImageView) image).getDrawable() != null));
		image.performClick();
		Dialog full = ShadowDialog.getLatestDialog();
		assertTrue(full instanceof FullScreenDialog && full.isShowing());
		full.findViewById(R.id.showImageLayout).performClick();
		assertFalse(full.isShowing());

		list(chat).setSelection(list(chat).getCount() - 1);
		AppHost.idle(100);
		rowOf(shown(chat, "copy me")).findViewById(R.id.root).performLongClick();
		choose(chat.getString(R.string.copy_chat));
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		rowOf(shown(chat, "drop me")).findViewById(R.id.root).performLongClick();
		sheetRow(chat.getString(R.string.delete_chat)).performClick();
		AppHost.pull(list(chat)); // the list is dragged at once
		assertTrue(until(() -> !shows(chat, "drop me")));
		assertFalse(texts(chat).contains("drop me"));
		List<TalpicMessage> kept = u.chatRecord();
		assertEquals(3, kept.size());
		assertEquals("copy me", kept.get(0).getMessage());

		chat.findViewById(R.id.userHeadImage).performClick();
		Intent profile = shadowOf(chat).getNextStartedActivity();
		assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(u.friend.getFUid(), ((TM_User) profile.getSerializableExtra(ChatActivity.INTENT_USER_INFO)).getFUid());

		View window = chat.getWindow().getDecorView();
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		choose(chat.getString(R.string.clear_chat_record));
		assertTrue(until(() -> texts(chat).isEmpty()));
		assertEquals(0, u.chatRecord().size());
		assertEquals(0, u.conversations().size());
	}
}
