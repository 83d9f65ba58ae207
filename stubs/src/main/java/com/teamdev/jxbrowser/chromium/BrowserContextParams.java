// Stand-in for JxBrowser (not served): browser context settings; the stand-in keeps no browser data.
package com.teamdev.jxbrowser.chromium;

public class BrowserContextParams {

	public BrowserContextParams(String dataDirectory) {
	}
}
