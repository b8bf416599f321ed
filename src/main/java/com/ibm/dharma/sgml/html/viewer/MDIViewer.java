/*
 * Starts the viewer: a desktop pane holds one internal frame per command-line document, each frame
 * placed 30 pixels below and right of the previous one.
 */
package com.ibm.dharma.sgml.html.viewer;

import java.io.File;
import java.net.URL;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;

/**
 * The main window: one internal frame for each HTML document on a desktop pane.
 */
public class MDIViewer extends JFrame {
	private JDesktopPane desktop = new JDesktopPane();

	public MDIViewer() {
		super("MDIViewer");
		setContentPane(desktop);
		addWindowListener(new MDIViewerWindowListener(this));
		setSize(800, 600);
	}

	/**
	 * Opens one frame for each argument, a file path or a URL, and shows the window.
	 */
	public static void main(String[] args) throws Exception {
		MDIViewer viewer = new MDIViewer();
		for(int i = 0; i < args.length; i++) {
			File file = new File(args[i]);
			// An argument naming an existing file opens as a file URL. Anything else must be a
			// valid URL, or new URL throws and main stops.
			HTMLInternalFrame frame = new HTMLInternalFrame(file.exists() ? file.toURI().toURL() : new URL(args[i]));
			frame.setLocation(i * 30, i * 30);
			viewer.desktop.add(frame);
			frame.setVisible(true);
		}
		viewer.setVisible(true);
	}
}
