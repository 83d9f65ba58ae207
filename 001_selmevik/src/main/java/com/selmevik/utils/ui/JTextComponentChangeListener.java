/*
 * addChangeListener is the only way to make an instance. It registers one object both for the
 * component's "document" property and on the current document. propertyChange moves the document
 * listener from the old document to the new one. Every insert, every removal and every document
 * swap then calls the caller's ChangeListener, with the component as the event source.
 */
package com.selmevik.utils.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Reports every edit of a text component's document as one ChangeEvent, and keeps listening when
 * the component is given a new document.
 */
public class JTextComponentChangeListener implements DocumentListener, PropertyChangeListener {
	private final JTextComponent textComponent;
	private final ChangeListener changeListener;

	private JTextComponentChangeListener(JTextComponent textComponent, ChangeListener changeListener) {
		this.textComponent = textComponent;
		this.changeListener = changeListener;
	}

	public static void addChangeListener(JTextComponent textComponent, ChangeListener changeListener) {
		JTextComponentChangeListener listener = new JTextComponentChangeListener(textComponent, changeListener);
		textComponent.addPropertyChangeListener("document", listener);
		// With no document yet, only the property listener is added, and it attaches to the first
		// document set later.
		if (textComponent.getDocument() != null) {
			textComponent.getDocument().addDocumentListener(listener);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		if (e.getOldValue() instanceof Document) {
			((Document) e.getOldValue()).removeDocumentListener(this);
		}
		if (e.getNewValue() instanceof Document) {
			((Document) e.getNewValue()).addDocumentListener(this);
		}
		// A document swap is reported as a change, because the text shown may differ.
		fireChange();
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		fireChange();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		fireChange();
	}

	// Attribute changes (the parameter highlighting) are no edit; reporting them would loop.
	@Override
	public void changedUpdate(DocumentEvent e) {
	}

	private void fireChange() {
		changeListener.stateChanged(new ChangeEvent(textComponent));
	}
}
