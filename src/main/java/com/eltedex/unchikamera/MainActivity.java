/*
 * Fullscreen landscape camera screen that stamps a chosen image onto photos. onCreate restores the
 * stamp choice into MerdaBitmapClassHelper, registers the accelerometer listener and wires the
 * buttons, while the surface callbacks open the camera, start the preview and release it. Pressing
 * the shutter sets boolThreadIsRunning and may play a random sound. The JPEG callback then hands
 * the bytes to a worker thread that saves the stamped photo while the preview restarts. The
 * sensor's static orientation feeds both the live overlay and the saved image.
 */
package com.eltedex.unchikamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class MainActivity extends Activity implements SurfaceHolder.Callback{

	Camera mCamera;
	ImageButton galleryButton;

	byte[] tempdata; //qui salvo i dati della foto
	boolean mPreviewRunning = false;
	Boolean sensorStopped = false; // per validare l'utilizzo del listener del sensore
	boolean boolLiveView = false; //per validare la pressione del bottone LiveView
	MerdaImageView liveMerdinaLayer; //il bitmap disegnato su merdaLayer
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;

	static ImageButton takepicture;
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private final CuloSensorEventListener mListener = new CuloSensorEventListener();

	static boolean boolThreadIsRunning= false;

	final static public String descrizione_unchi= "unchikamera";
	static Calendar cal;

	static ArrayList<String> trevi;
	static ImageButton merdaPickerButton; //lo uso con il picker, devo farlo static
	static SharedPreferences pref;
	static AlertDialog alert;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// Hide the window title.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The window stays in landscape, so device turns are tracked only through the
		// accelerometer listener and the button animation.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		setContentView(R.layout.main);

		IOperazioni.verificaCartellaCamera(); //per il momento in DCIM/UnchiCamera
		
		pref = PreferenceManager.getDefaultSharedPreferences(this); //leggo o scrivo la preference "fileStampinoSelezionato"

		// The index of each entry is the value stored under fileStampinoSelezionato, and the stamp
		// asset is the entry plus 32.png, so index 1 loads doofi32.png.
		trevi = new ArrayList<String>();
		trevi.add("yawarakasa");
		trevi.add("doofi");
		trevi.add("poopbag");
		trevi.add("creamyhoney");
		trevi.add("lingua"); 
		trevi.add("rnd");

		merdaPickerButton = (ImageButton) findViewById(R.id.merdaPickerButton);


		pref.getBoolean("primoAvvio",false);

		// The default is true when the key is absent, so only the first launch loads stamp 0 and
		// writes false. Later launches load the saved index, which defaults to 0.
		if(pref.getBoolean("primoAvvio",true)){
			try {
				MerdaBitmapClassHelper.settaStampino(0,getAssets().open(trevi.get(0)+"32.png"));
			} catch (IOException e) {
				e.printStackTrace();
			}

			SharedPreferences.Editor firstEdit = pref.edit();
			firstEdit.putBoolean("primoAvvio",false);
			firstEdit.commit();
		}else{

			try {
				int retriveInt = pref.getInt("fileStampinoSelezionato",0);  
				MerdaBitmapClassHelper.settaStampino(retriveInt, getAssets().open(trevi.get(retriveInt)+"32.png"));
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Registered here, again in onResume and after each capture, and unregistered in onPause.
		mSensorManager.registerListener(mListener, mSensor, SensorManager.SENSOR_DELAY_UI);
		//Il liveMerdaLayer dovrebbe rimanere al PREVIEW aggiornando continuamente il suo bitmap

		liveMerdinaLayer = (MerdaImageView) findViewById(R.id.liveMerdinaLayer);

		mSurfaceView = (SurfaceView) findViewById(R.id.surface);
		mSurfaceHolder = mSurfaceView.getHolder();
		// Lets surfaceCreated, surfaceChanged and surfaceDestroyed drive the camera's life cycle.
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		takepicture = (ImageButton) findViewById(R.id.button);

		//Listener per il bottone TAKEPICTURE
		takepicture.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the save thread started in mjpeg clears the flag, so a press during saving
				// shows a toast instead of taking a second picture.
				if(boolThreadIsRunning==false){
					boolThreadIsRunning=true; //lo faccio partire, in modo che venga controllato dal thread della foto
					sensorStopped= true;
					// The callbacks fire in order: shutter, then raw (mPictureCallback, which does
					// nothing), then JPEG (mjpeg).
					mCamera.takePicture(mShutterCallback, mPictureCallback, mjpeg);
				}else {
					Toast.makeText(getApplicationContext(), R.string.saving_toast, Toast.LENGTH_SHORT).show();
				}
			}
		});

		//Listener per il bottone MERDAPICKER
		merdaPickerButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				faiPoppareIlPicker();
			}
		});

		galleryButton = (ImageButton) findViewById(R.id.galleryButton1);
		galleryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (boolThreadIsRunning==false){
					Intent myIntent = new Intent(v.getContext(), Galleryz.class);
					startActivity(myIntent);
				}else{
					Toast.makeText(getApplicationContext(), R.string.saving_toast, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Queries images in the UnchiCamera bucket newest first by date_added, so row 0 is the latest
	 * photo. With no rows, the app icon is shown.
	 */
	private void fecciaIlThumbPerIlBottoneGallery(){
		Cursor c = MediaStore.Images.Media.query(getContentResolver(),
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "bucket_display_name='UnchiCamera'", "date_added DESC");

		if (!c.moveToFirst()) galleryButton.setImageResource(R.drawable.icon);
		else {
			final String path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA)); //path dell'immagine
			BitmapFactory.Options o = new BitmapFactory.Options();
			// One thirty-second per side, so a 2048x1536 photo decodes to 64x48, which is enough
			// for a button.
			o.inSampleSize = 32;
			Bitmap bm = BitmapFactory.decodeFile(path, o);
			galleryButton.setImageBitmap(bm);
		}
		c.close();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Without mounted external storage, the dialog closes the screen on OK, but the preview
		// below still starts.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){  
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.sd_needed)
			.setCancelable(false)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}

		// XXX stopPreview() will crash if preview is not running
		try {
			// The flag tracks whether the preview is running, so stopPreview is only called on a
			// running preview before its parameters change.
			if (mPreviewRunning) {
				mCamera.stopPreview();
				mPreviewRunning = false;
			}

			// The preview size is set to the surface size. A size the camera rejects is skipped,
			// and the preview starts at the camera's own size.
			Camera.Parameters p = mCamera.getParameters();
			p.setPreviewSize(w, h);
			try {
				mCamera.setParameters(p);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			mCamera.startPreview();
			mPreviewRunning = true;
		} catch (Exception e) {
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Opens the default camera and binds it to this surface. surfaceChanged, which follows,
		// sets the size and starts the preview.
		mCamera = Camera.open();
		
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Frame callbacks are removed and the overlay is cleared before the preview stops and the
		// camera is released. mCamera stays null until the next surfaceCreated.
		mCamera.setPreviewCallback(null);
		disAttivaLiveView();
		mCamera.stopPreview();
		mPreviewRunning = false;
		mCamera.release();
		mCamera=null;
	}

	@Override
	protected void onResume() 
	{ //aggiornare qui la thumbnailgallery
		super.onResume();
		// The newest photo may have changed while the screen was away, for example by a delete in
		// the gallery, so the button thumbnail is refreshed. The listener removed in onPause is
		// registered again.
		fecciaIlThumbPerIlBottoneGallery();
		sensorStopped = false;
		this.mSensorManager.registerListener(mListener, mSensor, SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		sensorStopped= true;
		mListener.fermaSensor(mSensorManager);
		if (boolLiveView) { 
			disAttivaLiveView();
		}
		
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}


	//****************************************************************************************
	//Metodi per gestire il menù camera: attivazione DIsattivazione Live view e Settings.


	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu1, menu);
		return true;

	}
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.live_view:
			// Toggles live view and relabels the item. If loading the stamp throws, live view
			// stays off and the title is kept.
			if (!boolLiveView) {
				try {
					attivaLiveView();
					item.setTitle(R.string.disattivalivevie);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				disAttivaLiveView();
				item.setTitle(R.string.attivaliveview); 
			}
			return true;
		case R.id.setting:
			Intent i = new Intent(getApplicationContext(), MerdaPreferenceActivity.class);
			startActivity(i);
			return true;
		case R.id.exitb:
			finish();
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	/**Metodi per gestire la Live View*/

	void attivaLiveView() throws IOException{
		// The stamp bitmap is loaded only when none is held, from the asset named by a string
		// preference that defaults to yawarakasa32.png.
		if(MerdaBitmapClassHelper.stampinoLivePreview==null){
			MerdaBitmapClassHelper.stampinoLivePreview = BitmapFactory.decodeStream(getAssets().open(pref.getString("fileStampinoSelezionato.png", "yawarakasa32.png")));

		}
		// From here on, every preview frame reaches mPreviewCallback.
		mCamera.setPreviewCallback(mPreviewCallback);
		boolLiveView = true;

	}
	void disAttivaLiveView(){
		mCamera.setPreviewCallback(null);
		liveMerdinaLayer.setImageBitmap(null); 
		boolLiveView = false;
	}

	Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
		//disegna la miniImmagine di LiveView a ogni frame della preview
		public void onPreviewFrame(byte[] data, Camera camera){
			if (camera!=null){

				// The size is read from the camera on each frame. With the current sensor
				// orientation, it is used to build the small overlay bitmap from the raw frame
				// bytes.
				int width = camera.getParameters().getPreviewSize().width;
				int height = camera.getParameters().getPreviewSize().height;

				liveMerdinaLayer.setImageBitmap(MerdaBitmapClassHelper.miniLivePreview(data, width, height, CuloSensorEventListener.orientation));

			}
		}
	};
	/**Metodi relativi al picker & al suono del bottone*/
	Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {
			// Sound is on unless the shutterSound preference is false. Playback runs on its own
			// thread, so the callback does not wait for the player to be created.
			if(pref.getBoolean("shutterSound", true)){
				Thread t = new Thread(new Runnable() {
					public void run() {
						int res = R.raw.fart_0;
						Random r = new Random();

						// nextInt(12) yields 0 to 11, and each value maps to one clip, so 7 plays
						// fart_7.
						switch (r.nextInt(12)) {
						case 0:res = R.raw.fart_0;break;
						case 1:res = R.raw.fart_1;break;
						case 2:res = R.raw.fart_2;break;
						case 3:res = R.raw.fart_3;break;
						case 4:res = R.raw.fart_4;break;
						case 5:res = R.raw.fart_5;break;
						case 6:res = R.raw.fart_6;break;
						case 7:res = R.raw.fart_7;break;
						case 8:res = R.raw.fart_8;break;
						case 9:res = R.raw.fart_9;break;
						case 10:res = R.raw.fart_10;break;
						case 11:res = R.raw.fart_11;break;

						}
						MediaPlayer mp = MediaPlayer.create(getApplicationContext(), res);
						// The player is released when the sound ends.
						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								mp.release();
							}
						});
						mp.start();
					}
				});
				t.start();
			}
		}

	};
	/**
	 * Raw image data is ignored, and saving happens in mjpeg.
	 */
	Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data,Camera camera) {
		}
	};





	Camera.PictureCallback mjpeg = new Camera.PictureCallback() {

		public void onPictureTaken(byte[] data, Camera c) {


			if (data!=null){
				// Kept in a field so the worker thread below can read it after this callback
				// returns.
				tempdata= data;
				//creo un thread indipendente in modo da poter far partire la preview

				t = new Thread(new Runnable() {
					public void run() {   
						// Orientation is read when the thread runs, so it is the value at save
						// time.
						MerdaBitmapClassHelper merd = new MerdaBitmapClassHelper (CuloSensorEventListener.orientation, getContentResolver(), tempdata, getApplicationContext());
						merd.startProcess();
						// The button update must run on the UI thread, so it is posted back there
						// after saving.
						runOnUiThread(new Runnable() { public void run() { fecciaIlThumbPerIlBottoneGallery(); }});
						// Clearing the flag last keeps shooting and the gallery blocked until the
						// thumbnail update has been posted.
						boolThreadIsRunning=false; //il thread è finito

					}
				});
				t.start();
				// takePicture stops the preview, so it is restarted here at once while saving goes
				// on in the background.
				mCamera.startPreview();
				mPreviewRunning=true;
				mSensorManager.registerListener(mListener, mSensor, SensorManager.SENSOR_DELAY_UI);



			}
		}
	};

	Thread t;
	
	
	

	/**
	 * Static so it can be called without an activity instance, and it shows the current stamp
	 * bitmap on the picker button.
	 */
	static void cambiaLoStampinoNelBottone(){

		merdaPickerButton.setImageBitmap(MerdaBitmapClassHelper.stampinoLivePreview);
	}
	/**
	 * Lists the stamps from MerdaAdapter in a dialog. The item click handler here does nothing,
	 * and the dialog is kept in the static alert field.
	 */
	void faiPoppareIlPicker(){

		final MerdaAdapter mMerdaAdapter = new MerdaAdapter(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.merdaPicker_dialog_title);
		builder.setAdapter(mMerdaAdapter, new DialogInterface.OnClickListener(){

			
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert = builder.create();
		alert.show();
	}
}
