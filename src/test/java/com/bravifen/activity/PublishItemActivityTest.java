/*
 * Drives the publish form end to end under Robolectric, from a launched app through the wizard
 * into a PublishItemActivity. Each test clicks the form's views, then checks visibility, toasts,
 * started intents, and the item that the server lists once publishing succeeds. Location comes
 * from the shadowed LocationManager's last network fix together with the Places geocoder shadow,
 * whose static address the test sets before ticking the box. The helpers at the end click publish,
 * choose tags through the form's tag dialog, and query the server through the shared client. The
 * server queries need square(true) to have run first, since only it sets the client and the
 * person.
 */
package com.bravifen.activity;

import static com.bravifen.activity.Publishing.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.graphics.*;
import android.location.*;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.*;

import com.bravifen.AppHost;
import com.bravifen.R;
import com.bravifen.adapter.MyWorkListViewAdapter;
import com.bravifen.adapter.SquareGridViewColumn3Adapter;
import com.bravifen.model.protoBuf.TalpicC2S_Item.*;
import com.bravifen.model.protoBuf.TalpicC2S_Misc.*;
import com.bravifen.model.protoBuf.TalpicModel.*;
import com.bravifen.widget.TalpicCheckBox;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The publish form: edit the draft, its switches, and publish it to the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppHost.Mic.class, PublishItemActivityTest.Places.class })
public class PublishItemActivityTest {

	@Test
	public void replaceOrDeleteThePictureRecordPlayOrDeleteAVoiceChangeTags() throws Exception {
		// Anonymous, with no voice, the title "Draft" and tag position 0, which the form later
		// shows as "Scenery".
		PublishItemActivity form = form(square(false), false, "Draft", 0);
		View take = form.findViewById(R.id.takePicture), delete = form.findViewById(R.id.deletePicture);
		// The gallery picture's path as the wizard passed it; deleting the picture must remove
		// this file from disk, not just hide it.
		String first = form.getIntent().getStringExtra(PublishItemActivity.INTENT_DATA_ITEM_PICTURE_PATH);
		delete.performClick();
		assertFalse(new File(first).exists());
		assertEquals(View.VISIBLE, take.getVisibility());

		take.performClick(); // the camera writes its photo where the app asked
		// Index 1 of the choice sheet picks the camera, where gallery() picks index 0.
		click(ShadowDialog.getLatestDialog(), form.getResources().getStringArray(R.array.image_choice)[1]);
		Intent camera = shadowOf(form).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The photo is written at the EXTRA_OUTPUT path that the app put in its capture intent,
		// and the result carries null data, so the form has to read the file it asked for.
		picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 800, 600);
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// Delete brings the take button back, and clicking it opens the choice sheet again, which
		// gallery() then answers.
		take.performClick();
		gallery(form); // the gallery's picture instead
		assertEquals(View.VISIBLE, delete.getVisibility());

		form.findViewById(R.id.recordAudio).performClick(); // the record dialog: record, stop, save
		Dialog record = ShadowDialog.getLatestDialog();
		// The first click starts recording and the second stops it; the Mic shadow supplies VOICE
		// as the recorded bytes.
		record.findViewById(R.id.recordState).performClick();
		record.findViewById(R.id.recordState).performClick();
		record.findViewById(R.id.recordSave).performClick();
		// Idling lets the saved voice reach the form before its visibility is checked.
		AppHost.idle(50);
		View voice = form.findViewById(R.id.publishAudio);
		assertEquals(View.VISIBLE, voice.getVisibility());
		// Reopening the dialog and dismissing it without saving must keep the voice that was saved
		// before.
		form.findViewById(R.id.recordAudio).performClick(); // opened again and closed unsaved: the saved voice stays
		ShadowDialog.getLatestDialog().dismiss();
		AppHost.idle(50);
		voice.performClick();
		// Services are only recorded here, so the last started service intent shows what the voice
		// view asked MediaService to do.
		Intent play = lastMediaIntent();
		assertEquals("com.bravifen.music.PLAY_ACTION", play.getAction());
		File audio = new File(play.getStringExtra("media_path"));
		assertArrayEquals(VOICE, Files.readAllBytes(audio.toPath()));
		// Deleting the voice first stops playback, then removes the file and hides the voice view.
		form.findViewById(R.id.deleteAudio).performClick();
		assertEquals("com.bravifen.music.STOP_ACTION", lastMediaIntent().getAction());
		assertFalse(audio.exists());
		assertEquals(View.GONE, voice.getVisibility());

		assertEquals("Scenery", text(form, R.id.tagTxt));
		chooseTag(form, 2);
		chooseTag(form, 4);
		// Positions 2 and 4 are added after the wizard's tag, and the names join with commas in
		// the order they were chosen.
		assertEquals("Scenery,Pets,Spring snapshots", text(form, R.id.tagTxt));
		// A fourth tag is over the maximum of three, so the form shows a toast and the tag text
		// stays unchanged.
		chooseTag(form, 1);
		assertEquals(form.getString(R.string.publish_tag_list_out_of_max), ShadowToast.getTextOfLatestToast());
		chooseTag(form, 0); // a chosen tag comes off
		assertEquals("Pets,Spring snapshots", text(form, R.id.tagTxt));

		// With no one signed in, publishing is refused with the no_login toast, the form stays
		// open, and a dialog with a login button appears.
		assertRefused(form, R.string.no_login); // anonymous: the login/register dialog instead
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.loginBtn));
	}

	@Test
	public void privateWithLocationAndShare() throws Exception {
		Activity square = square(true);
		PublishItemActivity form = form(square, false, AppHost.unique("Private "), 0);
		TalpicCheckBox open = (TalpicCheckBox) form.findViewById(R.id.openSign);
		// The open box starts ticked, and one click unticks it.
		assertTrue(open.isChecked());
		open.performClick();

		// the platform's last network fix, and the geocoder's address for it
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The form reads the last known network fix, so the permission, the provider and the fix
		// are all set before the box is clicked.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(22.54);
		fix.setLongitude(113.95);
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		// The Places shadow returns this address for any coordinates; it stays in a static field
		// until it is changed.
		Places.address = new Address(Locale.CHINA);
		Places.address.setAdminArea("Guangdong");
		Places.address.setLocality("Shenzhen");
		Places.address.setThoroughfare("Keyuan Road");
		TalpicCheckBox location = (TalpicCheckBox) form.findViewById(R.id.locationSign);
		location.performClick();
		Dialog gps = ShadowDialog.getLatestDialog();
		// The GPS dialog closes once the address has arrived; waitFor keeps the app running for up
		// to 10 s.
		waitFor(() -> !gps.isShowing());
		assertTrue(location.isChecked());
		// On screen, the admin area, locality and thoroughfare are joined with no separator, while
		// the item sent to the server joins them with tabs.
		assertEquals("GuangdongShenzhenKeyuan Road", text(form, R.id.locationTxt));

		TalpicCheckBox share = (TalpicCheckBox) form.findViewById(R.id.shareSign);
		// No network has been authorized, so the click opens ShareSettingActivity with a tip and
		// leaves the box unticked until that screen answers.
		share.performClick(); // nothing authorized: the share settings, then their answer
		assertFalse(share.isChecked());
		Intent settings = shadowOf(form).getNextStartedActivity();
		assertEquals(ShareSettingActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(form.getString(R.string.no_share_setting), settings.getStringExtra("TIP_INFO"));
		// An IS_SHARE result of true is what ticks the box.
		shadowOf(form).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("IS_SHARE", true));
		assertTrue(share.isChecked());

		String title = text(form, R.id.publishTitle);
		publish(form);
		TM_Item_Info item = mine().get(0);
		assertEquals(title, item.getFTitle());
		// The share status is 1 here because sharing was ticked; the publish test, with sharing
		// unticked, expects 0.
		assertEquals(1, item.getFShareStatus());
		assertEquals(22.54, item.getFGeo().getFLatitude(), 1e-9);
		assertEquals("Guangdong\tShenzhen\tKeyuan Road", item.getFGeo().getFLocation());

		// no fix: the 30 s timeout (its timer's call, made at once) unticks the box
		PublishItemActivity other = form(square, false, "No fix", 0);
		// A null fix gives no location, so the GPS dialog stays up until the timeout runs.
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		location = (TalpicCheckBox) other.findViewById(R.id.locationSign);
		location.performClick();
		AppHost.idle(200);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// getGpsTimeout is called on its own thread, as its timer would call it, instead of
		// waiting 30 s; waitFor keeps the main looper running until the timeout toast appears.
		new Thread(other::getGpsTimeout).start();
		waitFor(() -> other.getString(R.string.get_gps_timeout).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(location.isChecked());
		// After the timeout, the location text goes back to the plain location label.
		assertEquals(other.getString(R.string.location), text(other, R.id.locationTxt));
	}

	@Test
	public void publishChecksTitlePictureAndTagThenTheItemIsOnTheServerInNewestAndMyWorks() throws Exception {
		Activity square = square(true);
		// The wizard records a voice, leaves its title untouched and takes tag position 0.
		PublishItemActivity form = form(square, true, null, 0);
		String title = text(form, R.id.publishTitle);
		EditText titleView = (EditText) form.findViewById(R.id.publishTitle);
		// A title of spaces only counts as empty.
		titleView.setText("  ");
		assertRefused(form, R.string.publish_title_empty_error);
		titleView.setText(title);
		form.findViewById(R.id.deletePicture).performClick();
		// With the title fixed, the next check is the picture and then the tag, and each refusal
		// leaves the form open.
		assertRefused(form, R.string.publish_item_not_picture_error);
		form.findViewById(R.id.takePicture).performClick();
		gallery(form);
		chooseTag(form, 0); // the only tag comes off
		assertRefused(form, R.string.publish_tag_empty_error);
		// None of the refused attempts reached the server.
		assertTrue(mine().isEmpty());
		chooseTag(form, 0);
		// Positions 0 and 2 become tag ids 1 and 3, as the tag list assertion below shows: each id
		// is the position plus one.
		chooseTag(form, 2);
		publish(form);
		assertEquals(SquareActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		// The publish count setting, which defaults to "0", becomes "1" after the first success.
		assertEquals("1", form.getGlobal().getSetting("PUBLISH_WORKS_COUNT_KEY", "0"));
		TM_Item_Info item = mine().get(0);
		assertEquals(title, item.getFTitle());
		assertEquals(Arrays.asList(1, 3), item.getFTagsList());
		assertEquals(0, item.getFShareStatus());
		assertFalse(item.hasFGeo());
		// The voice is the first file and the picture the second; the voice's dimension is 3000,
		// the length in ms that the media player shadow reports for every sound.
		assertEquals(TM_Payload.Type.Audio, item.getFFiles(0).getFType());
		assertEquals(3000, item.getFFiles(0).getFDimension());
		assertArrayEquals(VOICE, file(item.getFFiles(0)));
		assertEquals(TM_Payload.Type.Image, item.getFFiles(1).getFType());
		byte[] jpeg = file(item.getFFiles(1)); // the gallery's 640x480 picture, as the app sent it
		Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals("640x480", sent.getWidth() + "x" + sent.getHeight());
		// The picture's dimension packs the width into the high 16 bits and the height into the
		// low ones: 640 << 16 is 41943040, and adding 480 gives 41943520.
		assertEquals(640 << 16 | 480, item.getFFiles(1).getFDimension());

		square.findViewById(R.id.newTxt).performClick();
		// adapter() returns null until a list with that adapter type exists under the view pager,
		// so the wait covers the newest tab's loading.
		waitFor(() -> adapter(square.findViewById(R.id.viewpager), SquareGridViewColumn3Adapter.class) != null);
		assertEquals(item.getFItemId(), adapter(square.findViewById(R.id.viewpager), SquareGridViewColumn3Adapter.class).getItem(0).getFItemId());
		square.findViewById(R.id.buttonMyWorks).performClick();
		Activity works = AppHost.follow(3000);
		waitFor(() -> adapter(works.getWindow().getDecorView(), MyWorkListViewAdapter.class).getCount() > 0);
		assertEquals(item.getFItemId(), adapter(works.getWindow().getDecorView(), MyWorkListViewAdapter.class).getItem(0).getFItemId());
	}

	// Clicks publish and gives the app 50 ms, then expects the given toast as the latest one while
	// the form is still open.
	static void assertRefused(PublishItemActivity form, int toast) {
		form.findViewById(R.id.publish).performClick();
		AppHost.idle(50);
		assertEquals(form.getString(toast), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
	}

	// The wait ends on either the form finishing or the failure toast, so a failed publish breaks
	// the assertion quickly instead of running until the 10 s timeout.
	static void publish(PublishItemActivity form) {
		form.findViewById(R.id.publish).performClick();
		waitFor(() -> form.isFinishing() || ShadowToast.showedToast(form.getString(R.string.publish_item_failed)));
		assertTrue(ShadowToast.showedToast(form.getString(R.string.publish_item_success)));
	}

	static void chooseTag(PublishItemActivity form, int position) {
		form.findViewById(R.id.publishTagArea).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((ListView) d.findViewById(R.id.listView)).performItemClick(null, position, position);
		AppHost.idle(20);
		// The tag dialog must close after every choice, the refused fourth tag included.
		assertFalse(d.isShowing());
	}

	/** The person's works as the server lists them, newest first. */
	static List<TM_Item_Info> mine() throws Exception {
		// Lists the items written by the signed-in person, sorted by time; it relies on client and
		// me, which square(true) sets.
		TCA_QueryItem a = ask(TCQ_QueryItem.newBuilder().setFSortType(TCQ_QueryItem.TCQ_QUERY_SORT_TYPE.TIME)
				.setFAuthor(me.getFUid()).build());
		return a.getFItemsList();
	}

	static byte[] file(TM_Payload p) throws Exception {
		// Fetches a stored file's bytes by its id, so a test can compare what the app uploaded.
		TCA_GetFile a = ask(TCQ_GetFile.newBuilder().setFId(p.getFFid()).build());
		return a.getFData().toByteArray();
	}

	static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The platform's geocoder: every place has the address that the test set. */
	@Implements(Geocoder.class)
	public static class Places {
		/**
		 * Static, so one value serves every geocoder the app creates; null makes getFromLocation
		 * return an empty list.
		 */
		static Address address;

		@Implementation
		protected static boolean isPresent() {
			// Reporting the geocoder as present lets the app go on to look up the address.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// The coordinates and maxResults are ignored; every lookup gets the same single
			// address.
			return address == null ? Collections.<Address>emptyList() : Collections.singletonList(address);
		}
	}
}
