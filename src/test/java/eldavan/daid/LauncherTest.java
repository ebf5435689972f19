/*
 * Tests both launchers by pressing browse, pick and help in turn and checking which activity each
 * one starts; the picker's answer is faked with a fixed content URI. The full launcher's picked
 * URI is also opened in a real viewer to prove it loads. The lite launcher must dock a banner
 * whose width follows the screen, and the help page must render its HTML with links and a scaled
 * logo.
 */
package eldavan.daid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import eldavan.daidlite.DaidLiteActivity;
import eldavan.daidlite.LauncherActivityLite;
import eldavan.daidlite.ViewImageLite;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class LauncherTest extends AppTest {
   /**
    * Content URI returned as the picker's answer; the launcher must pass it unchanged in the "uri"
    * extra.
    */
   static final Uri PICKED = Uri.parse("content://media/external/images/media/1");

   /** Presses each button and answers the picker; returns the activities that were started. */
   static Intent[] pressAll(Activity launcher, int pickResult) {
      ShadowActivity shadow = shadowOf(launcher);
      launcher.findViewById(R.id.browseButton).performClick();
      Intent browse = shadow.getNextStartedActivity();
      launcher.findViewById(R.id.pickButton).performClick();
      Intent pick = shadow.getNextStartedActivity();
      assertEquals(Intent.ACTION_PICK, pick.getAction());
      // Answers the pick with the given result code; on RESULT_CANCELED the launcher starts
      // nothing, so the next read returns null.
      shadow.receiveResult(pick, pickResult, new Intent().setData(PICKED));
      // getNextStartedActivity takes each intent off the queue, so every press reads only what it
      // started itself.
      Intent view = shadow.getNextStartedActivity();
      launcher.findViewById(R.id.helpButton).performClick();
      // Returned in the order browse, viewer, help; the viewer entry is null when the pick was
      // cancelled.
      return new Intent[] { browse, view, shadow.getNextStartedActivity() };
   }

   @Test
   public void fullLauncherOpensEachScreen() throws Exception {
      // The only picture stored, so the content URI with id 1 can resolve to it.
      picture("DCIM/a.png", 400, 200, Color.RED);
      Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
      assertEquals("Daid", ((TextView) launcher.findViewById(R.id.launcherTitle)).getText().toString());
      Intent[] started = pressAll(launcher, Activity.RESULT_OK);
      assertEquals(DaidActivity.class.getName(), started[0].getComponent().getClassName());
      assertEquals(ViewImage.class.getName(), started[1].getComponent().getClassName());
      assertEquals(PICKED, started[1].getParcelableExtra("uri"));
      // Loaded through the URI, the picture keeps its 400-pixel width, unlike the half size that a
      // "filename" path gives in ViewerTest.
      assertEquals(400, viewer(ViewImage.class, started[1]).get().bitmap.getWidth());
      assertEquals(HelpActivity.class.getName(), started[2].getComponent().getClassName());
   }

   @Test
   public void cancelledPickOpensNothing() {
      Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
      assertNull(pressAll(launcher, Activity.RESULT_CANCELED)[1]);
   }

   @Test
   public void liteLauncherDocksAdAndOpensLiteScreens() {
      Activity launcher = Robolectric.buildActivity(LauncherActivityLite.class).setup().get();
      assertEquals("Daid Lite", ((TextView) launcher.findViewById(eldavan.daidlite.R.id.launcherTitle)).getText().toString());
      FrameLayout frame = (FrameLayout) launcher.findViewById(R.id.launcherFrame);
      // The banner must be the frame's last child, so it draws above everything else.
      AdView ad = (AdView) frame.getChildAt(frame.getChildCount() - 1);
      // Docked at the top centre of the frame.
      assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, ((FrameLayout.LayoutParams) ad.getLayoutParams()).gravity);
      // On the 800dp-wide screen the banner is 728 wide.
      assertEquals(728, ad.getWidth());
      Intent[] started = pressAll(launcher, Activity.RESULT_OK);
      assertEquals(DaidLiteActivity.class.getName(), started[0].getComponent().getClassName());
      assertEquals(ViewImageLite.class.getName(), started[1].getComponent().getClassName());

      RuntimeEnvironment.setQualifiers("w400dp-h300dp-land");	// narrower than the full banner
      launcher = Robolectric.buildActivity(LauncherActivityLite.class).setup().get();
      frame = (FrameLayout) launcher.findViewById(R.id.launcherFrame);
      // On the 400dp screen the banner narrows to 320.
      assertEquals(320, frame.getChildAt(frame.getChildCount() - 1).getWidth());
   }

   @Test
   public void helpPageShowsLogoVersionAndLinks() {
      HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
      HelpView view = (HelpView) ((FrameLayout) help.findViewById(android.R.id.content)).getChildAt(0);
      TextView text = (TextView) ((ScrollView) view.getChildAt(0)).getChildAt(0);
      Spanned html = (Spanned) text.getText();
      // The help text is parsed HTML; it must contain three links and one inline logo image.
      assertTrue(html.toString().contains("Version 1.0"));
      assertEquals(3, html.getSpans(0, html.length(), URLSpan.class).length);
      ImageSpan logo = html.getSpans(0, html.length(), ImageSpan.class)[0];
      // The logo's drawable bounds are 480 wide.
      assertEquals(480, logo.getDrawable().getBounds().width());
   }
}
