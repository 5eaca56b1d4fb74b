/*
 * Stand-in for the browser's Java plug-in and the page's script: creates an applet as an
 * <applet> tag with parameters would, shows it in a frame, calls init() and start(), then reads
 * standard input, each line "method arg ..." calling the applet's public method of that name and
 * argument count, the last String argument taking the rest of the line, until "quit" or the end
 * of input calls stop() and destroy(). As the plug-in kept its JVM running after destroy(), the
 * applet's threads then have a few seconds to end before the process exits.
 *
 *   AppletHost <page URL> <applet class> [name=value ...]
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.swing.JFrame;

public class AppletHost implements AppletStub, AppletContext {
	private final URL page;
	private final Map<String, String> params = new HashMap<>();
	private volatile boolean active;
	public final Applet applet;
	public final JFrame frame;

	public static void main(String[] args) throws Exception {
		String[] pairs = new String[args.length - 2];
		System.arraycopy(args, 2, pairs, 0, pairs.length);
		AppletHost host = new AppletHost(args[0], args[1], pairs);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
			if (line.trim().length() == 0)
				continue;
			try {
				Object result = host.call(line);
				if (result != null)
					System.out.println(result);
			} catch (Exception e) {
				System.out.println(e);
			}
		}
		host.quit();
		long end = System.currentTimeMillis() + 5000;
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!thread.isDaemon() && thread != Thread.currentThread() && !thread.getName().startsWith("AWT-"))
				thread.join(Math.max(1, end - System.currentTimeMillis()));
		System.exit(0);
	}

	public AppletHost(String pageURL, String className, String... pairs) throws Exception {
		page = new URL(pageURL);
		for (String pair : pairs) {
			int eq = pair.indexOf('=');
			params.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		applet = (Applet) Class.forName(className).getDeclaredConstructor().newInstance();
		applet.setStub(this);
		Dimension size = new Dimension(Integer.parseInt(params.getOrDefault("width", "200")),
				Integer.parseInt(params.getOrDefault("height", "100")));
		applet.setSize(size);
		applet.setPreferredSize(size);
		frame = new JFrame(className);
		frame.add(applet);
		frame.pack();
		frame.setVisible(true);
		applet.init();
		active = true;
		applet.start();
	}

	/* Calls the public method named by the line's first word; returns what it returns, else null. */
	public Object call(String line) throws Exception {
		String[] words = line.trim().split("\\s+");
		for (Method method : applet.getClass().getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			boolean rest = types.length > 0 && types.length < words.length - 1 && types[types.length - 1] == String.class;
			if (!method.getName().equals(words[0]) || types.length != words.length - 1 && !rest)
				continue;
			words = line.trim().split("\\s+", types.length + 1);
			Object[] args = new Object[types.length];
			for (int i = 0; i < args.length; i++)
				args[i] = types[i] == int.class ? (Object) Integer.valueOf(words[i + 1]) : words[i + 1];
			return method.invoke(applet, args);
		}
		throw new NoSuchMethodException(line);
	}

	public void quit() {
		active = false;
		applet.stop();
		applet.destroy();
		frame.dispose();
	}

	public boolean isActive() {
		return active;
	}

	public URL getDocumentBase() {
		return page;
	}

	public URL getCodeBase() {
		try {
			return new URL(page, ".");
		} catch (Exception e) {
			return page;
		}
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	public void showStatus(String status) {
		System.out.println("status: " + status);
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.emptyEnumeration();
	}

	public void showDocument(URL url) {
	}

	public void showDocument(URL url, String target) {
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}
