/*
 * Renders table cells through one shared JTextPane so {…} parameter tokens can be coloured inside
 * a cell. Each call copies the default renderer's colours for the cell, loads the value's text
 * into the pane, resets its styling and then, only while a workflow designer exists, marks each
 * token dark red on yellow when unknown, blue when known, or light grey on a selected row. Known
 * names are user config parameter names, ConfigurationOperation parameter names in the designer's
 * workflow, and built-in parameters.
 */
package com.selmevik.utils.ui;

import com.selmevik.workflowfornuix.execution.operations.ConfigurationOperation;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;
import com.selmevik.workflowfornuix.ui.MainUi;

import java.awt.Color;
import java.awt.Component;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

// Class to highlight parameters based on their validity in particular field with parameters
public class TableCellParameterHighlighter extends DefaultTableCellRenderer {
	/**
	 * One pane serves every cell, so each call overwrites whatever the previous cell left in it.
	 */
	private JTextPane field = new JTextPane();
	private StyledDocument styledDocument = field.getStyledDocument();
	
	private SimpleAttributeSet baseAttributeSet = new SimpleAttributeSet();
	
	private SimpleAttributeSet invalidParameter;
	private SimpleAttributeSet validParameter;
	private SimpleAttributeSet validParameterHighlight;
	
	public TableCellParameterHighlighter() {
		StyleConstants.setBold(baseAttributeSet, false);
		
		invalidParameter = new SimpleAttributeSet();
		StyleConstants.setForeground(invalidParameter, new Color(153,0,0));
		StyleConstants.setBackground(invalidParameter, new Color(255, 255, 102));
		
		validParameter = new SimpleAttributeSet();
		StyleConstants.setForeground(validParameter, new Color(0, 86, 150));
		
		validParameterHighlight = new SimpleAttributeSet();
		StyleConstants.setForeground(validParameterHighlight, new Color(228, 228, 228));
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// Called only to get the cell's selection-aware background and foreground, which are then
		// copied onto the pane.
		Component original = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// The cell value must be non-null, since toString is called on it directly.
		field.setText(value.toString());
		field.setBackground(original.getBackground());
		field.setForeground(original.getForeground());
		field.setBorder(null);
		
		if(field != null) {
			if(field.getText() != null) {
				if(field.getText().length() != 0) {
					// replace=true clears the token colours left from the previously rendered
					// cell.
					styledDocument.setCharacterAttributes(0, field.getText().length(), baseAttributeSet, true);
				}
			}
		}
		
		// With no designer, the cell keeps only the reset styling.
		if(MainUi.getInstance().workflowDesigner != null) {
			try {
				if(field != null) {
					if(field.getText() != null) {
						String fieldText = field.getText();
						
						// Find all values within curly brackets and create a regex matcher on them
						Pattern pattern = Pattern.compile("(\\{.*?})");
						// Same reluctant match as the pane highlighter: "{a}-{b}" yields "{a}" and
						// "{b}", each including its braces.
						Matcher matcher = pattern.matcher(fieldText);
						
						// Prepare a set with user config parameters and parameters defined by configuration operations
						Set<String> parameters = new HashSet<>();
						if(MainUi.getInstance().workflowDesigner != null) {
							parameters.addAll(MainUi.getInstance().workflowDesigner.getExecutionContext().getUserConfigParameters().getNames());
							// Names are gathered anew for every rendered cell from the designer's
							// current workflow.
							for(int i = 0; i < MainUi.getInstance().getWorkflowDesigner().getWorkflow().operations.size(); i++) {
								if(MainUi.getInstance().workflowDesigner.getWorkflow().operations.get(i) instanceof ConfigurationOperation) {
									List<StaticParameter> userDefinedParameters = ((ConfigurationOperation) MainUi.getInstance().workflowDesigner.getWorkflow().operations.get(i)).parameters;
									for(StaticParameter p : userDefinedParameters) {
										parameters.add(p.getName());
									}
								}
							}
						}
						// Need to find all valid parameters
				        while(matcher.find()) {
				        	String matchedParameter = matcher.group(1);
			
				        	// Compares the found parameter in the string with all valid parameters
				        	// Different comparison used in different situations
				        	boolean isInvalidParameter;
				        	if(MainUi.getInstance().workflowDesigner != null) {
				        		isInvalidParameter = !parameters.contains(matchedParameter) && !MainUi.getInstance().workflowDesigner.getExecutionContext().checkIfBuiltInParameter(matchedParameter);
				        	} else {
				        		isInvalidParameter = !MainUi.getInstance().workflowExecution.getExecutionContext().checkIfBuiltInParameter(matchedParameter);
				        	}
				        	
					        if(isInvalidParameter) {
					        	styledDocument.setCharacterAttributes(matcher.start(1), matcher.end(1)-matcher.start(1), invalidParameter, false);
					        } else {					        	
					        	// Selected rows draw valid tokens in light grey instead of blue.
					        	if(isSelected) {
					        		styledDocument.setCharacterAttributes(matcher.start(1), matcher.end(1)-matcher.start(1), validParameterHighlight, false);
					        	} else {
					        		styledDocument.setCharacterAttributes(matcher.start(1), matcher.end(1)-matcher.start(1), validParameter, false);
					        	}
					        }
				        }
					}
				}
			} catch (Exception e) {
				// A failure is printed, and the pane is still returned with whatever styling was
				// applied so far.
				e.printStackTrace();
			}
		}
		
		// The pane, not the component returned by super, is what the table paints.
		return field;
	}

}
