/*
 * Stands a SeekBar upright by swapping width and height wherever the parent measures or sizes
 * itself, and by rotating the canvas before the parent draws. The parent thus works on a lying bar
 * whose length is this view's height. Touches are turned into progress here from the y position
 * rather than by the parent's horizontal tracking.
 */
package eldavan.daid;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar stood upright: its length is its layout height, with 0 at the bottom and max at the
 * top. The parent SeekBar lays itself out and draws as if lying on its side.
 */
public class VerticalSeekBar extends SeekBar {

	public VerticalSeekBar(Context c) {
		super(c);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The parent is given the size with the sides swapped, so its track length is the view's
		// height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The parent measured with swapped specs; its result is swapped back into the real width
		// and height.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas c) {
		// A quarter turn counter-clockwise puts the start of the lying bar at the bottom.
		c.rotate(-90);
		// After rotate and translate, a point (x, y) of the lying bar lands at (y, height - x), so
		// its start is at the bottom edge and its end at the top.
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// The parent places the thumb along its width; lay it out again along the height.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Measuring may have placed the thumb along the width again, e.g. after a re-add.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled bar does not consume touches, so they pass on to other views.
		if (!isEnabled()) return false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// Top gives max and bottom gives 0: with max 100 and height 400, y = 100 gives 100
				// - 25 = 75. Touches past either end give values that setProgress clamps to
				// 0..max.
				setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
				break;
		}
		return true;
	}
}
