/*
 * MIDlet entry point: the constructor creates the GameCanvas, and startApp initializes Anim, loads
 * saved options and starts the canvas. Options are kept in the record "options" as a fixed
 * sequence that saveOptions writes and loadOptions reads back in the same order: level byte, four
 * settings, five unlocked flags, five by five scores, then the vibration byte. vibrate checks the
 * saved setting before using the display. destroyApp waits 200 ms before notifying the platform.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SummerHot extends MIDlet
	implements GameConstants
{
	static GameCanvas	engine;
	private static SummerHot
						instance;
	static Thread		gameThread;
	static byte			state			= -1;
	static boolean		running			= true;
	static Display		display;
	static byte			vibrateEnabled;
	static byte			savedLevel;


	public SummerHot()
	{
		instance = this;
		engine = new GameCanvas (instance);
	}

	protected void startApp()
		throws MIDletStateChangeException
	{
		// Returns at once when gameThread is already set, so a repeated startApp doesn't
		// initialize twice.
		if (gameThread != null)
			return;

		Anim.init (instance);
		loadOptions();
		engine.start();
	}

	protected void pauseApp()
	{}

	protected synchronized void destroyApp (boolean unconditional)
		throws MIDletStateChangeException
	{
		try {
			Thread.sleep (200);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		notifyDestroyed();
	}

	/**
	 * Defaults are set first, so a missing record returns false with defaults, and a read that
	 * fails midway keeps the values read before the failure; true only when every field was read.
	 */
	static boolean loadOptions()
	{
		boolean complete = false;
		vibrateEnabled = 1;
		if (GameCanvas.settings == null)
			GameCanvas.settings = new boolean [4];
		if (GameCanvas.unlocked == null)
			GameCanvas.unlocked = new boolean [5];
		if (GameCanvas.scores == null) {
			GameCanvas.scores = new int [5] [];
			for (int i = 0; i < 5; ++i)
				GameCanvas.scores [ i] = new int [5];
		}
		savedLevel = 0;
		GameCanvas.currentLevel = 0;
		// Level 0 starts unlocked, unless the stored record says otherwise.
		GameCanvas.unlocked [ 0] = true;
		if (!Anim.openRecord ("options", 1))
			return false;
		try {
			GameCanvas.currentLevel = Anim.readByte();
			savedLevel = GameCanvas.currentLevel;
			for (int i = 0; i < 4; ++i)
				GameCanvas.settings [ i] = Anim.readBoolean();
			for (int i = 0; i < 5; ++i)
				GameCanvas.unlocked [ i] = Anim.readBoolean();
			for (int i = 0; i < 5; ++i)
				for (int j = 0; j < 5; ++j)
					GameCanvas.scores [ i] [ j] = Anim.readInt();
			vibrateEnabled = Anim.readByte();
			complete = true;
		} catch (IOException ex) {
		}
		Anim.closeRecord();
		return complete;
	}

	static void saveOptions()
	{
		Anim.beginRecord();
		// Levels of 100 and above, the random level, are not stored; the last stored level is kept
		// instead.
		savedLevel = GameCanvas.currentLevel < 100 ? GameCanvas.currentLevel : savedLevel;
		try {
			Anim.writeByte (savedLevel);
			for (int i = 0; i < 4; ++i)
				Anim.writeBoolean (GameCanvas.settings [ i]);
			for (int i = 0; i < 5; ++i)
				Anim.writeBoolean (GameCanvas.unlocked [ i]);
			for (int i = 0; i < 5; ++i)
				for (int j = 0; j < 5; ++j)
					Anim.writeInt (GameCanvas.scores [ i] [ j]);
			Anim.writeByte (vibrateEnabled);
			Anim.saveRecord("options", 1);
		} catch (IOException ex) {
		}
	}

	public static void vibrate (int dur)
	{
		// Any value other than 1 turns vibration off.
		if (vibrateEnabled != 1)
			return;
		try {
			display.vibrate (dur);
		} catch (Throwable ex) {
		}
	}
}
