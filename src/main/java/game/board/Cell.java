/*
 * An immutable column and row pair whose values are fixed by the constructor.
 */
package game.board;

/**
 * A board position: x is the column and y the row.
 */
public class Cell
{
  private int x;
  private int y;

  public Cell(int x, int y)
  {
    this.x = x;
    this.y = y;
  }

  public int getX()
  {
    return x;
  }

  public int getY()
  {
    return y;
  }
}
