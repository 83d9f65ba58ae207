package com.selmevik.utils.ui;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;

/**
 * Decimal counterpart of AutoCommitIntegerJSpinner; the callers give it a SpinnerNumberModel of
 * doubles.
 */
public class AutoCommitDoubleJSpinner extends JSpinner {

	@Override
	protected JComponent createEditor(SpinnerModel model) {
		return AutoCommitIntegerJSpinner.autoCommit(super.createEditor(model));
	}

	public double getDoubleValue() {
		return ((Number) getValue()).doubleValue();
	}
}
