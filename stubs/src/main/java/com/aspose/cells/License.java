// Stand-in for Aspose Cells (not served): the licence setter, which takes the licence stream as it is.
package com.aspose.cells;

import java.io.InputStream;

public class License {

	public void setLicense(InputStream stream) {
	}
}
