package com.selmevik.workflowfornuix.ui.general;

import com.selmevik.utils.general.LocalizableEnumUtils;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows an enum constant by its localized text ("<EnumClass>.<CONSTANT>" in the text bundle), for
 * enums whose toString is not localized; other values are shown as usual.
 */
public class LocalizableEnumListCellRenderer extends DefaultListCellRenderer {

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		if (value instanceof Enum) {
			value = LocalizableEnumUtils.getLocalizedString((Enum) value);
		}
		return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	}
}
