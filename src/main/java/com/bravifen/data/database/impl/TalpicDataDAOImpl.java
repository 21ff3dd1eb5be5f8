/*
 * Stores and reads keyed, typed binary records in TABLE_TALPIC_DATA through one shared instance.
 * Each instance method is synchronized on that instance, so calls never overlap. Each method that
 * touches the database opens it, runs one statement and closes it in finally, so no connection is
 * held between calls. The key and type wrappers check their arguments, treating type 0 as missing,
 * then delegate to the generic delete, getData and getDataList, which build TalpicData objects
 * from cursor rows. Database exceptions are printed and turned into results such as -1, 0, false
 * or null.
 */
package com.bravifen.data.database.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravifen.data.database.DatabaseHelper;
import com.bravifen.data.database.TalpicSQLiteOpenHelper;
import com.bravifen.data.database.inter.TalpicDataDAO;
import com.bravifen.exception.TalpicRuntimeException;
import com.bravifen.model.TalpicData;
import com.bravifen.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class TalpicDataDAOImpl implements TalpicDataDAO {
	
	private TalpicSQLiteOpenHelper mOpenHelper = null;
	
	private static TalpicDataDAO dataDAOImpl = null;
	
	/**
	 * The context from the first call builds the helper; contexts passed on later calls are
	 * ignored.
	 */
	public static synchronized TalpicDataDAO getInstance(Context context) {
		if(dataDAOImpl == null) {
			dataDAOImpl = new TalpicDataDAOImpl(context);
		}
		return dataDAOImpl;
	}
	
	private TalpicDataDAOImpl(Context context) {
		mOpenHelper = new DatabaseHelper(context);
	}
	
	@Override
	public synchronized long saveData(String key, int type, byte[] data, Long createDate) {
		// Type 0 counts as missing. Returns the new row id from insert, or -1 when an exception is
		// caught. A null createDate leaves _create_time NULL.
		if(StringUtils.isEmpty(key) || type == 0) {
			throw new TalpicRuntimeException("key or type is empty");
		}
		
		long id = 0;
		SQLiteDatabase db = null;
		
		try {
			db = mOpenHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("_key", key);
			values.put("_type", type);
			values.put("_data", data);
			if(createDate != null) {
				values.put("_create_time", createDate);
			}
			id = db.insert(DatabaseHelper.TABLE_TALPIC_DATA, null, values);
		} catch (Exception e) {
			id = -1;
			e.printStackTrace();
		} finally {
			if(db != null) {
				db.close();
			}
		}
		return id;
	}

	@Override
	public synchronized long updateData(String key, int type, byte[] data, Long createDate) {
		if(StringUtils.isEmpty(key) || type == 0) {
			throw new TalpicRuntimeException("key or type is empty");
		}
		// Acts as an upsert on the (key, type) pair: getData finds the first matching row, and
		// only that row is updated, by its _id. With no match, the record is inserted through
		// saveData and that id is returned. The nested synchronized calls reenter the same lock,
		// and getData closes its database before this method opens one.
		TalpicData talpicData = getData(key, type);
		long rtn = 0;
		if(talpicData != null) {
			rtn = talpicData.getId();
			SQLiteDatabase db = null;
			try {
				db = mOpenHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("_key", key);
				values.put("_type", type);
				values.put("_data", data);
				if(createDate != null) {
					values.put("_create_time", createDate);
				}
				// The found row's id is returned unless this update throws, which gives -1.
				db.update(DatabaseHelper.TABLE_TALPIC_DATA, values, "_id = ?", new String[]{String.valueOf(rtn)});
			} catch (Exception e) {
				rtn = -1;
				e.printStackTrace();
			} finally {
				if(db != null) {
					db.close();
				}
			}
		} else {
			rtn = saveData(key, type, data, createDate);
		}
		return rtn;
	}
	
	@Override
	public synchronized int updateDataByLocalId(TalpicData data) {
		// Overwrites every column of the row whose _id matches, _create_time included. Returns the
		// number of rows changed, which stays 0 if an exception is caught.
		long id = data.getId();
		if(id <= 0) throw new TalpicRuntimeException("id is empty");
		int rtn = 0;
		SQLiteDatabase db = null;
		try {
			db = mOpenHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("_key", data.getKey());
			values.put("_type", data.getType());
			values.put("_data", data.getData());
			values.put("_create_time", data.getCreateTime());
			rtn =  db.update(DatabaseHelper.TABLE_TALPIC_DATA, values, "_id = ?", new String[]{String.valueOf(id)});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(db != null) {
				db.close();
			}
		}
		return rtn;
	}

	@Override
	public synchronized boolean deleteData(int type) {
		if(type == 0) {
			throw new TalpicRuntimeException("key or type is empty");
		}
		// delete yields 0 on a caught exception, so false means either that no row matched or that
		// the delete failed.
		return delete("_type = ?", new String[]{String.valueOf(type)}) <= 0 ? false : true;
	}

	@Override
	public synchronized boolean deleteData(String key) {
		if(StringUtils.isEmpty(key)) {
			throw new TalpicRuntimeException("key or type is empty");
		}
		return delete("_key = ?", new String[]{key}) <= 0 ? false : true;
	}

	@Override
	public synchronized boolean deleteData(String key, int type) {
		if(StringUtils.isEmpty(key) || type == 0) {
			throw new TalpicRuntimeException("key or type is empty");
		}
		// Removes every row matching both key and type, not just the first.
		return delete("_key = ? and _type = ?", new String[]{key, String.valueOf(type)}) <= 0 ? false : true;
	}

	@Override
	public synchronized List<TalpicData> getDataList(int type) {
		if(type == 0) {
			throw new TalpicRuntimeException("key or type is empty");
		}
		// The _create_time DESC order puts the newest rows first. The result is null, not an empty
		// list, when nothing matches.
		return getDataList(new String[]{ "*" }, " _type = ?", new String[]{String.valueOf(type)}, null, null, "_create_time DESC");
	}

	@Override
	public synchronized List<TalpicData> getDataList(String key) {
		if(StringUtils.isEmpty(key)) {
			throw new TalpicRuntimeException("key or type is empty");
		}
		return getDataList(new String[]{ "*" }, "_key = ?", new String[]{key}, null, null, "_create_time DESC");
	}

	@Override
	public synchronized List<TalpicData> getDataList(String key, int type) {
		if(type == 0 || StringUtils.isEmpty(key)) {
			throw new TalpicRuntimeException("key or type is empty");
		}
		return getDataList(new String[]{ "*" }, "_key = ? and _type = ?", new String[]{key, String.valueOf(type)}, null, null, "_create_time DESC");
	}

	@Override
	public synchronized TalpicData getData(int type) {
		if(type == 0) {
			throw new TalpicRuntimeException("key or type is empty");
		}
		// With no ORDER BY, whichever matching row the query yields first is returned; the result
		// is null when none match.
		return getData(new String[]{ "*" }, "_type = ?", new String[]{String.valueOf(type)}, null, null, null);
	}

	@Override
	public synchronized TalpicData getData(String key) {
		if(StringUtils.isEmpty(key)) {
			throw new TalpicRuntimeException("key or type is empty");
		}
		return getData(new String[]{ "*" }, "_key = ?", new String[]{key}, null, null, null);
	}

	@Override
	public synchronized TalpicData getData(String key, int type) {
		// Throws only when type is 0 and key is empty together; either one alone goes on to the
		// query.
		if(type == 0 && StringUtils.isEmpty(key)) {
			throw new TalpicRuntimeException("key or type is empty");
		}
		return getData(new String[]{ "*" }, "_key = ? and _type = ?", new String[]{key, String.valueOf(type)}, null, null, null);
	}

	@Override
	public synchronized boolean hasData(String key, int type) {
		if(type == 0 && StringUtils.isEmpty(key)) {
			throw new TalpicRuntimeException("key or type is empty");
		}
		
		boolean result = false;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mOpenHelper.getReadableDatabase();
			cursor = db.query(DatabaseHelper.TABLE_TALPIC_DATA, new String[]{"_id"}, "_key = ? and _type = ?", new String[]{key, String.valueOf(type)}, null, null, null);
			// Gives true only when a matching row is found and its _id is positive; a caught
			// exception leaves false.
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				long rtn = cursor.getLong(cursor.getColumnIndex("_id"));
				if(rtn > 0) {
					result = true;
				} else {
					result = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			if(db != null) {
				db.close();
			}
		}
		return result;
	}

	@Override
	public final synchronized int delete(String whereClause,
			String[] whereArgs) {
		// Shared by the deleteData wrappers. Returns the count from SQLiteDatabase.delete, or 0
		// when an exception is caught.
		int result = 0;
		SQLiteDatabase db = null;
		try {
			db = mOpenHelper.getWritableDatabase();
			result = db.delete(DatabaseHelper.TABLE_TALPIC_DATA,
							whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(db != null) {
				db.close();
			}
		}
		return result;
	}	


	@Override
	public final synchronized List<TalpicData> getDataList(String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		// Stays null when no rows match, so callers must check for null rather than for an empty
		// list.
		List<TalpicData> list = null;
		try {
			db = mOpenHelper.getReadableDatabase();
			cursor = db.query(DatabaseHelper.TABLE_TALPIC_DATA, columns, selection,
					selectionArgs, groupBy, having, orderBy);
			int count = cursor.getCount();
			if (count > 0) {
				list = new ArrayList<TalpicData>(count);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					// Each row is read by column name, so columns must include _id, _key, _type,
					// _create_time and _data, as the "*" passed by the wrappers does.
					TalpicData data = new TalpicData();
					data.setId(cursor.getLong(cursor.getColumnIndex("_id")));
					data.setKey(cursor.getString(cursor.getColumnIndex("_key")));
					data.setType(cursor.getInt(cursor.getColumnIndex("_type")));
					data.setCreateTime(cursor.getLong(cursor.getColumnIndex("_create_time")));
					data.setData(cursor.getBlob(cursor.getColumnIndex("_data")));
					list.add(data);
					cursor.moveToNext();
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

	@Override
	public final synchronized TalpicData getData(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		TalpicData data = null;
		try {
			db = mOpenHelper.getReadableDatabase();
			cursor = db.query(DatabaseHelper.TABLE_TALPIC_DATA, columns, selection,
					selectionArgs, groupBy, having, orderBy);
			// Only the first row is read, even when several match.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				data = new TalpicData();
				data.setId(cursor.getLong(cursor.getColumnIndex("_id")));
				data.setKey(cursor.getString(cursor.getColumnIndex("_key")));
				data.setType(cursor.getInt(cursor.getColumnIndex("_type")));
				data.setCreateTime(cursor.getLong(cursor.getColumnIndex("_create_time")));
				data.setData(cursor.getBlob(cursor.getColumnIndex("_data")));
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
		return data;
	}
	
}
