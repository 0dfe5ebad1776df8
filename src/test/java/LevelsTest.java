/*
 * Jobs 8 and 9: plays the sixteen levels in /levels from Start, each by the cells where it fires,
 * through the wipe and the "Well Done" alert, to the title that offers Start again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class LevelsTest extends PhoneTest
{
	/** For each level, the cells pressed with FIRE in turn: column in hex, then row. */
	static final String[] SOLUTIONS = { "13", "56 56", "20", "a2", "06", "56 56 56 46", "31 31 51", "26 26 24",
		"91 91 93", "34 94", "50 03", "05 05", "56 56 02", "a3 37 a3", "60 66 66", "07 b6 b6 b6 a6" };

	@Test
	public void job08And09EveryLevelCompletesThenTheTitleOffersStartAgain() throws Exception
	{
		choose(midlet.startGame);
		for (int level = 0; level < 16; ++level)
		{
			assertEquals(level, midlet.levelIndex);
			for (String cell : SOLUTIONS[level].split(" "))
			{
				assertFalse(game.gameOver);
				fireAt(Character.digit(cell.charAt(0), 16), cell.charAt(1) - '0');
			}
			assertTrue(game.gameOver);
			waitFor(() -> current() instanceof Alert);
			// The alert shows before the handler marks the level done; wait for the handler to end.
			settle();
			assertTrue(game.gameOverFade >= game.scrWidth);
			if (level < 15)
			{
				assertEquals("Well Done!\nYou have completed level " + (level + 1) + "!", ((Alert) current()).getString());
				assertTrue(midlet.completedLevels[level]);
				choose(Alert.DISMISS_COMMAND);
				assertSame(game, current());
			}
		}
		waitFor(() -> ((Alert) current()).getString().endsWith("all of the levels!"));
		choose(Alert.DISMISS_COMMAND);
		assertSame(title, current());
		assertEquals(Arrays.asList(midlet.exitCommand, midlet.startGame), commands());
		assertFalse(Arrays.toString(midlet.completedLevels).contains("true"));
		assertEquals(0, midlet.levelIndex);
		assertTrue(midlet.levelInInitialState());
	}
}
