import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The conveyor game (GameScene) as GameCanvas runs it, from the main menu, with the test's own
 * times and keys. The belt's cells are set through reflection, so that the catcher meets the
 * items a rule needs.
 */
public class ConveyorTest
{
	@Before
	public void start()
		throws Exception
	{
		// Starts once per run; all tests share the static game state, so each sets the levels and
		// scores it depends on.
		Emulator.start();
	}

	static int state()
		throws Exception
	{
		return Emulator.state (GameScene.class, 0);
	}

	static int bonus()
		throws Exception
	{
		return ((Integer) Emulator.get (GameScene.class, "bonus")).intValue();
	}

	// from the level menu's entry 'line' to play, through the rules, the goals and the intro:
	static void play (int line)
		throws Exception
	{
		Emulator.chooseLevel (0, line);
		assertEquals (1, state());
		Emulator.steps (10, 30);
		Emulator.press (56);
		Emulator.press (53);
		assertEquals (2, state());
		Emulator.steps (10, 30);
		// the left soft key goes on too:
		Emulator.press (-6);
		assertEquals (3, state());
		Emulator.steps (60, 30);
		assertEquals (4, state());
	}

	/**
	 * Fills row 'row' of the belt with 'kind' behind its first cell, and clears the other rows,
	 * until the catcher has taken 'catches' items or play ends; then clears the belt.
	 */
	static void feed (int row, int kind, int catches)
		throws Exception
	{
		byte [] grid = (byte []) Emulator.get (GameScene.class, "grid");
		int columns = grid.length / 3;
		// At most 3000 frames, and only while state 4 lasts, so a test cannot loop forever.
		for (int f = 0; catches > 0 && f < 3000 && state() == 4; ++f) {
			for (int i = 0; i < grid.length; ++i)
				if (i % columns != 0 || i / columns != row)
					grid [ i] = (byte) (i / columns == row ? kind : 0);
			// A catch is seen as flashTime changing; equals compares the boxed values.
			Object taken = Emulator.get (GameScene.class, "flashTime");
			Emulator.step (30);
			if (!taken.equals (Emulator.get (GameScene.class, "flashTime")))
				--catches;
		}
		for (int i = 0; i < grid.length; ++i)
			grid [ i] = 0;
	}

	@Test
	public void aLevelIsPlayedFromTheMenuToItsResult()
		throws Exception
	{
		// Level 1 starts locked, to show that winning level 0 unlocks it.
		GameCanvas.unlocked [ 1] = false;
		GameCanvas.scores [ 0] [ 0] = 0;
		play (0);
		// 8 moves the catcher down to the middle row, which then gets the wanted items:
		Emulator.press (56);
		Emulator.steps (10, 30);
		feed (1, GameScene.kinds [ 0], GameScene.targets [ 0]);
		Emulator.steps (40, 30);
		assertEquals (5, state());
		assertEquals (GameScene.targets [ 0], GameScene.counts [ 0]);
		// 20 for each wanted item, and more for the time left:
		int score = bonus();
		// Above 20 per item, as the time left adds to it.
		assertTrue (score > 20 * GameScene.targets [ 0]);
		Emulator.steps (10, 30);
		Emulator.press (53);
		Emulator.steps (15, 30);
		// the game is over and its level menu is back:
		assertNotNull (Emulator.engine.menu);
		// states is null once the game has released itself.
		assertNull (Emulator.get (GameScene.class, "states"));
		assertEquals (score, GameCanvas.scores [ 0] [ 0]);
		assertTrue (GameCanvas.unlocked [ 1]);
	}

	@Test
	public void aLevelIsWonOnlyWhenEveryCountIsFull()
		throws Exception
	{
		// level 3 wants two kinds:
		GameCanvas.unlocked [ 1] = true;
		GameCanvas.unlocked [ 2] = true;
		play (2);
		assertEquals (2, GameCanvas.currentLevel);
		// Two more than the target, to show the count stops there.
		feed (0, GameScene.kinds [ 0], GameScene.targets [ 0] + 2);
		Emulator.steps (40, 30);
		assertEquals (4, state());
		// the first count is full and stays at its target:
		assertEquals (GameScene.targets [ 0], GameScene.counts [ 0]);
		assertTrue (GameScene.counts [ 1] < GameScene.targets [ 1]);
		feed (0, GameScene.kinds [ 1], GameScene.targets [ 1]);
		Emulator.steps (40, 30);
		assertEquals (5, state());
		assertEquals (GameScene.targets [ 1], GameScene.counts [ 1]);
		assertEquals (Boolean.TRUE, Emulator.get (GameScene.class, "levelComplete"));
		Emulator.engine.quitGame();
	}

	@Test
	public void wrongItemsCostLivesAndBonusAndTheThirdEndsPlay()
		throws Exception
	{
		play (0);
		feed (0, GameScene.kinds [ 0], 1);
		assertEquals (20, bonus());
		// a wrong item takes 10 off the bonus and, once it lands, one life:
		feed (0, GameScene.extraKinds [ 0], 1);
		assertEquals (10, bonus());
		Emulator.steps (40, 30);
		assertEquals (new Integer (2), Emulator.get (GameScene.class, "livesLeft"));
		feed (0, GameScene.extraKinds [ 0], 2);
		Emulator.steps (40, 30);
		assertEquals (5, state());
		assertEquals (0, bonus());
		// the failure dialog: 8 and 2 choose between retry and quit, 5 retries:
		Emulator.steps (10, 30);
		assertTrue (GameCanvas.retrySelected);
		Emulator.press (56);
		assertFalse (GameCanvas.retrySelected);
		// 50 is key 2, which moves the choice back to retry.
		Emulator.press (50);
		Emulator.press (53);
		assertEquals (2, state());
		assertEquals (0, GameScene.counts [ 0]);
		Emulator.engine.quitGame();
		assertEquals (-1, SummerHot.state);
	}
}
