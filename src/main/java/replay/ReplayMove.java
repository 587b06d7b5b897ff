/*
 * Parses one whitespace-split record line into a piece type, a list of colour indices and a list
 * of per-frame steps. fields[0] is the type, fields[1] is the comma list of colours, and every
 * later field is one three-number step. Each value is read back by step or colour index.
 */
package replay;

import java.util.ArrayList;

/**
 * One recorded piece: its type, the colour index of each block id, and its frame steps.
 */
public class ReplayMove
{
  private int pieceType;
  private ArrayList<Integer> colors = new ArrayList<Integer>();
  /**
   * Each step is {rotation amount, column, offset}, the offset being half the pixel fallOffset.
   */
  private ArrayList<int[]> steps = new ArrayList<int[]>();

  public ReplayMove(String[] fields)
  {
    // A non-number throws NumberFormatException and a line with fewer than two fields throws
    // ArrayIndexOutOfBoundsException. ReplayRecord catches neither.
    pieceType = Integer.parseInt(fields[0]);

    for(String color : fields[1].split(","))
    {
      colors.add(Integer.parseInt(color));
    }

    for(int index = 2; index < fields.length; index++)
    {
      String[] step = fields[index].split(",");
      // For "1,6,16" this stores {1, 6, 16}. Numbers past the third are ignored, and fewer than
      // three throw.
      steps.add(new int[] {Integer.parseInt(step[0]), Integer.parseInt(step[1]), Integer.parseInt(step[2])});
    }
  }

  public int getPieceType()
  {
    return pieceType;
  }

  public int getColorCount()
  {
    return colors.size();
  }

  public int getColor(int index)
  {
    return colors.get(index);
  }

  public int getStepCount()
  {
    return steps.size();
  }

  public int getRotation(int step)
  {
    return steps.get(step)[0];
  }

  public int getColumn(int step)
  {
    return steps.get(step)[1];
  }

  public int getOffset(int step)
  {
    return steps.get(step)[2];
  }
}
