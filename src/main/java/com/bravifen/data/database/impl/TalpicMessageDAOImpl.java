package com.bravifen.data.database.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravifen.data.database.DatabaseHelper;
import com.bravifen.data.database.TalpicSQLiteOpenHelper;
import com.bravifen.data.database.inter.TalpicMessageDAO;
import com.bravifen.model.TalpicMessage;
import com.bravifen.model.protoBuf.TalpicModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes TABLE_TALPIC_MESSAGE. Chat messages are msgType 10 rows keyed "me,other";
 * each conversation also has one msgType 11 row with its last message and unread count; notices
 * are msgType 12 rows keyed "me". Like TalpicDataDAOImpl, every public call is synchronized on
 * the one shared instance and opens and closes the database itself.
 */
public class TalpicMessageDAOImpl implements TalpicMessageDAO {

	private static final int MSG_TYPE_CHAT = 10;
	private static final int MSG_TYPE_LAST_CHAT = 11;
	private static final int MSG_TYPE_NOTICE = 12;
	private static final int PAGE_SIZE = 20;
	private static final String ORDER_NEWEST_FIRST = "_date DESC, _id DESC";

	private TalpicSQLiteOpenHelper mOpenHelper = null;

	private static TalpicMessageDAO messageDAOImpl = null;

	/**
	 * The first caller's context builds the helper; contexts passed later are ignored.
	 */
	public static synchronized TalpicMessageDAO getInstance(Context context) {
		if (messageDAOImpl == null) {
			messageDAOImpl = new TalpicMessageDAOImpl(context);
		}
		return messageDAOImpl;
	}

	private TalpicMessageDAOImpl(Context context) {
		mOpenHelper = new DatabaseHelper(context);
	}

	/**
	 * Saves a chat message of userId's as a msgType 10 row with state = flag (1 unread, 0 seen)
	 * under the key "userId,other", and makes it the conversation's msgType 11 row, whose state
	 * grows by flag. The message gets the key, msgType 10, the state and the new row id, which
	 * is returned (-1 on failure).
	 */
	public synchronized long saveChat(long userId, TalpicMessage msg, int flag) {
		long other = msg.getFrom() == userId ? msg.getTo() : msg.getFrom();
		String key = userId + "," + other;
		msg.setKeyId(key);
		msg.setMsgType(MSG_TYPE_CHAT);
		msg.setState(flag);

		long id = -1;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mOpenHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				ContentValues values = toValues(msg);
				id = db.insert(DatabaseHelper.TABLE_TALPIC_MESSAGE, null, values);

				String[] args = new String[] { key, String.valueOf(MSG_TYPE_LAST_CHAT) };
				cursor = db.query(DatabaseHelper.TABLE_TALPIC_MESSAGE, new String[] { "_id", "_state" },
						"_key = ? and _msg_type = ?", args, null, null, null);
				values.put("_msg_type", MSG_TYPE_LAST_CHAT);
				if (cursor.moveToFirst()) {
					values.put("_state", cursor.getInt(1) + flag);
					db.update(DatabaseHelper.TABLE_TALPIC_MESSAGE, values, "_id = ?",
							new String[] { String.valueOf(cursor.getLong(0)) });
				} else {
					db.insert(DatabaseHelper.TABLE_TALPIC_MESSAGE, null, values);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			msg.setLocalId(id);
		} catch (Exception e) {
			id = -1;
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return id;
	}

	/**
	 * Inserts the message as it is under key; the message gets the new row id, which is returned
	 * (-1 on failure).
	 */
	@Override
	public synchronized long saveMessage(String key, TalpicMessage msg) {
		msg.setKeyId(key);
		long id = -1;
		SQLiteDatabase db = null;
		try {
			db = mOpenHelper.getWritableDatabase();
			id = db.insert(DatabaseHelper.TABLE_TALPIC_MESSAGE, null, toValues(msg));
			msg.setLocalId(id);
		} catch (Exception e) {
			id = -1;
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return id;
	}

	/**
	 * The conversations of userId, newest first. offset rows are skipped and at most limit rows
	 * returned (null: from the start, 20 rows).
	 */
	@Override
	public synchronized List<TalpicMessage> getLastChat(String userId, Integer offset, Integer limit) {
		return query("_key like ? and _msg_type = ?",
				new String[] { userId + ",%", String.valueOf(MSG_TYPE_LAST_CHAT) },
				ORDER_NEWEST_FIRST, getLimit(offset, limit));
	}

	/**
	 * The rows under key of one msgType (all types when null), newest first, paged like
	 * getLastChat. groupMsgId is not stored and is ignored.
	 */
	@Override
	public synchronized List<TalpicMessage> getMessages(String key, Integer msgType,
			Integer groupMsgId, Integer offset, Integer limit) {
		if (msgType == null) {
			return query("_key = ?", new String[] { key }, ORDER_NEWEST_FIRST, getLimit(offset, limit));
		}
		return query("_key = ? and _msg_type = ?", new String[] { key, String.valueOf(msgType) },
				ORDER_NEWEST_FIRST, getLimit(offset, limit));
	}

	@Override
	public synchronized int deleteMessageByMid(String mid) {
		return delete("_mid = ?", new String[] { mid });
	}

	@Override
	public synchronized int deleteMessageByLocalId(long localId) {
		return delete("_id = ?", new String[] { String.valueOf(localId) });
	}

	/**
	 * Marks read the msgType rows of the conversation between userId and friendId.
	 */
	@Override
	public synchronized void clearLastChatState(long userId, long friendId, int msgType) {
		clearState("_key = ? and _msg_type = ?",
				new String[] { userId + "," + friendId, String.valueOf(msgType) });
	}

	@Override
	public synchronized void clearMessageState(long localId) {
		clearState("_id = ?", new String[] { String.valueOf(localId) });
	}

	/**
	 * Unread notices of userId.
	 */
	@Override
	public synchronized int getNoReadNoticeCount(long userId) {
		return count("_key = ? and _msg_type = ? and _state <> 0",
				new String[] { String.valueOf(userId), String.valueOf(MSG_TYPE_NOTICE) });
	}

	/**
	 * Unread chat messages (not conversations) of userId.
	 */
	@Override
	public synchronized int getNoReadMessageCount(long userId) {
		return count("_key like ? and _msg_type = ? and _state <> 0",
				new String[] { userId + ",%", String.valueOf(MSG_TYPE_CHAT) });
	}

	@Override
	public final synchronized int delete(String whereClause, String[] whereArgs) {
		int result = 0;
		SQLiteDatabase db = null;
		try {
			db = mOpenHelper.getWritableDatabase();
			result = db.delete(DatabaseHelper.TABLE_TALPIC_MESSAGE, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return result;
	}

	@Override
	public final synchronized TalpicMessage getData(String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy) {
		List<TalpicMessage> list = getDataList(columns, selection, selectionArgs, groupBy, having, orderBy);
		return list == null ? null : list.get(0);
	}

	/**
	 * Null when nothing matches. columns must include every column that is read, e.g. "*".
	 */
	@Override
	public final synchronized List<TalpicMessage> getDataList(String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		List<TalpicMessage> list = null;
		try {
			db = mOpenHelper.getReadableDatabase();
			cursor = db.query(DatabaseHelper.TABLE_TALPIC_MESSAGE, columns, selection,
					selectionArgs, groupBy, having, orderBy);
			int count = cursor.getCount();
			if (count > 0) {
				list = new ArrayList<TalpicMessage>(count);
				while (cursor.moveToNext()) {
					list.add(readMessage(cursor));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return list;
	}

	/**
	 * An empty list when nothing matches (the callers then show their "no data" tip), null when
	 * the query fails (they leave the page as it was).
	 */
	private List<TalpicMessage> query(String selection, String[] selectionArgs, String orderBy, String limit) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		List<TalpicMessage> list = null;
		try {
			db = mOpenHelper.getReadableDatabase();
			cursor = db.query(DatabaseHelper.TABLE_TALPIC_MESSAGE, null, selection,
					selectionArgs, null, null, orderBy, limit);
			List<TalpicMessage> rows = new ArrayList<TalpicMessage>(cursor.getCount());
			while (cursor.moveToNext()) {
				rows.add(readMessage(cursor));
			}
			list = rows;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return list;
	}

	private void clearState(String whereClause, String[] whereArgs) {
		SQLiteDatabase db = null;
		try {
			db = mOpenHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("_state", 0);
			db.update(DatabaseHelper.TABLE_TALPIC_MESSAGE, values, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	private int count(String selection, String[] selectionArgs) {
		int result = 0;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mOpenHelper.getReadableDatabase();
			cursor = db.query(DatabaseHelper.TABLE_TALPIC_MESSAGE, new String[] { "count(*)" },
					selection, selectionArgs, null, null, null);
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return result;
	}

	/**
	 * "offset,limit" for SQLite's LIMIT clause, built from numbers only.
	 */
	private static String getLimit(Integer offset, Integer limit) {
		int start = offset == null || offset < 0 ? 0 : offset;
		int size = limit == null || limit <= 0 ? PAGE_SIZE : limit;
		return start + "," + size;
	}

	private static ContentValues toValues(TalpicMessage msg) {
		ContentValues values = new ContentValues();
		values.put("_mid", msg.getMid());
		values.put("_type", msg.getType());
		values.put("_from", msg.getFrom());
		values.put("_to", msg.getTo());
		values.put("_from_name", msg.getFromName());
		values.put("_to_name", msg.getToName());
		values.put("_message", msg.getMessage());
		values.put("_attach_id", msg.getAttachId());
		values.put("_attach_type", msg.getAttachType());
		values.put("_date", msg.getDate());
		values.put("_state", msg.getState());
		values.put("_key", msg.getKeyId());
		values.put("_msg_type", msg.getMsgType());
		TalpicModel.TM_Item_Info itemInfo = msg.getTM_Item_Info();
		values.put("_tm_item_info", itemInfo == null ? null : itemInfo.toByteArray());
		return values;
	}

	private static TalpicMessage readMessage(Cursor cursor) throws Exception {
		TalpicMessage msg = new TalpicMessage();
		msg.setLocalId(cursor.getLong(cursor.getColumnIndex("_id")));
		msg.setMid(cursor.getString(cursor.getColumnIndex("_mid")));
		msg.setType(cursor.getInt(cursor.getColumnIndex("_type")));
		msg.setFrom(cursor.getLong(cursor.getColumnIndex("_from")));
		msg.setTo(cursor.getLong(cursor.getColumnIndex("_to")));
		msg.setFromName(cursor.getString(cursor.getColumnIndex("_from_name")));
		msg.setToName(cursor.getString(cursor.getColumnIndex("_to_name")));
		msg.setMessage(cursor.getString(cursor.getColumnIndex("_message")));
		msg.setAttachId(cursor.getString(cursor.getColumnIndex("_attach_id")));
		msg.setAttachType(cursor.getInt(cursor.getColumnIndex("_attach_type")));
		msg.setDate(cursor.getLong(cursor.getColumnIndex("_date")));
		msg.setState(cursor.getInt(cursor.getColumnIndex("_state")));
		msg.setKeyId(cursor.getString(cursor.getColumnIndex("_key")));
		msg.setMsgType(cursor.getInt(cursor.getColumnIndex("_msg_type")));
		byte[] itemInfo = cursor.getBlob(cursor.getColumnIndex("_tm_item_info"));
		if (itemInfo != null) {
			msg.setTM_Item_Info(TalpicModel.TM_Item_Info.parseFrom(itemInfo));
		}
		return msg;
	}
}
