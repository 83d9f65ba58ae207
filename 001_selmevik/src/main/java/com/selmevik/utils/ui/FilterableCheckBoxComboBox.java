package com.selmevik.utils.ui;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.ComboPopup;

/**
 * Combo box of check boxes: picking an item ticks or unticks it and leaves the list open, so
 * several items can be chosen. Typing narrows the list to the items containing the typed text;
 * Backspace removes the last character, and closing the list clears it. The box shows the ticked
 * items joined with "; ", or the typed text while there is one.
 */
public class FilterableCheckBoxComboBox extends JComboBox<Object> {
	private final Set<Object> selectedObjects = new HashSet<>();
	private List<Object> allItems = new ArrayList<>();
	private String filter = "";
	private boolean filtering = false;
	private boolean keepPopupOpen = false;

	public FilterableCheckBoxComboBox() {
		setRenderer(new CheckBoxRenderer());
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				char c = e.getKeyChar();
				if (c == KeyEvent.VK_BACK_SPACE && !filter.isEmpty()) {
					setFilter(filter.substring(0, filter.length() - 1));
					e.consume();
				} else if (!Character.isISOControl(c)) {
					setFilter(filter + c);
					e.consume();
				}
			}
		});
		addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				// Later, because the list is hidden and shown again when the filter changes.
				SwingUtilities.invokeLater(() -> {
					if (!isPopupVisible()) {
						setFilter("");
					}
				});
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
	}

	/**
	 * The given model holds the full list; the filter then shows a part of it.
	 */
	@Override
	public void setModel(ComboBoxModel<Object> model) {
		super.setModel(model);
		if (!filtering) {
			allItems = new ArrayList<>();
			String longest = "";
			for (int i = 0; i < model.getSize(); i++) {
				allItems.add(model.getElementAt(i));
				longest = model.getElementAt(i).toString().length() > longest.length() ? model.getElementAt(i).toString() : longest;
			}
			filter = "";
			// The box keeps the width of the full list while the list is filtered. A copy, so the
			// renderer tells the size request apart from an item.
			setPrototypeDisplayValue(new String(longest));
		}
	}

	/**
	 * The ticked items, in list order.
	 */
	@Override
	public Object[] getSelectedObjects() {
		List<Object> result = new ArrayList<>();
		for (Object item : allItems) {
			if (selectedObjects.contains(item)) {
				result.add(item);
			}
		}
		return result.toArray();
	}

	public void setSelectedObjects(Object[] objects) {
		selectedObjects.clear();
		for (Object object : objects) {
			selectedObjects.add(object);
		}
		repaint();
	}

	/**
	 * Picking an item toggles its tick instead of replacing the selection.
	 */
	@Override
	public void setSelectedItem(Object item) {
		if (item == null || !allItems.contains(item)) {
			return;
		}
		if (!selectedObjects.remove(item)) {
			selectedObjects.add(item);
		}
		keepPopupOpen = isPopupVisible();
		repaint();
		if (getUI().getAccessibleChild(this, 0) instanceof ComboPopup) {
			((ComboPopup) getUI().getAccessibleChild(this, 0)).getList().repaint();
		}
		fireActionEvent();
	}

	/**
	 * The close that follows a pick is skipped, so the list stays open.
	 */
	@Override
	public void setPopupVisible(boolean visible) {
		if (!visible && keepPopupOpen) {
			keepPopupOpen = false;
			return;
		}
		super.setPopupVisible(visible);
	}

	/**
	 * Typing filters the list rather than jumping to an item.
	 */
	@Override
	public boolean selectWithKeyChar(char keyChar) {
		return false;
	}

	private void setFilter(String filter) {
		if (filter.equals(this.filter)) {
			return;
		}
		this.filter = filter;
		DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>();
		for (Object item : allItems) {
			if (item.toString().toLowerCase().contains(filter.toLowerCase())) {
				model.addElement(item);
			}
		}
		filtering = true;
		try {
			setModel(model);
		} finally {
			filtering = false;
		}
		// Shown again so the list takes the height of the remaining items.
		if (isShowing() && !filter.isEmpty()) {
			super.setPopupVisible(false);
			super.setPopupVisible(true);
		}
		repaint();
	}

	private class CheckBoxRenderer implements ListCellRenderer<Object> {
		private final JCheckBox checkBox = new JCheckBox();
		private final DefaultListCellRenderer label = new DefaultListCellRenderer();

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			if (index < 0 && value != null && value == getPrototypeDisplayValue()) {
				// Asked for the size of the box.
				return label.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			}
			if (index < 0) {
				String text = filter;
				if (text.isEmpty()) {
					StringBuilder joined = new StringBuilder();
					for (Object object : getSelectedObjects()) {
						joined.append(joined.length() > 0 ? "; " : "").append(object);
					}
					text = joined.toString();
				}
				return label.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
			checkBox.setText(String.valueOf(value));
			checkBox.setSelected(selectedObjects.contains(value));
			checkBox.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
			checkBox.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
			checkBox.setFont(list.getFont());
			return checkBox;
		}
	}
}
