// Stand-in for the Play services ads AdSize: the ad service is not rebuilt here.
package com.google.android.gms.ads;

public final class AdSize {
  public static final AdSize BANNER = new AdSize(320, 50);
  public static final AdSize FULL_BANNER = new AdSize(468, 60);
  public static final AdSize LEADERBOARD = new AdSize(728, 90);

  final int widthDp, heightDp;

  /**
   * Package-private here, unlike the real AdSize, whose constructor is public.
   */
  AdSize(int widthDp, int heightDp) {
    this.widthDp = widthDp;
    this.heightDp = heightDp;
  }
}
