package com.selmevik.utils.ui;

import java.nio.charset.Charset;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Lists the canonical names of the charsets this Java runtime supports, sorted, with the default
 * charset selected.
 */
public class CharsetComboBox extends JComboBox<String> {

	public CharsetComboBox() {
		super(new DefaultComboBoxModel<>(Charset.availableCharsets().keySet().toArray(new String[0])));
		setSelectedItem(Charset.defaultCharset().name());
	}

	public String getSelectedCharset() {
		return (String) getSelectedItem();
	}
}
