/**
 * Groups game constants, inheriting carScreenY from Layout and declaring none of its own.
 */
interface GameConstants
	extends Layout
{
}
