/*
 * Checks kvVector's drawing end to end: each test writes a text picture with show(), opens it in a
 * new 200 by 150 kvVectorViewer and paints the applet into an off-screen image on the event
 * thread, then checks pixel colours and the bounds of non-white pixels. Only one viewer exists at
 * a time, because open() disposes the previous one and tearDown disposes the last. Painting the
 * same viewer again with paint() and comparing the images shows that a picture draws the same
 * whatever state an earlier paint left behind.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

/**
 * Each test writes a picture file under target/pict, opens it with kvVectorViewer and checks the
 * pixels that the applet's paint() draws.
 */
public class kvVectorTest
{
	/**
	 * 24-bit RGB values, compared against rgb(), which masks off alpha.
	 */
	private static final int WHITE = 0xFFFFFF, RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;
	/**
	 * Paragraph and font lines shared by most text blocks, so blocks that should match differ only
	 * in the lines under test.
	 */
	private static final String PARA = "g,0,0,0,0,0,0,0,0,0,100,2";
	private static final String FONT = "c,Dialog,12,0,0,0,0";

	private kvVectorViewer m_Viewer;

	@After
	public void tearDown()
	{
		if(m_Viewer != null)
			m_Viewer.dispose();
	}

	private BufferedImage show(String... csLines) throws Exception
	{
		File dir = new File("target/pict");
		dir.mkdirs();
		// Lines are joined with newlines plus a final one, written as ISO-8859-1, and always
		// overwrite the same pict.vec.
		Files.write(new File(dir, "pict.vec").toPath(), (String.join("\n", csLines) + "\n").getBytes("ISO-8859-1"));
		return open("target/pict/pict.vec");
	}

	private BufferedImage open(String cszPictFile) throws Exception
	{
		if(m_Viewer != null)
			m_Viewer.dispose();
		// The same size as the image paint() draws into, so applet and image coordinates match.
		m_Viewer = new kvVectorViewer(cszPictFile, 200, 150);
		return paint();
	}

	// Paints the open viewer's picture once more, as an expose does.
	private BufferedImage paint() throws Exception
	{
		return paint(false);
	}

	// With bUpdate, paints through update(), as a repaint request does.
	private BufferedImage paint(boolean bUpdate) throws Exception
	{
		// A new TYPE_INT_RGB image starts black, so any white the tests expect must come from the
		// applet's own painting.
		BufferedImage img = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
		// invokeAndWait runs the painting on the AWT event thread and blocks until it ends, so the
		// image is complete when returned.
		EventQueue.invokeAndWait(() ->
		{
			Graphics g = img.getGraphics();
			if(bUpdate)
				m_Viewer.m_Applet.update(g);
			else
				m_Viewer.m_Applet.paint(g);
			g.dispose();
		});
		return img;
	}

	private static void assertSamePixels(BufferedImage a, BufferedImage b)
	{
		// Whole 200 by 150 ARGB arrays with a row stride of 200; any single differing pixel fails.
		assertArrayEquals(a.getRGB(0, 0, 200, 150, null, 0, 200), b.getRGB(0, 0, 200, 150, null, 0, 200));
	}

	private static int rgb(BufferedImage img, int x, int y)
	{
		// Drops the alpha byte so results compare equal to the 0xRRGGBB constants.
		return img.getRGB(x, y) & 0xFFFFFF;
	}

	// The bounds of the pixels in [x0, x1) x [y0, y1) that are not white, or null.
	private static Rectangle ink(BufferedImage img, int x0, int y0, int x1, int y1)
	{
		Rectangle r = null;
		for(int y = y0 ; y < y1 ; y ++)
			for(int x = x0 ; x < x1 ; x ++)
				if(rgb(img, x, y) != WHITE)
				{
					// Rectangle.add grows the box to cover each new pixel; for example, ink at
					// (20,20) and (60,50) gives Rectangle(20, 20, 41, 31).
					if(r == null)
						r = new Rectangle(x, y, 1, 1);
					else
						r.add(new Rectangle(x, y, 1, 1));
				}
		return r;
	}

	private static Rectangle ink(BufferedImage img)
	{
		return ink(img, 0, 0, img.getWidth(), img.getHeight());
	}

	// Red and blue of one pixel, to tell which end of a gradient it leans to.
	private static boolean redder(BufferedImage img, int x, int y)
	{
		int n = rgb(img, x, y);
		// Compares the red byte with the blue byte; for example, 0xC80037 gives 200 > 55, so true.
		return (n >> 16) > (n & 0xFF);
	}

	@Test
	public void showsPictureAndResolvesNames() throws Exception
	{
		BufferedImage img = show("t,-1,-1,-1,255,0,0,0", "r,20,20,40,30");
		assertEquals(RED, rgb(img, 40, 35));
		assertEquals(WHITE, rgb(img, 100, 100));
		// A box of 41 by 31 shows that the red fill covers both its end columns and both its end
		// rows.
		assertEquals(new Rectangle(20, 20, 41, 31), ink(img));

		// The same file reached through a "./" path must draw the same, and a repaint through
		// update() must match it.
		img = open("./target/pict/pict.vec");
		assertEquals(RED, rgb(img, 40, 35));
		assertSamePixels(img, paint(true));
	}

	@Test
	public void missingFileDrawsWhite() throws Exception
	{
		// A file that does not exist leaves the whole image white, without an exception.
		assertNull(ink(open("target/pict/none.vec")));
	}

	@Test
	public void shapesFillXorAndTransparency() throws Exception
	{
		BufferedImage img = show(
				"t,-1,-1,-1,0,0,255,0",
				"d,10,10,40,30,10,10",
				"o,60,10,40,30",
				"p,5",
				"110,10,150,10,150,40,130,50",
				"110,40",
				"t,0,0,0,-1,-1,-1,0",
				"r,10,60,40,30",
				"t,-1,-1,-1,255,0,0,6",
				"r,60,60,40,30",
				"r,80,75,40,30");
		assertEquals(BLUE, rgb(img, 30, 25));
		assertEquals(BLUE, rgb(img, 80, 25));
		assertEquals(WHITE, rgb(img, 61, 11));
		assertEquals(BLUE, rgb(img, 115, 35));			// inside only through the fifth point
		assertEquals(0, rgb(img, 10, 75));
		assertEquals(WHITE, rgb(img, 30, 75));
		assertEquals(GREEN | BLUE, rgb(img, 70, 65));	// red XOR black on white
		assertEquals(WHITE, rgb(img, 90, 85));
		assertEquals(GREEN | BLUE, rgb(img, 110, 100));
		assertSamePixels(img, paint());					// the picture ends in XOR mode
	}

	@Test
	public void gradientFollowsAngle() throws Exception
	{
		BufferedImage img = show(
				"t,-1,-1,-1,255,0,0,0,0,0,255,0,0",
				"r,10,10,60,60",
				"t,-1,-1,-1,255,0,0,0,0,0,255,0,90",
				"r,100,10,60,60",
				"t,-1,-1,-1,255,0,0,0,0,0,255,0,45",
				"r,10,90,40,40",
				"d,60,90,40,40,10,10",
				"o,110,90,40,40",
				"p,4",
				"155,90,195,90,195,130,155,130");
		// With angle 0 the top leans blue and the bottom red; with 90 the left leans blue and the
		// right red.
		assertTrue(!redder(img, 40, 13) && redder(img, 40, 67));
		assertTrue(!redder(img, 103, 40) && redder(img, 157, 40));
		// x takes 10, 60, 110 and 160, sampling near the top-left and bottom-right of each of the
		// four 40-pixel shapes.
		for(int x = 10 ; x < 200 ; x += 50)				// corner to corner, not corner to centre
			assertTrue(redder(img, x + 15, 105) && !redder(img, x + 27, 117));
	}

	@Test
	public void polylineColourPointsAndDashes() throws Exception
	{
		BufferedImage img = show(
				"a,0,0,255,0,1,3",
				"l,6",
				"10,10,50,10,90,10,130,10",
				"130,50,170,50",
				"a,255,0,0,0,2,2",
				"l,2",
				"10,100,190,100");
		assertEquals(BLUE, rgb(img, 160, 50));
		// Ink under 20 pixels wide in the first 20 columns of the line means a dash gap appears
		// there.
		assertTrue(ink(img, 10, 90, 30, 110).width < 20);	// the first gap
		assertNotNull(ink(img, 170, 90, 190, 110));
	}

	@Test
	public void boxedTextWrapsAndAligns() throws Exception
	{
		BufferedImage img = show(
				"s,10,10,80,130,0,0", PARA, FONT, "x", "one two three four five six seven", "e",
				"s,110,10,80,30,0,0", "g,1,0,0,0,0,0,0,0,0,100,2", FONT, "x", "one", "e",
				"s,110,60,80,80,2,0", PARA, FONT, "x", "one", "e");
		Rectangle r = ink(img, 0, 0, 100, 150);
		// Left block: ink stays inside x 10 to 90, and wrapping makes it taller than 30 pixels.
		assertTrue(r.x >= 10 && r.x + r.width <= 91 && r.y >= 10);
		assertTrue(r.height > 30);
		Rectangle rc = ink(img, 100, 0, 200, 50);
		// The one-word row sits further right in its box than the left-aligned text does in its
		// box, by more than 10 pixels.
		assertTrue(rc.x - 110 > r.x - 10 + 10);
		Rectangle rb = ink(img, 100, 55, 200, 150);
		// Bottom-aligned text: ink starts below y 100 and ends by the box's bottom edge at 140.
		assertTrue(rb.y > 100 && rb.y + rb.height <= 141);

		// A taller slice on a later row of a second paragraph keeps that paragraph's own row gap.
		String cszPara2 = String.join("\n", PARA, FONT, "x", "second para wraps", "c,Dialog,24,0,0,0,0", "x", "Big", "e");
		img = show("s,5,5,90,140,0,0", "g,0,0,0,0,0,0,0,0,0,200,2", FONT, "x", "one two three four", "y", cszPara2,
				"s,105,5,90,140,0,0", cszPara2);
		Rectangle rL = ink(img, 0, 0, 100, 150), rR = ink(img, 100, 0, 200, 150);
		// The right picture's second paragraph must match, pixel for pixel, the bottom of the left
		// picture shifted 100 pixels left, so the taller slice sets the same row gap in both
		// places.
		for(int y = 0 ; y < rR.height ; y ++)
			for(int x = rR.x ; x < rR.x + rR.width ; x ++)
				assertEquals(rgb(img, x, rR.y + y), rgb(img, x - 100, rL.y + rL.height - rR.height + y));
	}

	@Test
	public void packedCharactersAndBullet() throws Exception
	{
		BufferedImage img = show(
				"s,10,10,180,30,0,0", PARA, FONT, "u,3,65,66,67", "e",
				"s,10,50,180,30,0,0", PARA, FONT, "x", "ABC", "e",
				"s,10,90,180,20,0,0", PARA, FONT, "u,1,1046", "e",
				"s,10,120,180,20,0,0", PARA, FONT, "b,1,0,30", "x", "A", "e");
		// The packed-character block must draw exactly what the plain-text block 40 pixels below
		// draws.
		for(int y = 0 ; y < 40 ; y ++)
			for(int x = 0 ; x < 200 ; x ++)
				assertEquals(rgb(img, x, y), rgb(img, x, y + 40));
		assertNotNull(ink(img, 0, 90, 200, 115));
		Rectangle r = ink(img, 0, 115, 200, 150);
		// The bullet line's ink starts before x 20 and reaches past x 40.
		assertTrue(r.x < 20 && r.x + r.width > 40);

		// 'x' slices in a paragraph without a 'g' of its own, and in a block with no 'g' at all
		img = show(
				"s,10,10,180,80,0,0", PARA, FONT, "x", "one", "y", "x", "two", "e",
				"s,10,100,180,40,0,0", FONT, "x", "one", "e");
		// The plain-text slices must match the packed-character forms, including in the paragraph
		// without its own 'g' line and in the block with none.
		assertSamePixels(img, show(
				"s,10,10,180,80,0,0", PARA, FONT, "x", "one", "y", "u,3,116,119,111", "e",
				"s,10,100,180,40,0,0", PARA, FONT, "u,3,111,110,101", "e"));
	}

	@Test
	public void textWithoutBoxRotatesAndAlignsRows() throws Exception
	{
		BufferedImage img = show("s,150,75,0,0,0,900", PARA, FONT, "x", "Rotated text", "e");
		Rectangle r = ink(img);
		// Ink more than twice as tall as it is wide shows that the text was turned upright.
		assertTrue(r.height > 2 * r.width);

		img = show(
				"s,20,20,0,0,0,0",
				"g,0,0,0,0,0,0,0,0,1,30,2", FONT, "x", "row one longer", "y",
				"g,1,0,0,0,0,0,0,0,1,30,2", "x", "short", "y",
				"g,2,0,0,0,0,0,0,0,1,30,2", "x", "right", "e");
		Rectangle r0 = ink(img, 0, 20, 200, 50);
		Rectangle r1 = ink(img, 0, 50, 200, 80);
		Rectangle r2 = ink(img, 0, 80, 200, 110);
		// The right-aligned row's right edge is within 1 pixel of the first row's right edge.
		assertTrue(Math.abs(r2.x + r2.width - r0.x - r0.width) <= 1);
		// 2x + w is twice a row's centre, so a difference of at most 3 keeps the centres within
		// 1.5 pixels.
		assertTrue(Math.abs(2 * r1.x + r1.width - 2 * r0.x - r0.width) <= 3);
	}

	@Test
	public void textAndShapeClipping() throws Exception
	{
		BufferedImage img = show(
				"k,10,10,30,20",
				"s,10,10,0,0,0,0", PARA, "c,Dialog,16,0,0,0,0", "x", "WWWWWWWW", "e",
				"t,-1,-1,-1,0,0,255,0",
				"q,2",
				"o,100,10,60,60",
				"t,-1,-1,-1,255,0,0,0",
				"r,90,0,80,80",
				"q,0",
				"r,10,100,30,30");
		Rectangle r = ink(img, 0, 0, 90, 90);
		// The text clip keeps every text pixel inside the 30 by 20 area at (10,10).
		assertTrue(new Rectangle(10, 10, 30, 20).contains(r));
		assertEquals(RED, rgb(img, 130, 40));
		// Red inside the shape clip at its centre, and white at a corner outside the ellipse.
		assertEquals(WHITE, rgb(img, 92, 2));
		// After "q,0" the rectangle draws unclipped.
		assertEquals(RED, rgb(img, 25, 115));

		img = show(
				"t,-1,-1,-1,0,0,255,6",
				"r,20,20,60,40",
				"t,-1,-1,-1,0,255,0,0",
				"q,2",
				"o,100,20,60,60",
				"t,-1,-1,-1,255,0,0,0",
				"r,90,10,80,80");
		assertSamePixels(img, paint());					// the picture ends inside a shape clip
	}

	@Test
	public void imageIsScaledIntoItsBox() throws Exception
	{
		BufferedImage png = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		for(int y = 0 ; y < 10 ; y ++)
			for(int x = 0 ; x < 10 ; x ++)
				png.setRGB(x, y, GREEN);
		new File("target/pict").mkdirs();
		ImageIO.write(png, "png", new File("target/pict/img.png"));
		BufferedImage img = show("i,60,10,80,60", "target/pict/img.png", "", "t,-1,-1,-1,255,0,0,0", "r,150,100,20,20");
		// The 10 by 10 image is stretched to exactly fill the 80 by 60 box at (60,10).
		assertEquals(new Rectangle(60, 10, 80, 60), ink(img, 0, 0, 145, 95));
		assertEquals(GREEN, rgb(img, 100, 40));
		assertEquals(RED, rgb(img, 160, 110));
	}

	@Test
	public void attributesCarryOrReset() throws Exception
	{
		BufferedImage img = show(
				"a,0,0,0,0,2,2",
				"a,0,0,0,0",
				"l,2",
				"10,20,190,20",
				"t,-1,-1,-1,0,0,255,0,255,0,0,0,0",
				"t,-1,-1,-1,0,255,0,0",
				"r,10,40,40,40");
		// The dashes from the first "a" line still apply after the shorter "a" line.
		assertTrue(ink(img, 10, 15, 30, 25).width < 20);
		// The shorter "t" line gives a plain fill at top and bottom rather than keeping the
		// earlier gradient.
		assertEquals(GREEN, rgb(img, 30, 42));
		assertEquals(GREEN, rgb(img, 30, 78));
	}

	@Test
	public void emptyParagraphMovesTextDown() throws Exception
	{
		BufferedImage img = show(
				"s,10,10,80,130,0,0", PARA, FONT, "x", "one", "e",
				"s,110,10,80,130,0,0", PARA, FONT, "y", "x", "one", "e");
		// A leading empty paragraph pushes the text more than 5 pixels lower.
		assertTrue(ink(img, 100, 0, 200, 150).y > ink(img, 0, 0, 100, 150).y + 5);
	}

	@Test
	public void characterWrapKeepsLongWordInBox() throws Exception
	{
		BufferedImage img = show("s,10,10,40,130,0,0", "g,0,0,0,0,0,0,0,0,0,100,1", FONT, "x", "WWWWWWWWWWWW", "e");
		Rectangle r = ink(img);
		// The long word breaks within the 40-pixel box and spans more than one row.
		assertTrue(r.x + r.width <= 51 && r.height > 30);
	}

	@Test
	public void pointListsEndOnTheirLastDataLine() throws Exception
	{
		BufferedImage img = show(
				"a,0,0,255,0,1,1",
				"l,4",
				"10,10,50,10,50,50,10,50",
				"t,-1,-1,-1,255,0,0,0",
				"p,4",
				"100,10,150,10,150,50,100,50",
				"r,10,100,30,30");
		// Each point list ends after its data line, so the lines that follow are read as new
		// commands.
		assertEquals(BLUE, rgb(img, 10, 50));
		assertEquals(RED, rgb(img, 125, 30));
		assertEquals(RED, rgb(img, 25, 115));
	}
}
