/*
 * Keeps two transforms apart. matrix holds fit, pan and zoom in view coordinates, and update
 * builds the shown matrix afresh each time by putting the keystone skew, in picture coordinates,
 * in front of it. fit resets matrix to a centred fit, touch events post translations and scales
 * onto it, and magnifier and unmagnifier scale it about the origin to follow the view's doubled
 * layout. Every change ends in update, so the skew always applies first.
 */
package eldavan.daid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The picture over the camera preview, drawn through a Matrix: one finger pans, two fingers pinch
 * to zoom about their midpoint, and skew adds keystone correction on top of pan and zoom.
 */
public class TouchImageView extends ImageView {
	private Matrix matrix = new Matrix();	// fit, pan and zoom
	/**
	 * Skew percentages from skew(); fit leaves them alone, so a new bitmap keeps its keystone
	 * correction.
	 */
	private int skewV = 0, skewH = 0;
	/**
	 * Last pointer position for panning and last finger spacing for pinching, both taken from the
	 * previous event.
	 */
	private float lastX, lastY, lastDist;
	private boolean zooming = false;

	public TouchImageView(Context c) {
		super(c);
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Shows the bitmap fitted and centred, dropping any pan and zoom; the skew stays.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Fitted once the view first gets its size; the magnifier's resizing keeps the matrix.
		if (oldw == 0 && oldh == 0) fit();
	}

	private void fit() {
		Drawable d = getDrawable();
		matrix.reset();
		// Without a drawable or a laid-out size, matrix stays identity; onSizeChanged fits again
		// once the first size arrives.
		if (d != null && getWidth() > 0 && getHeight() > 0) {
			float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
			// Scale that fits the whole picture. A 200x100 drawable in an 800x480 view gives
			// min(4, 4.8) = 4, and the spare 480 - 400 = 80 rows are split, so the picture sits 40
			// down.
			float scale = Math.min(getWidth() / dw, getHeight() / dh);
			matrix.postScale(scale, scale);
			matrix.postTranslate((getWidth() - dw * scale) / 2, (getHeight() - dh * scale) / 2);
		}
		update();
	}

	/**
	 * Keystone correction, each 0 to 30: v narrows the top edge by v percent of the picture's
	 * width, h shortens the right edge by h percent of its height, the corners moving in equally.
	 */
	void skew(int v, int h) {
		skewV = v;
		skewH = h;
		update();
	}

	/** The view is about to be laid out at twice its size; the picture keeps its place. */
	void magnifier() {
		matrix.postScale(2, 2, 0, 0);
		update();
	}

	void unmagnifier() {
		matrix.postScale(0.5f, 0.5f, 0, 0);
		update();
	}

	private void update() {
		Matrix m = new Matrix();
		Drawable d = getDrawable();
		if (d != null) {
			float w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
			// Each side moves in by half the percentage. skewV 20 on a 200-wide picture gives dv =
			// 20, so the top edge runs from 20 to 180 and is 20% narrower.
			float dv = w * skewV / 200f, dh = h * skewH / 200f;
			float[] src = { 0, 0, w, 0, w, h, 0, h };
			float[] dst = { dv, 0, w - dv, dh, w, h - dh, 0, h };
			m.setPolyToPoly(src, 0, dst, 0, 4);
		}
		// postConcat runs the skew first, in picture coordinates, and then pan and zoom, so the
		// keystone does not change with zoom.
		m.postConcat(matrix);
		setImageMatrix(m);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = ev.getX();
				lastY = ev.getY();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Only the second finger starts a pinch; a third finger leaves the state as it is.
				if (ev.getPointerCount() == 2) {
					zooming = true;
					lastDist = spacing(ev);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (zooming) {
					float dist = spacing(ev);
					// Skips the scale when the previous spacing was zero, which would divide by
					// zero with both fingers on one point.
					if (lastDist > 0) {
						float scale = dist / lastDist;
						// Scales by the change in spacing about the fingers' midpoint: spacing
						// going from 200 to 400 doubles the picture about that point.
						matrix.postScale(scale, scale, (ev.getX(0) + ev.getX(1)) / 2, (ev.getY(0) + ev.getY(1)) / 2);
					}
					lastDist = dist;
				} else {
					matrix.postTranslate(ev.getX() - lastX, ev.getY() - lastY);
					lastX = ev.getX();
					lastY = ev.getY();
				}
				update();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The finger that stays goes on panning from where it is.
				zooming = false;
				// With two fingers down, the finger that stays has index 1 if index 0 lifted,
				// otherwise index 0.
				int rest = (ev.getActionIndex() == 0) ? 1 : 0;
				lastX = ev.getX(rest);
				lastY = ev.getY(rest);
				break;
		}
		// Consuming every event, DOWN included, is what makes the later MOVE and POINTER events
		// reach this view.
		return true;
	}

	private float spacing(MotionEvent ev) {
		return (float) Math.hypot(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1));
	}
}
