/*
 * Turns accelerometer readings into one of four device orientations and turns the shutter button
 * to match. onSensorChanged classifies the x and y readings. Only when the class differs from the
 * stored one does processaNuovaOrientation save it and start a rotation animation. The static
 * orientation is also read by MainActivity for the live overlay and the saved photo.
 */
package com.eltedex.unchikamera;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.animation.RotateAnimation;

public class CuloSensorEventListener implements SensorEventListener {
	    /**
	     * Starts at 0, which matches none of the four cases, so the first classified reading
	     * always animates.
	     */
	    static int orientation = 0;
		private int new_orientation;
		RotateAnimation rotate;
		protected int oldangle=0;

		public void onSensorChanged(SensorEvent event) {

			// Readings between the thresholds, for example x = 3 and y = 3, match no case and
			// leave the orientation unchanged. When two cases both match, such as x = -6 and y =
			// -6, the later check runs last and its value is kept.
			if (event.values[0] >= 5 && event.values[1] <=2) {
				new_orientation = 1;
				if(orientation != new_orientation) {
					processaNuovaOrientation();
				}
			}
			if (event.values[0] <=-5 && event.values[1] <=2) {
				new_orientation = 2;
				if(orientation != new_orientation) {
					processaNuovaOrientation();
				}
			}
			if (event.values[0] <= 2 && event.values[1] >=5) {
				new_orientation = 3;
				if(orientation != new_orientation) {
					processaNuovaOrientation();
				}
			}
			if (event.values[0] <= 2 && event.values[1] <=-5 ) {
				new_orientation = 4;
				if(orientation != new_orientation) {
					processaNuovaOrientation();
				}
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) { 
			// This does nothing, but it's required for the class to work.
		}

		void fermaSensor(SensorManager mSensorManager){

			mSensorManager.unregisterListener(this);
		}
		private void processaNuovaOrientation(){
			orientation = new_orientation;
			ruotaShutterButton(orientation);
		}

		/**
		 * Orientation 1 maps to 0°, 2 to 180°, 3 to -90° and 4 to 90°. The saved photo and the
		 * live view are turned by the same angle.
		 */
		static int angolo(int orientation){
			int angle = 0;
			if (orientation == 2) angle =180;
			if (orientation == 3) angle =-90;
			if (orientation == 4) angle =90;
			return angle;
		}

		private void ruotaShutterButton(int orientation){
			int angle = angolo(orientation);

			// The pivot is the button's centre, and the sweep starts from the previous angle, so
			// going from orientation 3 to 4 turns the button from -90° to 90°.
			rotate = new RotateAnimation(oldangle, angle, RotateAnimation.RELATIVE_TO_SELF,0.5f,RotateAnimation.RELATIVE_TO_SELF,0.5f);
			rotate.setFillAfter(true);
			rotate.setDuration(240);
			MainActivity.takepicture.startAnimation(rotate);
			oldangle =angle;
		}
	}
