import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class SummerHotTest
{
	@Before
	public void start()
		throws Exception
	{
		Emulator.start();
	}

	@Test
	public void startShowsTheMainMenuFullScreen()
		throws Exception
	{
		assertSame (SummerHot.engine, Emulator.startScreen);
		assertNotNull (Emulator.startMenu);
		// its first entry is the conveyor game, which leads to that game's level menu:
		SummerHot.state = -1;
		Emulator.startMenu.open ((byte) 0);
		Emulator.press (53);
		assertEquals (0, SummerHot.state);
		assertSame (Emulator.startMenu, Emulator.engine.menu);
	}

	@Test
	public void vibrationOffAndScoresSurviveARestart()
	{
		SummerHot.vibrateEnabled = 1;
		GameCanvas.scores [ 1] [ 2] = 345;
		GameCanvas.unlocked [ 3] = true;
		// main menu: conveyor, road, vibration, exit
		new Menu (Emulator.engine).open ((byte) 0);
		// This presses 5 (53) on entry 2, vibration.
		Emulator.keys (2, 53);
		assertEquals (0, SummerHot.vibrateEnabled);
		// a restart reads the options record again:
		GameCanvas.scores [ 1] [ 2] = 0;
		GameCanvas.unlocked [ 3] = false;
		assertTrue (SummerHot.loadOptions());
		assertEquals (0, SummerHot.vibrateEnabled);
		assertEquals (345, GameCanvas.scores [ 1] [ 2]);
		assertTrue (GameCanvas.unlocked [ 3]);
		// Level 0 is open after loading.
		assertTrue (GameCanvas.unlocked [ 0]);
	}
}
