/*
 * Tests the real activity under Robolectric with native graphics. Each frame is a draw of the
 * board view into an offscreen bitmap, and because onDraw also steps the board and reads its
 * signals, frames drive the game. Helpers set the falling piece, fill rows, touch by fraction of
 * the view and pick menu items. Tests then check board cells and counters, screen pixels and the
 * title.
 */
package com.colorneighbors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import game.board.PuzzleBoard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Shadows;

import java.util.Arrays;

/**
 * Plays through MainActivity as Android starts it: each frame draws its view, and touches go to
 * the view. Tests that need a known board or piece set them before the first frame.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest
{
  MainActivity activity;
  PuzzleBoard board;
  View view;
  Bitmap screen;

  @Before
  public void start()
  {
    // setup() takes the activity through create, start, resume and becoming visible, so the view
    // is laid out and has a real size.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    board = activity.board;
    // The content frame's only child is the BoardView installed by setContentView.
    view = ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
    // The bitmap matches the view's size, so pixel() can use the same scale that onDraw uses.
    screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
  }

  void frames(int count)
  {
    for(int frame = 0; frame < count; frame++)
    {
      // Each draw runs onDraw once, so each call is one game frame.
      view.draw(new Canvas(screen));
    }
  }

  /**
   * Touches the view at a fraction of its width and height, then draws two frames, as a user's
   * touches are some frames apart.
   */
  void touch(float x, float y)
  {
    // Coordinates are fractions of the view. An x of 0.1 falls in the left third, 0.9 in the right
    // third, and 0.5 in the middle third, where y below 0.5 rotates and 0.75 drops.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * view.getWidth(), y * view.getHeight(), 0));
    frames(2);
  }

  /**
   * The screen's pixel at a board pixel, as the board is scaled to the view.
   */
  int pixel(int x, int y)
  {
    float scale = Math.min(view.getWidth() / (float)board.getBoardWidth(), view.getHeight() / (float)board.getBoardHeight());
    // With a scale of 2.25, board pixel (464, 784) is read at screen pixel (1044, 1764).
    return screen.getPixel((int)(x * scale), (int)(y * scale));
  }

  /**
   * Gives the falling piece a type and the colour of its four blocks.
   */
  void piece(int type, Integer... colors)
  {
    board.pieceType = type;
    board.pieceKinds.clear();
    // Entries are colour indices in block order 1 to 4. A landed block stores its index plus one,
    // so index 0 becomes cell value 1 (red) and index 1 becomes 2 (blue).
    board.pieceKinds.addAll(Arrays.asList(colors));
  }

  /**
   * Fills rows from the given one down with yellow and green in a checkerboard, so no run forms.
   */
  void rows(int top)
  {
    for(int x = 0; x < 15; x++)
    {
      for(int y = top; y < 25; y++)
      {
        // 3 + (x + y) % 2 alternates between 3 and 4, so any two cells side by side or one above
        // the other always differ.
        board.cells[x][y] = 3 + (x + y) % 2;
      }
    }
  }

  /**
   * Picks an options menu item as a user does, and returns it.
   */
  MenuItem pick(int id)
  {
    // the action bar builds the menu on the main looper
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    // The item is looked up before the action runs, so the caller sees its checked state after the
    // toggle.
    MenuItem item = Shadows.shadowOf(activity).getOptionsMenu().findItem(id);
    Shadows.shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0);
    return item;
  }

  @Test
  public void gameStartsWithFiveFilledRowsAndAFallingPiece()
  {
    for(int y = 0; y < 25; y++)
    {
      // In column 4 only rows 20 to 24 are filled.
      assertEquals(y >= 20, board.cells[4][y] != 0);
    }

    frames(2);
    assertEquals(0, board.topRow[0]);
    frames(400);
    assertTrue(board.topRow[0] >= 2);

    // the centre of the bottom-right cell shows that cell's tile
    int[] tiles = {Color.RED, Color.BLUE, Color.YELLOW, Color.rgb(0, 96, 0)};
    // With 32-pixel cells, the centre of cell (14, 24) is at 14*32+16 = 464 and 24*32+16 = 784.
    // The tile colours are indexed by cell value minus 1.
    assertEquals(tiles[board.cells[14][24] - 1], pixel(464, 784));
  }

  @Test
  public void sideTouchesMoveThePieceAColumn()
  {
    piece(1, 0, 0, 0, 0);
    frames(2);
    touch(0.1f, 0.5f);
    // Block 1 of the square starts in column 6, so one left touch gives 5 and two right touches
    // from there give 7.
    assertEquals(5, board.blockColumn[0]);
    touch(0.9f, 0.5f);
    touch(0.9f, 0.5f);
    assertEquals(7, board.blockColumn[0]);
  }

  @Test
  public void wallsAndFilledCellsStopAMove()
  {
    piece(1, 0, 0, 0, 0);
    // These cells sit where the square's right-hand blocks would move to, so the right touch
    // leaves it in column 6.
    board.cells[8][1] = 3;
    board.cells[8][2] = 3;
    frames(2);
    touch(0.9f, 0.5f);
    assertEquals(6, board.blockColumn[0]);

    for(int touches = 0; touches < 8; touches++)
    {
      touch(0.1f, 0.5f);
    }

    // Six left touches reach the wall; the last two are stopped by it.
    assertEquals(0, board.blockColumn[0]);
  }

  @Test
  public void rotatedPieceDropsInItsNewShape()
  {
    rows(20);
    piece(6, 0, 1, 2, 3);
    frames(2);
    // the frame right after the rotation shows the piece upright, its second block yellow
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 4f, 0));
    frames(1);
    assertEquals(1, board.rotation);
    // Board pixel (208, 48) is the centre of column 6, row 1. Block 2 has colour index 2, which
    // shows yellow.
    assertEquals(Color.YELLOW, pixel(208, 48));
    touch(0.5f, 0.75f);

    // upright, block 4 on top: green, yellow, blue, red from row 16 down
    for(int y = 16; y < 20; y++)
    {
      assertEquals(20 - y, board.cells[6][y]);
    }
  }

  @Test
  public void rotationThatWouldCollideIsUndone()
  {
    piece(6, 0, 1, 2, 3);
    // This cell lies in the upright piece's path, so the rotation is undone and block 4's top row
    // stays 0.
    board.cells[6][3] = 3;
    frames(2);
    touch(0.5f, 0.25f);
    assertEquals(0, board.rotation);
    assertEquals(0, board.topRow[3]);
  }

  @Test
  public void dropLandsAtOnceAndTheNextPieceFallsNormally()
  {
    rows(20);
    piece(1, 1, 1, 1, 1);
    frames(2);
    touch(0.5f, 0.75f);
    // The square lands on row 20 at once, filling rows 18 and 19 in columns 6 and 7 with index 1
    // plus one.
    assertEquals(2, board.cells[6][18]);
    assertEquals(2, board.cells[7][19]);

    frames(12);
    assertFalse(board.animating);
    assertEquals(0, board.topRow[0]);
    // Twelve frames later a new piece is back at row 0, its drop flag cleared, and nothing has
    // landed a second time above the square.
    assertEquals(0, board.cells[6][17]);
  }

  @Test
  public void completedRunFadesOutTheCellsAboveFallAndTheScoreRises()
  {
    rows(20);
    board.cells[5][20] = 1;
    board.cells[6][20] = 1;
    board.cells[7][20] = 1;
    // blue on top, red below: the reds make a run of five with row 20
    piece(1, 1, 1, 0, 0);
    frames(2);
    // the drop's frame shows the first of 25 shades
    touch(0.5f, 0.75f);
    // touch() drew shades 1 and 2 and these 22 frames reach shade 24, so the 25th frame removes
    // the cells.
    frames(22);
    assertTrue(board.clearing);
    frames(1);
    assertEquals(0, board.cells[5][20]);
    frames(10);
    assertFalse(board.collapsing);
    assertEquals(5, board.clearedCount);
    // The two blues that sat in row 18 fall two rows into the space left by the cleared reds.
    assertEquals(2, board.cells[6][20]);
    assertEquals(2, board.cells[7][20]);
    assertEquals(0, board.cells[6][19]);
    assertEquals(activity.getString(R.string.score, 5), activity.getTitle().toString());
  }

  @Test
  public void runWithNothingAboveShowsTheScoreToo()
  {
    rows(20);
    // Four red blocks plus this cell make five. Nothing lies above them, so no collapse follows.
    board.cells[6][20] = 1;
    piece(1, 0, 0, 0, 0);
    frames(2);
    touch(0.5f, 0.75f);
    frames(30);
    assertEquals(5, board.clearedCount);
    assertEquals(activity.getString(R.string.score, 5), activity.getTitle().toString());
  }

  @Test
  public void runOfFourStays()
  {
    rows(20);
    piece(1, 0, 0, 0, 0);
    frames(2);
    touch(0.5f, 0.75f);
    frames(30);
    assertEquals(0, board.clearedCount);
    // The four reds are one short of a run and stay where they landed.
    assertEquals(1, board.cells[6][18]);
  }

  @Test
  public void fullStackEndsTheGameAndATouchStartsANewOne()
  {
    // With rows 1 to 24 filled, a new piece has no room, so the game ends within the first frames.
    rows(1);
    frames(2);
    assertFalse(board.playing);
    assertEquals(activity.getString(R.string.game_over, 0), activity.getTitle().toString());

    touch(0.5f, 0.5f);
    assertTrue(board.playing);
    assertEquals(0, board.cells[4][19]);
    assertTrue(board.cells[4][20] != 0);
    assertEquals(activity.getString(R.string.score, 0), activity.getTitle().toString());
  }

  @Test
  public void pieceLandingHighAtTheWallLeavesRoomForTheNextPiece()
  {
    // These two cells hold the square up, so it stops in rows 1 and 2.
    board.cells[0][3] = 3;
    board.cells[1][3] = 4;
    piece(1, 0, 1, 2, 3);
    frames(2);

    for(int touches = 0; touches < 6; touches++)
    {
      touch(0.1f, 0.5f);
    }

    // the square lands at the left wall in rows 1 and 2, away from where the next piece appears
    touch(0.5f, 0.75f);
    assertEquals(1, board.cells[0][1]);
    frames(4);
    assertTrue(board.playing);
  }

  @Test
  public void newGameWhileAPieceFallsIntoAHoleGoesOn()
  {
    for(int y = 20; y < 25; y++)
    {
      board.cells[6][y] = 0;
      board.cells[7][y] = 0;
    }

    piece(1, 0, 1, 2, 3);
    // Animation is on at start, so this pick turns it off and the drop below steps down slowly
    // into the emptied hole.
    pick(R.id.animated);
    frames(2);
    touch(0.5f, 0.75f);
    // the square is still stepping down in the hole when a new game refills the rows
    frames(84);
    pick(R.id.new_game);
    frames(4);
    assertTrue(board.playing);
  }

  @Test
  public void newGameResetsTheScoreAndRefillsTheRows()
  {
    rows(10);
    board.clearedCount = 12;
    pick(R.id.new_game);
    assertEquals(0, board.clearedCount);
    assertEquals(0, board.cells[4][19]);
    assertTrue(board.cells[4][20] != 0);
  }

  @Test
  public void atDifficultyThreeARunOfSixStaysAndARunOfSevenClears()
  {
    pick(R.id.difficulty_3);
    rows(20);
    board.cells[6][20] = 1;
    board.cells[7][20] = 1;
    piece(1, 0, 0, 0, 0);
    frames(2);
    touch(0.5f, 0.75f);
    frames(30);
    assertEquals(0, board.clearedCount);

    // red only in block 4, the bottom right, on top of the run of six
    piece(1, 1, 1, 1, 0);
    frames(2);
    touch(0.5f, 0.75f);
    frames(30);
    assertEquals(7, board.clearedCount);
  }

  @Test
  public void gridOffLeavesOnlyTheBorder()
  {
    // Pixel (32, 100) lies on the grid line between columns 0 and 1, and x 0 lies on the border.
    assertTrue(Color.alpha(board.background.getPixel(32, 100)) > 0);
    assertFalse(pick(R.id.grid).isChecked());
    assertEquals(0, Color.alpha(board.background.getPixel(32, 100)));
    assertTrue(Color.alpha(board.background.getPixel(0, 100)) > 0);
  }

  @Test
  public void withoutAnimationADropStepsDownSixteenPixelsEveryOtherFrame()
  {
    rows(20);
    piece(1, 1, 1, 1, 1);
    // The item comes back unchecked, which shows that animation starts on and this pick turns it
    // off.
    assertFalse(pick(R.id.animated).isChecked());
    frames(2);
    touch(0.5f, 0.75f);
    assertEquals(0, board.cells[6][19]);

    // half rows: a block's top row plus the row its bottom reaches
    int halfRows = board.topRow[0] + board.lowestRow[0];
    frames(4);
    // At 16 pixels every other frame, four frames move 32 pixels, one whole row, so both rows rise
    // by 1.
    assertEquals(halfRows + 2, board.topRow[0] + board.lowestRow[0]);
    frames(80);
    assertEquals(2, board.cells[6][18]);
  }

  /**
   * Clears a run of five and counts the frames that the clear shows.
   */
  int clearFrames()
  {
    rows(20);
    board.cells[6][20] = 1;
    piece(1, 0, 0, 0, 0);
    frames(2);
    touch(0.5f, 0.75f);
    // This counts the two frames touch() drew; the loop then adds one for each frame while the
    // clear is still shown.
    int count = 2;

    for(; board.clearing; count++)
    {
      frames(1);
    }

    return count;
  }

  @Test
  public void spriteTilesClearInFourFramesAndDrawnTilesInTwentyFive()
  {
    pick(R.id.tiles);
    assertTrue(activity.useSprites);
    assertEquals(4, clearFrames());
    // These frames let the first clear finish and a new piece appear before the tiles are switched
    // back.
    frames(30);
    pick(R.id.tiles);
    assertEquals(25, clearFrames());
  }

  @Test
  public void replayPlaysTheRecordOnAnEmptyBoardThenPlayGoesOn()
  {
    pick(R.id.replay);
    // In replay the level starts without filled rows.
    assertEquals(0, board.cells[4][24]);

    // a red long piece, moved to the left wall
    frames(60);
    for(int x = 0; x < 4; x++)
    {
      assertEquals(1, board.cells[x][24]);
    }

    // a long piece turned upright and moved to the right wall: blue, green, yellow, blue down
    frames(55);
    assertEquals(2, board.cells[14][21]);
    assertEquals(4, board.cells[14][22]);
    assertEquals(3, board.cells[14][23]);
    assertEquals(2, board.cells[14][24]);

    // a red square that makes a run of eight with the first piece, which clears
    for(int frame = 0; frame < 100 && !board.clearing; frame++)
    {
      frames(1);
    }

    assertEquals(1, board.cells[4][23]);
    assertEquals(1, board.cells[5][24]);
    assertEquals(8, board.clearedCount);
    // the next piece is picked at random, as in normal play
    frames(1);
    assertFalse(board.replayMode);
    frames(40);
    // The first red piece's cells in row 24 cleared with the run, while the upright blue block at
    // the right wall stays.
    assertEquals(0, board.cells[0][24]);
    assertEquals(2, board.cells[14][24]);
  }
}
