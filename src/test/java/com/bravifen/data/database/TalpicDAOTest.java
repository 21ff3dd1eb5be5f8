/*
 * Exercises the message DAO and the data DAO on the app's database, which setUp clears before each
 * test after making sure its folder exists. Chats and notices are saved and read back by key and
 * type, along with their unread states and counts. Cached data is written, replaced, listed and
 * deleted by key and type.
 */
package com.bravifen.data.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bravifen.base.Global;
import com.bravifen.data.database.impl.TalpicDataDAOImpl;
import com.bravifen.data.database.impl.TalpicMessageDAOImpl;
import com.bravifen.data.database.inter.TalpicDataDAO;
import com.bravifen.model.TalpicData;
import com.bravifen.model.TalpicMessage;
import com.bravifen.model.protoBuf.TalpicModel.TM_Item_Info;
import com.bravifen.model.protoBuf.TalpicModel.TM_Message;
import com.bravifen.model.protoBuf.TalpicModel.TM_Payload;
import com.bravifen.util.FileUtils;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Both DAOs on one database file, as the app keeps it under FileUtils.APP_BASE_PATH/db. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TalpicDAOTest {
	private TalpicMessageDAOImpl messages;
	private TalpicDataDAO data;

	@Before
	public void setUp() {
		// BASE_PATH is filled only when empty, so the database folder lands under the temp
		// directory.
		if (Global.BASE_PATH.isEmpty()) {
			Global.BASE_PATH = System.getProperty("java.io.tmpdir") + "/talpic-dao-test";
		}
		// The db folder must exist before the DAOs open their database file.
		new File(FileUtils.APP_BASE_PATH, "db").mkdirs();
		messages = (TalpicMessageDAOImpl) TalpicMessageDAOImpl.getInstance(RuntimeEnvironment.getApplication());
		data = TalpicDataDAOImpl.getInstance(RuntimeEnvironment.getApplication());
		// getInstance may return the same objects across tests, so every row is deleted first by
		// passing a null selection and null arguments.
		messages.delete(null, null);
		data.delete(null, null);
	}

	/**
	 * The message id is built from the date, so each chat in a test needs its own date.
	 */
	private static TalpicMessage chat(long from, long to, long date, String text) {
		TalpicMessage m = TalpicMessage.cloneFrom(TM_Message.newBuilder().setFType(TM_Message.Type.Chat)
				.setFMid("m" + date).setFFrom(from).setFTo(to).setFDate(date).setFMessage(text).build());
		m.setKeyId("7"); // received chats arrive keyed by the user alone; saveChat re-keys them
		return m;
	}

	@Test
	public void chatsMakeConversationsWithUnreadCountsUntilReadOrDeleted() {
		// The last argument is the state stored: 1 for the two received chats and 0 for the one
		// user 7 sent.
		long a = messages.saveChat(7, chat(42, 7, 1000, "a"), 1);
		messages.saveChat(7, chat(7, 42, 2000, "b"), 0);
		messages.saveChat(7, chat(99, 7, 3000, "c"), 1);

		// Conversations are keyed as "user,peer", so 7's talk with 42 holds a and b, with b, the
		// newer, first.
		List<TalpicMessage> talk = messages.getMessages("7,42", 10, null, null, null);
		assertEquals(2, talk.size());
		assertEquals("b", talk.get(0).getMessage());
		assertEquals(a, talk.get(1).getLocalId());
		assertEquals(1, talk.get(1).getState());

		// getLastChat gives one row per conversation, newest first: 99's at 3000 comes before 42's
		// at 2000.
		List<TalpicMessage> last = messages.getLastChat("7", null, null);
		assertEquals(2, last.size());
		assertEquals("7,99", last.get(0).getKeyId());
		assertEquals("b", last.get(1).getMessage());
		assertEquals(1, last.get(1).getState()); // 1 unread + 0 for the sent one
		assertEquals(2, messages.getNoReadMessageCount(7));

		// Chats are stored with message type 11, as the delete below shows. So the call with 11
		// clears 42's unread chat, and the count falls from 2 to 1.
		messages.clearLastChatState(7, 42, 10);
		messages.clearLastChatState(7, 42, 11);
		assertEquals(1, messages.getNoReadMessageCount(7));
		assertEquals(0, messages.getLastChat("7", 1, 1).get(0).getState());

		// Deleting by local id returns the number of rows removed, which is 0 the second time.
		assertEquals(1, messages.deleteMessageByLocalId(a));
		assertEquals(0, messages.deleteMessageByLocalId(a));
		// Removing b, the conversation's only remaining chat, leaves just 99's conversation.
		messages.delete("_key = ? and _msg_type = ?", new String[] { "7,42", "11" });
		assertEquals(1, messages.getLastChat("7", null, null).size());
		assertTrue(messages.getLastChat("8", null, null).isEmpty());
	}

	@Test
	public void noticesPageByTwentyNewestFirstAndKeepTheirItem() {
		// Creates 25 comment notices dated 0 to 24, each with an audio attachment and its own
		// item.
		for (int i = 0; i < 25; i++) {
			TM_Message.Builder b = TM_Message.newBuilder().setFType(TM_Message.Type.Comment).setFMid("n" + i)
					.setFFrom(42).setFTo(7).setFDate(i).setFMessage("nice")
					.setFAttach(TM_Payload.newBuilder().setFType(TM_Payload.Type.Audio).setFFid("f" + i))
					.setFItem(TM_Item_Info.newBuilder().setFItemId("item" + i));
			TalpicMessage notice = TalpicMessage.cloneFrom(b.build());
			// A Comment notice is stored as message type 12.
			assertEquals(12, notice.getMsgType());
			notice.setState(1);
			messages.saveMessage("7", notice);
		}
		// A page holds 20 rows, newest first. The call below with 20 and 20 returns the 5 rows
		// that remain.
		List<TalpicMessage> page = messages.getMessages("7", 12, null, null, null);
		assertEquals(20, page.size());
		TalpicMessage newest = page.get(0);
		assertEquals(24, newest.getDate());
		assertEquals(2, newest.getType());
		assertEquals(2, newest.getAttachType());
		assertEquals("f24", newest.getAttachId());
		assertEquals("item24", newest.getTM_Item_Info().getFItemId());
		assertEquals(5, messages.getMessages("7", 12, null, 20, 20).size());

		// All 25 notices were saved unread. Clearing one by local id leaves 24, and notices do not
		// add to the unread message count.
		assertEquals(25, messages.getNoReadNoticeCount(7));
		messages.clearMessageState(newest.getLocalId());
		assertEquals(24, messages.getNoReadNoticeCount(7));
		assertEquals(0, messages.getNoReadMessageCount(7));
	}

	@Test
	public void dataCacheUpsertsByKeyAndTypeAndListsNewestFirst() {
		// updateData returns the row id and replaces the row for the same key and type, so the
		// second call gives the same id.
		long id = data.updateData("pic1", 6, new byte[] { 1 }, 100L);
		assertEquals(id, data.updateData("pic1", 6, new byte[] { 2 }, 300L));
		data.saveData("pic2", 6, new byte[] { 3 }, 200L);
		// pic1 with type 7 is a separate row from pic1 with type 6.
		data.saveData("pic1", 7, new byte[] { 4 }, 50L);

		assertArrayEquals(new byte[] { 2 }, data.getData("pic1", 6).getData());
		// Listing type 6 gives pic1 at 300 before pic2 at 200, newest first.
		List<TalpicData> middles = data.getDataList(6);
		assertEquals(2, middles.size());
		assertEquals("pic1", middles.get(0).getKey());
		assertEquals(300L, middles.get(0).getCreateTime());
		assertEquals(6, data.getData(6).getType());
		assertTrue(data.hasData("pic1", 7));

		assertTrue(data.deleteData("pic1", 7));
		assertFalse(data.hasData("pic1", 7));
		assertNull(data.getData("pic1", 7));
		// After the delete, only pic1's type 6 row remains under that key.
		assertEquals(1, data.getDataList("pic1").size());
	}
}
