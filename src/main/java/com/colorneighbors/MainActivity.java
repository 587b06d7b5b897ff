package com.colorneighbors;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import game.board.PuzzleBoard;

import java.io.File;

public class MainActivity extends Activity
{
  /**
   * False: PuzzleBoard draws its own tiles; true: it uses the drawable sprites.
   */
  public boolean initialFlag = false;

  PuzzleBoard board;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    board = new PuzzleBoard(new File(getFilesDir(), "replay.txt").getPath(), this);
    setContentView(new BoardView());
    newGame();
  }

  void newGame()
  {
    board.resetSpawnState();
    board.restartGame();
    board.initLevel();
    board.playing = true;
    setTitle(getString(R.string.score, board.clearedCount));
  }

  /**
   * Reads the board's signals after each frame.
   */
  void readSignals()
  {
    // A new piece falls normally, whether or not the last one was dropped.
    if(board.justStarted)
    {
      board.animating = false;
      board.justStarted = false;
    }

    if(board.scoreUpdated)
    {
      setTitle(getString(R.string.score, board.clearedCount));
      board.resetFlags();
    }

    if(board.stateChanged)
    {
      setTitle(getString(R.string.game_over, board.clearedCount));
      board.stateChanged = false;
    }
  }

  /**
   * Draws the board scaled to fit, once a frame, and takes the touches.
   */
  class BoardView extends View
  {
    BoardView()
    {
      super(MainActivity.this);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
      float scale = Math.min(getWidth() / (float)board.getBoardWidth(), getHeight() / (float)board.getBoardHeight());
      canvas.scale(scale, scale);
      board.draw(canvas);
      readSignals();
      invalidate();
    }

    /**
     * Left third: a column left; right third: a column right; middle third: rotate in the upper
     * half and drop in the lower. After game over a touch starts a new game.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
      if(event.getAction() != MotionEvent.ACTION_DOWN)
      {
        return true;
      }

      if(!board.playing)
      {
        newGame();
      }
      else if(!board.clearing && !board.collapsing)
      {
        if(event.getX() < getWidth() / 3f)
        {
          if(!board.leftBlocked)
          {
            board.pieceColumn--;
          }
        }
        else if(event.getX() >= getWidth() * 2 / 3f)
        {
          if(!board.rightBlocked)
          {
            board.pieceColumn++;
          }
        }
        else if(event.getY() < getHeight() / 2f)
        {
          board.rotatePiece(1);
        }
        else
        {
          board.animating = true;
          board.needsRefresh = true;
        }
      }

      return true;
    }
  }
}
