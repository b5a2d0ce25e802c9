/*
 * Lets a browser page scan document pages through a TWAIN scanner, preview them, and upload them
 * to a SOAP service. init reads the endPoint and caseId applet parameters, installs the JTwain
 * native library beside the Java runtime, then builds the Swing GUI on the event thread. Scanned
 * pages become temporary files in the shared images combo model, which drives both the page
 * selector and the ImagePane preview. Accept later reads that same model in order, calling
 * initDocument once and then addDocumentPage once per page. Scanning and uploading run in
 * SwingWorker construct bodies and hand UI changes to the event thread with invokeAndWait.
 */
package com.meetme.core.applet;

import com.asprise.util.jtwain.Source;
import com.asprise.util.jtwain.SourceManager;
import com.asprise.util.jtwain.lowlevel.ItemTypeInteger;
import com.asprise.util.jtwain.lowlevel.ValueContainerOneValue;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ProgressMonitor;
import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.Base64;

public class PhotoUploadApplet extends JApplet {

	/**
	 * Case number taken from the caseId parameter and sent with every web-service call; it stays
	 * null when the parameter is missing or does not parse.
	 */
	private Long caseId;
	/**
	 * SOAP endpoint URL from the page, used by both initDocument and addDocumentPage.
	 */
	private String endPoint;
	/**
	 * Browser window handle; left null when getWindow throws.
	 */
	private JSObject win;
	/**
	 * Page list shared by the combo box, showPage and the upload loop; each element is a
	 * DocumentScannedPage whose stored index equals its position, because addImage assigns the
	 * current size before adding.
	 */
	private DefaultComboBoxModel images;
	private ImagePane imagePane;
	private JScrollPane imageScrollPane;

	/**
	 * Outer applet reference so inner classes and anonymous workers can use it as the dialog
	 * parent and to disable or re-enable the applet.
	 */
	private JApplet app = this;
	
	public void init(){

		endPoint = getParameter("endPoint");

		try {
			caseId = Long.parseLong(getParameter("caseId"));
		} catch(NumberFormatException nfe) {
			nfe.printStackTrace();
		}

		try {
			win=JSObject.getWindow(this);
		} catch (JSException jse) {
			jse.printStackTrace();
		}

		try {
			// Copies the native library from the code base into the runtime's bin folder using a
			// Windows path separator; copyFile skips the copy when the file already exists, so
			// only a run without it downloads anything.
			copyFile(new URL(getCodeBase(), "AspriseJTwain.dll"), System.getProperty("java.home")+"\\bin\\AspriseJTwain.dll");
		} catch (MalformedURLException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(app, "Problem installing scanner library");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(app, "Problem installing scanner library");
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(app, "Problem installing scanner library");
		}

		try {
			// invokeAndWait blocks init until createGUI has finished on the event thread; any
			// failure is shown to the user as a dialog.
			javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					createGUI();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(app, e.getLocalizedMessage());
		}
	}

	/**
	 * Places the preview in the centre, Select/Scan/Accept buttons at the bottom, and the page
	 * selector with zoom buttons at the top. Select and Scan share AquireAction and differ only in
	 * whether the user picks the TWAIN source.
	 */
	private void createGUI() {

		imagePane = new ImagePane(null);
		imageScrollPane = new JScrollPane(imagePane);
		getContentPane().add(imageScrollPane, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();

		JButton select = new JButton(new AquireAction("Select", true));
		buttonPanel.add(select);

		JButton aquire = new JButton(new AquireAction("Scan", false));
		buttonPanel.add(aquire);

		JButton accept = new JButton(new AcceptAction("Accept"));
		buttonPanel.add(accept);

		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);

		images = new DefaultComboBoxModel();
		JComboBox cb = new JComboBox(images);
		// Each selection in the combo box loads that page into the preview through showPage.
		cb.addActionListener(new PageChange());
		toolBar.add(cb);

		toolBar.addSeparator();
		toolBar.add(new JButton(new ZoomInAction("Zoom In")));
		toolBar.add(new JButton(new ZoomOutAction("Zoom Out")));
		toolBar.add(new JButton(new ZoomResetAction("Zoom Reset")));

		getContentPane().add(toolBar, BorderLayout.NORTH);
	}

	/**
	 * Appends a page and returns its zero-based position; for example, with two pages present the
	 * new one gets index 2 and is listed as Page 3.
	 */
	private int addImage(File image) {
		DocumentScannedPage page = new DocumentScannedPage(image, images.getSize());
		images.addElement(page);
		return images.getSize() - 1;
	}

	/**
	 * Reads the page's file from disk on every call and fits it to the viewport width; an
	 * IOException is only printed, leaving the previous image in the preview.
	 */
	private void showPage(int index) {
		try {
			DocumentScannedPage page = (DocumentScannedPage) images.getElementAt(index);
	        BufferedImage image = ImageIO.read(page.getFile());
			imagePane.setImage(image, getZoomReset(image));
	    } catch (IOException ioe) {
	    	ioe.printStackTrace();
	    }
	}

	/**
	 * Scale that makes the image width equal the viewport width, e.g. an 800-pixel viewport and a
	 * 2000-pixel scan give 0.4.
	 */
	private double getZoomReset(Image image) {
		double v = imageScrollPane.getViewport().getWidth();
		return v / image.getWidth(null);
	}

	private class TestAction extends AbstractAction {
		public TestAction(String name) {
			super(name);
		}

		public void actionPerformed(ActionEvent e) {

			File f;
			if (images.getSize()%2 == 0)
				f = new File("C:\\Documents and Settings\\sample_user.EXAMPLE\\My Documents\\doc.jpg");
			else
				f = new File("C:\\Documents and Settings\\sample_user.EXAMPLE\\My Documents\\test.jpg");

			int page = addImage(f);
			images.setSelectedItem(images.getElementAt(page));
		}
	}

	private class AquireAction extends AbstractAction {

		/**
		 * True lets the user choose a source through the TWAIN selection dialog; false uses the
		 * default source.
		 */
		private boolean selectSource = false;

		public AquireAction(String name, boolean selectSource) {
			super(name);
			this.selectSource = selectSource;
		}

		public void actionPerformed(ActionEvent e) {

			// The applet is disabled for the whole scan and re-enabled after the try block,
			// because every exception is caught inside it.
			final SwingWorker worker = new SwingWorker() {
				public Object construct() {
					System.out.println("Prepare to scan");
					app.setEnabled(false);

		            try {
		                Source source = null;
		                if (selectSource) {
	                        source = SourceManager.instance().selectSourceUI();
		                } else {
		                        source = SourceManager.instance().getDefaultSource();
		                }
		                // A null source is turned into an exception so that it reaches the dialog
		                // in the catch below.
		                if (source == null) {
		                    throw new RuntimeException("No source selected");
		                }
		                System.out.println("Open source: " + source.getSourceName());
		                source.open();

			            System.out.println("Set ADF settings...");
			            // The driver UI is switched on first; each feeder setting that fails
			            // switches it back off and logs a warning, but scanning still goes ahead.
			            source.setUIEnabled(true);
			            source.setMinimumExceptionEnabled(false);

			            try {
			                // query and switch on two-sided scanning
			                System.out.println("Is CAP_DUPLEX supported? " + source.getCapability(1, 4115, 5));
			                source.setCapability(4115, new ValueContainerOneValue(new ItemTypeInteger(6, 1L)));
			            } catch(Exception e) {
			                System.err.println("CAP_DUPLEX Unsupported: " + e);
			                System.err.println("ADF may not work");
			            }
			            try {
			                source.setFeederEnabled(true);
			            } catch(Exception e) {
			                source.setUIEnabled(false);
			                System.err.println("Can not set feeder enabled: " + e);
			                System.err.println("ADF may not work");
			            }
			            try {
			                source.setAutoFeed(true);
			            } catch(Exception e) {
			                source.setUIEnabled(false);
			                System.err.println("Can not set auto feed: " + e);
			                System.err.println("ADF may not work");
			            }
			            // In TWAIN a transfer count of -1 sets no fixed page limit; the loop below
			            // stops on hasMoreImages instead.
			            source.setTransferCount(-1);

			            System.out.println("\tADF settings complete");

		                // Each pass acquires one image, saves it to a temporary file and adds it
		                // to the model on the event thread; the one-element array carries the new
		                // index out of the Runnable.
		                while (true) {
		                    System.out.println("source.acquireImage()...");
		                    source.acquireImage();
		                    final File scanned = source.saveLastAcquiredImageIntoTemporaryFile();
		                    final int[] page = new int[1];
		                    javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
		                    	public void run() {
		                    		page[0] = addImage(scanned);
		                    	}
		                    });
		        			// Only the first page is shown automatically; later pages wait until
		        			// the user picks them in the combo box.
		        			if (page[0] == 0)
		                    	javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
		                    		public void run() {
		                    			showPage(page[0]);
		                    		}
		                    	});
		        			System.out.println("\tPage " + (page[0] + 1) + " scanned");
		                    if (!source.hasMoreImages()) {
		                        break;
		                    }
		                }

		                System.out.println("Close source");
		                source.close();

		            } catch (Exception ex) {
		            	ex.printStackTrace();
		            	DoShowDialog doShowDialog = new DoShowDialog(ex.getMessage());
		            	try {
		            		javax.swing.SwingUtilities.invokeAndWait(doShowDialog);
		            	} catch (InvocationTargetException ite) {
		            		ite.printStackTrace();
		            	} catch (InterruptedException ie) {
		            		ie.printStackTrace();
		            	}
		            } finally {
		                // The source manager is closed on both the success and failure paths;
		                // errors from closing it are only printed.
		                try {
		            		SourceManager.closeSourceManager();
		            	} catch (Exception ex) {
		            		ex.printStackTrace();
		            	}
		            }

					app.setEnabled(true);
					System.out.println("Scanned Finished");
					return null;
				}
			};
			worker.start();
		}
	}

	private class AcceptAction extends AbstractAction {
		public AcceptAction(String name) {
			super(name);
		}

		/**
		 * Asks the service to start a document for the case and returns a pair: element 0 is the
		 * storage type and element 1 the storage id, both passed unchanged to every
		 * addDocumentPage call.
		 */
		private String[] initDocument() throws MalformedURLException, RemoteException, ServiceException {
			Service service = new Service();
			Call call = (Call) service.createCall();
			call.setTargetEndpointAddress(new URL(endPoint));
			call.setOperationName(new QName("initDocument"));
			Object response = call.invoke(new Object[] {caseId, "document.jpg"});
			String[] retval = (String[]) response;
			System.out.println("initDocument successful; storageType=" + retval[0] + "; storageId=" + retval[1]);
			return retval;
		}

		/**
		 * Reads the whole file into one array sized from its length and sends it Base64-encoded
		 * with the storage pair and case number; a single read that returns fewer bytes than the
		 * length counts as failure.
		 */
		private void addDocumentPage(String storageType, String storageId, File f) throws IOException, MalformedURLException, RemoteException, ServiceException {
			Service service = new Service();
			Call call = (Call) service.createCall();
			call.setTargetEndpointAddress(new URL(endPoint));
			call.setOperationName(new QName("addDocumentPage"));
			byte[] fileContents = new byte[(int) f.length()];
			FileInputStream in = null;
			try {
				 in = new FileInputStream(f);
				 if (f.length() != in.read(fileContents))
					 throw new IOException("File content size does not match file size");
			 } finally {
				 if (in != null)
					 in.close();
			 }
			call.invoke(new Object[] {storageType, storageId, caseId, Base64.encode(fileContents)});
			System.out.println("addDocumentPage successful");
		}

		public void actionPerformed(ActionEvent e) {

			// With no pages there is nothing to upload, so no service call is made.
			if (images.getSize() == 0)
				return;

			final SwingWorker worker = new SwingWorker() {
				public Object construct() {

					// Progress runs from 0 to size+1, one step for initDocument and one per page;
					// three pages, for example, give a maximum of 4, reached after the third
					// upload sets i+2.
					ProgressMonitor progress = new ProgressMonitor(app, "Storing Scanned Document...", null, 0, images.getSize() + 1);
		             progress.setMillisToDecideToPopup(0);
		             progress.setMillisToPopup(0);
		             progress.setProgress(0);

		             String[] store = null;
		             try {
		            	 store = initDocument();
		            	 String storageType = store[0];
		            	 String storageId = store[1];

		        		 progress.setProgress(1);
		        		 for (int i = 0; i < images.getSize(); i++) {
		        			 // Cancelling stops before the next page and returns null; pages
		        			 // already sent are not undone here.
		        			 if (progress.isCanceled()){
		            			 progress.close();
		         				return null;
			        		 }
		        			 DocumentScannedPage page = (DocumentScannedPage) images.getElementAt(i);
		        			 addDocumentPage(storageType, storageId, page.getFile());
		        			 progress.setProgress(i + 2);
			        	 }
		             } catch (Exception ex) {
		            	ex.printStackTrace();
		            	DoShowDialog doShowDialog = new DoShowDialog(ex.getMessage());
		            	try {
		            		javax.swing.SwingUtilities.invokeAndWait(doShowDialog);
		            	} catch (InvocationTargetException ite) {
		            		ite.printStackTrace();
		            	} catch (InterruptedException ie) {
		            		ie.printStackTrace();
		            	}
		             }
					progress.close();
					return store;
				}

				public void finished() {
					System.out.println("accept.finished");
				}

			};
			worker.start();
		}
	}

	/**
	 * Draws the image through a scaling transform and sets its preferred size to the scaled
	 * dimensions, so the scroll pane's scrollbars follow the zoom level.
	 */
	private class ImagePane extends JPanel {

		private Image image;
		/**
		 * Starting scale, used until the first setImage replaces it with the fit-to-width value.
		 */
		private double scale = .5;

		public ImagePane(Image image) {
			super();
			this.image = image;
		}

		public Image getImage() {
			return image;
		}

		public void setImage(Image image, double scale) {
			this.image = image;
			setScale(scale);
		}

		public double getScale() {
			return scale;
		}

		public void setScale(double scale) {
			this.scale = scale;
			if (image != null) {
				// Truncating casts mean a 1000-pixel width at scale 0.333 gives a 333-pixel
				// preferred width; revalidate lets the scroll pane pick up the new size.
				setPreferredSize(new Dimension((int) (image.getWidth(null) * scale), (int) (image.getHeight(null) * scale)));
			}
			revalidate();
			repaint();
		}

		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (image != null) {
				AffineTransform xform = new AffineTransform();
				xform.scale(scale, scale);
				Graphics2D g2 = (Graphics2D) g;
				g2.drawImage(image, xform, null);
			}
		}
	}

	/**
	 * Pairs a scanned file with its position; toString gives the one-based label that the combo
	 * box displays, so index 0 is listed as Page 1.
	 */
	private class DocumentScannedPage {
		private File file;
		private int index;

		public DocumentScannedPage(File file, int index) {
			this.file = file;
			this.index = index;
		}

		public File getFile() {
			return file;
		}

		public void setFile(File file) {
			this.file = file;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public String toString() {
			return "Page " + (this.index + 1);
		}
	}

	private class ZoomInAction extends AbstractAction {
		public ZoomInAction(String name) {
			super(name);
		}

		public void actionPerformed(ActionEvent e) {
			double scale = imagePane.getScale();
			// Zoom steps multiply the scale, so zooming in after zooming out (0.9 × 1.1 = 0.99)
			// does not return exactly to the previous scale.
			imagePane.setScale(scale * 1.1);
		}
	}

	private class ZoomOutAction extends AbstractAction {
		public ZoomOutAction(String name) {
			super(name);
		}

		public void actionPerformed(ActionEvent e) {
			double scale = imagePane.getScale();
			imagePane.setScale(scale * .9);
		}
	}

	private class ZoomResetAction extends AbstractAction {
		public ZoomResetAction(String name) {
			super(name);
		}

		public void actionPerformed(ActionEvent e) {
			Image image = imagePane.getImage();
			// With nothing loaded there is no width to fit, so the click does nothing.
			if (image != null)
				imagePane.setScale(getZoomReset(image));
		}
	}

	private class PageChange implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			JComboBox cb = (JComboBox)e.getSource();
			// Uses the page's stored index to find it again in the model, which works because
			// addImage makes index and position match.
			DocumentScannedPage page = (DocumentScannedPage) cb.getSelectedItem();
			showPage(page.getIndex());
		}
	}

	/**
	 * Shows a message with the applet as parent; the workers pass it to invokeAndWait so the
	 * dialog opens on the event thread while the worker waits.
	 */
	class DoShowDialog implements Runnable {
		private String message;

		public DoShowDialog(String message) {
			this.message = message;
		}

		public void run() {
			JOptionPane.showMessageDialog(app, message);
		}
	}

	/**
	 * Copies a URL's bytes to a local file only when that file is missing, creating parent folders
	 * first; if any step throws, the partial file is deleted so a later run tries again instead of
	 * keeping a truncated copy.
	 */
	private void copyFile(URL src, String dest) throws FileNotFoundException, IOException {
		File file = new File(dest);
		if (!file.exists()) {
			System.err.println("copying file " + dest);

			InputStream in = null;
			OutputStream out = null;
			boolean copied = false;
			try {
				file.getParentFile().mkdirs();
				in = new BufferedInputStream(src.openConnection().getInputStream());
				out = new BufferedOutputStream(new FileOutputStream(file));
				int len;
				byte[] buf = new byte[512];
				// Copies in 512-byte chunks; a read that returns 0 or -1 ends the loop.
				while ((len = in.read(buf)) > 0) {
				   out.write(buf, 0, len);
				}
				copied = true;
			} finally {
		        try {
		            if (in != null)
		                in.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		        try {
		            if (out != null)
		                out.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		        if (!copied)
		            file.delete();
			}
		}
	}
}
