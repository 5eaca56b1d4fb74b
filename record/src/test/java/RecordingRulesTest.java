/*
 * Checks rules kept by Recording and RecordBaseObject: μ-law and MS ADPCM decoding, unsigned
 * parsing of the 40-byte little-endian audio and video headers, the stream asked for again on
 * reconnect, one AVI file per camera minute, the error the page gets when the folder can't be
 * written, and byte searches. Private members are reached by reflection, so renaming them breaks
 * these tests only when they run, not when they compile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Selector;
import java.nio.file.Files;

import org.junit.Test;

import record.RecordBaseObject;
import record.Recording;

public class RecordingRulesTest extends StandIns {

	@Test
	public void muLawTableSpansBothSignsAndGrowsWithTheSegment() throws Exception {
		Recording recording = new Recording("127.0.0.1", "1", "x", null, 320, 240, null, "mulaw");
		Method decode = Recording.class.getDeclaredMethod("muLawDecode", byte[].class);
		decode.setAccessible(true);
		// All 256 byte values, 0 to 255, go through one call so the check sees the whole table.
		byte[] codes = new byte[256];
		for (int i = 0; i < 256; i++)
			codes[i] = (byte) i;
		checkMuLaw((byte[]) decode.invoke(recording, (Object) codes));
	}

	@Test
	public void msAdpcmBlockDecodesFromItsHeader() {
		Recording recording = new Recording("127.0.0.1", "1", "x", null, 320, 240, null, "msadpcm");
		short[] samples = new short[512];
		// 262 is the block length, the same one Camera uses for its MS ADPCM stream; both decodes
		// write into one array, so the second check sees only the second result.
		recording.decodeBlock(1, msAdpcmBlock(), samples, 262);
		checkMsAdpcm(samples);
		byte[] block = msAdpcmBlock();
		// A first header byte of 7 must still decode to the samples the check expects.
		block[0] = 7;
		recording.decodeBlock(1, block, samples, 262);
		checkMsAdpcm(samples);
	}

	@Test
	public void audioAndVideoHeadersAreUnsignedLittleEndian() throws Exception {
		Recording recording = new Recording("127.0.0.1", "1", "x", null, 320, 240, null, "pcm");
		ByteBuffer head = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
		// From offset 0: id, header length, content length 70000, sequence 7, seconds 0xF0000001,
		// microseconds, a zero int, then shorts at 28, 30 and 32. 0xF0000001 is negative as an
		// int, so reading back 0xF0000001L shows it is taken as unsigned.
		head.putInt(0xF6010000).putInt(40).putInt(70000).putInt(7).putInt(0xF0000001).putInt(999999).putInt(0);
		head.putShort((short) 1).putShort((short) 2).putShort((short) 16);
		Class<?> audioInfo = Class.forName("record.Recording$AudioInfo");
		Constructor<?> create = audioInfo.getDeclaredConstructor(Recording.class);
		create.setAccessible(true);
		Object audio = create.newInstance(recording);
		// Invoked with a null target, as parsingAudioParameter is static; AudioInfo's constructor
		// takes the enclosing Recording.
		Recording.class.getMethod("parsingAudioParameter", audioInfo, byte[].class).invoke(null, audio, head.array());
		assertEquals(7, field(audio, "ulSequenceNumber"));
		assertEquals(0xF0000001L, field(audio, "sec"));
		assertEquals(999999L, field(audio, "usec"));
		assertEquals((short) 2, field(audio, "usChannels"));

		byte[] stream = new byte[60];
		// The same header becomes a video one: a new id, and the short at 28 set to 1 for
		// frameType; placing it at offset 20 checks that parsingMP4Info reads from the offset it
		// is given.
		head.putInt(0, 0xF5010000).putShort(28, (short) 1);
		System.arraycopy(head.array(), 0, stream, 20, 40);
		Method parse = Recording.class.getDeclaredMethod("parsingMP4Info", Class.forName("record.Recording$mp4Info"), byte[].class, int.class);
		parse.setAccessible(true);
		Object mp4 = field(recording, "mp4Info");
		parse.invoke(recording, mp4, stream, 20);
		assertEquals(70000, field(mp4, "contentLength"));
		assertEquals(0xF0000001L, field(mp4, "sec"));
		assertEquals((short) 1, field(mp4, "frameType"));
	}

	@Test
	public void aReconnectAsksAgainForTheStreamBeingRecorded() throws Exception {
		Camera camera = new Camera(0, MEDIA, 0);
		Recording recording = new Recording("127.0.0.1", "" + camera.getPort(), "x", null, 320, 240, null, "pcm");
		recording.startWriteAVI(2, "h264", 320, 240);
		int from = log.size();
		try (Selector selector = Selector.open()) {
			// The expected request carries the codec and profile id given to startWriteAVI above.
			recording.reconnectSocket(selector, "video");
			await(() -> log().substring(from).contains("GET /video/ACVS-H264.cgi?profileid=2 HTTP/1.1"));
		} finally {
			camera.close();
		}
	}

	@Test
	public void eachCameraMinuteGoesIntoItsOwnFile() throws Exception {
		File folder = Files.createTempDirectory("minutes").toFile();
		Recording recording = new Recording("127.0.0.1", "1", folder.getPath(), null, 320, 240, null, "pcm");
		recording.startWriteAVI(1, "mjpg", 320, 240);
		recording.initCommonParameter();
		// 1800000000 is a whole minute (30000000 × 60), so seconds 50 and 55 share a file, 62
		// opens the next at second 02 and 130 the one after at second 10.
		long minute = 1800000000L / 60 * 60;
		byte[] data = new byte[1024];
		for (long sec : new long[] { minute + 50, minute + 55, minute + 62, minute + 130 }) {
			assertEquals(2, recording.writeToAVIFile(data, sec, 0, 'A', 1024, 0, (short) 1, 0));
			assertEquals(2, recording.writeToAVIFile(data, sec, 0, 'V', 1000, 0, (short) 1, 0));
		}
		// data from before the open file's minute asks for a reconnect
		assertEquals(4, recording.writeToAVIFile(data, minute + 62, 0, 'A', 1024, 0, (short) 1, 0));
		recording.closeAllAviFile();

		// Each name is the minute's stamp plus the second of its first write; frames counts the
		// video writes that fell in each file.
		String[] names = { "20270115_0800", "20270115_0801", "20270115_0802" };
		String[] seconds = { "50", "02", "10" };
		int[] frames = { 2, 1, 1 };
		for (int i = 0; i < 3; i++) {
			File avi = new File(folder, "20270115/08/" + names[i] + seconds[i] + ".avi");
			byte[] file = Files.readAllBytes(avi.toPath());
			ByteBuffer b = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
			// Offset 4 holds the file size less the 8 bytes before it, as RIFF requires; offset 48
			// the frame count, and 264 a value expected to grow by 512 for each 1024-byte audio
			// write.
			assertEquals(file.length - 8, b.getInt(4));
			assertEquals(frames[i], b.getInt(48));
			assertEquals(frames[i] * 512, b.getInt(264));
		}
	}

	@Test
	public void aFolderThatCantBeWrittenIsReportedToThePage() throws Exception {
		// A plain file is given as the folder, so no directory can be created under its path.
		File notAFolder = Files.createTempFile("storing", ".txt").toFile();
		Recording recording = new Recording("127.0.0.1", "1", notAFolder.getPath(), null, 320, 240, null, "pcm");
		recording.startWriteAVI(1, "mjpg", 320, 240);
		recording.initCommonParameter();
		int from = log.size();
		assertEquals(2, recording.writeToAVIFile(new byte[1024], 1800000000L, 0, 'A', 1024, 0, (short) 1, 0));
		assertTrue(log().substring(from).contains("JS showDiscWritingError(" + notAFolder.getPath()));
	}

	@Test
	public void byteSearchesFindTheFirstMatchFromWhereTheyStart() {
		RecordBaseObject search = new RecordBaseObject();
		byte[] data = "--frame\r\nContent-Length: 5\r\n\r\nabcde\r\n--frame".getBytes();
		// In this data the blank line after the header starts at 26, the body at 30 and the second
		// --frame at 37.
		assertEquals(26, search.byteArrayIndex(data, "\r\n\r\n".getBytes()));
		assertEquals(-1, search.byteArrayIndex(data, "\r\n\r\n\r\n".getBytes()));
		assertEquals(-1, search.byteArrayIndex("ab".getBytes(), "abc".getBytes()));
		// the later searches answer the distance from their start
		assertEquals(37 - 10, search.getByteArrayIndex(data, "--frame", 10));
		assertEquals(0, search.getByteArrayIndex(data, "--frame", 0));
		assertEquals(37 - 3, search.getByteArrayIndex(data, "--frame".getBytes(), 3));
		assertEquals(-1, search.getByteArrayIndex(data, "framez".getBytes(), 3));
		assertEquals("5", search.getHeaderValue(new String(data), "Content-Length:"));
	}
}
