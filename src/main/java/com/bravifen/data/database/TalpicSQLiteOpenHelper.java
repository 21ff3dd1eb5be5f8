package com.bravifen.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

/**
 * Like SQLiteOpenHelper, but the database file is wherever getDatabasePath(name) says, so a
 * subclass can keep it outside the app's private folder. Nothing is opened in the constructor.
 * The DAOs close the database after every call, so each get...Database reopens a closed one.
 */
public abstract class TalpicSQLiteOpenHelper {

	private final Context mContext;
	private final String mName;
	private final CursorFactory mFactory;
	private final int mNewVersion;

	private SQLiteDatabase mDatabase = null;

	public TalpicSQLiteOpenHelper(Context context, String name,
			CursorFactory factory, int version) {
		if (version < 1) {
			throw new IllegalArgumentException("Version must be >= 1, was " + version);
		}
		mContext = context;
		mName = name;
		mFactory = factory;
		mNewVersion = version;
	}

	/**
	 * Full path of the database file for name.
	 */
	public String getDatabasePath(String name) {
		return mContext.getDatabasePath(name).getPath();
	}

	/**
	 * Opens (or reuses while still open) the database and creates or upgrades it when its
	 * user_version is below the helper's version. A new or empty file has version 0. Helpers of
	 * one file (one a DAO) would both create it at once, so the class is the lock.
	 */
	public SQLiteDatabase getWritableDatabase() {
		synchronized (TalpicSQLiteOpenHelper.class) {
			return open();
		}
	}

	private SQLiteDatabase open() {
		if (mDatabase != null && mDatabase.isOpen()) {
			return mDatabase;
		}
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(mName), mFactory);
		try {
			int version = db.getVersion();
			if (version != mNewVersion) {
				db.beginTransaction();
				try {
					if (version == 0) {
						onCreate(db);
					} else {
						onUpgrade(db, version, mNewVersion);
					}
					db.setVersion(mNewVersion);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		} catch (RuntimeException e) {
			db.close();
			throw e;
		}
		mDatabase = db;
		return db;
	}

	/**
	 * The same read-write database: callers only read through it.
	 */
	public SQLiteDatabase getReadableDatabase() {
		return getWritableDatabase();
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
