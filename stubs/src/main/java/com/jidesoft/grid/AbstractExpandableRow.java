// Stand-in for JIDE's AbstractExpandableRow (not in jide-oss): a tree table row that knows its parent and expansion.
package com.jidesoft.grid;

public abstract class AbstractExpandableRow implements Row, Expandable {
	private Expandable parent;
	private boolean expanded;
	TreeTableModel<?> treeTableModel;

	public boolean isLeaf() {
		return !hasChildren();
	}

	@Override
	public Expandable getParent() {
		return parent;
	}

	@Override
	public void setParent(Expandable parent) {
		this.parent = parent;
	}

	@Override
	public boolean isExpanded() {
		return expanded;
	}

	@Override
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		if (treeTableModel != null) {
			treeTableModel.refresh();
		}
	}

	int getLevel() {
		return parent instanceof AbstractExpandableRow ? ((AbstractExpandableRow) parent).getLevel() + 1 : 0;
	}
}
