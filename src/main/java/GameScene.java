/*
 * Runs one level of a conveyor-catching mini game as a static state machine. Scene 0 moves from
 * the opening dialog (1) to the goals dialog (2), the intro animation (3), play (4), the result
 * dialog (5) and exit (6). startLevel loads assets, caches sizes and enters state 1, and after
 * that update, paint and onKey drive the game through the shared static fields. During play the
 * grid scrolls left, the catcher at the left edge takes the item in its row, and the item flies
 * either to its slot or to the lives row, where matchItem counts it. release frees everything, so
 * it must come last.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene
	implements GameConstants
{
	// stage settings:
	static private int
		timeLimit,
		scrollSpeed,
		stage,
		bonus;

// system:
	static private int
		[] states;
	/**
	 * Time each scene entered its state, or -1 once leaveState has run for it; paint passes scene
	 * 0's time to the movie while playing.
	 */
	static private long
		[] stateTimes;
	static private boolean
		dialogShown,
		introShown;
	// half sizes of the flight frames:
	static private int
		[] hitBoxes;
// flying item (from the conveyor):
	static private int
		cursorX,
		cursorStartX,
		cursorTargetX,
		cursorY,
		cursorStartY,
		cursorTargetY;
	/**
	 * Both axes tween over 1000 ms from this time, so the flying item reaches its target on both
	 * axes together.
	 */
	static private long
		cursorMoveStart;
	static private boolean
		cursorMoving;
	/**
	 * Kind of the item in flight, from 1 up; paint uses pickedKind - 1 to find its three flight
	 * frames.
	 */
	static private int
		pickedKind;
	// target slot row:
	static private int
		rowX,
		rowY;
// conveyor viewport:
	static private Frame
		viewport;
	// lives row and grid columns:
	static private int
		livesX,
		livesY,
		columnCount,
	// (columns at viewport + 1)
		visibleColumns;
	// conveyor itself!
	static private byte
	// 0 is 'none', otherwise a kind
		[] grid;
	static private int
	// scrollPos is the visual value of scroll, scrollBase is base for it:
		scrollPos,
		scrollBase;
	static private long
		scrollTime;
	/**
	 * lastRow is the row that got the last main kind, or -1 before the first shift, so the next
	 * main kind lands at most one row away.
	 */
	static private int
		spawnChance,
		lastRow;
	/**
	 * Tiled background of the conveyor area, built once in startLevel and drawn each frame at
	 * viewport.y.
	 */
	static private Image
		backBuffer;
	static private SpriteSheet
		sheet;
	static private GameCanvas
		canvas;
	// sheet frames per kind:
	static private int
		[] iconIndexes,
		iconFrames;
	// flight frames, three per kind
	static private int
		[] frameIndexes;
	/**
	 * Lives are lost only in matchItem for decoy items; reaching 0 ends play.
	 */
	static private int
		livesLeft;
	/**
	 * Filled by loadLevel: kinds, targets and counts pair by index, and extraKinds holds the
	 * decoys, whose values never match a main kind in levels 0 to 5.
	 */
	static int
		[] kinds,
		targets,
		counts,
		extraKinds;
// system variables, cached values
// cell sizes:
	static private int
		cellW,
		halfCellW,
		cellH,
		halfCellH,
// and these are values for slot images and rows:
		iconW,
		iconH,
		slotW,
		slotH,
		rowStep,
		columnStep,
		halfRowStep;
	/**
	 * levelComplete is true only when every count equals its target; playing goes false when play
	 * ends by goals or by lives.
	 */
	static private boolean
		playing,
		playStarted,
		levelComplete;
	/**
	 * scrollY is the catcher's vertical center inside the viewport, tweened from scrollFrom to
	 * scrollTarget; catcherWidth is the width of the catch zone at the left edge.
	 */
	static private int
		slotPad,
		scrollFrom,
		scrollTarget,
		catcherWidth,
		scrollY;
	static private long
		scrollStartTime,
		flashTime,
		now,
		gameStartTime;

	/**
	 * Stores the canvas in a static field; all other members are static, so the canvas of the last
	 * constructed scene is the one used.
	 */
	public GameScene (GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	private static void changeState (int scene, int newState)
	{
		// After release sets states to null, later calls change nothing.
		if (states == null)
			return;
		// Leaving first lets the old state close its dialog or settle the bonus before the new
		// state opens its own dialog.
		leaveState (scene);
		switch (scene) {
		case 0:
			switch (newState) {
			// opening dialog:
			case 1:
				dialogShown = false;
				GameCanvas.showDialog (0, dialogHeight(), Anim.text (29), Anim.text (GameCanvas.hintTextId()), now, true, true, 0, 0);
				break;
			// level goals dialog:
			case 2:
				GameCanvas.setSoftKeys (2, 0);
				loadLevel (stage);
				// Height sums a text line, the frame 80 height, twice the padding around frame 26
				// for each, two cell heights for the goal icons and 2 pixels.
				int h = Anim.fontHeights [ 0] + 2 * (2 + GameCanvas.uiFrames [ 26].height);
				h += GameCanvas.uiFrames [ 80].height + 2 * (2 + GameCanvas.uiFrames [ 26].height);
				h += 2 * cellH;
				h += 2;
				dialogShown = false;
				// the dialog itself:
				GameCanvas.showDialog (h, h, Anim.text (26), "", now, false, true, 0, 0);
				rowY = 0;
				rowX = slotW * kinds.length + (kinds.length - 1) * sheet.frames [ 36].height;
				// Centers the slot row on the 132-pixel screen; for example two slots 30 wide with
				// a 4-pixel gap give 64, and (132 - 64) >> 1 puts rowX at 34.
				rowX = 132 - rowX >> 1;
				break;
			// intro animation:
			case 3:
				introShown = false;
				Anim.startAnimation("10", "pre.anm2", now);
				break;
			// play:
			case 4:
				// counts are not reset here: loadLevel clears them in state 2, which every path
				// into play passes through, including a retry.
				bonus = 0;
				levelComplete = false;
				playing = true;
				playStarted = false;
				livesLeft = 3;
				lastRow = -1;
				flashTime = 0;
				cursorMoving = false;
				// A fresh grid is all zeros, meaning empty, laid out as three rows of
				// visibleColumns cells in row-major order.
				grid = new byte [3 * visibleColumns];
				scrollBase = 0;
				scrollPos = 0;
				Anim.startMovie("myv", now);
				break;
			// result dialog:
			case 5:
				dialogShown = false;
				// A finished level shows the score for bonus; a failed one shows the failure text
				// with the two soft keys used for the retry or exit choice.
				if (levelComplete) {
					GameCanvas.setSoftKeys (2, 0);
					GameCanvas.showDialog (0, 0, "", canvas.scoreText (bonus), now, false, true, 0, 0);
				} else {
					GameCanvas.setSoftKeys (3, 4);
					GameCanvas.showDialog (0, 0, "", Anim.text (35), now, false, true, 3, 4);
					Haptics.play (2);
				}
				break;
			// when exiting the game:
			case 6:
				GameCanvas.beginExit();
				break;
			}
			break;
		}
		states [ scene] = newState;
		stateTimes [ scene] = now;
	}

	private static int dialogHeight()
	{
		// 176 is the screen height used throughout; this subtracts two frame 33 heights and 2
		// pixels.
		return 176 - (2 * GameCanvas.uiFrames [ 33].height) - 2;
	}

	/**
	 * Levels 0 to 4 are fixed. Level numbers outside 0 to 5 keep the two-element arrays made
	 * first, with kinds 0, and keep the previous speed and time limit.
	 */
	private static void loadLevel (int level)
	{
	// set up all data depending on level:
		kinds = new int [2];
		counts = new int [kinds.length];
		targets = new int [kinds.length];
		switch (level) {
		case 0:
			// scrollSpeed is in pixels per second, since update multiplies elapsed milliseconds by
			// it and divides by 1000; timeLimit is in seconds.
			scrollSpeed = Anim.percentOf (132, 22);
			timeLimit = 45;
			kinds = new int [1];
			counts = new int [kinds.length];
			targets = new int [kinds.length];
			kinds [ 0] = 3;
			targets [ 0] = 20;
			extraKinds = new int [1];
			extraKinds [ 0] = 2;
			break;
		case 1:
			scrollSpeed = Anim.percentOf (132, 26);
			timeLimit = 50;
			kinds = new int [1];
			counts = new int [kinds.length];
			targets = new int [kinds.length];
			kinds [ 0] = 1;
			targets [ 0] = 30;
			extraKinds = new int [2];
			extraKinds [ 0] = 3;
			extraKinds [ 1] = 5;
			break;
		case 2:
			scrollSpeed = Anim.percentOf (132, 30);
			timeLimit = 55;
			kinds = new int [2];
			counts = new int [kinds.length];
			targets = new int [kinds.length];
			kinds [ 0] = 1;
			targets [ 0] = 15;
			kinds [ 1] = 2;
			targets [ 1] = 15;
			extraKinds = new int [2];
			extraKinds [ 0] = 3;
			extraKinds [ 1] = 4;
			break;
		case 3:
			scrollSpeed = Anim.percentOf (132, 33);
			timeLimit = 65;
			kinds = new int [2];
			counts = new int [kinds.length];
			targets = new int [kinds.length];
			kinds [ 0] = 4;
			targets [ 0] = 20;
			kinds [ 1] = 5;
			targets [ 1] = 20;
			extraKinds = new int [3];
			extraKinds [ 0] = 2;
			extraKinds [ 1] = 1;
			extraKinds [ 2] = 3;
			break;
		case 4:
			scrollSpeed = Anim.percentOf (132, 35);
			timeLimit = 75;
			kinds = new int [2];
			counts = new int [kinds.length];
			targets = new int [kinds.length];
			kinds [ 0] = 3;
			targets [ 0] = 30;
			kinds [ 1] = 1;
			targets [ 1] = 30;
			extraKinds = new int [3];
			extraKinds [ 0] = 2;
			extraKinds [ 1] = 4;
			extraKinds [ 2] = 5;
			break;
// random kinds
		case 5:
			scrollSpeed = Anim.percentOf (132, 35);
			timeLimit = 75;
			kinds = new int [2];
			counts = new int [kinds.length];
			targets = new int [kinds.length];
			// Stage 5 redraws with 1 + Anim.random(5) until both main kinds differ and each decoy
			// differs from the main kinds and from the decoys before it.
			kinds [ 0] = 1 + Anim.random(5);
			targets [ 0] = 30;
			do {
				kinds [ 1] = 1 + Anim.random(5);
			} while (kinds [ 1] == kinds [ 0]);
			targets [ 1] = 30;
			extraKinds = new int [3];
			do {
				extraKinds [ 0] = 1 + Anim.random(5);
			} while (isKind (extraKinds [ 0]));
			do {
				extraKinds [ 1] = 1 + Anim.random(5);
			} while (isKind (extraKinds [ 1])
				|| extraKinds [ 1] == extraKinds [ 0]);
			do {
				extraKinds [ 2] = 1 + Anim.random(5);
			} while (isKind (extraKinds [ 2])
				|| extraKinds [ 2] == extraKinds [ 1]
				|| extraKinds [ 2] == extraKinds [ 0]);
			break;
		}
	}

	private static void leaveState (int scene)
	{
		// Deeper scenes are left first, from the highest index down, before this scene runs its
		// own leaving actions.
		for (int i = states.length - 1; i > scene; --i)
			leaveState (i);
// leaving actions of the previous state:
		switch (scene) {
		case 0:
			switch (states [ 0]) {
			case 1:
			case 2:
			case 5:
				GameCanvas.closeDialog();
				break;
			// when game is over:
			case 4:
				// A lost level ends with bonus 0.
				int b = 0;
				if (levelComplete) {
					// bonus for the time left:
					int time = (int) ((timeLimit * 1000 - now + gameStartTime) * scrollSpeed / 1000);
					int m = time / columnStep;
					b = bonus + (m * 20 >> 1);
				}
				bonus = b;
				break;
			}
			break;
		}
		stateTimes [ scene] = -1;
	}

	static void startLevel (long time, int selectedLevel)
	{
// level 100 uses the random stage 5
		stage = selectedLevel == 100 ? 5 : selectedLevel;
		Anim.openArchive("gfx.obj");
		canvas.setProgress(20);
		Anim.addSheet("gfx.obj", "ingame.png", Anim.loadImage("ingame.png"));
		canvas.setProgress(40);
		Anim.loadMovies ("actor.mov2");
		Anim.loadMovie ("myv");
		canvas.setProgress(60);
		iconIndexes = new int [5];
		iconFrames = new int [5];
		frameIndexes = new int [iconIndexes.length * 3];
		iconIndexes [ 1] = 1;
		iconFrames [ 1] = 25;
		iconIndexes [ 0] = 2;
		iconFrames [ 0] = 26;
		iconIndexes [ 2] = 3;
		iconFrames [ 2] = 27;
		iconIndexes [ 3] = 4;
		iconFrames [ 3] = 24;
		iconIndexes [ 4] = 5;
		iconFrames [ 4] = 28;
	// start, middle, end of the flight for kind #1
		frameIndexes [ 0 * 3 + 0] = 2;
		frameIndexes [ 0 * 3 + 1] = 44;
		frameIndexes [ 0 * 3 + 2] = 49;
	// start, middle, end of the flight for kind #2
		frameIndexes [ 1 * 3 + 0] = 1;
		frameIndexes [ 1 * 3 + 1] = 43;
		frameIndexes [ 1 * 3 + 2] = 48;
	// start, middle, end of the flight for kind #3
		frameIndexes [ 2 * 3 + 0] = 3;
		frameIndexes [ 2 * 3 + 1] = 45;
		frameIndexes [ 2 * 3 + 2] = 50;
	// start, middle, end of the flight for kind #4
		frameIndexes [ 3 * 3 + 0] = 4;
		frameIndexes [ 3 * 3 + 1] = 46;
		frameIndexes [ 3 * 3 + 2] = 51;
	// start, middle, end of the flight for kind #5
		frameIndexes [ 4 * 3 + 0] = 5;
		frameIndexes [ 4 * 3 + 1] = 47;
		frameIndexes [ 4 * 3 + 2] = 52;
		sheet = Anim.getSheet("gfx.obj", "ingame.png");
		Frame [] frames = sheet.frames;
		// states must exist before the changeState call at the end, which returns early while it
		// is null.
		states = new int [3];
		stateTimes = new long [ states.length];
		hitBoxes = new int [ 6];
// half sizes of the three flight frames:
		hitBoxes [ 0] = frames [ frameIndexes [ 3 * 1 + 0]].width >> 1;
		hitBoxes [ 1] = frames [ iconIndexes [ 3 * 1 + 0]].height >> 1;
		hitBoxes [ 2] = frames [ frameIndexes [ 3 * 1 + 1]].width >> 1;
		hitBoxes [ 3] = frames [ frameIndexes [ 3 * 1 + 1]].height >> 1;
		hitBoxes [ 4] = frames [ frameIndexes [ 3 * 1 + 2]].width >> 1;
		hitBoxes [ 5] = frames [ frameIndexes [ 3 * 1 + 2]].height >> 1;
		Anim.loadAnimations("dop_anim.anm2");
		canvas.setProgress (80);

	// init static defaults,
	// these came from the asset files:
		rowStep = frames [ 8].height;
		halfRowStep = rowStep >> 1;
		// three rows at the bottom of the screen:
		viewport = new Frame (0, 159 - (3 * rowStep), 132, 3 * rowStep);
		cellW = frames [ iconIndexes [ 0]].width;
		cellH = frames [ iconIndexes [ 0]].height;
		halfCellW = cellW >> 1;
		halfCellH = cellH >> 1;
		slotPad = frames [ 36].height;
		playing = false;
		catcherWidth = Anim.percentOf (viewport.width, 10);
		// The catcher starts at rest, centered in the top row.
		scrollY = halfRowStep;
		scrollTarget = halfRowStep;
		scrollFrom = halfRowStep;
		now = time;
		scrollStartTime = time;
		livesY = 1;
		livesX = 1;
		iconW = frames [ iconFrames [ 0]].width;
		iconH = frames [ iconFrames [ 0]].height;
		slotW = frames [ 23].width;
		slotH = frames [ 23].height;
		columnStep = 2 * cellW;
		// Column count rounds up; for example a width of 132 and columnStep 40 give 3 with
		// remainder 12, so 4 columns and 5 visible columns.
		columnCount = viewport.width / columnStep + (viewport.width % columnStep != 0 ? 1 : 0);
		// The extra column lets a new column scroll in at the right while the first one leaves.
		visibleColumns = columnCount + 1;
	// done default value calculations.

		backBuffer = Anim.createImage (132, viewport.height);
	// fill the back of the scene:
		Graphics g = backBuffer.getGraphics();
		g.setColor(0x32303d);
		g.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
		drawTiled(g, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), sheet);
	// after all preparations done, switch to game
		now = time;
		changeState (0, 1);
		canvas.setProgress (100);
	}

	/**
	 * Tiles frame 8 over the rectangle, clipping each tile to it so edge tiles don't spill out.
	 */
	private static void drawTiled (Graphics graphics, int x, int y, int w, int h, SpriteSheet sheet)
	{
		// frame 8 is the tile
		for (int dx = x; dx < x + w; dx += sheet.frames [ 8].width)
			for (int dy = y; dy < y + h; dy += sheet.frames [ 8].height)
				Anim.drawFrameClipped(graphics, sheet, 8, dx, dy, x, y, w, h);
	}

	/**
	 * Returns true only after the exit state finishes, in which case release has already run.
	 */
	final boolean update (long currentTime)
	{
		boolean r = false;
		now = currentTime;
		switch (states [ 0]) {
		case 3:
			if (introShown) {
				changeState (0, 4);
			}
			break;
		case 4:
			if (playing) {
				// The first update in play starts the clocks, so time before it doesn't count
				// against the limit.
				if (!playStarted) {
					gameStartTime = now;
					scrollTime = gameStartTime;
					Anim.startAnimation("xv", "dop_anim.anm2", now);
					Anim.startMovie("myv", now);
					playStarted = true;
				}
			// manage the flying item
				if (cursorMoving) {
					if (cursorX != cursorTargetX) {
						// Both axes use the same start time and duration, so they finish together.
						cursorX = Anim.tween (cursorStartX, cursorTargetX, 1000, now - cursorMoveStart, 20);
					}
					if (cursorY != cursorTargetY) {
						cursorY = Anim.tween (cursorStartY, cursorTargetY, 1000, now - cursorMoveStart, 20);
					}
					// On arrival the item is counted and the flight ends.
					if (cursorX == cursorTargetX
						&& cursorY == cursorTargetY)
					{
						matchItem (pickedKind);
						cursorMoving = false;
					}
				}
			// spawn chance grows with the elapsed time, at least 25:
				spawnChance = Anim.toPercent ((int) ((now - gameStartTime) / 1000), timeLimit);
				spawnChance = Math.max (spawnChance, 25);
			// movement
				scrollPos = (int) (scrollBase - (now - scrollTime) * scrollSpeed / 1000);
			// an item passing the catcher is taken:
				int kindX = scrollPos + halfCellW;
				if (kindX < viewport.x + catcherWidth
					&& kindX > viewport.x)
				{
					selectCell();
				}
				// Once the first column's center is more than half a row step past the left edge,
				// the grid moves one column left and scrollPos gains columnStep so the drawing
				// doesn't jump; for example scrollPos -21 with halfCellW 10 and halfRowStep 10
				// gives -1 < 0, then 19 with columnStep 40.
				if (kindX + halfRowStep < viewport.x) {
					scrollPos = scrollBase = scrollPos + columnStep;
					scrollTime = now;
				// row for a main kind, next to the last one:
					int row, index = 0;
					if (lastRow < 0) {
						row = Anim.random (3);
					} else {
						// Retries until the row is the same or adjacent, so from row 0 only rows 0
						// and 1 are possible.
						do {
							row = Anim.random (3);
						} while (Math.abs (row - lastRow) > 1);
					}
					lastRow = row;
				// for each row (3):
					for (int i = 0; i < 3; ++i, index += visibleColumns)
					{
						// a missed main kind costs bonus:
						if (isKind (grid [ index])) {
							if (bonus > 20)
								bonus -= 20;
						}
						// Shifts the row left by one, dropping column 0, which was checked just
						// above.
						System.arraycopy (grid, index + 1, grid, index, visibleColumns - 1);
						// generate a kind.
						int h = 0; // 0: none, otherwise a kind
						if (Anim.random (70) < spawnChance)
							h = i == row ? kinds [ Anim.random (kinds.length)] : extraKinds [ Anim.random (extraKinds.length)];
						// index + visibleColumns - 1 is the last visible
						grid [ index + visibleColumns - 1] = (byte) h;
					}
				}
			// catcher row change animation
				if (scrollTarget != scrollY) {
					scrollY = Anim.tween (scrollFrom, scrollTarget, 200, now - scrollStartTime, 10);
				}
			// the game ends when the time limit is passed
				if (now - gameStartTime <= 1000 * timeLimit)
					break;
				levelComplete = false;
			}
			changeState (0, 5);
			break;
		case 6:
			if (GameCanvas.exitReady) {
				GameCanvas.finishGame(bonus);
				r = true;
			}
			break;
		}
		if (r)
			release();
		return r;
	}

	private static boolean
		isKind (int kind)
	{
		// Returns true only for main kinds; empty cells (0) match none of the kinds set by levels
		// 0 to 5.
		for (int i = 0; i < kinds.length; ++i)
			// kind 0 is none
			if (kinds [ i] == kind)
				return true;
		return false;
	}

	// takes the item in the catcher's row and sends it to its slot or to the lives
	private static void selectCell()
	{
		// During a row change scrollY is between centers, so the row whose band holds scrollY is
		// used.
		int gridY = scrollY / rowStep;
		int i = visibleColumns * gridY;
		byte kind;
		// Only column 0 of that row is checked; an empty cell does nothing.
		if ((kind = grid [ i]) == 0)
			return;
		// Clearing the cell keeps the same item from being caught again on later updates while it
		// is still in the zone.
		grid [ i] = 0;
		flashTime = now;
		// An item still in flight is counted at once so it isn't lost when this one replaces it.
		if (cursorMoving)
			matchItem (pickedKind);
		pickedKind = kind;
		boolean isMain = false;
		int j;
		for (j = 0; j < kinds.length; ++j)
			if (kinds [ j] == kind) {
				isMain = true;
				break;
			}
		cursorX = viewport.x + catcherWidth;
		cursorStartX = cursorX;
		cursorY = viewport.y + scrollY;
		cursorStartY = cursorY;
		cursorMoveStart = now;
		cursorMoving = true;
		if (isMain) {
			// Extra items of a filled goal still fly to the slot but add no bonus.
			if ( counts [ j] < targets [ j]) {
				bonus += 20;
			}
			// Aims at the center of slot j, stepping one slot width plus the frame 36 gap per
			// slot, as paint does.
			cursorTargetX = rowX + j * (slotW + sheet.frames [ 36].height) + slotW / 2;
			cursorTargetY = rowY + (slotH - slotPad) / 2;
		} else {
			// Decoys cost 10 only while bonus is above 10, so bonus never drops below 1 this way.
			if (bonus > 10)
				bonus -= 10;
			// Aims at the center of the rightmost life icon, the one that is lost.
			cursorTargetX = livesX + (livesLeft - 1) * sheet.frames [ 37].width + (sheet.frames [ 37].width / 2);
			cursorTargetY = livesY + (sheet.frames [ 37].height / 2);
			Haptics.play (4);
		}
	}

	private static synchronized void matchItem (int kind)
	{
		int i;
		for (i = 0; i < kinds.length; ++i) {
			if (kinds [ i] == kind)
				break;
		}
		boolean playOver = true; // flag for: if reached end
		// i equal to kinds.length means the item is a decoy.
		if (i != kinds.length) {
			// The count is clamped to its target, and levelComplete stays true only if every other
			// goal is full too.
			if ((++ counts [ i]) >= targets [ i]) {
				counts [ i] = targets [ i];
				levelComplete = true;
			// the level is complete only when all counts are full:
				for (int j = 0; j < kinds.length; ++j) {
					if (counts [ j] != targets [ j]) {
						playOver = false;
						levelComplete = false;
						break;
					}
				}
			} else {
				playOver = false;
			}
		} else {
			SummerHot.vibrate (150);
			if (-- livesLeft == 0) {
				playOver = true;
			} else {
				playOver = false;
			}
		}
		// end the game:
		if (playOver) {
			playing = false;
			playStarted = false;
		}
		cursorMoving = false;
	}

	static void release ()
	{
		// Runs the leaving actions of the current state before the data is cleared; after states
		// is null, changeState does nothing.
		changeState (0, 0);
		Anim.closeArchive("gfx.obj");
		Anim.unloadAnimations("dop_anim.anm2");
		Anim.unloadMovies();
		kinds = null;
		counts = null;
		targets = null;
		extraKinds = null;
		grid = null;
		hitBoxes = null;
		frameIndexes = null;
		iconFrames = null;
		iconIndexes = null;
		backBuffer = null;
		sheet = null;
		viewport = null;
		states = null;
		stateTimes = null;
	}

	static boolean paint (Graphics graphics)
	{
		// Always returns false; the screen is cleared with the current color first.
		Frame [] frames = sheet.frames;
		graphics.fillRect (0, 0, 132, 176);
		if (states [ 0] == 4) {
			Anim.drawMovie (graphics, "myv", 0, viewport.y, now, stateTimes [ 0], true);
		} else {
			Anim.drawMovie (graphics, "myv", 0, viewport.y, now, now, true);
		}
		graphics.drawImage (backBuffer, 0, viewport.y, Graphics.LEFT | Graphics.TOP);
		switch (states [ 0]) {
		case 3:
			introShown = !Anim.drawAnimation (graphics, "10", "pre.anm2", 66, 88, now, -1, false);
			break;
		case 4:
			if (playing) {
				// CONVEYOR:
				Anim.setClip (viewport.x, viewport.y, viewport.width, viewport.height);
				int index = 0;
				// Rows are centered at halfRowStep, then one rowStep apart.
				for (int row = 0, y = viewport.y + halfRowStep; row < 3; ++row, y += rowStep) {
				// initial:
					int x = viewport.x + scrollPos + halfRowStep;
					// for each column (visibleColumns):
					for (int col = 0; col < visibleColumns; ++col) {
						if (grid [ index] != 0) {
							// Grid values are 1-based kinds, so kind k uses iconIndexes[k - 1].
							Anim.drawFrame (graphics, sheet, iconIndexes [ grid [ index] - 1], x - halfCellW, y - (cellH / 2));
						}
						++ index;
						x += columnStep;
					}
				}
				Anim.resetClip();
				// LIVES:
				for (int i = 0, x = livesX; i < livesLeft; ++i, x += frames [ 37].width) {
					Anim.drawFrame (graphics, sheet, 37, x, livesY);
				}
				// TARGET SLOTS:
				int sprite, xTemp = rowX;
				for (int i = 0; i < kinds.length; ++i) {
					// A full goal uses frame 82 instead of the empty slot frame 23.
					sprite = counts [ i] == targets [ i] ? 82 : 23;
					Anim.drawFrame (graphics, sheet, sprite, xTemp, rowY);
					Anim.drawFrame (graphics, sheet, iconFrames [ kinds [ i] - 1], xTemp + ((slotW - iconW) / 2), rowY + ((slotH - iconH - slotPad) / 2));
					String string = "" + counts [ i] + "/" + targets [ i];
					int textWidth = Anim.textWidth (string, 0);
					// The count text is centered in the bottom band of the slot, slotPad high.
					Anim.drawText (graphics, xTemp + (slotW - textWidth) / 2, rowY + slotH - slotPad + (slotPad - Anim.fontHeights [ 0]) / 2, string, 0);
					xTemp += frames [ 23].width + frames [ 36].height;
				}
				// flashTime, set on each catch, is passed to the catcher animation.
				Anim.drawAnimation (graphics, "xv", "dop_anim.anm2", viewport.x + catcherWidth, viewport.y + scrollY, now, flashTime, false);
				graphics.setColor (0);
				if (cursorMoving) {
					// flight frame by the progress of the flight:
					int frameId = Anim.percentOf (2, Anim.toPercent (cursorStartY - cursorY, cursorStartY - cursorTargetY));
					int x = cursorX;
					int y = cursorY;
					// An exception here only skips drawing the flying item for this frame.
					try {
						x -= hitBoxes [ frameId * 2 + 0];
						y -= hitBoxes [ frameId * 2 + 1];
						Anim.drawFrame (graphics, sheet, frameIndexes [ 3 * (pickedKind - 1) + frameId], x, y);
					} catch (Exception ex) {
					}
				}
				
			}
			break;
		}
		// The final argument is true only while in play.
		GameCanvas.drawTimer (graphics, gameStartTime, 1000 * timeLimit, states [ 0] == 4);
		switch (states [ 0]) {
		case 1:
			dialogShown = GameCanvas.drawDialog (graphics, 132 / 2, 176 / 2, now);
			break;
		case 2:
			// Each goal is an icon plus a " :target" text, with half a cell between goals; the
			// group is centered at x 66, and dialogY is the middle of the dialog text area.
			int dialogY = 0;
			dialogShown = GameCanvas.drawDialog (graphics, 132 / 2, 176 / 2, now);
			if (dialogShown) {
				int totalWidth = 0;
				String [] texts = new String [ kinds.length];
				int[] textWidths = new int [ texts.length];
				for (int i = 0; i < kinds.length; ++i) {
					totalWidth += cellW;
					texts [ i] = " :" + targets [ i];
					textWidths [ i] = Anim.textWidth (texts [ i], 1);
					totalWidth += textWidths [ i];
					if (i != kinds.length - 1)
						totalWidth += halfCellW;
				}
				int x0 = (132 / 2) - (totalWidth >> 1);
				dialogY = (176 / 2) - GameCanvas.dialogHeight / 2 + GameCanvas.dialogTextTop + (GameCanvas.dialogTextBottom - GameCanvas.dialogTextTop) / 2;
				for (int i = 0, x = x0; i < kinds.length; ++i) {
					Anim.drawFrame (graphics, sheet, iconIndexes [ kinds [ i] - 1], x, dialogY - halfCellH);
					x += cellW;
					Anim.drawText (graphics, x, dialogY - Anim.fontHeights [ 1] / 2, texts [ i], 1);
					x += textWidths [ i];
					if (i < kinds.length - 1) {
						x += halfCellW;
					}
				}
			}
			break;
		case 5:
			dialogShown = GameCanvas.drawDialog (graphics, 132 / 2, 176 / 2, now);
			break;
		}
 		return false;
	}

	static void onKey (int key)
	{
		switch (states [ 0]) {
		case 1:
			switch (key) {
			case -202:
			case Canvas.KEY_NUM5:
				// Confirm, by -202 or 5, is ignored until the dialog reports it is ready.
				if (GameCanvas.dialogReady)
					changeState (0, 2);
				break;
			case Canvas.KEY_NUM2:
				GameCanvas.scrollDialog (-1);
				break;
			case Canvas.KEY_NUM8:
				GameCanvas.scrollDialog (1);
				break;
			}
			break;
		case 2:
			switch (key) {
			case -202:
			case Canvas.KEY_NUM5:
				if (GameCanvas.dialogReady)
					changeState (0, 3);
				break;
			case Canvas.KEY_NUM2:
				GameCanvas.scrollDialog (-1);
				break;
			case Canvas.KEY_NUM8:
				GameCanvas.scrollDialog (1);
				break;
			}
			break;
		case 3:
			switch (key) {
			case -202:
			case Canvas.KEY_NUM5:
				changeState (0, 4);
				break;
			}
			break;
		case 4:
			// Keys are ignored once play has stopped but before the state changes.
			if (!playing) break;
			switch (key) {
				case -202:
					canvas.menu = new Menu(canvas);
					canvas.menu.open ((byte) 7);
					break;
				// move the catcher one row up:
				case Canvas.KEY_NUM2:
					// Moves only when the catcher is at rest and not in the top row; for example
					// with rowStep 20, scrollY 30 is row 1, so the target is 10.
					if (scrollTarget == scrollY
						&& scrollY > halfRowStep)
					{
						scrollFrom = scrollY;
						scrollTarget = (scrollY / rowStep - 1) * rowStep + halfRowStep;
						scrollStartTime = now;
					}
					break;
				// move the catcher one row down:
				case Canvas.KEY_NUM8:
					// 3 * rowStep - halfRowStep is the bottom row's center, so the catcher never
					// leaves the three rows.
					if (scrollTarget == scrollY
						&& scrollY < 3 * rowStep - halfRowStep)
					{
						scrollFrom = scrollY;
						scrollTarget = (scrollY / rowStep + 1) * rowStep + halfRowStep;
						scrollStartTime = now;
					}
					break;
			}
			break;
			case 5:
				switch (key) {
				case -202:
				case Canvas.KEY_NUM5:
					if (!GameCanvas.dialogReady)
						break;
					// A lost level goes back to the goals dialog on retry, which reloads the
					// level; otherwise, or after a win, the game exits.
					if (!levelComplete) {
						if (GameCanvas.retrySelected) {
							changeState (0, 2);
						} else {
							changeState (0, 6);
						}
					} else {
						changeState (0, 6);
					}
				break;
				case Canvas.KEY_NUM8:
				case Canvas.KEY_NUM2:
					// With only two choices, either key just flips the selection.
					GameCanvas.retrySelected = !GameCanvas.retrySelected;
					break;
				}
				break;
			}
		}
	}
