/*
 * Checks the MD applet at 320x240 with 8x8 blocks, which makes 40 columns by 30 rows: 1200 blocks,
 * or 300 hex digits. Test regions are built as 1200-character bit strings, where the block in row
 * r and column c sits at index r*40+c; hex and binary convert these to and from the applet's hex
 * form. The preview is painted into an image and compared with the served JPEGs at points outside
 * the region, while region blocks must look redder than the plain picture. Other tests drag the
 * mouse, call the page API and BlockRegion's conversions directly, and check that quit ends the
 * image thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/* MD in AppletHost, 320x240 with 8x8 blocks, against the camera stand-in. */
public class MDTest extends StandIns {
	static Camera camera;

	@BeforeClass
	public static void startCamera() throws IOException {
		camera = new Camera(0, MEDIA, 0);
	}

	@AfterClass
	public static void stopCamera() throws IOException {
		camera.close();
	}

	static AppletHost md(String region1) throws Exception {
		return start(camera, "/index.html", "MD", "profileid=1", "region1=" + region1,
				"blockWidth=8", "blockHeight=8", "width=320", "height=240", "pageContext=Basic dXNlcjpwYXNz");
	}

	/**
	 * The applet paints into an off-screen image of its own size, so the test reads exactly what
	 * it would show.
	 */
	static BufferedImage shown(AppletHost host) {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		host.applet.paint(image.getGraphics());
		return image;
	}

	/* A region with the blocks of columns 2-5 of rows 1-2 set. */
	static String region() {
		// Rows 1-2 and columns 2-5 cover pixels x 16-47 and y 8-23. So (20, 12) falls in block (1,
		// 2) and (28, 20) in block (2, 3), both inside; (60, 12) falls in column 7, outside.
		StringBuilder bits = new StringBuilder("0".repeat(1200));
		for (int row = 1; row <= 2; row++)
			for (int column = 2; column <= 5; column++)
				bits.setCharAt(row * 40 + column, '1');
		return hex(bits.toString());
	}

	/**
	 * Each group of four bits becomes one lowercase hex digit, so the length must be a multiple of
	 * 4; for example "00001111" gives "0f".
	 */
	static String hex(String bits) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < bits.length(); i += 4)
			hex.append(Integer.toHexString(Integer.parseInt(bits.substring(i, i + 4), 2)));
		return hex.toString();
	}

	static boolean reddish(int rgb, int pictureRgb) {
		Color c = new Color(rgb), p = new Color(pictureRgb);
		// A region tint must raise red minus green by more than 40 over the same pixel of the
		// plain picture.
		return c.getRed() - c.getGreen() > p.getRed() - p.getGreen() + 40;
	}

	@Test
	public void previewShowsThePictureWithTheRegionBlocks() throws Exception {
		AppletHost host = md(region());
		// (300, 230) lies outside the region, so it stops being black only once the camera's
		// picture has been drawn.
		await(() -> (shown(host).getRGB(300, 230) & 0xFFFFFF) != 0);
		BufferedImage shown = shown(host);
		BufferedImage picture = null;
		// The test can't know which JPEG was served, so it tries each one; if none matches,
		// picture is left as the last one tried and the next assert fails.
		for (File jpeg : MEDIA.listFiles((dir, name) -> name.endsWith(".jpg")))
			if (looksLike(shown, picture = ImageIO.read(jpeg)))
				break;
		assertTrue(looksLike(shown, picture));
		assertTrue(reddish(shown.getRGB(20, 12), picture.getRGB(20, 12)));
		assertTrue(reddish(shown.getRGB(28, 20), picture.getRGB(28, 20)));
		assertFalse(reddish(shown.getRGB(60, 12), picture.getRGB(60, 12)));

		// the page sets other data once the preview shows
		String blank = "0".repeat(300);
		host.call("SetMotionDetectionData " + blank + " 300");
		// A copy is needed because picture is reassigned in the loop and so can't be used inside
		// the lambda.
		BufferedImage before = picture;
		await(() -> blank.equals(((MD) host.applet).GetMotionDetectionData()) && !reddish(shown(host).getRGB(20, 12), before.getRGB(20, 12)));
		host.quit();

		// A region of only 4 hex digits instead of 300 must leave (20, 12) untinted, even after 2
		// s.
		AppletHost wrong = md("00ff");
		Thread.sleep(2000);
		BufferedImage plain = shown(wrong);
		wrong.quit();
		assertFalse(reddish(plain.getRGB(20, 12), picture.getRGB(20, 12)));
	}

	@Test
	public void stopEndsTheAppletsThreads() throws Exception {
		// without pageContext init ends before the region thread
		start(camera, "/index.html", "MD", "profileid=1").quit();

		// The port is closed before the applet starts, so the image thread can't fetch and must
		// still end on quit.
		int port;
		try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		AppletHost host = start(camera, "/index.html", "MD", "profileid=1", "region1=" + region(),
				"RemotePort=" + port, "pageContext=Basic dXNlcjpwYXNz");
		Thread images = (Thread) field(host.applet, "cGetImageThread");
		Thread.sleep(1000);
		host.quit();
		await(() -> !images.isAlive());
	}

	/* The picture away from the region: the camera's own, at the applet's size. */
	static boolean looksLike(BufferedImage shown, BufferedImage picture) {
		// Four points outside the test region are compared; every 8-bit channel must differ by
		// less than 16.
		for (int[] p : new int[][] { { 300, 230 }, { 100, 150 }, { 10, 100 }, { 250, 60 } })
			for (int band = 0; band < 24; band += 8)
				if (Math.abs((shown.getRGB(p[0], p[1]) >> band & 0xFF) - (picture.getRGB(p[0], p[1]) >> band & 0xFF)) >= 16)
					return false;
		return true;
	}

	static void drag(AppletHost host, int x0, int y0, int x1, int y1) throws Exception {
		// Press, drag and release run together on the event thread, and invokeAndWait returns only
		// after all three have been handled.
		SwingUtilities.invokeAndWait(() -> {
			long now = System.currentTimeMillis();
			host.applet.dispatchEvent(new MouseEvent(host.applet, MouseEvent.MOUSE_PRESSED, now, MouseEvent.BUTTON1_DOWN_MASK, x0, y0, 1, false, MouseEvent.BUTTON1));
			host.applet.dispatchEvent(new MouseEvent(host.applet, MouseEvent.MOUSE_DRAGGED, now, MouseEvent.BUTTON1_DOWN_MASK, x1, y1, 1, false, MouseEvent.BUTTON1));
			host.applet.dispatchEvent(new MouseEvent(host.applet, MouseEvent.MOUSE_RELEASED, now, 0, x1, y1, 1, false, MouseEvent.BUTTON1));
		});
	}

	@Test
	public void dragSelectsAndClearsWholeBlocks() throws Exception {
		AppletHost host = md(region());
		await(() -> (shown(host).getRGB(300, 230) & 0xFFFFFF) != 0);
		String blank = "0".repeat(300);

		// from inside block (5, 7) to inside block (11, 11), the other way round
		drag(host, 91, 93, 42, 60);
		// 91/8 = 11 and 93/8 = 11, 42/8 = 5 and 60/8 = 7, so the drag adds columns 5-11 of rows
		// 7-11 to the blocks region() already set.
		StringBuilder bits = new StringBuilder(binary(region()));
		for (int row = 7; row <= 11; row++)
			for (int column = 5; column <= 11; column++)
				bits.setCharAt(row * 40 + column, '1');
		assertEquals(hex(bits.toString()), host.call("GetMotionDetectionData"));

		// In mouse state 1, a drag clears blocks: from (0, 0) to (319, 15) covers rows 0-1 in
		// every column, which is bits 0-79, and so removes row 1 of the region.
		host.call("SetMDMouseState 1");
		drag(host, 0, 0, 319, 15);
		for (int i = 0; i < 80; i++)
			bits.setCharAt(i, '0');
		assertEquals(hex(bits.toString()), host.call("GetMotionDetectionData"));

		host.call("ClearAllMDMatrix");
		assertEquals(blank, host.call("GetMotionDetectionData"));

		// ReloadBG must return 0 and add exactly one more picture request to the log.
		int served = log().split("GET /image/jpeg.cgi").length;
		assertEquals(0, host.call("ReloadBG"));
		assertEquals(served + 1, log().split("GET /image/jpeg.cgi").length);
		host.quit();
	}

	static String binary(String hex) {
		StringBuilder bits = new StringBuilder();
		for (char c : hex.toCharArray())
			bits.append(String.format("%4s", Integer.toBinaryString(Character.digit(c, 16))).replace(' ', '0'));
		return bits.toString();
	}

	@Test
	public void blockRegionConvertsAndRoundsToWholeBlocks() throws Exception {
		MD md = new MD();
		// BlockRegion is an inner class, so it needs an MD instance to be created.
		MD.BlockRegion region = md.new BlockRegion(8, 8, 320, 240);
		// "0f1" gives the bits 0000 1111 0001, and every other digit adds four zeros, up to 1200
		// bits.
		region.HexToBinaryString("0f1" + "0".repeat(297));
		assertTrue(region.sBinaryString.startsWith("000011110001"));
		assertEquals(1200, region.sBinaryString.length());
		region.BinaryStringToHex("1000" + region.sBinaryString.substring(4));
		assertTrue(region.sHexString.startsWith("8f1"));

		// -5 clamps to 0; 319 lies in the last column, which starts at 39*8 = 312; 330 clamps to
		// 319; 235 lies in row 29, which ends at 239.
		assertEquals(0, region.GetBlockMinX(-5));
		assertEquals(312, region.GetBlockMinX(319));
		assertEquals(319, region.GetBlockMaxX(330));
		assertEquals(239, region.GetBlockMaxY(235));
		assertEquals(319, region.CheckXRange(400));
		assertEquals(0, region.CheckYRange(-1));

		// The 8x8 area at (312, 232) is the last block, column 39 of row 29, which is bit 1199. So
		// the last four bits are 0001 and the last hex digit is 1.
		region.ConvertAreaToBlock(312, 232, 8, 8);
		assertTrue(region.sBinaryString.endsWith("01"));
		assertTrue(region.sHexString.endsWith("1"));
	}
}
