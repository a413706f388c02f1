package com.eltedex.unchikamera;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

/**
 * Le foto di UnchiCamera nel media store, dalla più nuova, nel cursore statico c che la gallery
 * e il suo adapter leggono.
 */
public class MediaContentProviderHelper {

	static Cursor c;

	public MediaContentProviderHelper(ContentResolver cr) {
		c = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				"bucket_display_name=?", new String[] { IOperazioni.folderName }, "date_added DESC");
	}

	boolean controllaSeCiSonoZeroFoto(ContentResolver cr) {
		return c.getCount() == 0;
	}

	static boolean muoviIlCursoreAllaPosizione(int position) {
		return c.moveToPosition(position);
	}

	/** Il path della foto, o null se in quella posizione non c'è nessuna foto. */
	static String prendiIlPathDellaFotoInPosizione(int position) {
		if (!muoviIlCursoreAllaPosizione(position)) return null;
		return c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
	}

	/** Cancella la riga del media store, che cancella anche il file. */
	static boolean cancellaFotoAllaPosizione(ContentResolver cr, int position) {
		if (!muoviIlCursoreAllaPosizione(position)) return false;
		String id = c.getString(c.getColumnIndex(MediaStore.Images.Media._ID));
		return cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?", new String[] { id }) > 0;
	}
}
