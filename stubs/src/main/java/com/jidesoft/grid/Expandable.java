// Stand-in for JIDE's grid Expandable (not in jide-oss): a tree node whose children show when it is expanded.
package com.jidesoft.grid;

import java.util.List;

public interface Expandable {

	boolean hasChildren();

	List<?> getChildren();

	boolean isExpanded();

	void setExpanded(boolean expanded);
}
