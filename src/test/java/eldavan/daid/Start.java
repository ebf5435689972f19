/*
 * Chooses the launcher class from the "app" system property and runs it through the full
 * lifecycle. It then idles the main looper so pending layout and posted work finish, draws the
 * decor view into a bitmap of the same size, and writes that bitmap as a PNG named after the
 * launcher class.
 */
package eldavan.daid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.android.providers.media.MediaProvider;

import eldavan.daidlite.LauncherActivityLite;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start of either app, not a test: run with -Dtest=Start (and -Dapp=lite for the lite app).
 * Does the device's part (the media store, a landscape 800x480 phone), launches the launcher and
 * saves a PNG of its window under target/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class Start {
   @Test
   public void start() throws Exception {
      // Registered here by hand, since this class does not extend AppTest.
      Robolectric.setupContentProvider(MediaProvider.class, "media");
      // No property, or any value other than "lite", gives the full launcher.
      Class<? extends Activity> launcher = "lite".equals(System.getProperty("app"))
            ? LauncherActivityLite.class : LauncherActivity.class;
      Activity activity = Robolectric.buildActivity(launcher).setup().get();
      shadowOf(Looper.getMainLooper()).idle();
      View root = activity.getWindow().getDecorView();
      // The decor view's laid-out size sets the bitmap size, and draw renders the whole window
      // into it.
      Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(shot));
      // A relative path, resolved against the working directory; a file already there is
      // overwritten.
      File png = new File("target", launcher.getSimpleName() + ".png");
      try (FileOutputStream out = new FileOutputStream(png)) {
         shot.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Screenshot of " + launcher.getSimpleName() + ": " + png.getAbsolutePath());
   }
}
