/*
 * Each view shows the asset named by the trevi entry plus "32.png". A click reopens that asset for
 * MerdaBitmapClassHelper.settaStampino, which sets the shared stamp and calls
 * MainActivity.cambiaLoStampinoNelBottone. The position is then committed to MainActivity.pref, so
 * pref and alert must exist before any click.
 */
package com.eltedex.unchikamera;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Gli stampini del picker, uno per ogni nome di MainActivity.trevi. Toccarne uno lo sceglie, lo
 * salva in "fileStampinoSelezionato" e chiude MainActivity.alert.
 */
public class MerdaAdapter extends BaseAdapter {

	private Context mContext;

	public MerdaAdapter(Context c) {
		mContext = c;
	}

	public int getCount() {
		return MainActivity.trevi.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new view is built on every call and convertView is never reused, so every call decodes
		// the asset again.
		ImageView i = new ImageView(mContext);
		try {
			i.setImageBitmap(BitmapFactory.decodeStream(mContext.getAssets().open(nomeFile(position))));
		} catch (IOException e) {
			e.printStackTrace();
		}
		i.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// If opening the asset throws, settaStampino is skipped, but the position is
					// still committed and the dialog still closes.
					MerdaBitmapClassHelper.settaStampino(position, mContext.getAssets().open(nomeFile(position)));
				} catch (IOException e) {
					e.printStackTrace();
				}
				MainActivity.pref.edit().putInt("fileStampinoSelezionato", position).commit();
				MainActivity.alert.dismiss();
			}
		});
		return i;
	}

	private String nomeFile(int position) {
		return MainActivity.trevi.get(position) + "32.png";
	}
}
