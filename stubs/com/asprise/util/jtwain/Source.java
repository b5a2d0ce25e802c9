package com.asprise.util.jtwain;

import com.asprise.util.jtwain.lowlevel.ValueContainerOneValue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Stand-in for a TWAIN scanner, a device (see README.md). Its automatic document feeder is a folder of
 * page images, fed in the order of their names; it has no driver UI and scans one side only.
 */
public class Source {

	private File feeder;
	private File[] pages;
	private int next;
	private BufferedImage lastImage;
	private boolean feederEnabled;
	private int transferCount = -1;

	Source(File feeder) {
		this.feeder = feeder;
	}

	public String getSourceName() {
		return "Feeder scanner " + feeder;
	}

	public void open() {
		pages = feeder.listFiles();
		if (pages == null)
			pages = new File[0];
		Arrays.sort(pages);
		next = 0;
	}

	public void close() {
		pages = null;
	}

	/**
	 * Ignored here, so no driver dialog ever shows; in Asprise JTwain this chooses whether the
	 * scanner driver's own interface appears.
	 */
	public void setUIEnabled(boolean enabled) {
	}

	public void setMinimumExceptionEnabled(boolean enabled) {
	}

	public void setAutoFeed(boolean enabled) {
	}

	public void setFeederEnabled(boolean enabled) {
		feederEnabled = enabled;
	}

	public void setTransferCount(int count) {
		transferCount = count;
	}

	/**
	 * Every capability query fails in this stub, whereas the library reads the value from the
	 * device.
	 */
	public Object getCapability(int message, int capability, int containerType) throws IOException {
		throw new IOException("Capability " + capability + " is not supported");
	}

	public void setCapability(int capability, ValueContainerOneValue value) throws IOException {
		throw new IOException("Capability " + capability + " is not supported");
	}

	public void acquireImage() throws IOException {
		if (next >= pages.length)
			throw new IOException("No paper in the feeder");
		File page = pages[next++];
		BufferedImage image = ImageIO.read(page);
		if (image == null)
			throw new IOException("Not a page image: " + page);
		lastImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		lastImage.createGraphics().drawImage(image, 0, 0, Color.WHITE, null);
	}

	public File saveLastAcquiredImageIntoTemporaryFile() throws IOException {
		File file = File.createTempFile("page", ".jpg");
		ImageIO.write(lastImage, "jpg", file);
		return file;
	}

	public boolean hasMoreImages() {
		return feederEnabled && next < pages.length && (transferCount < 0 || next < transferCount);
	}
}
