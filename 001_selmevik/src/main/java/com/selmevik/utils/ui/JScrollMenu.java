package com.selmevik.utils.ui;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.Window;
import java.awt.event.MouseWheelEvent;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Menu whose popup shows only as many items as fit in its window below the menu (or in the
 * screen when no window is set); the mouse wheel scrolls through the rest.
 */
public class JScrollMenu extends JMenu {
	private Window window;
	private int firstVisible = 0;

	public JScrollMenu() {
		getPopupMenu().addMouseWheelListener(this::popupMouseWheelMoved);
	}

	public void setWindow(Window window) {
		this.window = window;
	}

	@Override
	public void setPopupMenuVisible(boolean visible) {
		if (visible) {
			firstVisible = 0;
			layoutVisibleItems();
		}
		super.setPopupMenuVisible(visible);
	}

	private void popupMouseWheelMoved(MouseWheelEvent e) {
		int count = getPopupMenu().getComponentCount();
		int first = Math.max(0, Math.min(count - 1, firstVisible + e.getWheelRotation()));
		if (first != firstVisible) {
			firstVisible = first;
			layoutVisibleItems();
		}
		e.consume();
	}

	/**
	 * Hides the items before firstVisible and those past the available height. When the end of
	 * the list is reached, firstVisible is pulled back so the last items fill the popup.
	 */
	private void layoutVisibleItems() {
		JPopupMenu popupMenu = getPopupMenu();
		Component[] items = popupMenu.getComponents();
		int maxHeight = getAvailableHeight() - popupMenu.getInsets().top - popupMenu.getInsets().bottom;

		int fromEnd = 0;
		int start = items.length;
		while (start > 0 && fromEnd + items[start - 1].getPreferredSize().height <= maxHeight) {
			fromEnd += items[--start].getPreferredSize().height;
		}
		firstVisible = Math.min(firstVisible, start);

		int height = 0;
		boolean full = false;
		for (int i = 0; i < items.length; i++) {
			int itemHeight = items[i].getPreferredSize().height;
			boolean visible = i >= firstVisible && !full && height + itemHeight <= maxHeight;
			full = full || (i >= firstVisible && !visible);
			if (visible) {
				height += itemHeight;
			}
			items[i].setVisible(visible);
		}
		if (popupMenu.isVisible()) {
			popupMenu.pack();
		}
		popupMenu.revalidate();
		popupMenu.repaint();
	}

	/**
	 * The height of the window below this menu, when the window is set and shown.
	 */
	private int getAvailableHeight() {
		if (window != null && isShowing()) {
			return window.getHeight() - SwingUtilities.convertPoint(this, 0, getHeight(), window).y;
		}
		GraphicsConfiguration configuration = getGraphicsConfiguration();
		return configuration != null ? configuration.getBounds().height : Integer.MAX_VALUE;
	}
}
