/*
 * Filters edits to a JTextPane and recolours its {…} parameter tokens after each change. Each
 * insert, replace or removal is passed through to the document, with newlines stripped unless
 * multiline mode is on, and then a recolouring pass is queued on the Swing event thread. That pass
 * resets all text to plain attributes and, if the pane is enabled, marks each token blue when it
 * is known or dark red on yellow when it is not.
 */
package com.selmevik.utils.ui;

import com.selmevik.workflowfornuix.execution.operations.ConfigurationOperation;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;
import com.selmevik.workflowfornuix.ui.MainUi;

import java.awt.Color;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class JTextPaneParameterHighlighter extends DocumentFilter {
	private JTextPane field;
	/**
	 * Defaults to single-line mode: inserted or replaced text loses every "\n", so pasting "a\nb"
	 * stores "ab".
	 */
	private boolean hasMultiline = false;
	/**
	 * Taken from the pane once, at construction; every recolouring pass writes to this document.
	 */
	private StyledDocument styledDocument;
	
	/**
	 * Holds only bold=false; applied with replace=true, it drops any colours left by an earlier
	 * pass.
	 */
	private SimpleAttributeSet baseAttributeSet;
	
	private SimpleAttributeSet invalidParameter;
	private SimpleAttributeSet validParameter;
	
	public JTextPaneParameterHighlighter(JTextPane field) {
		this.field = field;
		
		styledDocument = field.getStyledDocument();
		baseAttributeSet = new SimpleAttributeSet();
		StyleConstants.setBold(baseAttributeSet, false);
		
		invalidParameter = new SimpleAttributeSet();
		StyleConstants.setForeground(invalidParameter, new Color(153,0,0));
		StyleConstants.setBackground(invalidParameter, new Color(255, 255, 102));
		
		validParameter = new SimpleAttributeSet();
		StyleConstants.setForeground(validParameter, new Color(0, 86, 150));
	}
	
	@Override
	public void remove(DocumentFilter.FilterBypass fb, int offset, int length) throws BadLocationException {
		super.remove(fb, offset, length);
		handleTextChange();
	}
	
	@Override
	public void insertString(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
		if(!hasMultiline) {
			super.insertString(fb, offset, string.replaceAll("\\n", ""), attr);
		} else {
			super.insertString(fb, offset, string, attr);
		}
		handleTextChange();
	}
	
	@Override
	public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
		if(!hasMultiline) {
			super.replace(fb, offset, length, text.replaceAll("\\n", ""), attrs);
		} else {
			super.replace(fb, offset, length, text, attrs);
		}
		handleTextChange();
	}
	
	private void handleTextChange() {
		// Queued rather than run inline so the pass reads the text after the edit has completed;
		// each edit queues its own pass.
		SwingUtilities.invokeLater(this::checkParameters);
	}

	private void checkParameters() {
		try {
			if(field != null) {
				if(field.getText() != null) {
					if(field.getText().length() != 0) {
						styledDocument.setCharacterAttributes(0, field.getText().length(), baseAttributeSet, true);
					}
				}
			}
			
			if(field != null) {
				if(field.getText() != null) {
					// A disabled pane stops after the reset above and shows plain text.
					if(field.isEnabled()) {
						String fieldText = field.getText();
						
						// Find all values within curly brackets and create a regex matcher on them
						Pattern pattern = Pattern.compile("(\\{.*?})");
						// The reluctant pattern stops at the first closing brace: "{a} and {b}"
						// gives "{a}" and "{b}", while "{a{b}" is one token; braces stay in the
						// matched text, and "." does not cross a newline.
						Matcher matcher = pattern.matcher(fieldText);
						
						// Prepare a set with user config parameters and parameters defined by configuration operations
						Set<String> parameters = new HashSet<>();
						// Rebuilt on every pass, so workflow parameter changes apply at the next
						// edit or updateField call.
						if(MainUi.getInstance().workflowDesigner != null) {
							parameters.addAll(MainUi.getInstance().workflowDesigner.getExecutionContext().getUserConfigParameters().getNames());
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
				        		// Valid if the token is a collected name or a built-in parameter
				        		// of the designer's execution context.
				        		isInvalidParameter = !parameters.contains(matchedParameter) && !MainUi.getInstance().workflowDesigner.getExecutionContext().checkIfBuiltInParameter(matchedParameter);
				        	} else {
				        		// Without a designer, only the built-in check of the workflow
				        		// execution's context decides.
				        		isInvalidParameter = !MainUi.getInstance().workflowExecution.getExecutionContext().checkIfBuiltInParameter(matchedParameter);
				        	}
				        	
					        if(isInvalidParameter) {
					        	styledDocument.setCharacterAttributes(matcher.start(1), matcher.end(1)-matcher.start(1), invalidParameter, false);
					        } else {
					        	styledDocument.setCharacterAttributes(matcher.start(1), matcher.end(1)-matcher.start(1), validParameter, false);
					        }
				        }
					}
				}
			}
		} catch (Exception e) {
			// Any failure is printed and ends the pass, leaving the tokens after the failing one
			// uncoloured.
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies only to later edits; text already in the document keeps its newlines.
	 */
	public void setMultiline(boolean value) {
		hasMultiline = value;
	}
	
	public void updateField() {
		// Lets callers recolour without editing, e.g. after the enabled state changes.
		handleTextChange();
	}
}
