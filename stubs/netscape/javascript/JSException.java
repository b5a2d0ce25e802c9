package netscape.javascript;

/**
 * Stand-in for the browser plug-in's LiveConnect exception (see README.md).
 */
public class JSException extends RuntimeException {

	public JSException(String message) {
		super(message);
	}
}
