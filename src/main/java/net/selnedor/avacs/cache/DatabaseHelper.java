/*
 * SQLiteOpenHelper calls onCreate only when the database does not exist yet, so the md5objects
 * table is made once; onUpgrade stays empty because the version is always 1.
 */
package net.selnedor.avacs.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the object cache's database and creates its md5objects table.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context) {
		super(context, ObjectCache.databaseName, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE md5objects (_id INTEGER PRIMARY KEY AUTOINCREMENT, md5 TEXT, "
				+ "cacheTime INTEGER, type INTEGER, parameter1 TEXT, parameter2 TEXT, dataSize INTEGER, body BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
