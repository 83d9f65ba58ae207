/*
 * Edits one date or date-time value with a single reused DateExComboBox. The table cell holds the
 * value as text in a compact UTC pattern. When editing starts, the text is parsed into the combo
 * box, and the parameter's min and max, given as epoch milliseconds, become the selectable range.
 * On commit, the chosen date is formatted back into the same pattern, so the stored text keeps its
 * shape no matter how the combo box displays it.
 */
package com.selmevik.utils.ui.parameters.editor;

import com.jidesoft.combobox.DateExComboBox;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.workflowfornuix.execution.workflow.Parameter;

import java.awt.Component;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EventObject;
import java.util.TimeZone;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class ParameterDateCellEditor extends ParameterCellEditor {

    private final SimpleDateFormat simpleDateFormat;
    private final DateExComboBox dateExComboBox;

    public ParameterDateCellEditor(DateFormat dateFormat, String pattern) {
        // The storage pattern is read and written in UTC, and so is the combo box's model.
        // Together they keep a stored value from shifting by the local offset when it is shown and
        // saved again.
        simpleDateFormat = new SimpleDateFormat(pattern);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        dateExComboBox = new DateExComboBox();
        dateExComboBox.getDateModel().setDateFormat(dateFormat);
        dateExComboBox.getDateModel().setTimeZone(TimeZone.getTimeZone("UTC"));
        dateExComboBox.setEditable(true);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The limits are cleared first because the same combo box serves every row. Without the
        // reset, a range from an earlier row would remain.
        Parameter parameter = getParameter(row);
        dateExComboBox.getDateModel().setMinDate(null);
        dateExComboBox.getDateModel().setMaxDate(null);
        if (parameter != null) {
            String min = parameter.getMin();
            // A limit is applied only when its text is an integer, which is read as epoch
            // milliseconds. Any other text leaves that side open.
            if (min != null && FormattingUtils.isInteger(min)) {
                Calendar minDate = Calendar.getInstance();
                minDate.setTimeInMillis(Long.parseLong(min));
                dateExComboBox.getDateModel().setMinDate(minDate);
            }
            String max = parameter.getMax();
            if (max != null && FormattingUtils.isInteger(max)) {
                Calendar maxDate = Calendar.getInstance();
                maxDate.setTimeInMillis(Long.parseLong(max));
                dateExComboBox.getDateModel().setMaxDate(maxDate);
            }
        }

        try {
            dateExComboBox.setDate(simpleDateFormat.parse((String) value));
        } catch (ParseException e) {
            dateExComboBox.setDate(Calendar.getInstance().getTime());
        }
        return dateExComboBox;
    }

    @Override
    public Object getCellEditorValue() {
        // A cleared combo box is saved as an empty string.
        if (dateExComboBox.getDate() != null) {
            return simpleDateFormat.format(dateExComboBox.getDate());
        } else return "";
    }

    @Override
    public boolean isCellEditable(EventObject e) {
        boolean isEditable = super.isCellEditable(e);
        if (isEditable) {
            // Request focus once the editor component has been shown
            SwingUtilities.invokeLater(((JComponent) dateExComboBox)::requestFocus);
        }
        return isEditable;
    }

    public void setTimeDisplayed() {
        dateExComboBox.setTimeDisplayed(true);
    }

}
