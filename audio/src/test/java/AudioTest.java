/*
 * Plays the Audio applet inside AppletHost against a Camera that serves MEDIA, and checks the
 * speaker output, shutdown and the applet's decoding and parsing helpers. One Camera is shared by
 * every test in the class: it is started in startCamera and closed in stopCamera. Playback tests
 * point the speaker.file system property at a fresh temp file before the applet starts, then judge
 * playing, pausing and stopping only by how that file's length grows or holds. The helper tests
 * reach private methods through reflection, or call public ones on an applet that has already
 * quit.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/* Audio in AppletHost against the camera stand-in and the sound card stand-in. */
public class AudioTest extends StandIns {
	/**
	 * Shared by every test except listeningGoesOnOnceTheCameraIsBack, which runs its own cameras;
	 * the first constructor argument is the port, as that test reuses getPort() there.
	 */
	static Camera camera;

	@BeforeClass
	public static void startCamera() throws IOException {
		camera = new Camera(0, MEDIA, 0);
	}

	@AfterClass
	public static void stopCamera() throws IOException {
		camera.close();
	}

	/**
	 * Each pair is a name=value applet parameter, and the applet always runs on /index.html of the
	 * shared camera.
	 */
	static AppletHost audio(String... pairs) throws Exception {
		return start(camera, "/index.html", "Audio", pairs);
	}

	@Test
	public void listenPlaysTheCamerasSoundBlockAfterBlock() throws Exception {
		// Each format gets its own speaker file, so lengths in one run start from zero and aren't
		// mixed with an earlier run.
		for (String format : new String[] { "pcm", "mulaw", "msadpcm" }) {
			File speaker = File.createTempFile("speaker", ".pcm");
			// Set before audio() starts the applet; withoutASpeakerThePageIsTold clears it and
			// expects the speaker error instead.
			System.setProperty("speaker.file", speaker.getPath());
			AppletHost host = audio("microphone=1", "AudioFormat=" + format, "pageContext=Basic dXNlcjpwYXNz");
			await(() -> speaker.length() >= 10 * 1024);
			host.call("StopLiveStreamIn");
			long paused = settled(speaker);
			// Only the bytes up to the length where playback settled are checked, so anything
			// written after that point can't affect the block order check.
			checkBlocksInOrder(format, Arrays.copyOf(Files.readAllBytes(speaker.toPath()), (int) paused), 1, format.equals("pcm"));
			if (format.equals("pcm")) {
				// A second with no growth shows that StopLiveStreamIn paused playback rather than
				// only slowing it.
				Thread.sleep(1000);
				assertEquals(paused, speaker.length());
				host.call("LiveStreamIn");
				// 4 KB more after LiveStreamIn shows that playback resumed from the paused state.
				await(() -> speaker.length() >= paused + 4 * 1024);
				// the browser leaves the page and comes back
				host.applet.stop();
				long left = settled(speaker);
				host.applet.start();
				await(() -> speaker.length() >= left + 4 * 1024);
			}
			host.quit();
			// After quit, the length must settle and then stay unchanged for a full second, so no
			// playback thread keeps writing.
			long stopped = settled(speaker);
			Thread.sleep(1000);
			assertEquals(stopped, speaker.length());
		}
	}

	@Test
	public void listeningGoesOnOnceTheCameraIsBack() throws Exception {
		// The speaker must grow another 4 KB after the first camera closes, with only a new camera
		// on the same port to feed it; the finally block still quits the applet and closes the
		// camera if that wait fails.
		File speaker = File.createTempFile("speaker", ".pcm");
		System.setProperty("speaker.file", speaker.getPath());
		Camera first = new Camera(0, MEDIA, 0);
		AppletHost host = start(first, "/index.html", "Audio", "microphone=1", "AudioFormat=pcm", "pageContext=Basic dXNlcjpwYXNz");
		await(() -> speaker.length() >= 4 * 1024);
		first.close();
		long cut = settled(speaker);
		Camera again = new Camera(first.getPort(), MEDIA, 0);
		try {
			await(() -> speaker.length() >= cut + 4 * 1024);
		} finally {
			host.quit();
			again.close();
		}
	}

	@Test
	public void stopEndsListeningWhileTheCameraIsAwayOrSilent() throws Exception {
		// silent is bound but never accepts or sends, so the applet can connect and then hears
		// nothing.
		try (ServerSocket silent = new ServerSocket(0)) {
			int away;
			// The port is freed again before use, so nothing listens on away.
			try (ServerSocket closed = new ServerSocket(0)) {
				away = closed.getLocalPort();
			}
			for (int port : new int[] { away, silent.getLocalPort() }) {
				AppletHost host = audio("microphone=1", "AudioFormat=pcm", "RemotePort=" + port, "pageContext=Basic dXNlcjpwYXNz");
				// Both threads are read through reflection before quit, so they can still be
				// checked once the applet has let go of them.
				Thread listening = (Thread) field(host.applet, "m_trdAudio");
				Thread playing = (Thread) field(host.applet, "m_trdSound");
				Thread.sleep(1000);
				host.quit();
				// Quit must end both the listening and the playing thread, whichever of the two
				// ports the applet was stuck on.
				await(() -> !listening.isAlive() && !playing.isAlive());
			}
		}
	}

	@Test
	public void withoutASpeakerThePageIsTold() throws Exception {
		System.clearProperty("speaker.file");
		AppletHost host = audio("microphone=1", "AudioFormat=pcm", "pageContext=Basic dXNlcjpwYXNz");
		// With no speaker file, the page must still get the listen() call and then the status text
		// about the speaker device.
		await(() -> log().contains("JS listen()\n") && log().contains("status: Can't get speaker device.\n"));
		host.quit();
	}

	@Test
	public void muLawTableSpansBothSignsAndGrowsWithTheSegment() throws Exception {
		AppletHost host = audio("AudioFormat=mulaw");
		Method decode = Audio.class.getDeclaredMethod("muLawDecode", byte[].class);
		decode.setAccessible(true);
		// All 256 byte values are passed, so checkMuLaw sees the whole table, both signs included.
		byte[] codes = new byte[256];
		for (int i = 0; i < 256; i++)
			codes[i] = (byte) i;
		byte[] pcm = (byte[]) decode.invoke(host.applet, (Object) codes);
		host.quit();
		checkMuLaw(pcm);
	}

	@Test
	public void msAdpcmBlockDecodesFromItsHeader() throws Exception {
		AppletHost host = audio("AudioFormat=msadpcm");
		short[] samples = new short[512];
		((Audio) host.applet).decodeBlock(1, msAdpcmBlock(), samples, 262);
		host.quit();
		checkMsAdpcm(samples);
		// a predictor past the table is taken as its last entry
		byte[] block = msAdpcmBlock();
		block[0] = 7;
		((Audio) host.applet).decodeBlock(1, block, samples, 262);
		checkMsAdpcm(samples);
	}

	@Test
	public void audioHeaderIsReadLittleEndianAndUnsigned() throws Exception {
		AppletHost host = audio("AudioFormat=pcm");
		Audio audio = (Audio) host.applet;
		host.quit();
		// Seven ints (28 bytes) and four shorts (8 bytes) fill 36 of the 40 bytes. 0xF0000001 and
		// 44100 don't fit Java's signed int and short, so reading them back as 0xF0000001L and
		// 44100 shows the fields are read unsigned.
		ByteBuffer head = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
		head.putInt(0xF6010000).putInt(40).putInt(1024).putInt(7).putInt(0xF0000001).putInt(999999).putInt(0);
		head.putShort((short) 1).putShort((short) 2).putShort((short) 44100).putShort((short) 16);
		audio.GetAudioHead(head.array(), audio.au_head);
		assertEquals(0xF6010000, audio.au_head.ulHdrID);
		assertEquals(1024, audio.au_head.ulDataLength);
		assertEquals(7, audio.au_head.ulSequenceNumber);
		assertEquals(0xF0000001L, audio.au_head.ulTimeSec);
		assertEquals(999999L, audio.au_head.ulTimeUSec);
		// usChannels comes from the second short (2), not the first (1).
		assertEquals(2, audio.au_head.usChannels);
		assertEquals(44100, audio.au_head.usSampleRate);
		assertEquals(16, audio.au_head.usSampleBits);
	}

	@Test
	public void frameMarkerIsFoundAfterSilence() throws Exception {
		Method seek = Audio.class.getDeclaredMethod("SeekToByteArray", BufferedInputStream.class, byte[].class, byte[].class);
		seek.setAccessible(true);
		// The first two zeros start a false match that fails at the third zero; the marker really
		// starts at offset 2, and 6 is the position just past it.
		byte[] stream = { 0, 0, 0, 0, 1, (byte) 0xF6, 40 };
		byte[] marker = { 0, 0, 1, (byte) 0xF6 };
		assertEquals(6, seek.invoke(null, new BufferedInputStream(new ByteArrayInputStream(stream)), marker, new byte[1024]));
	}

	@Test
	public void requestCarriesAuthorizationOnlyWhenThereIsOne() throws Exception {
		AppletHost host = audio("AudioFormat=pcm");
		Audio audio = (Audio) host.applet;
		host.quit();
		checkRequest("GET /audio/ACAS.cgi", audio.GetHTTPRequestMsg("/audio/ACAS.cgi", "cam", "80", "Basic x"),
				audio.GetHTTPRequestMsg("/audio/ACAS.cgi", "cam", "80", ""));
		// A null authorization must build the same request as an empty one.
		assertEquals(audio.GetHTTPRequestMsg("/audio/ACAS.cgi", "cam", "80", ""), audio.GetHTTPRequestMsg("/audio/ACAS.cgi", "cam", "80", null));
	}
}
