/*
 * Robolectric tests that drive the LantaTia activity through its static fields and its background
 * beat loop. launch records the two current heart drawables as seen, then takes the activity
 * through setup. nextFrame idles the main looper until the image view shows a drawable missing
 * from the shared seen set, so each call yields a frame built since the last call. The checks
 * decode resources and compare pixels against them, recompute the expected alpha blend of a heart
 * over the picture, and find loop threads by scanning every thread's stack.
 */
package com.lantatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LantaTiaTest {

  /** Frames shown or stale before, so that nextFrame only takes a frame built since. */
  private static final Set<Drawable> seen = new HashSet<>();

  static ActivityController<LantaTia> launch() {
    // Marking bmd1 and bmd2 first means whatever frames they hold before setup are never returned
    // by nextFrame as new.
    seen.add(LantaTia.bmd1);
    seen.add(LantaTia.bmd2);
    return Robolectric.buildActivity(LantaTia.class).setup();
  }

  /** Sleeps and idles the main looper until the handler shows a frame not seen before. */
  static Bitmap nextFrame() throws InterruptedException {
    // 600 tries with 5 ms sleeps give the handler roughly 3 s or more to post a frame; idling runs
    // the queued messages that change the drawable.
    for (int i = 0; i < 600; i++) {
      ShadowLooper.idleMainLooper();
      Drawable shown = LantaTia.imageView.getDrawable();
      // Set.add returns false for a drawable already recorded, so a frame shown again is skipped;
      // the cast relies on every frame being a BitmapDrawable.
      if (shown != null && seen.add(shown)) return ((BitmapDrawable) shown).getBitmap();
      Thread.sleep(5);
    }
    throw new AssertionError("no new frame was shown");
  }

  private static Bitmap drawable(int id) {
    return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), id);
  }

  /** Whether the heart's centre, 10 px above and right of the frame's centre, is heart1's colour. */
  static boolean carriesHeart1(Bitmap frame) {
    Bitmap heart1 = drawable(R.drawable.heart1);
    // For a 256 px frame the sampled point is (138, 118), compared with the exact centre of
    // heart1.
    return frame.getPixel(frame.getWidth() / 2 + 10, frame.getHeight() / 2 - 10)
        == heart1.getPixel(heart1.getWidth() / 2, heart1.getHeight() / 2);
  }

  private static int background() {
    return ((BitmapDrawable) LantaTia.imageView.getBackground()).getBitmap().getPixel(0, 0);
  }

  /** Checks every pixel of the heart's square, 10 px above and right of centre, and one beside it. */
  private static void assertBlended(Bitmap frame, Bitmap heart) {
    // The picture's colour is the expected value wherever the heart's alpha is 0.
    int picture = LantaTia.bitmapOrg.getPixel(240, 240);
    // hpos centres the heart square; for a 256 px frame and a 64 px heart, hpos is 96, so the
    // checked square starts at x 106, y 86.
    int hsiz = heart.getWidth(), hpos = (frame.getWidth() - hsiz) / 2;
    for (int hy = 0; hy < hsiz; hy++) {
      for (int hx = 0; hx < hsiz; hx++) {
        int c = heart.getPixel(hx, hy), a = c >>> 24, want = picture;
        if (a == 255) want = c;
        else if (a != 0) {
          want = 0xff000000;
          for (int shift = 0; shift <= 16; shift += 8) {
            int h = (c >> shift) & 255, o = (picture >> shift) & 255;
            // Each of blue, green and red is a weighted average with weight 255 for the picture
            // and a for the heart. For example, a 128, heart 200 and picture 100 give (25500 +
            // 25600) / 383, truncated to 133. Alpha is forced opaque.
            want |= ((o * 255 + h * a) / (255 + a)) << shift;
          }
        }
        assertEquals(hx + "," + hy, want, frame.getPixel(hpos + 10 + hx, hpos - 10 + hy));
      }
    }
    // The pixel just right of the square, on its middle row, must be plain picture, so the blend
    // stays inside the heart's square.
    assertEquals(picture, frame.getPixel(hpos + 10 + hsiz, hpos - 10 + hsiz / 2));
  }

  /** The threads running the beat loop. */
  private static List<Thread> loops() {
    // A thread counts as a loop while LantaTia.run is anywhere on its stack at the moment of
    // sampling.
    return Thread.getAllStackTraces().entrySet().stream().filter(t -> Arrays.stream(t.getValue()).anyMatch(e ->
        e.getClassName().equals("com.lantatia.LantaTia") && e.getMethodName().equals("run"))).map(Map.Entry::getKey).toList();
  }

  @Test
  public void launchShowsSquarePictureOnPortraitBackground() throws Exception {
    ActivityController<LantaTia> controller = launch();
    LantaTia app = controller.get();
    assertEquals(View.GONE, app.findViewById(R.id.TextView01).getVisibility());
    Bitmap frame = nextFrame();
    assertEquals(ImageView.ScaleType.CENTER, ((ImageView) app.findViewById(R.id.ImageView01)).getScaleType());
    assertEquals(256, frame.getWidth());
    assertEquals(256, frame.getHeight());
    assertEquals(drawable(R.drawable.andbackvrt).getPixel(0, 0), background());
    // Leaving the app ends the loop; the next launch starts it again.
    app.finish();
    controller.pause().stop().destroy();
    // Allows up to about 1 s for the loop thread to leave run after destroy.
    for (int i = 0; i < 100 && !loops().isEmpty(); i++) Thread.sleep(10);
    assertEquals(List.of(), loops());
    launch();
    nextFrame();
  }

  @Test
  public void heartbeatAlternatesHeartsAndBlendsThem() throws Exception {
    launch();
    Bitmap frame = nextFrame();
    // A slow first start shows a beat or more during setup, so the first new frame may carry heart2.
    if (!carriesHeart1(frame)) frame = nextFrame();
    assertBlended(frame, drawable(R.drawable.heart1));
    assertBlended(nextFrame(), drawable(R.drawable.heart2));
    frame = nextFrame();
    long shown = System.currentTimeMillis();
    assertBlended(frame, drawable(R.drawable.heart1));
    // The loop waits delay + 100 ms, 600 ms, before it builds a heart2 frame.
    nextFrame();
    long waited = System.currentTimeMillis() - shown;
    // The limit is 20 ms below the 600 ms wait, leaving slack for clock and sleep granularity.
    assertTrue(waited + " ms", waited >= 580);
  }

  @Test
  public void tapSetsRandomDelayAndRestartsWithHeart1() throws Exception {
    LantaTia app = launch().get();
    nextFrame();
    int min = 2000, max = 0;
    for (int i = 0; i < 200; i++) {
      app.findViewById(R.id.ImageView01).performClick();
      min = Math.min(min, LantaTia.delay);
      max = Math.max(max, LantaTia.delay);
    }
    // Across 200 taps the smallest delay must fall in 50..149 and the largest in 951..1049, so
    // both ends of the random range get exercised.
    assertTrue(min + ".." + max, min >= 50 && min < 150 && max > 950 && max <= 1049);
    assertTrue(carriesHeart1(nextFrame()));
  }

  @Test
  public void turnRebuildsFramesForLandscapeFromTheSameLoop() throws Exception {
    ActivityController<LantaTia> controller = launch();
    nextFrame();
    List<Thread> loop = loops();
    assertEquals(1, loop.size());
    RuntimeEnvironment.setQualifiers("w480dp-h300dp-land");
    controller.recreate();
    assertEquals(drawable(R.drawable.andbackhrz).getPixel(0, 0), background());
    Bitmap frame = nextFrame();
    assertEquals(236, frame.getWidth());
    assertEquals(236, frame.getHeight());
    assertEquals(drawable(R.drawable.andbackhrz).getPixel(0, 0), background());
    // An identical thread list after recreate shows the turn reuses the running loop instead of
    // starting a second one.
    assertEquals(loop, loops());
    // On a screen larger than the picture, the frame keeps the picture's 480 px.
    RuntimeEnvironment.setQualifiers("w600dp-h900dp-port");
    controller.recreate();
    assertEquals(480, nextFrame().getHeight());
  }

  @Test
  public void redoBitmapScalesOnlyWhenLargerOrTurned() {
    // get() only constructs the activity, without lifecycle calls, so redo_bitmap runs without
    // starting the beat loop.
    LantaTia app = Robolectric.buildActivity(LantaTia.class).get();
    Bitmap small = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
    // Equal sizes and no rotation still yield a separate, mutable bitmap with the same pixels.
    Bitmap kept = app.redo_bitmap(small, 100, 80, 100, 80, 0);
    assertTrue(kept != small && kept.isMutable() && kept.sameAs(small));
    Bitmap scaled = app.redo_bitmap(small, 50, 40, 100, 80, 0);
    assertEquals(50, scaled.getWidth());
    assertEquals(40, scaled.getHeight());
    // A 90-degree turn swaps the sides, so 100x80 becomes 80x100.
    Bitmap turned = app.redo_bitmap(small, 100, 80, 100, 80, 90);
    assertNotSame(small, turned);
    assertEquals(80, turned.getWidth());
    assertEquals(100, turned.getHeight());
  }
}
