/*
 * Tests the picture grid. It lists pictures from the media store, fills its cells with thumbnails
 * from a worker thread, opens the tapped picture in the full or lite viewer, and handles help,
 * video and refresh from the menu. Thumbnails come from a stubbed bitmap and are awaited by
 * polling, since the worker runs on its own thread.
 */
package eldavan.daid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import eldavan.daidlite.DaidLiteActivity;
import eldavan.daidlite.ViewImageLite;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaStore;

public class GridTest extends AppTest {
   /** Taps the cell of the second picture and returns what it started. */
   static Intent tapSecond(DaidActivity grid) {
      GridView cells = (GridView) grid.findViewById(R.id.PhoneImageGrid);
      // Clicks the item at position 1 with id 1, as the grid's listener would receive it; the
      // intent it started is then taken from the shadow's queue.
      cells.performItemClick(cells.getChildAt(1), 1, 1);
      return shadowOf(grid).getNextStartedActivity();
   }

   static void awaitThumbnail(ImageView cell) throws Exception {
      // Polls up to 250 times every 20 ms, about 5 seconds, idling the main looper each time so
      // that a posted thumbnail is applied.
      for (int i = 0; i < 250 && cell.getDrawable() == null; i++) {
         Thread.sleep(20);
         idle();
      }
      assertNotNull(cell.getDrawable());
   }

   @Test
   public void showsThumbnailCellsAndOpensTappedPicture() throws Exception {
      picture("DCIM/a.png", 40, 20, Color.RED);
      File second = picture("Pictures/b.jpg", 40, 20, Color.BLUE);
      Bitmap thumb = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
      // Every thumbnail request is answered with this 8x8 stub.
      ShadowMediaStore.setStubBitmapForThumbnails(thumb);
      DaidActivity grid = Robolectric.buildActivity(DaidActivity.class).setup().get();
      GridView cells = (GridView) grid.findViewById(R.id.PhoneImageGrid);
      // The two pictures stored before the grid was built give two cells.
      assertEquals(2, cells.getAdapter().getCount());
      awaitThumbnail((ImageView) cells.getChildAt(1));
      picture("Alpha/c.png", 40, 20, Color.GREEN);	// added after the grid was built
      Intent viewer = tapSecond(grid);
      assertEquals(ViewImage.class.getName(), viewer.getComponent().getClassName());
      // Position 1 still opens b.jpg after c.png was added, and the grid passes a file path as
      // "filename", not a URI.
      assertEquals(second.getPath(), viewer.getStringExtra("filename"));
   }

   @Test
   public void thumbnailWorkerServesAndStopsRightAfterStart() throws Exception {
      ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
      ImageView cell = new ImageView(RuntimeEnvironment.getApplication());
      // This worker gets a request for a cell and image id 1 and must deliver its thumbnail. The
      // second worker has no handler and is stopped before it gets any work.
      ThumbGetter serving = new ThumbGetter(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
      serving.queue(cell, 1);
      ThumbGetter stopping = new ThumbGetter(RuntimeEnvironment.getApplication(), null);
      // Stopped right after construction; the thread must still end within the 5-second join.
      stopping.suicide();
      awaitThumbnail(cell);
      serving.suicide();
      stopping.join(5000);
      assertFalse(stopping.isAlive());
   }

   @Test
   public void menuShowsHelpOverlayLinksVideoAndRefreshes() throws Exception {
      picture("DCIM/a.png", 40, 20, Color.RED);
      DaidActivity grid = Robolectric.buildActivity(DaidActivity.class).setup().get();
      FrameLayout frame = (FrameLayout) grid.findViewById(R.id.MainFrame);
      shadowOf(grid).clickMenuItem(R.id.help);
      // Help puts a HelpView over the grid as the frame's second child, and back then removes it
      // instead of closing the grid.
      assertTrue(frame.getChildAt(1) instanceof HelpView);
      grid.onBackPressed();
      assertEquals(1, frame.getChildCount());
      assertFalse(grid.isFinishing());

      // The video item starts a VIEW intent for a fixed web address.
      shadowOf(grid).clickMenuItem(R.id.video);
      Intent video = shadowOf(grid).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, video.getAction());
      assertEquals("http://www.youtube.com/watch?v=nCr9eDNVZCw", video.getDataString());

      // A photo in the viewer's own save folder appears after refresh, which gives two cells.
      picture("DCIM/ArtistsEye/photo.jpg", 40, 20, Color.GREEN);
      shadowOf(grid).clickMenuItem(R.id.refresh);
      assertEquals(2, ((GridView) grid.findViewById(R.id.PhoneImageGrid)).getAdapter().getCount());
      // With no overlay left, back finishes the grid.
      grid.onBackPressed();
      assertTrue(grid.isFinishing());
   }

   @Test
   public void liteGridOpensLiteViewer() throws Exception {
      picture("DCIM/a.png", 40, 20, Color.RED);
      picture("DCIM/b.png", 40, 20, Color.RED);
      // The lite grid is a DaidActivity, so the same helpers work on it.
      DaidActivity grid = Robolectric.buildActivity(DaidLiteActivity.class).setup().get();
      assertEquals(ViewImageLite.class.getName(), tapSecond(grid).getComponent().getClassName());
   }
}
