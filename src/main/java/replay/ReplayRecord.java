/*
 * Loads a whole record file into the public moves list in file order, one ReplayMove per non-blank
 * line. Only the constructor fills the list.
 */
package replay;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class ReplayRecord
{
  public ArrayList<ReplayMove> moves = new ArrayList<ReplayMove>();

  /**
   * Reads one move a line: the piece type 1 to 7, the colour index of block ids 1 to 4 as a comma
   * list, then one rotation,column,offset step per frame, separated by spaces. Example:
   * "2 0,0,1,3 0,6,0 1,6,16". Blank lines are skipped, and a file that can't be read leaves moves
   * empty.
   */
  public ReplayRecord(String recordPath)
  {
    try(BufferedReader reader = new BufferedReader(new FileReader(recordPath)))
    {
      for(String line = reader.readLine(); line != null; line = reader.readLine())
      {
        if(!line.trim().isEmpty())
        {
          // Trimming first stops leading spaces from producing an empty first field. The
          // documented example gives type 2, colours [0, 0, 1, 3] and steps {0, 6, 0} and {1, 6,
          // 16}.
          moves.add(new ReplayMove(line.trim().split("\\s+")));
        }
      }
    }
    catch(IOException e) { }
  }
}
