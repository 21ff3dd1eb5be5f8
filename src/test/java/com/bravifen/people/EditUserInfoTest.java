/*
 * Tests the profile editing screen, reached from the user's own profile through the People
 * helpers. The profile and edit activities are kept in fields so the helpers can act on them, and
 * closeAll tidies up after each test. Each test types or picks values, submits or leaves, and
 * checks the outcome by fetching the user afresh and, where shown, by the profile's text.
 */
package com.bravifen.people;

import static com.bravifen.people.People.*;
import static org.junit.Assert.*;

import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.bravifen.AppHost;
import com.bravifen.R;
import com.bravifen.model.protoBuf.TalpicC2S_Misc.TCA_GetFile;
import com.bravifen.model.protoBuf.TalpicC2S_Misc.TCQ_GetFile;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_SetUserInfo;
import com.bravifen.model.protoBuf.TalpicModel.TM_User;
import com.bravifen.util.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowDialog;

/** Editing one's own profile, opened from it. */
@RunWith(RobolectricTestRunner.class)
public class EditUserInfoTest {

	/**
	 * profile is reused within a test, so a second edit opens from the same profile screen.
	 */
	private Activity profile, edit;

	@After
	public void close() {
		closeAll();
	}

	/** Opens the edit screen from one's own profile (the app started as the user the first time). */
	private void edit(People p) throws Exception {
		// On a later call the profile screen is reused. shows checks that it displays the user's
		// name before the edit screen opens from publicMenu.
		profile = profile != null ? profile : ownProfile(p.launch());
		shows(profile, p.name());
		edit = open(profile, R.id.publicMenu);
	}

	private void submit() throws Exception {
		edit.findViewById(R.id.submit).performClick();
		// Waits until the edit screen finishes after a successful save, then goes back to the
		// profile.
		until("saved", edit::isFinishing);
		returnTo(profile, edit);
	}

	private void type(int id, String text) {
		((EditText) edit.findViewById(id)).setText(text);
	}

	/**
	 * The latest dialog must be an AlertDialog. Idling afterwards lets the button's handler run.
	 */
	private void confirm(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		AppHost.idle(100);
	}

	/**
	 * Fetches a stored file's original bytes so they can be compared with what was uploaded.
	 */
	private static byte[] file(People p, String fid) throws Exception {
		return ((TCA_GetFile) p.ask(TCQ_GetFile.newBuilder().setFId(fid).setFType(TCQ_GetFile.FileDataType.Original)
				.build())).getFData().toByteArray();
	}

	private static Intent picture(int size) {
		// The replies from the gallery and the camera carry their picture as a bitmap under
		// "data".
		return new Intent().putExtra("data", Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888));
	}

	@Test
	public void changeTheAvatarFromTheGalleryOrTheCamera() throws Exception {
		People ann = make("ann");
		edit(ann);
		String[] choices = edit.getResources().getStringArray(R.array.image_choice);
		edit.findViewById(R.id.userHeadImage).performClick();
		tap(edit, choices[0]);
		// With no picture in the answer, the screen reports a load error instead of going on to
		// the crop step.
		answer(edit, Activity.RESULT_OK, new Intent()); // no picture came back
		toasted(R.string.file_load_error);
		edit.findViewById(R.id.userHeadImage).performClick();
		tap(edit, choices[0]);
		// The picture's size, 62, becomes outputX in the crop request carried inside the next
		// intent.
		Intent gallery = answer(edit, Activity.RESULT_OK, picture(62));
		assertEquals(62, ((Intent) gallery.getParcelableExtra(Intent.EXTRA_INTENT)).getIntExtra("outputX", 0));
		submit();
		String galleryFid = ann.fresh().getFAvatarFid();
		// The stored avatar is compared with what FileUtils.getBytes gives for the user's id.
		assertArrayEquals(FileUtils.getBytes(String.valueOf(ann.uid()), 8), file(ann, galleryFid));

		edit(ann);
		AppHost.camera();
		edit.findViewById(R.id.userHeadImage).performClick();
		tap(edit, choices[1]);
		// The camera choice starts an image capture, and answering it leads to a crop request for
		// the next picture.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, answer(edit, Activity.RESULT_OK, null).getAction());
		Intent crop = answer(edit, Activity.RESULT_OK, picture(64));
		assertEquals("com.android.camera.action.CROP 64", crop.getAction() + " " + crop.getIntExtra("outputX", 0));
		submit();
		// A new avatar file id shows that the camera path uploaded a second file.
		assertNotEquals(galleryFid, ann.fresh().getFAvatarFid());
		assertArrayEquals(FileUtils.getBytes(String.valueOf(ann.uid()), 8), file(ann, ann.fresh().getFAvatarFid()));
	}

	@Test
	@Config(shadows = AppHost.Mic.class)
	public void recordPlayAndDeleteTheVoiceSignature() throws Exception {
		// The microphone shadow is given three known bytes, so the recording's content can be
		// checked.
		AppHost.Mic.sound = new byte[] { 5, 6, 7 };
		People ann = make("ann");
		edit(ann);
		TextView tip = (TextView) edit.findViewById(R.id.itemAudioSignatureTipTxt);
		assertEquals(edit.getString(R.string.add_audio_signature), tip.getText().toString());
		tip.performClick();
		Dialog record = ShadowDialog.getLatestDialog();
		record.findViewById(R.id.recordState).performClick(); // record
		AppHost.idle(300);
		record.findViewById(R.id.recordState).performClick(); // stop
		record.findViewById(R.id.recordSave).performClick();
		AppHost.idle(100);
		assertEquals(edit.getString(R.string.delete_audio_signature), tip.getText().toString());
		played();
		edit.findViewById(R.id.userAudioRoundBar).performClick();
		// The file that was played holds exactly the recorded bytes.
		assertArrayEquals(new byte[] { 5, 6, 7 }, Files.readAllBytes(new File(played()).toPath()));
		submit();
		assertArrayEquals(new byte[] { 5, 6, 7 }, file(ann, ann.fresh().getFAuidoFid()));

		edit(ann);
		edit.findViewById(R.id.itemAudioSignatureTipTxt).performClick();
		// Tapping the tip again now offers to delete the signature, and the positive button
		// removes it on the server.
		confirm(DialogInterface.BUTTON_POSITIVE);
		until("voice signature removed", () -> ann.fresh().getFAuidoFid().isEmpty());
		shows(edit, edit.getString(R.string.add_audio_signature));
	}

	@Test
	public void changeTheNicknameOnceItPassesTheChecks() throws Exception {
		People ann = make("ann"), bob = make("bob");
		edit(ann);
		// Each name pairs with the error at the same index: empty, bad characters, 3 letters (too
		// short), 17 letters (too long), and a name bob already holds.
		String[] names = { "", "bad name!", "abc", "abcdefghijklmnopq", bob.name() };
		int[] errors = { R.string.user_name_empty_error, R.string.user_name_style_error,
				R.string.user_name_length_error, R.string.user_name_length_error, R.string.user_name_already_exist };
		for (int i = 0; i < names.length; i++) {
			type(R.id.userNameValue, names[i]);
			edit.findViewById(R.id.submit).performClick();
			toasted(errors[i]);
		}
		// None of the rejected names reached the server.
		assertEquals(ann.name(), ann.fresh().getFName());
		String name = AppHost.unique("anna");
		type(R.id.userNameValue, name);
		submit();
		assertEquals(name, ann.fresh().getFName());
		shows(profile, name);
	}

	@Test
	public void saveSexSignatureBirthdayAndInterests() throws Exception {
		People ann = make("ann");
		ann.ask(TCQ_SetUserInfo.newBuilder().setFInterest("chess").build());
		edit(ann);
		edit.findViewById(R.id.userSexFemale).performClick();
		type(R.id.userSignatureValue, "rainy days");
		type(R.id.userHobbyValue, ""); // interests cleared
		edit.findViewById(R.id.userBirthdayValue).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 0 is January in DatePickerDialog, shown on screen as 01.
		picker.updateDate(1990, 0, 5);
		confirm(DialogInterface.BUTTON_POSITIVE);
		shows(edit, "1990 / 01 / 05");
		submit();
		TM_User saved = ann.fresh();
		Calendar birthday = Calendar.getInstance();
		birthday.setTimeInMillis(saved.getFBirthday());
		// The cleared interests leave an empty string, hence the two spaces, and month 0 is
		// Calendar's January.
		assertEquals("Female rainy days  1990 0 5", saved.getFSex() + " " + saved.getFSignature() + " " + saved.getFInterest()
				+ " " + birthday.get(Calendar.YEAR) + " " + birthday.get(Calendar.MONTH) + " " + birthday.get(Calendar.DAY_OF_MONTH));
		shows(profile, "rainy days");
	}

	@Test
	public void leavingWithUnsavedChangesAsksFirst() throws Exception {
		People ann = make("ann");
		edit(ann);
		type(R.id.userHobbyValue, "golf");
		edit.findViewById(R.id.goBack).performClick();
		// The negative button keeps the user on the screen. The positive one leaves without
		// saving, so the interest stays empty on the server.
		confirm(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(edit.isFinishing());
		edit.findViewById(R.id.goBack).performClick();
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());
		assertEquals("", ann.fresh().getFInterest());
	}
}
