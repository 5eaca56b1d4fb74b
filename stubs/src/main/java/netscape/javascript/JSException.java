/*
 * Stand-in for the browser's netscape.javascript.JSException: the error a call into the page's
 * JavaScript may raise. A plain RuntimeException.
 */
package netscape.javascript;

public class JSException extends RuntimeException {
	public JSException(String message) {
		super(message);
	}
}
