/*
 * Builds a scrollable help panel from fixed HTML text whose version placeholder is filled from a
 * string resource. The text goes into a TextView with tappable links, and an image getter supplies
 * the inline logo. The width passed to the constructor sizes the logo, and the text size is taken
 * in pixels. The panel serves both as an overlay in the grid activity and as the whole content of
 * the help activity.
 */
package eldavan.daid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class HelpView extends RelativeLayout {
	
	/**
	 * The constructor replaces "VERSION" in this text; its single img tag is resolved by
	 * imgGetter.
	 */
	static final String html = "<div><img src=\"isologo.png\"/></div>Version VERSION<br>by ExampleLabs<p>Surprise your friends by becoming an excellent artist just like that. Artist's Eye is utility that helps you to draw or paint with real pen or pencil to paper or canvas.<br>Choose model picture (e.g. photo) and while you draw watch your drawing through the phone or tablet (that need to have camera). Model will be shown semi-transparent on the top of your ongoing drawing helping you to outline the contours. It is best if you can attach phone to some kind of support stand so that it stays still and both hands are free.<br>This is not cheating but a new way of working and learning as well.<p>Usage:<br>&#8226; Select model picture<br>&#8226; Pan, zoom (pinch), rotate (from menu) and set suitable transparency level (from slider)<br>&#8226; Use Skew tool for perspective correction if camera is not in right angle<br>&#8226; Draw with real pen to paper and watch the work through the Artist's Eye<br>&#8226; Adjust camera focus, flash light torch and take photos of ongoing art work (via menu)<p>Links:<br>&#8226; <a href=\"https://www.youtube.com/watch?v=nCr9eDNVZCw\">Usage Video on YouTube</a><br>&#8226; <a href=\"https://www.facebook.com/pages/Artists-Eye/383460878360638\">Artist's Eye Facebook Page</a><br>&#8226; <a href=\"https://play.google.com/store/apps/developer?id=ExampleLabs\">More ExampleLabs Apps on Google Play</a><br><p>Press Android Back button to return.";
	/**
	 * Must be set before Html.fromHtml runs, because imgGetter reads it while parsing; if it were
	 * still 0 the logo bounds would be empty.
	 */
	int width = 0;
	/**
	 * Html.fromHtml calls this for each img tag; a source other than the logo name gets null.
	 */
	private Html.ImageGetter imgGetter = new Html.ImageGetter() {
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			if (source.compareTo("isologo.png") == 0) {
				Log.d("ImageGetter", source);
				drawable = getResources().getDrawable(R.drawable.isologo);
				// Height over width keeps the logo's aspect. For example, with width 1280 and a
				// 200x100 logo, iw=768 and of=256, so the bounds are 256..1024 across and 384
				// tall.
				double ratio = (double)drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
				// Logo takes 60% of the width, centered
				int iw = (int)(width * .6);
				int of = (int)(width * .2);
				drawable.setBounds(of, 0, of+iw, (int)(iw * ratio));
			}
			return drawable;}};
			

	public HelpView(Context c, int w, int textSize) {
	    super(c);
	    // Assigned before setText, because the image getter needs the width during parsing.
	    this.width = w;
	    TextView text = new TextView(c);
	    // Makes the anchors in the HTML open their links when tapped.
	    text.setMovementMethod(LinkMovementMethod.getInstance());
	    text.setText(Html.fromHtml(html.replace("VERSION", 
                  getResources().getString(R.string.app_version)), imgGetter, null));
	    // The size is in pixels, so callers pass a pixel value rather than scaled points.
	    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	    text.setTextColor(Color.BLACK);
	    text.setBackgroundColor(Color.rgb(255, 255, 221));
	    RelativeLayout.LayoutParams center = new RelativeLayout.LayoutParams(
	    	      RelativeLayout.LayoutParams.MATCH_PARENT,
	    	      RelativeLayout.LayoutParams.MATCH_PARENT);
	    ScrollView scrollView = new ScrollView(c);
	    scrollView.addView(text);
	    // The scroll view fills the layout, so text longer than the screen can scroll.
	    this.addView(scrollView, center);
	}

}
