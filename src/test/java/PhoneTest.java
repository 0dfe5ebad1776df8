/*
 * Test support: starts the suite in MicroEmulator's headless phone, as `--appclassloader system
 * Startup` runs it, and works it as the phone does: keys and soft commands go in through the
 * emulator's DisplayAccess, and each step waits for the MIDlet's own threads to answer.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

abstract class PhoneTest
{
	static Startup midlet;
	static TitleScreen title;
	static GameScreen game;

	@BeforeClass
	public static void launch() throws Exception
	{
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Startup" });
		midlet = (Startup) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> current() instanceof TitleScreen);
		title = (TitleScreen) current();
		// The game canvas is private to Startup until it is shown.
		Field field = Startup.class.getDeclaredField("game");
		field.setAccessible(true);
		game = (GameScreen) field.get(midlet);
	}

	static Displayable current()
	{
		return Display.getDisplay(midlet).getCurrent();
	}

	static DisplayAccess phone()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); ++i) Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	/** Waits until the phone's event queue has handled everything sent before. */
	static void settle() throws InterruptedException
	{
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	/** The soft commands the phone shows for the current screen. */
	static Vector<Command> commands()
	{
		Vector<Command> result = new Vector<Command>();
		for (Object ui : phone().getCurrentUI().getCommandsUI()) result.add(((CommandUI) ui).getCommand());
		return result;
	}

	/** Picks a soft command on the current screen and waits for the next screen. */
	static void choose(Command command) throws InterruptedException
	{
		assertTrue(commands().contains(command));
		phone().commandAction(command, current());
		settle();
		settle();
	}

	static void press(int gameAction) throws InterruptedException
	{
		phone().keyPressed(game.getKeyCode(gameAction));
		phone().keyReleased(game.getKeyCode(gameAction));
		settle();
	}

	/** Moves the cursor to a cell, presses FIRE there and waits until the beam is gone. */
	static void fireAt(int x, int y) throws InterruptedException
	{
		for (int i = 0; i < GameScreen.BOARD_WIDTH && game.cursorX != x; ++i) press(Canvas.RIGHT);
		for (int i = 0; i < GameScreen.BOARD_HEIGHT && game.cursorY != y; ++i) press(Canvas.DOWN);
		assertTrue(game.cursorX == x && game.cursorY == y);
		press(Canvas.FIRE);
		waitFor(() -> !game.laserFired);
	}
}
