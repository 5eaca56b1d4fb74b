/*
 * Stand-in for the IP camera: serves on 127.0.0.1 the HTTP endpoints that the applets call, from
 * the media files of a folder (*.jpg, video.m4v, video.h264, audio.pcm, audio.ulaw,
 * audio.msadpcm), and appends what is posted to /dev/speaker.cgi to speaker.pcm in that folder.
 * Each line typed on standard input goes out as a web event.
 *
 *   Camera <port> <folder> [minuteswest]
 */
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public class Camera {
	private final File folder;
	private final int minutesWest;
	private final ServerSocket server;
	private final List<OutputStream> subscribers = new CopyOnWriteArrayList<>();
	private final List<Socket> connections = new CopyOnWriteArrayList<>();
	private int nextJpeg;

	public static void main(String[] args) throws IOException {
		Camera camera = new Camera(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 0);
		System.out.println("camera on 127.0.0.1:" + camera.getPort());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;)
			camera.event(line);
	}

	public Camera(int port, File folder, int minutesWest) throws IOException {
		this.folder = folder;
		this.minutesWest = minutesWest;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					Thread serve = new Thread(() -> serve(socket));
					serve.setDaemon(true);
					serve.start();
				} catch (IOException e) {
					return;
				}
			}
		});
		accept.start();
		Thread keepAlive = new Thread(() -> {
			while (!server.isClosed()) {
				sleep(10000);
				event("keep_alive");
			}
		});
		keepAlive.setDaemon(true);
		keepAlive.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/* Turns the camera off: no new connections, and the open ones are cut. */
	public void close() throws IOException {
		server.close();
		for (Socket socket : connections)
			socket.close();
	}

	/* Sends one line to every subscriber of /cgi/web_event.cgi. */
	public void event(String line) {
		for (OutputStream out : subscribers) {
			try {
				out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
				out.flush();
			} catch (IOException e) {
				subscribers.remove(out);
			}
		}
	}

	private void serve(Socket socket) {
		connections.add(socket);
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String request = readLine(in);
			String authorization = null;
			for (String header; (header = readLine(in)).length() != 0;)
				if (header.regionMatches(true, 0, "Authorization:", 0, 14))
					authorization = header.substring(14).trim();
			System.out.println(request + (authorization == null ? "" : "\tAuthorization: " + authorization));
			String[] words = request.split(" ");
			String path = words.length > 1 ? words[1].replaceAll("\\?.*", "") : "";
			if (words[0].equals("POST") && path.equals("/dev/speaker.cgi"))
				speaker(in);
			else if (path.equals("/image/jpeg.cgi"))
				jpeg(out);
			else if (path.equals("/video/mjpg.cgi"))
				mjpg(out);
			else if (path.equals("/video/ACVS.cgi"))
				acvs(out, "video.m4v");
			else if (path.equals("/video/ACVS-H264.cgi"))
				acvs(out, "video.h264");
			else if (path.equals("/audio/ACAS.cgi"))
				acas(out, "audio.pcm", 1024, 1);
			else if (path.equals("/audio/ACAS-ULAW.cgi"))
				acas(out, "audio.ulaw", 512, 7);
			else if (path.equals("/audio/ACAS-MSADPCM.cgi"))
				acas(out, "audio.msadpcm", 262, 2);
			else if (path.equals("/cgi/web_event.cgi"))
				webEvent(out);
			else
				notFound(out);
		} catch (IOException e) {
			// the applet went away
		} finally {
			connections.remove(socket);
		}
	}

	private void jpeg(OutputStream out) throws IOException {
		File[] jpegs = jpegs();
		if (jpegs.length == 0) {
			notFound(out);
			return;
		}
		File file;
		synchronized (this) {
			file = jpegs[nextJpeg++ % jpegs.length];
		}
		byte[] data = Files.readAllBytes(file.toPath());
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
		Instant now = Instant.now();
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		response.write(("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + data.length
				+ "\r\nx-width: " + image.getWidth() + "\r\nx-height: " + image.getHeight()
				+ "\r\nDate: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(now.atOffset(ZoneOffset.UTC))
				+ "\r\nx-ts-usec: " + now.getNano() / 1000 + "\r\nx-tz-minuteswest: " + minutesWest + "\r\n\r\n")
				.getBytes(StandardCharsets.US_ASCII));
		response.write(data);
		out.write(response.toByteArray());
		out.flush();
	}

	private void mjpg(OutputStream out) throws IOException {
		File[] jpegs = jpegs();
		if (jpegs.length == 0) {
			notFound(out);
			return;
		}
		List<byte[]> frames = new ArrayList<>();
		for (File jpeg : jpegs)
			frames.add(Files.readAllBytes(jpeg.toPath()));
		BufferedImage first = ImageIO.read(new ByteArrayInputStream(frames.get(0)));
		write(out, "HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=camera-frame\r\nx-width: "
				+ first.getWidth() + "\r\nx-height: " + first.getHeight() + "\r\nx-tz-minuteswest: " + minutesWest + "\r\n\r\n");
		for (int i = 0;; i++) {
			byte[] data = frames.get(i % frames.size());
			Instant now = Instant.now();
			write(out, "--camera-frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + data.length + "\r\nx-ts-sec: "
					+ now.getEpochSecond() + "\r\nx-ts-usec: " + now.getNano() / 1000 + "\r\n\r\n");
			out.write(data);
			write(out, "\r\n");
			sleep(200);
		}
	}

	private void acvs(OutputStream out, String name) throws IOException {
		File file = new File(folder, name);
		if (!file.isFile()) {
			notFound(out);
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		boolean h264 = name.endsWith(".h264");
		List<byte[]> pictures = new ArrayList<>();
		List<Integer> types = new ArrayList<>();
		int start = 0;
		for (int pos = next(data, 0); pos < data.length; pos = next(data, pos + 3)) {
			int end = next(data, pos + 3);
			int code = data[pos + 3] & 0xFF;
			if (!h264 && pictures.isEmpty() && pos > 0 && (code == 0xB3 || code == 0xB6)) {
				// the VOL goes first on its own, with no time stamp
				pictures.add(Arrays.copyOfRange(data, 0, pos));
				types.add(-1);
				start = pos;
			}
			if (h264 ? (code & 0x1F) == 1 || (code & 0x1F) == 5 : code == 0xB6) {
				boolean intra = h264 ? (code & 0x1F) == 5 : (data[pos + 4] & 0xC0) == 0;
				pictures.add(Arrays.copyOfRange(data, start, end));
				types.add(intra ? 0 : 1);
				start = end;
			}
		}
		write(out, "HTTP/1.1 200 OK\r\nContent-Type: video/ACVS\r\nx-tz-minuteswest: " + minutesWest + "\r\n\r\n");
		int first = types.get(0) == -1 ? 1 : 0;
		for (int seq = 0, i = 0;; seq++, i = i + 1 < pictures.size() ? i + 1 : first) {
			boolean vol = types.get(i) == -1;
			ByteBuffer head = header(0xF5010000, pictures.get(i).length, seq, vol ? null : Instant.now());
			head.putShort(28, (short) (vol ? 0 : types.get(i)));
			out.write(head.array());
			out.write(pictures.get(i));
			out.flush();
			if (!vol)
				sleep(200);
		}
	}

	private void acas(OutputStream out, String name, int blockSize, int format) throws IOException {
		File file = new File(folder, name);
		if (!file.isFile()) {
			notFound(out);
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		write(out, "HTTP/1.1 200 OK\r\nContent-Type: audio/ACAS\r\nx-tz-minuteswest: " + minutesWest + "\r\n\r\n");
		long begin = System.currentTimeMillis();
		for (int seq = 0;; seq++) {
			int offset = seq * blockSize % (data.length / blockSize * blockSize);
			ByteBuffer head = header(0xF6010000, blockSize, seq, Instant.now());
			head.putShort(28, (short) format).putShort(30, (short) 1).putShort(32, (short) 8000).putShort(34, (short) 16);
			out.write(head.array());
			out.write(data, offset, blockSize);
			out.flush();
			// 512 samples a block at 8000 samples a second
			long due = begin + (seq + 1) * 64L - System.currentTimeMillis();
			if (due > 0)
				sleep(due);
		}
	}

	/* The 40-byte little-endian header in front of each ACVS and ACAS packet; no time for the VOL. */
	private static ByteBuffer header(int id, int length, int seq, Instant time) {
		ByteBuffer head = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
		head.putInt(id).putInt(40).putInt(length).putInt(seq);
		if (time != null)
			head.putInt((int) time.getEpochSecond()).putInt(time.getNano() / 1000);
		return head;
	}

	private void webEvent(OutputStream out) throws IOException {
		write(out, "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n\r\n");
		subscribers.add(out);
		while (subscribers.contains(out))
			sleep(1000);
	}

	private void speaker(DataInputStream in) throws IOException {
		in.readFully(new byte[4]);
		byte[] head = new byte[40];
		try (FileOutputStream pcm = new FileOutputStream(new File(folder, "speaker.pcm"), true)) {
			while (true) {
				try {
					in.readFully(head);
				} catch (IOException e) {
					return;
				}
				byte[] data = new byte[ByteBuffer.wrap(head, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()];
				in.readFully(data);
				pcm.write(data);
				pcm.flush();
			}
		}
	}

	private static void notFound(OutputStream out) throws IOException {
		write(out, "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n");
	}

	private File[] jpegs() {
		File[] jpegs = folder.listFiles((dir, name) -> name.endsWith(".jpg"));
		if (jpegs == null)
			return new File[0];
		Arrays.sort(jpegs);
		return jpegs;
	}

	/* The position of the next 00 00 01 start code from pos, or the length. */
	private static int next(byte[] data, int pos) {
		for (; pos + 3 < data.length; pos++)
			if (data[pos] == 0 && data[pos + 1] == 0 && data[pos + 2] == 1)
				return pos;
		return data.length;
	}

	private static String readLine(DataInputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c; (c = in.read()) != '\n';) {
			if (c == -1)
				throw new IOException("end of request");
			if (c != '\r')
				line.append((char) c);
		}
		return line.toString();
	}

	private static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
