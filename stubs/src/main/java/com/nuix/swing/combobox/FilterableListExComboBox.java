// Stand-in for the Nuix engine API (host program, not rebuilt): a combo box over a list of values.
package com.nuix.swing.combobox;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import com.jidesoft.converter.ObjectConverter;

public class FilterableListExComboBox extends JComboBox<Object> {
    @SuppressWarnings("unchecked")
    public FilterableListExComboBox(ComboBoxModel<?> model, ObjectConverter converter) {
        super((ComboBoxModel<Object>) model);
    }

    public static class ArrayComboBoxModel<E> extends DefaultComboBoxModel<E> {
        public ArrayComboBoxModel(E[] items) {
            super(items);
        }
    }
}
