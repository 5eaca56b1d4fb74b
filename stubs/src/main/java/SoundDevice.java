/*
 * Stand-in for the sound card: a Java Sound mixer, registered in
 * META-INF/services/javax.sound.sampled.spi.MixerProvider, with a speaker (a SourceDataLine that
 * appends what it plays to the file named by the system property speaker.file) and a microphone (a
 * TargetDataLine that reads the raw 16-bit PCM file named by microphone.file at 8000 samples a
 * second, then silence). A line is offered only while its property is set.
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SoundDevice extends MixerProvider {
	private static final Mixer.Info INFO = new Mixer.Info("SoundDevice", "stand-in", "speaker and microphone files", "1") {
	};
	// 8000 Hz, 16-bit, signed, little-endian, any number of channels
	private static final AudioFormat FORMAT = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 8000, 16,
			AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, 8000, false);

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info == null || info == INFO)
			return new SoundMixer();
		throw new IllegalArgumentException("no such mixer: " + info);
	}

	/* What the mixer and its lines share: no controls, no listeners. */
	abstract static class NoControls implements Line {
		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type control) {
			return false;
		}

		public Control getControl(Control.Type control) {
			throw new IllegalArgumentException("no controls");
		}

		/**
		 * Listeners are dropped, so no OPEN, START, STOP or CLOSE line events are ever sent,
		 * unlike Java Sound lines, which deliver them.
		 */
		public void addLineListener(LineListener listener) {
		}

		public void removeLineListener(LineListener listener) {
		}
	}

	static class SoundMixer extends NoControls implements Mixer {
		public Mixer.Info getMixerInfo() {
			return INFO;
		}

		public Line.Info[] getSourceLineInfo() {
			return offered("speaker.file", SourceDataLine.class);
		}

		public Line.Info[] getTargetLineInfo() {
			return offered("microphone.file", TargetDataLine.class);
		}

		private static Line.Info[] offered(String property, Class<?> lineClass) {
			if (System.getProperty(property) == null)
				return new Line.Info[0];
			return new Line.Info[] { new DataLine.Info(lineClass, FORMAT) };
		}

		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo(Line.Info info) {
			return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0];
		}

		public boolean isLineSupported(Line.Info info) {
			return lineClass(info) != null;
		}

		/* SourceDataLine or TargetDataLine, when the request asks for one of them, in our format, and it is offered. */
		private static Class<?> lineClass(Line.Info info) {
			for (Line.Info[] lines : new Line.Info[][] { offered("speaker.file", SourceDataLine.class), offered("microphone.file", TargetDataLine.class) }) {
				if (lines.length == 0 || !info.getLineClass().isAssignableFrom(lines[0].getLineClass()))
					continue;
				if (info instanceof DataLine.Info)
					for (AudioFormat format : ((DataLine.Info) info).getFormats())
						if (!format.matches(FORMAT))
							return null;
				return lines[0].getLineClass();
			}
			return null;
		}

		public Line getLine(Line.Info info) throws LineUnavailableException {
			Class<?> lineClass = lineClass(info);
			if (lineClass == SourceDataLine.class)
				return new SpeakerLine();
			if (lineClass == TargetDataLine.class)
				return new MicrophoneLine();
			throw new IllegalArgumentException("not offered: " + info);
		}

		public int getMaxLines(Line.Info info) {
			return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
		}

		/**
		 * Always empty, even with a line open, where a Java Sound mixer lists its open source
		 * lines.
		 */
		public Line[] getSourceLines() {
			return new Line[0];
		}

		public Line[] getTargetLines() {
			return new Line[0];
		}

		public void synchronize(Line[] lines, boolean maintainSync) {
			throw new IllegalArgumentException("no synchronization");
		}

		public void unsynchronize(Line[] lines) {
		}

		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
			return false;
		}

		public Line.Info getLineInfo() {
			return new Line.Info(Mixer.class);
		}

		public void open() {
		}

		public void close() {
		}

		public boolean isOpen() {
			return true;
		}
	}

	/* What the speaker and the microphone share: a format, open and started states. */
	abstract static class Device extends NoControls implements DataLine {
		AudioFormat format = FORMAT;
		volatile boolean open;
		volatile boolean running;
		long frames;

		/**
		 * The requested buffer size is ignored; getBufferSize stays 16000 whatever was asked.
		 */
		public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
			open(format);
		}

		public void open(AudioFormat format) throws LineUnavailableException {
			if (!format.matches(FORMAT))
				throw new LineUnavailableException("not 8000 Hz 16-bit signed little-endian: " + format);
			this.format = format;
			open();
		}

		public void open() throws LineUnavailableException {
			open = true;
		}

		public void close() {
			running = false;
			open = false;
		}

		public boolean isOpen() {
			return open;
		}

		public void start() {
			running = true;
		}

		public void stop() {
			running = false;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isActive() {
			return running;
		}

		public void drain() {
		}

		public void flush() {
		}

		public AudioFormat getFormat() {
			return format;
		}

		public int getBufferSize() {
			return 16000;
		}

		/**
		 * Fixed at 0, where a Java Sound line reports the bytes it can take or has ready without
		 * blocking.
		 */
		public int available() {
			return 0;
		}

		public int getFramePosition() {
			return (int) frames;
		}

		public long getLongFramePosition() {
			return frames;
		}

		public long getMicrosecondPosition() {
			return frames * 1000000 / 8000;
		}

		public float getLevel() {
			return AudioSystem.NOT_SPECIFIED;
		}
	}

	static class SpeakerLine extends Device implements SourceDataLine {
		public Line.Info getLineInfo() {
			return new DataLine.Info(SourceDataLine.class, FORMAT);
		}

		public int write(byte[] b, int off, int len) {
			try (FileOutputStream out = new FileOutputStream(System.getProperty("speaker.file"), true)) {
				out.write(b, off, len);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			frames += len / format.getFrameSize();
			return len;
		}
	}

	static class MicrophoneLine extends Device implements TargetDataLine {
		private byte[] sound;
		private int position;
		private long started;

		public Line.Info getLineInfo() {
			return new DataLine.Info(TargetDataLine.class, FORMAT);
		}

		public void open() throws LineUnavailableException {
			try {
				sound = Files.readAllBytes(Paths.get(System.getProperty("microphone.file")));
			} catch (IOException e) {
				throw new LineUnavailableException(e.toString());
			}
			super.open();
		}

		public void start() {
			started = System.currentTimeMillis() - frames / 8;
			super.start();
		}

		/* Blocks as a microphone does, until len bytes of 16-bit sound have been spoken. */
		public int read(byte[] b, int off, int len) {
			// An odd byte count is cut down to an even one here, where Java Sound throws
			// IllegalArgumentException for a length that is not a whole number of frames.
			len -= len % 2;
			long due = started + (frames + len / 2) / 8 - System.currentTimeMillis();
			if (due > 0) {
				try {
					Thread.sleep(due);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			for (int i = 0; i < len; i++)
				b[off + i] = position < sound.length ? sound[position++] : 0;
			frames += len / 2;
			return len;
		}
	}
}
