/*
 * Drives the application. startApp builds the title screen, the level form and the game canvas,
 * routes all their commands to this one listener, loads level 0 and shows the title. commandAction
 * dispatches on which Command arrived: it switches screens, asks before discarding a changed
 * board, and handles the completion signal GameScreen sends as List.SELECT_COMMAND. Levels come
 * from the /levels resource, 96 bytes each, one byte per cell, row by row.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Startup 
	extends MIDlet
	implements CommandListener
{
	int levelIndex;	
	/**
	 * One flag per level. The count of 16 is repeated in the loops below.
	 */
	boolean[] completedLevels = new boolean[16];
	
	// Title menu.
	Command exitCommand = new Command("Quit", Command.EXIT, 0);
	Command resumeGame = new Command("Resume", Command.SCREEN, 0);
	Command startGame = new Command("Start", Command.OK, 1);

	// Game menu.
	Command returnMain = new Command("Quit", Command.BACK, 0);
	Command resetLevel = new Command("Reset", Command.SCREEN, 0);
	Command selectLevel = new Command("Select Level", Command.SCREEN, 0);
	Form selectLevelForm = new Form("Level");
	ChoiceGroup selectLevelChoices = new ChoiceGroup("Level Number", ChoiceGroup.EXCLUSIVE);
	Command selectLevelAccept = new Command("OK", Command.OK, 0);
	Alert selectLevelAlert = new Alert("Select Level", "Are you sure you want to change level?\nYour current progress will be lost.", null, AlertType.WARNING);

	// Reset alert.
	Alert resetLevelAlert = new Alert("Reset", "Are you sure you want to reset the level?\nYour current progress will be lost.", null, AlertType.WARNING);
	
	// Dismiss alert and return to game.
	Command alertDismiss = new Command("Cancel", Command.BACK, 1);
	
	// Screens.
	private TitleScreen title;
	private GameScreen game;
	
	protected final void startApp() throws MIDletStateChangeException
	{
		// The phone calls this again when it resumes the MIDlet; the screens and progress stay.
		if (title != null) return;
		title = new TitleScreen();
		title.addCommand(exitCommand);
		title.addCommand(startGame);
		title.setCommandListener(this);

		for (int i = 0; i < 16; ++i)
		{
			selectLevelChoices.append("Level " + (i + 1), null);
		}
		
		selectLevelForm.append(selectLevelChoices);
		selectLevelForm.addCommand(selectLevelAccept);
		selectLevelForm.addCommand(alertDismiss);
		selectLevelForm.setCommandListener(this);
		
		// Created before loadLevel runs below, because loadLevel writes into the game's board.
		game = new GameScreen();
		game.addCommand(returnMain);
		game.addCommand(resetLevel);
		game.addCommand(selectLevel);
		game.setCommandListener(this);
		
		loadLevel(0);
		
		Display.getDisplay(this).setCurrent(title);
	}
	
	public final void loadLevel(int levelIndex)
	{
		try
		{
			InputStream fileStream = getClass().getResourceAsStream("/levels");
			// Skips earlier levels one byte at a time; level 3 skips 3*96 = 288 bytes.
			for (int i = 0; i < levelIndex * GameScreen.BOARD_WIDTH * GameScreen.BOARD_HEIGHT; ++i)
				fileStream.read();
			
			for (int y = 0; y < GameScreen.BOARD_HEIGHT; ++y)
			{
				for (int x = 0; x < GameScreen.BOARD_WIDTH; ++x)
				{
					// The file is read row by row but stored [x][y].
					game.board[x][y] = fileStream.read();
					if (game.board[x][y] == 27 || game.board[x][y] == 28)
					{
						// Puts the cursor on the last cell holding 27 or 28.
						game.cursorX = x; game.cursorY = y;
					}
				}
			}
			
			fileStream.close();
			
			// Reached only after a full read, so a failed read leaves gameOver and levelIndex
			// unchanged.
			game.gameOver = false;
			// A beam still flying from the old board must not land on the new one.
			game.laserFired = false;
			this.levelIndex = levelIndex;
		}
		catch (IOException exn) {}
	}

	/**
	 * Rereads the current level and compares it cell by cell, stopping at the first difference. It
	 * returns true if reading fails before any mismatch is found.
	 */
	boolean levelInInitialState()
	{
		boolean same = true;
		
		try
		{
			InputStream fileStream = getClass().getResourceAsStream("/levels");
			for (int i = 0; i < levelIndex * GameScreen.BOARD_WIDTH * GameScreen.BOARD_HEIGHT; ++i)
				fileStream.read();
			
			for (int y = 0; same && y < GameScreen.BOARD_HEIGHT; ++y)
			{
				for (int x = 0; same && x < GameScreen.BOARD_WIDTH; ++x)
				{
					if (game.board[x][y] != fileStream.read())
					{
						same = false;
					}
				}
			}
			
			fileStream.close();
		}
		catch (IOException exn) {}
		
		return same;
	}
	
	public final void commandAction(Command c, Displayable d)
	{
		Display display = Display.getDisplay(this);
		
		// Return to game.
		if (c == resumeGame)
		{
			// Resume game.
			display.setCurrent(game);
		}

		// Exit the game entirely.
		else if (c == exitCommand)
		{
			try
			{
				destroyApp(false);
				notifyDestroyed();
			} 
			catch (MIDletStateChangeException exn) {}
		}
		// Quit game.
		else if (c == returnMain)
		{
			// Add the game command.
			if (d == game)
			{
				// After leaving a game, the title offers Resume in place of Start.
				title.addCommand(resumeGame);
				title.removeCommand(startGame);
			}
			
			// Display the title screen.
			display.setCurrent(title);
		}
		// Reset level.
		else if (c == resetLevel)
		{
			// Asks only if the board has changed. Choosing Reset on the alert comes back here
			// while the alert is showing, and then the level reloads.
			if (display.getCurrent() != resetLevelAlert && !levelInInitialState())
			{
				try
				{
					// Removing before adding leaves one copy of each command on the reused alert.
					resetLevelAlert.removeCommand(alertDismiss);
					resetLevelAlert.removeCommand(resetLevel);
					resetLevelAlert.addCommand(alertDismiss);
					resetLevelAlert.addCommand(resetLevel);
					resetLevelAlert.setCommandListener(this);
					display.setCurrent(resetLevelAlert);
				}
				catch (IllegalStateException exn)
				{
					// If the alert rejects the commands, the level resets without asking.
					loadLevel(levelIndex);
					display.setCurrent(game);
				}
			}
			else
			{
				loadLevel(levelIndex);
				display.setCurrent(game);				
			}
		}
		// Start game.
		else if (c == startGame)
		{
			// Load level zero.
			loadLevel(0);
			
			// Start the game.
			display.setCurrent(game);
		}
		// Select level.
		else if (c == selectLevel)
		{
			// Sync the currently selected level on the form.
			selectLevelChoices.setSelectedIndex(levelIndex, true);
			
			// Add a note to the levels that we have completed to the level choice form.
			for (int i = 0; i < selectLevelChoices.size(); ++i)
			{
				String name = "";
				if (completedLevels[i])
				{
					name = " (Done)";
				}
				selectLevelChoices.set(i, "Level " + (i + 1) + name, null);
			}
		
			// Display the level choice form.
			display.setCurrent(selectLevelForm);
		}
		// Accept a level.
		else if (c == selectLevelAccept)
		{
			// Choosing the level already in play just returns to it, keeping its progress.
			if (selectLevelChoices.getSelectedIndex() == levelIndex)
			{
				display.setCurrent(game);
			}
			else if (display.getCurrent() != selectLevelAlert && !levelInInitialState())
			{
				try
				{
					selectLevelAlert.removeCommand(alertDismiss);
					selectLevelAlert.removeCommand(selectLevelAccept);
					selectLevelAlert.addCommand(alertDismiss);
					selectLevelAlert.addCommand(selectLevelAccept);
					selectLevelAlert.setCommandListener(this);
					display.setCurrent(selectLevelAlert);
				}
				catch (IllegalStateException exn)
				{
					loadLevel(selectLevelChoices.getSelectedIndex());
					display.setCurrent(game);
				}
			}
			else
			{
				loadLevel(selectLevelChoices.getSelectedIndex());
				display.setCurrent(game);
			}
		}
		// Dismiss any alerts and return to the game.
		else if (c == alertDismiss)
		{
			display.setCurrent(game);
		}
		// Level complete.
		else if (c == List.SELECT_COMMAND)
		{
			// Display a confirmation alert.
			display.setCurrent
			(
				new Alert("Well Done", "Well Done!\nYou have completed level " + (levelIndex+1) + "!", null, AlertType.CONFIRMATION),
				game
			);
			
			// Note this level as completed.
			completedLevels[levelIndex] = true;			
			
			// Load the next level that hasn't been completed yet, if any.
			for (int i = 0; i < 16; ++i)
			{
				// Searches after the current level and wraps; for example, from 14 with 15 done,
				// it tries 15 and then 0.
				int nextLevel = (levelIndex + i + 1) % 16;
				if (!completedLevels[nextLevel])
				{
					loadLevel(nextLevel);
					return;
				}
			}
			
			// Reset completed levels.
			for (int i = 0; i < 16; ++i)
				completedLevels[i] = false;
			// All levels are done: progress is wiped and the title offers Start again.
			title.removeCommand(resumeGame);
			title.addCommand(startGame);
			loadLevel(0);
			display.setCurrent(new Alert("Well Done", "Well Done!\nYou have completed all of the levels!", null, AlertType.CONFIRMATION),title);
		}
	}

	protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
	}

	protected final void pauseApp()
	{
	}
}
