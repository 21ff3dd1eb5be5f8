/*
 * Drives the app under Robolectric against the test server as users made through People: each test
 * sets up follows, works or profile data directly over the users' own client connections, then
 * launches the app as one of them and checks what the friends and profile screens list, show and
 * start. Server-side effects are confirmed by re-reading a user with fresh(). Every user gets a
 * unique name, so tests sharing the server do not see each other's data in the lists they check.
 * The @After hook stops the client connections opened during the test.
 */
package com.bravifen.people;

import static com.bravifen.people.People.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bravifen.AppHost;
import com.bravifen.R;
import com.bravifen.activity.ChatActivity;
import com.bravifen.activity.UserActivity;
import com.bravifen.base.Global;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_SetUserAudio;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_SetUserInfo;
import com.bravifen.model.protoBuf.TalpicModel.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The friends screen's lists, a profile, following, a message, editing one's own. */
@RunWith(RobolectricTestRunner.class)
public class FriendsProfileTest {

	@After
	public void close() {
		// Stops each TalpicClient that make opened in this test and empties the shared list, so
		// connections don't pile up from test to test.
		closeAll();
	}

	@Test
	public void followingFansAndNearbyUsersOpenTheirProfiles() throws Exception {
		// For a non-negative nanoTime the remainder 0..999 puts the latitude between -60 and 39.9
		// in tenths of a degree, e.g. 437 gives -16.3, so runs differ in where the nearby search
		// looks.
		double lat = -60 + (System.nanoTime() % 1000) / 10.0; // a spot no other test's user is near
		People ann = make("ann"), bob = make("bob"), cid = make("cid"), dan = make("dan");
		ann.follow(bob);
		cid.follow(ann);
		// Dan's work lies 0.05 degrees east of the device position set below (longitude 100),
		// close enough for the nearby tab to list him.
		dan.publish("walk", geo(lat, 100.05));
		// the device's last known position, as the platform's network provider has it
		Context app = RuntimeEnvironment.getApplication();
		// Grants fine location on the shadow application, so a permission check by the app passes
		// before it reads the position.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(100);
		here.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// With the provider enabled and this fix stored, a last-known-location query for the
		// network provider returns here.
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

		// The friends screen opens on the following tab, so bob, whom ann follows, is the first
		// name waited for.
		Activity friends = open(ann.launch(), R.id.buttonFriends);
		// lists polls every shown list or grid for the name and fails after eight seconds.
		lists(friends, bob.name());
		friends.findViewById(R.id.fansUsers).performClick();
		lists(friends, cid.name());
		friends.findViewById(R.id.nearUsers).performClick();
		lists(friends, dan.name());
		// tapRow climbs from dan's label to the row whose parent is the list and performs an item
		// click at that row's position.
		tapRow(friends, dan.name());
		Intent profile = started();
		assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
		// The profile intent carries the tapped user as a serialized TM_User under
		// INTENT_USER_INFO.
		assertEquals(dan.uid(), ((TM_User) profile.getSerializableExtra("INTENT_USER_INFO")).getFUid());
	}

	@Test
	public void friendListsLoadMoreRefreshAndRetry() throws Exception {
		People ann = make("ann"), eve = make("eve");
		// Twenty-one follows is one more than a page of 20, so one user is left for a second page.
		People[] followed = new People[21];
		for (int i = 0; i < followed.length; i++) {
			// Lists run newest first: followed[20] heads the first page, followed[1] ends it and
			// followed[0] only comes with the second page.
			ann.follow(followed[i] = make("f"));
		}
		Activity friends = open(ann.launch(), R.id.buttonFriends);
		// newest first, 20 a page, then the rest on demand
		lists(friends, followed[1].name());
		assertFalse(listed(friends.getWindow().getDecorView()).contains(followed[0].name()));
		// Scrolling to the last row brings the load-more row on screen so its label can be found
		// and tapped.
		scroll(friends, true);
		tap(friends, R.string.click_to_load_more);
		lists(friends, followed[0].name());
		scroll(friends, true);
		// Once all 21 are loaded the list's end shows no load-more label.
		assertFalse(AppHost.visibleTexts(friends).contains(friends.getString(R.string.click_to_load_more)));

		ann.follow(eve);
		// Scrolls back to the top, where the pull gesture below must start.
		scroll(friends, false);
		// followed[20] is the newest row, at the top, so the pull starts from its label.
		pull(text(friends, followed[20].name()));
		lists(friends, eve.name());

		// no fans yet, until a retry finds the new one
		friends.findViewById(R.id.fansUsers).performClick();
		// Ann has no fans yet, so the fans tab shows the no-data label with its refresh control.
		shows(friends, friends.getString(R.string.no_data));
		eve.follow(ann);
		tap(friends, R.string.refresh);
		lists(friends, eve.name());
	}

	/** The viewer's friends screen, tab 0 (following) or 1 (fans), then the profile tapped there. */
	private static Activity profile(People viewer, People other, int tab) throws Exception {
		Activity friends = open(viewer.launch(), R.id.buttonFriends);
		// Tab 0 picks the following list; any other value picks the fans list.
		friends.findViewById(tab == 0 ? R.id.followUsers : R.id.fansUsers).performClick();
		lists(friends, other.name());
		tapRow(friends, other.name());
		// The intent started by the row tap is handed to AppHost.start, which returns the opened
		// profile screen.
		return AppHost.start(started());
	}

	private static String label(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void profileShowsInfoVoiceWorksFollowingAndFans() throws Exception {
		People ann = make("ann"), bob = make("bob"), cid = make("cid");
		// Sets bob's sex, signature and interest on the server before the profile is opened, so
		// the screen must load them.
		bob.ask(TCQ_SetUserInfo.newBuilder().setFSex(TM_Sex.Female).setFSignature("kites fly").setFInterest("wind").build());
		// The uploaded voice signature is the three bytes 7, 8, 9, checked byte for byte after
		// playback.
		bob.ask(TCQ_SetUserAudio.newBuilder().setFAudio(payload(TM_Payload.Type.Audio, 7, 8, 9)).build());
		bob.publish("red kite", null);
		bob.follow(cid);
		ann.follow(bob);
		Activity profile = profile(ann, bob, 0);
		shows(profile, "kites fly");
		shows(profile, "wind");
		shows(profile, profile.getString(R.string.sex_female));
		// Bob has one work (red kite), follows one user (cid) and has one fan (ann); nickname and
		// the three counts are joined into one string so a failure shows all four.
		assertEquals(bob.name() + " 1 1 1", label(profile, R.id.userNickName) + " " + label(profile, R.id.userWorksCount)
				+ " " + label(profile, R.id.userFollowersCount) + " " + label(profile, R.id.userFansCount));

		// Drains started services, so a play request from before the tap cannot satisfy the wait
		// below.
		played();
		profile.findViewById(R.id.userAudioRoundBar).performClick();
		String[] voice = new String[1];
		// The one-element array lets the lambda keep the media path that played() returned.
		until("voice signature played", () -> (voice[0] = played()) != null);
		assertArrayEquals(new byte[] { 7, 8, 9 }, Files.readAllBytes(new File(voice[0]).toPath()));

		profile.findViewById(R.id.userWorks).performClick();
		lists(profile, "red kite");
		profile.findViewById(R.id.userFollow).performClick();
		lists(profile, cid.name());
		profile.findViewById(R.id.userFans).performClick();
		lists(profile, ann.name());
	}

	@Test
	public void followAndUnfollowFromAProfile() throws Exception {
		People ann = make("ann"), bob = make("bob");
		// Bob following ann puts him on ann's fans tab (tab 1) while ann does not yet follow him,
		// so the button reads add_follow.
		bob.follow(ann);
		Activity profile = profile(ann, bob, 1);
		tap(profile, R.string.add_follow);
		shows(profile, profile.getString(R.string.has_followed));
		// fresh() re-reads bob from the server, so the count reflects what the follow button sent,
		// not the screen's copy.
		assertEquals(1, bob.fresh().getFFanCount());
		// Tapping the same button again unfollows and the label flips back.
		tap(profile, R.string.has_followed);
		shows(profile, profile.getString(R.string.add_follow));
		assertEquals(0, bob.fresh().getFFanCount());
	}

	@Test
	public void sendAPrivateMessageFromAProfile() throws Exception {
		People ann = make("ann"), bob = make("bob");
		ann.follow(bob);
		profile(ann, bob, 0).findViewById(R.id.sendMessage).performClick();
		Intent chat = started();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(bob.uid(), ((TM_User) chat.getSerializableExtra("INTENT_USER_INFO")).getFUid());
	}

	@Test
	public void editOwnProfileFromItAndSeeTheChange() throws Exception {
		People ann = make("ann");
		Activity profile = ownProfile(ann.launch());
		// one's own: no follow button, no message
		assertFalse(profile.findViewById(R.id.followUser).isShown());
		assertNull(profile.findViewById(R.id.sendMessage));
		shows(profile, ann.name());
		Activity edit = open(profile, R.id.publicMenu);
		((EditText) edit.findViewById(R.id.userSignatureValue)).setText("new leaf");
		edit.findViewById(R.id.submit).performClick();
		// The edit screen finishes only after the save is done, so this wait orders the checks
		// below after it.
		until("saved", edit::isFinishing);
		// Hands the finished edit screen's result code and intent to the profile, which then
		// refreshes from it.
		returnTo(profile, edit);
		shows(profile, "new leaf");
		// Both the application's cached user and the server copy must carry the new signature.
		assertEquals("new leaf", ((Global) profile.getApplication()).getUser_2().getFSignature());
		assertEquals("new leaf", ann.fresh().getFSignature());
	}
}
