/*
 * Runs a falling-piece colour puzzle on a board 15 columns wide and 25 rows high, with 32-pixel
 * tiles, and paints it onto an Android Canvas once per frame. draw drives each frame: it spawns a
 * piece, lets it fall a few pixels per step, asks checkCollision whether it must stop, then has
 * commitPiece copy its four blocks into cells and findGroups mark same-coloured groups of at least
 * minGroupSize cells. drawBoard then fades the marked cells over shadeCount frames, empties them
 * and lets cells over gaps fall with dropCells until nothing moves. Piece geometry comes from
 * drawShape, which rotates a template and picks a variant, and then from buildBlocks, which reads
 * the arrays drawShape last filled and turns them into per-block board columns and rows. A replay
 * record can stand in for the random pieces, feeding recorded types, colours and positions one
 * step per frame.
 */
package game.board;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import replay.ReplayRecord;

import com.colorneighbors.MainActivity;
import com.colorneighbors.R;

import java.util.ArrayList;
import java.util.Random;

public class PuzzleBoard
{

  /**
   * Pixels added to fallOffset per fall step: 2 in normal play, and alignStep or 16 while a drop
   * runs without animation, as draw sets it.
   */
  private int scrollStep = 2;
  /**
   * Pixels still needed to reach the next multiple of 16; draw sets it when a non-animated drop
   * starts, and advanceFall zeroes it after one step.
   */
  private int alignStep = 0;

  //------------------------------------------------------
  private RgbColor colorRed = new RgbColor(255,0,0);
  /**
   * Base tile colours; their order in loadTileBitmaps, not the field order, fixes the colour index
   * stored in cells.
   */
  private RgbColor colorBlue = new RgbColor(0,0,255);
  private RgbColor colorGreen = new RgbColor(0,96,0);
  private RgbColor colorYellow = new RgbColor(255,255,0);

  /**
   * Fade ladders, one per base colour, that initLevel fills from near full colour down to black;
   * loadTileBitmaps turns each entry into one frame of the clear animation.
   */
  private ArrayList<RgbColor> redShades = new ArrayList<RgbColor>();
  private ArrayList<RgbColor> blueShades = new ArrayList<RgbColor>();
  private ArrayList<RgbColor> yellowShades = new ArrayList<RgbColor>();
  private ArrayList<RgbColor> greenShades = new ArrayList<RgbColor>();
  /**
   * One plain tile per colour index; drawBoard reads entry cell - 1.
   */
  private ArrayList<Bitmap> tileBitmaps = new ArrayList<Bitmap>();
  /**
   * Fade frames per colour index, drawn for cells marked in clearMask; frame clearFrame is shown
   * on each frame of a clear.
   */
  private ArrayList<ArrayList<Bitmap>> tileFrames = new ArrayList<ArrayList<Bitmap>>();
  //------------------------------------------------------

  public ArrayList<Integer> pieceKinds = new ArrayList<Integer>();

  /**
   * Cells found by the flood fill in progress; findGroups starts a fresh list for each start cell,
   * so each finished list can go into groups as it is.
   */
  private ArrayList<Cell> currentGroup = new ArrayList<Cell>();
  /**
   * Same-colour groups from the last findGroups run, each a list of board cells.
   */
  private ArrayList<ArrayList<Cell>> groups = new ArrayList<ArrayList<Cell>>();

  /**
   * Sprite frames per colour index, used instead of the bitmaps when activity.useSprites is set;
   * frame 0 is the plain tile.
   */
  private ArrayList<ArrayList<TileSprite>> tileSprites = new ArrayList<ArrayList<TileSprite>>();

  /**
   * When true, draw treats falling as a drop: with animated set it runs hardDrop once per
   * needsRefresh, otherwise the piece falls 16 pixels every second frame.
   */
  public boolean animating = false;
  /**
   * One-shot trigger that draw reads while animating and clears once it has acted on it.
   */
  public boolean needsRefresh = false;

  /**
   * Frames to wait between fall steps; draw sets it from fallSpeed in normal play and to 1 during
   * a non-animated drop.
   */
  int speed = 5;
  /**
   * Normal-play wait between steps; restartGame sets 10 for each difficulty. At 2 pixels per step
   * every 11 frames, a block takes 176 frames to cross one 32-pixel row.
   */
  int fallSpeed = 0;
  /**
   * Board contents indexed [column][row], with row 0 at the top; 0 is empty, and 1 to 4 is a
   * colour index plus one.
   */
  public int[][] cells = new int[15][25];
  /**
   * All-zero template that findGroups copies into visited and clearMask at the start of each run;
   * restartGame zeroes it.
   */
  int[][] baseCells = new int[15][25];
  /**
   * Nonzero where a cell belongs to a group being cleared, holding that cell's value, so that
   * drawBoard can fade it and later empty only the cells that still match.
   */
  int[][] clearMask = new int[15][25];
  /**
   * Flood-fill marks: 1 once a cell has been examined, so each cell joins at most one group.
   */
  int[][] visited = new int[15][25];
  /**
   * Block index (1 to 4, the value from the shape template) at each board cell a piece block's top
   * row has covered; commitPiece maps it through pieceKinds to a colour.
   */
  int[][] pieceIds = new int[15][25];
  /**
   * Board column of the piece's leftmost rotated column; clampColumn keeps the whole piece inside
   * the 15 columns.
   */
  public int pieceColumn = 6;
  /**
   * Quarter turns, kept in 0 to 3 by masking with 3.
   */
  public int rotation = 0;
  /**
   * Selects the template in drawPiece, from 1 to 7; any other value draws nothing and leaves the
   * previous variant in place.
   */
  public int pieceType = 0;

  /**
   * Pixel origin of the piece, which clampColumn sets from pieceColumn and fallOffset.
   */
  int pixelX;
  int pixelY;

  boolean rendered = false;
  /**
   * Set by checkCollision when a block cannot move down; draw commits the piece on the next frame
   * that sees it.
   */
  boolean blocked = false;
  /**
   * Set when draw stops play because a fresh piece is blocked before its first move.
   */
  public boolean stateChanged = false;
  /**
   * True after commitPiece; draw then spawns the next piece and clears it.
   */
  boolean moveFinished = false;

  public boolean justStarted = false;

  /**
   * Set by checkCollision when a block touches the left wall or has an occupied cell to its left
   * in its lowest row; rightBlocked is the mirror case.
   */
  public boolean leftBlocked = false;
  public boolean rightBlocked = false;

  public int pieceWidth = 0;
  public int pieceHeight = 0;

  /**
   * Pixels the piece has fallen from the top of the board; buildBlocks divides it by 32 to find
   * block rows.
   */
  int fallOffset = 0;

  /**
   * Cells marked for clearing since the last restart without preserveBoard; findGroups adds one
   * per marked cell.
   */
  public int clearedCount = 0;
  /**
   * True from spawn until the piece first moves; a piece found blocked while it is still true
   * stops play.
   */
  boolean spawnPending = false;

  /**
   * Shape templates indexed [x][y]; each occupied entry holds its block index, 1 to 4, which picks
   * that block's colour from pieceKinds.
   */
  public int[][] shapeSquare = new int[2][2];
  public int[][] shapeS = new int[3][3];
  public int[][] shapeZ = new int[3][3];
  public int[][] shapeJ = new int[3][3];
  public int[][] shapeL = new int[3][3];
  public int[][] shapeLong = new int[4][4];
  public int[][] shapeT = new int[3][3];
  /**
   * 4 by 4 work grid that drawShape clears and fills with the rotated shape before compacting it.
   */
  public int[][] scratchGrid = new int[4][4];
  /**
   * Compacted rotated piece, one array per bounding box, indexed [x][y]: square 2 by 2, tall 2
   * wide by 3 high, wide 3 by 2, upright 1 by 4 and flat 4 by 1.
   */
  public int[][] rotationSquare = new int[2][2];
  public int[][] rotationTall = new int[2][3];
  public int[][] rotationWide = new int[3][2];
  public int[][] rotationUpright = new int[1][4];
  public int[][] rotationFlat = new int[4][1];

  /**
   * 1 to 5, picked by drawShape from the rotated bounding box, in the same order as the rotation
   * arrays; 0 until a shape is drawn.
   */
  public int pieceVariant = 0;

  /**
   * Width and height per pieceVariant, set by restartGame; index 0 is unused.
   */
  public int[] pieceWidths = new int[6];
  public int[] pieceHeights = new int[6];

  /**
   * Per block, 1 when the side has no piece block next to it (or is the piece's edge), 0
   * otherwise; buildBlocks numbers blocks top to bottom, left to right.
   */
  public int[] leftEdge = new int[4];
  public int[] rightEdge = new int[4];
  public int[] bottomEdge = new int[4];
  /**
   * Each block's board rows, of its top and of its lowest edge, and its board column.
   */
  public int[] topRow = new int[4];
  public int[] lowestRow = new int[4];
  public int[] blockColumn = new int[4];
  /**
   * Block's column within the piece; blockColumn adds pieceColumn to it.
   */
  public int[] blockOffset = new int[4];

  /**
   * 1 to 3; restartGame uses it to set minGroupSize to 5, 6 or 7.
   */
  public int difficulty = 1;
  /**
   * draw moves and commits pieces only while this is true; it is cleared when a fresh piece is
   * blocked.
   */
  public boolean playing = false;

  /**
   * Grid image from createGridBackground, painted first on each frame.
   */
  public Bitmap background;

  Random random = new Random();

  /**
   * Smallest same-colour group that findGroups marks for clearing.
   */
  private int minGroupSize = 5;

  /**
   * Number of fade frames: 25 while initLevel computes shades, then set by loadTileBitmaps or
   * loadTileSprites to the frame count actually built.
   */
  public int shadeCount = 25;

  /**
   * Fade frame shown for clearing cells; drawBoard advances it once per frame.
   */
  public int clearFrame = 0;

  /**
   * True while marked cells fade; draw does not move or commit a piece while this or collapsing is
   * set.
   */
  public boolean clearing = false;

  /**
   * True while dropCells still moves cells after a clear.
   */
  public boolean collapsing = false;

  /**
   * When true, draw only paints the piece at its current position and runs no game logic.
   */
  public boolean replaying = false;

  /**
   * When true, restartGame and initLevel keep the current cells, clearedCount and piece.
   */
  public boolean preserveBoard = false;

  /**
   * Frames waited since the last fall step, compared with speed in draw.
   */
  private int idleFrames = 0;

  /**
   * True while pieces come from replayRecord instead of random picks.
   */
  public boolean replayMode = false;
  /**
   * Current move in replayRecord.moves, and replayStep is the step within that move.
   */
  public int replayIndex = 0;
  public int replayStep = 0;
  /**
   * Tells replayNextMove to load the current move's piece type and colours before its first step.
   */
  public boolean replayNewPiece = false;

  ReplayRecord replayRecord;

  /**
   * Supplies useSprites and the context for loading sprite resources.
   */
  MainActivity activity;
  /**
   * Rows of random cells that fillInitialRows places at the bottom on a fresh start.
   */
  public int initialRows = 5;
  /**
   * dropped limits hardDrop to once per piece, recordingStarted is raised when a piece spawns, and
   * scoreUpdated is raised by drawBoard while a clear or a collapse changes the board.
   */
  public Boolean showGrid = true, animated = true, dropped = false, hintsEnabled = true, recordingStarted = false, scoreUpdated = false;

  /**
   * Creates the replay record from recordPath and keeps the activity for sprite and resource
   * access.
   */
  public PuzzleBoard(String recordPath, MainActivity activity)
  {
    replayRecord = new ReplayRecord(recordPath);
    this.activity = activity;
  }

  /**
   * One gravity pass used while collapsing: it returns whether any cell moved, and drawBoard
   * repeats it once per frame until it returns false. Rows are scanned from the top down, so a
   * cell moved into the next row can move again when that row is scanned; a lone cell over an
   * empty column can reach the bottom in one pass.
   */
  private boolean dropCells()
  {
    boolean moved = false;

    // moves at most one cell per row down by one step
    for(int row = 0; row < 25; row++)
    {
      for(int column = 0; column < 15; column++)
      {
        if(cells[column][row] != 0 && row + 1 < 25 && cells[column][row + 1] == 0)
        {
          cells[column][row + 1] = cells[column][row];
          cells[column][row] = 0;
          moved = true;
          break;
        }
      }
    }

    return moved;
  }

  /**
   * Ends any replay and rewinds it, so the following pieces are random.
   */
  public void resetSpawnState()
  {
    replayIndex = 0;
    replayMode = false;
    replayStep = 0;
    replayNewPiece = false;
  }

  /**
   * Clears the one-shot flags that draw and drawBoard raise on a spawn and on a board change.
   */
  public void resetFlags()
  {
    scoreUpdated = false;
    recordingStarted = false;
  }

  /**
   * Prepares a new round: piece sizes, shape templates, the starting piece's blocks, the grid
   * image and, unless preserveBoard is set, an empty board with optional starting rows.
   */
  public void restartGame()
  {
    moveFinished = false;
    pieceColumn = 6;
    fallOffset = 0;
    // Width and height per pieceVariant: 1 square, 2 tall, 3 wide, 4 upright, 5 flat, matching the
    // rotation arrays that drawShape fills.
    pieceWidths[1] = 2;
    pieceWidths[2] = 2;
    pieceWidths[3] = 3;
    pieceWidths[4] = 1;
    pieceWidths[5] = 4;
    pieceHeights[1] = 2;
    pieceHeights[2] = 3;
    pieceHeights[3] = 2;
    pieceHeights[4] = 4;
    pieceHeights[5] = 1;

    initShapes();
    // Builds the piece's blocks at the top, so that its first collision check tests these rows and
    // not the ones it left.
    drawPiece(new Canvas(), pieceType, 0, 0, true);
    buildBlocks();

    background = createGridBackground();

    // baseCells is always cleared; cells are cleared only when the board is not kept.
    for(int x = 0; x < 15; x++)
    {
      for(int y = 0; y < 25; y++)
      {
        baseCells[x][y] = 0;

        if(!preserveBoard)
        {
          cells[x][y] = 0;
        }
      }
    }

    // Starting rows are skipped in replay mode, so a replay begins with no random rows.
    if(!preserveBoard && !replayMode && initialRows > 0)
    {
      fillInitialRows();
    }

    if(!preserveBoard)
    {
      clearedCount = 0;
    }

    // Difficulty changes only the group size needed to clear; a value outside 1 to 3 keeps the
    // previous fallSpeed and minGroupSize.
    switch(difficulty)
    {
      case 1: fallSpeed = 10; minGroupSize = 5; break;
      case 2: fallSpeed = 10; minGroupSize = 6; break;
      case 3: fallSpeed = 10; minGroupSize = 7; break;
    }

    // Marking the piece as fresh means a blocked first check stops play, as it does for any newly
    // spawned piece.
    spawnPending = true;
    blocked = false;
    needsRefresh = false;
    animating = false;
    dropped = false;
  }

  /**
   * Extends the current flood fill to the cell at offset (dX, dY) if that cell is on the board,
   * unvisited and holds color. The cell is added before recursing and is visited afterwards, so
   * each cell joins once. Recursion depth can reach the size of one group, at most 375 cells.
   */
  public void floodNeighbor(int x, int y, int dX, int dY, int color)
  {
    int newX = x + dX;
    int newY = y + dY;

    if(newX < 15 && newX >= 0 && newY < 25 && newY >= 0)
    {
      if(visited[newX][newY] == 0 && cells[newX][newY] == color)
      {
        currentGroup.add(new Cell(newX, newY));
        floodFill(newX, newY);
        visited[newX][newY] = 1;
      }
    }
  }

  /**
   * Marks (x, y) as visited and tries its four neighbours with that cell's value. The start cell
   * itself is not added; findGroups appends it afterwards.
   */
  public void floodFill(int x, int y)
  {
    if(visited[x][y] == 0)
    {
      visited[x][y] = 1;
      int c = cells[x][y];
      floodNeighbor(x, y, 0, -1, c);
      floodNeighbor(x, y, 0, 1, c);
      floodNeighbor(x, y, 1, 0, c);
      floodNeighbor(x, y, -1, 0, c);
    }
  }

  /**
   * Maps pieceType to its template and square size for drawShape. With preview set nothing is
   * painted, but drawShape still fills the rotation arrays and pieceVariant that buildBlocks
   * needs.
   */
  public void drawPiece(Canvas canvas, int type, int xStart, int yStart, boolean preview)
  {
    switch(type)
    {
      case 1: drawShape(canvas, 2, 2, xStart, yStart, shapeSquare, preview); break;
      case 2: drawShape(canvas, 3, 3, xStart, yStart, shapeS, preview); break;
      case 3: drawShape(canvas, 3, 3, xStart, yStart, shapeZ, preview); break;
      case 4: drawShape(canvas, 3, 3, xStart, yStart, shapeJ, preview); break;
      case 5: drawShape(canvas, 3, 3, xStart, yStart, shapeL, preview); break;
      case 6: drawShape(canvas, 4, 4, xStart, yStart, shapeLong, preview); break;
      case 7: drawShape(canvas, 3, 3, xStart, yStart, shapeT, preview); break;
      default: break;
    }
  }

  /**
   * Rotates shape by the current rotation into scratchGrid, measures the occupied bounding box,
   * picks pieceVariant from its size and copies the box into the matching rotation array; unless
   * preview is set, it also paints each block 32 pixels per cell from xOffset and yOffset.
   */
  public void drawShape(Canvas canvas, int shapeWidth, int shapeHeight, int xOffset, int yOffset, int[][] shape, boolean preview)
  {

    // Bit masks: bit i of columnSum is set when rotated column i is occupied, and bit i of rowSum
    // when rotated row i is.
    int columnSum = 0;
    int rowSum = 0;
    Paint paint = new Paint();
    paint.setAntiAlias(true);

    for(int column = 0; column < 4; column++)
    {
      for(int row = 0; row < 4; row++)
      {
        scratchGrid[column][row] = 0;
      }
    }

    int rotRow = 0;
    int rotCol = 0;
    int row = 0;
    int column = 0;

    // Each case maps a template cell to a rotated cell in the same square. Example: shapeLong at
    // rotation 1 sends template cell (i, 0) to rotCol 0 and rotRow 3 - i, so columnSum is 1 and
    // rowSum is 0b1111, a box 1 wide and 4 high.
    for(int gridX = 0; gridX < shapeWidth; gridX++)
    {
      for(int gridY = 0; gridY < shapeHeight; gridY++)
      {
        switch(rotation)
        {
          case 0: row = gridX; rotCol = row; column = gridY; rotRow = column; break;
          case 1: row = shapeWidth - 1 - gridX; rotRow = gridX; column = gridY; rotCol = column; break;
          case 2: row = shapeWidth - 1 - gridX; rotCol = gridX; rotRow = gridY; column = shapeHeight - 1 - gridY; break;
          case 3: row = gridX; rotRow = row; rotCol = gridY; column = shapeHeight - 1 - gridY; break;
        }

        if(shape[row][column] > 0)
        {
          // bit masks of the occupied rotated columns and rows
          columnSum |= (int)Math.pow(2, rotCol);
          rowSum |= (int)Math.pow(2, rotRow);

          scratchGrid[rotCol][rotRow] = shape[row][column];
        }
      }
    }

    int startColumn = 0;
    int startRow = 0;
    int rotWidth = 0;
    int rotHeight = 0;

    // Counts the occupied rotCol indices into rotWidth, and the empty ones before the first
    // occupied into startRow. rowSum gives rotHeight and startColumn the same way. Gaps after the
    // first occupied index are not counted, so this relies on contiguous occupancy, which every
    // shape in initShapes has. Example: shapeS at rotation 0 gives columnSum 0b111 and rowSum
    // 0b11, so rotWidth is 3, rotHeight is 2 and both offsets are 0.
    for(row = 0; row < 4; row++)
    {
      if((columnSum & (int)Math.pow(2, row)) != 0)
      {
        rotWidth++;
      }
      else if(rotWidth == 0)
      {
        startRow++;
      }
    }

    for(column = 0; column < 4; column++)
    {
      if(((int)Math.pow(2, column) & rowSum) != 0)
      {
        rotHeight++;
      }
      else if(rotHeight == 0)
      {
        startColumn++;
      }
    }

    pieceWidth = rotHeight;
    pieceHeight = rotWidth;

    // The box size alone picks the variant: every rotation of shapes S, Z, J, L and T gives 3 by 2
    // or 2 by 3, the square gives 2 by 2, and the long piece gives 4 by 1 or 1 by 4.
    if(rotWidth == 2 && rotHeight == 2)
    {
      pieceVariant = 1;
      // rotRow and rotCol now count the occupied rows and columns passed so far, so rotCol +
      // startRow and rotRow + startColumn point back into scratchGrid while the target index stays
      // compact.
      rotRow = 0;

      for(row = 0; row < 4; row++)
      {
        rotCol = 0;

        for(column = 0; column < 4; column++)
        {
          if(((int)Math.pow(2, row) & rowSum) != 0 && (columnSum & (int)Math.pow(2, column)) != 0)
          {
            if(scratchGrid[rotCol + startRow][rotRow + startColumn] > 0)
            {
              try
              {
                // Paints only outside preview, using the block index to find a colour in
                // pieceKinds and then the tile for that colour; the size checks skip a block whose
                // colour or tile is not loaded yet, and an index error is caught, so the rotation
                // array below is still filled.
                if(!preview && rotCol + startRow >= 0 && rotCol + startRow < 4 && rotRow + startColumn >= 0 && rotRow + startColumn < 4)
                {
                  if(pieceKinds.size() > scratchGrid[rotCol + startRow][rotRow + startColumn] - 1 && scratchGrid[rotCol + startRow][rotRow + startColumn] - 1 >= 0)
                  {
                    if(activity.useSprites)
                    {
                      if(tileSprites.size() > pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1) && pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1) >= 0)
                      {
                        tileSprites.get(pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1)).get(0).draw(canvas, xOffset + rotCol * 32, yOffset + rotRow * 32);
                      }
                    }
                    else
                    {
                      if(tileBitmaps.size() > pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1) && pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1) >= 0)
                      {
                        canvas.drawBitmap(tileBitmaps.get(pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1)), xOffset + rotCol * 32, yOffset + rotRow * 32, paint);
                      }
                    }
                  }
                }
              }
              catch(ArrayIndexOutOfBoundsException e) { }

              // Written whether or not anything was painted, so buildBlocks sees the shape in
              // preview mode too.
              rotationSquare[rotCol][rotRow] = scratchGrid[rotCol + startRow][rotRow + startColumn];
            }
            else
            {
              rotationSquare[rotCol][rotRow] = 0;
            }
          }

          if((columnSum & (int)Math.pow(2, column)) != 0)
          {
            rotCol++;
          }
        }

        if(((int)Math.pow(2, row) & rowSum) != 0)
        {
          rotRow++;
        }
      }
    }
    else if(rotWidth == 2 && rotHeight == 3)
    {
      // Same compaction as the square case, into the array 2 wide and 3 high.
      pieceVariant = 2;
      rotRow = 0;

      for(row = 0; row < 4; row++)
      {
        rotCol = 0;

        for(column = 0; column < 4; column++)
        {
          if(((int)Math.pow(2, row) & rowSum) != 0 && (columnSum & (int)Math.pow(2, column)) != 0)
          {
            if(scratchGrid[rotCol + startRow][rotRow + startColumn] > 0)
            {
              try
              {
                if(!preview && rotCol + startRow >= 0 && rotCol + startRow < 4 && rotRow + startColumn >= 0 && rotRow + startColumn < 4)
                {
                  if(pieceKinds.size() > scratchGrid[rotCol + startRow][rotRow + startColumn] - 1 && scratchGrid[rotCol + startRow][rotRow + startColumn] - 1 >= 0)
                  {
                    if(activity.useSprites)
                    {
                      if(tileSprites.size() > pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1) && pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1) >= 0)
                      {
                        tileSprites.get(pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1)).get(0).draw(canvas, xOffset + rotCol * 32, yOffset + rotRow * 32);
                      }
                    }
                    else
                    {
                      if(tileBitmaps.size() > pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1) && pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1) >= 0)
                      {
                        canvas.drawBitmap(tileBitmaps.get(pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1)), xOffset + rotCol * 32, yOffset + rotRow * 32, paint);
                      }
                    }
                  }
                }
              }
              catch(ArrayIndexOutOfBoundsException e) { }

              rotationTall[rotCol][rotRow] = scratchGrid[rotCol + startRow][rotRow + startColumn];
            }
            else
            {
              rotationTall[rotCol][rotRow] = 0;
            }
          }

          if((columnSum & (int)Math.pow(2, column)) != 0)
          {
            rotCol++;
          }
        }

        if(((int)Math.pow(2, row) & rowSum) != 0)
        {
          rotRow++;
        }
      }
    }
    else if(rotWidth == 3 && rotHeight == 2)
    {
      // Same compaction, into the array 3 wide and 2 high; shapeS at rotation 0 lands here.
      pieceVariant = 3;
      rotRow = 0;

      for(row = 0; row < 4; row++)
      {
        rotCol = 0;

        for(column = 0; column < 4; column++)
        {
          if(((int)Math.pow(2, row) & rowSum) != 0 && (columnSum & (int)Math.pow(2, column)) != 0)
          {
            if(scratchGrid[rotCol + startRow][rotRow + startColumn] > 0)
            {
              try
              {
                if(!preview && rotCol + startRow >= 0 && rotCol + startRow < 4 && rotRow + startColumn >= 0 && rotRow + startColumn < 4)
                {
                  if(pieceKinds.size() > scratchGrid[rotCol + startRow][rotRow + startColumn] - 1 && scratchGrid[rotCol + startRow][rotRow + startColumn] - 1 >= 0)
                  {
                    if(activity.useSprites)
                    {
                      if(tileSprites.size() > pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1) && pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1) >= 0)
                      {
                        tileSprites.get(pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1)).get(0).draw(canvas, xOffset + rotCol * 32, yOffset + rotRow * 32);
                      }
                    }
                    else
                    {
                      if(tileBitmaps.size() > pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1) && pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1) >= 0)
                      {
                        canvas.drawBitmap(tileBitmaps.get(pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1)), xOffset + rotCol * 32, yOffset + rotRow * 32, paint);
                      }
                    }
                  }
                }
              }
              catch(ArrayIndexOutOfBoundsException e) { }

              rotationWide[rotCol][rotRow] = scratchGrid[rotCol + startRow][rotRow + startColumn];
            }
            else
            {
              rotationWide[rotCol][rotRow] = 0;
            }
          }

          if((columnSum & (int)Math.pow(2, column)) != 0)
          {
            rotCol++;
          }
        }

        if(((int)Math.pow(2, row) & rowSum) != 0)
        {
          rotRow++;
        }
      }
    }
    else if(rotWidth == 1 && rotHeight == 4)
    {
      // One occupied column, so rotCol stays 0 while rotRow runs from 0 to 3.
      pieceVariant = 4;
      rotRow = 0;

      for(row = 0; row < 4; row++)
      {
        rotCol = 0;

        for(column = 0; column < 4; column++)
        {
          if(((int)Math.pow(2, row) & rowSum) != 0 && (columnSum & (int)Math.pow(2, column)) != 0)
          {
            if(scratchGrid[rotCol + startRow][rotRow + startColumn] > 0)
            {
              try
              {
                if(!preview && rotCol + startRow >= 0 && rotCol + startRow < 4 && rotRow + startColumn >= 0 && rotRow + startColumn < 4)
                {
                  if(pieceKinds.size() > scratchGrid[rotCol + startRow][rotRow + startColumn] - 1 && scratchGrid[rotCol + startRow][rotRow + startColumn] - 1 >= 0)
                  {
                    if(activity.useSprites)
                    {
                      if(tileSprites.size() > pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1) && pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1) >= 0)
                      {
                        tileSprites.get(pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1)).get(0).draw(canvas, xOffset + rotCol * 32, yOffset + rotRow * 32);
                      }
                    }
                    else
                    {
                      if(tileBitmaps.size() > pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1) && pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1) >= 0)
                      {
                        canvas.drawBitmap(tileBitmaps.get(pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1)), xOffset + rotCol * 32, yOffset + rotRow * 32, paint);
                      }
                    }
                  }
                }
              }
              catch(ArrayIndexOutOfBoundsException e) { }

              rotationUpright[rotCol][rotRow] = scratchGrid[rotCol + startRow][rotRow + startColumn];
            }
            else
            {
              rotationUpright[rotCol][rotRow] = 0;
            }
          }

          if((columnSum & (int)Math.pow(2, column)) != 0)
          {
            rotCol++;
          }
        }

        if(((int)Math.pow(2, row) & rowSum) != 0)
        {
          rotRow++;
        }
      }
    }
    else if(rotWidth == 4 && rotHeight == 1)
    {
      pieceVariant = 5;
      // Example: shapeLong at rotation 2 fills only scratchGrid row 3, so startColumn is 3, and
      // rotationFlat[k][0] reads scratchGrid[k][3] for k from 0 to 3.
      rotRow = 0;

      for(row = 0; row < 4; row++)
      {
        rotCol = 0;

        for(column = 0; column < 4; column++)
        {
          if(((int)Math.pow(2, row) & rowSum) != 0 && (columnSum & (int)Math.pow(2, column)) != 0)
          {
            if(scratchGrid[rotCol + startRow][rotRow + startColumn] > 0)
            {
              try
              {
                if(!preview && rotCol + startRow >= 0 && rotCol + startRow < 4 && rotRow + startColumn >= 0 && rotRow + startColumn < 4)
                {
                  if(pieceKinds.size() > scratchGrid[rotCol + startRow][rotRow + startColumn] - 1 && scratchGrid[rotCol + startRow][rotRow + startColumn] - 1 >= 0)
                  {
                   if(activity.useSprites)
                    {
                      if(tileSprites.size() > pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1) && pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1) >= 0)
                      {
                        tileSprites.get(pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1)).get(0).draw(canvas, xOffset + rotCol * 32, yOffset + rotRow * 32);
                      }
                    }
                    else
                    {
                      if(tileBitmaps.size() > pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1) && pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1) >= 0)
                      {
                        canvas.drawBitmap(tileBitmaps.get(pieceKinds.get(scratchGrid[rotCol + startRow][rotRow + startColumn] - 1)), xOffset + rotCol * 32, yOffset + rotRow * 32, paint);
                      }
                    }
                  }
                }
              }
              catch(ArrayIndexOutOfBoundsException e) { }
              rotationFlat[rotCol][rotRow] = scratchGrid[rotCol + startRow][rotRow + startColumn];
            }
            else
            {
              rotationFlat[rotCol][rotRow] = 0;
            }
          }

          if((columnSum & (int)Math.pow(2, column)) != 0)
          {
            rotCol++;
          }
        }

        if(((int)Math.pow(2, row) & rowSum) != 0)
        {
          rotRow++;
        }
      }
    }

    rendered = false;
  }

  /**
   * Turns the compacted rotation array of the current pieceVariant into per-block data: board
   * column and rows from pieceColumn and fallOffset, exposed sides, and the block index recorded
   * in pieceIds at the block's top row. Block k used by checkCollision and commitPiece is the k-th
   * occupied cell scanned top to bottom, left to right. It reads what drawShape last produced, so
   * drawShape must run first after any turn.
   */
  public void buildBlocks()
  {
    // Sized only as a placeholder, since the switch replaces it; with pieceVariant 0 it is 0 by 0
    // and the loop below does not run.
    int[][] rotated = new int[pieceWidths[pieceVariant]][pieceHeights[pieceVariant]];

    switch(pieceVariant)
    {
      case 1: rotated = rotationSquare.clone(); break;
      case 2: rotated = rotationTall.clone(); break;
      case 3: rotated = rotationWide.clone(); break;
      case 4: rotated = rotationUpright.clone(); break;
      case 5: rotated = rotationFlat.clone(); break;
    }

    int blockCount = 0;

    if(pieceVariant == 1 || pieceVariant == 2 || pieceVariant == 3 || pieceVariant == 4 || pieceVariant == 5)
    {
      for(int y = 0; y < pieceHeights[pieceVariant]; y++)
      {
        for(int x = 0; x < pieceWidths[pieceVariant]; x++)
        {
          if(rotated[x][y] > 0)
          {
            leftEdge[blockCount] = 0;
            rightEdge[blockCount] = 0;
            bottomEdge[blockCount] = 0;

            int leftX = x - 1;
            int rightX = x + 1;
            int lowerY = y + 1;

            // topRow is the board row of the block's top edge, and lowestRow is the row its
            // bottom edge reaches. Example: y = 1 with fallOffset 40 puts the top at pixel 72, row
            // 2. Because 40 is not a multiple of 32, the block reaches row 3, so lowestRow is 3.
            // At fallOffset 64 both are 3.
            topRow[blockCount] = (y * 32 + fallOffset) / 32;

            if(fallOffset % 32 == 0)
            {
              lowestRow[blockCount] = topRow[blockCount];
            }
            else
            {
              lowestRow[blockCount] = (lowerY * 32 + fallOffset) / 32;
            }

            blockOffset[blockCount] = x;
            blockColumn[blockCount] = pieceColumn + x;

            if(leftX >= 0)
            {
              if(rotated[leftX][y] == 0)
              {
                leftEdge[blockCount] = 1;
              }
            }
            else
            {
              leftEdge[blockCount] = 1;
            }

            if(rightX <= pieceWidths[pieceVariant] - 1)
            {
              if(rotated[rightX][y] == 0)
              {
                rightEdge[blockCount] = 1;
              }
            }
            else
            {
              rightEdge[blockCount] = 1;
            }

            if(lowerY <= pieceHeights[pieceVariant] - 1)
            {
              if(rotated[x][lowerY] == 0)
              {
                bottomEdge[blockCount] = 1;
              }
            }
            else
            {
              bottomEdge[blockCount] = 1;
            }

            // Only the top row is recorded in pieceIds, which is the row that commitPiece later
            // writes into cells.
            if(blockColumn[blockCount] < 15 && topRow[blockCount] < 25)
            {
              pieceIds[blockColumn[blockCount]][topRow[blockCount]] = rotated[x][y];
            }

            blockCount++;
          }
        }
      }
    }
  }

  /**
   * Fills each template with block indices 1 to 4 in a fixed order; entries never set stay 0.
   * Example: shapeT holds a row of three at y 0 and its fourth block under the middle one.
   */
  public void initShapes()
  {
    shapeSquare[0][0] = 1;
    shapeSquare[1][0] = 2;
    shapeSquare[0][1] = 3;
    shapeSquare[1][1] = 4;

    shapeS[1][0] = 1;
    shapeS[2][0] = 2;
    shapeS[0][1] = 3;
    shapeS[1][1] = 4;
    shapeZ[0][0] = 1;
    shapeZ[1][0] = 2;
    shapeZ[1][1] = 3;
    shapeZ[2][1] = 4;
    shapeJ[0][0] = 1;
    shapeJ[1][0] = 2;
    shapeJ[2][0] = 3;
    shapeJ[2][1] = 4;
    shapeL[0][1] = 1;
    shapeL[1][1] = 2;
    shapeL[2][1] = 3;
    shapeL[2][0] = 4;
    shapeLong[0][0] = 1;
    shapeLong[1][0] = 2;
    shapeLong[2][0] = 3;
    shapeLong[3][0] = 4;
    shapeT[0][0] = 1;
    shapeT[1][0] = 2;
    shapeT[2][0] = 3;
    shapeT[1][1] = 4;
  }

  /**
   * Writes each block into cells at its blockColumn and topRow as pieceKinds[blockIndex - 1] + 1.
   * Example: block index 3 with pieceKinds [2, 0, 1, 3] stores 2. Blocks off the board or without
   * a colour are skipped; setting moveFinished makes draw spawn the next piece.
   */
  public boolean commitPiece()
  {
    for(int index = 0; index < leftEdge.length; ++index)
    {
      try
      {
        if(blockColumn.length > index && topRow.length > index && blockColumn[index] >= 0 && blockColumn[index] < 15 && topRow[index] >= 0 && topRow[index] < 25)
        {
          if(pieceIds[blockColumn[index]][topRow[index]] - 1 >= 0 && pieceIds[blockColumn[index]][topRow[index]] - 1 < pieceKinds.size())
          {
            cells[blockColumn[index]][topRow[index]] = pieceKinds.get(pieceIds[blockColumn[index]][topRow[index]] - 1) + 1;
          }
        }
      }
      catch(ArrayIndexOutOfBoundsException e) { }
    }

    moveFinished = true;
    return false;
  }

  /**
   * Tests the blocks from the last buildBlocks against the board. It sets blocked when any block
   * cannot move one row below its topRow, and sets leftBlocked or rightBlocked when a wall or an
   * occupied cell lies beside the block's lowest row. When rotating, a block pushed past column 14
   * counts as blocked, which makes rotatePiece undo the turn.
   */
  public boolean checkCollision(boolean isRotating)
  {
    blocked = false;
    leftBlocked = false;
    rightBlocked = false;

    // Four entries, one per block; every template here has four blocks.
    for(int i = 0; i < leftEdge.length; i++)
    {
      if(blockColumn[i] > 14 && isRotating)
      {
        blocked = true;
        blockColumn[i] = 14;
      }

      // lowestRow is never above topRow, so this holds exactly when the block's top is in row
      // 24 or below.
      if(topRow[i] + 1 >= 25 && lowestRow[i] + 1 >= 25)
      {
        blocked = true;
      }
      else if(cells[blockColumn[i]][topRow[i] + 1] != 0)
      {
        blocked = true;
      }
      else if(blockColumn[i] == 0)
      {
        // At column 0 the wall sets leftBlocked, so only the right neighbour is tested.
        if(cells[blockColumn[i] + 1][lowestRow[i]] != 0)
        {
          rightBlocked = true;
        }

        leftBlocked = true;
      }
      else if(blockColumn[i] == 14)
      {
        if(cells[blockColumn[i] - 1][lowestRow[i]] != 0)
        {
          leftBlocked = true;
        }

        rightBlocked = true;
      }
      else if(blockColumn[i] > 0 && blockColumn[i] < 14)
      {
        if(cells[blockColumn[i] - 1][lowestRow[i]] != 0)
        {
          leftBlocked = true;
        }

        if(cells[blockColumn[i] + 1][lowestRow[i]] != 0)
        {
          rightBlocked = true;
        }
      }
    }

    return blocked;
  }

  /**
   * Labels every 4-connected group of equal nonzero cells by flood fill, then marks each group of
   * at least minGroupSize cells in clearMask and adds its size to clearedCount; setting clearing
   * starts the fade in drawBoard. Example: five red cells in an L shape form a group of 5, which
   * is marked at difficulty 1 but stays at difficulty 2.
   */
  public void findGroups()
  {
    clearing = false;
    clearFrame = 0;

    for(int x = 0; x < 15; x++)
    {
      visited[x] = baseCells[x].clone();
      clearMask[x] = baseCells[x].clone();
    }

    groups = new ArrayList<ArrayList<Cell>>();

    for(int y = 0; y < 25; y++)
    {
      for(int x = 0; x < 15; x++)
      {
        if(visited[x][y] != 0)
        {
          continue;
        }

        if(cells[x][y] == 0)
        {
          visited[x][y] = 1;
          continue;
        }

        // The flood fill adds only neighbours, so the start cell is appended after it; a cell with
        // no equal neighbour yields an empty list and no group.
        currentGroup = new ArrayList<Cell>();
        floodFill(x, y);

        if(currentGroup.size() > 0)
        {
          currentGroup.add(new Cell(x, y));
        }

        if(currentGroup.size() > 0)
        {
          groups.add(currentGroup);
        }
      }
    }

    if(groups.size() > 0)
    {
    
      for(int index = 0; index < groups.size(); index++)
      {
        if(groups.get(index).size() >= minGroupSize)
        {
          clearing = true;

          for(int cellIndex = 0; cellIndex < groups.get(index).size(); cellIndex++)
          {
            clearedCount++;
            clearMask[groups.get(index).get(cellIndex).getX()][groups.get(index).get(cellIndex).getY()] = cells[groups.get(index).get(cellIndex).getX()][groups.get(index).get(cellIndex).getY()];
          }
        }
      }
    }
  }

  /**
   * Fills the bottom initialRows rows from right to left, each cell a colour differing from the
   * cell placed just before it and from the cell below, so no two side-by-side or stacked cells
   * match and findGroups finds nothing to clear at the start. Example: initialRows 5 fills rows 24
   * up to 20.
   */
  public void fillInitialRows()
  {
    int color = randomColorExcluding(0, 0);

    if(initialRows > 0)
    {
      for(int row = 24; row >= 25 - initialRows; row--)
      {
        for(int column = 14; column >= 0; column--)
        {
          if(row >= 24)
          {
            color = randomColorExcluding(color, 0);
            cells[column][row] = color;
          }
          else
          {
            color = randomColorExcluding(color, cells[column][row + 1]);
            cells[column][row] = color;
          }
        }
      }
    }
  }

  /**
   * Draws from 1 to 4 until the result equals neither argument; 0 excludes nothing, since it is
   * never drawn. With two different colours excluded, half of the draws succeed, so the recursion
   * is usually short.
   */
  public int randomColorExcluding(int excludeA, int excludeB)
  {
    int color = random.nextInt(4) + 1;

    if(color == excludeA || color == excludeB)
    {
      return randomColorExcluding(excludeA, excludeB);
    }

    return color;
  }

  /**
   * Turns the piece by amount quarter turns and keeps the turn only if the rebuilt blocks pass
   * checkCollision(true); otherwise it turns back and rebuilds, clearing blocked so the refused
   * turn does not stop the piece. Masking with 3 keeps rotation in 0 to 3, so amount -1 from
   * rotation 0 gives 3.
   */
  public void rotatePiece(int amount)
  {
    rotation += amount;
    rotation &= 3;

    // drawPiece runs in preview mode, so this bitmap only serves as a canvas for the call and is
    // never painted or kept.
    Bitmap tempBitmap = Bitmap.createBitmap(33, 33, Bitmap.Config.ARGB_8888);
    Canvas tempCanvas = new Canvas(tempBitmap);
    drawPiece(tempCanvas, pieceType, pixelX, pixelY, true);
    buildBlocks();

    if(checkCollision(true))
    {
      blocked = false;
      rotation -= amount;
      rotation &= 3;
      drawPiece(tempCanvas, pieceType, pixelX, pixelY, true);
      buildBlocks();
    }

    rendered = true;
  }

  /**
   * Steps the piece down until checkCollision reports blocked. dropped makes this run once per
   * piece; draw clears it when a piece next falls normally.
   */
  public void hardDrop()
  {
    if(!dropped)
    {
      while(blocked == false)
      {
        // Blocks are built before the step, so the collision test, and the commitPiece that
        // follows, use the rows from before the final advance.
        buildBlocks();
        advanceFall();

        if(checkCollision(false))
        {
          moveFinished = false;
          dropped = true;
          Log.d("HARD celbaert", "ok");
        }
      }
    }
  }

  /**
   * Loads tiles for the current mode, either sprites or computed fade shades, then, unless
   * preserveBoard is set, picks a random starting piece and its colours. Each shade lowers every
   * channel by channel / shadeCount per step with integer division, and the last shade is black.
   * Example: red 255 with shadeCount 25 steps by 10, giving 245, 235 and so on down to 15, then
   * black.
   */
  public void initLevel()
  {
    int redR,redB,redG,blueR,blueB,blueG,greenR,greenB,greenG,yellowR,yellowB,yellowG;

    if(activity.useSprites)
    {
      loadTileSprites();
    }
    else
    {

      for(int index = 1; index <= shadeCount; index++) /*.fade colors*/
      { 
        redR = colorRed.getRed()-colorRed.getRed()/shadeCount*index;
        redG = colorRed.getGreen()-colorRed.getGreen()/shadeCount*index;
        redB = colorRed.getBlue()-colorRed.getBlue()/shadeCount*index;

        if(shadeCount == index)
        {
          redShades.add(new RgbColor(0,0,0));
        }
        else
        {
          redShades.add(new RgbColor(redR, redG, redB));
        }

        blueR = colorBlue.getRed()-colorBlue.getRed()/shadeCount*index;
        blueG = colorBlue.getGreen()-colorBlue.getGreen()/shadeCount*index;
        blueB = colorBlue.getBlue()-colorBlue.getBlue()/shadeCount*index;

        if(shadeCount == index)
        {
          blueShades.add(new RgbColor(0,0,0));
        }
        else
        {
          blueShades.add(new RgbColor(blueR, blueG, blueB));
        }

        greenR = colorGreen.getRed()-colorGreen.getRed()/shadeCount*index;
        greenG = colorGreen.getGreen()-colorGreen.getGreen()/shadeCount*index;
        greenB = colorGreen.getBlue()-colorGreen.getBlue()/shadeCount*index;

        if(shadeCount == index)
        {
          greenShades.add(new RgbColor(0,0,0));
        }
        else
        {
          greenShades.add(new RgbColor(greenR, greenG, greenB));
        }

        yellowR = colorYellow.getRed()-colorYellow.getRed()/shadeCount*index;
        yellowG = colorYellow.getGreen()-colorYellow.getGreen()/shadeCount*index;
        yellowB = colorYellow.getBlue()-colorYellow.getBlue()/shadeCount*index;

        if(shadeCount == index)
        {
          yellowShades.add(new RgbColor(0,0,0));
        }
        else
        {
          yellowShades.add(new RgbColor(yellowR, yellowG, yellowB));
        }
      } 

      loadTileBitmaps();
    }

    if(!preserveBoard)
    {
      pieceType = random.nextInt(7) + 1;
      pickRandomPieces();
    }
  }

  /**
   * Per-frame driver: paints the background, sets speed and step size, advances the game by one
   * stage and paints the board. Only one stage runs per frame: ending play on a piece blocked at
   * spawn, spawning after a commit, or, outside a clear or collapse, committing a blocked piece or
   * moving the falling one. A piece spawned right after a commit waits at the top while the fade
   * and collapse run.
   */
  public void draw(Canvas canvas)
  {
    canvas.drawColor(Color.parseColor("#000000"));
    Paint paint = new Paint();

    if(background != null)
    {
      try
      {
        canvas.drawBitmap(background, 0, 0, paint);
      }
      catch(NullPointerException e) { }
    }

    // Clamps against the variant from the last drawShape and sets the pixelX and pixelY used by
    // every drawPiece call below.
    clampColumn(pieceType);

    if(animating)
    {
      if(animated)
      {
        if(needsRefresh)
        {
          hardDrop();
          needsRefresh = false;
        }
      }
      else
      {
        speed = 1;

        if(needsRefresh)
        {
          // Picks the step that brings fallOffset to the next multiple of 16. Example: 40 % 16 = 8
          // gives 8, so the next step lands on 48, and an aligned offset gives 16. advanceFall
          // clears alignStep, so later steps are 16.
          alignStep = 16 - (fallOffset % 16);  
          needsRefresh = false;
        }

        if(alignStep > 0)
        {
          scrollStep = alignStep;
        }
        else
        {
          scrollStep = 16;
        }
      }
    }
    else
    {
      // Normal play: one 2-pixel step per fallSpeed + 1 frames.
      speed = fallSpeed;
      scrollStep = 2;
    }

    if(replaying)
    {
      drawPiece(canvas, pieceType, pixelX, pixelY, false);
    }
    else if(playing)
    {
      // A fresh piece that is blocked before its first move is committed where it is, and play
      // stops.
      if(blocked && spawnPending)
      {
        commitPiece();
        playing = false;
        stateChanged = true;
      }
      else if(moveFinished)
      {
        recordingStarted = true;

        // In replay the next move's piece and colours are loaded; replayNextMove can end replay
        // mode here, and then the random pick below runs instead.
        if(replayMode)
        {
          replayNextMove();
        }

        if(!replayMode)
        {
          pieceType = random.nextInt(7) + 1;
          pickRandomPieces();
        }

        rotation = 0;
        pieceColumn = 6;
        moveFinished = false;
        justStarted = true;
        pixelX = 0;
        pixelY = 0;
        fallOffset = 0;
        // Builds the new piece's blocks, then zeroes their rows, so that its first collision check
        // tests row 0 in its own columns.
        drawPiece(canvas, pieceType, pixelX, pixelY, true);
        buildBlocks();
        topRow[0] = 0;
        topRow[1] = 0;
        topRow[2] = 0;
        topRow[3] = 0;
        lowestRow[0] = 0;
        lowestRow[1] = 0;
        lowestRow[2] = 0;
        lowestRow[3] = 0;
        spawnPending = true;
      }
      else if(!clearing && !collapsing)
      {
        // A piece found blocked on an earlier frame is committed now and the board checked for
        // groups; commitPiece sets moveFinished, so the next frame spawns.
        if(blocked)
        {
          commitPiece();
          blocked = false;
          findGroups();
        }
        else
        {
          // The check runs before moving, so a piece blocked now stays where it is and is
          // committed on the next frame.
          if(checkCollision(false))
          {
            moveFinished = false;
          }
          else if(replayMode)
          {
            // In replay the position comes from the record on each frame, and the piece does not
            // fall by itself.
            replayNextMove();
            spawnPending = false;

            drawPiece(canvas, pieceType, pixelX, pixelY, false);
            buildBlocks();
          }
          else
          {
            spawnPending = false;
            dropped = false;

            drawPiece(canvas, pieceType, pixelX, pixelY, false);
            buildBlocks();

            // the piece falls one step every (speed + 1) frames
            if(speed > idleFrames)
            {
              idleFrames++;
            }
            else
            {
              idleFrames = 0;
              advanceFall();
            }
          }
        }
      }
    }

    drawBoard(canvas);
  }

  /**
   * Paints every filled cell from its colour index, showing fade frame clearFrame for cells marked
   * in clearMask during a clear, then advances the clear: after the last fade frame it empties the
   * marked cells and starts collapsing, which runs one dropCells pass per frame until nothing
   * moves.
   */
  public void drawBoard(Canvas canvas)
  {
    for(int row = 0; row < 25; row++)
    {
      for(int column = 0; column < 15; column++)
      {
        if(cells[column][row] != 0)
        {
          if(!clearing)
          {
            if(activity.useSprites)
            {
              tileSprites.get(cells[column][row] - 1).get(0).draw(canvas, column * 32, row * 32);
            }
            else
            {
              canvas.drawBitmap(tileBitmaps.get(cells[column][row] - 1), column * 32, row * 32, null);
            }
          }
          else
          {
            if(clearMask[column][row] > 0)
            {
              if(activity.useSprites)
              {
                tileSprites.get(cells[column][row] - 1).get(clearFrame).draw(canvas, column * 32, row * 32);
              }
              else
              {
                canvas.drawBitmap(tileFrames.get(cells[column][row] - 1).get(clearFrame), column * 32, row * 32, null);
              }
            }
            else
            {
              if(activity.useSprites)
              {
                tileSprites.get(cells[column][row] - 1).get(0).draw(canvas, column * 32, row * 32);
              }
              else
              {
                canvas.drawBitmap(tileBitmaps.get(cells[column][row] - 1), column * 32, row * 32, null);
              }
            }
          }
        }
      }
    }

    if(clearing)
    {
      // With shadeCount 25, frames 0 to 24 are shown, and the clear ends on the frame that shows
      // frame 24.
      if(shadeCount - 1 <= clearFrame)
      {
        clearing = false;
        collapsing = true;
        scoreUpdated = true;

        for(int y = 0; y < 25; y++)
        {
          for(int x = 0; x < 15; x++)
          {
            // Only cells still equal to their marked value are emptied.
            if(cells[x][y] != 0 && cells[x][y] == clearMask[x][y])
            {
              cells[x][y] = 0;
            }
          }
        }
      }
      else
      {
        clearFrame++;
      }
    }
    else if(collapsing)
    {
      if(!dropCells())
      {
        collapsing = false;
      }
      else
      {
        scoreUpdated = true;
      }
    }
  }

  /**
   * 481 by 801 so the closing lines at x = 480 and y = 800 fall inside the bitmap.
   */
  public Bitmap createGridBackground()
  {
    Bitmap image = Bitmap.createBitmap(getBoardWidth(), getBoardHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(image);
    Paint paint = new Paint();
    paint.setColor(Color.rgb(64, 64, 64));

    // showGrid draws the inner lines; the left, bottom and right borders below are drawn either
    // way, while the top edge comes only from the grid.
    if(showGrid)
    {
      for(int xIndex = 0; xIndex < 15; xIndex++)
      {
        canvas.drawLine(xIndex * 32, 0, xIndex * 32, 32 * 25, paint);
      }

      for(int yIndex = 0; yIndex < 25; yIndex++)
      {
        canvas.drawLine(0, yIndex * 32, 15 * 32, yIndex * 32, paint);
      }
    }

    canvas.drawLine(0, 0, 0, 800, paint);
    canvas.drawLine(0, 32 * 25, 15 * 32, 32 * 25, paint);
    canvas.drawLine(32 * 15, 0, 32 * 15, 32 * 25, paint);
    paint.setAntiAlias(true);

    return image;
  }

  /**
   * One fall step of scrollStep pixels; zeroing alignStep makes later non-animated steps 16
   * pixels.
   */
  public void advanceFall()
  {
     
    fallOffset += scrollStep;
    alignStep = 0;
  }

  /**
   * Keeps pieceColumn between 0 and 15 minus the width of pieceVariant, then derives the drawing
   * origin. Example: a wide piece (variant 3) at column 14 is moved to 12, so it covers columns 12
   * to 14.
   */
  public void clampColumn(int pieceType)
  {
    if (pieceColumn < 0) {
      pieceColumn = 0;
    } 
    switch(pieceVariant)
    {
      case 1: if(pieceColumn > 15 - 2) pieceColumn = 15 - 2; break;
      case 2: if(pieceColumn > 15 - 2) pieceColumn = 15 - 2; break;
      case 3: if(pieceColumn > 15 - 3) pieceColumn = 15 - 3; break;
      case 4: if(pieceColumn > 15 - 1) pieceColumn = 15 - 1; break;
      case 5: if(pieceColumn > 15 - 4) pieceColumn = 15 - 4; break;
    }
   

    pixelX = pieceColumn * 32;
    pixelY = fallOffset;
  }

  /**
   * Paints a 32-pixel tile in colour c on a 33 by 33 bitmap, with a black edge at the right and
   * bottom and a white edge at the top and left.
   */
  public Bitmap createTileBitmap(int c)
  {
    Bitmap image = Bitmap.createBitmap(33, 33, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(image);
    Paint paint = new Paint();
    paint.setColor(c); 

    //main background color
    canvas.drawRect(1, 1, 30, 30, paint);

    // black border
    paint.setColor(Color.rgb(0, 0, 0));
    canvas.drawLine(31, 1, 31, 31, paint);
    canvas.drawLine(1, 31, 31, 31, paint);
 
    //white border
    paint.setColor(Color.rgb(255,255,255));
    canvas.drawLine(1,1, 31, 1, paint);
    canvas.drawLine(1, 1, 1, 31, paint);
    paint.setAntiAlias(true);
    
    return image;
  }

  /**
   * Builds the tiles once. List index is colour index: 0 red, 1 blue, 2 yellow, 3 green, so cell
   * value 3 is yellow. tileFrames needs the shade lists filled first, as initLevel does.
   * shadeCount becomes the number of fade frames again, after sprites set it to 4.
   */
  public void loadTileBitmaps()
  {
    // The lists are built only once; later calls only reset shadeCount.
    if(tileBitmaps.size() <= 0)
    {
      tileBitmaps.add(0, createTileBitmap(colorRed.toColor()));
      tileBitmaps.add(1, createTileBitmap(colorBlue.toColor()));
      tileBitmaps.add(2, createTileBitmap(colorYellow.toColor()));
      tileBitmaps.add(3, createTileBitmap(colorGreen.toColor()));

      tileFrames.add(0, new ArrayList<Bitmap>());
      tileFrames.add(1, new ArrayList<Bitmap>());
      tileFrames.add(2, new ArrayList<Bitmap>());
      tileFrames.add(3, new ArrayList<Bitmap>());

      for(int index = 0; index < redShades.size(); index++)
      { 
        tileFrames.get(0).add(index, createTileBitmap(redShades.get(index).toColor()));
        tileFrames.get(1).add(index, createTileBitmap(blueShades.get(index).toColor()));
        tileFrames.get(2).add(index, createTileBitmap(yellowShades.get(index).toColor()));
        tileFrames.get(3).add(index, createTileBitmap(greenShades.get(index).toColor()));
      } 
    }

    shadeCount = tileFrames.get(0).size();
  }

  /**
   * Loads four 32-pixel sprites once for each of the four colour indices; drawBoard shows entry 0
   * as the plain tile and entries 0 to 3 in order during a clear, and shadeCount becomes 4, so a
   * clear lasts four frames.
   */
  public void loadTileSprites()
  {
    if(tileSprites.size() <= 0)
    {
      tileSprites.add(0, new ArrayList<TileSprite>());
      tileSprites.add(1, new ArrayList<TileSprite>());
      tileSprites.add(2, new ArrayList<TileSprite>());
      tileSprites.add(3, new ArrayList<TileSprite>());

      tileSprites.get(0).add(0, new TileSprite(activity.getApplicationContext(), R.drawable.ic_pirosnegyzet0, 32, 32));
      tileSprites.get(0).add(1, new TileSprite(activity.getApplicationContext(), R.drawable.ic_pirosnegyzet1, 32, 32));
      tileSprites.get(0).add(2, new TileSprite(activity.getApplicationContext(), R.drawable.ic_pirosnegyzet2, 32, 32));
      tileSprites.get(0).add(3, new TileSprite(activity.getApplicationContext(), R.drawable.ic_pirosnegyzet3, 32, 32));

      tileSprites.get(1).add(0, new TileSprite(activity.getApplicationContext(), R.drawable.ic_keknegyzet0, 32, 32));
      tileSprites.get(1).add(1, new TileSprite(activity.getApplicationContext(), R.drawable.ic_keknegyzet1, 32, 32));
      tileSprites.get(1).add(2, new TileSprite(activity.getApplicationContext(), R.drawable.ic_keknegyzet2, 32, 32));
      tileSprites.get(1).add(3, new TileSprite(activity.getApplicationContext(), R.drawable.ic_keknegyzet3, 32, 32));

      tileSprites.get(2).add(0, new TileSprite(activity.getApplicationContext(), R.drawable.ic_sarganegyzet0, 32, 32));
      tileSprites.get(2).add(1, new TileSprite(activity.getApplicationContext(), R.drawable.ic_sarganegyzet1, 32, 32));
      tileSprites.get(2).add(2, new TileSprite(activity.getApplicationContext(), R.drawable.ic_sarganegyzet2, 32, 32));
      tileSprites.get(2).add(3, new TileSprite(activity.getApplicationContext(), R.drawable.ic_sarganegyzet3, 32, 32));

      tileSprites.get(3).add(0, new TileSprite(activity.getApplicationContext(), R.drawable.ic_zoldnegyzet0, 32, 32));
      tileSprites.get(3).add(1, new TileSprite(activity.getApplicationContext(), R.drawable.ic_zoldnegyzet1, 32, 32));
      tileSprites.get(3).add(2, new TileSprite(activity.getApplicationContext(), R.drawable.ic_zoldnegyzet2, 32, 32));
      tileSprites.get(3).add(3, new TileSprite(activity.getApplicationContext(), R.drawable.ic_zoldnegyzet3, 32, 32));
    }

    shadeCount = tileSprites.get(0).size();
  }


  /**
   * Draws a colour index for each of the four block indices of the next piece, so blocks may share
   * a colour. The active mode's tile list must be loaded first, since nextInt needs a positive
   * bound.
   */
  public void pickRandomPieces()
  {
    if(activity.useSprites)
    {
      pieceKinds.clear();

      for(int x = 0; x < 4; x++)
      {
        pieceKinds.add(x, random.nextInt(tileSprites.size()));
      }
    }
    else
    {

      pieceKinds.clear();

      for(int x = 0; x < 4; x++)
      {
        pieceKinds.add(x, random.nextInt(tileBitmaps.size()));
      }
    }
  }

  /**
   * Plays one recorded step per call: on a new piece it loads the type and block colours, then
   * applies the step's turn, column and offset. After a move's last step, a call only advances to
   * the next move and flags it as new, ending replay mode when none remain. Example: a recorded
   * offset of 10 sets fallOffset to 20.
   */
  public void replayNextMove()
  {
    if(replayRecord.moves.size() > 0 && replayRecord.moves.size() > replayIndex)
    {
      if(replayNewPiece)
      {
        rotation = 0;
        pieceType = replayRecord.moves.get(replayIndex).getPieceType();
        pieceKinds.clear();

        for(int index = 0; index < replayRecord.moves.get(replayIndex).getColorCount(); index++)
        {
          pieceKinds.add(index, replayRecord.moves.get(replayIndex).getColor(index));
        }

        replayNewPiece = false;
      }

      if(replayRecord.moves.get(replayIndex).getStepCount() > 0 && replayRecord.moves.get(replayIndex).getStepCount() > replayStep)
      {
        // The recorded rotation is a turn amount passed to rotatePiece, so 0 means no turn.
        if(replayRecord.moves.get(replayIndex).getRotation(replayStep) != 0)
        {
          rotatePiece(replayRecord.moves.get(replayIndex).getRotation(replayStep));
        }

        pieceColumn = replayRecord.moves.get(replayIndex).getColumn(replayStep);
        fallOffset = replayRecord.moves.get(replayIndex).getOffset(replayStep) * 2;
        replayStep++;
      }
      else if(replayRecord.moves.get(replayIndex).getStepCount() > 0 && replayRecord.moves.get(replayIndex).getStepCount() <= replayStep)
      {
        replayStep = 0;
        replayIndex++;
        replayNewPiece = true;
        replayMode = replayIndex < replayRecord.moves.size();
      }
    }
    else if(replayRecord.moves.size() > 0 && replayRecord.moves.size() <= replayIndex)
    {
      replayMode = false;
    }
  }

  /**
   * Rewinds and loads the first recorded piece at once, so pieceType and pieceKinds come from the
   * record before play.
   */
  public void startReplay()
  {
    replayIndex = 0;
    replayMode = true;
    replayStep = 0;

    replayNewPiece = true;
    replayNextMove();
  }

  /**
   * Board size in pixels plus one for the closing grid line: 481 wide and, from getBoardHeight,
   * 801 high.
   */
  public int getBoardWidth()
  {
    return 32 * 15 + 1;
  }

  public int getBoardHeight()
  {
    return 32 * 25 + 1;
  }

}
