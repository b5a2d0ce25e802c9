/*
 * Drives PhotoUploadApplet end to end: AppletPage.open builds it in a frame with a code base and
 * page parameters, a DocumentService started once for the class on a free local port stores what
 * it accepts, and the scanner's feeder is a fresh temporary folder named by the scanner.feeder
 * property. Tests press buttons through invokeAndWait and answer modal dialogs from the test
 * thread. They wait for background work by joining threads named SwingWorker, the name
 * SwingWorker.start gives its thread, and then flushing the event queue. Page images must be
 * written with pages() before open so the feeder holds them when Scan runs.
 */
package com.meetme.core.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import browser.AppletPage;
import documentservice.DocumentService;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The applet's jobs, run as the stand-in page starts it, against the scanner and document service stand-ins.
 */
public class PhotoUploadAppletTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One storage folder lives for the whole class, so documents stored by earlier tests stay in
	 * it.
	 */
	private static File storage;
	private static String endPoint;
	/**
	 * Set by each test, either by open() or by the start thread, and its frame is disposed after
	 * the test.
	 */
	private PhotoUploadApplet applet;
	private File feeder;

	@BeforeClass
	public static void startService() throws Exception {
		storage = Files.createTempDirectory("storage").toFile();
		int port = freePort();
		// The service end point path below must match the name DocumentService deploys under,
		// "DocumentService".
		DocumentService.main(new String[] {"" + port, storage.getPath()});
		endPoint = "http://localhost:" + port + "/axis/services/DocumentService";
	}

	/**
	 * Binding port 0 lets the system pick an unused port; the number is kept after closing, both
	 * to start the service and, at the service-down test, as an address nobody listens on.
	 */
	private static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	@Before
	public void feeder() throws IOException {
		// scanner.feeder is read each time SourceManager makes a source, so it must be set before
		// the applet scans.
		feeder = tmp.newFolder("feeder");
		System.setProperty("scanner.feeder", feeder.getPath());
	}

	@After
	public void close() {
		// dispose() sends no window-closing event, so the frame's EXIT_ON_CLOSE does not end the
		// test JVM.
		if (applet != null)
			SwingUtilities.getWindowAncestor(applet).dispose();
	}

	@Test
	public void startShowsTheViewerAndInstallsTheScannerLibrary() throws Exception {
		// The library lives in the JRE's bin folder; deleting it first forces start to install it
		// again.
		File library = new File(System.getProperty("java.home") + "\\bin\\AspriseJTwain.dll");
		library.delete();
		final int port = droppingServer();
		// The applet is opened on its own thread because start shows a modal message and blocks
		// until it is answered, which the test thread does below. The code base is the dropping
		// server, so the download is cut short and the install fails.
		Thread start = new Thread() {
			public void run() {
				try {
					applet = AppletPage.open("codebase=http://localhost:" + port + "/", "endPoint=" + endPoint, "caseId=42");
				} catch (MalformedURLException e) {
					throw new RuntimeException(e);
				}
			}
		};
		start.start();
		assertEquals("Problem installing scanner library", answer("OK"));
		start.join();
		// The second open uses the local code base, stubs/codebase, whose library file the last
		// assertion compares byte for byte.
		close();
		open("42", endPoint);
		for (String name : new String[] {"Zoom In", "Zoom Out", "Zoom Reset", "Select", "Scan", "Accept"})
			assertNotNull(name, find(applet, AbstractButton.class, name));
		assertNotNull(find(applet, JComboBox.class, null));
		assertArrayEquals(Files.readAllBytes(new File("stubs/codebase/AspriseJTwain.dll").toPath()), Files.readAllBytes(library.toPath()));
	}

	@Test
	public void startWithACaseIdThatIsNoNumber() throws Exception {
		open("none", endPoint);
		assertNotNull(find(applet, AbstractButton.class, "Scan"));
	}

	@Test
	public void scanFeedsEveryPageAndShowsTheFirst() throws Exception {
		pages();
		open("42", endPoint);
		JComboBox pages = find(applet, JComboBox.class, null);
		// A one-element array lets the anonymous listener write the flag; the combo box fires
		// action events as pages are added and selected.
		final boolean[] onEventThread = {false};
		pages.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onEventThread[0] = SwingUtilities.isEventDispatchThread();
			}
		});
		click(applet, "Scan");
		finish();
		assertTrue("pages added on the event thread", onEventThread[0]);
		assertEquals(2, pages.getItemCount());
		assertEquals("Page 1", pages.getItemAt(0).toString());
		assertEquals("Page 2", pages.getItemAt(1).toString());
		// Page 1 is 600x900, so its shown height over width is 900/600 = 1.5; its width matches
		// the viewport to within a pixel.
		assertEquals(1.5, shown().getHeight() / shown().getWidth(), 0.01);
		assertEquals(viewportWidth(), shown().getWidth(), 1);
	}

	@Test
	public void selectScansFromTheChosenSource() throws Exception {
		pages();
		open("42", endPoint);
		click(applet, "Select");
		// OK in the source dialog picks the only source SourceManager offers.
		answer("OK");
		finish();
		assertEquals(2, find(applet, JComboBox.class, null).getItemCount());
	}

	@Test
	public void cancelledSourceDialogEndsInAMessage() throws Exception {
		pages();
		open("42", endPoint);
		click(applet, "Select");
		// Cancel makes the source dialog return null, after which the applet shows its own
		// message.
		answer("Cancel");
		assertEquals("No source selected", answer("OK"));
		finish();
		assertEquals(0, find(applet, JComboBox.class, null).getItemCount());
	}

	@Test
	public void emptyFeederEndsInAMessage() throws Exception {
		open("42", endPoint);
		click(applet, "Scan");
		assertEquals("No paper in the feeder", answer("OK"));
		finish();
		assertEquals(0, find(applet, JComboBox.class, null).getItemCount());
	}

	@Test
	public void pickingAPageShowsItFittedToTheWidth() throws Exception {
		scan("42", endPoint);
		final JComboBox pages = find(applet, JComboBox.class, null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				pages.setSelectedIndex(1);
			}
		});
		flush();
		// Page 2 is 400x1000, so the ratio is 1000/400 = 2.5.
		assertEquals(2.5, shown().getHeight() / shown().getWidth(), 0.01);
		assertEquals(viewportWidth(), shown().getWidth(), 1);
	}

	@Test
	public void zoomScalesTheShownPage() throws Exception {
		scan("42", endPoint);
		double width = shown().getWidth();
		click(applet, "Zoom In");
		// Zoom is relative to the current size: from 100 px, In gives 110 and Out then gives 110 ×
		// 0.9 = 99, not 100.
		assertEquals(width * 1.1, shown().getWidth(), 1);
		click(applet, "Zoom Out");
		assertEquals(width * 1.1 * .9, shown().getWidth(), 1);
		click(applet, "Zoom Reset");
		assertEquals(viewportWidth(), shown().getWidth(), 1);
	}

	@Test
	public void acceptStoresEveryPage() throws Exception {
		scan("7", endPoint);
		click(applet, "Accept");
		finish();
		// initDocument names the document folder caseId plus "-" plus a random suffix.
		File document = storage.listFiles()[0];
		assertTrue(document.getName().startsWith("7-"));
		JComboBox pages = find(applet, JComboBox.class, null);
		for (int i = 0; i < 2; i++) {
			// The item type is not visible here, so getFile is found and called reflectively, with
			// setAccessible in case it is not public.
			Method getFile = pages.getItemAt(i).getClass().getMethod("getFile");
			getFile.setAccessible(true);
			File scanned = (File) getFile.invoke(pages.getItemAt(i));
			// The service numbers pages by how many files the folder already holds, so page1.jpg
			// and page2.jpg follow the order of the calls.
			assertArrayEquals(Files.readAllBytes(scanned.toPath()), Files.readAllBytes(new File(document, "page" + (i + 1) + ".jpg").toPath()));
		}
	}

	@Test
	public void acceptWithoutPagesDoesNothing() throws Exception {
		// Counted first because storage is shared with the other tests.
		int documents = storage.list().length;
		open("42", endPoint);
		click(applet, "Accept");
		finish();
		assertEquals(documents, storage.list().length);
	}

	@Test
	public void acceptWithTheServiceDownShowsItsMessage() throws Exception {
		// Nothing listens on a freshly freed port, so the call fails with "Connection refused".
		scan("42", "http://localhost:" + freePort() + "/axis/services/DocumentService");
		click(applet, "Accept");
		assertTrue(answer("OK").toString().contains("Connection refused"));
		finish();
		assertTrue(applet.isEnabled());
	}

	/** Answers one request with the start of a file, then drops the connection. */
	private static int droppingServer() throws IOException {
		final ServerSocket server = new ServerSocket(0);
		new Thread() {
			public void run() {
				try {
					Socket socket = server.accept();
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					// Reads request headers up to the blank line before answering.
					while (!request.readLine().isEmpty())
						;
					// The response promises chunked data and sends one 4-byte chunk with no final
					// zero chunk, then closes, so the client sees a cut-off download.
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\npart".getBytes());
					socket.close();
					server.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
		return server.getLocalPort();
	}

	private void pages() throws IOException {
		// Source sorts the feeder by file name, so 1.png is scanned before 2.png.
		ImageIO.write(new BufferedImage(600, 900, BufferedImage.TYPE_INT_RGB), "png", new File(feeder, "1.png"));
		ImageIO.write(new BufferedImage(400, 1000, BufferedImage.TYPE_INT_RGB), "png", new File(feeder, "2.png"));
	}

	private void open(String caseId, String endPoint) throws Exception {
		applet = AppletPage.open("codebase=stubs/codebase", "endPoint=" + endPoint, "caseId=" + caseId);
		// Runs the events that init and start queued before any assertion reads the components.
		flush();
	}

	private void scan(String caseId, String endPoint) throws Exception {
		pages();
		open(caseId, endPoint);
		click(applet, "Scan");
		finish();
	}

	private Dimension shown() {
		// The view's preferred size is the size the page is drawn at, before scrolling.
		return find(applet, JScrollPane.class, null).getViewport().getView().getPreferredSize();
	}

	private double viewportWidth() {
		return find(applet, JScrollPane.class, null).getViewport().getWidth();
	}

	private static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component c : container.getComponents()) {
			// The cast to AbstractButton only happens when text is given, so text lookups must ask
			// for a button type; the search is depth-first and returns the first match.
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static void click(Container container, String text) throws Exception {
		final AbstractButton button = find(container, AbstractButton.class, text);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
		// doClick runs the listeners at once; flush then runs anything they queued with
		// invokeLater.
		flush();
	}

	/**
	 * invokeAndWait with an empty task returns only after every event queued before it has run,
	 * since the queue is first in, first out.
	 */
	private static void flush() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/** Waits for a modal dialog, clicks its button and answers the dialog's message. */
	private static Object answer(String button) throws Exception {
		// Polls up to 100 times at 100 ms, about ten seconds, for a showing modal dialog.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && ((JDialog) w).isModal() && w.isShowing()) {
					// The message is read before clicking, because the click closes the dialog.
					Object message = find(w, JOptionPane.class, null).getMessage();
					click(w, button);
					return message;
				}
			Thread.sleep(100);
		}
		throw new AssertionError("No dialog shown");
	}

	/** Waits for the applet's workers to end. */
	private static void finish() throws Exception {
		// getAllStackTraces lists only live threads, so workers that already ended are skipped;
		// each live one gets up to ten seconds, and flush then runs the finished() calls they
		// queued.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("SwingWorker"))
				t.join(10000);
		flush();
	}
}
