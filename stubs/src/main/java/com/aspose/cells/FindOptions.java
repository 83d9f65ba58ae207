// Stand-in for Aspose Cells (not served): how Cells.find compares text (look-at type 3 whole content, else contains).
package com.aspose.cells;

public class FindOptions {
	private int lookAtType;

	public void setLookAtType(int lookAtType) {
		this.lookAtType = lookAtType;
	}

	public void setLookInType(int lookInType) {
	}

	boolean matches(String value, String what) {
		return lookAtType == 3 ? value.equals(what) : value.contains(what);
	}
}
