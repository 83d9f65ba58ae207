/*
 * Modal Swing dialog that edits one report view: up to two vertical grouping fields and one
 * horizontal field, each with options for its type (tag name, a year or year-month range with an
 * exclude mode, or metadata profile and sort order), plus processing stage, summarize-by, size
 * unit and template worksheet name. The constructor fills the combo boxes and restores the given
 * view's selections, and those selections run the same handlers a user's choices do. Each handler
 * writes its change straight into a private ReportView built from the one passed in, keeping its
 * three property maps in step with the panels on show. After each field change it re-derives the
 * template sheet name and whether a processing stage may be picked. OK copies the remaining combo
 * values, refuses an empty tag name and disposes; Cancel or closing the window sets the view to
 * null.
 */
package com.selmevik.workflowfornuix.ui.operations.processingreport;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.options.report.ExcludeDates;
import com.selmevik.workflowfornuix.execution.options.report.ReportView;
import com.selmevik.workflowfornuix.execution.options.report.ReportViewFieldType;
import com.selmevik.workflowfornuix.execution.options.report.ReportViewSummarizeBy;
import com.selmevik.workflowfornuix.execution.options.report.SizeUnit;
import com.selmevik.workflowfornuix.execution.options.report.TemplateWorksheetName;
import com.selmevik.workflowfornuix.execution.options.sorting.SortOrder;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Because initComponents makes the dialog application-modal, a caller that shows it is blocked
 * until dispose runs. The caller can then ask getReportView for the edited view, or for null if
 * the user cancelled or closed the window.
 */
public class ProcessingReportViewDialog extends JDialog {

  /**
   * Keys shared by verticalFieldProperties, verticalFieldProperties2 and
   * horizontalFieldProperties. START, END and EXCLUDE hold a date range and its exclude mode for
   * year or year-month fields. METADATA_PROFILE and SORT_ORDER are kept only in the first vertical
   * map, for METADATA views. The tag text uses the literal key "Name".
   */
  public static final String START = "Start";
  public static final String END = "End";
  public static final String EXCLUDE = "Exclude";
  public static final String METADATA_PROFILE = "Profile";
  public static final String SORT_ORDER = "Sort order";

  private static final Logger LOGGER = LogManager.getLogger(ProcessingReportViewDialog.class);

  private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

  /**
   * Rows handed in by the caller. Only element 0 of each row is read here, trimmed, as a stage
   * name.
   */
  List<Object[]> processingStages;
  /**
   * Distinct trimmed stage names in their first-seen order. updateAllowedProcessingStages reloads
   * the stage combo from this list after emptying it.
   */
  List<String> uniqueProcessingStages;
  /**
   * Names that fill the metadata profile combo each time the first vertical field is switched to
   * METADATA.
   */
  List<String> metadataProfileNames;

  /**
   * Working copy that every handler edits. It is set to null by Cancel and by the window-closing
   * handler, and getReportView returns it as it stands.
   */
  private ReportView reportView;
  /**
   * Holds null while initComponents runs, false while the constructor restores the passed-in view,
   * and true afterwards. Handlers check it before deleting stored options, so options restored
   * from the saved view are not thrown away while the constructor replays its selections.
   */
  private Boolean guiInitialized;

  /**
   * The order matters here. Components must exist before models are set, the working copy must be
   * in place before any selection fires a handler, and listeners on the text panes are attached
   * only after the restored selections have run.
   */
  public ProcessingReportViewDialog(ReportView reportView,
      List<Object[]> processingStages, List<String> metadataProfileNames) {

    // Builds every widget and attaches the combo and button listeners. Every component field is
    // null until this returns.
    initComponents();
    guiInitialized = false;
    // From here on, edits go to the object built by this copy constructor, not to the reference
    // the caller passed in.
    this.reportView = new ReportView(reportView);
    this.processingStages = processingStages;
    this.metadataProfileNames = metadataProfileNames;

    // Removes duplicates after trimming. For example, rows starting with " Load " and "Load" yield
    // a single entry, "Load".
    uniqueProcessingStages = new ArrayList<>();
    for (Object[] processingStageDetails : processingStages) {
      if (!uniqueProcessingStages.contains(processingStageDetails[0].toString().trim())) {
        uniqueProcessingStages.add(processingStageDetails[0].toString().trim());
      }
    }

    comboBoxProcessingStage.setModel(new DefaultComboBoxModel<>(uniqueProcessingStages.toArray()));

    // These field types are taken out of all three field combos below, so none of them can be
    // picked as a new choice.
    List<ReportViewFieldType> hiddenTypes = new ArrayList<>();
    hiddenTypes.add(ReportViewFieldType.CASE_NAME_EVIDENCE_CONTAINER);
    hiddenTypes.add(ReportViewFieldType.EVIDENCE_CONTAINER_CUSTODIAN);
    hiddenTypes.add(ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH);
    hiddenTypes.add(ReportViewFieldType.KIND_AND_TYPE);
    hiddenTypes.add(ReportViewFieldType.KIND_AND_FILE_EXTENSION);
    hiddenTypes.add(ReportViewFieldType.KIND_AND_TYPE_FILE_EXTENSION);
    hiddenTypes.add(ReportViewFieldType.IRREGULAR_AND_TYPE);
    hiddenTypes.add(ReportViewFieldType.ITEMSET_ORIGINALS_AND_DUPLICATES);
    hiddenTypes.add(ReportViewFieldType.EXCLUSION_AND_TYPE);
    hiddenTypes.add(ReportViewFieldType.EXCLUSION_AND_TYPE_FILE_EXTENSION);

    // NONE is removed here, so the first vertical field always has a type, while the second
    // vertical field and the horizontal field can be set to NONE.
    comboBoxVerticalField.setModel(new DefaultComboBoxModel<>(ReportViewFieldType.values()));
    comboBoxVerticalField.removeItem(ReportViewFieldType.NONE);
    // The second vertical field cannot be METADATA or PROCESSING_STAGE, so
    // updateAllowedProcessingStages only needs to check the first vertical field and the
    // horizontal field.
    comboBoxVerticalField2.setModel(new DefaultComboBoxModel<>(ReportViewFieldType.values()));
    comboBoxVerticalField2.removeItem(ReportViewFieldType.METADATA);
    comboBoxVerticalField2.removeItem(ReportViewFieldType.PROCESSING_STAGE);
    // METADATA is allowed only on the first vertical field. Choosing it there forces the
    // horizontal field to NONE.
    comboBoxHorizontalField.setModel(new DefaultComboBoxModel<>(ReportViewFieldType.values()));
    comboBoxHorizontalField.removeItem(ReportViewFieldType.METADATA);

    for (ReportViewFieldType obsoleteType : hiddenTypes) {
      comboBoxVerticalField.removeItem(obsoleteType);
      comboBoxVerticalField2.removeItem(obsoleteType);
      comboBoxHorizontalField.removeItem(obsoleteType);
    }

    comboBoxSummarizeBy.setModel(new DefaultComboBoxModel<>(ReportViewSummarizeBy.values()));
    comboBoxSizeUnit.setModel(new DefaultComboBoxModel<>(SizeUnit.values()));

    // Each exclude combo gets its own model because a Swing combo model holds the selection, and
    // one shared model would tie all three selections together.
    comboBoxHorizontalExclude.setModel(new DefaultComboBoxModel<>(ExcludeDates.values()));
    comboBoxVerticalExclude.setModel(new DefaultComboBoxModel<>(ExcludeDates.values()));
    comboBoxVerticalExclude2.setModel(new DefaultComboBoxModel<>(ExcludeDates.values()));

    // Each setSelectedItem fires the combo's action handler when the selection changes. The field
    // handlers therefore rebuild the option panels and fill in default options while
    // guiInitialized is still false, which keeps any Name, Start, End or Exclude already stored in
    // the copy.
    comboBoxProcessingStage.setSelectedItem(reportView.processingStage);
    comboBoxVerticalField.setSelectedItem(reportView.verticalFieldType);
    comboBoxVerticalField2.setSelectedItem(reportView.verticalFieldType2);
    comboBoxHorizontalField.setSelectedItem(reportView.horizontalFieldType);
    comboBoxSummarizeBy.setSelectedItem(reportView.summarizeBy);
    comboBoxSizeUnit.setSelectedItem(reportView.sizeUnit);

    // Each edit of these text panes is copied into the working view right away. Because they are
    // registered after the restored selections, the text the field handlers put in the panes
    // during restoring is not written back by a listener.
    JTextComponentChangeListener.addChangeListener(textFieldVerticalName, e -> textFieldVerticalNameChanged());
    JTextComponentChangeListener.addChangeListener(textFieldVerticalName2, e -> textFieldVerticalName2Changed());
    JTextComponentChangeListener.addChangeListener(textFieldHorizontalName, e -> textFieldHorizontalNameChanged());
    JTextComponentChangeListener.addChangeListener(textFieldTemplateSheetName, e -> textFieldTemplateSheetNameChanged());

    // The template-name listener is already attached, so this setText writes the same value back
    // into reportView.templateWorksheetName.
    textFieldTemplateSheetName.setText(reportView.templateWorksheetName);
    checkBoxCustom.setSelected(reportView.useCustomViewTemplate);

    setIconImage(new ImageIcon(getClass().getResource("/icons/Logo.png")).getImage());

    // Enables the template text only for a custom template. When the box is checked,
    // updateReportViewTemplateName leaves the restored name alone; otherwise it replaces the name
    // with the one derived from the current selections.
    setCustomTemplateEnabled();
    updateReportViewTemplateName();

    // Only from this point on does switching a field type clear the options stored for that field.
    guiInitialized = true;

    pack();
  }

  /**
   * Called on each change to the first vertical tag pane. It keeps the "Name" entry equal to the
   * pane text, including an empty string, which okButtonActionPerformed later rejects for TAG
   * fields.
   */
  private void textFieldVerticalNameChanged() {
    if (reportView.verticalFieldProperties.containsKey("Name")) {
      reportView.verticalFieldProperties.replace("Name", textFieldVerticalName.getText());
    } else {
      reportView.verticalFieldProperties.put("Name", textFieldVerticalName.getText());
    }
  }

  /**
   * Same as textFieldVerticalNameChanged, but for the second vertical field's map.
   */
  private void textFieldVerticalName2Changed() {
    if (reportView.verticalFieldProperties2.containsKey("Name")) {
      reportView.verticalFieldProperties2.replace("Name", textFieldVerticalName2.getText());
    } else {
      reportView.verticalFieldProperties2.put("Name", textFieldVerticalName2.getText());
    }
  }

  /**
   * Same as textFieldVerticalNameChanged, but for the horizontal field's map.
   */
  private void textFieldHorizontalNameChanged() {
    if (reportView.horizontalFieldProperties.containsKey("Name")) {
      reportView.horizontalFieldProperties.replace("Name", textFieldHorizontalName.getText());
    } else {
      reportView.horizontalFieldProperties.put("Name", textFieldHorizontalName.getText());
    }
  }

  /**
   * Also runs when updateReportViewTemplateName sets the pane text, so the derived template name
   * reaches the view as well as typed names.
   */
  private void textFieldTemplateSheetNameChanged() {
    reportView.templateWorksheetName = textFieldTemplateSheetName.getText();
  }

  /**
   * Returns null after Cancel or window close, and otherwise the working copy with every change
   * made so far.
   */
  public ReportView getReportView() {
    return reportView;
  }

  /**
   * Setting the view to null before dispose is how the caller tells a cancel apart from OK.
   */
  private void cancelButtonActionPerformed(ActionEvent e) {
    reportView = null;

    dispose();
  }

  /**
   * The field types, summarize-by, size unit and template settings are written into the view
   * before the tag checks. If a check fails, those values stay in the working copy, the dialog
   * stays open, and the processing stage is left as last set by its own handler.
   */
  private void okButtonActionPerformed(ActionEvent e) {
    reportView.verticalFieldType = (ReportViewFieldType) comboBoxVerticalField.getSelectedItem();
    reportView.verticalFieldType2 = (ReportViewFieldType) comboBoxVerticalField2.getSelectedItem();
    reportView.horizontalFieldType = (ReportViewFieldType) comboBoxHorizontalField.getSelectedItem();

    reportView.summarizeBy = (ReportViewSummarizeBy) comboBoxSummarizeBy.getSelectedItem();
    reportView.sizeUnit = (SizeUnit) comboBoxSizeUnit.getSelectedItem();

    reportView.useCustomViewTemplate = checkBoxCustom.isSelected();
    reportView.templateWorksheetName = textFieldTemplateSheetName.getText();

    // The check reads the pane text rather than the map, after trim, so a name made only of spaces
    // counts as empty. A one-button option dialog shows the error and the method returns without
    // disposing.
    if (reportView.verticalFieldType == ReportViewFieldType.TAG && textFieldVerticalName.getText().trim().length() == 0) {
      String[] options = {"OK"};
      JOptionPane.showOptionDialog(this, "Tag name cannot be empty.",
          "Selmevik Workflow Designer",
          JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE,
          null, options, options[0]);
      return;
    }

    if (reportView.verticalFieldType2 == ReportViewFieldType.TAG && textFieldVerticalName2.getText().trim().length() == 0) {
      String[] options = {"OK"};
      JOptionPane.showOptionDialog(this, "Tag name cannot be empty.",
          "Selmevik Workflow Designer",
          JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE,
          null, options, options[0]);
      return;
    }

    if (reportView.horizontalFieldType == ReportViewFieldType.TAG && textFieldHorizontalName.getText().trim().length() == 0) {
      String[] options = {"OK"};
      JOptionPane.showOptionDialog(this, "Tag name cannot be empty.",
          "Selmevik Workflow Designer",
          JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE,
          null, options, options[0]);
      return;
    }

    // With PROCESSING_STAGE on an axis the stage combo has been emptied, so nothing is selected
    // and the view stores null.
    if (comboBoxProcessingStage.getSelectedItem() != null) {
      reportView.processingStage = comboBoxProcessingStage.getSelectedItem().toString();
    } else {
      reportView.processingStage = null;
    }

    dispose();
  }

  /**
   * Rebuilds the option panels for the first vertical field. METADATA locks the other two axes,
   * TAG shows the name pane, and the five year or year-month types show the date range. Each
   * branch fills missing map entries with defaults. After initialisation it removes the entries
   * the new type no longer uses, then refreshes the processing stage state, the template name and
   * the dialog size.
   */
  private void comboBoxVerticalFieldActionPerformed(ActionEvent e) {
    // A METADATA view cannot have a second vertical field, a horizontal field or a summary.
    // Setting them to NONE and null runs their own handlers, which hide their panels, and the null
    // summary leaves updateReportViewTemplateName to pick the metadata template.
    if (comboBoxVerticalField.getSelectedItem() == ReportViewFieldType.METADATA) {
      comboBoxVerticalField2.setSelectedItem(ReportViewFieldType.NONE);
      comboBoxVerticalField2.setEnabled(false);
      comboBoxHorizontalField.setSelectedItem(ReportViewFieldType.NONE);
      comboBoxHorizontalField.setEnabled(false);
      comboBoxSummarizeBy.setSelectedItem(null);
      comboBoxSummarizeBy.setEnabled(false);

      panelVerticalMetadata.setVisible(true);
      // Adding a component that is already in this container moves it, so the metadata panel now
      // takes column 1 of panelVerticalOptions.
      panelVerticalOptions.add(panelVerticalMetadata, CC.xy(1, 1));

      // The profile model is rebuilt on every switch to METADATA, so the list follows
      // metadataProfileNames as it is at that moment.
      DefaultComboBoxModel comboboxMetadataProfileModel = new DefaultComboBoxModel();
      for (String metadataProfileName : metadataProfileNames) {
        comboboxMetadataProfileModel.addElement(metadataProfileName);
      }
      comboBoxMetadataProfile.setModel(comboboxMetadataProfileModel);

      // Restores the saved profile. If none is saved, "Default" is requested, and the profile
      // handler then writes the selection back under METADATA_PROFILE.
      if (reportView.verticalFieldProperties.containsKey(METADATA_PROFILE)) {
        comboBoxMetadataProfile.setSelectedItem(reportView.verticalFieldProperties.get(METADATA_PROFILE));
      } else {
        comboBoxMetadataProfile.setSelectedItem("Default");
      }

      // Sort order is stored as the SortOrder's toString text, and SortOrder.fromString turns it
      // back into the enum for selection. A view without one gets TOP_LEVEL_ITEM_DATE before the
      // combo is set.
      comboBoxSortOrder.setModel(new DefaultComboBoxModel(SortOrder.values()));
      if (!reportView.verticalFieldProperties.containsKey(SORT_ORDER)) {
        reportView.verticalFieldProperties.put(SORT_ORDER, SortOrder.TOP_LEVEL_ITEM_DATE.toString());//default
      }
      comboBoxSortOrder.setSelectedItem(SortOrder.fromString(reportView.verticalFieldProperties.get(SORT_ORDER)));

    } else {
      // Leaving METADATA unlocks the other axes. A summary cleared by the METADATA branch comes
      // back as COUNT, but a summary already set is kept.
      panelVerticalMetadata.setVisible(false);
      comboBoxVerticalField2.setEnabled(true);
      comboBoxHorizontalField.setEnabled(true);
      if (comboBoxSummarizeBy.getSelectedItem() == null) {
        comboBoxSummarizeBy.setSelectedItem(ReportViewSummarizeBy.COUNT);
      }
      comboBoxSummarizeBy.setEnabled(true);
    }

    // Re-adding the tag panel puts it in column 1, in place of the metadata panel when both have
    // been added there. A missing name is stored as an empty string so the pane and the map start
    // out equal.
    if (comboBoxVerticalField.getSelectedItem() == ReportViewFieldType.TAG) {
      panelVerticalTag.setVisible(true);
      panelVerticalOptions.add(panelVerticalTag, CC.xy(1, 1));

      if (!reportView.verticalFieldProperties.containsKey("Name")) {
        reportView.verticalFieldProperties.put("Name", "");
      }
      textFieldVerticalName.setText(reportView.verticalFieldProperties.get("Name"));
    } else {
      panelVerticalTag.setVisible(false);

      // After initialisation, a field that is no longer TAG drops its "Name" so that no tag name
      // is left in the view. While the constructor is restoring, the guard keeps the saved name.
      if (guiInitialized && reportView.verticalFieldProperties.containsKey("Name")) {
        reportView.verticalFieldProperties.remove("Name");
      }
    }

    // All five date types share one panel. The year-only types get year lists, and the others get
    // year-month lists.
    if (comboBoxVerticalField.getSelectedItem() == ReportViewFieldType.TOP_LEVEL_YEAR
        || comboBoxVerticalField.getSelectedItem() == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH
        || comboBoxVerticalField.getSelectedItem() == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH
        || comboBoxVerticalField.getSelectedItem() == ReportViewFieldType.ITEM_YEAR
        || comboBoxVerticalField.getSelectedItem() == ReportViewFieldType.ITEM_YEAR_MONTH) {
      // Stored range entries are cleared on every user switch between date types, because a "YYYY"
      // value from a year type would not match any entry in a "YYYY-MM" list. The containsKey
      // checks below then put in fresh defaults.
      if (guiInitialized) {
        if (reportView.verticalFieldProperties.containsKey(START)) {
          reportView.verticalFieldProperties.remove(START);
        }
        if (reportView.verticalFieldProperties.containsKey(END)) {
          reportView.verticalFieldProperties.remove(END);
        }
        if (reportView.verticalFieldProperties.containsKey(EXCLUDE)) {
          reportView.verticalFieldProperties.remove(EXCLUDE);
        }
      }
      panelVerticalDates.setVisible(true);
      int currentYear = Calendar.getInstance().get(Calendar.YEAR);
      int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
      // Year-only types default to the full list range, 1980 to 2029, with
      // EDGE_DATES_WITH_NO_VALUES stored as its toString text.
      if (comboBoxVerticalField.getSelectedItem() == ReportViewFieldType.TOP_LEVEL_YEAR
          || comboBoxVerticalField.getSelectedItem() == ReportViewFieldType.ITEM_YEAR) {
        if (!reportView.verticalFieldProperties.containsKey(START)) {
          reportView.verticalFieldProperties.put(START, "1980");
        }
        if (!reportView.verticalFieldProperties.containsKey(END)) {
          reportView.verticalFieldProperties.put(END, "2029");
        }
        if (!reportView.verticalFieldProperties.containsKey(EXCLUDE)) {
          reportView.verticalFieldProperties.put(EXCLUDE, "" + ExcludeDates.EDGE_DATES_WITH_NO_VALUES);
        }

        // Holds 50 entries, "1980" to "2029". The End combo gets a separate but identical model so
        // that Start and End keep their own selections.
        DefaultComboBoxModel comboBoxYearModel = new DefaultComboBoxModel<>();
        for (int year = 1980; year <= 2029; year++) {
          comboBoxYearModel.addElement("" + year);
        }
        comboBoxVerticalStart.setModel(comboBoxYearModel);

        comboBoxYearModel = new DefaultComboBoxModel<>();
        for (int year = 1980; year <= 2029; year++) {
          comboBoxYearModel.addElement("" + year);
        }
        comboBoxVerticalEnd.setModel(comboBoxYearModel);
      } else {
        // Year-month types default to January five years back through December of next year. For a
        // current year Y, Start becomes "(Y-5)-01" and End "(Y+1)-12", with months zero-padded by
        // %02d.
        if (!reportView.verticalFieldProperties.containsKey(START)) {
          reportView.verticalFieldProperties.put(START, "" + (currentYear - 5) + "-" + String.format("%02d", 1));
        }
        if (!reportView.verticalFieldProperties.containsKey(END)) {
          reportView.verticalFieldProperties.put(END, "" + (currentYear + 1) + "-" + String.format("%02d", 12));
        }
        if (!reportView.verticalFieldProperties.containsKey(EXCLUDE)) {
          reportView.verticalFieldProperties.put(EXCLUDE, "" + ExcludeDates.EDGE_DATES_WITH_NO_VALUES);
        }

        // Holds 600 entries, 50 years times 12 months, in the form "YYYY-MM". The padding makes
        // string order match date order.
        DefaultComboBoxModel comboBoxYearModel = new DefaultComboBoxModel<>();
        for (int year = 1980; year <= 2029; year++) {
          for (int month = 1; month <= 12; month++) {
            comboBoxYearModel.addElement("" + year + "-" + String.format("%02d", month));
          }
        }
        comboBoxVerticalStart.setModel(comboBoxYearModel);

        comboBoxYearModel = new DefaultComboBoxModel<>();
        for (int year = 1980; year <= 2029; year++) {
          for (int month = 1; month <= 12; month++) {
            comboBoxYearModel.addElement("" + year + "-" + String.format("%02d", month));
          }
        }
        comboBoxVerticalEnd.setModel(comboBoxYearModel);
      }
      // End is selected first while Start still shows the first and earliest entry of its new
      // model, so End's handler leaves Start alone. Start's handler then checks the stored Start
      // against the stored End.
      comboBoxVerticalEnd.setSelectedItem(reportView.verticalFieldProperties.get(END));
      comboBoxVerticalStart.setSelectedItem(reportView.verticalFieldProperties.get(START));
      // ExcludeDates.fromString turns the stored text back into the enum constant, so the stored
      // value and the combo selection match.
      comboBoxVerticalExclude.setSelectedItem(ExcludeDates.fromString(reportView.verticalFieldProperties.get(EXCLUDE)));
    } else {
      // For types other than dates the panel is hidden, and after initialisation any stale range
      // entries are removed from the map.
      panelVerticalDates.setVisible(false);
      if (guiInitialized) {
        if (reportView.verticalFieldProperties.containsKey(START)) {
          reportView.verticalFieldProperties.remove(START);
        }
        if (reportView.verticalFieldProperties.containsKey(END)) {
          reportView.verticalFieldProperties.remove(END);
        }
        if (reportView.verticalFieldProperties.containsKey(EXCLUDE)) {
          reportView.verticalFieldProperties.remove(EXCLUDE);
        }
      }
    }

    // Any axis change can bring in or remove PROCESSING_STAGE and can change the template choice.
    // pack() resizes the dialog to the panels now on show.
    updateAllowedProcessingStages();
    updateReportViewTemplateName();
    pack();
  }

  /**
   * A stage filter makes no sense when stages are themselves an axis, so the combo is emptied and
   * disabled, and the view's stage ends up null. Otherwise the combo is enabled and, only if it is
   * empty, reloaded from uniqueProcessingStages with the first stage selected, so a stage picked
   * earlier is kept.
   */
  private void updateAllowedProcessingStages() {
    if (comboBoxVerticalField.getSelectedItem() == ReportViewFieldType.PROCESSING_STAGE
        || comboBoxHorizontalField.getSelectedItem() == ReportViewFieldType.PROCESSING_STAGE) {
      comboBoxProcessingStage.removeAllItems();
      comboBoxProcessingStage.setEnabled(false);
      labelProcessingStage.setEnabled(false);
    } else {
      comboBoxProcessingStage.setEnabled(true);
      labelProcessingStage.setEnabled(true);
      if (comboBoxProcessingStage.getItemCount() == 0) {
        comboBoxProcessingStage.setModel(new DefaultComboBoxModel<>(uniqueProcessingStages.toArray()));
        comboBoxProcessingStage.setSelectedIndex(0);
      }
    }
  }

  /**
   * Writes the new Start, then pushes End up to Start when End is earlier. Setting End fires its
   * handler, which stores End and finds Start no longer after it, so the exchange stops after one
   * round.
   */
  private void comboBoxVerticalStartActionPerformed(ActionEvent e) {
    if (reportView.verticalFieldProperties.containsKey(START)) {
      reportView.verticalFieldProperties.replace(START, comboBoxVerticalStart.getSelectedItem().toString());
    } else {
      reportView.verticalFieldProperties.put(START, comboBoxVerticalStart.getSelectedItem().toString());
    }

    // compareTo on the padded strings works as a date comparison. For Start "2021" and End "2019",
    // "2019".compareTo("2021") is negative, so End becomes "2021". Exceptions are logged, not
    // thrown, so the edit goes on.
    try {
      String selectedEnd = comboBoxVerticalEnd.getSelectedItem().toString();
      if (selectedEnd.compareTo(comboBoxVerticalStart.getSelectedItem().toString()) < 0) {
        comboBoxVerticalEnd.setSelectedItem(comboBoxVerticalStart.getSelectedItem());
      }
    } catch (Exception ex) {
      LOGGER.error("Cannot set start-end date", ex);
    }
  }

  /**
   * Mirror of the Start handler. A new End earlier than Start pulls Start down to End. For
   * example, End "2020-03" with Start "2020-07" sets Start to "2020-03".
   */
  private void comboBoxVerticalEndActionPerformed(ActionEvent e) {
    if (reportView.verticalFieldProperties.containsKey(END)) {
      reportView.verticalFieldProperties.replace(END, comboBoxVerticalEnd.getSelectedItem().toString());
    } else {
      reportView.verticalFieldProperties.put(END, comboBoxVerticalEnd.getSelectedItem().toString());
    }

    try {
      String selectedStart = comboBoxVerticalStart.getSelectedItem().toString();
      if (selectedStart.compareTo(comboBoxVerticalEnd.getSelectedItem().toString()) > 0) {
        comboBoxVerticalStart.setSelectedItem(comboBoxVerticalEnd.getSelectedItem());
      }
    } catch (Exception ex) {
      LOGGER.error("Cannot set start-end date", ex);
    }
  }

  /**
   * Closing the window counts as a cancel, so getReportView returns null afterwards.
   */
  private void thisWindowClosing(WindowEvent e) {
    reportView = null;
  }

  /**
   * Works like the first vertical handler without the METADATA branch, because METADATA is not
   * offered on this axis. The tag panel is shown in place without being re-added, and after the
   * update the processing stage state and the template name are refreshed.
   */
  private void comboBoxHorizontalFieldActionPerformed(ActionEvent e) {
    if (comboBoxHorizontalField.getSelectedItem() == ReportViewFieldType.TAG) {
      panelHorizontalTag.setVisible(true);

      if (!reportView.horizontalFieldProperties.containsKey("Name")) {
        reportView.horizontalFieldProperties.put("Name", "");
      }
      textFieldHorizontalName.setText(reportView.horizontalFieldProperties.get("Name"));
    } else {
      panelHorizontalTag.setVisible(false);

      if (guiInitialized && reportView.horizontalFieldProperties.containsKey("Name")) {
        reportView.horizontalFieldProperties.remove("Name");
      }
    }

    if (comboBoxHorizontalField.getSelectedItem() == ReportViewFieldType.TOP_LEVEL_YEAR
        || comboBoxHorizontalField.getSelectedItem() == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH
        || comboBoxHorizontalField.getSelectedItem() == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH
        || comboBoxHorizontalField.getSelectedItem() == ReportViewFieldType.ITEM_YEAR
        || comboBoxHorizontalField.getSelectedItem() == ReportViewFieldType.ITEM_YEAR_MONTH) {
      // As for the vertical field, only a user switch clears the stored range, so a view being
      // restored keeps its own Start, End and Exclude.
      if (guiInitialized) {
        if (reportView.horizontalFieldProperties.containsKey(START)) {
          reportView.horizontalFieldProperties.remove(START);
        }
        if (reportView.horizontalFieldProperties.containsKey(END)) {
          reportView.horizontalFieldProperties.remove(END);
        }
        if (reportView.horizontalFieldProperties.containsKey(EXCLUDE)) {
          reportView.horizontalFieldProperties.remove(EXCLUDE);
        }
      }
      panelHorizontalDates.setVisible(true);
      int currentYear = Calendar.getInstance().get(Calendar.YEAR);
      int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
      if (comboBoxHorizontalField.getSelectedItem() == ReportViewFieldType.TOP_LEVEL_YEAR
          || comboBoxHorizontalField.getSelectedItem() == ReportViewFieldType.ITEM_YEAR) {
        if (!reportView.horizontalFieldProperties.containsKey(START)) {
          reportView.horizontalFieldProperties.put(START, "1980");
        }
        if (!reportView.horizontalFieldProperties.containsKey(END)) {
          reportView.horizontalFieldProperties.put(END, "2029");
        }
        if (!reportView.horizontalFieldProperties.containsKey(EXCLUDE)) {
          reportView.horizontalFieldProperties.put(EXCLUDE, "true");
        }

        DefaultComboBoxModel comboBoxYearModel = new DefaultComboBoxModel<>();
        for (int year = 1980; year <= 2029; year++) {
          comboBoxYearModel.addElement("" + year);
        }
        comboBoxHorizontalStart.setModel(comboBoxYearModel);

        comboBoxYearModel = new DefaultComboBoxModel<>();
        for (int year = 1980; year <= 2029; year++) {
          comboBoxYearModel.addElement("" + year);
        }
        comboBoxHorizontalEnd.setModel(comboBoxYearModel);
      } else {
        if (!reportView.horizontalFieldProperties.containsKey(START)) {
          reportView.horizontalFieldProperties.put(START, "" + (currentYear - 5) + "-" + String.format("%02d", 1));
        }
        if (!reportView.horizontalFieldProperties.containsKey(END)) {
          reportView.horizontalFieldProperties.put(END, "" + (currentYear + 1) + "-" + String.format("%02d", 12));
        }
        if (!reportView.horizontalFieldProperties.containsKey(EXCLUDE)) {
          reportView.horizontalFieldProperties.put(EXCLUDE, "true");
        }

        DefaultComboBoxModel comboBoxYearModel = new DefaultComboBoxModel<>();
        for (int year = 1980; year <= 2029; year++) {
          for (int month = 1; month <= 12; month++) {
            comboBoxYearModel.addElement("" + year + "-" + String.format("%02d", month));
          }
        }
        comboBoxHorizontalStart.setModel(comboBoxYearModel);

        comboBoxYearModel = new DefaultComboBoxModel<>();
        for (int year = 1980; year <= 2029; year++) {
          for (int month = 1; month <= 12; month++) {
            comboBoxYearModel.addElement("" + year + "-" + String.format("%02d", month));
          }
        }
        comboBoxHorizontalEnd.setModel(comboBoxYearModel);
      }
      // End is set before Start for the same reason as in the vertical handler: Start still shows
      // the earliest entry, so End's handler never moves it.
      comboBoxHorizontalEnd.setSelectedItem(reportView.horizontalFieldProperties.get(END));
      comboBoxHorizontalStart.setSelectedItem(reportView.horizontalFieldProperties.get(START));
      comboBoxHorizontalExclude.setSelectedItem(ExcludeDates.fromString(reportView.horizontalFieldProperties.get(EXCLUDE)));
    } else {
      panelHorizontalDates.setVisible(false);
      if (guiInitialized) {
        if (reportView.horizontalFieldProperties.containsKey(START)) {
          reportView.horizontalFieldProperties.remove(START);
        }
        if (reportView.horizontalFieldProperties.containsKey(END)) {
          reportView.horizontalFieldProperties.remove(END);
        }
        if (reportView.horizontalFieldProperties.containsKey(EXCLUDE)) {
          reportView.horizontalFieldProperties.remove(EXCLUDE);
        }
      }
    }

    updateAllowedProcessingStages();
    updateReportViewTemplateName();
    pack();
  }

  /**
   * Derives the template sheet name only when the custom box is unchecked. No horizontal field
   * means a single-axis chart template. Otherwise a 2D chart template is used, or a plain 2D
   * template when the vertical field is PROCESSING_STAGE, and the choice within each group follows
   * summarize-by.
   */
  private void updateReportViewTemplateName() {
    if (!checkBoxCustom.isSelected()) {
      ReportViewFieldType selectedHorizontalFieldType = (ReportViewFieldType) comboBoxHorizontalField.getSelectedItem();
      ReportViewFieldType selectedVerticalFieldType = (ReportViewFieldType) comboBoxVerticalField.getSelectedItem();
      ReportViewSummarizeBy selectedSummarizeBy = (ReportViewSummarizeBy) comboBoxSummarizeBy.getSelectedItem();

      // For example, horizontal NONE with SIZE gives TEMPLATE_SINGLE_SIZE_CHART. A null summary,
      // set while METADATA is chosen, matches no branch and leaves the text as it was.
      if (selectedHorizontalFieldType == ReportViewFieldType.NONE) {
        if (selectedSummarizeBy == ReportViewSummarizeBy.COUNT) {
          textFieldTemplateSheetName.setText(TemplateWorksheetName.TEMPLATE_SINGLE_COUNT_CHART.toString());
        } else if (selectedSummarizeBy == ReportViewSummarizeBy.SIZE) {
          textFieldTemplateSheetName.setText(TemplateWorksheetName.TEMPLATE_SINGLE_SIZE_CHART.toString());
        } else if (selectedSummarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
          textFieldTemplateSheetName.setText(TemplateWorksheetName.TEMPLATE_SINGLE_COUNT_SIZE_CHART.toString());
        }
      } else {
        // For example, vertical PROCESSING_STAGE, horizontal TAG and COUNT_AND_SIZE give
        // TEMPLATE_2D_COUNT_SIZE, while vertical TAG with the same settings gives
        // TEMPLATE_2D_COUNT_SIZE_CHART.
        if (selectedVerticalFieldType != ReportViewFieldType.PROCESSING_STAGE) {
          if (selectedSummarizeBy == ReportViewSummarizeBy.COUNT) {
            textFieldTemplateSheetName.setText(TemplateWorksheetName.TEMPLATE_2D_COUNT_CHART.toString());
          } else if (selectedSummarizeBy == ReportViewSummarizeBy.SIZE) {
            textFieldTemplateSheetName.setText(TemplateWorksheetName.TEMPLATE_2D_SIZE_CHART.toString());
          } else if (selectedSummarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
            textFieldTemplateSheetName.setText(TemplateWorksheetName.TEMPLATE_2D_COUNT_SIZE_CHART.toString());
          }
        } else {
          if (selectedSummarizeBy == ReportViewSummarizeBy.COUNT) {
            textFieldTemplateSheetName.setText(TemplateWorksheetName.TEMPLATE_2D_COUNT.toString());
          } else if (selectedSummarizeBy == ReportViewSummarizeBy.SIZE) {
            textFieldTemplateSheetName.setText(TemplateWorksheetName.TEMPLATE_2D_SIZE.toString());
          } else if (selectedSummarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
            textFieldTemplateSheetName.setText(TemplateWorksheetName.TEMPLATE_2D_COUNT_SIZE.toString());
          }
        }
      }

      if (selectedVerticalFieldType == ReportViewFieldType.METADATA) {
        // Metadata views always use the metadata template
        textFieldTemplateSheetName.setText(TemplateWorksheetName.TEMPLATE_METADATA.toString());
      }
    }
  }

  /**
   * Horizontal counterpart of comboBoxVerticalStartActionPerformed: it stores Start and pushes End
   * up when End would be earlier.
   */
  private void comboBoxHorizontalStartActionPerformed(ActionEvent e) {
    if (reportView.horizontalFieldProperties.containsKey(START)) {
      reportView.horizontalFieldProperties.replace(START, comboBoxHorizontalStart.getSelectedItem().toString());
    } else {
      reportView.horizontalFieldProperties.put(START, comboBoxHorizontalStart.getSelectedItem().toString());
    }

    try {
      String selectedEnd = comboBoxHorizontalEnd.getSelectedItem().toString();
      if (selectedEnd.compareTo(comboBoxHorizontalStart.getSelectedItem().toString()) < 0) {
        comboBoxHorizontalEnd.setSelectedItem(comboBoxHorizontalStart.getSelectedItem());
      }
    } catch (Exception ex) {
      LOGGER.error("Cannot set start-end date", ex);
    }
  }

  /**
   * Horizontal counterpart of comboBoxVerticalEndActionPerformed: it stores End and pulls Start
   * down when Start would be later.
   */
  private void comboBoxHorizontalEndActionPerformed(ActionEvent e) {
    if (reportView.horizontalFieldProperties.containsKey(END)) {
      reportView.horizontalFieldProperties.replace(END, comboBoxHorizontalEnd.getSelectedItem().toString());
    } else {
      reportView.horizontalFieldProperties.put(END, comboBoxHorizontalEnd.getSelectedItem().toString());
    }

    try {
      String selectedStart = comboBoxHorizontalStart.getSelectedItem().toString();
      if (selectedStart.compareTo(comboBoxHorizontalEnd.getSelectedItem().toString()) > 0) {
        comboBoxHorizontalStart.setSelectedItem(comboBoxHorizontalEnd.getSelectedItem());
      }
    } catch (Exception ex) {
      LOGGER.error("Cannot set start-end date", ex);
    }
  }

  /**
   * Keeps the view's stage in step with the combo. It stores null when the combo has been emptied
   * because PROCESSING_STAGE is on an axis.
   */
  private void comboBoxProcessingStageActionPerformed(ActionEvent e) {
    if (comboBoxProcessingStage.getSelectedItem() != null) {
      reportView.processingStage = comboBoxProcessingStage.getSelectedItem().toString();
    } else {
      reportView.processingStage = null;
    }
  }

  /**
   * Unchecking replaces any typed name with the derived one. Checking keeps the current text and
   * only makes it editable.
   */
  private void checkBoxCustomActionPerformed(ActionEvent e) {
    setCustomTemplateEnabled();

    if (!checkBoxCustom.isSelected()) {
      updateReportViewTemplateName();
    }
  }

  private void setCustomTemplateEnabled() {
    textFieldTemplateSheetName.setEnabled(checkBoxCustom.isSelected());
  }

  /**
   * The template depends on summarize-by, so it is re-derived first. The size unit is editable
   * only when a size is summarised (SIZE or COUNT_AND_SIZE); for COUNT or null it is disabled,
   * though its value is still copied on OK.
   */
  private void comboBoxSummarizeByActionPerformed(ActionEvent e) {
    updateReportViewTemplateName();

    ReportViewSummarizeBy summarizeBy = (ReportViewSummarizeBy) comboBoxSummarizeBy.getSelectedItem();
    boolean sizeUnitEnabled = (summarizeBy == ReportViewSummarizeBy.SIZE ||
        summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE);
    comboBoxSizeUnit.setEnabled(sizeUnitEnabled);
  }

  /**
   * Stores the chosen profile name under METADATA_PROFILE. It runs both for user picks and for the
   * selection made in the METADATA branch.
   */
  private void comboBoxMetadataProfileActionPerformed(ActionEvent e) {
    if (reportView.verticalFieldProperties.containsKey(METADATA_PROFILE)) {
      reportView.verticalFieldProperties.replace(METADATA_PROFILE, comboBoxMetadataProfile.getSelectedItem().toString());
    } else {
      reportView.verticalFieldProperties.put(METADATA_PROFILE, comboBoxMetadataProfile.getSelectedItem().toString());
    }
  }

  /**
   * A null selection is skipped, so an existing stored sort order is not overwritten while the
   * model is being replaced.
   */
  private void comboBoxSortOrderActionPerformed(ActionEvent e) {
    if(comboBoxSortOrder.getSelectedItem()!=null) {
      if (reportView.verticalFieldProperties.containsKey(SORT_ORDER)) {
        reportView.verticalFieldProperties.replace(SORT_ORDER, ((SortOrder) comboBoxSortOrder.getSelectedItem()).toString());
      } else {
        reportView.verticalFieldProperties.put(SORT_ORDER, ((SortOrder) comboBoxSortOrder.getSelectedItem()).toString());
      }
    }
  }

  /**
   * Stores the exclude mode as the toString text of the selected ExcludeDates constant, the same
   * form the date branches store and read back with fromString.
   */
  private void comboBoxVerticalExcludeActionPerformed(ActionEvent e) {
    if (reportView.verticalFieldProperties.containsKey(EXCLUDE)) {
      reportView.verticalFieldProperties.replace(EXCLUDE, comboBoxVerticalExclude.getSelectedItem().toString());
    } else {
      reportView.verticalFieldProperties.put(EXCLUDE, comboBoxVerticalExclude.getSelectedItem().toString());
    }
  }

  /**
   * Horizontal counterpart of comboBoxVerticalExcludeActionPerformed.
   */
  private void comboBoxHorizontalExcludeActionPerformed(ActionEvent e) {
    if (reportView.horizontalFieldProperties.containsKey(EXCLUDE)) {
      reportView.horizontalFieldProperties.replace(EXCLUDE, comboBoxHorizontalExclude.getSelectedItem().toString());
    } else {
      reportView.horizontalFieldProperties.put(EXCLUDE, comboBoxHorizontalExclude.getSelectedItem().toString());
    }
  }

  /**
   * Same scheme as the other field handlers, applied to verticalFieldProperties2 and its own
   * panels. METADATA and PROCESSING_STAGE are not offered here, and the tag panel is re-added to
   * column 1 of panelVerticalOptions2 when shown.
   */
  private void comboBoxVerticalField2ActionPerformed(ActionEvent e) {
    if (comboBoxVerticalField2.getSelectedItem() == ReportViewFieldType.TAG) {
      panelVerticalTag2.setVisible(true);
      panelVerticalOptions2.add(panelVerticalTag2, CC.xy(1, 1));

      if (!reportView.verticalFieldProperties2.containsKey("Name")) {
        reportView.verticalFieldProperties2.put("Name", "");
      }
      textFieldVerticalName2.setText(reportView.verticalFieldProperties2.get("Name"));
    } else {
      panelVerticalTag2.setVisible(false);

      if (guiInitialized && reportView.verticalFieldProperties2.containsKey("Name")) {
        reportView.verticalFieldProperties2.remove("Name");
      }
    }

    if (comboBoxVerticalField2.getSelectedItem() == ReportViewFieldType.TOP_LEVEL_YEAR
        || comboBoxVerticalField2.getSelectedItem() == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH
        || comboBoxVerticalField2.getSelectedItem() == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH
        || comboBoxVerticalField2.getSelectedItem() == ReportViewFieldType.ITEM_YEAR
        || comboBoxVerticalField2.getSelectedItem() == ReportViewFieldType.ITEM_YEAR_MONTH) {
      // The guard again keeps a restored view's range while the constructor runs, and clears the
      // old range on a user switch so the new format gets defaults.
      if (guiInitialized) {
        if (reportView.verticalFieldProperties2.containsKey(START)) {
          reportView.verticalFieldProperties2.remove(START);
        }
        if (reportView.verticalFieldProperties2.containsKey(END)) {
          reportView.verticalFieldProperties2.remove(END);
        }
        if (reportView.verticalFieldProperties2.containsKey(EXCLUDE)) {
          reportView.verticalFieldProperties2.remove(EXCLUDE);
        }
      }
      panelVerticalDates2.setVisible(true);
      int currentYear = Calendar.getInstance().get(Calendar.YEAR);
      int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
      if (comboBoxVerticalField2.getSelectedItem() == ReportViewFieldType.TOP_LEVEL_YEAR
          || comboBoxVerticalField2.getSelectedItem() == ReportViewFieldType.ITEM_YEAR) {
        if (!reportView.verticalFieldProperties2.containsKey(START)) {
          reportView.verticalFieldProperties2.put(START, "1980");
        }
        if (!reportView.verticalFieldProperties2.containsKey(END)) {
          reportView.verticalFieldProperties2.put(END, "2029");
        }
        if (!reportView.verticalFieldProperties2.containsKey(EXCLUDE)) {
          reportView.verticalFieldProperties2.put(EXCLUDE, "" + ExcludeDates.EDGE_DATES_WITH_NO_VALUES);
        }

        DefaultComboBoxModel comboBoxYearModel = new DefaultComboBoxModel<>();
        for (int year = 1980; year <= 2029; year++) {
          comboBoxYearModel.addElement("" + year);
        }
        comboBoxVerticalStart2.setModel(comboBoxYearModel);

        comboBoxYearModel = new DefaultComboBoxModel<>();
        for (int year = 1980; year <= 2029; year++) {
          comboBoxYearModel.addElement("" + year);
        }
        comboBoxVerticalEnd2.setModel(comboBoxYearModel);
      } else {
        if (!reportView.verticalFieldProperties2.containsKey(START)) {
          reportView.verticalFieldProperties2.put(START, "" + (currentYear - 5) + "-" + String.format("%02d", 1));
        }
        if (!reportView.verticalFieldProperties2.containsKey(END)) {
          reportView.verticalFieldProperties2.put(END, "" + (currentYear + 1) + "-" + String.format("%02d", 12));
        }
        if (!reportView.verticalFieldProperties2.containsKey(EXCLUDE)) {
          reportView.verticalFieldProperties2.put(EXCLUDE, "" + ExcludeDates.EDGE_DATES_WITH_NO_VALUES);
        }

        DefaultComboBoxModel comboBoxYearModel = new DefaultComboBoxModel<>();
        for (int year = 1980; year <= 2029; year++) {
          for (int month = 1; month <= 12; month++) {
            comboBoxYearModel.addElement("" + year + "-" + String.format("%02d", month));
          }
        }
        comboBoxVerticalStart2.setModel(comboBoxYearModel);

        comboBoxYearModel = new DefaultComboBoxModel<>();
        for (int year = 1980; year <= 2029; year++) {
          for (int month = 1; month <= 12; month++) {
            comboBoxYearModel.addElement("" + year + "-" + String.format("%02d", month));
          }
        }
        comboBoxVerticalEnd2.setModel(comboBoxYearModel);
      }
      // End before Start, as in the other date branches, so the restored range is not pushed out
      // of shape by the earliest Start entry.
      comboBoxVerticalEnd2.setSelectedItem(reportView.verticalFieldProperties2.get(END));
      comboBoxVerticalStart2.setSelectedItem(reportView.verticalFieldProperties2.get(START));
      comboBoxVerticalExclude2.setSelectedItem(ExcludeDates.fromString(reportView.verticalFieldProperties2.get(EXCLUDE)));
    } else {
      panelVerticalDates2.setVisible(false);
      if (guiInitialized) {
        if (reportView.verticalFieldProperties2.containsKey(START)) {
          reportView.verticalFieldProperties2.remove(START);
        }
        if (reportView.verticalFieldProperties2.containsKey(END)) {
          reportView.verticalFieldProperties2.remove(END);
        }
        if (reportView.verticalFieldProperties2.containsKey(EXCLUDE)) {
          reportView.verticalFieldProperties2.remove(EXCLUDE);
        }
      }
    }

    updateAllowedProcessingStages();
    updateReportViewTemplateName();
    pack();
  }

  /**
   * Second vertical field's Start handler: it stores Start and raises End to match when End would
   * be earlier.
   */
  private void comboBoxVerticalStart2ActionPerformed(ActionEvent e) {
    if (reportView.verticalFieldProperties2.containsKey(START)) {
      reportView.verticalFieldProperties2.replace(START, comboBoxVerticalStart2.getSelectedItem().toString());
    } else {
      reportView.verticalFieldProperties2.put(START, comboBoxVerticalStart2.getSelectedItem().toString());
    }

    try {
      String selectedEnd = comboBoxVerticalEnd2.getSelectedItem().toString();
      if (selectedEnd.compareTo(comboBoxVerticalStart2.getSelectedItem().toString()) < 0) {
        comboBoxVerticalEnd2.setSelectedItem(comboBoxVerticalStart2.getSelectedItem());
      }
    } catch (Exception ex) {
      LOGGER.error("Cannot set start-end date", ex);
    }
  }

  /**
   * Second vertical field's End handler: it stores End and lowers Start to match when Start would
   * be later.
   */
  private void comboBoxVerticalEnd2ActionPerformed(ActionEvent e) {
    if (reportView.verticalFieldProperties2.containsKey(END)) {
      reportView.verticalFieldProperties2.replace(END, comboBoxVerticalEnd2.getSelectedItem().toString());
    } else {
      reportView.verticalFieldProperties2.put(END, comboBoxVerticalEnd2.getSelectedItem().toString());
    }

    try {
      String selectedStart = comboBoxVerticalStart2.getSelectedItem().toString();
      if (selectedStart.compareTo(comboBoxVerticalEnd2.getSelectedItem().toString()) > 0) {
        comboBoxVerticalStart2.setSelectedItem(comboBoxVerticalEnd2.getSelectedItem());
      }
    } catch (Exception ex) {
      LOGGER.error("Cannot set start-end date", ex);
    }
  }

  /**
   * Stores the second vertical field's exclude mode as the toString text of the chosen constant.
   */
  private void comboBoxVerticalExclude2ActionPerformed(ActionEvent e) {
    if (reportView.verticalFieldProperties2.containsKey(EXCLUDE)) {
      reportView.verticalFieldProperties2.replace(EXCLUDE, comboBoxVerticalExclude2.getSelectedItem().toString());
    } else {
      reportView.verticalFieldProperties2.put(EXCLUDE, comboBoxVerticalExclude2.getSelectedItem().toString());
    }
  }

  /**
   * Builds all widgets, attaches every listener, and lays the form out with JGoodies FormLayout,
   * taking label texts from the WorkflowText resource bundle. None of the listeners fire here,
   * since no combo has a model yet, and the constructor fills the models afterwards.
   */
  private void initComponents() {
    ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
    dialogPane = new JPanel();
    contentPanel = new JPanel();
    labelVerticalField = new JLabel();
    comboBoxVerticalField = new JComboBox();
    panelVerticalOptions = new JPanel();
    panelVerticalTag = new JPanel();
    labelVerticalName = new JLabel();
    textFieldVerticalName = new JTextPaneWithParameterHighlight();
    panelVerticalDates = new JPanel();
    labelVerticalStart = new JLabel();
    comboBoxVerticalStart = new JComboBox();
    labelVerticalEnd = new JLabel();
    comboBoxVerticalEnd = new JComboBox();
    labelVerticalExclude = new JLabel();
    comboBoxVerticalExclude = new JComboBox();
    panelVerticalMetadata = new JPanel();
    labelProfile = new JLabel();
    comboBoxMetadataProfile = new JComboBox();
    labelSortOrder = new JLabel();
    comboBoxSortOrder = new JComboBox();
    labelVerticalField2 = new JLabel();
    comboBoxVerticalField2 = new JComboBox();
    panelVerticalOptions2 = new JPanel();
    panelVerticalTag2 = new JPanel();
    labelVerticalName2 = new JLabel();
    textFieldVerticalName2 = new JTextPaneWithParameterHighlight();
    panelVerticalDates2 = new JPanel();
    labelVerticalStart2 = new JLabel();
    comboBoxVerticalStart2 = new JComboBox();
    labelVerticalEnd2 = new JLabel();
    comboBoxVerticalEnd2 = new JComboBox();
    labelVerticalExclude2 = new JLabel();
    comboBoxVerticalExclude2 = new JComboBox();
    labelHorizontalField = new JLabel();
    comboBoxHorizontalField = new JComboBox();
    panelHorizontalOptions = new JPanel();
    panelHorizontalTag = new JPanel();
    labelHorizontalName = new JLabel();
    textFieldHorizontalName = new JTextPaneWithParameterHighlight();
    panelHorizontalDates = new JPanel();
    labelHorizontalStart = new JLabel();
    comboBoxHorizontalStart = new JComboBox();
    labelHorizontalEnd = new JLabel();
    comboBoxHorizontalEnd = new JComboBox();
    labelHorizontalExclude = new JLabel();
    comboBoxHorizontalExclude = new JComboBox();
    labelProcessingStage = new JLabel();
    comboBoxProcessingStage = new JComboBox();
    labelSummarizeBy = new JLabel();
    comboBoxSummarizeBy = new JComboBox();
    labelSizeUnit = new JLabel();
    comboBoxSizeUnit = new JComboBox();
    checkBoxCustom = new JCheckBox();
    textFieldTemplateSheetName = new JTextPaneWithParameterHighlight();
    buttonBar = new JPanel();
    okButton = new JButton();
    cancelButton = new JButton();
    // Application modality blocks input to the other windows and makes setVisible(true) wait until
    // dispose. Keeping the dialog on top stops it from being lost behind the owner.
    setModal(true);
    setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    setTitle(bundle.getString("ProcessingReportViewDialog.this.title"));
    setAlwaysOnTop(true);
    // Routes a window-close request to thisWindowClosing so that closing counts as a cancel.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        thisWindowClosing(e);
      }
    });
    Container contentPane = getContentPane();
    contentPane.setLayout(new BorderLayout());
    dialogPane.setBorder(Borders.createEmptyBorder("7dlu, 7dlu, 7dlu, 7dlu"));
    dialogPane.setLayout(new BorderLayout());
    // Three used columns (label, combo, and a growing options column) and 15 rows, seven content
    // rows with gaps between them. Widgets go in the odd rows 1 to 13.
    contentPanel.setLayout(new FormLayout("default, $lcgap, default, $ugap, default:grow", "7*(default, $lgap), default"));

      labelVerticalField.setText(bundle.getString("ProcessingReportViewDialog.labelVerticalField.text"));
      contentPanel.add(labelVerticalField, CC.xy(1, 1));

      comboBoxVerticalField.addActionListener(e -> comboBoxVerticalFieldActionPerformed(e));
      contentPanel.add(comboBoxVerticalField, CC.xy(3, 1));

      // Four columns: tag panel in column 1, date panel in column 2, a gap, and the metadata panel
      // in column 4. The field handlers move a panel to column 1 by adding it again there.
      panelVerticalOptions.setLayout(new FormLayout("2*(default), $lcgap, default", "default"));

        panelVerticalTag.setLayout(new FormLayout("default, $lcgap, 113dlu", "default"));

          labelVerticalName.setText(bundle.getString("ProcessingReportViewDialog.labelVerticalName.text"));
          panelVerticalTag.add(labelVerticalName, CC.xy(1, 1));
          panelVerticalTag.add(textFieldVerticalName, CC.xy(3, 1));
        panelVerticalOptions.add(panelVerticalTag, CC.xy(1, 1));

        // Expands to 13 columns: 0dlu, gap, Start label (3), gap, Start combo (5), wide gap, End
        // label (7), gap, End combo (9), gap, Exclude label (11), gap, Exclude combo (13).
        panelVerticalDates.setLayout(new FormLayout(
          "0dlu, 2*($lcgap, default), $ugap, 3*(default, $lcgap), default",
          "default"));

          labelVerticalStart.setText(bundle.getString("ProcessingReportViewDialog.labelVerticalStart.text"));
          panelVerticalDates.add(labelVerticalStart, CC.xy(3, 1));

          comboBoxVerticalStart.addActionListener(e -> comboBoxVerticalStartActionPerformed(e));
          panelVerticalDates.add(comboBoxVerticalStart, CC.xy(5, 1));

          labelVerticalEnd.setText(bundle.getString("ProcessingReportViewDialog.labelVerticalEnd.text"));
          panelVerticalDates.add(labelVerticalEnd, CC.xy(7, 1));

          comboBoxVerticalEnd.addActionListener(e -> comboBoxVerticalEndActionPerformed(e));
          panelVerticalDates.add(comboBoxVerticalEnd, CC.xy(9, 1));

          labelVerticalExclude.setText(bundle.getString("ProcessingReportViewDialog.labelVerticalExclude.text"));
          panelVerticalDates.add(labelVerticalExclude, CC.xy(11, 1));

          comboBoxVerticalExclude.addActionListener(e -> comboBoxVerticalExcludeActionPerformed(e));
          panelVerticalDates.add(comboBoxVerticalExclude, CC.xy(13, 1));
        panelVerticalOptions.add(panelVerticalDates, CC.xy(2, 1));

        // Nine columns: profile label in 3, profile combo in 5, sort-order label in 7 and
        // sort-order combo in 9.
        panelVerticalMetadata.setLayout(new FormLayout(
          "0dlu, 2*($lcgap, default), $ugap, default, $lcgap, default",
          "default"));

          labelProfile.setText(bundle.getString("ProcessingReportViewDialog.labelProfile.text"));
          panelVerticalMetadata.add(labelProfile, CC.xy(3, 1));

          comboBoxMetadataProfile.addActionListener(e -> comboBoxMetadataProfileActionPerformed(e));
          panelVerticalMetadata.add(comboBoxMetadataProfile, CC.xy(5, 1));

          labelSortOrder.setText(bundle.getString("ProcessingReportViewDialog.labelSortOrder.text"));
          panelVerticalMetadata.add(labelSortOrder, CC.xy(7, 1));

          comboBoxSortOrder.addActionListener(e -> comboBoxSortOrderActionPerformed(e));
          panelVerticalMetadata.add(comboBoxSortOrder, CC.xy(9, 1));
        panelVerticalOptions.add(panelVerticalMetadata, CC.xy(4, 1));
      contentPanel.add(panelVerticalOptions, CC.xy(5, 1));

      labelVerticalField2.setText(bundle.getString("ProcessingReportViewDialog.labelVerticalField2.text"));
      contentPanel.add(labelVerticalField2, CC.xy(1, 3));

      comboBoxVerticalField2.addActionListener(e -> comboBoxVerticalField2ActionPerformed(e));
      contentPanel.add(comboBoxVerticalField2, CC.xy(3, 3));

      // Two columns for the second vertical field: tag panel in 1 and date panel in 2. The
      // metadata column is left out because METADATA cannot be picked here.
      panelVerticalOptions2.setLayout(new FormLayout("2*(default)", "default"));

        panelVerticalTag2.setLayout(new FormLayout("default, $lcgap, 113dlu", "default"));

          labelVerticalName2.setText(bundle.getString("ProcessingReportViewDialog.labelVerticalName2.text"));
          panelVerticalTag2.add(labelVerticalName2, CC.xy(1, 1));
          panelVerticalTag2.add(textFieldVerticalName2, CC.xy(3, 1));
        panelVerticalOptions2.add(panelVerticalTag2, CC.xy(1, 1));

        panelVerticalDates2.setLayout(new FormLayout(
          "0dlu, 2*($lcgap, default), $ugap, 3*(default, $lcgap), default",
          "default"));

          labelVerticalStart2.setText(bundle.getString("ProcessingReportViewDialog.labelVerticalStart2.text"));
          panelVerticalDates2.add(labelVerticalStart2, CC.xy(3, 1));

          comboBoxVerticalStart2.addActionListener(e -> comboBoxVerticalStart2ActionPerformed(e));
          panelVerticalDates2.add(comboBoxVerticalStart2, CC.xy(5, 1));

          labelVerticalEnd2.setText(bundle.getString("ProcessingReportViewDialog.labelVerticalEnd2.text"));
          panelVerticalDates2.add(labelVerticalEnd2, CC.xy(7, 1));

          comboBoxVerticalEnd2.addActionListener(e -> comboBoxVerticalEnd2ActionPerformed(e));
          panelVerticalDates2.add(comboBoxVerticalEnd2, CC.xy(9, 1));

          labelVerticalExclude2.setText(bundle.getString("ProcessingReportViewDialog.labelVerticalExclude2.text"));
          panelVerticalDates2.add(labelVerticalExclude2, CC.xy(11, 1));

          comboBoxVerticalExclude2.addActionListener(e -> comboBoxVerticalExclude2ActionPerformed(e));
          panelVerticalDates2.add(comboBoxVerticalExclude2, CC.xy(13, 1));
        panelVerticalOptions2.add(panelVerticalDates2, CC.xy(2, 1));
      contentPanel.add(panelVerticalOptions2, CC.xy(5, 3));

      labelHorizontalField.setText(bundle.getString("ProcessingReportViewDialog.labelHorizontalField.text"));
      contentPanel.add(labelHorizontalField, CC.xy(1, 5));

      comboBoxHorizontalField.addActionListener(e -> comboBoxHorizontalFieldActionPerformed(e));
      contentPanel.add(comboBoxHorizontalField, CC.xy(3, 5));

      panelHorizontalOptions.setLayout(new FormLayout("2*(default)", "default"));

        panelHorizontalTag.setLayout(new FormLayout("default, $lcgap, 113dlu", "default"));

          labelHorizontalName.setText(bundle.getString("ProcessingReportViewDialog.labelHorizontalName.text"));
          panelHorizontalTag.add(labelHorizontalName, CC.xy(1, 1));
          panelHorizontalTag.add(textFieldHorizontalName, CC.xy(3, 1));
        panelHorizontalOptions.add(panelHorizontalTag, CC.xy(1, 1));

        // Same 13 cell positions as the vertical date panels, but a fixed 3dlu gap sits between
        // the Start label and its combo.
        panelHorizontalDates.setLayout(new FormLayout(
          "0dlu, $lcgap, default, 3dlu, default, $ugap, 3*(default, $lcgap), default",
          "default"));

          labelHorizontalStart.setText(bundle.getString("ProcessingReportViewDialog.labelHorizontalStart.text"));
          panelHorizontalDates.add(labelHorizontalStart, CC.xy(3, 1));

          comboBoxHorizontalStart.addActionListener(e -> comboBoxHorizontalStartActionPerformed(e));
          panelHorizontalDates.add(comboBoxHorizontalStart, CC.xy(5, 1));

          labelHorizontalEnd.setText(bundle.getString("ProcessingReportViewDialog.labelHorizontalEnd.text"));
          panelHorizontalDates.add(labelHorizontalEnd, CC.xy(7, 1));

          comboBoxHorizontalEnd.addActionListener(e -> comboBoxHorizontalEndActionPerformed(e));
          panelHorizontalDates.add(comboBoxHorizontalEnd, CC.xy(9, 1));

          labelHorizontalExclude.setText(bundle.getString("ProcessingReportViewDialog.labelHorizontalExclude.text"));
          panelHorizontalDates.add(labelHorizontalExclude, CC.xy(11, 1));

          comboBoxHorizontalExclude.addActionListener(e -> comboBoxHorizontalExcludeActionPerformed(e));
          panelHorizontalDates.add(comboBoxHorizontalExclude, CC.xy(13, 1));
        panelHorizontalOptions.add(panelHorizontalDates, CC.xy(2, 1));
      contentPanel.add(panelHorizontalOptions, CC.xy(5, 5));

      labelProcessingStage.setText(bundle.getString("ProcessingReportViewDialog.labelProcessingStage.text"));
      contentPanel.add(labelProcessingStage, CC.xy(1, 7));

      comboBoxProcessingStage.addActionListener(e -> comboBoxProcessingStageActionPerformed(e));
      contentPanel.add(comboBoxProcessingStage, CC.xy(3, 7));

      labelSummarizeBy.setText(bundle.getString("ProcessingReportViewDialog.labelSummarizeBy.text"));
      contentPanel.add(labelSummarizeBy, CC.xy(1, 9));

      comboBoxSummarizeBy.addActionListener(e -> comboBoxSummarizeByActionPerformed(e));
      contentPanel.add(comboBoxSummarizeBy, CC.xy(3, 9));

      labelSizeUnit.setText(bundle.getString("ProcessingReportViewDialog.labelSizeUnit.text"));
      contentPanel.add(labelSizeUnit, CC.xy(1, 11));
      // The size unit has no listener. Its value reaches the view only when OK is pressed.
      contentPanel.add(comboBoxSizeUnit, CC.xy(3, 11));

      checkBoxCustom.setText(bundle.getString("ProcessingReportViewDialog.checkBoxCustom.text"));
      checkBoxCustom.addActionListener(e -> checkBoxCustomActionPerformed(e));
      contentPanel.add(checkBoxCustom, CC.xy(1, 13));
      // The template name pane spans columns 3 to 5, so it grows with the options column.
      contentPanel.add(textFieldTemplateSheetName, CC.xywh(3, 13, 3, 1));
    dialogPane.add(contentPanel, BorderLayout.CENTER);

    buttonBar.setBorder(Borders.createEmptyBorder("5dlu, 0dlu, 0dlu, 0dlu"));
    // The glue column takes up spare width, which pushes OK (column 2) and Cancel (column 4) to
    // the right edge.
    buttonBar.setLayout(new FormLayout("$glue, $button, $rgap, $button", "pref"));

    okButton.setText(bundle.getString("ProcessingReportViewDialog.okButton.text"));
    okButton.addActionListener(e -> okButtonActionPerformed(e));
    buttonBar.add(okButton, CC.xy(2, 1));

    cancelButton.setText(bundle.getString("ProcessingReportViewDialog.cancelButton.text"));
    cancelButton.addActionListener(e -> cancelButtonActionPerformed(e));
    buttonBar.add(cancelButton, CC.xy(4, 1));
    dialogPane.add(buttonBar, BorderLayout.SOUTH);
    contentPane.add(dialogPane, BorderLayout.CENTER);
    pack();
    // getOwner() returns null when no owner was set, and the dialog is then placed in the middle
    // of the screen.
    setLocationRelativeTo(getOwner());
  }


  /**
   * Component fields are created in initComponents. The constructor and the handlers read the
   * combos, text panes and panels among them, as well as the check box.
   */
  private JPanel dialogPane;
  private JPanel contentPanel;
  private JLabel labelVerticalField;
  private JComboBox comboBoxVerticalField;
  private JPanel panelVerticalOptions;
  private JPanel panelVerticalTag;
  private JLabel labelVerticalName;
  private JTextPaneWithParameterHighlight textFieldVerticalName;
  private JPanel panelVerticalDates;
  private JLabel labelVerticalStart;
  private JComboBox comboBoxVerticalStart;
  private JLabel labelVerticalEnd;
  private JComboBox comboBoxVerticalEnd;
  private JLabel labelVerticalExclude;
  private JComboBox comboBoxVerticalExclude;
  private JPanel panelVerticalMetadata;
  private JLabel labelProfile;
  private JComboBox comboBoxMetadataProfile;
  private JLabel labelSortOrder;
  private JComboBox comboBoxSortOrder;
  private JLabel labelVerticalField2;
  private JComboBox comboBoxVerticalField2;
  private JPanel panelVerticalOptions2;
  private JPanel panelVerticalTag2;
  private JLabel labelVerticalName2;
  private JTextPaneWithParameterHighlight textFieldVerticalName2;
  private JPanel panelVerticalDates2;
  private JLabel labelVerticalStart2;
  private JComboBox comboBoxVerticalStart2;
  private JLabel labelVerticalEnd2;
  private JComboBox comboBoxVerticalEnd2;
  private JLabel labelVerticalExclude2;
  private JComboBox comboBoxVerticalExclude2;
  private JLabel labelHorizontalField;
  private JComboBox comboBoxHorizontalField;
  private JPanel panelHorizontalOptions;
  private JPanel panelHorizontalTag;
  private JLabel labelHorizontalName;
  private JTextPaneWithParameterHighlight textFieldHorizontalName;
  private JPanel panelHorizontalDates;
  private JLabel labelHorizontalStart;
  private JComboBox comboBoxHorizontalStart;
  private JLabel labelHorizontalEnd;
  private JComboBox comboBoxHorizontalEnd;
  private JLabel labelHorizontalExclude;
  private JComboBox comboBoxHorizontalExclude;
  private JLabel labelProcessingStage;
  private JComboBox comboBoxProcessingStage;
  private JLabel labelSummarizeBy;
  private JComboBox comboBoxSummarizeBy;
  private JLabel labelSizeUnit;
  private JComboBox comboBoxSizeUnit;
  private JCheckBox checkBoxCustom;
  private JTextPaneWithParameterHighlight textFieldTemplateSheetName;
  private JPanel buttonBar;
  private JButton okButton;
  private JButton cancelButton;
}
