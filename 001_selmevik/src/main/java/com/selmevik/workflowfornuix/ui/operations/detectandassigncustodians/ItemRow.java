/*
 * Wraps a Nuix Item as a row of an expandable tree table used to review and assign custodians. The
 * constructor caches the name, type description, icon, original custodian and grayed state so
 * painting does not query the item again. Children are built lazily on first request, keeping only
 * items in the operation's scopeItems. Each child is registered in the factory's item-to-row map,
 * and parent links are set so custodian lookups can walk up the tree. A tentative custodian set on
 * a row is mirrored into the factory's item-to-custodian assignment map and inherited by
 * descendants that have none of their own.
 */
package com.selmevik.workflowfornuix.ui.operations.detectandassigncustodians;

import com.jidesoft.grid.AbstractExpandableRow;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.Row;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.workflowfornuix.execution.operations.DetectAndAssignCustodiansOperation;
import com.selmevik.workflowfornuix.execution.options.IconType;
import com.selmevik.workflowfornuix.ui.general.Icons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.Icon;

import nuix.Item;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ItemRow extends AbstractExpandableRow implements Comparable<ItemRow> {
	private static final Logger LOGGER = LogManager.getLogger(ItemRow.class);
	private static InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	
	static HashMap<ItemRow,Icon> icons = new HashMap<ItemRow, Icon>();
	
	private Item item;
	private List<?> children;
	private transient boolean isLeaf;
	private transient String name;
	private transient String description;
	private transient String originalCustodian;
	private transient Icon icon;
	private transient boolean isGrayed;
	private transient String tentativeCustodian;
	private transient ItemTreeTableFactory tableFactory;
	private transient DetectAndAssignCustodiansOperation operation;

	
	public ItemRow(Item item, ItemTreeTableFactory tableFactory) {
		this.tableFactory = tableFactory;
		this.item = item;

		// Top-level items are treated as leaves even when they have children, so expansion stops
		// at them.
		isLeaf = this.item.getChildren().size() == 0 || item.isTopLevel();
		originalCustodian = item.getCustodian();
		// A missing custodian becomes "" so getEffectiveCustodian and the table never see null for
		// it.
		if (originalCustodian == null)
			originalCustodian = "";
		
		// Retrieve name, description and icon
		name = getName(item);
		description = getTypeDescription(item);
		icon = retrieveIcon();
		// Grayed only for items under a top-level item that are not audited; items with no
		// top-level item are never grayed.
		isGrayed = (item.getTopLevelItem() != null) && !item.isAudited();
	}
	
	public static Icon getIcon(Item item) {
		// Precedence is evidence type, then corrected extension, then folder for container kinds,
		// else a generic file icon.
		if (item.getType().getName().equals("application/vnd.nuix-evidence")) {
			return Icons.getInstance().getIcon(IconType.EVIDENCE);
			
		} else if (item.getCorrectedExtension().length() > 0) {
			return Icons.getInstance().getExtensionIcon(item.getCorrectedExtension());

		} else {
			if (item.isKind("container"))
				return Icons.getInstance().getIcon(IconType.FOLDER);
			else
				return Icons.getInstance().getIcon(IconType.FILE);
		}	
	}
	
	public static String getTypeDescription(Item item) {
		return item.getType().getLocalisedName();
	}
	
	public static String getName(Item item) {
		String itemName = item.getName();
		if (itemName.length() == 0) {
			String kindName = item.getKind().getLocalisedName();
			// A plural kind name loses its final "s", e.g. "Containers" becomes "Container",
			// before being formatted into the unnamed-item text.
			if (kindName.endsWith("s"))
				kindName = kindName.substring(0, kindName.length() - 1);
			itemName = iu.getFormattedString("ItemRow.Item.Unnamed", kindName);
		}
		return itemName;
	}
	
	/**
	 * Uses this row's tentative custodian, else the nearest ancestor's tentative custodian. If
	 * none is set up the chain, it falls back to this row's own original custodian, not an
	 * ancestor's. Example: child without a tentative value under a parent set to "A" yields "A".
	 */
	public String getEffectiveCustodian() {
		String effectiveCustodian = tentativeCustodian;
		ItemRow parentItemRow = this;
		while (effectiveCustodian == null) {
			parentItemRow = parentItemRow.getParentItemRow();
			if (parentItemRow == null) {
				if (effectiveCustodian != null)
					return effectiveCustodian;
				else
					return originalCustodian;
			}
			if (parentItemRow.getTentativeCustodian() != null)
				effectiveCustodian= parentItemRow.getTentativeCustodian();
		}
		return effectiveCustodian;
	}
	
	public String getTentativeCustodian() {
		return tentativeCustodian;
	}

	public void setTentativeCustodian(String tentativeCustodian) {
		this.tentativeCustodian = tentativeCustodian;
		// Null and "" both clear the assignment, so the map only ever holds non-empty custodians
		// and the field is null when unset.
		if ((tentativeCustodian != null) && (tentativeCustodian.length() != 0))
			tableFactory.getItemCustodianAssignments().put(item, tentativeCustodian);
		else {
			this.tentativeCustodian = null;
			tableFactory.getItemCustodianAssignments().remove(item);
		}
		// Repainting the whole table is needed because descendants' effective custodians may
		// change too.
		tableFactory.getTable().repaint();
		tableFactory.getTable().revalidate();
	}
	
	public boolean isGrayed() {
		return isGrayed;
	}
	
	@Override
	public boolean isLeaf() {
		return isLeaf;
	}

	@Override
	public Object getValueAt(int columnIndex) {
		switch (columnIndex) {
		case 0:
			// Columns 0 and 1 both return the row itself rather than a plain value, so their cells
			// can read any property from it; column 2 is the type text and other columns are
			// empty.
			return this;
		case 1:
			return this;
		case 2:
			return this.getTypeDescription();
		}
		return null;
	}

	@Override
	public Class<?> getCellClassAt(int columnIndex) {
		return null;
	}

	@Override
	public boolean hasChildren() {
		return !isLeaf;
	}

	@Override
	public List<?> getChildren() {
		if (this.children == null) {
			// For a leaf, children stay null and this returns null.
			if (!isLeaf) {
				List<ItemRow> children = new ArrayList<>();
				List<ItemRow> itemChildren = new ArrayList<>();
				for (Item item : this.item.getChildren()) {
					// Items outside the operation's scope are skipped, so the tree only shows
					// scoped items.
					if (this.tableFactory.operation.scopeItems.contains(item)) {
						ItemRow itemRow = createItemRow(item);
						tableFactory.getItemItemRow().put(item, itemRow);
						if (itemRow.isLeaf())
							itemChildren.add(itemRow);
						else
							children.add(itemRow);
					}
				}
				// Expandable rows are listed first, then leaves; within each group the order of
				// item.getChildren() is kept.
				children.addAll(itemChildren);
				setChildren(children);
			}
		}
		return this.children;
	}

	public void setChildren(List<?> children) {
		this.children = children;

		if (this.children != null) {
			for (Object row : this.children) {
				// Setting the parent is what makes getParentItemRow, and with it custodian
				// inheritance, work for each child.
				if (row instanceof Row)
					((Row) row).setParent(this);
			}
		}
	}
	
	protected ItemRow createItemRow(Item item) {
		return new ItemRow(item, tableFactory);
	}
	
	public Item getItem() {
		return item;
	}

	public String getName() {
		return name;
	}

	public Icon getIcon() {
		return icon;
	}
	
	private Icon retrieveIcon() {
		// Looks up a cached icon for this row first and computes it from the item only when none
		// is stored.
		Icon icon = icons.get(this);
		if (icon == null) {
			icon = getIcon(getItem());
			return icon;
		} else {
			return icon;
		}
	}

	public String getTypeDescription() {
		return description;
	}
	
	public String getOriginalCustodian() {
		return originalCustodian;
	}

	public String toString() {
		return getName();
	}

	@Override
	public int compareTo(ItemRow o) {
		ItemRow itemRow = o;
		// Case-insensitive by display name, so "b" and "B" compare equal.
		return this.getName().compareToIgnoreCase(itemRow.getName());
	}
	
	public ItemRow getParentItemRow() {
		try {
			Expandable parent = getParent();
			// A root row whose parent is not an ItemRow returns null, which ends the upward walk
			// in getEffectiveCustodian.
			if (!(parent instanceof ItemRow))
				return null;
			else
				return (ItemRow)parent;
		} catch (Exception ex) {
			// Errors are logged and treated as no parent, so a lookup never throws into the table
			// code.
			LOGGER.error("Cannot get parent for " + this.getName(), ex);
			return null;
		}
	}
}
