package com.lantatia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class LantaTia extends Activity implements Runnable { 
  public static int screenWidth, screenHeight;
  public static ImageView imageView;
  public static BitmapDrawable bmd1, bmd2;
  public static Bitmap bitmapOrg, bitmapWall, resizedBitmap;
  public static Matrix matrix;
  public static TextView tv;
  public static float scaleWidth, scaleHeight;
  public static int width, height, newWidth, newHeight;
  private static Bitmap heart1, heart2;
  public static int xstate = 0;
  private static View.OnClickListener clk1;
  public static int owidth = 0, oheight = 0;
  private static Thread thread;
  public static int deg = 0;
  public static int delay = 500;
  private static int tcnt = 0;
  static int oldsiz;
  private static int ready = 0;

  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    tcnt++;
    setContentView(R.layout.main);
    bitmapOrg = BitmapFactory.decodeResource(getResources(), R.drawable.android480);
    heart1 = BitmapFactory.decodeResource(getResources(), R.drawable.heart1);
    heart2 = BitmapFactory.decodeResource(getResources(), R.drawable.heart2);
    
    tv = findViewById(R.id.TextView01);
    tv.setVisibility(TextView.GONE);
    width = bitmapOrg.getWidth();
    height = bitmapOrg.getHeight();
    imageView = findViewById(R.id.ImageView01);
    
    set_dimensions();

    // The background is chosen by orientation, landscape when the width exceeds the height.
    if (screenWidth > screenHeight) imageView.setBackgroundResource(R.drawable.andbackhrz);
    else imageView.setBackgroundResource(R.drawable.andbackvrt);

    xstate = 0;
    ready = 0;
    delay = 500;
    

    
    clk1 = new View.OnClickListener() {
       public void onClick(View v) {
          // A tap sets a random delay from 50 to 1049 ms and restarts with heart1.
          delay = (int)(50 + (Math.random() * 1000));
          xstate = 0;
       }
    };

    imageView.setOnClickListener(clk1);
 
    // The thread is static, so a recreated activity reuses the running loop and does not start a
    // second one.
    if (thread == null){
      thread = new Thread(this);
      thread.start();
    }
  }

  /** Leaving the app ends the loop, so the next launch starts a new one; a turn keeps it. **/
  public void onDestroy() {
    super.onDestroy();
    if (isFinishing() && thread != null) {
      thread.interrupt();
      thread = null;
    }
  }
  
  public void set_dimensions(){
	 screenHeight = getWindowManager().getDefaultDisplay().getHeight();
  	 screenWidth = getWindowManager().getDefaultDisplay().getWidth();
  }

  /** Shows the most recently prepared frame on the UI thread **/
  public Handler handler = new Handler() {
    public void handleMessage(Message msg) {

		set_dimensions();
	  	
		if (screenWidth > screenHeight) imageView.setBackgroundResource(R.drawable.andbackhrz);
		else imageView.setBackgroundResource(R.drawable.andbackvrt);

    // The handler shows whichever drawable recalc most recently filled.
    if ((xstate & 1) > 0) {
       imageView.setImageDrawable(bmd1);
    } else {
       imageView.setImageDrawable(bmd2);
    }

    imageView.setScaleType(ImageView.ScaleType.CENTER);
    }
  };
  
  
  public void run() {
    while(true) {
      try {
        recalc();
      } catch (InterruptedException e) {
        finish();
        return;
      }
      handler.sendEmptyMessage(0);
    }
  }

  public Bitmap redo_bitmap(Bitmap bitmapOrg, int newWidth, int newHeight, int width, int height, int deg) {

    if ((bitmapOrg.getWidth() > newWidth) || (bitmapOrg.getHeight() > newHeight) || (deg != 0)) {
      // calculate the scale
      scaleWidth = ((float) newWidth) / width;
      scaleHeight = ((float) newHeight) / height;
      owidth = newWidth;
      oheight = newHeight;


       // create a matrix for the manipulation
      matrix = new Matrix();

      // resize the bit map
      matrix.postScale(scaleWidth, scaleHeight);
      // rotate the Bitmap
      if (deg > 0) matrix.postRotate(deg);

      // recreate the new Bitmap
      return Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);

    } else {

      // already small enough and not rotated: use a copy of the original that recalc can draw on
      return bitmapOrg.copy(Bitmap.Config.ARGB_8888, true);
    }
  }

  public void recalc() throws InterruptedException {
	  // With xstate 1 each wait is 100 ms longer than with xstate 0, which makes the beat uneven.
	  Thread.sleep(delay + (xstate * 100));
      // The square side is the shorter screen side minus 64. For example, 480x800 gives 416.
      int siz = (screenHeight > screenWidth) ? screenWidth : screenHeight;
      siz = siz - 64;

     // A change of screen size sets ready to 0 so the frames are rebuilt at the new size.
     if (siz != oldsiz) {
         ready = 0;
     }
     oldsiz = siz;
     if (ready < 2) {
        newHeight = siz;
        newWidth = siz;

        int hsiz = heart1.getWidth();

        // Resize the android bitmap to the screen
        resizedBitmap = redo_bitmap(bitmapOrg, newWidth, newHeight, width, height, deg);
        // The picture is not scaled up, so the frame takes the size of the bitmap returned.
        newWidth = resizedBitmap.getWidth();
        newHeight = resizedBitmap.getHeight();
		// Rows are padded by 32 ints, so every pixel index below must use stride rather than
		// newWidth.
		int stride = newWidth + 32;
		int hstride = hsiz + 8;
		int ilen = newHeight * stride;
		int hlen = hsiz * hstride;
		
		int[] isrc = new int[ilen];
		resizedBitmap.getPixels(isrc, 0, stride, 0, 0, newWidth, newHeight);
	
		int[] hsrc = new int[hlen];

		// xstate 0 picks heart1 and 1 picks heart2. Any other value leaves hsrc zero, so nothing
		// is drawn.
		if (xstate == 0 )
		     heart1.getPixels(hsrc, 0, hstride, 0, 0, hsiz, hsiz);

		if (xstate == 1 )
		     heart2.getPixels(hsrc, 0, hstride, 0, 0, hsiz, hsiz);

		 // blend the heart pixels onto the android image

		int hpos = (newWidth - hsiz) / 2;
		int hy=0;
		// The heart is placed 10 pixels above and 10 to the right of centre. This needs hpos >= 10
		// and a wide enough image, or the indices leave isrc.
		for(int y=hpos-10; y < hpos + hsiz-10; y++) {
			int hx=0;
	        for(int x=hpos+10; x < hpos + hsiz+10; x++) {
				int c,o;
				c = hsrc[hy * hstride + hx];
				o = isrc[y * stride + x];
				// The mask turns the sign-extended top byte into an alpha value from
				// 0 to 255.
				int a = c >> 24;
				a &= 255; // keep only the alpha byte
				if (a != 0) {
					// Fully opaque heart pixels are copied over unchanged, and alpha 0 leaves the
					// image pixel as it was.
					if (a==255) {
						isrc[y * stride + x] = c;
					} else {
						int r = (c >> 16) & 255;
						int g = (c >> 8) & 255;
						int b = c & 255;

						int or = (o >> 16) & 255;
						int og = (o >> 8) & 255;
						int ob = o & 255;
						// The original is weighted 255 and the heart is weighted by alpha. For
						// example, a=85, ob=0 and b=255 give 255*85/340 = 63.
						b = (ob * 255 + b * a)/(255 + a);
						isrc[y * stride + x] = 0xff000000 | ((((or * 255 + r * a)/(255 + a)) << 16) | (((og * 255 + g * a)/(255 +a)) << 8) | b);
					}
				}
				hx++;
			}
			hy++;
		}
		
		resizedBitmap.setPixels(isrc, 0, stride, 0, 0, newWidth, newHeight);
   
        // A frame built with xstate 1 goes to bmd2. The flip below makes xstate 0, so the handler
        // then shows the frame just built.
        if (xstate == 1) bmd2 = new BitmapDrawable(resizedBitmap);
        else bmd1 = new BitmapDrawable(resizedBitmap);
        xstate = xstate ^ 1;
     }
	  
  }
}
