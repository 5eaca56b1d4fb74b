/*
 * Runs the Record applet against a Camera whose -480 offset places it 8 hours east, with user.home
 * pointed at a temp folder, so default saves land under home/My Documents/<productID>. The
 * snapshot tests compare the saved bytes with the served JPEGs, check names and folders in camera
 * time, and look for a window per picture. Another test picks the storage folder through a
 * JFileChooser driven from the test. Recording runs three codec and sound pairs, and each AVI
 * written is read back by Avi, which checks the RIFF layout, the idx1 entries and the header
 * counts before the chunks are compared with the served media.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/* Record in AppletHost against the camera stand-in, which runs 8 hours east of Greenwich. */
public class RecordTest extends StandIns {
	static Camera camera;
	static File home;

	@BeforeClass
	public static void startCamera() throws IOException {
		home = Files.createTempDirectory("home").toFile();
		// Set before any applet starts, so the default storage folder is created under the temp
		// folder.
		System.setProperty("user.home", home.getPath());
		camera = new Camera(0, MEDIA, -480);
	}

	@AfterClass
	public static void stopCamera() throws IOException {
		camera.close();
	}

	static AppletHost record(String productID, String audioFormat) throws Exception {
		return start(camera, "/index.html", "Record", "productID=" + productID,
				"imageWidth=320", "imageHeight=240", "AudioFormat=" + audioFormat, "pageContext=Basic dXNlcjpwYXNz");
	}

	static List<File> files(File folder, String suffix) throws IOException {
		if (!folder.exists())
			return new ArrayList<>();
		// Walking reaches the yyyyMMdd/HH subfolders, and sorting gives a stable order.
		return Files.walk(folder.toPath()).map(p -> p.toFile()).filter(f -> f.getName().endsWith(suffix)).sorted()
				.collect(Collectors.toList());
	}

	/**
	 * A saved picture must equal one of the MEDIA JPEGs byte for byte.
	 */
	static boolean isServedPicture(byte[] data) throws IOException {
		for (File jpeg : MEDIA.listFiles((dir, name) -> name.endsWith(".jpg")))
			if (Arrays.equals(Files.readAllBytes(jpeg.toPath()), data))
				return true;
		return false;
	}

	@Test
	public void snapshotShowsAndSavesThePictureInTheCamerasTime() throws Exception {
		AppletHost host = record("SNAP", "pcm");
		File folder = new File(home, "My Documents/SNAP");
		host.call("snapshot");
		// After setSnapShot 2, the second snapshot asks for profileid=2, while the first used
		// profileid=3.
		host.call("setSnapShot 2 jpg 320 240");
		host.call("snapshot");
		host.quit();

		List<File> saved = files(folder, ".jpg");
		assertEquals(2, saved.size());
		assertTrue(log().contains("GET /image/jpeg.cgi?profileid=3 HTTP/1.1\tAuthorization: Basic dXNlcjpwYXNz"));
		assertTrue(log().contains("GET /image/jpeg.cgi?profileid=2 HTTP/1.1"));
		for (File file : saved) {
			assertTrue(isServedPicture(Files.readAllBytes(file.toPath())));
			String name = file.getName();
			// The first 19 characters are yyyyMMdd_HHmmss_SSS in camera time, so they must be
			// within 30 s of now at UTC+8; the date and hour then name the two folders.
			LocalDateTime taken = LocalDateTime.parse(name.substring(0, 19), DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS"));
			assertTrue(Math.abs(ChronoUnit.SECONDS.between(LocalDateTime.now(ZoneOffset.ofHours(8)), taken)) < 30);
			assertEquals(name.substring(0, 8) + "/" + name.substring(9, 11), folder.toPath().relativize(file.getParentFile().toPath()).toString());
			// Each saved picture must also show in a frame titled with its file path.
			assertTrue(Arrays.stream(Frame.getFrames()).anyMatch(f -> f.getTitle().equals(file.getPath()) && f.isShowing()));
		}
	}

	@Test
	public void aLargerPictureIsSavedWhole() throws Exception {
		File folder = Files.createTempDirectory("large").toFile();
		BufferedImage noise = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(1);
		for (int y = 0; y < 480; y++)
			for (int x = 0; x < 640; x++)
				noise.setRGB(x, y, random.nextInt());
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(noise, "jpg", jpeg);
		// the picture ends 50 bytes short of a whole number of the snapshot's 10 KB reads
		byte[] picture = Arrays.copyOf(jpeg.toByteArray(), (jpeg.size() / 10240 + 2) * 10240 - 50);
		Files.write(new File(folder, "large.jpg").toPath(), picture);
		// This camera serves only the large picture, and no pageContext is given, so the requests
		// carry no Authorization.
		Camera large = new Camera(0, folder, 0);
		AppletHost host = start(large, "/index.html", "Record", "productID=LARGE", "imageWidth=320", "imageHeight=240");
		host.call("snapshot");
		host.quit();
		large.close();
		List<File> saved = files(new File(home, "My Documents/LARGE"), ".jpg");
		assertEquals(1, saved.size());
		assertArrayEquals(picture, Files.readAllBytes(saved.get(0).toPath()));
	}

	@Test
	public void storingFolderIsTheDefaultUntilOneIsChosen() throws Exception {
		AppletHost host = record("PATH", "pcm");
		String initial = new File(home, "My Documents" + File.separator + "PATH").getPath();
		assertEquals(initial, host.call("StoringPath"));
		assertTrue(new File(initial).isDirectory());
		// The applet asks the page for the savePath cookie before it settles on the default
		// folder.
		assertTrue(log().contains("JS readCookie(savePath)"));

		File chosen = new File(home, "chosen");
		chooseFolder(host, chosen);
		// The choice is handled on the applet's own thread, so the test waits for StoringPath to
		// change.
		await(() -> chosen.getPath().equals(((Record) host.applet).StoringPath()));
		assertTrue(chosen.isDirectory());
		host.call("snapshot");
		assertEquals(1, files(chosen, ".jpg").size());

		// Cancelling must keep the folder chosen before it.
		chooseFolder(host, null);
		Thread.sleep(500);
		assertEquals(chosen.getPath(), host.call("StoringPath"));
		Thread recording = (Thread) field(host.applet, "trdRecord");
		Thread waiting = (Thread) field(host.applet, "trdWaitSetPath");
		host.quit();
		await(() -> !recording.isAlive() && !waiting.isAlive());
	}

	/*
	 * SelectDirectory, once Record's thread waits for it as it does by the time the page is
	 * clicked, then approves the chooser with the folder, or cancels it for null.
	 */
	static void chooseFolder(AppletHost host, File folder) throws Exception {
		Thread waiting = (Thread) field(host.applet, "trdWaitSetPath");
		await(() -> waiting.getState() == Thread.State.WAITING);
		host.call("SelectDirectory x");
		// The array lets the lambda store the chooser it finds.
		JFileChooser[] chooser = new JFileChooser[1];
		await(() -> (chooser[0] = findChooser()) != null);
		// The chooser is approved or cancelled on the event thread, as Swing needs; the test then
		// waits until its dialog has closed.
		SwingUtilities.invokeAndWait(() -> {
			if (folder == null) {
				chooser[0].cancelSelection();
			} else {
				chooser[0].setSelectedFile(folder);
				chooser[0].approveSelection();
			}
		});
		await(() -> findChooser() == null);
	}

	static JFileChooser findChooser() {
		// Only direct children of a showing dialog's content pane are searched.
		for (Window window : Window.getWindows())
			if (window.isShowing() && window instanceof javax.swing.JDialog)
				for (java.awt.Component c : ((javax.swing.JDialog) window).getContentPane().getComponents())
					if (c instanceof JFileChooser)
						return (JFileChooser) c;
		return null;
	}

	@Test
	public void recordingWritesTheServedVideoAndSoundIntoAviFiles() throws Exception {
		// Each pair is a video codec and the sound format recorded with it.
		String[][] runs = { { "mjpg", "pcm" }, { "mp4", "mulaw" }, { "h264", "msadpcm" } };
		for (String[] run : runs) {
			String productID = "REC_" + run[0];
			File folder = new File(home, "My Documents/" + productID);
			AppletHost host = record(productID, run[1]);
			host.call("setProfileInfo 1 " + run[0] + " 320 240");
			host.call("RecordStreamIn");
			// The second RecordStreamIn must return within 2 s while the first recording goes on.
			Thread.sleep(4000);
			Thread again = new Thread(() -> call(host, "RecordStreamIn"));
			again.start();
			again.join(2000);
			assertFalse("a second start waits for the recording", again.isAlive());
			host.call("StopRecordStreamIn");
			// Stopping must close every file, each ending with its idx1 index.
			await(() -> closed(folder));
			// Files are named to the second and aviOpen truncates, so a restart within the same
			// second would overwrite the first file.
			Thread.sleep(1200);
			host.call("RecordStreamIn");
			await(() -> uncheckedFiles(folder).size() > 1);
			Thread.sleep(3000);
			host.quit();
			await(() -> closed(folder));

			List<File> avis = files(folder, ".avi");
			assertTrue(run[0] + " files: " + avis, avis.size() >= 2);
			// About 4 s plus 3 s were recorded, so frames and sound are summed over every file
			// before the totals are checked.
			int frames = 0, sound = 0;
			for (File avi : avis) {
				Avi checked = checkAvi(avi, run[0]);
				frames += checked.video.size();
				sound += checked.sound.size();
			}
			// some 7 seconds in all, at 5 pictures and 16000 bytes of sound a second
			assertTrue(run[0] + " frames: " + frames, frames > 20);
			assertTrue(run[0] + " sound: " + sound, sound > 4 * 16000);
		}
	}

	/**
	 * Wraps checked exceptions so the call can run inside a Thread lambda.
	 */
	static void call(AppletHost host, String line) {
		try {
			host.call(line);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A walk that fails while files are still changing counts as no files yet.
	 */
	static List<File> uncheckedFiles(File folder) {
		try {
			return files(folder, ".avi");
		} catch (IOException e) {
			return new ArrayList<>();
		}
	}

	/* Every file there is closed: it ends with its idx1 index. */
	static boolean closed(File folder) {
		List<File> avis = uncheckedFiles(folder);
		for (File avi : avis) {
			try {
				// ISO-8859-1 maps each byte to one character, so indexOf finds the bytes of
				// "idx1"; an empty folder counts as not closed.
				if (new String(Files.readAllBytes(avi.toPath()), "ISO-8859-1").indexOf("idx1") < 0)
					return false;
			} catch (IOException e) {
				return false;
			}
		}
		return !avis.isEmpty();
	}

	static Avi checkAvi(File file, String codec) throws IOException {
		Avi avi = new Avi(Files.readAllBytes(file.toPath()));
		byte[] m4v = Files.readAllBytes(new File(MEDIA, "video.m4v").toPath());
		byte[] h264 = Files.readAllBytes(new File(MEDIA, "video.h264").toPath());
		// The bytes of video.m4v before the first 00 00 01 B3 are what the first mp4 chunk must
		// start with.
		int vol = indexOf(m4v, new byte[] { 0, 0, 1, (byte) 0xB3 });
		for (int i = 0; i < avi.video.size(); i++) {
			byte[] chunk = avi.video.get(i);
			if (codec.equals("mjpg")) {
				assertTrue(isServedPicture(chunk));
			} else if (codec.equals("h264")) {
				assertTrue(indexOf(h264, chunk) >= 0);
			} else {
				if (i == 0) {
					// the VOL, then an I picture
					assertArrayEquals(Arrays.copyOf(m4v, vol), Arrays.copyOf(chunk, vol));
					chunk = Arrays.copyOfRange(chunk, vol, chunk.length);
					int vop = indexOf(chunk, new byte[] { 0, 0, 1, (byte) 0xB6 });
					assertEquals(0, chunk[vop + 4] & 0xC0);
				}
				// Every chunk, or its rest after the VOL, must appear verbatim in the served
				// stream.
				assertTrue(indexOf(m4v, chunk) >= 0);
			}
		}
		checkBlocksInOrder(file.getPath(), avi.sound.toByteArray(), 0, codec.equals("mjpg"));
		return avi;
	}

	/**
	 * Returns the first offset of part in data, or -1 if it isn't there; an empty part matches at
	 * 0.
	 */
	static int indexOf(byte[] data, byte[] part) {
		outer: for (int i = 0; i + part.length <= data.length; i++) {
			for (int j = 0; j < part.length; j++)
				if (data[i + j] != part[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/* Reads an AVI file, checking its RIFF structure, index and counts as it goes. */
	static class Avi {
		final List<byte[]> video = new ArrayList<>();
		final ByteArrayOutputStream sound = new ByteArrayOutputStream();

		Avi(byte[] data) {
			ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			assertEquals("RIFF", id(b, 0));
			assertEquals(data.length - 8, b.getInt(4));
			assertEquals("AVI ", id(b, 8));
			assertEquals("LIST", id(b, 12));
			// 16 holds the hdrl list size, so movi is the offset of the movi LIST.
			int movi = 20 + b.getInt(16);
			assertEquals("hdrl", id(b, 20));
			assertEquals("avih", id(b, 24));
			// avih data starts at 32, and the frame count is its fifth int.
			int totalFrames = b.getInt(32 + 16);
			// The video strh data starts at 108, so scale is at 128, rate at 132 and length at
			// 140. The audio strh data starts at 232, so its length is at 264.
			int videoLength = b.getInt(140);
			int videoScale = b.getInt(128), videoRate = b.getInt(132);
			int soundLength = b.getInt(264);
			assertEquals("vids", id(b, 108));
			assertEquals("auds", id(b, 232));
			assertEquals("LIST", id(b, movi));
			assertEquals("movi", id(b, movi + 8));
			int idx1 = movi + 8 + b.getInt(movi + 4);
			assertEquals("idx1", id(b, idx1));
			assertEquals(data.length, idx1 + 8 + b.getInt(idx1 + 4));
			int entry = idx1 + 8;
			// Chunks are walked in order from just after the movi fourcc, each matched with the
			// next 16-byte entry, whose offset counts from movi + 8. An odd size adds one pad
			// byte.
			for (int pos = movi + 12; pos < idx1; entry += 16) {
				String id = id(b, pos);
				int size = b.getInt(pos + 4);
				assertEquals(id, id(b, entry));
				assertEquals(pos - (movi + 8), b.getInt(entry + 8));
				assertEquals(size, b.getInt(entry + 12));
				byte[] chunk = Arrays.copyOfRange(data, pos + 8, pos + 8 + size);
				if (id.equals("00dc"))
					video.add(chunk);
				else
					sound.write(chunk, 0, size);
				assertTrue(id, id.equals("00dc") || id.equals("01wb"));
				pos += 8 + size + size % 2;
			}
			// The entries must end exactly at the end of the file, so there is one entry per
			// chunk.
			assertEquals(data.length, entry);
			assertEquals(video.size(), totalFrames);
			assertEquals(video.size(), videoLength);
			// The sound length counts 2-byte blocks.
			assertEquals(sound.size() / 2, soundLength);
			double videoSeconds = (double) videoLength * videoScale / videoRate;
			// At 16000 sound bytes a second, the video time from length*scale/rate must match the
			// sound time within 1.5 s; for example, 35 frames at 7000/35000 give 7 s.
			assertTrue(videoSeconds + " s of video", Math.abs(videoSeconds - sound.size() / 16000.0) < 1.5);
		}

		static String id(ByteBuffer b, int pos) {
			return new String(b.array(), pos, 4, java.nio.charset.StandardCharsets.US_ASCII);
		}
	}
}
