package com.asprise.util.jtwain;

import java.io.File;

import javax.swing.JOptionPane;

/**
 * Stand-in for the TWAIN scanner library's source manager (see README.md). It knows one scanner, whose
 * automatic document feeder is the folder of page images named by the system property scanner.feeder.
 */
public class SourceManager {

	private static SourceManager instance;

	public static synchronized SourceManager instance() {
		if (instance == null)
			instance = new SourceManager();
		return instance;
	}

	public static synchronized void closeSourceManager() {
		instance = null;
	}

	public Source getDefaultSource() {
		return new Source(new File(System.getProperty("scanner.feeder", "feeder")));
	}

	public Source selectSourceUI() {
		Source source = getDefaultSource();
		String name = source.getSourceName();
		Object chosen = JOptionPane.showInputDialog(null, "Select a source", "Select Source",
				JOptionPane.QUESTION_MESSAGE, null, new Object[] {name}, name);
		return chosen == null ? null : source;
	}
}
