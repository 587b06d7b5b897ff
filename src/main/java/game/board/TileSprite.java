/*
 * Decodes a drawable once in the constructor and scales it to a fixed size; every draw call then
 * blits that same bitmap at the given position.
 */
package game.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

/**
 * A drawable resource as a bitmap of the given size.
 */
public class TileSprite
{
  private Bitmap bitmap;

  public TileSprite(Context context, int drawableId, int width, int height)
  {
    // The true argument turns on filtering while scaling. Only the scaled bitmap is kept.
    bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), drawableId), width, height, true);
  }

  /**
   * Draws the sprite with its top-left corner at x, y.
   */
  public void draw(Canvas canvas, int x, int y)
  {
    // A null paint draws the bitmap with default settings.
    canvas.drawBitmap(bitmap, x, y, null);
  }
}
