/*
 * Adds a banner ad to the image viewer. The lite flag is set before the parent's setup runs. The
 * ad size comes from the screen width in dp and the inherited usageCount: before five uses it is
 * capped at FULL_BANNER. The ad is pinned to the top centre of frameLayout, and its layout params
 * are kept so liteRelayoutHook can re-add it. Lifecycle calls are forwarded to the ad view.
 */
package eldavan.daidlite;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import eldavan.daid.ViewImage;

public class ViewImageLite extends ViewImage {

  private AdView adView;
  
  FrameLayout.LayoutParams adLayoutParams = null;
  
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // Set before super.onCreate so that the parent's setup, which runs inside that call, already
    // sees the lite flag.
    this.lite = true;
    super.onCreate(savedInstanceState);
    
    // Dimensions at startup
    Display display = getWindowManager().getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);
    float dpf  = getResources().getDisplayMetrics().density;
    float winHeight = metrics.heightPixels / dpf;
    float winWidth  = metrics.widthPixels / dpf;
    // Logs the inherited screen size fields next to the dp window size computed here.
    Log.d("ViewImageLite", "onCreate " + screenWidth + "x" + screenHeight + " " + winWidth + "x" +  winHeight);
    
    try {
      adView = new AdView(ViewImageLite.this);
      // After five uses the ad grows one size step where it fits, for example 500 dp wide moves
      // from BANNER to FULL_BANNER.
      if (usageCount >= 5) {
        if (winWidth >= 728) {
          adView.setAdSize(AdSize.LEADERBOARD);
        } else if (winWidth >= 468) {
          adView.setAdSize(AdSize.FULL_BANNER);
        } else {
          adView.setAdSize(AdSize.BANNER);
        }
      } else {
        // Before five uses the ad is never LEADERBOARD; for example, 800 dp gets FULL_BANNER here,
        // but LEADERBOARD once usageCount reaches five.
        if (winWidth > 700) {
          adView.setAdSize(AdSize.FULL_BANNER);
        } else {
          adView.setAdSize(AdSize.BANNER);
        }
      }
      adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
    } catch (OutOfMemoryError exception) {
      Toast.makeText(ViewImageLite.this, "Out of memory error.", Toast.LENGTH_LONG).show();
      ViewImageLite.this.finish();
      return;
    }

    if (frameLayout != null) {
      
      // Stored in a field rather than a local so liteRelayoutHook re-adds the ad with the same
      // size and gravity.
      this.adLayoutParams = new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.WRAP_CONTENT,
          FrameLayout.LayoutParams.WRAP_CONTENT,
          Gravity.CENTER_HORIZONTAL | Gravity.TOP);
      frameLayout.addView(adView, adLayoutParams);
      AdRequest.Builder builder = new AdRequest.Builder();

      adView.loadAd(builder.build());
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    adView.resume();
  }

  @Override
  public void onPause() {
    adView.pause();
    super.onPause();
  }

  @Override
  public void onDestroy() {
    if (adView != null) adView.destroy();	// null when onCreate ran out of memory
    super.onDestroy();
  }
  
  @Override
  protected void liteRelayoutHook() {
    // Re-add the ad view so it sits on top of the rebuilt layout
    frameLayout.removeView(adView);
    frameLayout.addView(adView, adLayoutParams);
  }
}
