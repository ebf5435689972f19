/*
 * Shows a landscape grid of every image in the media store's external collection and opens a
 * tapped image in another activity, passing its file path as the "filename" extra. One cursor
 * supplies both the image IDs that getView turns into thumbnails and the paths that the tap
 * handler reads. getView gives each new cell and its ID to a background ThumbGetter, which fills
 * the cell later on the UI thread through the shared Handler. The help overlay is added to the
 * main frame from the menu and removed by Back, and the options menu is hidden while it shows.
 * onDestroy stops the thumbnail thread.
 */
package eldavan.daid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

public class DaidActivity extends Activity
{
   private Cursor imagecursor, actualimagecursor;
   /**
    * count is read from the cursor only when the grid is built, and the adapter reports it, so the
    * number of cells changes only when init_phone_image_grid runs again.
    */
   private int image_column_index, actual_image_column_index, count;
   private GridView imagegrid;
   protected Class viewImageClass = ViewImage.class;
   private int screenWidth = 0, screenHeight = 0;
   private ThumbGetter thumbGetter = null;
   Handler mHandler = new Handler();
   HelpView helpView = null;
   /**
    * Set when getView hits a cursor failure. While it is true, getView returns blank cells and
    * posts nothing more, and only a finished rebuild clears it, so each burst of failures posts a
    * single rebuild.
    */
   boolean refreshQueued = false;
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      setContentView(R.layout.main);

      // The constructor starts the worker thread, and it exists before the grid is built so that
      // getView can queue thumbnails at once; bitmaps are posted back through mHandler, which
      // belongs to the UI thread.
      thumbGetter = new ThumbGetter(getApplicationContext(), mHandler);
      init_phone_image_grid();

      // The screen size is read after the grid is built and is used only to size the help overlay,
      // through ratx and raty.
      Display display = getWindowManager().getDefaultDisplay();      
      screenWidth = display.getWidth();
      screenHeight = display.getHeight();
   }

   /**
    * Queries image IDs, which getView turns into thumbnails, and the file paths that a tap opens.
    * The refresh menu item and a stale cursor in getView also call this, and each call installs a
    * new adapter. A null cursor ends the activity.
    */
   private void init_phone_image_grid()
   {
      String[] img = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
      // The query has no selection and no sort order, and the same row position is used for both
      // the ID column and the path column.
      imagecursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, img, null,
            null, null);
      if (imagecursor == null)
      {
         Toast.makeText(this, "Failed to query images.", Toast.LENGTH_LONG).show();
         finish();
      }
      else
      {
         image_column_index = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
         count = imagecursor.getCount();
         imagegrid = (GridView) findViewById(R.id.PhoneImageGrid);
         // Each call installs a fresh adapter, so the grid asks again for every visible cell from
         // the new cursor.
         imagegrid.setAdapter(new ImageAdapter(getApplicationContext()));
         imagegrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
         {
            public void onItemClick(AdapterView parent, View v, int position, long id)
            {
               System.gc();
               // The grid's own cursor holds the file paths too, so the tapped row is the image
               // that cell shows, even after the media store has changed.
               actualimagecursor = imagecursor;
               if (actualimagecursor != null)
               {
                  actual_image_column_index = actualimagecursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                  // The adapter maps grid positions straight onto cursor rows, so the tapped
                  // position selects the row that supplied that cell's thumbnail ID.
                  actualimagecursor.moveToPosition(position);
                  String i = actualimagecursor.getString(actual_image_column_index);
                  System.gc();
                  Intent intent = new Intent(getApplicationContext(), viewImageClass);
                  intent.putExtra("filename", i);
                  startActivity(intent);
               }
               else {
                  Toast.makeText(DaidActivity.this, "managedQuery fail.", Toast.LENGTH_LONG)
                        .show();
               }
            }
         });
         // Cleared only after the new adapter is installed; on a null cursor the flag stays set,
         // but the activity is finishing.
         refreshQueued = false;
      }
   }

   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.fmenu, menu);
   	return true;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
   	// Returning false keeps the menu from opening while the help overlay is on screen; Back clears
   	// helpView and brings it back.
   	if (helpView == null) {
   		return true;
   	} else {return false;}
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
   	switch (item.getItemId()) {
   		case R.id.help:
   			// The text size is 6% of the smaller screen side: on 1280x720, ratx(6)=76 and
   			// raty(6)=43, so the text is 43 px.
   			helpView = new HelpView(this, screenWidth, Math.min(ratx(6), raty(6)));
   			FrameLayout frame = (FrameLayout)findViewById(R.id.MainFrame);
   			frame.addView(helpView);
   			break;
   		case R.id.video:
   			Intent vi = new Intent(Intent.ACTION_VIEW);
   			vi.setData(Uri.parse("http://www.youtube.com/watch?v=nCr9eDNVZCw"));
   			startActivity(vi);
   			break;
   		case R.id.refresh:
   			init_phone_image_grid();
   			break;
   	}
   	// true is returned for every item, including IDs that no case handles.
   	return true;
   }

	@Override
	public void onBackPressed() {
		if (helpView != null) {
   			FrameLayout frame = (FrameLayout)findViewById(R.id.MainFrame);
			frame.removeView(helpView);
			helpView = null;
		} else {
			super.onBackPressed();
		}
	}
	
   public class ImageAdapter extends BaseAdapter
   {
      private Context mContext;

      public ImageAdapter(Context c)
      {
         mContext = c;
      }

      public int getCount()
      {
         return count;
      }

      /**
       * The position itself serves as both item and ID, because getView looks up the cursor row
       * directly.
       */
      public Object getItem(int position)
      {
         return position;
      }

      public long getItemId(int position)
      {
         return position;
      }

      public View getView(int position, View convertView, ViewGroup parent)
      {
         // A new view is made on every call and convertView is ignored, so each queued thumbnail
         // has its own target view and a recycled cell never receives a bitmap meant for another
         // position.
         ImageView i = new ImageView(mContext.getApplicationContext());
         if (refreshQueued == false) {
         	try {
		         imagecursor.moveToPosition(position);
		         int id = imagecursor.getInt(image_column_index);
		         i.setScaleType(ImageView.ScaleType.CENTER_CROP); 
		         i.setLayoutParams(new GridView.LayoutParams(96, 96));
		         // The cell is returned empty; ThumbGetter sets the bitmap later.
		         thumbGetter.queue(i, id);
         	} catch (Exception ex) {
         		// Cursor went stale; rebuild the grid once on the UI thread
         		Runnable refresh = new Runnable() {
         		public void run() { init_phone_image_grid(); }};
         		// The flag is set before posting, so getView calls that run before the rebuild
         		// skip the cursor and post no more rebuilds.
         		refreshQueued = true;
         		mHandler.post(refresh);
         	}
         }
         return i;
      }
   }
   
   @Override
   public void onDestroy() {
   	// Stops the thumbnail thread before teardown; bitmaps already posted to mHandler can still
   	// reach their views.
   	thumbGetter.suicide();
   	super.onDestroy();
   }
   
   /**
    * Converts a percentage into pixels of screen width, for example ratx(6) with a width of 1280
    * gives 76.8, which truncates to 76; raty does the same with the height.
    */
   int ratx(int r) { return (int)((double)r / 100 * screenWidth); }
   int raty(int r) { return (int)((double)r / 100 * screenHeight); }
   
}
