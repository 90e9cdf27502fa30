/**
 * Shares one layout constant, carScreenY, computed by Anim.percentOf from 176 and 60.
 */
public interface Layout {
	int		carScreenY			= Anim.percentOf (176, 60);
}
