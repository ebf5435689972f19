/*
 * Start screen whose buttons are bound by name from the layout. browse opens the grid, help opens
 * the help screen, and pick asks the system picker for an image. Only a successful pick reaches
 * the viewer, which gets the image's content URI in the "uri" extra. Landscape is requested before
 * the layout is set.
 */
package eldavan.daid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Start screen: browse the gallery grid, pick a picture with the system picker, or read the help.
 * The class fields are read when a button is pressed, so a subclass may set them after onCreate.
 */
public class LauncherActivity extends Activity
{
   /**
    * Request code that ties the picker's answer in onActivityResult to the pick started here.
    */
   static final int PICK_IMAGE = 1;
   protected Class viewImageClass = ViewImage.class;
   protected Class daidActivityClass = DaidActivity.class;
   protected boolean lite = false;
   /**
    * Root frame of the launcher layout; it is protected, so a subclass can add its own views to it
    * after onCreate.
    */
   protected FrameLayout frameLayout;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      setContentView(R.layout.launcher);
      frameLayout = (FrameLayout) findViewById(R.id.launcherFrame);
   }

   public void browse(View v)
   {
      startActivity(new Intent(this, daidActivityClass));
   }

   public void pick(View v)
   {
      Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
      startActivityForResult(intent, PICK_IMAGE);
   }

   public void help(View v)
   {
      startActivity(new Intent(this, HelpActivity.class));
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
      // A cancelled pick opens nothing.
      if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null)
      {
         Intent intent = new Intent(this, viewImageClass);
         // data.getData() is the picked item's content URI, passed on unchanged.
         intent.putExtra("uri", data.getData());
         startActivity(intent);
      }
   }
}
