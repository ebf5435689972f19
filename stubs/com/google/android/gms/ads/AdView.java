// Stand-in for the Play services ads AdView: a plain box with the word "Ad" at the size it is
// given, in dp. No network, no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
  private AdSize adSize = AdSize.BANNER;

  public AdView(Context context) {
    super(context);
    setText("Ad");
    setGravity(Gravity.CENTER);
    setTextColor(Color.BLACK);
    setBackgroundColor(0xffffe082);
  }

  public void setAdSize(AdSize adSize) {
    this.adSize = adSize;
    requestLayout();
  }

  /**
   * The id is dropped here.
   */
  public void setAdUnitId(String adUnitId) {}

  /**
   * Does nothing here, where the real AdView fetches and shows an ad.
   */
  public void loadAd(AdRequest request) {}

  public void resume() {}

  public void pause() {}

  public void destroy() {}

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    float density = getResources().getDisplayMetrics().density;
    setMeasuredDimension((int) (adSize.widthDp * density), (int) (adSize.heightDp * density));
  }
}
