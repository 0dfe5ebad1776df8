import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class QuitTest extends PhoneTest
{
	@Test
	public void job03QuitOnTheTitleDestroysTheMidlet() throws Exception
	{
		assertTrue(commands().contains(midlet.exitCommand));
		phone().commandAction(midlet.exitCommand, title);
		// The emulator answers notifyDestroyed by going back to its launcher.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}
}
