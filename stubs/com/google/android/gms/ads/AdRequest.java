// Stand-in for the Play services ads AdRequest: the ad service is not rebuilt here.
package com.google.android.gms.ads;

public final class AdRequest {
  public static final class Builder {
    /**
     * Builds an empty request here, with no targeting.
     */
    public AdRequest build() {
      return new AdRequest();
    }
  }
}
