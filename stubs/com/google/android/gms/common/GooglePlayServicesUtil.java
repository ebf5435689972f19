// Stand-in for Play services' GooglePlayServicesUtil: services count as available, so there is
// never an error dialog to give.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
  public static int isGooglePlayServicesAvailable(Context context) {
    // Always 0, the success code, here; the real check can report missing or outdated services.
    return 0;
  }

  public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
    return null;
  }
}
