/*
 * The rules the jobs rest on: how GameScreen.tick treats each tile value a beam meets, the
 * pusher scans in keyPressed, and the choice of the next level. Layouts are written into
 * game.board, as Startup fills it, one base-36 digit a cell ('.' for 0), rows split by '/'.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

public class RulesTest extends PhoneTest
{
	@Before
	public void showTheBoard() throws Exception
	{
		midlet.loadLevel(0);
		Display.getDisplay(midlet).setCurrent(game);
		waitFor(() -> current() == game);
	}

	/** Writes the layout at the top left of a cleared board, presses FIRE at (x, y) and reads it back. */
	static String fire(String layout, int x, int y) throws InterruptedException
	{
		String[] rows = layout.split("/");
		for (int bx = 0; bx < GameScreen.BOARD_WIDTH; ++bx)
			for (int by = 0; by < GameScreen.BOARD_HEIGHT; ++by)
				game.board[bx][by] = by < rows.length && bx < rows[by].length() ? Math.max(0, Character.digit(rows[by].charAt(bx), 36)) : 0;
		fireAt(x, y);
		StringBuilder result = new StringBuilder();
		for (int by = 0; by < rows.length; ++by)
		{
			if (by > 0) result.append('/');
			for (int bx = 0; bx < rows[by].length(); ++bx)
				result.append(game.board[bx][by] == 0 ? '.' : Character.forDigit(game.board[bx][by], 36));
		}
		return result.toString();
	}

	@Test
	public void mirrorsTurnTheBeamOrArePushedAndMerge() throws Exception
	{
		assertEquals("..v/2.b", fire("..5/2.b", 0, 1));
		assertEquals(".v./.c4", fire(".5./.c4", 2, 1));
		assertEquals(".d4/.v.", fire(".d4/.5.", 2, 0));
		assertEquals("2e/.v", fire("2e/.5", 0, 0));
		assertEquals("b.4", fire(".b4", 2, 0));
		assertEquals("2.u", fire("2db", 0, 0));
		assertEquals("2.t", fire("2ce", 0, 0));
	}

	@Test
	public void rotatingPartsTurnOrLetTheBeamThrough() throws Exception
	{
		assertEquals("2.f5", fire("2.i5", 0, 0));
		assertEquals("2j.v", fire("2k.5", 0, 0));
		assertEquals("2j.5", fire("2j.5", 0, 0));
		assertEquals("2n5", fire("2m5", 0, 0));
		assertEquals("2.v", fire("2n5", 0, 0));
	}

	@Test
	public void polarisersPassOneAxisAndFlip() throws Exception
	{
		assertEquals("2pv", fire("2o5", 0, 0));
		assertEquals("2p5", fire("2p5", 0, 0));
		assertEquals("3/o/5", fire("3/o/5", 0, 0));
		assertEquals("3/o/v", fire("3/p/5", 0, 0));
	}

	@Test
	public void blocksArePushedIntoSpaceAndA26WipesWhatItMeets() throws Exception
	{
		assertEquals("2.l", fire("2l.", 0, 0));
		assertEquals("2l5", fire("2l5", 0, 0));
		assertEquals("2..", fire("2q5", 0, 0));
		assertEquals("2qq", fire("2qq", 0, 0));
	}

	@Test
	public void beamBurnsBlockersAndLasersWakesA27AndLeavesTheBoard() throws Exception
	{
		assertEquals("2v", fire("25", 0, 0));
		assertEquals("2v", fire("21", 0, 0));
		assertEquals("2w", fire("24", 0, 0));
		assertEquals("2s", fire("2r", 0, 0));
		assertEquals("4", fire("4", 0, 0));
	}

	@Test
	public void pushersShiftTheLaserAtTheFarEndOfTheirBlockers() throws Exception
	{
		assertEquals(".5158", fire(".1558", 4, 0));
		assertEquals(".3v5.8", fire(".3v5.8", 5, 0));
		assertEquals("..55.8", fire("..55.8", 5, 0));
		assertEquals("a.515", fire("a.551", 0, 0));
		assertEquals("6/2/./9", fire("2/6/./9", 0, 3));
		assertEquals("7/./4/6/.", fire("7/./6/4/.", 0, 0));
		// Blockers running to the edge: nothing to push, and the scan stays on the board.
		assertEquals("558", fire("558", 2, 0));
		assertEquals(".........a55", fire(".........a55", 9, 0));
		assertEquals("6/6/9", fire("6/6/9", 0, 2));
		assertEquals("./././././7/6/6", fire("./././././7/6/6", 0, 5));
	}

	@Test
	public void completionLoadsTheNextLevelNotYetDoneWrappingRound()
	{
		midlet.loadLevel(14);
		midlet.completedLevels[15] = true;
		// GameScreen.paint sends this once the wipe covers the screen.
		midlet.commandAction(List.SELECT_COMMAND, game);
		assertTrue(midlet.completedLevels[14]);
		assertEquals(0, midlet.levelIndex);
	}
}
