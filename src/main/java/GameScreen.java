/*
 * Runs a 12 by 8 tile puzzle on a canvas. A background thread calls tick every 40 ms to animate
 * the cursor, move a fired beam one cell and apply what it hits, then asks for a repaint. Key
 * presses move a wrapping cursor, or, while no beam is in flight and the level is live, fire a
 * beam or shift a line of blocks. paint draws everything into an off-screen buffer. Once the
 * game-over wipe covers the screen, paint reports completion by sending List.SELECT_COMMAND to the
 * stored listener. The public board and flags are filled and reset by the caller.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class GameScreen 
	extends Canvas
	implements Runnable
{
	public final static int BOARD_WIDTH = 12, BOARD_HEIGHT = 8;

	int scrWidth, scrHeight;
	int scrXCentre, scrYCentre;
	int tileWidth, tileHeight;
	
	int boardOriginY, boardOriginX;
	
	int cursorX = 0, cursorY = 0;
	int cursorFrame = 0;
	
	boolean laserFired = false;
	int laserX, laserY, laserDX, laserDY;
	
	/**
	 * Starts true, so no key does anything until a level is loaded and the caller clears it; it
	 * becomes true again when a beam reaches a 28 cell.
	 */
	boolean gameOver = true;
	int gameOverFade = 0;
	
	Image bufferImage;
	Graphics buffer;
	
	Thread thread;
	
	/**
	 * Indexed [x][y]. 0 is empty; any other value selects strip column value-1 when drawn and
	 * decides how the beam reacts.
	 */
	public int[][] board = new int[BOARD_WIDTH][BOARD_HEIGHT];
	
	/**
	 * Kept because paint calls commandAction directly, so a listener must be set before any wipe
	 * completes.
	 */
	private CommandListener commandListener;
	
	public final void setCommandListener(CommandListener l)
	{
		super.setCommandListener(l);
		commandListener = l;
	}
	
	public GameScreen()
	{
		// Get size.
		scrWidth = getWidth();
		scrHeight = getHeight();
		
		// Get centre.
		scrXCentre = scrWidth / 2;
		scrYCentre = scrHeight / 2;
		
		// Select a tile size.
		int[] tileSizes = { 20, 10, 8 };
		// Tries 20, 10 and then 8 pixel square tiles and keeps the first size where the whole
		// board fits. For example, a 176x208 screen rejects 20 (240 wide) and takes 10 (120x80).
		// If nothing fits, the loop ends on 8.
		for (int i = 0; i < tileSizes.length; i++)
		{
			tileWidth = tileSizes[i];
			tileHeight = tileSizes[i];
			if (tileWidth * BOARD_WIDTH <= scrWidth && tileHeight * BOARD_HEIGHT <= scrHeight) 
				break;
		}
		
		// Names the tile image to load, such as "/tiles10.png".
		String sfx = "" + tileWidth;
		
		// Shrink the tile height if the smallest tiles still don't fit vertically.
		if (tileWidth == 8 && tileHeight * BOARD_HEIGHT > scrHeight) { --tileHeight; sfx = sfx + "x" + tileHeight; }
		
		// Store view position.
		boardOriginX = scrXCentre - BOARD_WIDTH * tileWidth / 2;
		// Centres the board on screen; the offsets go negative when even 8 pixel tiles are too
		// wide.
		boardOriginY = scrYCentre - BOARD_HEIGHT * tileHeight / 2;
		
		// Load image...
		try { imgTiles = Image.createImage("/tiles" + sfx + ".png"); }
		catch (IOException exn) {}
		
		// Frames are composed here and copied to the screen in one drawImage call in paint.
		bufferImage = Image.createImage(scrWidth, scrHeight);
		buffer = bufferImage.getGraphics();
		
		// Start animation thread.
		thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Never returns, so ticking and repainting go on for as long as the application runs.
	 */
	public final void run()
	{
		while (true)
		{
			tick();
			repaint();
			try { Thread.sleep(40); }
			catch (InterruptedException exn) {}
		}
	}
	
	// tick and paint share the lock, so paint never sees a beam moved off the board but not yet ended.
	final synchronized void tick()
	{
		// Animate cursor frame.
		++cursorFrame;
		// Cycles 0 to 3, choosing one of the cursor tiles in strip columns 38 to 41.
		if (cursorFrame == 4) cursorFrame = 0;
	
		// Animate fading when game is over.
		if (gameOver && gameOverFade < scrWidth)
		{
			// Grows 4 pixels per tick until it reaches the screen width; a 176 pixel screen takes
			// 44 ticks, about 1.8 s.
			gameOverFade += 4;
		}
	
		// Move laser...
		if (laserFired)
		{
			// Move in the direction we're firing.
			laserX += laserDX; laserY += laserDY;
			
			// Test to see if we hit anything.
			if (laserX >= 0 && laserX < BOARD_WIDTH && laserY >= 0 && laserY < BOARD_HEIGHT)
			{
				// The beam moves first and then tests its new cell, so empty cells let it travel
				// one cell per tick.
				if (board[laserX][laserY] != 0)
				{
					// Cleared before the cases below, so the beam survives only where a branch
					// sets this back to true. Every branch tests the cached type, so a tile
					// changed by one branch cannot trigger another in the same tick.
					laserFired = false;
					
					// Tile that was hit, before any changes below.
					int type = board[laserX][laserY];
					
					// Horizontal mirror (/).
					if (type == 11)
					{
						// Only motion right or down is turned: (1,0) becomes (0,-1) and (0,1)
						// becomes (-1,0). The beam stays on the mirror cell and leaves it on the
						// next tick. Any other direction pushes the tile instead.
						if (laserDX == 1 || laserDY == 1)
						{
							int tmp = laserDX;
							laserDX = -laserDY;
							laserDY = -tmp;
							laserFired = true;
						}
						else
						{
							moveBlock(laserX, laserY, laserDX, laserDY);
						}
					}
					
					// Horizontal mirror (\).
					if (type == 12)
					{
						// Left (-1,0) turns to up (0,-1) and down (0,1) turns to right (1,0);
						// other directions push the tile.
						if (laserDX == -1 || laserDY == 1)
						{
							int tmp = laserDX;
							laserDX = laserDY;
							laserDY = tmp;
							laserFired = true;
						}
						else
						{
							moveBlock(laserX, laserY, laserDX, laserDY);
						}
					}
					
					// Vertical mirror (/).
					if (type == 13)
					{
						// Left (-1,0) turns to down (0,1) and up (0,-1) turns to right (1,0);
						// other directions push the tile.
						if (laserDX == -1 || laserDY == -1)
						{
							int tmp = laserDX;
							laserDX = -laserDY;
							laserDY = -tmp;
							laserFired = true;
						}
						else
						{
							moveBlock(laserX, laserY, laserDX, laserDY);
						}
					}
					
					// Vertical mirror (\).
					if (type == 14)
					{
						// Right (1,0) turns to down (0,1) and up (0,-1) turns to left (-1,0);
						// other directions push the tile.
						if (laserDX == 1 || laserDY == -1)
						{
							int tmp = laserDX;
							laserDX = laserDY;
							laserDY = tmp;
							laserFired = true;
						}
						else
						{
							moveBlock(laserX, laserY, laserDX, laserDY);
						}
					}
					
					// Rotatable laser: turn to the next direction.
					if (type == 15 || type == 16 || type == 17 || type == 18)
					{
						// Steps through 15 to 18 and wraps, so 18 becomes 15. The beam stops here.
						++board[laserX][laserY];						
						if (board[laserX][laserY] == 19) board[laserX][laserY] = 15;
					}
					
					// Retractable vertical mirror.
					if (type == 20)
					{
						// The beam passes through. The 19 left behind matches no case, so a later
						// hit on it just stops the beam.
						board[laserX][laserY] = 19;
						laserFired = true;
					}
					
					// Polariser.
					if (type == 24 && laserDY == 0)
					{
						// Passes only horizontal beams and flips to 25; a vertical beam stops
						// here.
						board[laserX][laserY] = 25;
						laserFired = true;
					}
					
					// Emitter.
					if (type == 27)
					{
						board[laserX][laserY] = 28;
					}
					
					// Detector.
					if (type == 28)
					{
						// Removes the cell and restarts the wipe; paint reports completion once
						// the wipe fills the screen.
						board[laserX][laserY] = 0;
						gameOverFade = 0;
						gameOver = true;
					}					
					
					// Polariser.
					if (type == 25 && laserDX == 0)
					{
						// The cached type keeps a 24 that became 25 above from flipping back in
						// the same tick.
						board[laserX][laserY] = 24;
						laserFired = true;
					}

					// Pushable horizontal mirror / troll block.
					if (type == 21 || type == 29 || type == 30)
					{
						// moveBlock moves these only into an empty cell; otherwise they stay put
						// and the beam still stops.
						moveBlock(laserX, laserY, laserDX, laserDY);
					}

					// Blockable laser beam.
					if (type == 26)
					{
						moveBlock(laserX, laserY, laserDX, laserDY);
					}
					
					// Rotatable polariser.
					if (type == 22 || type == 23)
					{
						// A 22 becomes 23 and stops the beam. A 23 reaches 24, is cleared to 0 and
						// lets the beam on, so clearing a 22 takes two hits.
						++board[laserX][laserY];
						if (board[laserX][laserY] == 24) { board[laserX][laserY] = 0; laserFired = true; }
					}
					
					// Blocks laser beam.
					if (type == 5 || type == 6)
					{
						// 5 becomes 31 and 6 becomes 32.
						board[laserX][laserY] = board[laserX][laserY] + 26;
					}
					
					// Vertical laser.
					if (type == 1 || type == 3)
					{
						board[laserX][laserY] = 31;
					}
					
					// Horizontal laser.
					if (type == 2 || type == 4)
					{
						board[laserX][laserY] = 32;
						return;
					}
					
				}
			}
			else
			{
				laserFired = false;
			}
				
		}
	}
	
	
	protected final synchronized void paint(Graphics screen)
	{
		buffer.setColor(0x000000);
		buffer.setClip(0, 0, scrWidth, scrHeight);
		buffer.fillRect(0, 0, scrWidth, scrHeight);
		
			int y = boardOriginY;
			
			for (int by = 0; by < BOARD_HEIGHT; ++by)
			{
				int x = boardOriginX;

				for (int bx = 0; bx < BOARD_WIDTH; ++bx)
				{
					if (board[bx][by] != 0)
					{
						buffer.setClip(x, y, tileWidth, tileHeight);
						// The tile image is a horizontal strip. Shifting it left by value-1 tile
						// widths and clipping to the cell shows one column; for example, value 3
						// at tileWidth 10 starts 20 pixels into the strip.
						buffer.drawImage(imgTiles, x - (board[bx][by] - 1) * tileWidth, y, Graphics.LEFT | Graphics.TOP);
					}
					x += tileWidth;
				}
				y += tileHeight;
			}
		
			buffer.setClip(boardOriginX + tileWidth * cursorX, boardOriginY + tileHeight * cursorY, tileWidth, tileHeight);
			buffer.drawImage(imgTiles, boardOriginX + tileWidth * cursorX - tileWidth * (38 + cursorFrame), boardOriginY + tileHeight * cursorY, Graphics.LEFT | Graphics.TOP);
			
		if (laserFired)
		{
			// Calculate laser tile.
			int laser = 0;
			
			// Chooses strip column 33 for a vertical beam on an empty cell and 34 to 37 on types
			// 11 to 14. Every other case uses column 32.
			if (board[laserX][laserY] == 0 && laserDX == 0)
			{
				laser = 1;
			}
			else if (board[laserX][laserY] > 10 && board[laserX][laserY] < 15)
			{
				laser = board[laserX][laserY] - 9;
			}

			// Draw laser beam...
			buffer.setClip(boardOriginX + tileWidth * laserX, boardOriginY + tileHeight * laserY, tileWidth, tileHeight);
			buffer.drawImage(imgTiles, boardOriginX + tileWidth * laserX - tileWidth * (32 + laser), boardOriginY + tileHeight * laserY, Graphics.LEFT | Graphics.TOP);

		}
			
		// Reset so the wipe lines are not clipped to the last drawn cell.
		buffer.setClip(0, 0, scrWidth, scrHeight);
		
		if (gameOver)
		{
			buffer.setColor(0);

			// Even rows grow from the left edge and odd rows from the right, each gameOverFade
			// pixels long, so the two sets interleave.
			for (int f = 0; f < scrHeight; f += 2)
			{
				buffer.drawLine(0, f, gameOverFade, f);
				buffer.drawLine(scrWidth, f + 1, scrWidth - gameOverFade, f + 1);
			}
		}
		
		screen.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		
		// If we're game over, fire a level completed event...
		if (gameOver && gameOverFade >= scrWidth)
		{
			// Sent on every repaint while the wipe is full, until the handler loads a level and
			// clears gameOver.
			commandListener.commandAction(List.SELECT_COMMAND, this);
		}
		
	}
	
	protected final void keyPressed(int keyCode)
	{
		int ga = getGameAction(keyCode);
		// All input is ignored while a beam is moving or the level is over.
		if (!laserFired && !gameOver)
		{
			// Cursor.
			// Cursor move left.
			if (ga == Canvas.LEFT)
			{
				// Bounds 0 to 11 and, below, 0 to 7 match BOARD_WIDTH and BOARD_HEIGHT, so the
				// cursor wraps at the edges.
				if (cursorX > 0) --cursorX; else cursorX = 11; 
				return;
			}
			
			// Cursor move right.
			if (ga == Canvas.RIGHT)
			{
				if (cursorX < 11) ++cursorX; else cursorX = 0;
				return;
			}
			
			// Cursor move up.
			if (ga == Canvas.UP)
			{
				if (cursorY > 0) --cursorY; else cursorY = 7;
				return;
			}
			
			// Cursor move down.
			if (ga == Canvas.DOWN)
			{
				if (cursorY < 7) ++cursorY; else cursorY = 0;
				return;
			}

			// Fire!
			// Have we been told to 'Fire!'?
			if (ga == Canvas.FIRE && !laserFired)
			{
				// Cache the type.
				int type = board[cursorX][cursorY];
				
				// Fire laser upwards.
				if (type == 1 || type == 15) fireLaser(cursorX, cursorY, 0, -1);
				
				// Fire laser rightwards.
				if (type == 2 || type == 16) fireLaser(cursorX, cursorY, 1, 0);

				// Fire laser downwards.
				if (type == 3 || type == 17) fireLaser(cursorX, cursorY, 0, 1);
				
				// Fire laser leftwards.
				if (type == 4 || type == 18) fireLaser(cursorX, cursorY, -1, 0);
				
				// Right block pusher.
				if (type == 8)
				{
					// Find the end of the contiguous laser-blockers.
					int x = cursorX - 1; do {--x;} while (x >= 0 && (board[x][cursorY] == 5 || board[x][cursorY] == 31));
					// The scan starts two cells left of the pusher and skips 5 and 31 cells. For
					// example, with the pusher at 6, cells 4 and 3 holding 5 and cell 2 holding 1,
					// x stops at 2: cell 3 takes the 1 and cell 2 becomes 5.
					if (x >= 0 && (board[x][cursorY] == 1 || board[x][cursorY] == 3) && board[x + 1][cursorY] != 31)
					{
						// Move end of list one tile to the right.
						board[x + 1][cursorY] = board[x][cursorY];
						
						// Delete the laser block.
						board[x][cursorY] = 5;
					}
				}

				// Left block pusher.
				if (type == 10)
				{
					// Find the end of the contiguous laser-blockers.
					int x = cursorX + 1; do {++x;} while (x < BOARD_WIDTH && (board[x][cursorY] == 5 || board[x][cursorY] == 31));
					// Mirror of the right pusher: the scan starts two cells right of the cursor
					// and shifts a 1 or 3 one cell left.
					if (x < BOARD_WIDTH && (board[x][cursorY] == 1 || board[x][cursorY] == 3) && board[x - 1][cursorY] != 31)
					{
						// Move end of list one tile to the left.
						board[x - 1][cursorY] = board[x][cursorY];
						
						// Delete the laser block.
						board[x][cursorY] = 5;
					}
				}
				
				// Down block pusher.
				if (type == 9)
				{
					// Find the end of the contiguous laser-blockers.
					int y = cursorY - 1; do {--y;} while (y >= 0 && (board[cursorX][y] == 6 || board[cursorX][y] == 32));
					// Vertical form: the scan starts two cells above, skips 6 and 32 cells and
					// shifts a 2 or 4 one cell down.
					if (y >= 0 && (board[cursorX][y] == 2 || board[cursorX][y] == 4) && board[cursorX][y + 1] != 32)
					{
						// Move end of list one tile down.
						board[cursorX][y + 1] = board[cursorX][y];
						
						// Delete the laser block.
						board[cursorX][y] = 6;
					}
				}
								
				// Up block pusher.
				if (type == 7)
				{
					// Find the end of the contiguous laser-blockers.
					int y = cursorY + 1; do {++y;} while (y < BOARD_HEIGHT && (board[cursorX][y] == 6 || board[cursorX][y] == 32));
					// Scans downward from two cells below and shifts a 2 or 4 one cell up.
					if (y < BOARD_HEIGHT && (board[cursorX][y] == 2 || board[cursorX][y] == 4) && board[cursorX][y - 1] != 32)
					{
						// Move end of list one tile up.
						board[cursorX][y - 1] = board[cursorX][y];
						
						// Delete the laser block.
						board[cursorX][y] = 6;
					}
				}
			} // Have we been told to 'Fire!'?
		}
	}
	
	/**
	 * The beam starts on the firing cell, so its first tick steps away before anything is tested.
	 */
	final void fireLaser(int x, int y, int dx, int dy)
	{
		laserX = x;
		laserY = y;
		laserDX = dx;
		laserDY = dy;
		laserFired = true;
	}		
	
	final void moveBlock(int x, int y, int dx, int dy)
	{
		// The target must be on the board and empty, unless it matches a pair: 11 with 13, or 12
		// with 14. A 26 also moves onto any cell that is not 26.
		if (x + dx >= 0 && x + dx < BOARD_WIDTH && y + dy >= 0 && y + dy < BOARD_HEIGHT && (board[x + dx][y + dy] == 0 ||
		    (board[x][y] == 11 && board[x + dx][y + dy] == 13) || (board[x][y] == 13 && board[x + dx][y + dy] == 11) || 
		    (board[x][y] == 12 && board[x + dx][y + dy] == 14) || (board[x][y] == 14 && board[x + dx][y + dy] == 12) || 
		    (board[x][y] == 26 && board[x + dx][y + dy] != 26)))
		{
			if (board[x + dx][y + dy] != 0)
			{
				if (board[x][y] == 26)
				{
					// A pushed 26 wipes out the occupied target and itself.
					board[x + dx][y + dy] = 0;
				}
				else
				{
					// Matching mirrors merge: 11 or 13 makes 30, and 12 or 14 makes 29.
					if (board[x][y] == 11 || board[x][y] == 13) board[x + dx][y + dy] = 30;
					if (board[x][y] == 12 || board[x][y] == 14) board[x + dx][y + dy] = 29;
				}
			}
			else
			{
				board[x + dx][y + dy] = board[x][y];
			}
			
			// The source cell empties whenever the move goes ahead; a blocked move changes
			// nothing.
			board[x][y] = 0;
		}
	}
	
	protected final void keyReleased(int keyCode)
	{
	}

	static Image imgTiles;
}
