/*
 * Builds the tree table for reviewing and assigning custodians. Its top level holds the case's
 * root items that are in the operation's scope; column 0 shows each item and column 1 shows and
 * edits its custodian. createTreeTable must run before setCustodianAssignments, because that
 * method walks the live table, expanding rows along each item's path until it reaches the item's
 * row, and sets a tentative custodian there. Requested assignments and the item-to-row lookup are
 * kept in maps that the getters return directly rather than as copies.
 */
package com.selmevik.workflowfornuix.ui.operations.detectandassigncustodians;

import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableModel;
import com.jidesoft.swing.TableSearchable;
import com.selmevik.workflowfornuix.execution.operations.DetectAndAssignCustodiansOperation;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import nuix.Item;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ItemTreeTableFactory {

    private static final Logger LOGGER = LogManager.getLogger(ItemTreeTableFactory.class);

    public DetectAndAssignCustodiansOperation operation;
    protected AbstractTableModel tableModel;
    /**
     * Stays null until createTreeTable runs, so setCustodianAssignments and getTable need that
     * call first.
     */
    private TreeTable table;

    private ExecutionContext executionContext;

    private TableCellRenderer itemRenderer;
    private TableCellRenderer custodianCellRenderer;
    private TableCellEditor custodianCellEditor;

    /**
     * Holds the requested custodian for each item. setCustodianAssignments fills it even when the
     * item's row cannot be found, and clearCustodianAssignments empties it.
     */
    private Map<Item, String> itemCustodianAssignments;
    /**
     * Maps an item to its row; createTableModel adds one entry for each root row in scope.
     */
    private Map<Item, ItemRow> itemItemRow;
    /**
     * Holds the top-level rows in getRootItems order. The table model shares this list, and the
     * path walk searches it first.
     */
    private List<ItemRow> rootItemRowList;

    public ItemTreeTableFactory(ExecutionContext executionContext, DetectAndAssignCustodiansOperation operation) {
        itemRenderer = new ItemRowCellRenderer();
        custodianCellRenderer = new CustodianCellRenderer();
        itemCustodianAssignments = new HashMap<>();
        itemItemRow = new HashMap<>();
        rootItemRowList = new ArrayList<>();

        this.executionContext = executionContext;
        this.operation = operation;
        // The editor is built last, so the maps, context and operation are already set when it
        // receives this factory.
        this.custodianCellEditor = new CustodianCellEditor(this);
    }

    /**
     * Later entries for the same item overwrite earlier ones in itemCustodianAssignments.
     */
    public void setCustodianAssignments(Map<Item, String> previousAssignments) {
        for (Item item: previousAssignments.keySet()) {
            String custodian = previousAssignments.get(item);
            itemCustodianAssignments.put(item, custodian);

            // expand tree to selected item and trigger custodian assignment
            table.expandFirstLevel();
            ItemRow parentItemRow = null;
            List<Item> itemsPath = item.getPath();
            for (Item itemPath: itemsPath) {
                LOGGER.debug("Handle path item " + itemPath.getPosition().toString() + "\t" + itemPath.getGuid() + "\t" + itemPath.getName());
                // While no row has matched, each path element is tried against the root rows, so
                // ancestors above the scoped roots are skipped until one of them matches.
                if (parentItemRow == null) {
                    // find parent item row in root item list
                    LOGGER.debug("  No previous parent");
                    for (ItemRow rootItemRow: rootItemRowList) {
                        LOGGER.debug("    Testing root item " + rootItemRow.getItem().getPosition().toString() + "\t" + rootItemRow.getItem().getGuid() + "\t" + rootItemRow.getItem().getName());
                        if (rootItemRow.getItem().equals(itemPath)) {
                            parentItemRow = rootItemRow;
                            // Root rows are opened through the row itself, while deeper rows go
                            // through table.expandRow, which needs a current row index.
                            parentItemRow.setExpanded(true);
                            table.revalidate();
                            table.repaint();
                            LOGGER.debug("    Match, expanding");
                            break;
                        }
                    }
                } else {
                    LOGGER.debug("  Previous parent item " + parentItemRow.getItem().getPosition().toString() + "\t" + parentItemRow.getItem().getGuid() + "\t" + parentItemRow.getItem().getName());
                    // find next parent item row in previous parent's children
                    List<ItemRow> childrenItemRows = (List<ItemRow>) parentItemRow.getChildren();
                    for (ItemRow childItemRow: childrenItemRows) {
                        LOGGER.debug("    Testing child item " + childItemRow.getItem().getPosition().toString() + "\t" + childItemRow.getItem().getGuid() + "\t" + childItemRow.getItem().getName());
                        if (childItemRow.getItem().equals(itemPath)) {
                            parentItemRow = childItemRow;
                            // Only intermediate rows are expanded. For path [A, B, C] with root A,
                            // rows A and B open, C is matched but left collapsed, and C then
                            // receives the custodian.
                            if (!itemPath.equals(itemsPath.get(itemsPath.size() - 1))) {
                                table.expandRow(table.getRowIndex(parentItemRow), true);
                                table.revalidate();
                                table.repaint();
                                LOGGER.debug("    Match, expanding");
                            } else {
                                LOGGER.debug("    Match, last item in path");
                            }
                            break;
                        }
                    }
                }
            }

            // confirm obtained item is searched item
            LOGGER.debug("Confirming obtained item is searched item");
            // A match is found only if the walk ends on the requested item itself; an item outside
            // the scoped roots leaves parentItemRow null and is only logged.
            if (parentItemRow == null || !parentItemRow.getItem().equals(item)) {
                String obtained = parentItemRow == null ? "null"
                        : parentItemRow.getItem().getPosition().toString() + " " + parentItemRow.getItem().getGuid();
                LOGGER.warn("Cannot assign requested custodian, attempted to find item " + item.getPosition().toString() + " " + item.getGuid() + ", obtained item " + obtained);
            } else {
                // item has been expanded into; set custodian
                LOGGER.debug("Assigning custodian");
                parentItemRow.setTentativeCustodian(custodian);
            }
        }
    }

    public void clearCustodianAssignments() {
        // The loop ends only when the map is empty. It removes entries without a row itself, so
        // entries with a row must be removed through setTentativeCustodian("").
        while (itemCustodianAssignments.size() > 0) {
            Item item = itemCustodianAssignments.keySet().iterator().next();
            ItemRow itemRow = itemItemRow.get(item);
            if (itemRow == null) {
                itemCustodianAssignments.remove(item);
            } else {
                itemRow.setTentativeCustodian("");
            }
        }
        itemCustodianAssignments.clear();
    }

    public Map<Item, String> getItemCustodianAssignments() {
        // The map itself is returned, so any changes a caller makes are changes to this factory's
        // state.
        return itemCustodianAssignments;
    }

    public Map<Item, ItemRow> getItemItemRow() {
        return itemItemRow;
    }

    public ExecutionContext getExecutionContext() {
        return executionContext;
    }

    public TreeTable getTable() {
        return table;
    }

    /**
     * Builds the model from the scoped root items, then configures the table and returns it
     * wrapped in a scroll pane.
     */
    public Component createTreeTable() throws IOException {
        tableModel = createTableModel();

        table = new TreeTable(tableModel);
        table.setSortable(true);
        // Users can open branches one at a time but cannot expand everything at once.
        table.setExpandAllAllowed(false);
        table.setExpandable(true);
        table.setRowHeight(18);
        table.setShowTreeLines(true);
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        table.setSelectRowWhenToggling(false);

        // Widths for columns 0 to 2, so the model must supply at least three columns.
        table.getColumnModel().getColumn(0).setPreferredWidth(300);
        table.getColumnModel().getColumn(1).setPreferredWidth(100);
        table.getColumnModel().getColumn(2).setPreferredWidth(50);

        // custom cell renderers for tree column and first column
        table.getColumnModel().getColumn(0).setCellRenderer(itemRenderer);
        table.getColumnModel().getColumn(1).setCellRenderer(custodianCellRenderer);
        table.getColumnModel().getColumn(1).setCellEditor(custodianCellEditor);

        // Type-ahead search over column 0 matches rows by their display name instead of their
        // default string form.
        TableSearchable searchable = new TableSearchable(table) {
            @Override
            protected String convertElementToString(Object object) {
                if (object instanceof ItemRow) {
                    return ((ItemRow) object).getName();
                } else {
                    return super.convertElementToString(object);
                }
            }
        };
        searchable.setMainIndex(0);

        JScrollPane scrollPane = new JScrollPane(table);
        // Makes the viewport area below the last row white.
        scrollPane.getViewport().setBackground(Color.WHITE);
        return scrollPane;
    }

    private TreeTableModel createTableModel() throws IOException {
        // Only root items contained in operation.scopeItems become rows. An empty scope gives an
        // empty table, and each path walk then finds nothing.
        List<Item> itemList = executionContext.nuixCase.getRootItems();
        for (Item item: itemList) {
            if (operation.scopeItems.contains(item)) {
                ItemRow itemRow = new ItemRow(item, this);
                rootItemRowList.add(itemRow);
                itemItemRow.put(item, itemRow);
            }
        }

        return new ItemTableModel(rootItemRowList);
    }
}
