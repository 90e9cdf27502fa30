import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The road game (RoadGame) as GameCanvas runs it, from the main menu, with the test's own times
 * and keys. Traffic and passengers are placed through reflection.
 */
public class RoadTest
{
	@Before
	public void start()
		throws Exception
	{
		Emulator.start();
	}

	static int get (String name)
		throws Exception
	{
		return ((Integer) Emulator.get (RoadGame.class, name)).intValue();
	}

	static int state()
		throws Exception
	{
		return Emulator.state (RoadGame.class, 0);
	}

	// from the level menu's entry 'line' to play with no traffic near, through the rules, the
	// goal and the intro:
	static void play (int line)
		throws Exception
	{
		Emulator.chooseLevel (1, line);
		assertEquals (1, state());
		Emulator.steps (10, 30);
		Emulator.press (53);
		// the second rules page shows the viz_big animation:
		assertEquals (2, Emulator.state (RoadGame.class, 1));
		Emulator.press (53);
		assertEquals (2, state());
		Emulator.steps (10, 30);
		Emulator.press (53);
		assertEquals (3, state());
		Emulator.steps (60, 30);
		assertEquals (4, state());
		int [] traffic = (int []) Emulator.get (RoadGame.class, "traffic");
		// Each car takes 4 ints, and moving its entries 1 and 2 to -100000 puts it far away, so no
		// crash can change the score.
		for (int i = 0; i < traffic.length; i += 4)
			traffic [ i + 1] = traffic [ i + 2] = -100000;
		Emulator.step (30);
	}

	// puts the next waiting passenger on the left beside the car and presses 5:
	static void pickUp()
		throws Exception
	{
		int [] waiting = (int []) Emulator.get (RoadGame.class, "obstaclesA");
		int i = 0;
		// Passengers take 3 ints each; those whose entry 1 is 1 are skipped.
		while (waiting [ i + 1] == 1)
			i += 3;
		// At scrollY the passenger is level with the car.
		waiting [ i] = get ("scrollY");
		Emulator.press (53);
		Emulator.step (30);
	}

	// 4 changes to the left lane:
	static void toLeftLane()
		throws Exception
	{
		Emulator.press (52);
		Emulator.steps (80, 30);
		// Lane index is (carX - laneX0) / laneWidth; 0 is the left lane.
		assertEquals (0, (get ("carX") - get ("laneX0")) / get ("laneWidth"));
	}

	@Test
	public void aLevelIsPlayedFromTheMenuToItsResult()
		throws Exception
	{
		// Reset so the last two assertions prove the result was stored:
		GameCanvas.unlocked [ 1] = false;
		GameCanvas.scores [ 1] [ 0] = 0;
		play (0);
		toLeftLane();
		// level 1 wants 4 passengers, 45 points each:
		for (int i = 0; i < 4; ++i)
			pickUp();
		assertEquals (5, state());
		assertEquals (Boolean.TRUE, Emulator.get (RoadGame.class, "completed"));
		assertEquals (180, get ("score"));
		Emulator.steps (10, 30);
		Emulator.press (53);
		Emulator.steps (15, 30);
		assertNotNull (Emulator.engine.menu);
		assertNull (Emulator.get (RoadGame.class, "states"));
		assertEquals (180, GameCanvas.scores [ 1] [ 0]);
		assertTrue (GameCanvas.unlocked [ 1]);
	}

	// the screen as the game draws it now:
	static int [] screen()
	{
		Image image = Image.createImage (132, 176);
		Emulator.engine.paint (image.getGraphics());
		int [] rgb = new int [ 132 * 176];
		image.getRGB (rgb, 0, 132, 0, 0, 132, 176);
		return rgb;
	}

	@Test
	public void theRoadsideAndTheRoadAreDrawnWholeAsTheyScroll()
		throws Exception
	{
		play (0);
		int [] waiting = (int []) Emulator.get (RoadGame.class, "obstaclesA");
		for (int i = 0; i < waiting.length; i += 3)
			waiting [ i] = -100000;
		// the first roadside item on the left, drawn and then taken away:
		int [] left = (int []) Emulator.get (RoadGame.class, "gridA");
		// The item's screen row is scrollY + carScreenY - left[1], and the pixel is one row below
		// and one column right, 132 per row.
		int at = (get ("scrollY") + Layout.carScreenY - left [ 1] + 1) * 132 + 1;
		int drawn = screen() [ at];
		int kind = left [ 0];
		left [ 0] = 0;
		// Taking the item away must change that pixel, so it was drawn there:
		assertTrue (drawn != screen() [ at]);
		left [ 0] = kind;
		// the 30-high road tiles, one step before they wrap at 180, still reach the top:
		Emulator.set (RoadGame.class, "scrollY", new Integer (180 * 2 - 1 - Layout.carScreenY));
		int [] rgb = screen();
		int x = get ("laneX0") + 3;
		// Row 10 and row 0 match, so no gap is left at the top.
		assertEquals (rgb [ 10 * 132 + x], rgb [ x]);
		Emulator.engine.quitGame();
	}

	@Test
	public void aCrashCostsPointsAndAShareOfTheFinalScore()
		throws Exception
	{
		play (0);
		// a car just ahead in the car's own lane, the middle one:
		int [] traffic = (int []) Emulator.get (RoadGame.class, "traffic");
		int [] laneSpeed = (int []) Emulator.get (RoadGame.class, "laneSpeed");
		long [] stateTimes = (long []) Emulator.get (RoadGame.class, "stateTimes");
		// This is the last car of the second third of the array; with 48 ints, 48 / 3 * 2 - 4 =
		// 28.
		int i = traffic.length / 3 * 2 - 4;
		// This subtracts the lane's travel over the next 30 ms step, so after it the car sits
		// traffic[i+3] + 4 ahead of scrollY.
		traffic [ i + 1] = get ("scrollY") + traffic [ i + 3] + 4 - (int) ((Emulator.time + 30 - stateTimes [ 0]) * laneSpeed [ 1] / 1000);
		Emulator.step (30);
		assertEquals (5, get ("moveType"));
		assertEquals (-22, get ("score"));
		assertEquals (1, get ("penalty"));
		traffic [ i + 1] = traffic [ i + 2] = -100000;
		Emulator.steps (40, 30);
		toLeftLane();
		for (int n = 0; n < 4; ++n)
			pickUp();
		// 4 * 45 - 22, less 3% for the crash:
		assertEquals (5, state());
		// Integer division gives 15326 / 100 = 153.
		assertEquals (158 * 97 / 100, get ("score"));
		Emulator.engine.quitGame();
	}

	@Test
	public void aPassengerIsPickedUpOnlyBesideTheCarInAnOuterLane()
		throws Exception
	{
		play (0);
		int [] waiting = (int []) Emulator.get (RoadGame.class, "obstaclesA");
		// in the middle lane:
		waiting [ 0] = get ("scrollY");
		Emulator.press (53);
		assertEquals (0, get ("collected"));
		toLeftLane();
		// ahead of the car by more than half its height:
		waiting [ 0] = get ("scrollY") + 11;
		Emulator.press (53);
		assertEquals (0, get ("collected"));
		waiting [ 0] = get ("scrollY");
		Emulator.press (53);
		Emulator.press (53);
		assertEquals (1, get ("collected"));
		assertEquals (45, get ("score"));
		// the time runs out: the failure dialog, where 5 retries from the goal dialog
		Emulator.steps (1500, 30);
		assertEquals (5, state());
		assertEquals (Boolean.FALSE, Emulator.get (RoadGame.class, "completed"));
		// A failed level scores 0.
		assertEquals (0, get ("score"));
		Emulator.steps (10, 30);
		Emulator.press (53);
		assertEquals (2, state());
		Emulator.engine.quitGame();
	}
}
