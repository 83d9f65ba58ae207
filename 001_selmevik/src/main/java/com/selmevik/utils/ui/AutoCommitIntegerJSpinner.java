package com.selmevik.utils.ui;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatter;

/**
 * Integer spinner whose typed text is committed to the value at every valid keystroke, so change
 * listeners see the value as it is typed, not only on Enter or focus loss.
 */
public class AutoCommitIntegerJSpinner extends JSpinner {

	@Override
	protected JComponent createEditor(SpinnerModel model) {
		return autoCommit(super.createEditor(model));
	}

	/**
	 * The editor is rebuilt whenever the model is replaced, so each new one is set up here.
	 */
	static JComponent autoCommit(JComponent editor) {
		if (editor instanceof DefaultEditor && ((DefaultEditor) editor).getTextField().getFormatter() instanceof DefaultFormatter) {
			((DefaultFormatter) ((DefaultEditor) editor).getTextField().getFormatter()).setCommitsOnValidEdit(true);
		}
		return editor;
	}

	/**
	 * The listener is called for each committed value, typed or stepped.
	 */
	public void addValueChangeListener(ChangeListener listener) {
		addChangeListener(listener);
	}

	public int getIntegerValue() {
		return ((Number) getValue()).intValue();
	}
}
