/*
 * A JTable that picks renderers and editors for each row from the Parameter at the same index in a
 * ConfigurationOperation's parameter list. Columns 1 and 4 get components chosen from the
 * parameter's flags (protected or masked, number, date, date-time). Other columns, and rows with
 * no parameter, fall back to JTable's class-based defaults. Every component is built once in the
 * constructor and shared by all rows. Until setOperation is called, each lookup finds no
 * parameter, so only the defaults appear. setOperation hands the same operation to each renderer
 * and each custom editor, so their row lookups match the table's.
 */
package com.selmevik.utils.ui.parameters;

import com.selmevik.utils.ui.parameters.editor.ParameterDateCellEditor;
import com.selmevik.utils.ui.parameters.editor.ParameterDateMinMaxCellEditor;
import com.selmevik.utils.ui.parameters.editor.ParameterNumberCellEditor;
import com.selmevik.utils.ui.parameters.editor.ParameterNumberMinMaxCellEditor;
import com.selmevik.utils.ui.parameters.renderer.ParameterDateCellRenderer;
import com.selmevik.utils.ui.parameters.renderer.ParameterDateMinMaxCellRenderer;
import com.selmevik.utils.ui.parameters.renderer.ParameterNumberCellRenderer;
import com.selmevik.utils.ui.parameters.renderer.ParameterNumberMinMaxCellRenderer;
import com.selmevik.utils.ui.parameters.renderer.ParameterPasswordCellRenderer;
import com.selmevik.utils.ui.parameters.renderer.ParameterRegexCellRenderer;
import com.selmevik.utils.ui.parameters.renderer.ParameterValueCellRenderer;
import com.selmevik.workflowfornuix.execution.operations.ConfigurationOperation;
import com.selmevik.workflowfornuix.execution.workflow.Parameter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.swing.DefaultCellEditor;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class ParameterJTable extends JTable {

    /**
     * Storage patterns for date values held as text in the table. A date parameter is stored as
     * year, month and day digits; a date-time parameter adds a literal T and hours, minutes and
     * seconds.
     */
    private static final String datePattern = "yyyyMMdd";
    private static final String dateTimePattern = "yyyyMMdd'T'HHmmss";

    private final ParameterValueCellRenderer valueCellRenderer;
    private final ParameterRegexCellRenderer regexCellRenderer;
    private final ParameterPasswordCellRenderer passwordCellRenderer;
    private final ParameterNumberCellRenderer numberCellRenderer;
    private final ParameterDateCellRenderer dateCellRenderer;
    private final ParameterDateCellRenderer dateTimeCellRenderer;
    private final ParameterNumberMinMaxCellRenderer numberMinMaxCellRenderer;
    private final ParameterDateMinMaxCellRenderer dateMinMaxCellRenderer;
    private final ParameterDateMinMaxCellRenderer dateTimeMinMaxCellRenderer;


    /**
     * A plain Swing editor around a JPasswordField. It is the only editor here that is not a
     * ParameterCellEditor, so setOperation never reaches it.
     */
    private final DefaultCellEditor passwordCellEditor;
    private final ParameterNumberCellEditor numberCellEditor;
    private final ParameterDateCellEditor dateCellEditor;
    private final ParameterDateCellEditor dateTimeCellEditor;
    private final ParameterNumberMinMaxCellEditor numberMinMaxCellEditor;
    private final ParameterDateMinMaxCellEditor dateMinMaxCellEditor;
    private final ParameterDateMinMaxCellEditor dateTimeMinMaxCellEditor;

    /**
     * The source of the Parameter for each row. It stays null until setOperation is called.
     */
    private ConfigurationOperation operation;


    public ParameterJTable() {
        this(true);
    }

    /**
     * When enablePasswordEditing is false, the password field is disabled, so protected or masked
     * values can be opened but not typed into.
     */
    public ParameterJTable(boolean enablePasswordEditing) {
        // This makes Swing end an edit in progress when the table loses focus, so a half-typed
        // value is not left in an open editor.
        this.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        valueCellRenderer = new ParameterValueCellRenderer();
        regexCellRenderer = new ParameterRegexCellRenderer();
        passwordCellRenderer = new ParameterPasswordCellRenderer();
        numberCellRenderer = new ParameterNumberCellRenderer();
        numberMinMaxCellRenderer = new ParameterNumberMinMaxCellRenderer();
        dateCellRenderer = new ParameterDateCellRenderer(datePattern);
        dateTimeCellRenderer = new ParameterDateCellRenderer(dateTimePattern);
        dateMinMaxCellRenderer = new ParameterDateMinMaxCellRenderer(datePattern);
        dateTimeMinMaxCellRenderer = new ParameterDateMinMaxCellRenderer(dateTimePattern);

        passwordCellEditor = new DefaultCellEditor(new JPasswordField());
        passwordCellEditor.getComponent().setEnabled(enablePasswordEditing);
        numberCellEditor = new ParameterNumberCellEditor();
        numberMinMaxCellEditor = new ParameterNumberMinMaxCellEditor();
        // Editors show dates in the locale's MEDIUM style but store them in the compact patterns
        // above. The date editor and the date min/max editor share one DateFormat instance, and so
        // do the two date-time editors.
        DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
        dateCellEditor = new ParameterDateCellEditor(dateFormat, datePattern);
        dateMinMaxCellEditor = new ParameterDateMinMaxCellEditor(dateFormat);
        DateFormat dateTimeFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        dateTimeCellEditor = new ParameterDateCellEditor(dateTimeFormat, dateTimePattern);
        dateTimeCellEditor.setTimeDisplayed();
        dateTimeMinMaxCellEditor = new ParameterDateMinMaxCellEditor(dateTimeFormat);
        dateTimeMinMaxCellEditor.setTimeDisplayed();
    }

    /**
     * This must run whenever the table's model switches to another operation. Otherwise the
     * components would read parameters for the wrong rows.
     */
    public void setOperation(ConfigurationOperation operation) {
        this.operation = operation;
        valueCellRenderer.setOperation(operation);
        regexCellRenderer.setOperation(operation);
        passwordCellRenderer.setOperation(operation);
        numberCellRenderer.setOperation(operation);
        dateCellRenderer.setOperation(operation);
        dateTimeCellRenderer.setOperation(operation);
        numberMinMaxCellRenderer.setOperation(operation);
        dateMinMaxCellRenderer.setOperation(operation);
        dateTimeMinMaxCellRenderer.setOperation(operation);
        numberCellEditor.setOperation(operation);
        dateCellEditor.setOperation(operation);
        dateTimeCellEditor.setOperation(operation);
        numberMinMaxCellEditor.setOperation(operation);
        dateMinMaxCellEditor.setOperation(operation);
        dateTimeMinMaxCellEditor.setOperation(operation);
    }

    /**
     * For column 1 the branch order matters. A protected or masked parameter uses the password
     * renderer even if it is also a number or a date, so its value is never shown as plain text.
     * Column 4 has no password case and falls back to the regex renderer. Any other column, or a
     * row without a parameter, uses JTable's default.
     */
    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        Parameter parameter = getParameter(row);
        if (parameter != null) {
            switch (column) {
                case 1:
                    if (parameter.isProtected() || parameter.isMasked()) {
                        return passwordCellRenderer;
                    } else if (parameter.isNumber()) {
                        return numberCellRenderer;
                    } else if (parameter.isDate()) {
                        return dateCellRenderer;
                    } else if (parameter.isDateTime()) {
                        return dateTimeCellRenderer;
                    }
                    return valueCellRenderer;
                case 4:
                    if (parameter.isNumber()) {
                        return numberMinMaxCellRenderer;
                    } else if (parameter.isDate()) {
                        return dateMinMaxCellRenderer;
                    } else if (parameter.isDateTime()) {
                        return dateTimeMinMaxCellRenderer;
                    }
                    return regexCellRenderer;
                default:
                    break;
            }
        }
        return super.getCellRenderer(row, column);
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        Parameter parameter = getParameter(row);
        if (parameter != null) {
            switch (column) {
                case 1:
                    if (parameter.isProtected() || parameter.isMasked()) {
                        return passwordCellEditor;
                    } else if (parameter.isNumber()) {
                        return numberCellEditor;
                    } else if (parameter.isDate()) {
                        return dateCellEditor;
                    } else if (parameter.isDateTime()) {
                        return dateTimeCellEditor;
                    }
                    break;
                case 4:
                    if (parameter.isNumber()) {
                        return numberMinMaxCellEditor;
                    } else if (parameter.isDate()) {
                        return dateMinMaxCellEditor;
                    } else if (parameter.isDateTime()) {
                        return dateTimeMinMaxCellEditor;
                    }
                    break;
                default:
                    return super.getCellEditor(row, column);
            }
        }
        return super.getCellEditor(row, column);
    }

    /**
     * Uses the view row index directly as an index into the parameter list. A row at or past the
     * end of the list, or a missing operation or list, gives null, which sends callers to the
     * defaults.
     */
    private Parameter getParameter(int row) {
        if (operation != null && operation.parameters != null && operation.parameters.size() > row) {
            return operation.parameters.get(row);
        }
        return null;
    }

}
