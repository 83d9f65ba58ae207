// Stand-in for JxBrowser (not served): the Swing component that shows a Browser's page.
package com.teamdev.jxbrowser.chromium.swing;

import com.teamdev.jxbrowser.chromium.Browser;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class BrowserView extends JPanel {

	public BrowserView(Browser browser) {
		super(new BorderLayout());
		add(browser.getEditorPane(), BorderLayout.CENTER);
	}
}
