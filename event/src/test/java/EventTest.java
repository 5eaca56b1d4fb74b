/*
 * Checks which JavaScript calls the Event applet makes on the page for each line the shared camera
 * sends, reading them from the shared log. subscriptions counts the authorized web_event.cgi
 * requests in that log. send appends md1=off to every batch and cuts the log at that line's
 * swapImageMotion(0), so its result holds only what the batch caused. The tests cover the input,
 * motion and recording mappings, lines that must produce nothing, and which pages subscribe.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/* Event in AppletHost against the camera stand-in. */
public class EventTest extends StandIns {
	static Camera camera;

	@BeforeClass
	public static void startCamera() throws IOException {
		camera = new Camera(0, MEDIA, 0);
	}

	@AfterClass
	public static void stopCamera() throws IOException {
		camera.close();
	}

	static AppletHost event(String page, String... pairs) throws Exception {
		return start(camera, page, "Event", pairs);
	}

	static int subscriptions() {
		// split with -1 keeps trailing empty strings, so n requests always give n+1 pieces, even
		// when the log ends with a request line.
		return log().split("GET /cgi/web_event.cgi HTTP/1.1\tAuthorization: Basic dXNlcjpwYXNz\n", -1).length - 1;
	}

	/* Sends the lines as the camera and answers the page calls that followed. */
	static String send(String... lines) throws InterruptedException {
		int from = log.size();
		for (String line : lines)
			camera.event(line);
		// md1=off ends every batch, and its swapImageMotion(0) is awaited, so the earlier lines
		// are taken as handled once it shows up.
		camera.event("md1=off");
		await(() -> log().substring(from).contains("JS swapImageMotion(0)\n"));
		String calls = log().substring(from);
		// Cutting at the last swapImageMotion(0) removes only the closing line's call, so a
		// swapImageMotion(0) caused by the batch itself stays in the result.
		return calls.substring(0, calls.lastIndexOf("JS swapImageMotion(0)\n"));
	}

	/* Event on the index page with webEvent=1, once the camera has its subscription. */
	static AppletHost subscribed() throws Exception {
		int before = subscriptions();
		AppletHost host = event("/index.html", "webEvent=1", "pageContext=Basic dXNlcjpwYXNz");
		// The new subscription request must show up in the log before events are sent; otherwise
		// camera.event lines could go out before the applet listens.
		await(() -> subscriptions() == before + 1);
		Thread.sleep(300);
		return host;
	}

	@Test
	public void cameraEventsReachThePage() throws Exception {
		AppletHost host = subscribed();
		// Expected calls: gp_input_2=on gives checkGPInput(2, 1) and md1=on gives
		// swapImageMotion(1). keep_alive and unknown=on give nothing, and in_recording=off gives
		// swapImageNotifyRecord(0).
		assertEquals("JS checkGPInput(2, 1)\nJS swapImageMotion(1)\nJS swapImageNotifyRecord(0)\n",
				send("gp_input_2=on", "md1=on", "keep_alive", "unknown=on", "in_recording=off"));
		assertEquals(1, host.call("testInstalledJRE"));
		host.quit();
	}

	@Test
	public void everyInputNumberAndStateIsMapped() throws Exception {
		AppletHost host = subscribed();
		for (int n = 1; n <= 4; n++) {
			for (String name : new String[] { "gp_input_" + n, "input" + n }) {
				// Both name forms, gp_input_N and inputN, must map to the same calls for inputs 1
				// to 4.
				assertEquals("JS checkGPInput(" + n + ", 1)\nJS checkGPInput(" + n + ", 0)\n", send(name + "=on", name + "=off"));
			}
		}
		// motion_detected_1 acts like md1, and recording like in_recording; gp_input_5 and
		// md1=maybe give no call at all.
		assertEquals("JS swapImageMotion(1)\nJS swapImageNotifyRecord(1)\nJS swapImageNotifyRecord(0)\n",
				send("motion_detected_1=on", "recording=on", "recording=off", "gp_input_5=on", "md1=maybe"));
		host.quit();
	}

	@Test
	public void subscribesOnlyWithWebEventOrOnTheIndexPage() throws Exception {
		int before = subscriptions();
		AppletHost other = event("/setup.html", "pageContext=Basic dXNlcjpwYXNz");
		// Two seconds with no new subscription shows that /setup.html, which has no webEvent,
		// doesn't subscribe.
		Thread.sleep(2000);
		assertEquals(before, subscriptions());
		other.quit();
		// /cgi/index.cgi counts as the index page, so it subscribes even without webEvent=1.
		AppletHost index = event("/cgi/index.cgi", "pageContext=Basic dXNlcjpwYXNz");
		await(() -> subscriptions() == before + 1);
		index.quit();
		assertFalse(log().contains("JS reloadImg"));
	}
}
