package com.eltedex.unchikamera;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * STAND-IN for the camera device: Robolectric's camera hands the JPEG callback an empty array, so
 * this one hands it the bytes that its caller (Start or a test) put in {@link #jpeg}. Like a
 * device, it refuses a preview size that it does not list as supported.
 */
@Implements(Camera.class)
public class FintaCamera extends ShadowCamera {

	public static byte[] jpeg;

	@RealObject
	private Camera camera;

	@Implementation
	protected void setParameters(Camera.Parameters parametri) {
		if (!parametri.getSupportedPreviewSizes().contains(parametri.getPreviewSize())) throw new RuntimeException("setParameters failed");
		super.setParameters(parametri);
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
		if (shutter != null) shutter.onShutter();
		if (raw != null) raw.onPictureTaken(null, camera);
		if (jpegCallback != null) jpegCallback.onPictureTaken(jpeg, camera);
	}
}
