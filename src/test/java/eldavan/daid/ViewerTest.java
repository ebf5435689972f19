/*
 * Tests the full viewer, started on a 400x200 red picture with a live camera preview. It covers
 * layout and the alpha bar, camera release and reopening, load and camera failures, pan and pinch,
 * effects run on background threads, rotation, grid, skew, magnifier, photo taking, the flashlight
 * and links. Positions are checked by mapping picture points through the image view's matrix, so
 * each expected number follows from the fit scale of 4 and the 40-pixel vertical offset.
 */
package eldavan.daid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class ViewerTest extends AppTest {
   /**
    * A new viewer for each test, built in openViewer.
    */
   ActivityController<ViewImage> controller;
   ViewImage vi;

   /** A 400x200 red picture, which the viewer loads at half size. */
   static Intent pictureIntent(Class<?> viewer) throws Exception {
      File file = picture("Pictures/a.png", 400, 200, Color.RED);
      // Passes a file path as "filename", as the grid does.
      return new Intent(RuntimeEnvironment.getApplication(), viewer).putExtra("filename", file.getPath());
   }

   @Before
   public void openViewer() throws Exception {
      // Every test starts with focus given and the surface created, so the preview is already
      // running.
      controller = viewer(ViewImage.class, pictureIntent(ViewImage.class));
      vi = controller.get();
   }

   static MotionEvent touch(int action, float... xy) {
      // xy holds one x, y pair per pointer, and each pointer's id is its index.
      int n = xy.length / 2;
      MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
      MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[n];
      for (int i = 0; i < n; i++) {
         ids[i] = new MotionEvent.PointerProperties();
         ids[i].id = i;
         points[i] = new MotionEvent.PointerCoords();
         points[i].x = xy[2 * i];
         points[i].y = xy[2 * i + 1];
      }
      // Event with down and event time 0 and n pointers; meta and button state are 0, precision is
      // 1, and device, edge flags, source and flags are all 0.
      return MotionEvent.obtain(0, 0, action, n, ids, points, 0, 0, 1, 1, 0, 0, 0, 0);
   }

   static void drag(View view, float fromX, float fromY, float toX, float toY) {
      view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, fromX, fromY));
      // A halfway move comes before the last one. TwoDScrollView takes the gesture over on it, so
      // only the last move scrolls, by the whole distance from DOWN, while TouchImageView pans on
      // both moves.
      view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2));
      view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, toX, toY));
      view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, toX, toY));
   }

   float[] picturePoint(float x, float y) {
      float[] point = { x, y };
      // Maps a picture pixel to view coordinates through the matrix that is shown, skew included.
      vi.imageView.getImageMatrix().mapPoints(point);
      return point;
   }

   /** The menu as the viewer builds it when it is opened. */
   Menu menu() {
      // A fresh menu on each call, so its items and checked states match the viewer as it is now.
      Menu menu = new RoboMenu(vi);
      vi.onCreateOptionsMenu(menu);
      return menu;
   }

   static Bitmap filled(int width, int height, int... colors) {
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(colors[0]);
      // Colours after the first go into row 0 at x = 1, 2, and so on; the first colour fills the
      // rest.
      for (int x = 1; x < colors.length; x++) bitmap.setPixel(x, 0, colors[x]);
      return bitmap;
   }

   /** Waits for the effect thread and the result it posts to the UI thread. */
   void runEffect(int id) throws Exception {
      shadowOf(vi).clickMenuItem(id);
      // The effect has started: the progress bar sits on the frame while it runs.
      assertSame(vi.frameLayout, vi.progressBar.getParent());
      // Polls up to 500 times every 10 ms, idling so the posted result lands; the bar leaves the
      // frame when it does.
      for (int i = 0; i < 500 && vi.progressBar.getParent() != null; i++) {
         Thread.sleep(10);
         idle();
      }
   }

   @Test
   public void showsPictureHalfTransparentOverLetterboxedPreview() {
      FrameLayout frame = vi.frameLayout;
      // Preview at the bottom, picture above it.
      assertSame(vi.videoView, frame.getChildAt(0));
      assertSame(vi.imageView, frame.getChildAt(1));
      // A left margin of 80 letterboxes the preview inside the 800-wide frame.
      assertEquals(80, ((FrameLayout.LayoutParams) vi.videoView.getLayoutParams()).leftMargin);
      assertTrue(shadowOf(vi.camera).isPreviewing());
      assertSame(vi.videoView.getHolder(), shadowOf(vi.camera).getPreviewDisplay());
      // Alpha 128 of 255, about half transparent.
      assertEquals(128, vi.imageView.getImageAlpha());
      // 200x100 fitted into 800x480: scale 4, centred vertically
      assertArrayEquals(new float[] { 0, 40 }, picturePoint(0, 0), 0.01f);

      int top = vi.bar.getTop(), height = vi.bar.getHeight();
      // Alpha follows the touch's y over the bar's height: the top gives full opacity, the bottom
      // none and the middle about half.
      vi.bar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 0));
      assertEquals(255, vi.imageView.getImageAlpha());
      vi.bar.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, height));
      assertEquals(0, vi.imageView.getImageAlpha());
      vi.bar.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 20, height / 2f));
      assertEquals(128, vi.imageView.getImageAlpha(), 1);
      assertTrue(top > 0);

      ShadowWindowManagerImpl windows = Shadow.extract(vi.getWindowManager());
      // menuB opens a second window, so the window manager holds two views.
      vi.menuB.performClick();
      assertEquals(2, windows.getViews().size());
      // The full viewer has no buy item.
      assertNull(menu().findItem(R.id.buy));
   }

   @Test
   public void newCameraPreviewsAfterPauseAndResume() {
      Camera first = vi.camera;
      controller.pause();
      // Pausing releases the camera; resume opens another, which previews once a surface exists
      // again.
      assertTrue(shadowOf(first).isReleased());
      controller.resume();
      createSurface(vi.videoView);
      assertTrue(shadowOf(vi.camera).isPreviewing());
   }

   @Test
   public void undecodablePictureShowsFailureAndCloses() throws Exception {
      File bad = new File(Environment.getExternalStorageDirectory(), "bad.png");
      bad.createNewFile();
      Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewImage.class).putExtra("filename", bad.getPath());
      // An empty file cannot be decoded, so the viewer finishes during setup.
      assertTrue(viewer(ViewImage.class, intent).get().isFinishing());
      assertEquals("Failed to load image.", ShadowToast.getTextOfLatestToast());
   }

   @Implements(Camera.class)
   public static class ShadowBusyCamera {
      @Implementation
      protected static Camera open() {
         throw new RuntimeException("camera in use");
      }
   }

   @Test
   @Config(shadows = ShadowBusyCamera.class)
   public void unavailableCameraShowsFailureAndCloses() throws Exception {
      // openViewer already ran under this shadow, so vi has already failed and is finishing.
      assertTrue(vi.isFinishing());
      assertEquals("Failed to open camera.", ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void pansPinchZoomsAndResets() {
      // A drag on the frame pans the picture by (30, 20), moving (0, 40) to (30, 60).
      drag(vi.frameLayout, 400, 240, 430, 260);
      assertArrayEquals(new float[] { 30, 60 }, picturePoint(0, 0), 0.01f);
      View image = vi.imageView;
      image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 240));
      // A second pointer goes down at index 1; the action carries that index in its upper bits.
      image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 240, 500, 240));
      // Spacing grows from 200 to 400, so from the panned (30, 60) the point goes to 400 + 2 * (30
      // - 400) = -340 and 240 + 2 * (60 - 240) = -120.
      image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 240, 600, 240));
      // doubled about the midpoint (400, 240)
      assertArrayEquals(new float[] { -340, -120 }, picturePoint(0, 0), 0.01f);
      // Reset drops pan and zoom and returns to the fitted (0, 40).
      shadowOf(vi).clickMenuItem(R.id.reset);
      assertArrayEquals(new float[] { 0, 40 }, picturePoint(0, 0), 0.01f);
   }

   @Test
   public void normalEffectReloadsKeepingRotation() throws Exception {
      // A quarter turn comes first, so the reload must keep it; the loaded 200x100 picture turned
      // is 100 wide.
      shadowOf(vi).clickMenuItem(R.id.rotate);
      runEffect(R.id.greyscale);
      assertNotEquals(Color.RED, vi.bitmap.getPixel(50, 100));
      // Normal reloads the picture, undoing greyscale but keeping the rotation.
      runEffect(R.id.normal);
      assertEquals(Color.RED, vi.bitmap.getPixel(50, 100));
      assertEquals(100, vi.bitmap.getWidth());
   }

   @Test
   public void effectPixelRules() throws Exception {
      // Each row is a menu item, an input colour and the colour expected at the centre. The
      // posterize row expects each channel to fall to a multiple of 85: 200 to 170, 84 to 0, 255
      // unchanged.
      int[][] cases = {
            { R.id.greyscale, Color.rgb(100, 150, 200), Color.rgb(141, 141, 141) },
            { R.id.greyscale, Color.WHITE, Color.rgb(252, 252, 252) },
            { R.id.negative, Color.rgb(10, 20, 30), Color.rgb(245, 235, 225) },
            { R.id.posterize, Color.rgb(200, 255, 84), Color.rgb(170, 255, 0) },
            { R.id.emboss, Color.GRAY, Color.BLACK } };
      for (int[] c : cases) {
         // A 3x3 bitmap, so the centre pixel has all eight neighbours.
         vi.bitmap = filled(3, 3, c[1]);
         runEffect(c[0]);
         assertEquals(c[2], vi.bitmap.getPixel(1, 1));
      }
      assertEquals(0, vi.bitmap.getPixel(0, 0));	// emboss leaves the frame empty
      vi.bitmap = filled(3, 3, Color.BLACK, Color.WHITE);	// a lighter neighbour gives black
      runEffect(R.id.emboss);
      assertEquals(Color.BLACK, vi.bitmap.getPixel(1, 1));
      // posterize2: a colour within 40 of a known one takes it, a farther one is kept
      int[] greys = { Color.rgb(100, 100, 100), Color.rgb(120, 120, 120), Color.rgb(150, 150, 150) };
      vi.bitmap = filled(3, 1, greys);
      runEffect(R.id.posterize2);
      // The middle grey takes the first grey's colour, and the last grey keeps its own.
      assertEquals(greys[0], vi.bitmap.getPixel(1, 0));
      assertEquals(greys[2], vi.bitmap.getPixel(2, 0));
   }

   @Test
   public void rotateAnglesAndGridLines() {
      Bitmap ab = filled(2, 1, Color.RED, Color.BLUE);
      // Angles are given as negative quarter turns.
      Bitmap quarter = vi.rotate(ab, -90), half = vi.rotate(ab, -180), three = vi.rotate(ab, -270);
      assertEquals(1, quarter.getWidth());
      // A 2x1 red-blue strip turned by -90 becomes 1x2 with blue on top.
      assertArrayEquals(new int[] { Color.BLUE, Color.RED }, new int[] { quarter.getPixel(0, 0), quarter.getPixel(0, 1) });
      assertArrayEquals(new int[] { Color.BLUE, Color.RED }, new int[] { half.getPixel(0, 0), half.getPixel(1, 0) });
      assertArrayEquals(new int[] { Color.RED, Color.BLUE }, new int[] { three.getPixel(0, 0), three.getPixel(0, 1) });
      vi.bitmap = filled(60, 30, Color.BLACK);
      shadowOf(vi).clickMenuItem(R.id.grid);
      // Grid lines fall at multiples of width / 6, here every 10 pixels on the 60x30 bitmap: x =
      // 10, 20 and so on change colour while x = 5, 15 and so on stay black, and row 10 is a line
      // too.
      for (int x = 5; x < 60; x += 5) assertEquals("x=" + x, x % 10 == 0, vi.bitmap.getPixel(x, 5) != Color.BLACK);
      assertNotEquals(Color.BLACK, vi.bitmap.getPixel(5, 10));
   }

   @Test
   public void rotatesQuarterTurnsAndDrawsGrid() {
      shadowOf(vi).clickMenuItem(R.id.rotate);
      // Rotation is kept in degrees, and the turned 200x100 picture is 100 wide.
      assertEquals(-90, vi.rotation);
      assertEquals(100, vi.bitmap.getWidth());
      for (int i = 0; i < 3; i++) shadowOf(vi).clickMenuItem(R.id.rotate);
      // Four quarter turns bring the angle back to 0.
      assertEquals(0, vi.rotation);
      shadowOf(vi).clickMenuItem(R.id.grid);
      // On the 200-wide picture a line falls at 200 / 6 = 33, while x = 20, between lines, stays
      // red.
      assertNotEquals(Color.RED, vi.bitmap.getPixel(200 / 6, 50));
      assertEquals(Color.RED, vi.bitmap.getPixel(20, 50));
   }

   @Test
   public void skewPanelCorrectsPerspective() {
      shadowOf(vi).clickMenuItem(R.id.skew);
      FrameLayout panel = vi.skewView;
      // Children in order: the vertical bar, the horizontal bar, a button that clears the skew and
      // a button that closes the panel.
      SeekBar vertical = (SeekBar) panel.getChildAt(0), horizontal = (SeekBar) panel.getChildAt(1);
      vertical.setProgress(20);
      horizontal.setProgress(10);
      // top edge 20% narrower, right edge 10% shorter, picture scale 4
      float[] topLeft = picturePoint(0, 0), topRight = picturePoint(200, 0), bottomRight = picturePoint(200, 100);
      // The picture is 800 wide on screen, and 20% narrower leaves 640.
      assertEquals(640, topRight[0] - topLeft[0], 0.5f);
      // 100 rows at scale 4 give 400 pixels, and 10% shorter leaves 360.
      assertEquals(360, bottomRight[1] - topRight[1], 0.5f);
      panel.getChildAt(2).performClick();
      // The third child clears the skew, so the top edge is back to the full 800.
      assertEquals(800, picturePoint(200, 0)[0] - picturePoint(0, 0)[0], 0.5f);
      vertical.setProgress(5);
      // The fourth child closes the panel and keeps the last setting of 5.
      panel.getChildAt(3).performClick();
      assertNull(vi.skewView);
      assertEquals(5, vi.skewV);
   }

   @Test
   public void magnifierDoublesAndScrollsThenReturns() {
      float[] before = picturePoint(100, 50);
      // The magnifier doubles the image view's layout and scale inside a scrolling view.
      shadowOf(vi).clickMenuItem(R.id.magnifier);
      assertTrue(vi.magnifierMode);
      idle();
      View content = vi.magnifierView.getChildAt(0);
      // Twice the 800x480 frame.
      assertEquals(1600, content.getWidth());
      assertEquals(960, content.getHeight());
      // Every picture point moves to twice its view position, since the scale is about (0, 0).
      assertArrayEquals(new float[] { before[0] * 2, before[1] * 2 }, picturePoint(100, 50), 0.01f);
      // While magnified, the menu's first item leaves the mode.
      assertEquals(R.id.exitMode, menu().getItem(0).getItemId());
      drag(vi.magnifierView, 400, 300, 300, 200);
      // A drag of (-100, -100) scrolls by (100, 100).
      assertEquals(100, vi.magnifierView.getScrollX());
      assertEquals(100, vi.magnifierView.getScrollY());
      drag(vi.magnifierView, 400, 300, -2000, -2000);
      // A far drag stops at the clamp of 1600 - 800 and 960 - 480.
      assertEquals(800, vi.magnifierView.getScrollX());
      assertEquals(480, vi.magnifierView.getScrollY());
      // Back leaves the mode and returns the image view to the frame at its earlier place.
      vi.onBackPressed();
      idle();
      assertFalse(vi.magnifierMode);
      assertSame(vi.frameLayout, vi.imageView.getParent());
      assertArrayEquals(before, picturePoint(100, 50), 0.01f);
   }

   @Test
   public void takesPhotoIntoDcim() {
      shadowOf(vi).clickMenuItem(R.id.shoot);
      // Shooting plays the shutter sound and requests autofocus; the photo is taken in the focus
      // callback.
      assertTrue(shadowOf(vi.soundPool).wasResourcePlayed(R.raw.shutter));
      assertTrue(shadowOf(vi.camera).hasRequestedAutoFocus());
      // The preview is stopped here to prove that the viewer restarts it after saving.
      vi.camera.stopPreview();
      shadowOf(vi.camera).invokeAutoFocusCallback(true, vi.camera);
      File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/ArtistsEye").listFiles();
      assertEquals(1, saved.length);
      // The file name carries the date and time of the shot.
      assertTrue(saved[0].getName().matches("ArtistsEye_\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.jpg"));
      // The saved file is passed to the media scanner so it shows up in the media store.
      assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));
      assertEquals("Photo file saved.", ShadowToast.getTextOfLatestToast());
      assertTrue(shadowOf(vi.camera).isPreviewing());
   }

   @Test
   public void flashlightTogglesTorchAndFocusFocuses() {
      MenuItem flashlight = menu().findItem(R.id.flashlight);
      // The same item object toggles the torch on and then off.
      vi.onOptionsItemSelected(flashlight);
      assertEquals(Camera.Parameters.FLASH_MODE_TORCH, vi.camera.getParameters().getFlashMode());
      // A new menu shows the item checked while the torch is on.
      assertTrue(menu().findItem(R.id.flashlight).isChecked());
      vi.onOptionsItemSelected(flashlight);
      assertEquals(Camera.Parameters.FLASH_MODE_OFF, vi.camera.getParameters().getFlashMode());
      shadowOf(vi).clickMenuItem(R.id.focus);
      assertTrue(shadowOf(vi.camera).hasRequestedAutoFocus());
   }

   @Test
   public void videoLinkOpensAddress() {
      // The viewer has the same video item as the grid.
      shadowOf(vi).clickMenuItem(R.id.video);
      Intent video = shadowOf(vi).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, video.getAction());
      assertEquals("http://www.youtube.com/watch?v=nCr9eDNVZCw", video.getDataString());
   }
}
