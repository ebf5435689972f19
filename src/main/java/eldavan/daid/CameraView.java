/*
 * Shows the live camera preview and starts it only when both a camera has been handed over and the
 * surface exists, whichever comes second. surfaceExists follows the surface callbacks, and
 * setCamera and surfaceCreated each check the other condition, so the order of the two calls does
 * not matter.
 */
package eldavan.daid;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Live preview of the camera handed over by setCamera. It neither stops nor releases the camera;
 * ViewImage releases it in onPause and hands a new one over in onResume.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
	private Camera camera = null;
	private boolean surfaceExists = false;

	public CameraView(Context c, AttributeSet attrs) {
		super(c, attrs);
		getHolder().addCallback(this);
	}

	void setCamera(Camera camera) {
		this.camera = camera;
		// Before the surface exists the camera is only stored, and surfaceCreated starts it later.
		if (surfaceExists) startPreview();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(getHolder());
			camera.startPreview();
		} catch (IOException ex) {
			// A failure to attach the display is only logged, so the view stays blank and the
			// caller sees no exception.
			Log.e("CameraView", "startPreview", ex);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceExists = true;
		if (camera != null) startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// With the flag cleared, a camera handed over now waits for the next surfaceCreated.
		surfaceExists = false;
	}
}
