/*
 * Runs the Speaker applet against one Camera started on a temporary folder for the whole class,
 * drives it through host.call as the page would, and checks the requests the Camera logged and the
 * sound it appended to speaker.pcm. The microphone.file property decides whether SoundDevice
 * offers a microphone, so each test sets or clears it before starting the applet. Two further
 * tests check the ACAS header and the HTTP request that Speaker builds, without a camera.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/* Speaker in AppletHost against the camera stand-in and the sound card stand-in. */
public class SpeakerTest extends StandIns {
	static final File MICROPHONE = new File("../stubs/camera/audio.pcm");
	static Camera camera;
	static File folder;

	@BeforeClass
	public static void startCamera() throws IOException {
		folder = Files.createTempDirectory("camera").toFile();
		camera = new Camera(0, folder, 0);
	}

	@AfterClass
	public static void stopCamera() throws IOException {
		camera.close();
	}

	static AppletHost speaker(String... pairs) throws Exception {
		return start(camera, "/index.html", "Speaker", pairs);
	}

	/* What the camera received from one StartStreamOut is the microphone's sound less its first block. */
	static void checkSent(byte[] received) throws IOException {
		byte[] spoken = Files.readAllBytes(MICROPHONE.toPath());
		// For example, with a 20000-byte microphone file and 9000 bytes received, received bytes 0
		// to 8999 must equal file bytes 1024 to 10023; received bytes past the file's end are not
		// compared.
		int length = Math.min(received.length, spoken.length - 1024);
		assertTrue(received.length >= 8 * 1024);
		assertArrayEquals(Arrays.copyOfRange(spoken, 1024, 1024 + length), Arrays.copyOf(received, length));
	}

	@Test
	public void talkSendsTheMicrophoneBetweenStartAndStop() throws Exception {
		System.setProperty("microphone.file", MICROPHONE.getPath());
		File received = new File(folder, "speaker.pcm");
		// Deleted first, as Camera only ever appends to this file.
		received.delete();
		int from = log.size();
		AppletHost host = speaker("speaker=1", "pageContext=Basic dXNlcjpwYXNz");
		// Three and a half seconds with no StartStreamOut must produce neither a POST nor any
		// sound.
		Thread.sleep(3500);
		assertFalse(received.exists());
		assertFalse(log().substring(from).contains("POST /dev/speaker.cgi"));

		host.call("StartStreamOut");
		await(() -> received.length() >= 8 * 1024);
		// The pageContext parameter becomes the Authorization header of the speaker POST.
		assertTrue(log().substring(from).contains("POST /dev/speaker.cgi HTTP/1.1\tAuthorization: Basic dXNlcjpwYXNz\n"));
		host.call("StopStreamOut");
		// first is taken as the file's length once sending has stopped; the second session's bytes
		// are those after it, and they too must start at the microphone's second block.
		long first = settled(received);
		checkSent(Files.readAllBytes(received.toPath()));

		host.call("StartStreamOut");
		await(() -> received.length() >= first + 8 * 1024);
		host.quit();
		byte[] all = Files.readAllBytes(received.toPath());
		checkSent(Arrays.copyOfRange(all, (int) first, all.length));
	}

	@Test
	public void credentialsMayComeFromThePageLater() throws Exception {
		System.setProperty("microphone.file", MICROPHONE.getPath());
		AppletHost host = speaker("speaker=1");
		host.call("SetHTTPAuthorization Basic bGF0ZXI6cGFzcw==");
		host.call("StartStreamOut");
		await(() -> log().contains("POST /dev/speaker.cgi HTTP/1.1\tAuthorization: Basic bGF0ZXI6cGFzcw==\n"));
		host.quit();
	}

	@Test
	public void withoutAMicrophoneThePageIsTold() throws Exception {
		System.clearProperty("microphone.file");
		AppletHost host = speaker("speaker=1", "pageContext=Basic dXNlcjpwYXNz");
		host.call("StartStreamOut");
		// With the property cleared, SoundDevice offers no microphone, so the page gets a stream()
		// call and the status line.
		await(() -> log().contains("JS stream()\n") && log().contains("status: Can't get microphone device.\n"));
		host.quit();
	}

	@Test
	public void acasHeaderLayout() {
		// Bytes 8 to 11 hold the payload length, which Camera.speaker reads to know how much of
		// each packet to append.
		ByteBuffer head = ByteBuffer.wrap(Speaker.GetACASByteArray(40, 1024, 9, 0, 0, 0, (short) 1, (short) 8000, (short) 16))
				.order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(40, head.capacity());
		assertArrayEquals(new byte[] { 0, 0, 1, (byte) 0xF6 }, Arrays.copyOf(head.array(), 4));
		assertEquals(40, head.getInt(4));
		assertEquals(1024, head.getInt(8));
		assertEquals(9, head.getInt(12));
		// The last three arguments land at 30, 32 and 34, the offsets where Camera's ACAS stream
		// puts 1, 8000 and 16.
		assertEquals(16, head.getShort(28));
		assertEquals(1, head.getShort(30));
		assertEquals(8000, head.getShort(32));
		assertEquals(16, head.getShort(34));
		assertEquals(0, head.getInt(36));
	}

	@Test
	public void requestCarriesAuthorizationOnlyWhenThereIsOne() {
		Speaker speaker = new Speaker();
		checkRequest("GET /x", speaker.GetHTTPRequestMsg("/x", "cam", "80", "Basic x"), speaker.GetHTTPRequestMsg("/x", "cam", "80", ""));
	}
}
