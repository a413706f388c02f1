package com.eltedex.unchikamera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Il layer della live view sopra la preview: mostra la miniatura con lo stampino.
 */
public class MerdaImageView extends ImageView {

	public MerdaImageView(Context context) {
		super(context);
	}

	public MerdaImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
