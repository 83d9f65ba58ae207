// Stand-in for JxBrowser (not served): a browser that shows a page's HTML in a Swing JEditorPane.
package com.teamdev.jxbrowser.chromium;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.swing.JEditorPane;

public class Browser {
	private final JEditorPane editorPane = new JEditorPane();

	public Browser(BrowserContext context) {
		editorPane.setEditable(false);
	}

	public void loadURL(String url) {
		try {
			editorPane.setPage(url);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public JEditorPane getEditorPane() {
		return editorPane;
	}
}
