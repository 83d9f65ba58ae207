/*
 * Binds a ProcessingReportOperation to a form of three text panes and three editable tables. The
 * constructor builds the widgets and hooks a change listener on each pane that copies its text
 * into the matching operation field. It then calls updateUi, which loads those fields and wraps
 * the operation's own row lists in CustomTableModels, so table edits land in those lists directly.
 * Every edit path ends in markModified, which flags the operation and asks the designer form to
 * redraw its entry. Both steps depend on the inherited suspended flag and on workflowDesignerForm
 * being set.
 */
package com.selmevik.workflowfornuix.ui.operations.processingreport;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.utils.ui.CustomTableModel;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.ProcessingReportOperation;
import com.selmevik.workflowfornuix.execution.options.report.ReportView;
import com.selmevik.workflowfornuix.execution.options.report.ReportViewFieldType;
import com.selmevik.workflowfornuix.execution.options.report.ReportViewSummarizeBy;
import com.selmevik.workflowfornuix.execution.options.report.SizeMethod;
import com.selmevik.workflowfornuix.execution.options.report.TemplateWorksheetName;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Editor for one ProcessingReportOperation: scope, the processing stages (name, query, size
 * method), the report views (name and view, the view edited in ProcessingReportViewDialog through
 * ProcessingReportViewCellEditor), the cases added to the report, the report file and a custom
 * template. Like the other editors, a change is written back only when not suspended, once a
 * designer form is attached, and when the value differs.
 */
public class ProcessingReportPanel extends OperationEditorPanel {
	/**
	 * Used only to warn when the case's metadata profiles cannot be read.
	 */
	private static final Logger LOGGER = LogManager.getLogger(ProcessingReportPanel.class);
	/**
	 * Supplies every label, button text and column heading from the WorkflowText strings.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	/**
	 * Edited in place: listeners and table models write straight into its fields and lists, with
	 * no copy to commit or roll back.
	 */
	private ProcessingReportOperation operation;

	private JTextPaneWithParameterHighlight textFieldScope;
	private JTextPaneWithParameterHighlight textFieldReportPath;
	private JTextPaneWithParameterHighlight textFieldCustomTemplate;
	private JTable tableProcessingStages;
	private JTable tableReportViews;
	private JTable tableAdditionalCases;

	/**
	 * initComponents must run first, because the listeners below attach to the panes it creates.
	 * updateUi runs last, so the first text arrives after the listeners exist.
	 */
	public ProcessingReportPanel(ProcessingReportOperation operation) {
		this.operation = operation;
		initComponents();
		JTextComponentChangeListener.addChangeListener(textFieldScope, e -> {
			// The equality test keeps updateUi's setText, which writes back the operation's own
			// value, from marking the operation modified. Calling equals on the field needs scope
			// to be non-null, and the other two listeners need the same of their fields.
			if (isEditable() && !operation.scope.equals(textFieldScope.getText())) {
				operation.scope = textFieldScope.getText();
				markModified();
			}
		});
		JTextComponentChangeListener.addChangeListener(textFieldReportPath, e -> {
			if (isEditable() && !operation.reportLocation.equals(textFieldReportPath.getText())) {
				operation.reportLocation = textFieldReportPath.getText();
				markModified();
			}
		});
		JTextComponentChangeListener.addChangeListener(textFieldCustomTemplate, e -> {
			if (isEditable() && !operation.customReportTemplatePath.equals(textFieldCustomTemplate.getText())) {
				operation.customReportTemplatePath = textFieldCustomTemplate.getText();
				markModified();
			}
		});
		updateUi();
	}

	public ProcessingReportOperation getOperation() {
		return operation;
	}

	/**
	 * New table models are built over the operation's lists, because loading a workflow replaces
	 * those lists.
	 */
	@Override
	public void updateUi() {
		textFieldScope.setText(operation.scope);
		textFieldReportPath.setText(operation.reportLocation);
		textFieldCustomTemplate.setText(operation.customReportTemplatePath);

		// After each edit the callback validates stage names with the default Stage and marks the
		// operation modified.
		tableProcessingStages.setModel(new CustomTableModel(Arrays.asList(iu.getString("General.NameColumn"),
				iu.getString("General.QueryColumn"), iu.getString("ProcessingReportPanel.SizeMethodColumn")),
				operation.processingStages, () -> namesChanged(operation.processingStages, "Stage")));
		// The size-method combo editor is attached after setModel, because by default setting a
		// model rebuilds the table's columns and drops any editors set before.
		tableProcessingStages.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(new JComboBox<>(SizeMethod.values())));

		tableReportViews.setModel(new CustomTableModel(Arrays.asList(iu.getString("General.NameColumn"),
				iu.getString("ProcessingReportPanel.ViewColumn")),
				operation.reportViews, () -> namesChanged(operation.reportViews, "Custom view")));
		// Metadata profile names are read once here, so profiles added to the case later appear
		// only after the next updateUi.
		tableReportViews.getColumnModel().getColumn(1).setCellEditor(new ProcessingReportViewCellEditor(this, getMetadataProfileNames()));
		tableReportViews.getColumnModel().getColumn(1).setPreferredWidth(400);

		// Case locations get no name validation; an edit only marks the operation modified.
		tableAdditionalCases.setModel(new CustomTableModel(Arrays.asList(iu.getString("General.LocationsColumn")),
				operation.additionalCasesLocations, this::markModified));
	}

	private boolean isEditable() {
		return !suspended && workflowDesignerForm != null;
	}

	/**
	 * isEditable is checked again here because table callbacks call this method directly, without
	 * the listeners' own check.
	 */
	private void markModified() {
		if (isEditable()) {
			operation.modifiedSinceWorkflowSaved = true;
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	/**
	 * Names become sheet names, so they are made unique and short as the operation requires.
	 */
	private void namesChanged(List<Object[]> rows, String defaultName) {
		// A false result triggers a repaint so the table redraws its rows. The operation is marked
		// modified whatever the result.
		if (!operation.validateNamesUnique(rows, defaultName)) {
			repaint();
		}
		markModified();
	}

	/**
	 * The case's metadata profiles, for the views that list metadata; empty when there is no case.
	 */
	private List<String> getMetadataProfileNames() {
		// Any failure, including a null execution context, is caught and logged, so the view
		// editor simply gets an empty list.
		List<String> names = new ArrayList<>();
		try {
			ExecutionContext executionContext = operation.getExecutionContext();
			names.addAll(NuixUtils.getMetadataProfileNames(executionContext.nuixCase, executionContext.nuixUtilities));
		} catch (Exception e) {
			LOGGER.warn("Cannot get metadata profiles", e);
		}
		return names;
	}

	/**
	 * The cast holds because updateUi always installs a CustomTableModel.
	 */
	private void addRow(JTable table, Object[] row) {
		((CustomTableModel) table.getModel()).appendRow(row);
	}

	private void removeRows(JTable table) {
		// A running edit is cancelled first so its value is not stored into a row index that the
		// removal deletes or shifts.
		if (table.isEditing()) {
			table.getCellEditor().cancelCellEditing();
		}
		((CustomTableModel) table.getModel()).removeRows(table.getSelectedRows());
	}

	private void addReportView() {
		// The new view points at the first stage's name (column 0), or at null when there are no
		// stages. With stages named Loaded and Exported, it gets Loaded.
		String stage = operation.processingStages.isEmpty() ? null : operation.processingStages.get(0)[0].toString();
		// The defaults are kind-and-type as the first field, no second or third field, a summary
		// by count and size, and the single count-and-size template worksheet. The view's name
		// starts empty.
		addRow(tableReportViews, new Object[]{"", new ReportView(stage, ReportViewFieldType.KIND_AND_TYPE, new HashMap<String, String>(),
				ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.NONE, null,
				ReportViewSummarizeBy.COUNT_AND_SIZE, false, TemplateWorksheetName.TEMPLATE_SINGLE_COUNT_SIZE.toString())});
	}

	private void browse(JTextComponent textField, String title, boolean save) {
		JFileChooser jFileChooser = new JFileChooser();
		// The start folder is the parent of the current text. For empty text getParentFile returns
		// null, which leaves the chooser in its default folder.
		jFileChooser.setCurrentDirectory(new File(textField.getText()).getParentFile());
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jFileChooser.setDialogTitle(title);
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Xlsx"), "xlsx"));
		jFileChooser.setSelectedFile(new File(textField.getText()));
		// The save flag only chooses the approve button's text between Save and Open.
		if (jFileChooser.showDialog(this, iu.getString(save ? "General.Dialogs.Save" : "General.Dialogs.Open")) == JFileChooser.APPROVE_OPTION) {
			// Setting the text fires the pane's change listener, which stores the path in the
			// operation.
			textField.setText(jFileChooser.getSelectedFile().getAbsolutePath());
		}
	}

	private void initComponents() {
		// The columns are label, growing content (50 to 300 dlu) and buttons. Content sits on odd
		// rows 1 to 11 with gaps on the even rows, hence the odd row numbers passed below.
		setLayout(new FormLayout(
				"default, $lcgap, [50dlu,pref,300dlu]:grow, $lcgap, default",
				"default, $lgap, default, $lgap, default, $lgap, default, $lgap, default, $lgap, default"));

		textFieldScope = new JTextPaneWithParameterHighlight();
		add(new JLabel(iu.getString("ProcessingReportPanel.Scope")), CC.xy(1, 1));
		add(textFieldScope, CC.xywh(3, 1, 3, 1));

		tableProcessingStages = new JTable();
		addTable(iu.getString("ProcessingReportPanel.ProcessingStages"), tableProcessingStages, 3,
				() -> addRow(tableProcessingStages, new Object[]{"", "", SizeMethod.AUDITED_SIZE, false}));
		tableReportViews = new JTable();
		addTable(iu.getString("ProcessingReportPanel.ReportViews"), tableReportViews, 5, this::addReportView);
		tableAdditionalCases = new JTable();
		addTable(iu.getString("ProcessingReportPanel.AdditionalCases"), tableAdditionalCases, 7,
				() -> addRow(tableAdditionalCases, new Object[]{""}));

		textFieldReportPath = new JTextPaneWithParameterHighlight();
		addPath(iu.getString("ProcessingReportPanel.ReportLocation"), textFieldReportPath, 9,
				() -> browse(textFieldReportPath, iu.getString("ProcessingReportPanel.ReportLocation"), true));
		textFieldCustomTemplate = new JTextPaneWithParameterHighlight();
		addPath(iu.getString("ProcessingReportPanel.CustomTemplate"), textFieldCustomTemplate, 11,
				() -> browse(textFieldCustomTemplate, iu.getString("ProcessingReportPanel.CustomTemplate"), false));
	}

	private void addTable(String label, JTable table, int row, Runnable addAction) {
		// This Swing property commits an open cell edit when focus leaves the table, so clicking
		// elsewhere does not lose typed text.
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		table.setRowHeight(22);
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(500, 120));
		JButton buttonAdd = new JButton(iu.getString("ProcessingReportPanel.Add"));
		buttonAdd.addActionListener(e -> addAction.run());
		JButton buttonRemove = new JButton(iu.getString("ProcessingReportPanel.Remove"));
		buttonRemove.addActionListener(e -> removeRows(table));
		JPanel panelButtons = new JPanel(new FormLayout("default", "default, $lgap, default"));
		panelButtons.add(buttonAdd, CC.xy(1, 1));
		panelButtons.add(buttonRemove, CC.xy(1, 3));
		// The label and buttons are top-aligned beside the 120-pixel-high scroll pane.
		add(new JLabel(label), CC.xy(1, row, CC.LEFT, CC.TOP));
		add(scrollPane, CC.xy(3, row));
		add(panelButtons, CC.xy(5, row, CC.LEFT, CC.TOP));
	}

	private void addPath(String label, JTextComponent textField, int row, Runnable browseAction) {
		JButton buttonBrowse = new JButton(iu.getString("ProcessingReportPanel.Browse"));
		buttonBrowse.addActionListener(e -> browseAction.run());
		add(new JLabel(label), CC.xy(1, row));
		add(textField, CC.xy(3, row));
		add(buttonBrowse, CC.xy(5, row));
	}
}
