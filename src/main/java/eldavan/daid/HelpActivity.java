/*
 * Shows the help panel as a full-screen landscape activity, with the text size scaled to the
 * screen height.
 */
package eldavan.daid;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Display;

public class HelpActivity extends Activity
{
	   @Override
	   public void onCreate(Bundle savedInstanceState)
	   {
	      super.onCreate(savedInstanceState);
	      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	      Display display = getWindowManager().getDefaultDisplay();      
	      int screenWidth = display.getWidth();
	      int screenHeight = display.getHeight();
	      // The text size is 6% of the screen height, for example 720 px gives 43 px, which
	      // HelpView applies as a pixel size.
	      int textSize = (int)(screenHeight * 0.06);
	      HelpView helpView = new HelpView(this, screenWidth, textSize);
	      setContentView(helpView);
	   }
}
