/*
 * Stand-in for the page's JavaScript window as the browser's Java plug-in handed it to an applet.
 * A call prints one line "JS name(arg, arg)" on standard output and returns null.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {
	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	public Object call(String name, Object[] args) {
		StringBuilder line = new StringBuilder("JS ").append(name).append('(');
		for (int i = 0; args != null && i < args.length; i++)
			line.append(i == 0 ? "" : ", ").append(args[i]);
		System.out.println(line.append(')'));
		return null;
	}
}
