/*
 * Popup-menu text pane with the look-and-feel text-field border whose document is given a
 * JTextPaneParameterHighlighter filter, so {…} tokens are coloured as they are typed.
 */
package com.selmevik.utils.ui;

import javax.swing.UIManager;
import javax.swing.text.AbstractDocument;

public class JTextPaneWithParameterHighlight extends JTextPaneWithPopupMenu {
	private JTextPaneParameterHighlighter jTextPaneParameterHighlighter;
	
	public JTextPaneWithParameterHighlight() {
		super();
		setBorder(UIManager.getBorder("TextField.border"));
		jTextPaneParameterHighlighter = new JTextPaneParameterHighlighter(this);
		// The cast relies on the pane's styled document being an AbstractDocument.
		AbstractDocument doc = (AbstractDocument) this.getDocument();
        doc.setDocumentFilter(jTextPaneParameterHighlighter);
	}
	
	public void setMultiline(boolean value) {
		jTextPaneParameterHighlighter.setMultiline(value);
	}
	
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		// Recolours because the highlighter colours tokens only while the pane is enabled.
		jTextPaneParameterHighlighter.updateField();
	}
}
