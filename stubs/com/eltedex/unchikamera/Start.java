package com.eltedex.unchikamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * THE START (mvn test -Dtest=Start): plays the host's part only, as a phone would, and opens the
 * camera screen under Robolectric. Storage mounted, an accelerometer, media info for the sounds,
 * the media-store stand-in, a JPEG for the camera stand-in, then MainActivity built and resumed,
 * its preview surface created and sized as the window system would, and a screenshot saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FintaCamera.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class Start {

	public static void preparaIlTelefono() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(150, 0));
		Robolectric.setupContentProvider(MediaStoreFinto.class, MediaStore.AUTHORITY);
		FintaCamera.jpeg = fotoFinta(0xff3366cc, 0xff66aa33);
	}

	/** A 640x480 JPEG, the left half of one colour and the right half of the other. */
	public static byte[] fotoFinta(int sinistra, int destra) {
		Bitmap foto = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		foto.eraseColor(destra);
		Paint p = new Paint();
		p.setColor(sinistra);
		new Canvas(foto).drawRect(0, 0, 320, 480, p);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		foto.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/** What the window system does: the preview surface is created, then sized. */
	public static void accendiLaSuperficie(Activity a, int w, int h) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) a.findViewById(R.id.surface)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.OPAQUE, w, h);
	}

	@Test
	public void avvia() throws Exception {
		preparaIlTelefono();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		accendiLaSuperficie(activity, 640, 480);

		View schermo = activity.getWindow().getDecorView();
		Bitmap foto = Bitmap.createBitmap(schermo.getWidth(), schermo.getHeight(), Bitmap.Config.ARGB_8888);
		schermo.draw(new Canvas(foto));
		File file = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(file);
		foto.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Camera screen: " + file.getAbsolutePath());
	}
}
