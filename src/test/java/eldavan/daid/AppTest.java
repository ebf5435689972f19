/*
 * Base for the app's Robolectric tests. Every test runs on a landscape 800x480 configuration with
 * the media provider registered beforehand. The static helpers write one-colour pictures to
 * external storage and bring a viewer up to the point where its camera preview runs.
 */
package eldavan.daid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.android.providers.media.MediaProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

/** The host's part for the tests: the media store, a landscape phone, pictures and the camera. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public abstract class AppTest {
   @Before
   public void registerMediaStore() {
      // Registered before each test so media queries under the "media" authority have a provider
      // to answer them.
      Robolectric.setupContentProvider(MediaProvider.class, "media");
   }

   static void idle() {
      // Runs the tasks already due on the main looper, such as results posted from background
      // threads.
      shadowOf(Looper.getMainLooper()).idle();
   }

   /** A one-colour PNG in external storage. */
   static File picture(String path, int width, int height, int color) throws Exception {
      File file = new File(Environment.getExternalStorageDirectory(), path);
      // Creates folders such as DCIM for the picture; if they cannot be made, opening the stream
      // fails.
      file.getParentFile().mkdirs();
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(color);
      try (FileOutputStream out = new FileOutputStream(file)) {
         // PNG is lossless, so the quality of 100 is ignored and every pixel keeps the colour.
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      return file;
   }

   /** Starts the viewer as the launcher or grid would, then gives it focus and a surface. */
   static <T extends ViewImage> ActivityController<T> viewer(Class<T> viewer, Intent intent) {
      ActivityController<T> controller = Robolectric.buildActivity(viewer, intent).setup();
      T activity = controller.get();
      // A viewer that could not load its picture or open its camera finishes during setup and gets
      // no surface.
      if (!activity.isFinishing()) {
         activity.onWindowFocusChanged(true);
         idle();
         // Without this, CameraView holds the camera but never starts the preview.
         createSurface(activity.videoView);
      }
      return controller;
   }

   static void createSurface(CameraView view) {
      ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
      // Calls every registered callback, CameraView included, as a real surface would.
      for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
   }
}
