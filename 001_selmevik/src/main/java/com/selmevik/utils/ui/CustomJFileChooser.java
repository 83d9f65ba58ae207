package com.selmevik.utils.ui;

import com.selmevik.utils.general.InternationalizationUtils;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * File chooser that asks before a save dialog accepts a file that already exists. explicitOverwrite
 * tells the caller that the user confirmed overwriting the chosen file as it is.
 */
public class CustomJFileChooser extends JFileChooser {
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	public boolean explicitOverwrite = false;

	public CustomJFileChooser() {
		super();
	}

	public CustomJFileChooser(String approveButtonText) {
		super();
		setApproveButtonText(approveButtonText);
	}

	@Override
	public void approveSelection() {
		explicitOverwrite = false;
		File file = getSelectedFile();
		if (getDialogType() == SAVE_DIALOG && file != null && file.exists()) {
			int answer = JOptionPane.showConfirmDialog(this,
					iu.getFormattedString("CustomJFileChooser.Dialogs.ConfirmOverwrite", file.getName()),
					getDialogTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (answer != JOptionPane.YES_OPTION) {
				return;
			}
			explicitOverwrite = true;
		}
		super.approveSelection();
	}
}
