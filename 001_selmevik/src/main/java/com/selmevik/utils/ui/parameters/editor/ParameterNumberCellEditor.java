/*
 * Edits a whole-number parameter with a reused JSpinner. The spinner's bounds come from the
 * parameter's min and max. The cell's text is parsed into the spinner, and the spinner's value is
 * returned as text. When editing starts from a key press, that key's character is appended to the
 * spinner's text field so the first keystroke is not lost.
 */
package com.selmevik.utils.ui.parameters.editor;

import com.selmevik.workflowfornuix.execution.workflow.Parameter;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.util.EventObject;

import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

public class ParameterNumberCellEditor extends ParameterCellEditor {

    private final JSpinner jSpinner = new JSpinner();

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        Parameter parameter = getParameter(row);
        SpinnerNumberModel model = (SpinnerNumberModel) jSpinner.getModel();
        // The bounds are cleared first because one spinner serves every row and must not keep an
        // earlier row's limits.
        model.setMinimum(null);
        model.setMaximum(null);
        if (parameter != null) {
            String min = parameter.getMin();
            if (min != null) {
                model.setMinimum(Integer.parseInt(min));
            }
            String max = parameter.getMax();
            if (max != null) {
                model.setMaximum(Integer.parseInt(max));
            }
        }

        try {
            jSpinner.setValue(Integer.parseInt((String) value));
        } catch (IllegalArgumentException e) {
            if (parameter != null && parameter.getMin() != null) {
                jSpinner.setValue(Integer.parseInt(parameter.getMin()));
            } else {
                jSpinner.setValue(0);
            }
        }

        return jSpinner;
    }

    @Override
    public Object getCellEditorValue() {
        try {
            // commitEdit moves text typed in the field into the model. If that text does not
            // parse, the exception is ignored and the model's last valid value is returned.
            jSpinner.commitEdit();
        } catch (ParseException ignored) {
        }
        return String.valueOf(jSpinner.getValue());
    }

    @Override
    public boolean isCellEditable(EventObject e) {
        boolean isEditable = super.isCellEditable(e);
        if (isEditable) {
            // This is deferred because JTable calls isCellEditable before it fills and shows the
            // editor. By then the field holds the cell's value, so with "12" in the cell, typing 3
            // leaves "123" in the field.
            SwingUtilities.invokeLater(() -> {
                JTextField textField = (JTextField) jSpinner.getEditor().getComponent(0);
                if (e instanceof KeyEvent) {
                    String text = textField.getText();
                    textField.setText(text + ((KeyEvent) e).getKeyChar());
                }
                textField.requestFocus();
            });
        }
        return isEditable;
    }

}
