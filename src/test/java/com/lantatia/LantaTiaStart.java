package com.lantatia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric is LantaTia's host here. It launches LantaTia, lets it beat, prints the
 * heart and size of each shown frame, and writes the screen to target/lantatia.png.
 * Run with: mvn -B test -Dtest=LantaTiaStart
 */
@RunWith(RobolectricTestRunner.class)
public class LantaTiaStart {
  @Test
  public void start() throws Exception {
    LantaTia app = LantaTiaTest.launch().get();
    for (int beat = 1; beat <= 4; beat++) {
      Bitmap frame = LantaTiaTest.nextFrame();
      System.out.println("beat " + beat + ": " + (LantaTiaTest.carriesHeart1(frame) ? "heart1" : "heart2")
          + ", " + frame.getWidth() + "x" + frame.getHeight());
    }
    View decor = app.getWindow().getDecorView();
    Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(screen));
    try (FileOutputStream out = new FileOutputStream("target/lantatia.png")) {
      screen.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
