/*
 * Stores red, green and blue values fixed at construction and turns them into an Android colour
 * int with Color.rgb, which always sets alpha to 255.
 */
package game.board;

import android.graphics.Color;

public class RgbColor
{
  private int red;
  private int green;
  private int blue;

  public RgbColor(int red, int green, int blue)
  {
    this.red = red;
    this.green = green;
    this.blue = blue;
  }

  public int getRed()
  {
    return red;
  }

  public int getGreen()
  {
    return green;
  }

  public int getBlue()
  {
    return blue;
  }

  /**
   * The android.graphics colour int, fully opaque.
   */
  public int toColor()
  {
    return Color.rgb(red, green, blue);
  }
}
