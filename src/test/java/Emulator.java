import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: starts SummerHot once, in-process and headless, then stops its game thread so that
 * a test drives SummerHot.engine itself, with its own times and keys.
 */
final class Emulator
{
	static Displayable	startScreen;
	static Menu			startMenu;
	static GameCanvas	engine;
	static long			time;
	private static Graphics
						graphics;

	static synchronized void start()
		throws Exception
	{
		// Later calls reuse the running program.
		if (engine != null)
			return;
		Headless.main (new String [] {"--appclassloader", "system", "--rms", "memory", "SummerHot"});
		// the screen is changed on the emulator's event thread:
		for (int i = 0; i < 100 && SummerHot.display.getCurrent() == null; ++i)
			Thread.sleep (20);
		startScreen = SummerHot.display.getCurrent();
		startMenu = SummerHot.engine.menu;
		// The game thread is stopped and joined, so only the test calls update and paint, with its
		// own clock instead of the real time.
		SummerHot.running = false;
		SummerHot.gameThread.join();
		engine = SummerHot.engine;
		// The same 132 by 176 size the game draws to.
		graphics = Image.createImage (132, 176).getGraphics();
	}

	// main menu, then entry 'game' (0 conveyor, 1 road), then the level menu's entry 'line':
	static void chooseLevel (int game, int line)
	{
		new Menu (engine).open ((byte) 0);
		// 53 is Canvas.KEY_NUM5 and 56 is Canvas.KEY_NUM8.
		keys (game, 53);
		keys (line, 53);
		// A step of 0 ms runs the level loading without moving the clock.
		step (0);
	}

	// presses 8 'down' times, then key:
	static void keys (int down, int key)
	{
		for (int i = 0; i < down; ++i)
			engine.keyPressed (56);
		engine.keyPressed (key);
		engine.keyReleased (key);
	}

	static void press (int key)
	{
		keys (0, key);
	}

	// one frame, ms later:
	static void step (int ms)
	{
		time += ms;
		engine.update (time);
		engine.paint (graphics);
	}

	static void steps (int frames, int ms)
	{
		for (int i = 0; i < frames; ++i)
			step (ms);
	}

	// state machine n of a game:
	static int state (Class game, int n)
		throws Exception
	{
		return ((int []) get (game, "states")) [ n];
	}

	static Object get (Class c, String name)
		throws Exception
	{
		Field f = c.getDeclaredField (name);
		f.setAccessible (true);
		// A null object reads static fields only.
		return f.get (null);
	}

	static void set (Class c, String name, Object value)
		throws Exception
	{
		Field f = c.getDeclaredField (name);
		f.setAccessible (true);
		f.set (null, value);
	}
}
