/*
 * Background thread that turns queued pairs of view and media-store image ID into micro
 * thumbnails, one at a time in FIFO order, and posts each bitmap to the given Handler to be set on
 * the view. The constructor starts the thread, queue adds work and suicide stops it. The two
 * vectors are parallel and change together under the targets lock, and wakeUp wakes the idle
 * thread.
 */
package eldavan.daid;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import java.util.Vector;

public class ThumbGetter extends Thread {
	private Vector<ImageView> targets = new Vector<ImageView>();
	private Vector<Integer> ids = new Vector<Integer>();
	private boolean running = false;
	private Object wakeUp = new Object();
	/**
	 * The ID being fetched, or -1 when idle, so that suicide can cancel a request in flight.
	 */
	private int ongoingId = -1;
	private boolean stop = false;
	private Context mContext;
	Handler mHandler = null;
	
	ThumbGetter(Context c, Handler h) {
		mContext = c;
		mHandler = h;
		start();
	}
	
	/**
	 * The ID and view are added under one lock so that the two vectors stay aligned by index.
	 */
	synchronized void queue(ImageView t, int id) {
		synchronized(targets) {
			targets.add(t);
			ids.add(id);
			synchronized (wakeUp) {wakeUp.notify();}
		}
	}
	
	public void run() {
		Log.d("ThumbGetter", "start");
		try {
			while(stop == false) {
				synchronized (wakeUp) {
					// Sleeps until queue or suicide notifies, then drains the queue. Both notify while
					// holding wakeUp, so checking here first loses no wake-up that came before the wait.
					if (stop == false && targets.size() == 0) wakeUp.wait();
				}
				// stop is checked before each item, so suicide ends the drain after the current
				// thumbnail.
				while (stop == false && targets.size() > 0) {
					ImageView i;
					int id;
					synchronized(targets) {
						i = targets.remove(0);
						id = ids.remove(0);
					}
					ongoingId = id;
		            try {
		            	// A blocking call that may take time; it runs outside the locks so queue
		            	// never waits on it.
		            	Bitmap bm = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), 
		            			                                              id, MediaStore.Images.Thumbnails.MICRO_KIND, null );
		            	// Bitmap must be set on the UI thread
		            	mHandler.post(new SetIt(i, bm));
		            } catch (Throwable ex) { }
		            ongoingId = -1;
				}
			}
		} catch (InterruptedException ex) {
			Log.d("ThumbGetter", "InterruptedException");
		}
		Log.d("ThumbGetter", "end");
	}
	
	void suicide() {
		stop = true;
		// Cancelling the current request lets a blocked getThumbnail return sooner, so the loop
		// can see stop.
		if (ongoingId >= 0)
			MediaStore.Images.Thumbnails.cancelThumbnailRequest(mContext.getContentResolver(), ongoingId);
		// Wakes a waiting thread so it checks stop again and leaves run.
		synchronized (wakeUp) {wakeUp.notify();}
	}
	
	class SetIt implements Runnable
	{
		private ImageView image = null;
		private Bitmap bitmap = null;
		SetIt(ImageView i, Bitmap b) {image = i; bitmap = b;}
		public void run() {
			// Runs on the Handler's thread, because only the UI thread may touch the view.
			image.setImageBitmap(bitmap);
		}
	}
}
