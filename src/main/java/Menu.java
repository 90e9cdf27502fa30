import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The menus: 0 main menu, 1 the levels of the chosen game, 7 the pause menu. Keys 2 and 8 move,
 * 5 selects. An open menu is the canvas's menu; closing sets that to null.
 */
final class Menu
{
	private GameCanvas
				canvas;
	private byte
				id;
	private String
				[] labels;
	// what each line does: a game, a level, or an action:
	private int
				[] values;
	private int
				selected;

	Menu (GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	void open (byte id)
	{
		this.id = id;
		canvas.menu = this;
		// Seven is the most any menu holds: five levels, the random stage and back.
		labels = new String [7];
		values = new int [7];
		int n = 0;
		switch (id) {
		case 0:
			// the two games, vibration, exit:
			labels [ n] = Anim.text (5);
			values [ n++] = 0;
			labels [ n] = Anim.text (6);
			values [ n++] = 1;
			labels [ n] = Anim.text (SummerHot.vibrateEnabled == 1 ? 7 : 8);
			values [ n++] = 2;
			labels [ n] = Anim.text (9);
			values [ n++] = 3;
			break;
		case 1:
			// unlocked levels with their best scores, the random stage, back:
			for (int i = 0; i < 5; ++i)
				if (GameCanvas.unlocked [ i]) {
					labels [ n] = Anim.text (10) + " " + (i + 1) + ": " + GameCanvas.scores [ SummerHot.state] [ i];
					values [ n++] = i;
				}
			labels [ n] = Anim.text (11);
			values [ n++] = 100;
			labels [ n] = Anim.text (12);
			values [ n++] = -1;
			break;
		case 7:
			labels [ n] = Anim.text (13);
			values [ n++] = 0;
			labels [ n] = Anim.text (4);
			values [ n++] = 1;
			break;
		}
		String [] s = new String [ n];
		System.arraycopy (labels, 0, s, 0, n);
		labels = s;
		// The selection stays on the same line when a menu is reopened, as after switching
		// vibration, and is clamped to the new count.
		selected = Math.min (selected, n - 1);
	}

	void keyPressed (int key)
	{
		switch (key) {
		case Canvas.KEY_NUM2:
			// Adding the length keeps the result 0 or more, so 2 on the first line wraps to the
			// last.
			selected = (selected + labels.length - 1) % labels.length;
			break;
		case Canvas.KEY_NUM8:
			selected = (selected + 1) % labels.length;
			break;
		case Canvas.KEY_NUM5:
			select (values [ selected]);
			break;
		}
	}

	private void select (int value)
	{
		switch (id) {
		case 0:
			// Values 0 and 1 are the games and become SummerHot.state.
			if (value < 2) {
				SummerHot.state = (byte) value;
				selected = 0;
				open ((byte) 1);
			} else if (value == 2) {
				SummerHot.vibrateEnabled = (byte) (SummerHot.vibrateEnabled == 1 ? 0 : 1);
				SummerHot.saveOptions();
				open ((byte) 0);
			} else {
				canvas.exit();
			}
			break;
		case 1:
			if (value < 0) {
				SummerHot.state = -1;
				selected = 0;
				open ((byte) 0);
			} else {
				canvas.startGame ((byte) value);
			}
			break;
		case 7:
			// Cleared before quitGame, which opens the main menu and sets canvas.menu again;
			// clearing it after would drop that menu.
			canvas.menu = null;
			if (value == 1)
				canvas.quitGame();
			break;
		}
	}

	void paint (Graphics g)
	{
		int h = Anim.fontHeights [ 1] + 4;
		// Centred on 88, half the screen height.
		int y = 88 - labels.length * h / 2;
		g.setColor (0x203060);
		g.fillRect (6, y - 4, 120, labels.length * h + 8);
		for (int i = 0; i < labels.length; ++i, y += h) {
			if (i == selected) {
				g.setColor (0x4070c0);
				g.fillRect (8, y, 116, h);
			}
			Anim.drawText (g, 66 - Anim.textWidth (labels [ i], 1) / 2, y + 2, labels [ i], 1);
		}
	}
}
