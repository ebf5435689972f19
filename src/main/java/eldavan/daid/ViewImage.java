/*
 * Shows a picture as a see-through overlay above the live back-camera preview, with an alpha
 * slider and a menu of effects, rotation, grid, skew, a 2x magnifier, flashlight and photo
 * capture. onCreate loads the shared mutable bitmap, onResume opens the camera and picks a preview
 * size, and the first window focus measures the layout and slides a CameraView beneath the
 * overlay. Effects run on a worker thread that rewrites bitmap in place and posts the finish back
 * through mHandler, while processing keeps the menu shut. The camera is released in each onPause
 * and reopened in onResume; with lite set, a stored usage count can lock effects.
 */
package eldavan.daid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class ViewImage extends Activity {
	private final static String TAG = "ViewImage";

	/**
	 * Display size read once in onCreate; ratx and raty scale percentages by it, and onResume
	 * tries it first as the preview size.
	 */
	protected int screenWidth,screenHeight;
	/**
	 * When set, onResume counts usage and onCreate may set locked; it also decides whether the buy
	 * item stays in the menu.
	 */
	protected boolean lite=false;
	protected FrameLayout frameLayout=null;
	Camera camera=null;
	CameraView videoView=null;
	SeekBar bar=null;
	FrameLayout.LayoutParams barLayoutParams=null; 
	FrameLayout.LayoutParams menuBLayoutParams=null;
	ImageButton menuB=null;
	FrameLayout.LayoutParams videoParams;
	TouchImageView imageView=null;
	TwoDScrollView magnifierView;
	TextView magnifierText;
	/**
	 * dispWidth also works as a flag: 0 means the camera layout has not been built yet, and
	 * onWindowFocusChanged builds it only while it is 0.
	 */
	int dispWidth=0,dispHeight;	// size of the frame layout
	int videoWidth,videoX;		// width and horizontal offset of the camera preview; differ from dispWidth and 0 if there are black side borders
	/**
	 * The one working picture: mutable ARGB_8888, shown by imageView and changed in place by
	 * effects, rotate and drawGrid, so redrawing imageView is enough to show a change.
	 */
	Bitmap bitmap=null;
	/**
	 * Total turn applied by the rotate menu item, kept as 0, -90, -180 or -270 so that the normal
	 * effect can reapply it to a freshly loaded picture.
	 */
	int rotation=0;
	/**
	 * True from the start of an effect's worker thread until its result is posted back;
	 * onPrepareOptionsMenu refuses to open the menu while it holds.
	 */
	boolean processing=false;
	Handler mHandler=new Handler();
	ProgressBar progressBar=null;
	HelpView helpView=null;
	private String filename;
	private Uri uri;
	protected int usageCount;
	static final String MESSAGE_REGULAR_USER="Seems that you are using free trial regularly. Consider greeting the developer by purchasing ad-free full version.";
	static final String MESSAGE_LOCKED_EFFECT="Effects are only available in the full version.";
	/**
	 * magnifierMode picks which menu selectMenu inflates; locked is fixed once in onCreate and
	 * routes the locked effects and skew to the store dialog.
	 */
	boolean magnifierMode,locked=false;

	SoundPool soundPool=null;
	int shutterSound=0;

	boolean flashlight=false;

	FrameLayout skewView=null;
	/**
	 * Skew amounts (0 to 30) kept across openings of the skew panel, so a reopened panel starts
	 * its bars where they were left.
	 */
	int skewV=0,skewH=0;

	/**
	 * A second main-thread handler, used only by exitMagnifier to defer the menu switch.
	 */
	Handler handler=new Handler();
	Runnable stampUsageTask=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		Display display=getWindowManager().getDefaultDisplay();
		screenWidth=display.getWidth();
		screenHeight=display.getHeight();

		Intent i=getIntent();
		Bundle extras=i.getExtras();
		// A file path is preferred; the uri extra is read only when no filename was given, and
		// loadBitmap follows the same order.
		filename=extras.getString("filename");
		if(filename==null) {
			uri=extras.getParcelable("uri");
			}
		imageView=new TouchImageView(this);
		// The picture is decoded right after this, so memory is freed first; an OutOfMemoryError
		// from loadBitmap ends the activity below.
		System.gc();		// because image load is following up
		try {
			bitmap=loadBitmap();
			} catch(OutOfMemoryError e) {
				Toast.makeText(this, "Out of memory error.", Toast.LENGTH_LONG).show();
				finish();
				return;
			} catch(IOException e) {
				Toast.makeText(this, "Failed to load image.", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		if(bitmap==null) {
			Toast.makeText(this, "Failed to load image.", Toast.LENGTH_LONG).show();
			finish();
			return;
			}
		imageView.setImageBitmap(bitmap);
		frameLayout=new FrameLayout(this);
		frameLayout.addView(imageView);
		setContentView(frameLayout);

		// The seek bar value 0 to 255 is passed straight to imageView's alpha, so the overlay
		// starts half see-through at 128.
		bar=new VerticalSeekBar(this);
		bar.setMax(255);
		// 40 px wide and 75 percent of the screen height, e.g. raty(75) on a 480 px high screen
		// gives 360 px.
		barLayoutParams=new FrameLayout.LayoutParams(40, raty(75), Gravity.CENTER_VERTICAL+Gravity.LEFT);
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser){
				imageView.setAlpha(seekBar.getProgress());
				}
			}
		);
		frameLayout.addView(bar, barLayoutParams);
		bar.setProgress(128);
		imageView.setAlpha(128);

		menuB=new ImageButton(this);
		menuB.setBackgroundResource(R.drawable.menubutton);
		menuB.setImageResource(R.drawable.menu);
		menuBLayoutParams=new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT,
			Gravity.TOP+Gravity.LEFT);
		menuB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();
				}
			}
		);
		frameLayout.addView(menuB, menuBLayoutParams);

		// One stream is enough, as only the shutter sound is played through this pool.
		soundPool=new SoundPool(1,AudioManager.STREAM_NOTIFICATION,0);
		shutterSound=soundPool.load(this, R.raw.shutter, 0);
		
		usageCount=getUsageCount();
		// Locking is decided once per creation: with lite, a stored count of 11 or more locks the
		// effects until the activity is recreated.
		if(lite && usageCount>10) locked=true;
		}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// The camera is opened on each resume because onPause releases it.
			camera=Camera.open();
			} catch(RuntimeException e) {
				Toast.makeText(this, "Failed to open camera.", Toast.LENGTH_LONG).show();
				finish();
				return;
				}
		if(camera!=null){
			Camera.Parameters params=camera.getParameters();
			List<Size> sizes=params.getSupportedPreviewSizes();
			{
			boolean setSize=false;
			// An exact match to the screen size is tried first; the loop does not stop, but every
			// match sets the same size.
			for(Size s:sizes) {
				if(s.width==screenWidth && s.height==screenHeight) {
					params.setPreviewSize(screenWidth, screenHeight);
					setSize=true;
					}
				}
			// Otherwise any supported size with exactly the same width-to-height ratio is taken,
			// and with several matches the last one in the list wins, e.g. 640x384 on an 800x480
			// screen; with none, the camera's own default stays.
			if(!setSize) {
				double aspectRatio=((double)screenWidth)/screenHeight;
				for(Size s:sizes) {
					if(((double)s.width)/s.height==aspectRatio) {
						params.setPreviewSize(s.width, s.height);
						}
					}
				}
			}
			if(flashlight) params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);	// the new camera starts dark
			camera.setParameters(params);
			if(videoView!=null) videoView.setCamera(camera);
			if(lite){
				// A usage is counted only when the activity stays resumed for 30 seconds, since
				// onPause removes this task before it runs.
				stampUsageTask=new Runnable(){
					public void run() {
						incUsageCount();
						}
					}
				;
				mHandler.postDelayed(stampUsageTask,30000);
			}
		} else {
			Toast.makeText(this, "Failed to open back-facing camera.", Toast.LENGTH_LONG).show();
			finish();
			return;
			}
		}

	// the layout below is built only once, on the first focus after opening
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Needs a camera because the preview size decides the layout; the width is only known once
		// the window has been laid out, which focus signals.
		if(hasFocus && dispWidth==0 && camera!=null) {
			dispWidth=frameLayout.getWidth();
			dispHeight=frameLayout.getHeight();
			if(videoView==null){
				// The views are removed and re-added after videoView so that the preview sits
				// beneath the overlay, the bar and the menu button, which draw in the order they
				// were added.
				frameLayout.removeView(menuB);
				frameLayout.removeView(bar);
				frameLayout.removeView(imageView);
				videoView=new CameraView(this,null);
				videoParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER);
				// Exact ratio equality is required, as in onResume's choice of preview size.
				if((double)dispWidth/dispHeight==(double)camera.getParameters().getPreviewSize().width/camera.getParameters().getPreviewSize().height) {
					frameLayout.addView(videoView);
					videoWidth=dispWidth;
					videoX=0;
				} else {	// videoView is too wide -- add black side margins
					// The preview keeps its ratio at full height, e.g. a 640x480 preview on a
					// 1280x720 layout gives videoWidth 960 and videoX 160 on each side.
					videoWidth=(int)((double)camera.getParameters().getPreviewSize().width/camera.getParameters().getPreviewSize().height*dispHeight);
					videoX=(dispWidth-videoWidth)/2;
					videoParams.setMargins(videoX,0,videoX,0);
					frameLayout.addView(videoView,videoParams);
					}
				videoView.setCamera(camera);
				frameLayout.addView(imageView);
				frameLayout.addView(bar, barLayoutParams);
				frameLayout.addView(menuB, menuBLayoutParams);
				liteRelayoutHook();
				}
			}
		}

	void enterMagnifier(){
			// An open skew panel is closed first, so it does not stay above the magnifier.
			if(skewView!=null) {
			frameLayout.removeView(skewView);
			skewView=null;
			}

		frameLayout.removeView(menuB);
		frameLayout.removeView(bar);
		frameLayout.removeView(imageView);
		frameLayout.removeView(videoView);

		// Preview and overlay are placed in a child at twice the layout size, keeping the
		// preview's side margins doubled too, so both are enlarged alike and stay aligned.
		FrameLayout sContent=new FrameLayout(this);		// content of scrollview with video+image
		FrameLayout.LayoutParams vPars=new FrameLayout.LayoutParams(videoWidth*2,dispHeight*2);
		vPars.setMargins(videoX*2, 0, videoX*2, 0);
		sContent.addView(videoView,vPars);
		FrameLayout.LayoutParams iPars=new FrameLayout.LayoutParams(dispWidth*2,dispHeight*2);
		imageView.magnifier();
		sContent.addView(imageView, iPars);

		magnifierView=new TwoDScrollView(this);
		magnifierView.addView(sContent);
		frameLayout.addView(magnifierView);

		magnifierText=new TextView(this);
		magnifierText.setText("Magnifier Mode");
		magnifierText.setTextSize(20);
		magnifierText.setTextColor(0xffffffff);
		magnifierText.setShadowLayer(2,2,2,0xff000000);
		FrameLayout.LayoutParams mtPars=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.TOP+Gravity.RIGHT);
		mtPars.setMargins(0, 15, 15, 0);
		frameLayout.addView(magnifierText,mtPars);

		// The bar and the menu button are re-added after magnifierView so they stay on top of it.
		frameLayout.addView(bar, barLayoutParams);
		frameLayout.addView(menuB, menuBLayoutParams);
		liteRelayoutHook();

		magnifierMode=true;
		ActivityCompat.invalidateOptionsMenu(this);	// switch to the magnifier menu
		}

	void exitMagnifier(){
		frameLayout.removeView(menuB);
		frameLayout.removeView(bar);
		frameLayout.removeView(magnifierText);
		frameLayout.removeView(magnifierView);
		((FrameLayout)imageView.getParent()).removeAllViews();
		magnifierText=null;
		magnifierView=null;

		imageView.unmagnifier();

		// Same stacking order as the first layout: preview, overlay, bar, button.
		frameLayout.addView(videoView,videoParams);
		FrameLayout.LayoutParams iPars=new FrameLayout.LayoutParams(dispWidth,dispHeight);
		frameLayout.addView(imageView, iPars);
		frameLayout.addView(bar, barLayoutParams);
		frameLayout.addView(menuB, menuBLayoutParams);
		liteRelayoutHook();

		// The flag and the menu change are posted, so they take effect after the current menu or
		// back-key callback has returned.
		Runnable magOff=new Runnable(){
			public void run() {
				magnifierMode=false;
				ActivityCompat.invalidateOptionsMenu(ViewImage.this);	// restore the normal menu
				}
			}
		;
		handler.post(magOff);
		}

	void enterSkew(){

		// Only one skew panel exists at a time; a new one replaces an open one.
		if(skewView!=null) {
			frameLayout.removeView(skewView);
			skewView=null;
			}
		
		final SeekBar skewBarV=new VerticalSeekBar(this);
		// Both bars run 0 to 30; each change sends the current pair of values to imageView.skew.
		skewBarV.setMax(30);
		skewBarV.setProgress(skewV);
		final SeekBar skewBarH=new SeekBar(this);
		skewBarH.setMax(30);
		skewBarH.setProgress(skewH);
		FrameLayout.LayoutParams skewBarVLayoutParams=new FrameLayout.LayoutParams(40, raty(55), Gravity.BOTTOM+Gravity.LEFT);
		skewBarVLayoutParams.setMargins(0, 0, 0, 50);
		FrameLayout.LayoutParams skewBarHLayoutParams=new FrameLayout.LayoutParams(ratx(55), 40, Gravity.BOTTOM+Gravity.LEFT);
		skewBarHLayoutParams.setMargins(50, 0, 0, 0);
		skewBarV.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser){
				skewV=skewBarV.getProgress();
				imageView.skew(skewV,skewH);
				}
			}
		);
		skewBarH.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser){
				skewH=skewBarH.getProgress();
				imageView.skew(skewV,skewH);
				}
			}
		);
		final ImageButton resetB=new ImageButton(this);
		resetB.setBackgroundResource(R.drawable.menubutton);
		resetB.setImageResource(R.drawable.delete);
		FrameLayout.LayoutParams resetBLayoutParams=new FrameLayout.LayoutParams(40,40,Gravity.BOTTOM+Gravity.LEFT);
		resetB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Setting the bars to 0 fires their listeners when they were not already there,
				// which passes the zeros to imageView.skew.
				skewH=skewV=0;
				skewBarV.setProgress(0);
				skewBarH.setProgress(0);
				}
			}
		);
		final ImageButton okB=new ImageButton(this);
		okB.setBackgroundResource(R.drawable.custombutton);
		okB.setImageResource(R.drawable.check);
		FrameLayout.LayoutParams okBLayoutParams=new FrameLayout.LayoutParams(60,60,Gravity.TOP+Gravity.RIGHT);
		okB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closing the panel keeps the skew; skewV and skewH hold the values for the next
				// opening.
				frameLayout.removeView(skewView);
				skewView=null;
				}
			}
		);
		skewView=new FrameLayout(this);
		skewView.setBackgroundResource(R.drawable.skewborder);
		FrameLayout.LayoutParams barsLayoutParams=new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,
			Gravity.CENTER);
		skewView.addView(skewBarV,skewBarVLayoutParams);
		skewView.addView(skewBarH,skewBarHLayoutParams);
		skewView.addView(resetB,resetBLayoutParams);
		skewView.addView(okB,okBLayoutParams);

		frameLayout.addView(skewView, barsLayoutParams);
		}

	protected void liteRelayoutHook(){}

	@Override
	public void onDestroy() {
		// Releasing the pool frees the loaded shutter sound.
		if(soundPool!=null) soundPool.release();	// null when the image failed to load
		super.onDestroy();
		}

	@Override
	public void onPause() {
		super.onPause();
		if(camera!=null) {
			// Released here so the camera is free while paused; onResume opens a new one.
			camera.release();
			camera=null;
			}
		// Cancels the pending usage stamp when the pause comes within 30 seconds of resuming.
		if(lite) mHandler.removeCallbacks(stampUsageTask);	// only lite
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(TAG,"onCreateOptionsMenu");
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {	// menu contents are built here on Honeycomb and later
			selectMenu(menu);
			}
		return true;
		}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(!processing && helpView==null) {
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {	// older versions rebuild the menu each time it is shown
				selectMenu(menu);
				}
			return true;	// open ...
		} else {
			return false;	// ... or don't open menu when effect is in progress or help is shown
			}
		}

	void selectMenu(Menu menu) {
		// The menu is cleared and rebuilt each time, so switching to or from the magnifier menu
		// never leaves items from the other.
		menu.clear();
		MenuInflater inflater=getMenuInflater();
		if(magnifierMode) {
			inflater.inflate(R.menu.emenu,menu);
		} else {
			inflater.inflate(R.menu.menu,menu);
			// The buy item is shown only when lite is set.
			if(!lite) menu.removeItem(R.id.buy);
			MenuItem checkable=menu.findItem(R.id.flashlight);
			// Keeps the check mark in step with the flashlight field, which survives menu
			// rebuilds.
			checkable.setChecked(flashlight);
			}
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.greyscale:
			case R.id.emboss:
			case R.id.negative:
			case R.id.posterize:
			case R.id.posterize2:
				// When not locked, these effects fall through to the normal case, so all six reach
				// effect with their own id.
				if(locked) { toStoreDialog(MESSAGE_LOCKED_EFFECT); break; }
			case R.id.normal:
				effect(item.getItemId());
				break;
			case R.id.exitMode:
				exitMagnifier();
				break;
			case R.id.focus:
				focusCamera();
				break;
			case R.id.help:
				helpView=new HelpView(this,screenWidth,raty(6));
				frameLayout.addView(helpView);
				break;
			case R.id.video:
				Intent vi=new Intent(Intent.ACTION_VIEW);
				vi.setData(Uri.parse("http://www.youtube.com/watch?v=nCr9eDNVZCw"));
				startActivity(vi);
				break;
			case R.id.buy:
				Intent i=new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=eldavan.daid"));
				startActivity(i);
				break;
			case R.id.rotate:
				try {
					bitmap=rotate(bitmap,-90);	// modifies the working bitmap
					imageView.setImageBitmap(bitmap);
					// Counts down by 90 and wraps at a full turn, so the value stays among 0, -90,
					// -180 and -270.
					rotation-=90;
					if(rotation==-360) rotation=0;
					} catch(OutOfMemoryError e) {
						Toast.makeText(this, "Out of memory error.", Toast.LENGTH_LONG).show();
					}
				break;
			case R.id.grid:
				drawGrid();
				break;
			case R.id.reset:
				imageView.setImageBitmap(bitmap);
				break;
			case R.id.skew:
				if(locked) { toStoreDialog(MESSAGE_LOCKED_EFFECT); break; }
				enterSkew();
				break;
			case R.id.magnifier:
				enterMagnifier();
				break;
			case R.id.shoot:
				playShutterSound();
				takePhoto();
				break;
			case R.id.flashlight:
				// The new state is the opposite of the item's current check, and it is also kept
				// in the field so onResume can turn the torch back on for a new camera.
				flashlight=!item.isChecked();
				item.setChecked(flashlight);
				Camera.Parameters p=camera.getParameters();
				p.setFlashMode(flashlight?Camera.Parameters.FLASH_MODE_TORCH:Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(p);
				break;
			}
		return true;
		}

	@Override
	public void onBackPressed() {
		// Back closes the innermost thing first: the help overlay, then the magnifier, and only
		// then the activity.
		if(helpView!=null) {
			frameLayout.removeView(helpView);
			helpView=null;
		} else if(magnifierMode) {
			exitMagnifier();
		} else {
			super.onBackPressed();
			}
		}

	// applies the selected effect in a background thread, showing a progress bar
	void effect(final int id) {	// main effect dispatch
		System.gc();	// free some heap
		if(progressBar==null) {
			progressBar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
			}
		// The bar counts rows, and the effects report the row they reached.
		progressBar.setMax(bitmap.getHeight());	// rotate may have changed the height
		progressBar.setProgress(0);
		FrameLayout.LayoutParams progressBarParams=new FrameLayout.LayoutParams(
			ratx(75),
			40,Gravity.CENTER);
		frameLayout.addView(progressBar, progressBarParams);
		Thread effectTask=new Thread() {
			public void run() {
				processing=true;
				boolean oom=false;
				Bitmap tmpBitmap=null;
				try {
					if(id==R.id.normal) {
						// The normal effect reloads the picture from its source and reapplies the
						// current rotation, giving an image the same size as bitmap.
						tmpBitmap=loadBitmap();
						if(rotation!=0) tmpBitmap=rotate(tmpBitmap, rotation);
					} else if(id==R.id.emboss) {
						// The other effects change bitmap in place on this thread; no new bitmap
						// is made.
						emboss(bitmap);
					} else if(id==R.id.greyscale) {
						greyscale(bitmap);
					} else if(id==R.id.negative) {
						negative(bitmap);
					} else if(id==R.id.posterize) {
						posterize(bitmap);
					} else if(id==R.id.posterize2) {
						posterize2(bitmap);
						}
				} catch(OutOfMemoryError e) {
					oom=true;
				} catch(IOException ex) {
					Log.e(TAG,"effectTask",ex);
					}
				final Bitmap fBitmap=tmpBitmap;
				final boolean fOom=oom;
				Runnable done=new Runnable() {
					public void run() {
						if(fOom) {
							Toast.makeText(ViewImage.this, "Out of memory error.", Toast.LENGTH_LONG).show();
						} else if(id==R.id.normal && fBitmap==null) {
							Toast.makeText(ViewImage.this, "Failed to load image", Toast.LENGTH_LONG).show();
						} else {
							if(id==R.id.normal) {
								// The fresh picture is drawn over the existing bitmap rather than
								// replacing it, so imageView keeps showing the same object and
								// only needs a redraw.
								Canvas c=new Canvas(bitmap);
								c.drawBitmap(fBitmap,0,0,null);
								}
							imageView.invalidate();
							}
						frameLayout.removeView(progressBar);
						processing=false;
						}
					}
					;
				mHandler.post(done);
				}
			}
			;
		effectTask.start();
		}

	void emboss(Bitmap src) {
		int w=src.getWidth();
		int h=src.getHeight();
		int[] pixels=new int[w*h];
		int[] res=new int[w*h];
		src.getPixels(pixels,0,w,0,0,w,h);
		for(int i=0;i<w*h;i++) {
			// The array now holds a single brightness value (0 to 255) per pixel rather than a
			// colour.
			pixels[i]=(int)(0.21*Color.red(pixels[i])+0.71*Color.green(pixels[i])+0.07*Color.blue(pixels[i]));
			}
		// A 3x3 kernel: eight times the centre minus its eight neighbours, divided by 9. A flat
		// area gives 0, as does a centre darker than its neighbours. The one-pixel frame is
		// skipped, so it keeps res's initial value of 0.
		for(int y=1;y<h-1;y++) {
			for(int x=1;x<w-1;x++) {
				int grey=(
						-pixels[(y-1)*w+(x-1)]
						-pixels[(y-1)*w+(x)]
						-pixels[(y-1)*w+(x+1)]

						-pixels[y*w+(x-1)]
						+pixels[y*w+(x)]*8
						-pixels[y*w+(x+1)]

						-pixels[(y+1)*w+(x-1)]
						-pixels[(y+1)*w+(x)]
						-pixels[(y+1)*w+(x+1)]
					)/9;
				// The upper end is 2040/9, i.e. 226, for a white centre with black neighbours, so
				// no output is fully white.
				if(grey<0) grey=0;	// a lighter neighbourhood gives black
				res[y*w+x]=Color.rgb(grey,grey,grey);
				}
			if(y%20==0) progressBar.setProgress(y);
			}
		src.setPixels(res,0,w,0,0,w,h);
		}

	void greyscale(Bitmap src) {
		int w=src.getWidth();
		int h=src.getHeight();
		int[] pixels=new int[w*h];
		src.getPixels(pixels,0,w,0,0,w,h);
		for(int y=0;y<h;y++) {
			for(int x=0;x<w;x++) {
				int i=y*w+x;
				int grey;
				// The weights add up to 0.99, so white (255) becomes 252; Color.rgb also makes
				// each pixel fully opaque.
				grey=(int)(0.21*Color.red(pixels[i])+0.71*Color.green(pixels[i])+0.07*Color.blue(pixels[i]));
				pixels[i]=Color.rgb(grey,grey,grey);
				}
			if(y%20==0) progressBar.setProgress(y);
			}
		src.setPixels(pixels,0,w,0,0,w,h);
		}

	void negative(Bitmap src) {
		int w=src.getWidth();
		int h=src.getHeight();
		int[] pixels=new int[w*h];
		src.getPixels(pixels,0,w,0,0,w,h);
		for(int y=0;y<h;y++) {
			for(int x=0;x<w;x++) {
				int pix=pixels[y*w+x];
				int r=Color.red(pix);
				int g=Color.green(pix);
				int b=Color.blue(pix);
				// Each channel is mirrored, e.g. 200 becomes 55; the alpha becomes fully opaque.
				pixels[y*w+x]=Color.rgb(255-r,255-g,255-b);
				}
			if(y%100==0) progressBar.setProgress(y);
			}
		src.setPixels(pixels,0,w,0,0,w,h);
		}

	void posterize(Bitmap src) {
		int levels=3;
		// With 3 levels the step is 85, so each channel drops to 0, 85, 170 or 255, e.g. 200 gives
		// 170 and 84 gives 0.
		int level=255/levels;
		int w=src.getWidth();
		int h=src.getHeight();
		int[] pixels=new int[w*h];
		src.getPixels(pixels,0,w,0,0,w,h);
		for(int y=0;y<h;y++) {
			for(int x=0;x<w;x++) {
				int pix=pixels[y*w+x];
				int r=Color.red(pix)/level*level;
				int g=Color.green(pix)/level*level;
				int b=Color.blue(pix)/level*level;
				pixels[y*w+x]=Color.rgb(r,g,b);
				}
			if(y%100==0) progressBar.setProgress(y);
			}
		src.setPixels(pixels,0,w,0,0,w,h);
		}

	// returns a known color close to pix, or adds pix as a new color
	int resolve(Vector<Integer> colors,int pix) {
		// A colour matches when all three channels differ by less than 40, and the first match in
		// insertion order wins, so results depend on scan order; e.g. with (100,100,100) known,
		// (130,120,90) maps to it but (140,100,100) becomes a new colour.
		int band=40;
		int r=Color.red(pix);
		int g=Color.green(pix);
		int b=Color.blue(pix);
		for(int col:colors) {
			int cr=Color.red(col);
			int cg=Color.green(col);
			int cb=Color.blue(col);
			if(Math.abs(r-cr)<band && Math.abs(g-cg)<band && Math.abs(b-cb)<band) return col;
			}
		colors.add(pix);
		return pix;
		}

	void posterize2(Bitmap src) {
		// The palette starts empty for each call and grows as resolve meets colours unlike any
		// known one, so each pixel is checked against a longer list.
		Vector<Integer> colors=new Vector<Integer>();
		int w=src.getWidth();
		int h=src.getHeight();
		int[] pixels=new int[w*h];
		src.getPixels(pixels,0,w,0,0,w,h);
		for(int y=0;y<h;y++) {
			for(int x=0;x<w;x++) {
				int pix=pixels[y*w+x];
				pixels[y*w+x]=resolve(colors,pix);
				}
			if(y%20==0) progressBar.setProgress(y);
			}
		src.setPixels(pixels,0,w,0,0,w,h);
		}

	Bitmap loadBitmap() throws OutOfMemoryError, IOException {
		Bitmap tmpBitmap=null;
		BitmapFactory.Options bfo=new BitmapFactory.Options();
		// Halves each side of a picture loaded by file path, so it holds a quarter of the pixels.
		bfo.inSampleSize=2;	// reduce size to fit in memory
		if(filename!=null) tmpBitmap=BitmapFactory.decodeFile(filename,bfo);
		else if(uri!=null) {
			ParcelFileDescriptor parcelFileDescriptor=getContentResolver().openFileDescriptor(uri,"r");
			try {
				FileDescriptor fileDescriptor=parcelFileDescriptor.getFileDescriptor();
				tmpBitmap=BitmapFactory.decodeFileDescriptor(fileDescriptor);
			} finally {
				parcelFileDescriptor.close();
				}
			}
		// The copy is mutable ARGB_8888, which the effects' setPixels and the Canvas drawing in
		// drawGrid and effect need.
		return (tmpBitmap==null)?null:tmpBitmap.copy(Bitmap.Config.ARGB_8888,true);
		}

	Bitmap rotate(Bitmap in,int degrees) {
		Bitmap tmp;
		// Quarter turns swap width and height; a half turn keeps them.
		if(degrees==-90 || degrees==-270) {
			tmp=Bitmap.createBitmap(in.getHeight(),in.getWidth(),Bitmap.Config.ARGB_8888);
		} else {
			tmp=Bitmap.createBitmap(in.getWidth(),in.getHeight(),Bitmap.Config.ARGB_8888);
			}
		Canvas canvas=new Canvas(tmp);
		// Turning about the origin moves the image out of the bitmap; each offset below shifts it
		// back, e.g. a 400x300 image drawn at x -400 and turned -90 fills the 300x400 target.
		canvas.rotate(degrees,0,0);
		// Only -90, -180 and -270 draw the source; callers pass only these.
		if(degrees==-90) {
			canvas.drawBitmap(in,-tmp.getHeight(),0,null);
		} else if(degrees==-180) {
			canvas.drawBitmap(in,-tmp.getWidth(),-tmp.getHeight(),null);
		} else if(degrees==-270) {
			canvas.drawBitmap(in,0,-tmp.getWidth(),null);
			}
		return tmp;
		}

	void drawGrid() {
		Canvas canvas=new Canvas(bitmap);
		int cw=canvas.getWidth();
		int ch=canvas.getHeight();
		// Squares are a sixth of the width, e.g. 1200 wide gives 200 px, with lines at 200 to 1000
		// across and every 200 px down.
		int side=cw/6;
		Paint paint=new Paint();
		// The grid is drawn into bitmap itself, so later effects process it, and only the normal
		// effect's reload draws a picture without it.
		paint.setColor(0xcccccccc);
		paint.setStrokeWidth(3);
		for(int x=side;x<cw;x+=side) {
			canvas.drawLine(x,0,x,ch,paint);
			}
		for(int y=side;y<ch;y+=side) {
			canvas.drawLine(0,y,cw,y,paint);
			}
		imageView.invalidate();
		}

	void focusCamera() {
		try {
			camera.autoFocus(new Camera.AutoFocusCallback() {
				// The result is ignored; only a thrown RuntimeException shows a message.
				public void onAutoFocus(boolean success,Camera camera) {
					}
				}
			);
		} catch(RuntimeException ex) {
			Log.e(TAG,"focusCamera",ex);
			Toast.makeText(this,"Focus failed!", Toast.LENGTH_LONG).show();
			}
		}

	void takePhoto() {
		try {
			camera.autoFocus(new Camera.AutoFocusCallback() {
				public void onAutoFocus(boolean success,Camera camera) {
					// The picture is taken in the focus callback whether focusing succeeded or
					// not; only the JPEG callback is given.
					camera.takePicture(null, null, new Camera.PictureCallback() {
						public void onPictureTaken(byte[] data, Camera camera) {
							File path=new File(Environment.getExternalStorageDirectory()+"/"+Environment.DIRECTORY_DCIM+"/ArtistsEye");
							SimpleDateFormat sdf=new SimpleDateFormat("_yyyy-MM-dd_HH.mm.ss");
							if(!path.exists()) path.mkdirs();
							// Names are made unique down to the second from the current time.
							File file=new File(path,"ArtistsEye"+sdf.format(new Date())+".jpg");
							try {
								FileOutputStream fos=new FileOutputStream(file);
								try {
									fos.write(data);
									fos.flush();
								} finally {
									fos.close();
									}
								// make the new photo visible to the gallery
								String[] paths={file.getAbsolutePath()};
								MediaScannerConnection.scanFile(ViewImage.this, paths, null, null);
								Toast.makeText(ViewImage.this, "Photo file saved.", Toast.LENGTH_LONG).show();
							} catch(IOException ex) {
								Log.e(TAG,"takePhoto",ex);
								Toast.makeText(ViewImage.this, "Photo save failed!", Toast.LENGTH_LONG).show();
								}
							// The preview stops after a picture is taken, so it is restarted here
							// whether saving succeeded or not.
							camera.startPreview();
							}
						}
					);
					}
				}
			);
		} catch(RuntimeException ex) {
			Log.e(TAG,"takePhoto",ex);
			Toast.makeText(this,"Focus failed!", Toast.LENGTH_LONG).show();
			}
		}

	static final String KEY_USAGE_COUNT="usage_count";

	int getUsageCount() {
		SharedPreferences prefs=getPreferences(0);
		String data=prefs.getString(KEY_USAGE_COUNT, null);
		// The count is stored as a string; no entry means 0.
		return ((data!=null)?Integer.parseInt(data):0);
		}

	void incUsageCount() {
		SharedPreferences prefs=getPreferences(0);
		String data=prefs.getString(KEY_USAGE_COUNT, null);
		int count=((data!=null)?Integer.parseInt(data):0);
		count++;
		data=""+count;
		SharedPreferences.Editor editor=prefs.edit();
		editor.putString(KEY_USAGE_COUNT,data);
		editor.commit();
		// Every fifth counted usage, e.g. at 5, 10 and 15, shows the store dialog.
		if(count%5==0) {
			toStoreDialog(MESSAGE_REGULAR_USER);
			}
		}

	void toStoreDialog(String msg) {
			DialogInterface.OnClickListener toStore=new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which) {
					Intent i=new Intent(android.content.Intent.ACTION_VIEW);
					i.setData(Uri.parse("market://details?id=eldavan.daid"));
					startActivity(i);
					}
				};
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
				builder.setTitle("Hi")
					.setMessage(msg)
					.setPositiveButton("Go To Store", toStore)
					.setNegativeButton("Not Now", null)
					.show();
		}

	void playShutterSound() {
		soundPool.play(shutterSound,
			(float)0.4,(float)0.4,1,0,1);
		}

	int ratx(int r) {
		// Converts a percentage of the screen width to pixels, e.g. 75 on an 800 px screen gives
		// 600.
		return (int)(r/100.0*screenWidth);
		}
	int raty(int r) {
		return (int)(r/100.0*screenHeight);
		}

	}
