/*
 * Supplies table cell editors for parameter values, switching to a password field for rows whose
 * parameter is protected or masked. That check uses either a list of parameter rows or a
 * configuration operation, depending on which constructor built the editor.
 */
package com.selmevik.utils.general;

import com.selmevik.workflowfornuix.execution.operations.ConfigurationOperation;
import com.selmevik.workflowfornuix.execution.workflow.Parameter;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;

import java.awt.Component;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

public class ParametersCellEditor extends AbstractCellEditor implements TableCellEditor {

    /**
     * Replaced at the start of each edit, so getCellEditorValue reads whichever field was created
     * last.
     */
    JTextField jTextField;
    List<Object[]> parameters;
    ConfigurationOperation operation;

    public ParametersCellEditor(ConfigurationOperation operation) {
        this.operation = operation;
    }
    
    public ParametersCellEditor(List<Object[]> parameters) {
        this.parameters = parameters;
    }

    /**
     * With a list, the row's first element is the parameter name, and a throwaway StaticParameter
     * with an empty value answers the check. Otherwise the operation decides by row index.
     */
    private boolean isProtected(int row) {
        if (parameters != null) {
            String parameterName = parameters.get(row)[0].toString();
            Parameter dummyParameter = new StaticParameter(parameterName, "");
            return dummyParameter.isProtected() || dummyParameter.isMasked();
        } else {
            return operation.isParamProtectedOrMasked(row);
        }
    }

    @Override
    public Object getCellEditorValue() {
        return jTextField.getText();
    }

    @Override
    public Component getTableCellEditorComponent(JTable table,
            Object value, boolean isSelected, int row, int column) {

        // Protected or masked rows hide their text while it is edited.
        if (isProtected(row)) {
            jTextField = new JPasswordField();
        } else {
            jTextField = new JTextField();
        }

        jTextField.setText(value.toString());
        return jTextField;
    }
}
