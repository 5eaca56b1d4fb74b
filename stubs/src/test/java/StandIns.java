import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/* What the applets' tests share: the camera stand-in, the page's output, waiting, and the sound checks. */
public class StandIns {
	public static final File MEDIA = new File("../stubs/camera");
	/* Everything printed: the page's JS calls, statuses, the camera's requests. */
	public static final ByteArrayOutputStream log = new ByteArrayOutputStream();

	static {
		PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				log.write(b);
			}
		}, true));
	}

	public static String log() {
		return log.toString();
	}

	public static AppletHost start(Camera camera, String page, String applet, String... pairs) throws Exception {
		return new AppletHost("http://127.0.0.1:" + camera.getPort() + page, applet, pairs);
	}

	/* A private field of the applet or helper, read as its own code reads it. */
	public static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	/* The file's size, once it has stopped growing for a second and a half. */
	public static long settled(File file) throws InterruptedException {
		long size;
		do {
			size = file.length();
			Thread.sleep(1500);
		} while (file.length() != size);
		return size;
	}

	public static short[] samples(byte[] pcm) {
		short[] samples = new short[pcm.length / 2];
		ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		return samples;
	}

	/*
	 * Each 512 samples of the sound from the given block on are, as decoded, the next block of the
	 * camera's audio.pcm; exactly so where the camera sent PCM.
	 */
	public static void checkBlocksInOrder(String what, byte[] pcm, int fromBlock, boolean exact) throws IOException {
		short[] served = samples(Files.readAllBytes(new File(MEDIA, "audio.pcm").toPath()));
		short[] sound = samples(pcm);
		int blocks = served.length / 512;
		int previous = -1;
		for (int block = fromBlock * 512; block + 512 <= sound.length; block += 512) {
			int best = 0;
			double bestCorrelation = 0;
			for (int k = 0; k < blocks; k++) {
				double correlation = Math.abs(correlation(sound, block, served, k * 512));
				if (correlation > bestCorrelation) {
					bestCorrelation = correlation;
					best = k;
				}
			}
			assertTrue(what + " block " + block / 512 + ": " + bestCorrelation, bestCorrelation > 0.95);
			if (exact)
				assertArrayEquals(Arrays.copyOfRange(served, best * 512, best * 512 + 512), Arrays.copyOfRange(sound, block, block + 512));
			if (previous >= 0)
				assertEquals(what + " block " + block / 512, (previous + 1) % blocks, best);
			previous = best;
		}
	}

	/* Leaves out the first two samples of a block, which MS ADPCM keeps in its header. */
	static double correlation(short[] a, int from, short[] b, int at) {
		double ab = 0, aa = 0, bb = 0;
		for (int i = 2; i < 512; i++) {
			ab += a[from + i] * b[at + i];
			aa += a[from + i] * a[from + i];
			bb += b[at + i] * b[at + i];
		}
		return ab / Math.sqrt(aa * bb + 1);
	}

	public static short sample(byte[] pcm, int i) {
		return ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).getShort(2 * i);
	}

	/* A mu-law table: 0x00 and 0x80 full scale of opposite signs, 0xFF silence, symmetric, shrinking towards 0xFF. */
	public static void checkMuLaw(byte[] pcm) {
		assertTrue(Math.abs(sample(pcm, 0x00)) > 30000);
		assertEquals(-sample(pcm, 0x00), sample(pcm, 0x80));
		assertTrue(Math.abs(sample(pcm, 0xFF)) <= 8);
		for (int i = 0x81; i < 0xFF; i++) {
			assertEquals(-sample(pcm, i - 0x80), sample(pcm, i));
			assertTrue(Math.abs(sample(pcm, i)) < Math.abs(sample(pcm, i - 1)));
		}
	}

	/* An MS ADPCM block: predictor 6 (392, -232), idelta 16, sample1 1000, sample2 900, nibbles 3 and -1, then 0. */
	public static byte[] msAdpcmBlock() {
		byte[] block = new byte[262];
		byte[] head = { 6, 16, 0, (byte) 0xE8, 0x03, (byte) 0x84, 0x03, 0x3F };
		System.arraycopy(head, 0, block, 0, head.length);
		return block;
	}

	public static void checkMsAdpcm(short[] samples) {
		assertEquals(763, samples[2]);
		assertEquals(246, samples[3]);
		// nibble 0 predicts from the last two samples alone
		assertEquals((246 * 392 + 763 * -232) / 256, samples[4]);
	}

	/* The request text the applets send, with and without Authorization. */
	public static void checkRequest(String request, String withAuthorization, String withEmpty) {
		String head = request + " HTTP/1.1\r\nAccept: */*\r\nHost: cam:80\r\nUser-Agent: IP Camera Viewer\r\nConnection: keep-alive\r\n";
		assertEquals(head + "Authorization: Basic x\r\n\r\n", withAuthorization);
		assertEquals(head + "\r\n", withEmpty);
	}
}
