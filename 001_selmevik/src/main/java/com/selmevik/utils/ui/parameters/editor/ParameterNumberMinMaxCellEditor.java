/*
 * Edits a parameter's integer range with two side-by-side JSpinners for min and max. Both are
 * filled from the parameter's min and max when editing starts, and returned joined as "min:max"
 * text. The cell's current value is not read, and the spinners have no bounds of their own.
 */
package com.selmevik.utils.ui.parameters.editor;

import com.selmevik.workflowfornuix.execution.workflow.Parameter;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;

public class ParameterNumberMinMaxCellEditor extends ParameterCellEditor {

    private final JPanel jPanel = new JPanel(new GridLayout());
    private final JSpinner minSpinner = new JSpinner();
    private final JSpinner maxSpinner = new JSpinner();

    public ParameterNumberMinMaxCellEditor() {
        jPanel.add(minSpinner);
        jPanel.add(maxSpinner);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // Defaults for a parameter without limits. For example, a min of "5" and no max open the
        // spinners at 5 and 9999 and commit "5:9999".
        int min = 0;
        int max = 9999;

        Parameter parameter = getParameter(row);
        if (parameter != null) {
            if (parameter.getMin() != null) {
                min = Integer.parseInt(parameter.getMin());
            }
            if (parameter.getMax() != null) {
                max = Integer.parseInt(parameter.getMax());
            }
        }
        minSpinner.setValue(min);
        maxSpinner.setValue(max);

        return jPanel;
    }

    @Override
    public Object getCellEditorValue() {
        String min = String.valueOf(minSpinner.getValue());
        String max = String.valueOf(maxSpinner.getValue());

        return min + ":" + max;
    }

}
