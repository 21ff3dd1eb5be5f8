package com.bravifen.net;

import static com.bravifen.model.protoBuf.TalpicModel.TM_Result_Code.*;
import static org.junit.Assert.*;

import com.bravifen.model.protoBuf.TalpicC2S_Item.*;
import com.bravifen.model.protoBuf.TalpicC2S_Message.*;
import com.bravifen.model.protoBuf.TalpicC2S_Misc.TCA_GetFile;
import com.bravifen.model.protoBuf.TalpicC2S_Misc.TCQ_GetFile;
import com.bravifen.model.protoBuf.TalpicC2S_User.*;
import com.bravifen.model.protoBuf.TalpicModel.TM_Item_Info;
import com.bravifen.model.protoBuf.TalpicModel.TM_Message;
import com.bravifen.model.protoBuf.TalpicModel.TM_Payload;
import com.bravifen.model.protoBuf.TalpicModel.TM_User;
import com.bravifen.AppHost;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's TalpicClient against the stand-in server, in process. The client always dials port
 * 5233 (TalpicClient.port); the host comes from the "talpic.host" setting that Constant reads.
 */
@RunWith(RobolectricTestRunner.class)
public class TalpicClientTest {

	@BeforeClass
	public static void startServer() throws Exception {
		AppHost.server();
	}

	private static TalpicClient connect(int privilege) throws Exception {
		TalpicClient c = new TalpicClient(privilege);
		for (int i = 0; i < 200 && !c.isInited(); i++) {
			Thread.sleep(50);
		}
		assertTrue("stream opened", c.isInited());
		return c;
	}

	@SuppressWarnings("unchecked")
	private static <T> T ask(TalpicClient c, MessageLite request) throws Exception {
		return (T) c.doRequest(request);
	}

	private static TCQ_Login login(String email, String password) {
		return TCQ_Login.newBuilder().setFType(TCQ_Login.Type.Email).setFId(email).setFPassword(password).build();
	}

	/** Registers on a new main connection and takes a name; returns the user. */
	private static TM_User register(TalpicClient c, String name) throws Exception {
		TCA_Register r = ask(c, TCQ_Register.newBuilder().setFEmail(name + "@mail.test").setFPassword("pw").build());
		assertEquals(SUCCESS, r.getFCode());
		TCA_SetUserName n = ask(c, TCQ_SetUserName.newBuilder().setFAccount(name).setFScreenName(name).build());
		assertEquals(SUCCESS, n.getFCode());
		return r.getFUser();
	}

	@Test
	public void registerThenLoginAndWrongPassword() throws Exception {
		TalpicClient c = connect(7);
		assertEquals(0, ((TCA_Ping) ask(c, TCQ_Ping.newBuilder().build())).getFState());
		TM_User ann = register(c, "ann");
		assertEquals(7, ((TCA_Ping) ask(c, TCQ_Ping.newBuilder().build())).getFState());
		TCA_Register again = ask(c, TCQ_Register.newBuilder().setFEmail("ann@mail.test").setFPassword("x").build());
		assertEquals(KEY_DUPLICATE, again.getFCode());

		TalpicClient large = connect(3);
		TCA_Login ok = ask(large, login("ann@mail.test", "pw"));
		assertEquals(SUCCESS, ok.getFCode());
		assertEquals(ann.getFUid(), ok.getFUser().getFUid());
		assertEquals("ann", ok.getFUser().getFName());
		TCA_Login byName = ask(large, TCQ_Login.newBuilder().setFType(TCQ_Login.Type.Account).setFId("ann")
				.setFPassword("pw").build());
		assertEquals(SUCCESS, byName.getFCode());
		assertEquals(WRONG_PASSWORD, ((TCA_Login) ask(large, login("ann@mail.test", "bad"))).getFCode());
		assertEquals(USER_NOT_EXIST, ((TCA_Login) ask(large, login("nobody@mail.test", "pw"))).getFCode());
		c.stop();
		large.stop();
	}

	@Test
	public void itemWithPictureAndVoiceIsListedLikedCommentedAndServed() throws Exception {
		TalpicClient c = connect(7), other = connect(7), large = connect(3);
		TM_User bob = register(c, "bob");
		register(other, "cid");
		byte[] voice = { 1, 2, 3 }, picture = { 9, 8, 7, 6 };
		TCA_CreateItem created = ask(c, TCQ_CreateItem.newBuilder().setFTitle("sea").setFAuthorId(bob.getFUid())
				.addFTags(1).setFShareStatus(0)
				.addFFiles(TM_Payload.newBuilder().setFType(TM_Payload.Type.Audio).setFData(ByteString.copyFrom(voice)))
				.addFFiles(TM_Payload.newBuilder().setFType(TM_Payload.Type.Image).setFData(ByteString.copyFrom(picture)))
				.build());
		assertEquals(SUCCESS, created.getFCode());
		String id = created.getFItemId();
		assertEquals(2, created.getFFileIdCount());

		TCA_QueryItem newest = ask(other, TCQ_QueryItem.newBuilder()
				.setFSortType(TCQ_QueryItem.TCQ_QUERY_SORT_TYPE.TIME).setFLimit(20).build());
		TM_Item_Info first = newest.getFItems(0);
		assertEquals(id, first.getFItemId());
		assertEquals("bob", first.getFAuthorName());
		assertTrue(first.getFFiles(1).getFData().isEmpty());
		TCA_QueryItem byAuthor = ask(other, TCQ_QueryItem.newBuilder()
				.setFSortType(TCQ_QueryItem.TCQ_QUERY_SORT_TYPE.TIME).setFAuthor(bob.getFUid()).build());
		assertEquals(1, byAuthor.getFItemsCount());

		assertEquals(SUCCESS, ((TCA_LikeItem) ask(other, TCQ_LikeItem.newBuilder().setFItemId(id).build())).getFCode());
		assertEquals(KEY_DUPLICATE, ((TCA_LikeItem) ask(other, TCQ_LikeItem.newBuilder().setFItemId(id).build())).getFCode());
		TCA_CreateComment comment = ask(other, TCQ_CreateComment.newBuilder().setFItemId(id)
				.setFAuthorId(bob.getFUid()).setFText("nice").build());
		assertEquals(SUCCESS, comment.getFCode());
		TCA_QueryComment comments = ask(c, TCQ_QueryComment.newBuilder().setFItemId(id)
				.setFStartTime(System.currentTimeMillis() + 1000).setFLimit(20).build());
		assertEquals("nice", comments.getFComments(0).getFText());
		assertEquals("cid", comments.getFComments(0).getFAuthorName());
		TCA_GetItemById item = ask(c, TCQ_GetItemById.newBuilder().setFId(id).build());
		assertEquals(1, item.getFItem().getFPosCount());
		assertEquals(1, item.getFItem().getFCommCount());

		TCA_GetFile file = ask(large, TCQ_GetFile.newBuilder().setFId(created.getFFileId(1))
				.setFType(TCQ_GetFile.FileDataType.Original).build());
		assertArrayEquals(picture, file.getFData().toByteArray());
		c.stop();
		other.stop();
		large.stop();
	}

	@Test
	public void followListsFollowersAndFans() throws Exception {
		TalpicClient c = connect(7), other = connect(7);
		TM_User dan = register(c, "dan"), eve = register(other, "eve");
		TCA_AddFollowers add = ask(c, TCQ_AddFollowers.newBuilder().addFFollowerId(eve.getFUid()).build());
		assertEquals(SUCCESS, add.getFCode());

		TCA_GetUserFollowers followers = ask(c, TCQ_GetUserFollowers.newBuilder().setFUid(dan.getFUid()).setFCount(20).build());
		assertEquals(eve.getFUid(), followers.getFFollower(0).getFUid());
		assertTrue(followers.getFFollower(0).getFFollowDate() > 0);
		TCA_GetUserFans fans = ask(other, TCQ_GetUserFans.newBuilder().setFUid(eve.getFUid()).setFCount(20).build());
		assertEquals(dan.getFUid(), fans.getFFan(0).getFUid());
		TCA_GetUserInfos info = ask(c, TCQ_GetUserInfos.newBuilder().addFUid(eve.getFUid()).build());
		assertTrue(info.getFUser(0).getFFollowed());
		assertEquals(1, info.getFUser(0).getFFanCount());
		c.stop();
		other.stop();
	}

	@Test
	public void chatIsPushedToTheOtherConnectionOrKeptOffline() throws Exception {
		TalpicClient c = connect(7), other = connect(7);
		TM_User fay = register(c, "fay"), gus = register(other, "gus");
		final LinkedBlockingQueue<TM_Message> pushed = new LinkedBlockingQueue<TM_Message>();
		other.setNotifyReceiveListener(list -> pushed.addAll(list));
		TM_Message hello = TM_Message.newBuilder().setFFrom(fay.getFUid()).setFTo(gus.getFUid())
				.setFType(TM_Message.Type.Chat).setFDate(System.currentTimeMillis()).setFMessage("hello").build();

		TCA_SendChat sent = ask(c, TCQ_SendChat.newBuilder().setMessage(hello).build());
		assertEquals(SUCCESS, sent.getFCode());
		TM_Message got = pushed.poll(10, TimeUnit.SECONDS);
		assertNotNull("push received", got);
		assertEquals(sent.getFMid(), got.getFMid());
		assertEquals("fay", got.getFFromName());
		assertEquals("hello", got.getFMessage());

		ask(other, TCQ_Logout.newBuilder().build());
		ask(c, TCQ_SendChat.newBuilder().setMessage(hello).build());
		assertEquals(SUCCESS, ((TCA_Login) ask(other, login("gus@mail.test", "pw"))).getFCode());
		List<TM_Message> offline = ((TCA_GetOfflineMessage) ask(other, TCQ_GetOfflineMessage.newBuilder().build()))
				.getMessageList();
		assertEquals(1, offline.size());
		assertEquals("hello", offline.get(0).getFMessage());
		ask(other, TCQ_CleanOfflineMessage.newBuilder().build());
		assertEquals(0, ((TCA_GetOfflineMessage) ask(other, TCQ_GetOfflineMessage.newBuilder().build())).getMessageCount());
		assertTrue(pushed.isEmpty());
		c.stop();
		other.stop();
	}
}
