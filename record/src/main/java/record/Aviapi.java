/*
 * Each AVI file is built in three steps: aviOpen makes the folder and file and writes a fixed-size
 * header; aviVideoWrite and aviAudioWrite append chunks; aviClose finishes the file. The folder
 * and file name come from ai.sec shifted by the time offset and formatted in UTC. Each chunk
 * appended after the header gets a 16-byte idx1 entry in an in-memory buffer. aviClose appends
 * that index and rewrites the header with the final frame count, sound length, largest chunk and
 * sizes. State shared across these calls: the open file, the offset of the movi list, the index
 * buffer and the counters.
 */
package record;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

// Writes one AVI (RIFF) file: a video stream, a 16-bit PCM audio stream and an idx1 index.
public class Aviapi {

	/**
	 * These fields go straight into the audio strf chunk; cbSize zero bytes are written after
	 * them, and nBlockAlign also sets the audio stream's scale.
	 */
	public static class AviAudio {
		public int wFormatTag;
		public int nChannels;
		public int nSamplesPerSec;
		public int nAvgBytesPerSec;
		public int nBlockAlign;
		public int wBitsPerSample;
		public int cbSize;
	}

	public static class AviMp4Para {
		public int width;
		public int height;
	}

	public static class AviMp4 {
		public AviMp4Para m_mp4para = new AviMp4Para();
	}

	/**
	 * Here the code reads audio, the mp4 width and height, fps, sec and the first and last video
	 * time stamps; aviOpen sets fileName.
	 */
	public static class AviInfo {
		public AviAudio audio = new AviAudio();
		public AviMp4 mp4 = new AviMp4();
		public int fps;
		public long sec;
		public long usec;
		public long vts;
		public long first_video_frame_time_stamp;
		public long end_video_frame_time_stamp;
		public int seq;
		public String fileName;
	}

	/**
	 * Every method takes its own AviInfo argument and uses that one rather than this field.
	 */
	public AviInfo ai = new AviInfo();

	private RandomAccessFile file;
	private String fourcc;
	private long moviPos; // offset of the "movi" fourcc
	/**
	 * One 16-byte entry per chunk, in file order: id, flags, offset from the movi fourcc, and
	 * length.
	 */
	private ByteArrayOutputStream index;
	private int videoFrames;
	private long audioBytes;
	/**
	 * The largest chunk payload so far; it is written into the header as the suggested buffer
	 * size.
	 */
	private int maxChunk;

	/*
	 * Function -	 aviOpen
	 * 	
	 * args			- ai, path, timeOffsetMin, audioFormat, videoType (mjpg, mp4, h264)
	 * 
	 * return  		- 0, or -1 when the folder or the file can't be created
	 */	
	public int aviOpen(AviInfo ai, String path, int timeOffsetMin, String audioFormat, String videoType) throws IOException {
		// ai.sec is in seconds; the offset in minutes is subtracted and the result formatted in
		// UTC, so an offset of -480 names the file 8 hours ahead of UTC.
		Date cameraTime = new Date((ai.sec - timeOffsetMin * 60L) * 1000);
		String delimiter = System.getProperty("file.separator");
		// The folder is path/yyyyMMdd/HH, and the file is named yyyyMMdd_HHmmss.avi inside it, so
		// two opens in the same second share one name.
		String folder = path + delimiter + format("yyyyMMdd", cameraTime) + delimiter + format("HH", cameraTime);
		ai.fileName = folder + delimiter + format("yyyyMMdd_HHmmss", cameraTime) + ".avi";
		if (!new File(folder).isDirectory() && !new File(folder).mkdirs()) {
			return -1;
		}
		try {
			file = new RandomAccessFile(ai.fileName, "rw");
		} catch (FileNotFoundException e) {
			return -1;
		}
		// Truncating means a file reopened under the same name starts empty, rather than keeping
		// old chunks past the new header.
		file.setLength(0);
		// Any type naming neither h264 nor mp4 is written as MJPG.
		if (videoType.indexOf("h264") != -1) {
			fourcc = "H264";
		} else if (videoType.indexOf("mp4") != -1) {
			fourcc = "XVID";
		} else {
			fourcc = "MJPG";
		}
		index = new ByteArrayOutputStream();
		videoFrames = 0;
		audioBytes = 0;
		maxChunk = 0;
		// The first header write sets moviPos and makes the header fill the file up to where the
		// first chunk goes.
		writeHeader(ai, false);
		return 0;
	}

	public void aviVideoWrite(AviInfo ai, byte[] buf, int size, byte[] vol, int volLeng) throws IOException {
		if (vol == null) {
			volLeng = 0;
		}
		// A non-null vol is written in front of this frame in the same chunk, but only buf is
		// checked for a key frame.
		writeChunk("00dc", vol, volLeng, buf, size, isKeyFrame(buf, size));
		videoFrames++;
	}

	public void aviAudioWrite(AviInfo ai, byte[] buf, int size) throws IOException {
		// Every audio chunk is marked as a key frame in the index.
		writeChunk("01wb", null, 0, buf, size, true);
		audioBytes += size;
	}

	public void aviClose(AviInfo ai) throws IOException {
		if (file == null) {
			return;
		}
		// The index goes after the last chunk; the header is then rewritten with closing set, so
		// the movi list no longer covers idx1.
		file.seek(file.length());
		file.write("idx1".getBytes("ASCII"));
		file.write(le(index.size()));
		file.write(index.toByteArray());
		writeHeader(ai, true);
		file.close();
		file = null;
	}

	/**
	 * Appends one chunk at the end of the file and records its index entry. The length written
	 * excludes the pad byte; an odd length, such as 1025, is followed by one zero byte, so the
	 * next chunk starts on an even offset.
	 */
	private void writeChunk(String id, byte[] head, int headLen, byte[] buf, int size, boolean key) throws IOException {
		int length = headLen + size;
		long pos = file.length();
		index.write(id.getBytes("ASCII"));
		index.write(le(key ? 0x10 : 0));
		// The offset is counted from the movi fourcc, so 4 means a chunk right after it.
		index.write(le((int) (pos - moviPos)));
		index.write(le(length));
		maxChunk = Math.max(maxChunk, length);
		// The seek makes the chunk land at the end of the file, even though writeHeader leaves the
		// file pointer right after the header.
		file.seek(pos);
		file.write(id.getBytes("ASCII"));
		file.write(le(length));
		if (headLen > 0) {
			file.write(head, 0, headLen);
		}
		file.write(buf, 0, size);
		if (length % 2 != 0) {
			file.write(0);
		}
	}

	// a JPEG is a key frame; MPEG-4 needs an I-VOP, H.264 an IDR slice
	private boolean isKeyFrame(byte[] buf, int size) {
		if (fourcc.equals("MJPG")) {
			return true;
		}
		// Only 3-byte start codes are searched; 00 00 00 01 contains one. Stopping at i + 4 < size
		// keeps buf[i + 4] in range.
		for (int i = 0; i + 4 < size; i++) {
			if (buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1) {
				int code = buf[i + 3] & 0xFF;
				// For H.264, the low five bits of the NAL header must be 5. For MPEG-4, the code
				// must be 0xB6 and the next byte's top two bits zero.
				if (fourcc.equals("H264") ? (code & 0x1F) == 5 : code == 0xB6 && (buf[i + 4] & 0xC0) == 0) {
					return true;
				}
			}
		}
		return false;
	}

	// RIFF, hdrl and the movi list head: fixed sizes, so aviClose rewrites it in place with the counts
	private void writeHeader(AviInfo ai, boolean closing) throws IOException {
		int width = ai.mp4.m_mp4para.width;
		int height = ai.mp4.m_mp4para.height;
		int strfAudio = 18 + ai.audio.cbSize;
		// The fixed parts add up to 276 bytes: "hdrl", avih, the video LIST head, strh and strf,
		// then the audio LIST head, strh and strf head. With cbSize 0, hdrl is 294, and the buffer
		// is 12 + 8 + 294 + 12 = 326 bytes.
		int hdrl = 4 + 64 + 12 + 64 + 48 + 12 + 64 + 8 + strfAudio;
		long span = ai.end_video_frame_time_stamp - ai.first_video_frame_time_stamp;
		int rate = ai.fps;
		int scale = 1;
		// Once frames and a time span are known, the frame rate is rate/scale, measured against
		// the time stamps. For example, 35 frames over a span of 7000 give 35000/7000 = 5 per 1000
		// stamp units, and avih then gets 1000000*7000/35000 = 200000.
		if (videoFrames > 0 && span > 0) {
			rate = videoFrames * 1000;
			scale = (int) span;
		}
		// Never below 1, so the audio length division can't divide by zero.
		int blockAlign = Math.max(ai.audio.nBlockAlign, 1);

		ByteBuffer b = ByteBuffer.allocate(12 + 8 + hdrl + 12).order(ByteOrder.LITTLE_ENDIAN);
		// On the first write the file is still empty, so the RIFF size is taken from the header's
		// own size.
		long end = Math.max(file.length(), b.capacity());
		fourcc(b, "RIFF");
		b.putInt((int) (end - 8));
		fourcc(b, "AVI ");
		fourcc(b, "LIST");
		b.putInt(hdrl);
		fourcc(b, "hdrl");

		fourcc(b, "avih");
		b.putInt(56);
		b.putInt((int) (1000000L * scale / Math.max(rate, 1)));
		b.putInt(0);
		b.putInt(0);
		b.putInt(0x10); // AVIF_HASINDEX
		b.putInt(videoFrames);
		b.putInt(0);
		b.putInt(2);
		// The suggested buffer size for the whole file adds 8 bytes for a chunk's id and length.
		b.putInt(maxChunk + 8);
		b.putInt(width);
		b.putInt(height);
		b.put(new byte[16]);

		fourcc(b, "LIST");
		b.putInt(4 + 64 + 48);
		fourcc(b, "strl");
		fourcc(b, "strh");
		b.putInt(56);
		fourcc(b, "vids");
		fourcc(b, fourcc);
		b.putInt(0);
		b.putInt(0);
		b.putInt(0);
		b.putInt(scale);
		b.putInt(rate);
		b.putInt(0);
		b.putInt(videoFrames);
		b.putInt(maxChunk);
		b.putInt(-1);
		b.putInt(0);
		b.putShort((short) 0);
		b.putShort((short) 0);
		b.putShort((short) width);
		b.putShort((short) height);
		fourcc(b, "strf");
		b.putInt(40);
		// The video strf is a 40-byte bitmap header: width, height, 1 plane, 24 bits, the codec
		// fourcc and a 24-bit image size.
		b.putInt(40);
		b.putInt(width);
		b.putInt(height);
		b.putShort((short) 1);
		b.putShort((short) 24);
		fourcc(b, fourcc);
		b.putInt(width * height * 3);
		b.put(new byte[16]);

		fourcc(b, "LIST");
		b.putInt(4 + 64 + 8 + strfAudio);
		fourcc(b, "strl");
		fourcc(b, "strh");
		b.putInt(56);
		fourcc(b, "auds");
		b.putInt(0);
		b.putInt(0);
		b.putInt(0);
		b.putInt(0);
		// Audio scale is the block size and rate is bytes per second, so the stream length counts
		// blocks. For example, 64000 bytes of 16-bit mono (block 2) give 32000.
		b.putInt(blockAlign);
		b.putInt(ai.audio.nAvgBytesPerSec);
		b.putInt(0);
		b.putInt((int) (audioBytes / blockAlign));
		b.putInt(ai.audio.nAvgBytesPerSec);
		b.putInt(-1);
		b.putInt(blockAlign);
		b.put(new byte[8]);
		fourcc(b, "strf");
		b.putInt(strfAudio);
		b.putShort((short) ai.audio.wFormatTag);
		b.putShort((short) ai.audio.nChannels);
		b.putInt(ai.audio.nSamplesPerSec);
		b.putInt(ai.audio.nAvgBytesPerSec);
		b.putShort((short) ai.audio.nBlockAlign);
		b.putShort((short) ai.audio.wBitsPerSample);
		b.putShort((short) ai.audio.cbSize);
		b.put(new byte[ai.audio.cbSize]);

		fourcc(b, "LIST");
		// position() is just after "LIST", so +4 skips the size field and lands on the "movi"
		// fourcc.
		moviPos = b.position() + 4;
		// While closing, the 8-byte idx1 head and the index entries are left out of the movi list
		// size.
		long moviEnd = closing ? end - 8 - index.size() : end;
		b.putInt((int) (moviEnd - moviPos));
		fourcc(b, "movi");
		// The header is written over the start of the file; its size depends only on cbSize, so
		// the chunk offsets stay valid.
		file.seek(0);
		file.write(b.array());
	}

	private static void fourcc(ByteBuffer b, String id) {
		b.put(id.getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Four bytes, least significant first, as RIFF needs for every length and index field.
	 */
	private static byte[] le(int value) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}

	private static String format(String pattern, Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		// UTC is used so that the offset subtracted in aviOpen alone decides the local time shown
		// in the names.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(date);
	}
}
