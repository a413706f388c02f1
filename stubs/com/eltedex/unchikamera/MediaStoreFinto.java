package com.eltedex.unchikamera;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * STAND-IN for Android's media store (Robolectric's own refuses _data and names the bucket after
 * the first folder). Registered for MediaStore.AUTHORITY by Start and the tests, it keeps the
 * images in SQLite: insert keeps _data, names the bucket after the folder holding the file and
 * sets date_added when absent; query takes selection and order as given; delete removes the rows
 * and their files.
 */
public class MediaStoreFinto extends ContentProvider {

	private SQLiteOpenHelper db;

	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), "media_finto.db", null, 1) {
			public void onCreate(SQLiteDatabase d) {
				d.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
						+ " description TEXT, mime_type TEXT, date_added INTEGER, bucket_display_name TEXT)");
			}

			public void onUpgrade(SQLiteDatabase d, int vecchia, int nuova) {
			}
		};
		return true;
	}

	public Uri insert(Uri uri, ContentValues values) {
		values = new ContentValues(values);
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				new File(values.getAsString(MediaStore.Images.Media.DATA)).getParentFile().getName());
		if (!values.containsKey(MediaStore.Images.Media.DATE_ADDED))
			values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
		return ContentUris.withAppendedId(uri, db.getWritableDatabase().insert("images", null, values));
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		return db.getReadableDatabase().query("images", projection, selection, args, null, null, order);
	}

	public int delete(Uri uri, String selection, String[] args) {
		Cursor c = query(uri, new String[] { MediaStore.Images.Media.DATA }, selection, args, null);
		while (c.moveToNext()) new File(c.getString(0)).delete();
		c.close();
		return db.getWritableDatabase().delete("images", selection, args);
	}

	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException("not called by the app");
	}

	public String getType(Uri uri) {
		return null;
	}
}
