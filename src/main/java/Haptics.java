/**
 * Short vibrations for game events. They go through SummerHot.vibrate, so the vibration setting
 * holds.
 */
final class Haptics
{
	/**
	 * The effect number sets the length: 40 ms for each step.
	 */
	static void play (int effect)
	{
		// Example: effect 3 vibrates for 120 ms.
		SummerHot.vibrate (effect * 40);
	}
}
