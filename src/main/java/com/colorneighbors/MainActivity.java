/*
 * Runs a falling-block colour puzzle on a PuzzleBoard. On creation it makes sure a replay record
 * sits in the app's files folder, builds the board from that path and shows a BoardView. That view
 * draws, calls readSignals and then invalidates itself, so the game advances one step per frame.
 * readSignals turns the board's flags into title text and then clears them. Touches and menu items
 * write board fields directly, and both the new-game path and the settings path end in restartGame
 * followed by initLevel.
 */
package com.colorneighbors;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import game.board.PuzzleBoard;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class MainActivity extends Activity
{
  /**
   * False: PuzzleBoard draws its own tiles; true: it uses the drawable sprites.
   */
  public boolean useSprites = false;

  PuzzleBoard board;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Files.copy below refuses to overwrite an existing file, so the exists check keeps a record
    // from an earlier run and copies only on first start.
    File record = new File(getFilesDir(), "replay.txt");

    // the record shipped in the assets, copied once into the files folder
    if(!record.exists())
    {
      try(InputStream in = getAssets().open("replay.txt"))
      {
        // A failed open or copy is swallowed, so the board is still built with this path even if
        // no file exists there.
        Files.copy(in, record.toPath());
      }
      catch(IOException e) { }
    }

    board = new PuzzleBoard(record.getPath(), this);
    setContentView(new BoardView());
    // This runs after setContentView, so the first frame it sets up is drawn by the view that now
    // exists.
    newGame(false);
  }

  /**
   * Starts a new game, or with replay the record's moves on an empty board, after which play goes
   * on.
   */
  void newGame(boolean replay)
  {
    board.resetSpawnState();
    // This is set before restartGame and initLevel; the replay test shows that in replay mode they
    // leave row 24 empty instead of filling rows.
    board.replayMode = replay;
    board.restartGame();
    board.initLevel();

    if(replay)
    {
      board.startReplay();
    }

    // Set last, so a game-over board becomes playable again only after the level is rebuilt.
    board.playing = true;
    setTitle(getString(R.string.score, board.clearedCount));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.main, menu);
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * New game starts over; each setting applies at once, keeping the board, the score and the
   * piece's colours, and the piece starts again from the top.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // New game and replay return at once; every other handled item breaks out to the shared
    // restart below.
    switch(item.getItemId())
    {
      case R.id.new_game: newGame(false); return true;
      case R.id.replay: newGame(true); return true;
      // The tests show that a run of five clears in a new game, while at difficulty 3 a run of six
      // stays and seven is needed.
      case R.id.difficulty_1: board.difficulty = 1; break;
      case R.id.difficulty_2: board.difficulty = 2; break;
      case R.id.difficulty_3: board.difficulty = 3; break;
      case R.id.grid: board.showGrid = !board.showGrid; item.setChecked(board.showGrid); break;
      case R.id.animated: board.animated = !board.animated; item.setChecked(board.animated); break;
      case R.id.tiles: useSprites = !useSprites; break;
      default: return super.onOptionsItemSelected(item);
    }

    // This is reset to false straight after, so newGame, which never sets it, always rebuilds the
    // rows.
    board.preserveBoard = true;
    board.restartGame();
    board.initLevel();
    board.preserveBoard = false;
    return true;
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

    // This is checked after scoreUpdated, so if both flags are raised in one frame the game-over
    // title is the one left showing.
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
      // The smaller ratio fits the whole board and keeps its shape: for a 480 by 800 board in a
      // 1080 by 1920 view, min(2.25, 2.4) = 2.25.
      float scale = Math.min(getWidth() / (float)board.getBoardWidth(), getHeight() / (float)board.getBoardHeight());
      canvas.scale(scale, scale);
      board.draw(canvas);
      // The signals are read after the draw, so flags raised while this frame was stepped are seen
      // in the same frame.
      readSignals();
      // Requesting another draw from inside onDraw makes a continuous frame loop, with no separate
      // timer.
      invalidate();
    }

    /**
     * Left third: a column left; right third: a column right; middle third: rotate in the upper
     * half and drop in the lower. After game over a touch starts a new game.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
      // Only the first contact of a gesture acts; returning true for the rest keeps the gesture
      // coming to this view.
      if(event.getAction() != MotionEvent.ACTION_DOWN)
      {
        return true;
      }

      if(!board.playing)
      {
        newGame(false);
      }
      else if(!board.clearing && !board.collapsing)
      {
        // The thirds come from the current view width: at 1080 pixels, x below 360 moves left and
        // x from 720 on moves right.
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
          // A drop only raises flags here; the board acts on them during its next draw.
          board.animating = true;
          board.needsRefresh = true;
        }
      }

      return true;
    }
  }
}
