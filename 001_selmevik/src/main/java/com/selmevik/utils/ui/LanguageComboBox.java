/*
 * Lets the user pick a language code and starts on the default locale's language; selection is
 * read and written as plain code strings.
 */
package com.selmevik.utils.ui;

import com.jidesoft.converter.DefaultObjectConverter;
import com.nuix.swing.combobox.FilterableListExComboBox;

import java.util.Locale;

// A combobox for selecting from the list of available languages
public class LanguageComboBox extends FilterableListExComboBox {
	public LanguageComboBox() {
		// Items are the two-letter ISO 639 codes from Locale, e.g. "en".
		super(new ArrayComboBoxModel<>(Locale.getISOLanguages()), new DefaultObjectConverter());
				
		setSelectedLanguage(Locale.getDefault().getLanguage());
	}

	public String getSelectedLanguage() {
		return (String) getSelectedItem();
	}
	
	public void setSelectedLanguage(String language) {
		setSelectedItem(language);
	}
}
