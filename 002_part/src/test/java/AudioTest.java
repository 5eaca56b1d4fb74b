import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/* Audio in AppletHost against the camera stand-in and the sound card stand-in. */
public class AudioTest {
	static final File MEDIA = new File("../stubs/camera");
	static final ByteArrayOutputStream log = new ByteArrayOutputStream();
	static Camera camera;

	@BeforeClass
	public static void startCamera() throws IOException {
		PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				log.write(b);
			}
		}, true));
		camera = new Camera(0, MEDIA, 0);
	}

	@AfterClass
	public static void stopCamera() throws IOException {
		camera.close();
	}

	static AppletHost audio(String... pairs) throws Exception {
		return new AppletHost("http://127.0.0.1:" + camera.getPort() + "/index.html", "Audio", pairs);
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	/* The file's size, once it has stopped growing for a second. */
	static long settled(File file) throws InterruptedException {
		long size;
		do {
			size = file.length();
			Thread.sleep(1000);
		} while (file.length() != size);
		return size;
	}

	@Test
	public void listenPlaysTheCamerasSoundBlockAfterBlock() throws Exception {
		for (String format : new String[] { "pcm", "mulaw", "msadpcm" }) {
			File speaker = File.createTempFile("speaker", ".pcm");
			System.setProperty("speaker.file", speaker.getPath());
			AppletHost host = audio("microphone=1", "AudioFormat=" + format, "pageContext=Basic dXNlcjpwYXNz");
			await(() -> speaker.length() >= 10 * 1024);
			host.call("StopLiveStreamIn");
			long paused = settled(speaker);
			checkInOrder(Arrays.copyOf(Files.readAllBytes(speaker.toPath()), (int) paused), format);
			if (format.equals("pcm")) {
				Thread.sleep(1000);
				assertEquals(paused, speaker.length());
				host.call("LiveStreamIn");
				await(() -> speaker.length() >= paused + 4 * 1024);
			}
			host.quit();
			long stopped = settled(speaker);
			Thread.sleep(1000);
			assertEquals(stopped, speaker.length());
		}
	}

	/* After the first block, each 1024-byte block is the next 512 samples of the camera's sound. */
	static void checkInOrder(byte[] played, String format) throws IOException {
		short[] served = samples(Files.readAllBytes(new File(MEDIA, "audio.pcm").toPath()));
		short[] sound = samples(played);
		int blocks = served.length / 512;
		int previous = -1;
		for (int block = 512; block + 512 <= sound.length; block += 512) {
			int best = 0;
			double bestCorrelation = 0;
			for (int k = 0; k < blocks; k++) {
				double correlation = Math.abs(correlation(sound, block, served, k * 512));
				if (correlation > bestCorrelation) {
					bestCorrelation = correlation;
					best = k;
				}
			}
			assertTrue(format + " block " + block / 512 + ": " + bestCorrelation, bestCorrelation > 0.95);
			if (format.equals("pcm"))
				assertTrue(Arrays.equals(Arrays.copyOfRange(sound, block, block + 512), Arrays.copyOfRange(served, best * 512, best * 512 + 512)));
			if (previous >= 0)
				assertEquals(format + " block " + block / 512, (previous + 1) % blocks, best);
			previous = best;
		}
	}

	static short[] samples(byte[] pcm) {
		short[] samples = new short[pcm.length / 2];
		ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		return samples;
	}

	static double correlation(short[] a, int from, short[] b, int at) {
		double ab = 0, aa = 0, bb = 0;
		for (int i = 2; i < 512; i++) {
			ab += a[from + i] * b[at + i];
			aa += a[from + i] * a[from + i];
			bb += b[at + i] * b[at + i];
		}
		return ab / Math.sqrt(aa * bb + 1);
	}

	@Test
	public void withoutASpeakerThePageIsTold() throws Exception {
		System.clearProperty("speaker.file");
		AppletHost host = audio("microphone=1", "AudioFormat=pcm", "pageContext=Basic dXNlcjpwYXNz");
		await(() -> log.toString().contains("JS listen()\n") && log.toString().contains("status: Can't get speaker device.\n"));
		host.quit();
	}

	static short sample(byte[] pcm, int i) {
		return ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).getShort(2 * i);
	}

	@Test
	public void muLawTableSpansBothSignsAndGrowsWithTheSegment() throws Exception {
		AppletHost host = audio("AudioFormat=mulaw");
		Method decode = Audio.class.getDeclaredMethod("muLawDecode", byte[].class);
		decode.setAccessible(true);
		byte[] codes = new byte[256];
		for (int i = 0; i < 256; i++)
			codes[i] = (byte) i;
		byte[] pcm = (byte[]) decode.invoke(host.applet, (Object) codes);
		host.quit();
		// 0x00 and 0x80 are full scale, of opposite signs; 0xFF is silence
		assertTrue(Math.abs(sample(pcm, 0x00)) > 30000);
		assertEquals(-sample(pcm, 0x00), sample(pcm, 0x80));
		assertTrue(Math.abs(sample(pcm, 0xFF)) <= 8);
		for (int i = 0x81; i < 0xFF; i++) {
			assertEquals(-sample(pcm, i - 0x80), sample(pcm, i));
			assertTrue(Math.abs(sample(pcm, i)) < Math.abs(sample(pcm, i - 1)));
		}
	}

	@Test
	public void msAdpcmBlockDecodesFromItsHeader() throws Exception {
		AppletHost host = audio("AudioFormat=msadpcm");
		byte[] block = new byte[262];
		// predictor 6 (392, -232), idelta 16, sample1 1000, sample2 900, nibbles 3 and -1
		byte[] head = { 6, 16, 0, (byte) 0xE8, 0x03, (byte) 0x84, 0x03, 0x3F };
		System.arraycopy(head, 0, block, 0, head.length);
		short[] samples = new short[512];
		((Audio) host.applet).decodeBlock(1, block, samples, 262);
		host.quit();
		assertEquals(763, samples[2]);
		assertEquals(246, samples[3]);
		assertEquals((246 * 392 + 763 * -232) / 256, samples[4]);
	}

	@Test
	public void audioHeaderIsReadLittleEndianAndUnsigned() throws Exception {
		AppletHost host = audio("AudioFormat=pcm");
		Audio audio = (Audio) host.applet;
		host.quit();
		ByteBuffer head = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
		head.putInt(0xF6010000).putInt(40).putInt(1024).putInt(7).putInt(0xF0000001).putInt(999999).putInt(0);
		head.putShort((short) 1).putShort((short) 2).putShort((short) 8000).putShort((short) 16);
		audio.GetAudioHead(head.array(), audio.au_head);
		assertEquals(0xF6010000, audio.au_head.ulHdrID);
		assertEquals(1024, audio.au_head.ulDataLength);
		assertEquals(7, audio.au_head.ulSequenceNumber);
		assertEquals(0xF0000001L, audio.au_head.ulTimeSec);
		assertEquals(999999L, audio.au_head.ulTimeUSec);
		assertEquals(2, audio.au_head.usChannels);
		assertEquals(8000, audio.au_head.usSampleRate);
		assertEquals(16, audio.au_head.usSampleBits);
	}

	@Test
	public void requestCarriesAuthorizationOnlyWhenThereIsOne() throws Exception {
		AppletHost host = audio("AudioFormat=pcm");
		Audio audio = (Audio) host.applet;
		host.quit();
		String request = "GET /audio/ACAS.cgi HTTP/1.1\r\nAccept: */*\r\nHost: cam:80\r\nUser-Agent: IP Camera Viewer\r\n"
				+ "Connection: keep-alive\r\n";
		assertEquals(request + "Authorization: Basic x\r\n\r\n", audio.GetHTTPRequestMsg("/audio/ACAS.cgi", "cam", "80", "Basic x"));
		assertEquals(request + "\r\n", audio.GetHTTPRequestMsg("/audio/ACAS.cgi", "cam", "80", ""));
		assertEquals(request + "\r\n", audio.GetHTTPRequestMsg("/audio/ACAS.cgi", "cam", "80", null));
	}
}
