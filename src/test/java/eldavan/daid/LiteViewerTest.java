/*
 * Tests the lite viewer's limits. Its ad banner must stay the frame's top child through mode
 * changes, and its menu has a buy item. The stored use count rises after 30 seconds of unbroken
 * viewing, and every fifth use asks the user to buy. After ten uses, effects and skew stop
 * working. Each viewer starts with its count already stored in preferences.
 */
package eldavan.daid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import eldavan.daidlite.ViewImageLite;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

public class LiteViewerTest extends AppTest {
   /** The test's own setup of the stored use count, before the viewer starts. */
   static ActivityController<ViewImageLite> liteViewer(int storedUses) throws Exception {
      // The count is stored as a string, under the viewer's class name with mode 0 (private);
      // commit writes it before the viewer starts and reads it.
      RuntimeEnvironment.getApplication().getSharedPreferences(ViewImageLite.class.getName(), 0).edit()
            .putString(ViewImage.KEY_USAGE_COUNT, "" + storedUses).commit();
      return viewer(ViewImageLite.class, ViewerTest.pictureIntent(ViewImageLite.class));
   }

   static void assertAdOnTop(FrameLayout frame) {
      // The last child draws on top, so the banner must be that child.
      assertTrue(frame.getChildAt(frame.getChildCount() - 1) instanceof AdView);
   }

   static CharSequence latestMessage() {
      return ((ShadowAlertDialog) Shadow.extract(ShadowAlertDialog.getLatestAlertDialog())).getMessage();
   }

   @Test
   public void adStaysOnTopAndMenuHasBuy() throws Exception {
      ViewImage vi = liteViewer(0).get();
      assertAdOnTop(vi.frameLayout);
      // On the 800dp screen the viewer's banner is 468 wide.
      assertEquals(468, vi.frameLayout.getChildAt(vi.frameLayout.getChildCount() - 1).getWidth());
      RuntimeEnvironment.setQualifiers("w400dp-h300dp-land");	// after five uses, still no wider than the screen
      ViewImage small = liteViewer(5).get();
      assertEquals(320, small.frameLayout.getChildAt(small.frameLayout.getChildCount() - 1).getWidth());
      // Entering and leaving the magnifier rearranges the frame, and the banner must end up on top
      // each time.
      shadowOf(vi).clickMenuItem(R.id.magnifier);
      assertAdOnTop(vi.frameLayout);
      shadowOf(vi).clickMenuItem(R.id.exitMode);
      assertAdOnTop(vi.frameLayout);

      RoboMenu menu = new RoboMenu(vi);
      idle();
      // onCreateOptionsMenu is called by hand on a fresh menu, after idling, to check that the buy
      // item is added.
      vi.onCreateOptionsMenu(menu);
      shadowOf(vi).clickMenuItem(R.id.buy);
      Intent buy = shadowOf(vi).getNextStartedActivity();
      assertNotNull(menu.findItem(R.id.buy));
      assertEquals(Intent.ACTION_VIEW, buy.getAction());
      assertEquals("market://details?id=eldavan.daid", buy.getDataString());
   }

   @Test
   public void useCountsAfterThirtySecondsAndEveryFifthAsksToBuy() throws Exception {
      ActivityController<ViewImageLite> controller = liteViewer(3);
      ViewImage vi = controller.get();
      // 29 seconds, then a pause and resume, then 29 seconds more: 58 seconds in all, but resuming
      // restarts the 30-second wait, so the count stays at 3.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
      controller.pause();
      controller.resume();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
      assertEquals(3, vi.getUsageCount());
      assertNull(ShadowAlertDialog.getLatestAlertDialog());
      // One more second completes 30 unbroken seconds, so the count rises to 4, still with no
      // prompt.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      assertEquals(4, vi.getUsageCount());
      assertNull(ShadowAlertDialog.getLatestAlertDialog());
      controller.pause();
      controller.resume();
      // After another restart, a full 30 seconds makes the count 5, a multiple of five, and the
      // buy prompt appears.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
      assertEquals(ViewImage.MESSAGE_REGULAR_USER, latestMessage());
      // The prompt's positive button starts a VIEW intent for the full app's details address.
      ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      idle();
      assertEquals("market://details?id=eldavan.daid", shadowOf(vi).getNextStartedActivity().getDataString());
   }

   @Test
   public void effectsAndSkewLockedAfterTenUses() throws Exception {
      // At ten uses the skew panel still opens.
      ViewImage unlocked = liteViewer(10).get();
      shadowOf(unlocked).clickMenuItem(R.id.skew);
      assertNotNull(unlocked.skewView);

      ViewImage vi = liteViewer(11).get();
      // Kept to prove that none of the locked effects changed the picture.
      int pixel = vi.bitmap.getPixel(0, 0);
      for (int id : new int[] { R.id.greyscale, R.id.emboss, R.id.negative, R.id.posterize, R.id.posterize2, R.id.skew }) {
         // Cleared so that each message read belongs to this click's dialog.
         ShadowAlertDialog.reset();
         shadowOf(vi).clickMenuItem(id);
         assertEquals(ViewImage.MESSAGE_LOCKED_EFFECT, latestMessage());
      }
      // No effect started a progress bar and no skew panel was made.
      assertNull(vi.progressBar);
      assertNull(vi.skewView);
      assertEquals(pixel, vi.bitmap.getPixel(0, 0));
   }
}
