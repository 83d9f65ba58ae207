// Stand-in for JxBrowser (not served): the context a browser runs in.
package com.teamdev.jxbrowser.chromium;

public class BrowserContext {

	public BrowserContext(BrowserContextParams params) {
	}
}
