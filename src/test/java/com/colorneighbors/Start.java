/*
 * Launches the activity as the device would and draws its whole decor view, the full window rather
 * than just the board, into one bitmap. Each draw is one game frame, and the last frame is written
 * out as a PNG.
 */
package com.colorneighbors;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (mvn -B test -Dtest=Start): starts MainActivity as Android would, lets it draw
 * ten seconds of frames at 60 a second, and saves what the window shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
  @Test
  public void start() throws Exception
  {
    View window = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
    Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);

    for(int frame = 0; frame < 600; frame++)
    {
      window.draw(new Canvas(screen));
    }

    // The path is relative to the working directory, so the target folder must already exist, as
    // it does under a Maven build.
    try(FileOutputStream out = new FileOutputStream("target/screen.png"))
    {
      // PNG is lossless, so the quality value has no effect here.
      screen.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
