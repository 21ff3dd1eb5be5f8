/*
 * Defines the schema of the local SQLite store and fixes its file at a path under
 * FileUtils.APP_BASE_PATH. The constructor makes sure the db folder and an empty file exist, and
 * getDatabasePath returns that file whatever name is asked for. onCreate builds the two tables:
 * TABLE_TALPIC_DATA for keyed, typed blobs and TABLE_TALPIC_MESSAGE for message rows.
 */
package com.bravifen.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bravifen.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class DatabaseHelper extends TalpicSQLiteOpenHelper {
	
	private static String DATABASE_FOLDER = FileUtils.APP_BASE_PATH + "/db/";
	
	private static String DATABASE_NAME = "talpic.db";
	
	private static int DATABASE_VERSION = 1;
	
	private static String DATABASE_FILE = DATABASE_FOLDER + DATABASE_NAME;
	
	public static String TABLE_TALPIC_DATA = "TABLE_TALPIC_DATA";
	
	public static String TABLE_TALPIC_MESSAGE = "TABLE_TALPIC_MESSAGE";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// The folder has to exist before the file inside it can be created. An IOException from
		// creating the file is only printed, and construction goes on.
		File folder = new File(DATABASE_FOLDER);
		if (!folder.isDirectory()) {
			folder.mkdirs();
		}
		File f = new File(DATABASE_FILE);
		if (!f.isFile()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public String getDatabasePath(String name) {
		return DATABASE_FILE;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// _create_time has no default, so a row inserted without it holds NULL there.
		String TABLE_TALPIC_DATA_SQL = "CREATE TABLE " + TABLE_TALPIC_DATA
				+ " (_id INTEGER DEFAULT 1 NOT NULL PRIMARY KEY AUTOINCREMENT,_key TEXT,_type INTEGER,_data BLOB,_create_time LONG)";
		db.execSQL(TABLE_TALPIC_DATA_SQL);
		
		String TABLE_TALPIC_MESSAGE_SQL = "CREATE TABLE " + TABLE_TALPIC_MESSAGE
				
				+ " (_id INTEGER DEFAULT 1 NOT NULL PRIMARY KEY AUTOINCREMENT"
				+ ",_mid TEXT"
				+ ", _type INTEGER"
				+ ", _from LONG"
				+ ", _to LONG"
				+ ", _from_name TEXT"
				+ ", _to_name TEXT"
				+ ", _message TEXT"
				+ ", _note TEXT"
				+ ", _attach_id TEXT"
				+ ", _attach_type INTEGER"
				+ ", _date LONG"
				+ ", _state INTEGER"
				+ ", _key TEXT"
				+ ", _msg_type INTEGER"
				+ ", _tm_item_info BLOB"
				+ ")";
		
		db.execSQL(TABLE_TALPIC_MESSAGE_SQL);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
