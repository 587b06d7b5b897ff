package com.colorneighbors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    board = activity.board;
    view = ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
    screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
  }

  void frames(int count)
  {
    for(int frame = 0; frame < count; frame++)
    {
      view.draw(new Canvas(screen));
    }
  }

  /**
   * Touches the view at a fraction of its width and height.
   */
  void touch(float x, float y)
  {
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * view.getWidth(), y * view.getHeight(), 0));
    frames(1);
  }

  /**
   * Gives the falling piece a type and the colour of its four blocks.
   */
  void piece(int type, Integer... colors)
  {
    board.pieceType = type;
    board.pieceKinds.clear();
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
        board.cells[x][y] = 3 + (x + y) % 2;
      }
    }
  }

  @Test
  public void rotateThenDrop()
  {
    piece(6, 0, 1, 2, 3);
    frames(2);
    touch(0.5f, 0.25f);
    assertEquals(1, board.rotation);
    System.out.println("after rotate " + Arrays.toString(board.columnIndex) + Arrays.toString(board.rowIndex) + board.pieceVariant + " " + Arrays.deepToString(board.rotationFlat));
    touch(0.5f, 0.75f);
    System.out.println("after drop " + Arrays.toString(board.columnIndex) + Arrays.toString(board.rowIndex) + board.pieceVariant + " " + Arrays.deepToString(board.rotationFlat));
    frames(1);
  }
}
