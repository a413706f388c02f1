/*
 * Drives MainActivity and Galleryz as a user would and checks the results through pixels, files in
 * the UnchiCamera folder, media-store rows, dialogs, toasts and started intents. Each test starts
 * from Start.preparaIlTelefono and usually opens the camera screen through apri. Photos come from
 * FintaCamera.jpeg, a 640x480 JPEG in two colours, so the centre pixel shows the stamp and the
 * sides show the photo. Colours are compared with a tolerance because JPEG compression and
 * downscaling shift them. Static fields of MainActivity and Galleryz outlive an activity, so
 * accendi resets them before every test.
 */
package com.eltedex.unchikamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FintaCamera.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class UnchiKameraTest {

	// the colours of the placeholder stamps, in the order of MainActivity.trevi
	static final int[] STAMPINI = { 0x8B4513, 0x228B22, 0x1E90FF, 0xFFD700, 0xDC143C, 0x9400D3 };
	/**
	 * These are the two halves of the default JPEG from Start.fotoFinta. The stamp covers only the
	 * centre, so pixels near the edges still show these colours.
	 */
	static final int SINISTRA = 0xff3366cc, DESTRA = 0xff66aa33;

	@Before
	public void accendi() {
		// Mounts storage, adds an accelerometer, registers MediaStoreFinto and resets
		// FintaCamera.jpeg, undoing what a previous test changed.
		Start.preparaIlTelefono();
		// A save left flagged as running would make the shutter and gallery buttons only show the
		// saving toast.
		MainActivity.boolThreadIsRunning = false;
		Galleryz.positionz = 0;
	}

	MainActivity apri() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// accendiLaSuperficie creates and then sizes the 640x480 surface, and the preview and size
		// assertions depend on it.
		Start.accendiLaSuperficie(a, 640, 480);
		return a;
	}

	void inclina(float x, float y) {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor s = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The reading reaches only registered listeners. x and y pick the orientation and z stays
		// 0.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[] { x, y, 0 }).build());
	}

	File scatta(MainActivity a) throws Exception {
		a.findViewById(R.id.button).performClick();
		// The click saves on thread a.t, so joining it waits for the file and its row. Idling the
		// main looper then runs any pending main-thread work.
		a.t.join();
		ShadowLooper.idleMainLooper();
		File[] foto = new File(IOperazioni.unchiCameraFolderPath()).listFiles();
		// Names are fixed-width timestamps, so sorting puts the newest last.
		Arrays.sort(foto);
		return foto[foto.length - 1];
	}

	static MenuItem voce(Activity a, int id) {
		// The PopupMenu supplies a real Menu for the activity to inflate its options into, so
		// items can be found and passed to onOptionsItemSelected.
		Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreateOptionsMenu(menu);
		return menu.findItem(id);
	}

	static void assertColore(int atteso, int colore) {
		// Each channel must differ by less than 40, and alpha is ignored.
		assertTrue(String.format("%06x, not %06x", colore & 0xffffff, atteso & 0xffffff),
				Math.abs(Color.red(atteso) - Color.red(colore)) < 40 && Math.abs(Color.green(atteso) - Color.green(colore)) < 40
						&& Math.abs(Color.blue(atteso) - Color.blue(colore)) < 40);
	}

	static void premi(AlertDialog d, int bottone) {
		d.getButton(bottone).performClick();
		ShadowLooper.idleMainLooper();
	}

	static Bitmap bitmap(ImageView v) {
		// Null when the view has no drawable, as after the live view is turned off.
		return v.getDrawable() == null ? null : ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	static int centro(Bitmap b) {
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	AlertDialog picker(MainActivity a, int scelta) {
		MainActivity.merdaPickerButton.performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView lista = d.getListView();
		// getView builds a fresh view with the same listener a tap on the shown row would run.
		// Clicking it sets the stamp, commits the position and dismisses the dialog.
		lista.getAdapter().getView(scelta, null, lista).performClick();
		return d;
	}

	@Test
	public void laSchermataDellaCameraSiApre() {
		MainActivity a = apri();
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM/UnchiCamera").isDirectory());
		assertTrue(shadowOf(a.mCamera).isPreviewing());
		// 640 is the width accendiLaSuperficie passed, a size FintaCamera accepts.
		assertEquals(640, a.mCamera.getParameters().getPreviewSize().width);
		// a surface size that the camera rejects keeps the camera's own size, and the preview runs
		shadowOf((SurfaceView) a.findViewById(R.id.surface)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, 800, 480);
		assertTrue(shadowOf(a.mCamera).isPreviewing());
		// With nothing chosen yet, the picker button shows the stamp at index 0.
		assertColore(STAMPINI[0], centro(bitmap(MainActivity.merdaPickerButton)));
		assertFalse(MainActivity.pref.getBoolean("primoAvvio", true));
		assertColore(0xff8c00, centro(bitmap(a.galleryButton)));
	}

	@Test
	public void ilSensoreGiraIlBottoneDelloScatto() {
		ActivityController<MainActivity> schermo = Robolectric.buildActivity(MainActivity.class).setup();
		// Readings map in order to orientations 1 to 4 and to button turns of 0, 180, -90 and 90
		// degrees. For example, y -9 gives orientation 4 and 90 degrees.
		float[][] letture = { { 9, 0 }, { -9, 0 }, { 0, 9 }, { 0, -9 } };
		int[] angoli = { 0, 180, -90, 90 };
		for (int i = 0; i < 4; i++) {
			inclina(letture[i][0], letture[i][1]);
			assertEquals(i + 1, CuloSensorEventListener.orientation);
			Transformation t = new Transformation();
			// The matrix sampled at time 1000 holds the rotation. For 180 degrees, MSCALE_X is cos
			// = -1 and MSKEW_Y is sin = 0.
			MainActivity.takepicture.getAnimation().initialize(10, 10, 10, 10);
			MainActivity.takepicture.getAnimation().setStartTime(0);
			MainActivity.takepicture.getAnimation().getTransformation(1000, t);
			float[] m = new float[9];
			t.getMatrix().getValues(m);
			assertEquals(Math.cos(Math.toRadians(angoli[i])), m[Matrix.MSCALE_X], 0.01);
			assertEquals(Math.sin(Math.toRadians(angoli[i])), m[Matrix.MSKEW_Y], 0.01);
		}
		// in pausa il sensore non ascolta, e riprende con l'activity
		schermo.pause();
		inclina(9, 0);
		// Orientation stays 4, the value left by the loop's last reading (0, -9).
		assertEquals(4, CuloSensorEventListener.orientation);
		schermo.resume();
		inclina(9, 0);
		assertEquals(1, CuloSensorEventListener.orientation);
	}

	@Test
	public void senzaMemoriaLAppSiChiude() {
		// This overrides the mounted state that accendi set.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainActivity a = apri();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getText(R.string.sd_needed), shadowOf(d).getMessage());
		premi(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void laFotoHaLoStampinoEVaNelMediaStore() throws Exception {
		MainActivity a = apri();
		// (9, 0) gives orientation 1 with no turn, so the photo keeps the JPEG's 640x480 size.
		inclina(9, 0);
		File file = scatta(a);
		Bitmap foto = BitmapFactory.decodeFile(file.getPath());
		assertEquals(640, foto.getWidth());
		assertEquals(480, foto.getHeight());
		assertColore(STAMPINI[0], centro(foto));
		// x 40 and x 600 lie outside the stamp square (x 260 to 380), so they show the photo
		// halves.
		assertColore(SINISTRA, foto.getPixel(40, 240));
		assertColore(DESTRA, foto.getPixel(600, 240));
		android.database.Cursor c = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Images.Media.DATA + "=?", new String[] { file.getAbsolutePath() }, null);
		assertTrue(c.moveToFirst());
		// MediaStoreFinto names the bucket after the file's folder, which is the value
		// MediaContentProviderHelper's gallery query selects on.
		assertEquals("UnchiCamera", c.getString(c.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)));
		assertEquals("unchikamera", c.getString(c.getColumnIndex(MediaStore.Images.Media.DESCRIPTION)));
		c.close();
		assertEquals(20, bitmap(a.galleryButton).getWidth());

		// (0, -9) gives orientation 4, a quarter turn, so width and height swap.
		inclina(0, -9);
		Bitmap girata = BitmapFactory.decodeFile(scatta(a).getPath());
		assertEquals(480, girata.getWidth());
		assertEquals(640, girata.getHeight());
	}

	@Test
	public void mentreSalvaLoScattoELaGalleriaAspettano() {
		MainActivity a = apri();
		// Set after apri because accendi cleared it. No save starts, so the folder stays empty and
		// nothing needs joining.
		MainActivity.boolThreadIsRunning = true;
		a.findViewById(R.id.button).performClick();
		assertEquals(a.getText(R.string.saving_toast), ShadowToast.getTextOfLatestToast());
		// Cleared so the next assertion sees the toast from the gallery click, not the one from
		// the shutter.
		ShadowToast.reset();
		a.findViewById(R.id.galleryButton1).performClick();
		assertEquals(a.getText(R.string.saving_toast), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(0, new File(IOperazioni.unchiCameraFolderPath()).list().length);
	}

	@Test
	public void ilSuonoDelloScattoSiSpegneNelleImpostazioni() throws Exception {
		List<ShadowMediaPlayer> suoni = new ArrayList<>();
		// The listener collects each MediaPlayer the app creates, so the test can follow the
		// shutter sound's state.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> suoni.add(shadow));
		MainActivity a = apri();
		scatta(a);
		// The sound may start on another thread. The loop polls up to 100 times at 20 ms, about 2
		// seconds in all.
		for (int i = 0; i < 100 && (suoni.isEmpty() || suoni.get(0).getState() != ShadowMediaPlayer.State.STARTED); i++)
			Thread.sleep(20);
		assertEquals(ShadowMediaPlayer.State.STARTED, suoni.get(0).getState());
		// preparaIlTelefono reports every sound as 150 ms long, so 200 ms of looper time lets it
		// finish and reach END.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(ShadowMediaPlayer.State.END, suoni.get(0).getState());

		assertTrue(a.onOptionsItemSelected(voce(a, R.id.setting)));
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(MerdaPreferenceActivity.class.getName(), intent.getComponent().getClassName());
		MerdaPreferenceActivity impostazioni = Robolectric.buildActivity(MerdaPreferenceActivity.class, intent).setup().get();
		ListView lista = impostazioni.getListView();
		// The first row is shutterSound, and clicking it turns the default true into false.
		lista.performItemClick(null, 0, 0);
		assertFalse(MainActivity.pref.getBoolean("shutterSound", true));

		suoni.clear();
		scatta(a);
		// No sound is expected, so a fixed wait replaces the polling.
		Thread.sleep(300);
		assertTrue(suoni.isEmpty());
	}

	@Test
	public void ilPickerCambiaLoStampino() throws Exception {
		MainActivity a = apri();
		AlertDialog d = picker(a, 2);
		assertEquals(a.getText(R.string.merdaPicker_dialog_title), shadowOf(d).getTitle());
		assertEquals(6, d.getListView().getAdapter().getCount());
		assertFalse(d.isShowing());
		assertEquals(2, MainActivity.pref.getInt("fileStampinoSelezionato", -1));
		assertColore(STAMPINI[2], centro(bitmap(MainActivity.merdaPickerButton)));
		assertColore(STAMPINI[2], centro(BitmapFactory.decodeFile(scatta(a).getPath())));

		// Index 5 is the last of six, so the photo gets one of the stamps at 0 to 4. The check
		// accepts any of them using red and blue with a summed tolerance of 60.
		picker(a, 5);
		int colore = centro(BitmapFactory.decodeFile(scatta(a).getPath()));
		boolean unoDegliAltri = false;
		for (int i = 0; i < 5; i++)
			unoDegliAltri |= Math.abs(Color.red(colore) - Color.red(STAMPINI[i])) + Math.abs(Color.blue(colore) - Color.blue(STAMPINI[i])) < 60;
		assertTrue(String.format("%06x", colore), unoDegliAltri);

		picker(a, 4);
		// The choice lives in pref, so a newly opened MainActivity shows stamp 4 on its button.
		apri();
		assertColore(STAMPINI[4], centro(bitmap(MainActivity.merdaPickerButton)));
	}

	@Test
	public void laLiveViewMostraLoStampinoSulFrame() {
		MainActivity a = apri();
		inclina(9, 0);
		MenuItem live = voce(a, R.id.live_view);
		a.onOptionsItemSelected(live);
		assertEquals(a.getText(R.string.disattivalivevie), live.getTitle());

		// This is a 640x480 NV21 frame: 307200 luma bytes, then 153600 bytes of V,U pairs. Y 76, V
		// 255 and U 85 convert to about pure red.
		byte[] rosso = new byte[640 * 480 * 3 / 2];
		Arrays.fill(rosso, 0, 640 * 480, (byte) 76);
		for (int i = 640 * 480; i < rosso.length; i += 2) {
			rosso[i] = (byte) 255; // V
			rosso[i + 1] = (byte) 85; // U
		}
		Camera.Parameters p = a.mCamera.getParameters();
		shadowOf(a.mCamera).invokePreviewCallback(rosso);
		Bitmap layer = bitmap(a.liveMerdinaLayer);
		// The thumbnail is a quarter of each side, 160x120, so it is narrower than the preview and
		// wider than tall at orientation 1.
		assertTrue(layer.getWidth() < p.getPreviewSize().width && layer.getWidth() > layer.getHeight());
		assertColore(0xff0000, layer.getPixel(2, 2));
		assertColore(STAMPINI[0], centro(layer));

		// (0, 9) turns the next thumbnail to portrait, and picker(1) changes the stamp drawn on
		// it.
		inclina(0, 9);
		picker(a, 1);
		shadowOf(a.mCamera).invokePreviewCallback(rosso);
		layer = bitmap(a.liveMerdinaLayer);
		assertTrue(layer.getHeight() > layer.getWidth());
		assertColore(STAMPINI[1], centro(layer));

		// Selecting the item again turns the live view off. The layer is cleared, and later frames
		// leave it empty.
		a.onOptionsItemSelected(live);
		assertEquals(a.getText(R.string.attivaliveview), live.getTitle());
		assertNull(bitmap(a.liveMerdinaLayer));
		shadowOf(a.mCamera).invokePreviewCallback(rosso);
		assertNull(bitmap(a.liveMerdinaLayer));
	}

	@Test
	public void exitChiudeLApp() {
		MainActivity a = apri();
		a.onOptionsItemSelected(voce(a, R.id.exitb));
		assertTrue(a.isFinishing());
	}

	// --- the gallery ---

	/** Three photos, a second apart (date_added counts seconds), the newest with the left colour {@code colori[2]}. */
	Galleryz galleriaConTreFoto(int[] colori) throws Exception {
		MainActivity a = apri();
		for (int i = 0; i < 3; i++) {
			// Waiting over a second keeps the three date_added values distinct, so the
			// newest-first order is fixed.
			if (i > 0) Thread.sleep(1100);
			// Each shot gets its own left colour with a common right half, so a pixel at x 10
			// tells which photo is shown.
			FintaCamera.jpeg = Start.fotoFinta(colori[i], DESTRA);
			scatta(a);
		}
		a.findViewById(R.id.galleryButton1).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		return Robolectric.buildActivity(Galleryz.class, intent).setup().get();
	}

	@Test
	public void laGalleriaMostraLeFotoDallaPiuNuova() throws Exception {
		int[] colori = { 0xffff0000, 0xff00ff00, 0xff0000ff };
		Galleryz g = galleriaConTreFoto(colori);
		assertEquals(3, g.galleryz.getAdapter().getCount());
		// (10, 60) lies in the left half, away from the stamp. Position 0 is the newest photo,
		// colori[2].
		assertColore(colori[2], bitmap(g.mImageView).getPixel(10, 60));
		// Position 2 is the oldest photo, colori[0].
		g.galleryz.performItemClick(null, 2, 2);
		assertColore(colori[0], bitmap(g.mImageView).getPixel(10, 60));

		assertTrue(g.onOptionsItemSelected(voce(g, R.id.g_share)));
		Intent chooser = shadowOf(g).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		// The shared stream is a copy in the external cache dir, byte-for-byte equal to the file
		// at the selected position 2.
		File copia = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(g.getExternalCacheDir(), copia.getParentFile());
		assertArrayEquals(Files.readAllBytes(new File(MediaContentProviderHelper.prendiIlPathDellaFotoInPosizione(2)).toPath()),
				Files.readAllBytes(copia.toPath()));
	}

	@Test
	public void cancellaSoloConIlSi() throws Exception {
		int[] colori = { 0xffff0000, 0xff00ff00, 0xff0000ff };
		Galleryz g = galleriaConTreFoto(colori);
		g.galleryz.performItemClick(null, 1, 1);
		// Read through the static cursor while position 1 still holds the middle photo.
		String path = MediaContentProviderHelper.prendiIlPathDellaFotoInPosizione(1);

		g.onOptionsItemSelected(voce(g, R.id.g_delete));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(g.getText(R.string.delete_dialog), shadowOf(d).getMessage());
		// The confirmation dialog shows the photo about to be deleted.
		assertNotNull(bitmap((ImageView) shadowOf(d).getView()));
		premi(d, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, new File(IOperazioni.unchiCameraFolderPath()).list().length);

		g.onOptionsItemSelected(voce(g, R.id.g_delete));
		premi(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// The file goes with its row. The gallery then counts two and shows the newest photo,
		// colori[2], again.
		assertFalse(new File(path).exists());
		assertEquals(2, new File(IOperazioni.unchiCameraFolderPath()).list().length);
		assertEquals(2, g.galleryz.getAdapter().getCount());
		assertColore(colori[2], bitmap(g.mImageView).getPixel(10, 60));
	}

	@Test
	public void senzaFotoLaGalleriaLoDiceESiChiude() throws Exception {
		MainActivity a = apri();
		// With a single photo, deleting it leaves the gallery empty, which brings up the no_photo
		// dialog.
		scatta(a);
		a.findViewById(R.id.galleryButton1).performClick();
		Galleryz g = Robolectric.buildActivity(Galleryz.class, shadowOf(a).getNextStartedActivity()).setup().get();
		g.onOptionsItemSelected(voce(g, R.id.g_delete));
		premi(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(g.getText(R.string.no_photo), shadowOf(d).getMessage());
		premi(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue(g.isFinishing());
	}
}
