/*
 * Shows a title image picked by screen size, with a caption beneath it that fades in, holds, fades
 * out and moves to the next message. Its own thread ticks every 30 ms. tick drives the fade
 * through three states set by messageFadeDirection: rising, holding while messageFadeTimeout
 * counts down, and falling.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TitleScreen
	extends Canvas
	implements Runnable
{
	Image imgTitle;
	
	String[] messages = 
	{ 
		"J2ME Version:", 
		"Alex Example",
		"Original Game:",
		"Sam Sample",
		"Levels:",
		"levelmaker",
		"",
		"game-author.example",
		""
	};
	
	int messageIndex = 0;
	int messageFade = 0;
	int messageFadeDirection = 20; 
	int messageFadeTimeout = 1;
	
	public final void run()
	{
		while(true)
		{
			tick();
			repaint();
			try
			{
				Thread.sleep(30);
			} 
			catch (InterruptedException exn)
			{}
		}		
	}
	
	// paint shares this lock, so it never reads messageIndex between its step and its wrap.
	final synchronized void tick()
	{
		// Brightness rises by 20 per tick, 0, 20 up to 260, and is clamped to 255. It holds for 60
		// ticks, about 1.8 s, then falls 255, 235 down to -5, which moves to the next message.
		messageFade += messageFadeDirection;
		if (messageFade < 0)
		{
			messageIndex += 1;
			if (messageIndex == messages.length) messageIndex = 0;
			messageFade = 0;
			messageFadeDirection = 20;
		}
		else if (messageFade > 255)
		{
			messageFade = 255;
			messageFadeDirection = 0;
			messageFadeTimeout = 60;
		}
		else if (messageFade == 255)
		{
			--messageFadeTimeout;
			if (messageFadeTimeout == 0) messageFadeDirection = -20;
		}
	}
	
	public TitleScreen()
	{
		try
		{
			// Large screens get the 96 image and screens under 64 high get the 34 image.
			if (getWidth() >= 180 && getHeight() >= 112)
			{
				imgTitle = Image.createImage("/title96.png");
			}
			else if (getHeight() < 64)
			{
				imgTitle = Image.createImage("/title34.png");
			}
			else
			{
				imgTitle = Image.createImage("/title.png");
			}
		}
		catch (IOException exn)
		{}
		
		Thread t = new Thread(this);
		t.start();
	}

	protected final synchronized void paint(Graphics g)
	{	
		// Clear the screen.
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		int xCentre = getWidth() / 2;
		int yCentre = getHeight() / 2;
		
		int textHgt = g.getFont().getHeight();
		
		int spacing;
		if (getHeight() < 64)
			spacing = textHgt * 4 / 3;
		else if (getHeight() >= 112)
			spacing = textHgt * 2;
		else
			spacing = textHgt * 3 / 2;
		
		g.drawImage(imgTitle, xCentre, yCentre - spacing / 2, Graphics.HCENTER | Graphics.VCENTER);
		
		// Writes the same level into red, green and blue, giving a grey from black to white.
		g.setColor(messageFade | (messageFade << 8) | (messageFade << 16));
		// The caption's bottom sits half a spacing below the image's lower edge.
		g.drawString(messages[messageIndex], xCentre, yCentre + (imgTitle.getHeight() / 2) + spacing / 2, Graphics.HCENTER | Graphics.BOTTOM);
	}

}
