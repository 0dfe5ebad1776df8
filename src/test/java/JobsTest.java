/*
 * One test for each job in the order a player meets them; jobs 3 (Quit) and 8-9 (completing the
 * levels) have classes of their own. Levels are counted from 1 here, level indexes from 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Tests run in name order and share one launched MIDlet with its static title and game screens, so
 * each test starts from the state the one before it left: job04 starts level 1 from the title that
 * job01 checked, and job05 moves a cursor that starts at (10, 3).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends PhoneTest
{
	@Test
	public void job01LaunchShowsTheTitleWithLevelOneLoaded() throws Exception
	{
		// Before any game has started, the title carries only Exit and Start; after Quit, job10
		// expects Resume in place of Start.
		assertEquals(Arrays.asList(midlet.exitCommand, midlet.startGame), commands());
		// Sixteen choices, one per level.
		assertEquals(16, midlet.selectLevelChoices.size());
		// Level 1: a laser at (1, 3) aimed at a 28 at (10, 3), where the cursor starts.
		assertEquals(2, game.board[1][3]);
		assertEquals(28, game.board[10][3]);
		assertArrayEquals(new int[] { 10, 3 }, new int[] { game.cursorX, game.cursorY });
		assertFalse(game.gameOver);
		// The phone pauses and resumes the MIDlet, as the emulator does when its window is minimized.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		assertSame(title, current());
		assertEquals(16, midlet.selectLevelChoices.size());
	}

	@Test
	public void job02TitleCaptionFadesAndWrapsRound() throws Exception
	{
		// 48 pixels is the title height on the emulator's own screen, the last row of job13.
		assertEquals(48, title.imgTitle.getHeight());
		// Starting at full fade on the last caption, moving down, the index wraps to 0, the fade
		// comes back to 255, and the index then steps to 1.
		title.messageFade = 255;
		title.messageFadeDirection = -20;
		title.messageIndex = title.messages.length - 1;
		waitFor(() -> title.messageIndex == 0);
		waitFor(() -> title.messageFade == 255);
		waitFor(() -> title.messageIndex == 1);
	}

	@Test
	public void job04StartLoadsLevelOne() throws Exception
	{
		// A stray cell value shows that Start reloads the board and does not just switch screens.
		game.board[0][0] = 5;
		choose(midlet.startGame);
		assertSame(game, current());
		assertEquals(0, game.board[0][0]);
		assertTrue(midlet.levelInInitialState());
	}

	@Test
	public void job05CursorWrapsAtEveryEdge() throws Exception
	{
		// Twelve columns: from 10, two RIGHT presses give 11 and then 0, and LEFT from 0 gives 11.
		// From row 3, four UP presses give 2, 1, 0 and 7, and DOWN from 7 gives 0.
		press(Canvas.RIGHT);
		press(Canvas.RIGHT);
		assertEquals(0, game.cursorX);
		press(Canvas.LEFT);
		assertEquals(11, game.cursorX);
		for (int i = 0; i < 4; ++i) press(Canvas.UP);
		assertEquals(7, game.cursorY);
		press(Canvas.DOWN);
		assertEquals(0, game.cursorY);
		// While gameOver is set, keys are ignored. The flag is cleared before the assertion so a
		// failure does not leave it set for later tests.
		game.gameOver = true;
		press(Canvas.DOWN);
		game.gameOver = false;
		assertEquals(0, game.cursorY);
	}

	@Test
	public void job06BeamMovesACellATickAndTurnsA27Into28() throws Exception
	{
		// Level 2: a laser firing up at (5, 6) under a 27 at (5, 1).
		midlet.loadLevel(1);
		// Five DOWN presses put the cursor on the laser at (5, 6).
		for (int i = 0; i < 5; ++i) press(Canvas.DOWN);
		press(Canvas.FIRE);
		press(Canvas.LEFT);
		List<Integer> rows = new ArrayList<Integer>();
		// Each row the beam passes is recorded once. The loop stops when laserFired clears, or
		// after 2000 polls.
		for (int tick = 0; tick < 2000 && game.laserFired; ++tick)
		{
			int row = game.laserY;
			if (rows.isEmpty() || rows.get(rows.size() - 1) != row) rows.add(row);
			Thread.sleep(1);
		}
		assertEquals("ignored while the beam flies", 5, game.cursorX);
		// Each recorded row is one above the one before, so the beam never skips a row going up.
		// At least three rows recorded shows it took several ticks to arrive.
		for (int i = 1; i < rows.size(); ++i) assertEquals(rows.get(i - 1) - 1, (int) rows.get(i));
		assertTrue(rows.size() >= 3);
		assertEquals(28, game.board[5][1]);
	}

	@Test
	public void job07PusherMovesTheLaserAlongItsBlockers() throws Exception
	{
		// Level 6: laser 1 at (1, 6), blockers at 2 and 3, pusher 8 at (5, 6).
		midlet.loadLevel(5);
		// The pusher at (5, 6) moves the laser one cell, from (1, 6) to (2, 6), and a 5 is left
		// where the laser stood.
		fireAt(5, 6);
		assertEquals(5, game.board[1][6]);
		assertEquals(1, game.board[2][6]);
	}

	@Test
	public void job10QuitToTitleThenResume() throws Exception
	{
		midlet.loadLevel(5);
		fireAt(5, 6);
		// Quit keeps the pushed board and the cursor, and Resume brings both back unchanged.
		choose(midlet.returnMain);
		assertSame(title, current());
		assertEquals(Arrays.asList(midlet.exitCommand, midlet.resumeGame), commands());
		choose(midlet.resumeGame);
		assertSame(game, current());
		assertEquals(1, game.board[2][6]);
		assertArrayEquals(new int[] { 5, 6 }, new int[] { game.cursorX, game.cursorY });
	}

	@Test
	public void job11ResetAsksOnlyWhenTheBoardChanged() throws Exception
	{
		midlet.loadLevel(5);
		fireAt(5, 6);
		// On a changed board, Reset opens an alert. Dismiss keeps the board. Reset chosen again on
		// the alert confirms the reload.
		choose(midlet.resetLevel);
		assertSame(midlet.resetLevelAlert, current());
		choose(midlet.alertDismiss);
		assertSame(game, current());
		assertEquals(1, game.board[2][6]);
		choose(midlet.resetLevel);
		choose(midlet.resetLevel);
		assertSame(game, current());
		assertTrue(midlet.levelInInitialState());
		// On an unchanged board, Reset reloads at once, with no alert.
		choose(midlet.resetLevel);
		assertSame(game, current());
		// Reset while level 1's beam flies at its 28: the reloaded board is left as it is.
		midlet.loadLevel(0);
		// From the start cell (10, 3), three RIGHT presses wrap through 11 and 0 to the laser at
		// 1.
		for (int i = 0; i < 3; ++i) press(Canvas.RIGHT);
		press(Canvas.FIRE);
		choose(midlet.resetLevel);
		waitFor(() -> !game.laserFired);
		assertEquals(28, game.board[10][3]);
	}

	@Test
	public void job12SelectLevelMarksDoneAndAsksBeforeLeavingAChangedBoard() throws Exception
	{
		midlet.loadLevel(5);
		midlet.completedLevels[2] = true;
		choose(midlet.selectLevel);
		assertSame(midlet.selectLevelForm, current());
		// The list opens on the current level's index, 5.
		assertEquals(5, midlet.selectLevelChoices.getSelectedIndex());
		assertEquals("Level 3 (Done)", midlet.selectLevelChoices.getString(2));
		assertEquals("Level 4", midlet.selectLevelChoices.getString(3));
		choose(midlet.selectLevelAccept);
		assertSame(game, current());

		fireAt(5, 6);
		choose(midlet.selectLevel);
		midlet.selectLevelChoices.setSelectedIndex(0, true);
		choose(midlet.selectLevelAccept);
		assertSame(midlet.selectLevelAlert, current());
		choose(midlet.alertDismiss);
		assertEquals(1, game.board[2][6]);
		choose(midlet.selectLevel);
		midlet.selectLevelChoices.setSelectedIndex(0, true);
		choose(midlet.selectLevelAccept);
		// The second Accept is the one on selectLevelAlert, and it confirms leaving the changed
		// board.
		choose(midlet.selectLevelAccept);
		assertSame(game, current());
		assertEquals(0, midlet.levelIndex);

		choose(midlet.selectLevel);
		midlet.selectLevelChoices.setSelectedIndex(1, true);
		// Level 1 is untouched here, so the choice loads at once.
		choose(midlet.selectLevelAccept);
		assertSame(game, current());
		assertEquals(1, midlet.levelIndex);
		choose(midlet.selectLevel);
		// Choosing Dismiss on the form itself backs out to the game.
		choose(midlet.alertDismiss);
		assertSame(game, current());
	}

	@Test
	public void job13TilesAndTitleFollowTheScreenSize()
	{
		// The test overwrites this rectangle's width and height, so each GameScreen and
		// TitleScreen made afterwards sees that screen size.
		Rectangle screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayPaintable();
		// Screen width and height; then tile width and height, title height and board origin.
		// The emulator's own screen comes last, so its tile strip is the one left loaded.
		int[][] sizes = { { 100, 60, 8, 7, 34, 2, 2 }, { 100, 70, 8, 8, 48, 2, 3 },
			{ 240, 266, 20, 20, 96, 0, 53 }, { screen.width, screen.height, 10, 10, 48, 28, 48 } };
		for (int[] size : sizes)
		{
			screen.width = size[0];
			screen.height = size[1];
			GameScreen board = new GameScreen();
			TitleScreen caption = new TitleScreen();
			// The fresh canvas is painted in its playing state, with gameOver cleared.
			board.gameOver = false;
			Image frame = Image.createImage(size[0], size[1]);
			board.paint(frame.getGraphics());
			caption.paint(frame.getGraphics());
			// The shared strip holds 42 tiles side by side, one tile high, and is rescaled
			// whenever a new GameScreen picks a tile size.
			assertEquals(42 * board.tileWidth, GameScreen.imgTiles.getWidth());
			assertEquals(board.tileHeight, GameScreen.imgTiles.getHeight());
			assertArrayEquals(Arrays.copyOfRange(size, 2, 7), new int[] { board.tileWidth, board.tileHeight,
				caption.imgTitle.getHeight(), board.boardOriginX, board.boardOriginY });
		}
	}
}
