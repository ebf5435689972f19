/*
 * Extends the launcher with a Google Mobile Ads banner. After the parent's onCreate, it swaps in
 * the lite activity classes and title and logs the Play Services availability code. It then sizes
 * the banner from the screen width in dp and pins it to the top centre of the inherited
 * frameLayout before requesting an ad. Resume, pause and destroy are forwarded to the ad view so
 * it follows the activity lifecycle.
 */
package eldavan.daidlite;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GooglePlayServicesUtil;

import eldavan.daid.LauncherActivity;

public class LauncherActivityLite extends LauncherActivity {
  
  private AdView adView;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The parent runs first, so the three assignments below replace whatever it set for these
    // fields.
    super.onCreate(savedInstanceState);
    
    // Override parent settings
    this.viewImageClass = ViewImageLite.class;
    this.daidActivityClass = DaidLiteActivity.class;
    this.lite = true; 

    // Update Title
    TextView launcherTitle = (TextView)findViewById(R.id.launcherTitle);
    launcherTitle.setText(R.string.app_name_lite);
    
    // Libraries stats
    int as = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    Log.d("LauncherActivityLite", "isGooglePlayServicesAvailable " + as);
    GooglePlayServicesUtil.getErrorDialog(as, this, 666);
    
    // Dimensions at startup
    Display display = getWindowManager().getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);
    float dpf  = getResources().getDisplayMetrics().density;
    // Dividing pixels by density gives dp; for example, 1080 px at density 3.0 is 360 dp, which
    // falls through to BANNER below.
    float winHeight = metrics.heightPixels / dpf;
    float winWidth  = metrics.widthPixels / dpf;
    
    try {
      adView = new AdView(this);
      // 728 dp or wider fits the 728 dp leaderboard, 468 dp or wider the 468 dp full banner;
      // anything narrower gets the 320 dp banner.
      if (winWidth >= 728) {
        adView.setAdSize(AdSize.LEADERBOARD);
      } else if (winWidth >= 468) {
        adView.setAdSize(AdSize.FULL_BANNER);
      } else {
        adView.setAdSize(AdSize.BANNER);
      }     
      adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
    } catch (OutOfMemoryError exception) {
      Toast.makeText(this, "Out of memory error.", Toast.LENGTH_LONG).show();
      this.finish();
      return;
    }

    // When the inherited frameLayout is null, the ad view is built but never attached or loaded.
    if (frameLayout != null) {
      
      // WRAP_CONTENT keeps the ad at its own banner size, and the gravity places it at the top
      // middle of the frame.
      FrameLayout.LayoutParams adLayoutParams = new FrameLayout.LayoutParams(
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
    // The ad resumes after the parent resumes and pauses before the parent pauses, so its state
    // brackets the activity's.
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
}
