/*
 * add builds a new menu and a new set of listeners for each component passed to it, so one
 * instance can serve many text components. Each item's action calls the matching JTextComponent
 * operation on that component. A listener checks which items can be used each time the menu opens,
 * not once when it is built, so the items follow later changes to the text, the selection or the
 * editable state.
 */
package com.selmevik.utils.ui;

import com.selmevik.utils.general.InternationalizationUtils;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

/**
 * Context menu with Cut, Copy, Paste, Delete and Select all for one text component. Items that
 * cannot act on the current text or selection are disabled when the menu opens.
 */
public class JPopupMenuTextContext {
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	/**
	 * Sets the menu through setComponentPopupMenu, which replaces any popup menu already set on
	 * the component.
	 */
	public void add(JTextComponent textComponent) {
		JPopupMenu popupMenu = new JPopupMenu();
		JMenuItem cut = addItem(popupMenu, "JPopupMenuTextContext.Cut");
		cut.addActionListener(e -> textComponent.cut());
		JMenuItem copy = addItem(popupMenu, "JPopupMenuTextContext.Copy");
		copy.addActionListener(e -> textComponent.copy());
		JMenuItem paste = addItem(popupMenu, "JPopupMenuTextContext.Paste");
		paste.addActionListener(e -> textComponent.paste());
		JMenuItem delete = addItem(popupMenu, "JPopupMenuTextContext.Delete");
		// Delete replaces the selection with an empty string, so the text is removed without going
		// to the clipboard, unlike Cut.
		delete.addActionListener(e -> textComponent.replaceSelection(""));
		popupMenu.addSeparator();
		JMenuItem selectAll = addItem(popupMenu, "JPopupMenuTextContext.SelectAll");
		selectAll.addActionListener(e -> {
			// Focus is requested first so the new selection shows and later keystrokes act on this
			// component.
			textComponent.requestFocusInWindow();
			textComponent.selectAll();
		});

		popupMenu.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Cut, Paste and Delete change the text, so they need a component that is both
				// editable and enabled; Copy needs only a selection.
				boolean editable = textComponent.isEditable() && textComponent.isEnabled();
				// Equal start and end mean a bare caret with nothing selected, e.g. start 4 and
				// end 4.
				boolean hasSelection = textComponent.getSelectionStart() != textComponent.getSelectionEnd();
				cut.setEnabled(editable && hasSelection);
				copy.setEnabled(hasSelection);
				paste.setEnabled(editable);
				delete.setEnabled(editable && hasSelection);
				// Select all is offered for any non-empty document, even a read-only one.
				selectAll.setEnabled(textComponent.getDocument().getLength() > 0);
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
		textComponent.setComponentPopupMenu(popupMenu);
	}

	/**
	 * Items are appended, so the menu order is the order of the calls in add.
	 */
	private JMenuItem addItem(JPopupMenu popupMenu, String key) {
		JMenuItem item = new JMenuItem(iu.getString(key));
		popupMenu.add(item);
		return item;
	}
}
