/*
 * Holds the chosen stamp in two statics shared by the picker, the live view and the photo path. A
 * captured JPEG goes through startProcess: it is decoded, then rotated and stamped by timbra. It
 * is written at quality 90 under a timestamp name in IOperazioni.unchiCameraFolderPath(), then
 * registered through the content resolver. Preview frames go through miniLivePreview, which turns
 * NV21 into a quarter-size ARGB bitmap before the same timbra. Both paths can draw
 * stampinoLivePreview, so settaStampino must run first.
 */
package com.eltedex.unchikamera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

/**
 * Mette lo stampino sulle foto: sulla foto scattata, che poi salva in DCIM/UnchiCamera e nel
 * media store, e sulla miniatura di ogni frame della live view.
 */
public class MerdaBitmapClassHelper {

	static Bitmap stampinoLivePreview; //lo stampino scelto, già decodificato
	static int stampinoSelezionato; //l'indice in MainActivity.trevi

	int orientation;
	ContentResolver cr;
	byte[] jpeg;
	Context context;

	public MerdaBitmapClassHelper(int orientation, ContentResolver cr, byte[] jpeg, Context context) {
		this.orientation = orientation;
		this.cr = cr;
		this.jpeg = jpeg;
		this.context = context;
	}

	static void settaStampino(int indice, InputStream stampino) {
		stampinoSelezionato = indice;
		stampinoLivePreview = BitmapFactory.decodeStream(stampino);
		MainActivity.cambiaLoStampinoNelBottone();
	}

	void startProcess() {
		// timbra turns the picture by the orientation fixed at construction, so a 640x480 JPEG
		// taken at a quarter turn is saved as 480x640.
		Bitmap foto = timbra(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length), orientation, stampinoPerLaFoto());

		// cal is reassigned here and read again for DATE_ADDED, so the file name and the date come
		// from the same instant.
		MainActivity.cal = Calendar.getInstance();
		// The pattern is fixed-width and ends in milliseconds, so names sort chronologically as
		// plain strings and two shots within one second still differ.
		String titolo = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(MainActivity.cal.getTime());
		File file = new File(IOperazioni.unchiCameraFolderPath(), titolo + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			foto.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			// Returning here skips the insert, so a failed write adds no media-store row.
			return;
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.TITLE, titolo);
		values.put(MediaStore.Images.Media.DESCRIPTION, MainActivity.descrizione_unchi);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// DATE_ADDED is in seconds, hence the division by 1000. The gallery's "date_added DESC"
		// order cannot tell apart shots taken within the same second.
		values.put(MediaStore.Images.Media.DATE_ADDED, MainActivity.cal.getTimeInMillis() / 1000);
		cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/** Con "rnd" (l'ultimo di trevi) ogni foto prende a caso uno degli altri stampini. */
	Bitmap stampinoPerLaFoto() {
		// Any index but the last returns the stamp that settaStampino already decoded.
		if (stampinoSelezionato != MainActivity.trevi.size() - 1) return stampinoLivePreview;
		try {
			// nextInt(size - 1) gives 0 to size-2 and never the last entry itself. With six names
			// it picks from indices 0 to 4; with a single name the bound would be 0 and nextInt
			// would throw.
			String nome = MainActivity.trevi.get(new Random().nextInt(MainActivity.trevi.size() - 1));
			return BitmapFactory.decodeStream(context.getAssets().open(nome + "32.png"));
		} catch (IOException e) {
			e.printStackTrace();
			// A failed open falls back to the shared stamp.
			return stampinoLivePreview;
		}
	}

	/** Una miniatura (1/4 di lato) del frame NV21 della preview, timbrata come la foto. */
	static Bitmap miniLivePreview(byte[] nv21, int width, int height, int orientation) {
		// Samples every 4th pixel on both axes, so a 640x480 frame gives 160x120. Rows or columns
		// past a multiple of 4 are dropped.
		int passo = 4;
		int w = width / passo, h = height / passo;
		int[] pixel = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int yy = y * passo, xx = x * passo;
				int luma = nv21[yy * width + xx] & 0xff;
				// NV21 holds the full Y plane first, then V,U pairs with one pair per 2x2 block
				// and each chroma row width bytes long. For yy 4 and xx 8 on a 640x480 frame:
				// 307200 + 2*640 + 4*2 = 308488.
				int croma = width * height + (yy / 2) * width + (xx / 2) * 2;
				int v = (nv21[croma] & 0xff) - 128;
				int u = (nv21[croma + 1] & 0xff) - 128;
				// Fixed-point YUV to RGB: the coefficients are 1.402, 0.344, 0.714 and 1.772 times
				// 1024, and the shift divides back. Y 76, V 255, U 85 gives r 254, g 1 and b -1,
				// which limita clamps to 0.
				int r = luma + (1436 * v >> 10);
				int g = luma - ((352 * u + 731 * v) >> 10);
				int b = luma + (1815 * u >> 10);
				pixel[y * w + x] = 0xff000000 | limita(r) << 16 | limita(g) << 8 | limita(b);
			}
		}
		return timbra(Bitmap.createBitmap(pixel, w, h, Bitmap.Config.ARGB_8888), orientation, stampinoLivePreview);
	}

	private static int limita(int c) {
		return c < 0 ? 0 : (c > 255 ? 255 : c);
	}

	/** Gira la foto come il telefono e ci disegna lo stampino in mezzo, largo 1/4 del lato corto. */
	static Bitmap timbra(Bitmap foto, int orientation, Bitmap stampino) {
		Matrix m = new Matrix();
		m.postRotate(CuloSensorEventListener.angolo(orientation));
		Bitmap girata = Bitmap.createBitmap(foto, 0, 0, foto.getWidth(), foto.getHeight(), m, true);
		// Canvas can only draw on a mutable bitmap, and the rotated result may be immutable.
		if (!girata.isMutable()) girata = girata.copy(Bitmap.Config.ARGB_8888, true);

		// For 640x480 the side is 120 and the square spans x 260 to 380 and y 180 to 300. A null
		// source rect draws the whole stamp scaled into it.
		int lato = Math.min(girata.getWidth(), girata.getHeight()) / 4;
		int x = (girata.getWidth() - lato) / 2, y = (girata.getHeight() - lato) / 2;
		new Canvas(girata).drawBitmap(stampino, null, new Rect(x, y, x + lato, y + lato), null);
		return girata;
	}
}
