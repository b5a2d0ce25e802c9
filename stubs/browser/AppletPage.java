package browser;

import com.meetme.core.applet.PhotoUploadApplet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

/**
 * Stand-in for the web page and the browser's Java plug-in (see README.md): it creates the applet, hands it
 * the page's parameters and a code base, puts it in a frame, lays it out once init() has built it, and starts it.
 * Arguments, as name=value: codebase (a folder, or an http URL ending in /) and the applet's parameters (endPoint, caseId).
 */
public class AppletPage {

	public static void main(String[] args) throws MalformedURLException {
		open(args);
	}

	public static PhotoUploadApplet open(String... args) throws MalformedURLException {
		final Map<String, String> params = new HashMap<String, String>();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			params.put(arg.substring(0, eq), arg.substring(eq + 1));
		}
		String base = params.get("codebase");
		final URL codeBase = base.startsWith("http:") ? new URL(base) : new File(base).toURI().toURL();

		PhotoUploadApplet applet = new PhotoUploadApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return codeBase;
			}

			public URL getCodeBase() {
				return codeBase;
			}

			public String getParameter(String name) {
				return params.get(name);
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});

		JFrame frame = new JFrame("Photo Upload");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(applet);
		frame.setSize(800, 600);
		frame.setVisible(true);
		applet.init();
		frame.validate();
		applet.start();
		return applet;
	}
}
