/*
 * Photo browser with a horizontal Gallery of thumbnails above one larger image, plus share and
 * delete in the options menu. onCreate fills the static display metrics that ImageAdapter needs
 * for its thumbnail size, then builds the adapter from the media helper. The static positionz
 * remembers the shown photo, picks the file for the menu actions and is reset in onDestroy. A
 * successful delete rebuilds the screen by calling onCreate again and shows the first photo.
 */
package com.eltedex.unchikamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.IOException;

public class Galleryz extends Activity {
	Gallery galleryz;

	ImageView mImageView;

	ImageAdapter mImageAdapter;
	static int positionz=0;

	static DisplayMetrics metrics;


	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.galleryz);

		//mi servono per lo scaling degli ianmgini nel mImageAdapter
		metrics = new DisplayMetrics();
		// Must run before the adapter is built below, because ImageAdapter reads these metrics in
		// its constructor.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);


		MediaContentProviderHelper mMediaContentProviderHelper = new MediaContentProviderHelper(getContentResolver());

		// With no photos, the dialog only closes the screen on OK, and the setup below still runs.
		if(mMediaContentProviderHelper.controllaSeCiSonoZeroFoto(getContentResolver())){

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.no_photo)
			.setCancelable(false)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

		galleryz = (Gallery) findViewById(R.id.gallery1);
		mImageView = (ImageView) findViewById(R.id.imageView1);

		mImageAdapter = new ImageAdapter(this, MediaContentProviderHelper.c);
		
		galleryz.setAdapter(mImageAdapter);

		// Reopens the photo last shown while the static position survives, as long as the cursor
		// still has a row there.
		if(MediaContentProviderHelper.c.moveToPosition(positionz)){
			setBigPic(positionz);
		} 

		galleryz.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v,
					int position, long id) {
				setBigPic(position);
			}
		});

		mImageView.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {
				return false;
			}
		});


	}
	void setBigPic(int position){

		MediaContentProviderHelper.muoviIlCursoreAllaPosizione(position);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at a quarter of each side, so a 2048x1536 photo becomes 512x384 pixels.
		options.inSampleSize = 4;
		Bitmap bm = BitmapFactory.decodeFile(MediaContentProviderHelper.prendiIlPathDellaFotoInPosizione(position), options);
		positionz = position;
		mImageView.setImageBitmap(bm);
	}
	public void onDestroy(){
		super.onDestroy();
		// Reset so the next opening of the gallery starts at the first photo rather than the last
		// one viewed.
		positionz = 0;
	}
	/**metodi per creare e gestire il menu*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater mi= getMenuInflater();
		mi.inflate(R.menu.gallery_menu, menu);
		return true;
	}
	public boolean onOptionsItemSelected(MenuItem item) 
	{ 		
		switch (item.getItemId()) {
		case R.id.g_share:
			Intent share = new Intent(Intent.ACTION_SEND);
			try {
				// The photo is first copied into the app's external cache folder, and the file URI
				// of that copy is shared. If copying throws, the chooser still opens but carries
				// no stream.
				share.setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(IOperazioni.copiaFile(MediaContentProviderHelper.prendiIlPathDellaFotoInPosizione(positionz), getApplicationContext())));
			} catch (IOException e) {
				e.printStackTrace();
			}
			startActivity(Intent.createChooser(share, getText(R.string.share_dialog_title)));
			return true;
		case R.id.g_delete:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setMessage(R.string.delete_dialog)
			.setCancelable(false)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {					
					deletePicz();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			// anteprima della foto da cancellare dentro al dialog
			ImageView deleteDialogImageView = new ImageView(this);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// One sixteenth per side keeps the dialog preview small, so 2048x1536 decodes to
			// 128x96.
			options.inSampleSize = 16;
			Bitmap deleteDialogBm = BitmapFactory.decodeFile(MediaContentProviderHelper.prendiIlPathDellaFotoInPosizione(positionz), options);

			deleteDialogImageView.setImageBitmap(deleteDialogBm);
			deleteDialogImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			builder.setView(deleteDialogImageView);

			AlertDialog alert = builder.create();
			alert.show();
			
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void deletePicz(){
		// If the helper reports that the delete failed, nothing changes on screen.
		if(MediaContentProviderHelper.cancellaFotoAllaPosizione(getContentResolver(), positionz)){
			onCreate(null); //forzo la creazione con i nuovi dati 
			setBigPic(0);//mando l'immagine principale alla 0
		}

	}

}
