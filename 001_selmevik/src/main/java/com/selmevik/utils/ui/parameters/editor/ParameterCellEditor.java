/*
 * The base for the table's custom parameter editors. It holds the ConfigurationOperation that
 * subclasses use to look up the Parameter for the row being edited. Editing starts on a double
 * click, or right away for a key press or any other non-mouse event.
 */
package com.selmevik.utils.ui.parameters.editor;

import com.selmevik.workflowfornuix.execution.operations.ConfigurationOperation;
import com.selmevik.workflowfornuix.execution.workflow.Parameter;

import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.table.TableCellEditor;

public abstract class ParameterCellEditor extends AbstractCellEditor implements TableCellEditor {

    protected ConfigurationOperation operation;
    /**
     * The number of mouse clicks needed before editing starts. A single click only selects the
     * cell.
     */
    protected int clickCountToStart = 2;

    @Override
    public boolean isCellEditable(EventObject e) {
        if (e instanceof MouseEvent) {
            return ((MouseEvent) e).getClickCount() >= clickCountToStart;
        }
        return true;
    }

    public void setOperation(ConfigurationOperation operation) {
        this.operation = operation;
    }

    /**
     * Same lookup as the table's own: a row outside the list, or a missing operation, gives null,
     * and subclasses then skip min/max limits.
     */
    protected Parameter getParameter(int row) {
        if (operation != null && operation.parameters != null && operation.parameters.size() > row) {
            return operation.parameters.get(row);
        }
        return null;
    }

}
