/*
 * Supplies the gallery's thumbnail views from a cursor of image rows. The count is the cursor's
 * row count, and each new view moves the cursor to its position, reads the file path from the DATA
 * column and decodes it at one eighth per side.
 */
package com.eltedex.unchikamera;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

public class ImageAdapter extends BaseAdapter {
	String[] mImagePaths = null;

	int mGalleryItemBackground;
	
	int w, h; //le dimensioni dei lati dei thumb nella gallery


	private Context mContext; //il contesto
	private Cursor cursoreInterno;

	int internalmImageIds[];
	DisplayMetrics metrics;
	
	public ImageAdapter(Context c, Cursor cursore) {
		mContext = c;
		cursoreInterno = cursore;
		metrics = new DisplayMetrics();
		//per la scalatura del thumb
		w = (int) (100 * Galleryz.metrics.density + 0.5f);
		// Converts 100x75 dp to pixels with rounding, so density 1.5 gives 150x113.
		// Galleryz.metrics must be filled before this runs.
		h = (int) (75 * Galleryz.metrics.density + 0.5f);


		
	}


	public int getCount() {
		return cursoreInterno.getCount();
		
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	} 
	public View getView(int position, View convertView, ViewGroup parent) {
		// Moving the cursor first makes the DATA read below come from this row.
		cursoreInterno.moveToPosition(position);
		
		ImageView i;
		View v; 
		if (convertView == null) {
			i = new ImageView(mContext);

			i.setImageBitmap(bitmapIlMioCulo(cursoreInterno.getString(cursoreInterno.getColumnIndex(MediaStore.Images.Media.DATA))));

			i.setLayoutParams(new Gallery.LayoutParams(w, h));
			i.setScaleType(ImageView.ScaleType.CENTER_CROP);
			v =i;
			
			

		} else {
			v = convertView;
		
		}

		return v;
	}

private Bitmap bitmapIlMioCulo(String filePath){

	BitmapFactory.Options options = new BitmapFactory.Options();
	// One eighth per side, so 2048x1536 becomes 256x192.
	options.inSampleSize = 8;
	Bitmap bm = BitmapFactory.decodeFile(filePath, options);

	return bm;
}

}
