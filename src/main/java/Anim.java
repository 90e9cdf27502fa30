import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Shared helpers, all static: the text table and the two fonts, integer maths, images and sprite
 * sheets, animations and movies, and the options record.
 */
final class Anim
{
	static int
		[] fontHeights;
	static private Font
		[] fonts;
	static private String
		[] texts;
	static private Random
		generator = new Random();
	// archive -> (image -> Frame []) and archive + "/" + image -> SpriteSheet:
	static private Hashtable
		archives = new Hashtable(),
		sheets = new Hashtable(),
	// animation file -> (name -> { archive, image, int [] frames }):
		animations = new Hashtable(),
	// the movies taken out of the open movie file:
		movies = new Hashtable(),
	// file + "/" + name, or "/" + movie name -> start time:
		startTimes = new Hashtable();
	static private Hashtable
		movieFile;
	// clip set by setClip, used by drawFrame:
	static private int
		clipX,
		clipY,
		clipW,
		clipH;
	static private DataInputStream
		recordIn;
	static private ByteArrayOutputStream
		recordBytes;
	static private DataOutputStream
		recordOut;

	static void init (MIDlet midlet)
	{
		SummerHot.display = Display.getDisplay (midlet);
		fonts = new Font [2];
		fonts [ 0] = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fonts [ 1] = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		fontHeights = new int [2];
		fontHeights [ 0] = fonts [ 0].getHeight();
		fontHeights [ 1] = fonts [ 1].getHeight();
		// one string a line, line N is text id N:
		Vector lines = new Vector();
		String s = readText ("text.txt");
		int from = 0;
		// Only '\n' splits, so a '\r' before it stays part of the line.
		for (int i = s.indexOf ('\n'); i >= 0; from = i + 1, i = s.indexOf ('\n', from))
			lines.addElement (s.substring (from, i));
		// The text after the last '\n' is always added, so a file ending in '\n' gives one more,
		// empty, text.
		lines.addElement (s.substring (from));
		texts = new String [ lines.size()];
		lines.copyInto (texts);
		resetClip();
	}

	static String text (int id)
	{
		// An id outside the table draws as nothing.
		return id >= 0 && id < texts.length ? texts [ id] : "";
	}

	static int textWidth (String s, int font)
	{
		return fonts [ font].stringWidth (s);
	}

	static void drawText (Graphics g, int x, int y, String s, int font)
	{
		g.setFont (fonts [ font]);
		g.setColor (0xffffff);
		g.drawString (s, x, y, Graphics.LEFT | Graphics.TOP);
	}

// integer maths:
	static int percentOf (int v, int p)
	{
		// Truncates toward zero, e.g. percentOf (7, 50) = 3; v * p must fit in an int.
		return v * p / 100;
	}

	static int toPercent (int a, int b)
	{
		// b must not be 0, or the division throws ArithmeticException.
		return a * 100 / b;
	}

	/**
	 * 0 to n - 1; 0 when n is not above 0, as a shrinking spacing can reach 0.
	 */
	static int random (int n)
	{
		// Random.nextInt throws for n of 0 or below, hence the guard.
		return n > 0 ? generator.nextInt (n) : 0;
	}

	/**
	 * mid give or take percent of it, both ends included: dir 1 only above, -1 only below, 0
	 * either side.
	 */
	static int jitter (int mid, int percent, int dir)
	{
		// Example: mid 200, percent 10 gives d = 20, so dir 0 gives 180 to 220, dir 1 gives 200 to
		// 220 and dir -1 gives 180 to 200.
		int d = percentOf (mid, percent);
		if (dir > 0)
			return mid + random (d + 1);
		if (dir < 0)
			return mid - random (d + 1);
		return mid - d + random (2 * d + 1);
	}

	/**
	 * Moves from 'from' to 'to' in 'steps' equal steps, and is exactly 'to' once elapsed reaches
	 * duration.
	 */
	static int tween (int from, int to, int duration, long elapsed, int steps)
	{
		// Checked before dividing, so a duration of 0 returns 'to' and never divides by it.
		if (elapsed >= duration)
			return to;
		if (elapsed < 0)
			return from;
		// Moves in jumps, not smoothly: 0 to 100 over 1000 ms in 4 steps is 50 at both 500 and 749
		// ms, and 75 at 750 ms.
		return from + (int) ((to - from) * (elapsed * steps / duration) / steps);
	}

	// cosine of deg degrees times 1000:
	static int curve (int deg)
	{
		// Truncates toward zero: curve (0) = 1000, curve (60) = 500, curve (90) = 0.
		return (int) (Math.cos (Math.toRadians (deg)) * 1000);
	}

	static int root (int n)
	{
		// For n of 0 or more: the largest r with r * r <= n, e.g. root (10) = 3; the loop lowers
		// the double square root where it rounds up.
		int r = (int) Math.sqrt (n);
		while (r * r > n)
			--r;
		return r;
	}

	static boolean intersects (Frame a, Frame b)
	{
		// Strict comparisons: rectangles that only share an edge do not intersect, and one of
		// width or height 0 meets nothing.
		return a.x < b.x + b.width && b.x < a.x + a.width
			&& a.y < b.y + b.height && b.y < a.y + a.height;
	}

// images and sheets:
	static Image createImage (int width, int height)
	{
		return Image.createImage (width, height);
	}

	static Image loadImage (String name)
	{
		try {
			// A leading '/' is added when missing, so "ui.png" and "/ui.png" load the same image.
			return Image.createImage (name.startsWith ("/") ? name : "/" + name);
		} catch (IOException ex) {
			ex.printStackTrace();
			// Callers get null on a failed load, and addSheet stores it as it is.
			return null;
		}
	}

	/**
	 * Reads the frame tables of an archive: for each image 'name frameCount listed', then listed
	 * records 'index x y w h'. Frames not listed are empty.
	 */
	static void openArchive (String name)
	{
		String [] t = tokens (name);
		Hashtable images = new Hashtable();
		for (int i = 0; i < t.length; ) {
			String image = t [ i++];
			// Example: "ui.png 3 1 2 0 0 16 16" gives frames 0 and 1 empty and frame 2 at 0, 0, 16
			// by 16.
			Frame [] frames = new Frame [ Integer.parseInt (t [ i++])];
			for (int j = 0; j < frames.length; ++j)
				frames [ j] = new Frame (0, 0, 0, 0);
			// Each listed record takes five tokens; the index must be below frameCount.
			for (int n = Integer.parseInt (t [ i++]); n > 0; --n, i += 5)
				frames [ Integer.parseInt (t [ i])] = new Frame (Integer.parseInt (t [ i + 1]), Integer.parseInt (t [ i + 2]), Integer.parseInt (t [ i + 3]), Integer.parseInt (t [ i + 4]));
			images.put (image, frames);
		}
		archives.put (name, images);
	}

	static void addSheet (String archive, String image, Image img)
	{
		// openArchive must have run for archive, and the image must be listed in it.
		Frame [] frames = (Frame []) ((Hashtable) archives.get (archive)).get (image);
		sheets.put (archive + "/" + image, new SpriteSheet (img, frames));
	}

	static SpriteSheet getSheet (String archive, String image)
	{
		return (SpriteSheet) sheets.get (archive + "/" + image);
	}

	static void closeArchive (String name)
	{
		archives.remove (name);
		for (Enumeration e = sheets.keys(); e.hasMoreElements(); ) {
			String key = (String) e.nextElement();
			// The "/" keeps closing "ui" from removing the sheets of "ui.obj".
			if (key.startsWith (name + "/"))
				sheets.remove (key);
		}
	}

	static void setClip (int x, int y, int w, int h)
	{
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
	}

	static void resetClip()
	{
		// Wide enough that nothing on the 132 by 176 screen is cut.
		setClip (-1000, -1000, 3000, 3000);
	}

	// frame i with its top-left at x, y, within the clip of setClip:
	static void drawFrame (Graphics g, SpriteSheet sheet, int i, int x, int y)
	{
		drawFrameClipped (g, sheet, i, x, y, clipX, clipY, clipW, clipH);
	}

	static void drawFrameClipped (Graphics g, SpriteSheet sheet, int i, int x, int y, int cx, int cy, int cw, int ch)
	{
		Frame f = sheet.frames [ i];
		// Frames an archive does not list are 0 by 0 and draw nothing.
		if (f.width == 0 || f.height == 0)
			return;
		// clipRect only narrows the clip, so the caller's clip is saved here and restored after
		// drawing; without that, later drawing would stay cut to cx, cy, cw, ch.
		int gx = g.getClipX(), gy = g.getClipY(), gw = g.getClipWidth(), gh = g.getClipHeight();
		g.clipRect (cx, cy, cw, ch);
		g.drawRegion (sheet.image, f.x, f.y, f.width, f.height, 0, x, y, Graphics.LEFT | Graphics.TOP);
		g.setClip (gx, gy, gw, gh);
	}

// animations and movies: for each 'name archive image frameCount', then per frame
// 'frameIndex dx dy milliseconds'.
	static void loadAnimations (String file)
	{
		animations.put (file, readAnimations (file));
	}

	static void unloadAnimations (String file)
	{
		animations.remove (file);
	}

	static void startAnimation (String name, String file, long time)
	{
		startTimes.put (file + "/" + name, new Long (time));
	}

	/**
	 * A start of -1 means the time given to startAnimation. Returns true while playing; a finished
	 * one-shot keeps its last frame and returns false.
	 */
	static boolean drawAnimation (Graphics g, String name, String file, int x, int y, long now, long start, boolean loop)
	{
		Hashtable table = (Hashtable) animations.get (file);
		return draw (g, table == null ? null : table.get (name), file + "/" + name, x, y, now, start, loop);
	}

	static void loadMovies (String file)
	{
		movieFile = readAnimations (file);
	}

	static void loadMovie (String name)
	{
		// loadMovies must run first; a name missing from the file makes put throw
		// NullPointerException, as Hashtable takes no null value.
		movies.put (name, movieFile.get (name));
	}

	static void startMovie (String name, long time)
	{
		startTimes.put ("/" + name, new Long (time));
	}

	static boolean drawMovie (Graphics g, String name, int x, int y, long now, long start, boolean loop)
	{
		return draw (g, movies.get (name), "/" + name, x, y, now, start, loop);
	}

	static void unloadMovies()
	{
		movies.clear();
		movieFile = null;
	}

	private static Hashtable readAnimations (String file)
	{
		String [] t = tokens (file);
		Hashtable table = new Hashtable();
		for (int i = 0; i < t.length; ) {
			Object [] a = new Object [3];
			String name = t [ i++];
			a [ 0] = t [ i++];
			a [ 1] = t [ i++];
			// Four ints per frame: frame index, dx, dy, milliseconds.
			int [] frames = new int [ 4 * Integer.parseInt (t [ i++])];
			for (int j = 0; j < frames.length; ++j)
				frames [ j] = Integer.parseInt (t [ i++]);
			a [ 2] = frames;
			table.put (name, a);
		}
		return table;
	}

	private static boolean draw (Graphics g, Object animation, String key, int x, int y, long now, long start, boolean loop)
	{
		if (animation == null)
			return false;
		Object [] a = (Object []) animation;
		int [] frames = (int []) a [ 2];
		// With no start stored under key, the animation counts from time 0.
		if (start == -1) {
			Long s = (Long) startTimes.get (key);
			start = s == null ? 0 : s.longValue();
		}
		long total = 0;
		for (int i = 3; i < frames.length; i += 4)
			total += frames [ i];
		// A time before the start shows the first frame.
		long t = Math.max (0, now - start);
		boolean playing = true;
		if (loop) {
			// The max keeps an animation whose frames last 0 ms from dividing by 0.
			t %= Math.max (total, 1);
		} else if (t >= total) {
			// Example: frames of 100 and 100 ms, t 250 becomes 199, so the second frame is held.
			t = total - 1;
			playing = false;
		}
		int i = 0;
		// Stops at the last record even when t is left over, so i never passes the end: frames of
		// 100 and 50 ms at t = 120 give the second frame.
		while (i < frames.length - 4 && t >= frames [ i + 3]) {
			t -= frames [ i + 3];
			i += 4;
		}
		SpriteSheet sheet = getSheet ((String) a [ 0], (String) a [ 1]);
		if (sheet != null)
			drawFrame (g, sheet, frames [ i], x + frames [ i + 1], y + frames [ i + 2]);
		return playing;
	}

// resources:
	private static String readText (String name)
	{
		try {
			InputStream in = Anim.class.getResourceAsStream ("/" + name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte [] buffer = new byte [1024];
			// Reads until read returns -1, or 0.
			for (int n = in.read (buffer); n > 0; n = in.read (buffer))
				out.write (buffer, 0, n);
			in.close();
			return new String (out.toByteArray(), "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
			return "";
		}
	}

	// the white-space separated tokens of a resource file:
	private static String [] tokens (String name)
	{
		String s = readText (name);
		Vector v = new Vector();
		int from = -1;
		for (int i = 0; i <= s.length(); ++i) {
			// Every char up to ' ' separates, tabs and line ends included; i == length closes the
			// last token.
			boolean space = i == s.length() || s.charAt (i) <= ' ';
			if (space && from >= 0) {
				v.addElement (s.substring (from, i));
				from = -1;
			} else if (!space && from < 0) {
				from = i;
			}
		}
		String [] t = new String [ v.size()];
		v.copyInto (t);
		return t;
	}

// the record store: one record of bytes, read and written field by field.
	/**
	 * Opens record id of store name for reading; false when it is missing.
	 */
	static boolean openRecord (String name, int id)
	{
		try {
			// false: a missing store is not created, and its exception gives false.
			RecordStore store = RecordStore.openRecordStore (name, false);
			byte [] b = store.getRecord (id);
			store.closeRecordStore();
			recordIn = new DataInputStream (new ByteArrayInputStream (b));
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	static byte readByte()
		throws IOException
	{
		return recordIn.readByte();
	}

	static boolean readBoolean()
		throws IOException
	{
		return recordIn.readBoolean();
	}

	static int readInt()
		throws IOException
	{
		return recordIn.readInt();
	}

	static void closeRecord()
	{
		// Reads after this throw NullPointerException until openRecord succeeds again.
		recordIn = null;
	}

	static void beginRecord()
	{
		recordBytes = new ByteArrayOutputStream();
		recordOut = new DataOutputStream (recordBytes);
	}

	static void writeByte (int v)
		throws IOException
	{
		recordOut.writeByte (v);
	}

	static void writeBoolean (boolean v)
		throws IOException
	{
		recordOut.writeBoolean (v);
	}

	static void writeInt (int v)
		throws IOException
	{
		recordOut.writeInt (v);
	}

	/**
	 * Writes what was written since beginRecord as record id of store name.
	 */
	static void saveRecord (String name, int id)
	{
		try {
			RecordStore store = RecordStore.openRecordStore (name, true);
			byte [] b = recordBytes.toByteArray();
			// getNextRecordID is above every id issued so far; an issued id is overwritten,
			// otherwise the record is added and gets the next id, which equals id only when id is
			// that next id (1 in a new store).
			if (store.getNextRecordID() > id)
				store.setRecord (id, b, 0, b.length);
			else
				store.addRecord (b, 0, b.length);
			store.closeRecordStore();
		} catch (Exception ex) {
			// A failed save is only printed; the options stay as they were in the store.
			ex.printStackTrace();
		}
	}
}
