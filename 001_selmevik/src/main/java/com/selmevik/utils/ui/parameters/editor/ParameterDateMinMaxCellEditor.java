/*
 * Edits a parameter's allowed date range as two side-by-side DateExComboBoxes, for the lower and
 * upper bound. When editing starts, both boxes are filled from the parameter's min and max, read
 * as epoch milliseconds. Otherwise, fixed defaults from a UTC calendar are used. On commit, the
 * two dates are joined as "min:max" epoch-millisecond text. The cell's current value is not read;
 * the shown range always comes from the Parameter.
 */
package com.selmevik.utils.ui.parameters.editor;

import com.jidesoft.combobox.DateExComboBox;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.workflowfornuix.execution.workflow.Parameter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JPanel;
import javax.swing.JTable;

public class ParameterDateMinMaxCellEditor extends ParameterCellEditor {

    private final JPanel jPanel = new JPanel(new GridLayout());
    private final DateExComboBox minDateExComboBox;
    private final DateExComboBox maxDateExComboBox;


    public ParameterDateMinMaxCellEditor(DateFormat dateFormat) {
        minDateExComboBox = new DateExComboBox();
        minDateExComboBox.getDateModel().setDateFormat(dateFormat);
        minDateExComboBox.getDateModel().setTimeZone(TimeZone.getTimeZone("UTC"));
        minDateExComboBox.setEditable(true);

        maxDateExComboBox = new DateExComboBox();
        maxDateExComboBox.getDateModel().setDateFormat(dateFormat);
        maxDateExComboBox.getDateModel().setTimeZone(TimeZone.getTimeZone("UTC"));
        maxDateExComboBox.setEditable(true);

        // The width of 150 gives both boxes room in the cell. The height comes from the panel's
        // current height, which is 0 before the panel is laid out.
        jPanel.setPreferredSize(new Dimension(150, jPanel.getHeight()));
        jPanel.add(minDateExComboBox);
        jPanel.add(maxDateExComboBox);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The defaults are the first of January of years 2000 and 2040, in UTC. Setting only the
        // YEAR field on the same calendar keeps every other field of the lower default for the
        // upper one.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(2000, 0, 1, 0, 0, 0);
        java.util.Date minDate =  calendar.getTime();
        calendar.set(Calendar.YEAR, 2040);
        java.util.Date maxDate =  calendar.getTime();

        Parameter parameter = getParameter(row);
        if (parameter != null) {
            String min = parameter.getMin();
            // Only integer text is taken as epoch milliseconds. Anything else keeps the default
            // for that bound.
            if (min != null && FormattingUtils.isInteger(min)) {
                minDate = new Date(Long.parseLong(min));
            }
            String max = parameter.getMax();
            if (max != null && FormattingUtils.isInteger(max)) {
                maxDate = new Date(Long.parseLong(max));
            }
        }

        minDateExComboBox.setDate(minDate);
        maxDateExComboBox.setDate(maxDate);

        return jPanel;
    }

    @Override
    public Object getCellEditorValue() {
        // A cleared box is written as the literal text "null" instead of a number, so a range open
        // at the top comes out as "<min millis>:null".
        String min = "null";
        String max = "null";

        java.util.Date minDate = minDateExComboBox.getDate();
        if (minDate != null) {
            min = String.valueOf(minDate.getTime());
        }
        java.util.Date maxDate = maxDateExComboBox.getDate();
        if (maxDate != null) {
            max = String.valueOf(maxDate.getTime());
        }

        return min + ":" + max;
    }

    public void setTimeDisplayed() {
        minDateExComboBox.setTimeDisplayed(true);
        maxDateExComboBox.setTimeDisplayed(true);
    }

}
