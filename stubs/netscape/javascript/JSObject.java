package netscape.javascript;

import java.applet.Applet;

/**
 * Stand-in for the browser plug-in's LiveConnect window object (see README.md).
 * Outside a browser there is no JavaScript window.
 */
public abstract class JSObject {

	public static JSObject getWindow(Applet applet) throws JSException {
		throw new JSException("No JavaScript window outside a browser");
	}
}
