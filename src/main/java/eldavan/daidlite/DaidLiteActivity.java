/*
 * Runs the parent activity's setup, then points its image viewer class at the lite viewer, which
 * shows ads.
 */
package eldavan.daidlite;

import android.os.Bundle;

import eldavan.daid.DaidActivity;

public class DaidLiteActivity extends DaidActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    viewImageClass = ViewImageLite.class;
  }
}
