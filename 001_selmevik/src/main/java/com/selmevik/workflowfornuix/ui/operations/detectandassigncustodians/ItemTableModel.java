package com.selmevik.workflowfornuix.ui.operations.detectandassigncustodians;

import com.jidesoft.grid.TreeTableModel;
import com.selmevik.utils.general.InternationalizationUtils;

import java.util.List;

/**
 * Tree table model over the root item rows. Columns: the item tree, the custodian (the only
 * editable one, through CustodianCellEditor) and the item type.
 */
public class ItemTableModel extends TreeTableModel<ItemRow> {
    private static InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    private static final String[] COLUMN_KEYS = {
            "ItemTableModel.Column.Item",
            "ItemTableModel.Column.Custodian",
            "ItemTableModel.Column.Type"
    };

    public ItemTableModel(List<ItemRow> rows) {
        super(rows);
    }

    @Override
    public int getColumnCount() {
        return COLUMN_KEYS.length;
    }

    @Override
    public String getColumnName(int column) {
        return iu.getString(COLUMN_KEYS[column]);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return columnIndex == 1;
    }
}
