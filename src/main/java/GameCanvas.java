import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The one canvas. Its thread runs the game loop while SummerHot.running; keys and painting go to
 * the open menu or to the game being played (SummerHot.state 0 conveyor, 1 road). It also draws
 * what both games share: the dialog, the timer, the loading bar and the closing of the screen.
 */
public class GameCanvas extends Canvas
	implements Runnable, GameConstants
{
	// options, loaded and saved by SummerHot:
	static boolean
		[] settings,
		unlocked;
	static int
		[][] scores;
	// 100 is the random stage:
	static byte
		currentLevel;
	static SpriteSheet
		ui;
	static Frame
		[] uiFrames;
	static boolean
		dialogReady,
		exitReady,
	// the first of the two options of a dialog is chosen:
		retrySelected;
	// offsets in the dialog:
	static int
		dialogHeight,
		dialogTextTop,
		dialogTextBottom;
	static private int
		dialogWidth,
		dialogScroll,
		firstOption,
		secondOption,
		leftKey,
		rightKey,
	// loading bar, -1 when none:
		progress = -1;
	static private String
		dialogTitle;
	static private String
		[] dialogLines;
	static private boolean
		dialogScrollable,
		dialogAnimated;
	static private long
		dialogTime,
		exitStart = -1,
	// the game clock, standing still while a menu is open:
		clock;
	Menu		menu;
	private MIDlet
				midlet;
	private GameScene
				scene;
	private RoadGame
				road;
	private boolean
				loading;

	GameCanvas (MIDlet midlet)
	{
		this.midlet = midlet;
	}

	void start()
	{
		setFullScreenMode (true);
		SummerHot.display.setCurrent (this);
		Anim.openArchive ("ui.obj");
		Anim.addSheet ("ui.obj", "ui.png", Anim.loadImage ("ui.png"));
		ui = Anim.getSheet ("ui.obj", "ui.png");
		uiFrames = ui.frames;
		Anim.loadAnimations ("pre.anm2");
		new Menu (this).open ((byte) 0);
		SummerHot.gameThread = new Thread (this);
		SummerHot.gameThread.start();
	}

	public void run()
	{
		long last = System.currentTimeMillis();
		while (SummerHot.running) {
			long t = System.currentTimeMillis();
			// The clock only runs with no menu open; last still moves on, so the time spent in a
			// menu is never added later.
			if (menu == null)
				clock += t - last;
			last = t;
			update (clock);
			repaint();
			// Waits for paint to finish, so update and paint take turns.
			serviceRepaints();
			try {
				Thread.sleep (20);
			} catch (InterruptedException ex) {
			}
		}
	}

	// called by the main menu: the game thread ends, then the program closes.
	void exit()
	{
		SummerHot.running = false;
		try {
			((SummerHot) midlet).destroyApp (true);
		} catch (MIDletStateChangeException ex) {
		}
	}

	/**
	 * One step of the game being played at game time now. A level chosen in the menu is loaded
	 * first, outside the lock, as setProgress paints at once.
	 */
	void update (long now)
	{
		clock = now;
		// Kept outside the lock: paint is synchronized on this canvas, so serviceRepaints in
		// setProgress could wait forever on a lock this thread holds.
		if (loading) {
			if (SummerHot.state == 0) {
				GameScene s = new GameScene (this);
				GameScene.startLevel (now, currentLevel);
				// Set only after the level has loaded, so keys and paint never reach a half-loaded
				// game.
				scene = s;
			} else {
				RoadGame r = new RoadGame (this);
				RoadGame.load (now, currentLevel);
				road = r;
			}
			// While progress is 0 or more, paint draws only the loading bar.
			progress = -1;
			loading = false;
		}
		synchronized (this) {
			// a finished game has released itself; its level menu comes back:
			if (scene != null && scene.update (now) || road != null && road.tick (now)) {
				scene = null;
				road = null;
				// Stops the closing of the screen, which would otherwise cover the level menu.
				exitStart = -1;
				new Menu (this).open ((byte) 1);
			}
		}
	}

	// called by the level menu:
	void startGame (byte level)
	{
		currentLevel = level;
		// A null menu starts the game clock again.
		menu = null;
		setSoftKeys (0, 0);
		progress = 0;
		loading = true;
	}

	// called by the pause menu:
	void quitGame()
	{
		if (scene != null)
			GameScene.release();
		if (road != null)
			RoadGame.unload();
		scene = null;
		road = null;
		SummerHot.state = -1;
		new Menu (this).open ((byte) 0);
	}

	protected synchronized void keyPressed (int key)
	{
		// the left soft key:
		if (key == -6)
			key = -202;
		if (menu != null)
			menu.keyPressed (key);
		else if (scene != null)
			GameScene.onKey (key);
		else if (road != null)
			RoadGame.keyPressed (key);
	}

	protected synchronized void keyReleased (int key)
	{
		if (road != null)
			RoadGame.released();
	}

	protected synchronized void paint (Graphics g)
	{
		g.setColor (0);
		g.fillRect (0, 0, getWidth(), getHeight());
		if (progress >= 0) {
			// 66 is the middle of the 132 wide screen; the bar is 100 px, one per percent, so 50
			// fills from 16 to 66.
			Anim.drawText (g, 66 - Anim.textWidth (Anim.text (15), 0) / 2, 70, Anim.text (15), 0);
			g.setColor (0xffffff);
			g.drawRect (16, 90, 100, 8);
			g.fillRect (16, 90, progress, 8);
			return;
		}
		if (scene != null)
			GameScene.paint (g);
		if (road != null)
			road.paint (g);
		if (exitStart >= 0) {
			// closes from the top and the bottom in 300 ms:
			int h = (int) Math.min (88, (clock - exitStart) * 88 / 300);
			g.setColor (0);
			g.fillRect (0, 0, 132, h);
			g.fillRect (0, 176 - h, 132, h);
			// Set in paint, so it turns true only once a fully closed screen has been painted.
			exitReady = h == 88;
		}
		if (menu != null)
			menu.paint (g);
	}

	/**
	 * Paints the loading bar at once.
	 */
	void setProgress (int percent)
	{
		progress = percent;
		repaint();
		serviceRepaints();
	}

	String scoreText (int score)
	{
		return Anim.text (14) + " " + score;
	}

	// rules text of the game being played:
	static int hintTextId()
	{
		return 30 + SummerHot.state;
	}

	// goal text of the road level:
	static int textId()
	{
		// Level n takes text 36 + n; the random stage, 100, takes text 40.
		return 36 + (currentLevel == 100 ? 4 : currentLevel);
	}

	/**
	 * Keeps the best score of the game and level, unlocks the next level when score is above 0
	 * and saves the options. The random stage keeps no score.
	 */
	static void finishGame (int score)
	{
		// Levels 0 to 4 keep scores; level 4 has no next level to unlock.
		if (currentLevel < 5) {
			if (score > scores [ SummerHot.state] [ currentLevel])
				scores [ SummerHot.state] [ currentLevel] = score;
			if (score > 0 && currentLevel < 4)
				unlocked [ currentLevel + 1] = true;
		}
		SummerHot.saveOptions();
	}

	static void beginExit()
	{
		exitStart = clock;
		exitReady = false;
	}

	static void setSoftKeys (int left, int right)
	{
		leftKey = left;
		rightKey = right;
	}

	/**
	 * Width 0 is the default width, height 0 fits the text. option1 and option2 are text ids of two
	 * choices, 0 for none.
	 */
	static void showDialog (int width, int height, String title, String text, long time, boolean scrollable, boolean animated, int option1, int option2)
	{
		int b = uiFrames [ 26].height, f = Anim.fontHeights [ 0];
		dialogWidth = width == 0 ? 124 : width;
		dialogTitle = title;
		dialogLines = wrap (text, dialogWidth - 8);
		firstOption = option1;
		secondOption = option2;
		// the title and the rule, each between two borders:
		dialogTextTop = f + 2 * (2 + b) + uiFrames [ 80].height + 2 * (2 + b);
		int options = option1 != 0 ? f + 2 : 0;
		// With that top, 3 lines and two options: 36 + 36 + 14 + 2 = 88.
		dialogHeight = height != 0 ? height : dialogTextTop + dialogLines.length * f + options + 2;
		// The options row starts here, under the last visible line.
		dialogTextBottom = dialogHeight - 2 - options;
		dialogScroll = 0;
		dialogScrollable = scrollable;
		dialogAnimated = animated;
		dialogTime = time;
		dialogReady = false;
		retrySelected = true;
	}

	static void closeDialog()
	{
		dialogReady = false;
	}

	static void scrollDialog (int lines)
	{
		if (dialogScrollable)
			dialogScroll = Math.max (0, Math.min (dialogScroll + lines, dialogLines.length - (dialogTextBottom - dialogTextTop) / Anim.fontHeights [ 0]));
	}

	/**
	 * Draws the dialog centred on cx, cy. An animated one opens in 200 ms. Returns true, and sets
	 * dialogReady, once it is fully open.
	 */
	static boolean drawDialog (Graphics g, int cx, int cy, long now)
	{
		int h = dialogHeight;
		if (dialogAnimated)
			h = (int) Math.max (0, Math.min (h, (now - dialogTime) * h / 200));
		int x = cx - dialogWidth / 2, y = cy - h / 2;
		g.setColor (0x203060);
		g.fillRect (x, y, dialogWidth, h);
		if (h < dialogHeight)
			return false;
		int b = uiFrames [ 26].height, f = Anim.fontHeights [ 0];
		// Clipped to the dialog's box, so border and rule frames wider than the dialog are cut.
		Anim.drawFrameClipped (g, ui, 26, x, y, x, y, dialogWidth, h);
		Anim.drawFrameClipped (g, ui, 26, x, y + h - b, x, y, dialogWidth, h);
		Anim.drawText (g, cx - Anim.textWidth (dialogTitle, 0) / 2, y + b + 2, dialogTitle, 0);
		Anim.drawFrameClipped (g, ui, 80, cx - uiFrames [ 80].width / 2, y + f + 2 * (2 + b) + 2 + b, x, y, dialogWidth, h);
		// Stops at the first line that would not fit whole above dialogTextBottom.
		for (int i = dialogScroll, ty = y + dialogTextTop; i < dialogLines.length && ty + f <= y + dialogTextBottom; ++i, ty += f)
			Anim.drawText (g, x + 4, ty, dialogLines [ i], 0);
		if (firstOption != 0) {
			for (int i = 0; i < 2; ++i) {
				String s = Anim.text (i == 0 ? firstOption : secondOption);
				// Options are centred at a quarter and three quarters of the width: 31 and 93 in a
				// 124 wide dialog.
				int w = Anim.textWidth (s, 0), ox = x + dialogWidth * (2 * i + 1) / 4 - w / 2;
				if (retrySelected == (i == 0)) {
					g.setColor (0x4070c0);
					g.fillRect (ox - 2, y + dialogTextBottom, w + 4, f);
				}
				Anim.drawText (g, ox, y + dialogTextBottom, s, 0);
			}
		}
		// the soft key labels:
		Anim.drawText (g, 2, 176 - f, Anim.text (leftKey), 0);
		Anim.drawText (g, 130 - Anim.textWidth (Anim.text (rightKey), 0), 176 - f, Anim.text (rightKey), 0);
		dialogReady = true;
		return true;
	}

	/**
	 * The bottom bar, with the time left while running.
	 */
	static void drawTimer (Graphics g, long start, long duration, boolean running)
	{
		int h = uiFrames [ 17].height;
		Anim.drawFrame (g, ui, 17, 0, 176 - h);
		if (!running)
			return;
		// The 999 rounds up, e.g. 61500 ms left shows "1:02", and 0:00 shows only once time is up.
		int s = (int) Math.max (0, (duration - clock + start + 999) / 1000);
		String t = s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60;
		Anim.drawText (g, 66 - Anim.textWidth (t, 0) / 2, 176 - h / 2 - Anim.fontHeights [ 0] / 2, t, 0);
	}

	// splits text into lines no wider than width:
	private static String [] wrap (String text, int width)
	{
		Vector lines = new Vector();
		String line = "";
		for (int from = 0, to; from < text.length(); from = to + 1) {
			// Splits on single spaces; two spaces in a row give an empty word.
			to = text.indexOf (' ', from);
			if (to < 0)
				to = text.length();
			String word = text.substring (from, to);
			// The first word of a line is always kept, so a word wider than width stays whole on
			// its own line.
			if (line.length() > 0 && Anim.textWidth (line + " " + word, 0) > width) {
				lines.addElement (line);
				line = word;
			} else {
				line = line.length() > 0 ? line + " " + word : word;
			}
		}
		if (line.length() > 0)
			lines.addElement (line);
		String [] s = new String [ lines.size()];
		lines.copyInto (s);
		return s;
	}
}
