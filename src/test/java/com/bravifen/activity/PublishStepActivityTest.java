/*
 * Walks the three-step publish wizard, which records a voice, chooses tags and takes a title,
 * through the Publishing helpers. The step title's text shows which step is current, and the tests
 * check it after each next or prev. Voice playback is checked through the intents the wizard sends
 * to MediaService, and tag choices through the list adapter. The result is checked on the intent
 * that the final next starts for PublishItemActivity.
 */
package com.bravifen.activity;

import static com.bravifen.activity.Publishing.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bravifen.AppHost;
import com.bravifen.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The publish wizard: voice, tags, title. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Mic.class)
public class PublishStepActivityTest {

	@Test
	public void recordStopPlayPauseResetAndSaveAVoice() throws Exception {
		// No sign-in is needed, since the wizard never talks to the server.
		PublishStepActivity step = wizard(square(false));
		assertEquals(step.getString(R.string.publish_add_audio), text(step, R.id.publishStepTitle));
		View state = step.findViewById(R.id.recordState);
		state.performClick(); // record
		assertIcon(R.drawable.record_stop, state);
		// While recording, the counter advances in whole seconds, so 1300 ms reads "00:01".
		AppHost.idle(1300);
		assertEquals("00:01", text(step, R.id.audioTimeCount)); // the counter runs while recording
		state.performClick(); // stop
		// After stopping, the counter shows the clip's length, which the media player shadow
		// always gives as 3 s, not the time spent recording.
		assertEquals("00:03", text(step, R.id.audioTimeCount)); // the clip's length
		assertEquals(View.VISIBLE, step.findViewById(R.id.operaAudioArea).getVisibility());
		// Once a clip exists, the same button plays it, and the play intent names the file.
		state.performClick(); // play
		Intent play = lastMediaIntent();
		assertEquals("com.bravifen.music.PLAY_ACTION", play.getAction());
		File voice = new File(play.getStringExtra("media_path"));
		assertArrayEquals(VOICE, Files.readAllBytes(voice.toPath()));
		assertIcon(R.drawable.record_pause, state);
		state.performClick(); // pause
		assertEquals("com.bravifen.music.PAUSE_ACTION", lastMediaIntent().getAction());
		assertIcon(R.drawable.record_play, state);

		// Reset deletes the clip file, hides the audio controls, zeroes the counter and brings
		// back the record icon.
		step.findViewById(R.id.recordReset).performClick();
		assertFalse(voice.exists());
		assertEquals(View.GONE, step.findViewById(R.id.operaAudioArea).getVisibility());
		assertEquals("00:00", text(step, R.id.audioTimeCount));
		assertIcon(R.drawable.record_record, state);

		state.performClick();
		state.performClick();
		step.findViewById(R.id.recordSave).performClick(); // save = next, the voice kept
		assertEquals(step.getString(R.string.publish_add_tag), text(step, R.id.publishStepTitle));
		// Finishing from the tag step with position 1; the form's intent still carries the saved
		// voice's path.
		Intent form = finish(step, null, 1);
		assertArrayEquals(VOICE, Files.readAllBytes(new File(form.getStringExtra("INTENT_DATA_ITEM_AUDIO_PATH")).toPath()));
	}

	@Test
	public void chooseOneToThreeTags() throws Exception {
		PublishStepActivity step = wizard(square(false));
		next(step); // no voice
		// With no tags chosen, next is refused with a toast and the wizard stays on the tag step.
		next(step);
		assertEquals(step.getString(R.string.publish_tag_empty_error), ShadowToast.getTextOfLatestToast());
		assertEquals(step.getString(R.string.publish_add_tag), text(step, R.id.publishStepTitle));
		ListView tags = tags(step);
		assertEquals(6, tags.getCount());
		for (int i = 0; i < 4; i++) {
			tap(tags, i);
		}
		assertEquals(step.getString(R.string.publish_tag_list_out_of_max), ShadowToast.getTextOfLatestToast());
		// Tag ids are positions plus one, so positions 0, 1 and 2 give 1, 2 and 3, and the fourth
		// tap is refused.
		assertEquals(Arrays.asList(1, 2, 3), chosen(tags));
		tap(tags, 1); // a second tap takes a tag off
		tap(tags, 5);
		// Removing id 2 leaves 1 and 3, and position 5 then adds id 6 at the end.
		assertEquals(Arrays.asList(1, 3, 6), chosen(tags));
		next(step);
		assertEquals(step.getString(R.string.publish_add_description), text(step, R.id.publishStepTitle));
	}

	@Test
	public void aTitleOrTheHintOnToThePublishForm() throws Exception {
		Activity square = square(true);
		PublishStepActivity step = wizard(square);
		String picture = step.getIntent().getStringExtra(PublishStepActivity.PUBLISH_ITEM_PICTURE);
		// A null title leaves the field as it is, so the form gets the default description.
		Intent form = finish(step, null, 0, 2);
		// The default description is the tag names joined by commas, then an underscore, the
		// person's name and "_1"; positions 0 and 2 give "Scenery,Pets".
		assertEquals("Scenery,Pets_" + me.getFName() + "_1", form.getStringExtra("INTENT_DATA_ITEM_DESCRIPTION"));
		assertEquals(new ArrayList<Integer>(Arrays.asList(1, 3)), form.getSerializableExtra("INTENT_DATA_ITEM_TAG_LIST"));
		assertEquals(picture, form.getStringExtra("INTENT_DATA_ITEM_PICTURE_PATH"));
		assertNull(form.getStringExtra("INTENT_DATA_ITEM_AUDIO_PATH"));
		assertTrue(step.isFinishing());
		// A typed title is trimmed, so " My title " arrives as "My title".
		assertEquals("My title", finish(wizard(square), " My title ", 0).getStringExtra("INTENT_DATA_ITEM_DESCRIPTION"));

		// back: step 2 goes to step 1; back on step 1 drops the picture and closes the wizard
		step = wizard(square);
		picture = step.getIntent().getStringExtra(PublishStepActivity.PUBLISH_ITEM_PICTURE);
		next(step);
		step.findViewById(R.id.prev).performClick();
		assertEquals(step.getString(R.string.publish_add_audio), text(step, R.id.publishStepTitle));
		// Going back from step 2 keeps the picture file.
		assertTrue(new File(picture).isFile());
		step.findViewById(R.id.prev).performClick();
		// Going back on step 1 deletes the picture and closes the wizard.
		assertFalse(new File(picture).exists());
		assertTrue(step.isFinishing());
	}

	static void assertIcon(int drawable, View image) {
		// Compares the resource id the drawable was created from, since the icons themselves
		// cannot be compared directly.
		assertEquals(drawable, shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId());
	}
}
