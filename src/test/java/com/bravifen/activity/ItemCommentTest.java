/*
 * Robolectric tests that drive ViewItemDetailActivity's comment input: typed text with an
 * emoticon, a reply, a recorded voice, a gallery photo, a failed send, and the login prompt for a
 * user who is not logged in. Each test builds people and an item with the statically imported
 * DetailWorld helpers, then opens the detail screen as the viewer. It works the screen through tap
 * and hold, which first assert that the mic or target view is shown, and waits on the comment
 * list's adapter. It then checks what was stored by querying the comments back as the author
 * through newest. The class runs with AppHost.Mic as a shadow, and one test changes the static
 * AppHost.soundMs partway through.
 */
package com.bravifen.activity;

import static com.bravifen.activity.DetailWorld.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.Color;
import android.net.Uri;
import android.os.*;
import android.text.*;
import android.text.style.ImageSpan;
import android.view.*;
import android.widget.*;

import com.bravifen.AppHost;
import com.bravifen.R;
import com.bravifen.model.protoBuf.TalpicC2S_Item.*;
import com.bravifen.model.protoBuf.TalpicModel.*;
import com.bravifen.base.MediaInputActivity;

import java.io.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

/** Commenting on an item and replying, with text, emoticons, a recorded voice or a photo. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Mic.class)
public class ItemCommentTest {

	@Test
	public void commentWithTextAndAnEmoticonThenReplyToSomeone() throws Exception {
		begin(1000);
		Person author = person("au"), viewer = person("vi"), fan = person("fa");
		TM_Item_Info item = item(author, "chat", picture(64, 48, Color.RED));
		// Keeps the id of the fan's comment, which the reply sent later must carry as the comment
		// it answers.
		String nice = comment(fan, item, "nice", null);
		ViewItemDetailActivity d = open(launch(viewer), item);
		// The media input opens on voice recording, so the next tap switches it to the keyboard
		// before typing.
		tap(d, R.id.buttonMediaInput);
		tap(d, R.id.mediaInputText); // from voice to typing
		EditText input = (EditText) d.findViewById(R.id.inputText);
		input.append("hello ");
		tap(d, R.id.mediaInputFace);
		GridView faces = (GridView) d.findViewById(R.id.faceGridView);
		// Reads the first emoticon's string from the adapter before the click, so the expected
		// input text can be built. The click then appends that same string after "hello ".
		String face = (String) faces.getAdapter().getItem(0);
		faces.performItemClick(null, 0, 0);
		assertEquals("hello " + face, input.getText().toString());
		tap(d, R.id.sendMessage);
		// Three entries means the item row plus the fan's comment plus the new one. The asserts
		// below show the newest comment at index 1 and the fan's older comment pushed down to
		// index 2.
		waitFor(() -> adapter(d).getList().size() == 3);
		// A successful send empties the input, unlike the failed send in the photo test, which
		// keeps the text.
		assertEquals("", input.getText().toString());
		CharSequence shown = ((TextView) row(d, 1).findViewById(R.id.messageText)).getText();
		// The row prefixes the sender's name and a colon, and the emoticon string is drawn as
		// exactly one ImageSpan. The server, checked next, gets only the raw text without the
		// name.
		assertEquals(viewer.user.getFName() + ":hello " + face, shown.toString());
		assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);
		assertEquals("hello " + face, newest(author, item).getFText());

		row(d, 2).findViewById(R.id.replyComment).performClick();
		// The reply button on the fan's row fills the input with the reply_user text formatted
		// with the fan's name.
		assertEquals(d.getString(R.string.reply_user, fan.user.getFName()), input.getText().toString());
		input.append("thanks");
		tap(d, R.id.sendMessage);
		waitFor(() -> adapter(d).getList().size() == 4);
		TM_Comment reply = newest(author, item);
		// The input holds the prefilled reply text followed by "thanks", yet only "thanks" is
		// stored. The prefix is not sent, and the reply target travels in the two id fields
		// checked next.
		assertEquals("thanks", reply.getFText());
		assertEquals(fan.user.getFUid(), reply.getFReplyToId());
		assertEquals(nice, reply.getFReplyToCommId());
		// The new reply is now row 1 and labels its target as the reply string, a space, then the
		// fan's name.
		assertEquals(d.getString(R.string.reply) + " " + fan.user.getFName(), text(row(d, 1), R.id.replyUserName));
	}

	@Test
	public void recordAVoiceHearItAndSendItButNotATooShortOne() throws Exception {
		begin(2300);
		Person author = person("au"), viewer = person("vi");
		TM_Item_Info item = item(author, "say", picture(64, 48, Color.RED));
		ViewItemDetailActivity d = open(launch(viewer), item);
		View tip = d.findViewById(R.id.recordTipArea);
		// Presses the mic until the recording tip appears, then releases it. After release the
		// play and send area appears.
		hold(d, () -> tip.getVisibility() == View.VISIBLE);
		waitFor(() -> d.findViewById(R.id.operaAudioArea).isShown());
		// The 2300 set up by begin comes back below as the payload's dimension and is shown here
		// as whole seconds: 2300 ms reads "00:02".
		assertEquals("00:02", text(tip, R.id.audioLength));
		tap(d, R.id.recordState); // hear it first
		// player comes from DetailWorld. Waiting for STARTED proves that tapping the record state
		// plays the recording back before it is sent.
		waitFor(() -> player != null && player.getState() == ShadowMediaPlayer.State.STARTED);
		tap(d, R.id.sendConfirm);
		// Index 0 is the item row, so a TM_Comment at index 1 means the new comment has reached
		// the list.
		waitFor(() -> adapter(d).getItem(1) instanceof TM_Comment);
		assertEquals(View.GONE, tip.getVisibility());
		TM_Payload sent = newest(author, item).getFFile();
		assertEquals(TM_Payload.Type.Audio, sent.getFType());
		// For audio, the dimension carries the length in milliseconds and the size equals the byte
		// count of voice()'s data.
		assertEquals(2300, sent.getFDimension());
		assertEquals(voice().getFData().size(), sent.getFSize());

		// Shortens the next recording to 300 ms so that the send is refused.
		AppHost.soundMs = 300;
		hold(d, () -> tip.getVisibility() == View.VISIBLE);
		waitForToast(d.getString(R.string.audio_length_is_short));
		assertEquals(View.GONE, tip.getVisibility());
		// One comment is still on the server, so the too-short recording was dropped and not sent.
		TCA_QueryComment all = ask(author, comments(item).build());
		assertEquals(1, all.getFCommentsCount());
	}

	@Test
	public void sendAPhotoFromTheGalleryAndKeepTheTextWhenASendFails() throws Exception {
		begin(1000);
		Person author = person("au"), viewer = person("vi");
		TM_Item_Info item = item(author, "look", picture(64, 48, Color.RED));
		ViewItemDetailActivity d = open(launch(viewer), item);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the app keeps photos on the SD card
		tap(d, R.id.buttonMediaInput);
		tap(d, R.id.mediaInputImage);
		// Tapping the image entry starts a chooser for a result rather than another screen. Its
		// request code must match the gallery code for the result below to be handled.
		ShadowActivity.IntentForResult chooser = shadowOf(d).getNextStartedActivityForResult();
		assertEquals(MediaInputActivity.REQUEST_CODE_GET_IMAGE_FROM_GALLERY, chooser.requestCode);
		// Writes a 600x400 picture into the cache so the returned file URI points at readable
		// image bytes.
		File photo = new File(d.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(picture(600, 400, Color.GREEN).getFData().toByteArray());
		}
		// Hands the chooser's result back as if the gallery had returned the photo.
		shadowOf(d).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		waitFor(() -> adapter(d).getItem(1) instanceof TM_Comment);
		TM_Payload sent = newest(author, item).getFFile();
		assertEquals(TM_Payload.Type.Image, sent.getFType());
		// An image's dimension packs the width into the upper 16 bits and the height into the
		// lower 16: 600 << 16 | 400 = 39321600 + 400 = 39322000.
		assertEquals(600 << 16 | 400, sent.getFDimension());
		assertEquals(View.VISIBLE, row(d, 1).findViewById(R.id.messageImage).getVisibility());

		// With the item deleted on the server, the next comment has nothing to attach to, so the
		// send fails.
		ask(author, TCQ_DeleteItem.newBuilder().setFItemId(item.getFItemId()).build());
		tap(d, R.id.mediaInputText);
		EditText input = (EditText) d.findViewById(R.id.inputText);
		input.setText("lost");
		tap(d, R.id.sendMessage);
		waitForToast(d.getString(R.string.comment_send_failed));
		// After the failure toast, the typed text stays in the input so it can be sent again.
		assertEquals("lost", input.getText().toString());
	}

	@Test
	public void someoneNotLoggedInIsAskedToLogInToCommentOrLike() throws Exception {
		begin(1000);
		Person author = person("au");
		TM_Item_Info item = item(author, "hello", picture(64, 48, Color.RED));
		// launch(null) opens the screen with no logged-in user.
		ViewItemDetailActivity d = open(launch(null), item);
		tap(d, R.id.buttonMediaInput);
		tap(d, R.id.mediaInputText);
		((EditText) d.findViewById(R.id.inputText)).setText("hi");
		tap(d, R.id.sendMessage);
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the login / register dialog
		waitForToast(d.getString(R.string.no_login));
		ShadowDialog.getLatestDialog().dismiss();
		// Row 0 is the item itself. Its like button also brings up the login dialog, and the like
		// count stays "0".
		row(d, 0).findViewById(R.id.upItem).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("0", text(row(d, 0), R.id.upCount));
		AppHost.idle(300); // nothing reaches the server
		TCA_QueryComment all = ask(author, comments(item).build());
		assertEquals(0, all.getFCommentsCount());
		// Neither the comment nor the like was recorded: zero comments and a FPosCount of zero.
		assertEquals(0, item(author, item.getFItemId()).getFPosCount());
	}

	/**
	 * Takes entry 0 of the comment query as the latest comment. The reply test relies on the
	 * server listing the newest comment first.
	 */
	private static TM_Comment newest(Person p, TM_Item_Info item) throws Exception {
		TCA_QueryComment a = ask(p, comments(item).build());
		return a.getFComments(0);
	}

	/** A tap on a view that a person can see. */
	private static void tap(Activity d, int id) {
		View v = d.findViewById(id);
		// performClick would fire even on a hidden view, so the visibility check makes a hidden
		// control fail the test instead.
		assertTrue(v.isShown());
		v.performClick();
	}

	/** Holds the "hold to talk" button until the condition holds, then lets go. */
	private static void hold(Activity d, java.util.function.BooleanSupplier until) {
		View mic = d.findViewById(R.id.tapToRecord);
		assertTrue(mic.isShown());
		// Down and up share one timestamp. How long the button is held depends only on waiting for
		// the condition between the two dispatches.
		long t = SystemClock.uptimeMillis();
		mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		waitFor(until);
		mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
	}
}
