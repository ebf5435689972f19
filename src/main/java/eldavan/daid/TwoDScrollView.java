/*
 * Lets its first child measure without bounds so the child keeps its full size, then scrolls it
 * with finger drags. onInterceptTouchEvent follows a gesture from DOWN and takes it over once a
 * move passes the touch slop. onTouchEvent then scrolls by each move's difference, and scrollTo
 * clamps every scroll to the child's edges.
 */
package eldavan.daid;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds one child at its own size and scrolls it in both directions at once with one finger,
 * within the child's edges. A drag that starts on the child is taken over past the touch slop.
 */
public class TwoDScrollView extends FrameLayout {
	private final int touchSlop;
	private float lastX, lastY;
	private boolean dragging = false;

	public TwoDScrollView(Context c) {
		super(c);
		touchSlop = ViewConfiguration.get(c).getScaledTouchSlop();
	}

	@Override
	protected void measureChildWithMargins(View child, int widthSpec, int widthUsed, int heightSpec,
			int heightUsed) {
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		// UNSPECIFIED on both sides ignores the frame's own size and margins, so the child can be
		// larger than the frame.
		child.measure(unspecified, unspecified);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = ev.getX();
				lastY = ev.getY();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Measured from the DOWN position on every move until it first passes the slop;
				// after that the events go to onTouchEvent instead.
				dragging = Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop;
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// A finger moving left by 100 raises the scroll by 100, showing more of the right
			// side; the int cast drops fractions of a pixel.
			scrollBy((int) (lastX - ev.getX()), (int) (lastY - ev.getY()));
		}
		lastX = ev.getX();
		lastY = ev.getY();
		return true;
	}

	@Override
	public void scrollTo(int x, int y) {
		View child = getChildAt(0);
		// Clamps to 0 up to child size minus frame size: a 1600x960 child in 800x480 stops at
		// (800, 480), and a child no larger than the frame does not scroll.
		int maxX = Math.max(0, child.getWidth() - getWidth());
		int maxY = Math.max(0, child.getHeight() - getHeight());
		super.scrollTo(Math.max(0, Math.min(x, maxX)), Math.max(0, Math.min(y, maxY)));
	}
}
