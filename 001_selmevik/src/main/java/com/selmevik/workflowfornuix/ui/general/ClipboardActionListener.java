/*
 * Binds Ctrl+X, Ctrl+C and Ctrl+V on one table to the designer form's cut, copy and paste methods.
 * The constructor registers this object as the keyboard action for each stroke under a command
 * string, and actionPerformed routes on that string.
 */
package com.selmevik.workflowfornuix.ui.general;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

public class ClipboardActionListener implements ActionListener {

    WorkflowDesignerForm form;

    private JTable jTable;

    public ClipboardActionListener(JTable myJTable, WorkflowDesignerForm form) {
        jTable = myJTable;
        KeyStroke cut = KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK, false);
        KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK, false);
        KeyStroke paste = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK, false);
        // WHEN_FOCUSED means the strokes fire only while the table itself has keyboard focus; the
        // command strings given here must match the ones tested in actionPerformed.
        jTable.registerKeyboardAction(this, "Cut",
                cut,
                JComponent.WHEN_FOCUSED);
        jTable.registerKeyboardAction(this, "Copy",
                copy,
                JComponent.WHEN_FOCUSED);
        jTable.registerKeyboardAction(this, "Paste",
                paste,
                JComponent.WHEN_FOCUSED);
        this.form = form;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A command other than the three registered ones falls through every branch and does
        // nothing.
        if (e.getActionCommand().compareTo("Copy") == 0) {
            form.tableCopy();
        } else if (e.getActionCommand().compareTo("Paste") == 0) {
            form.tablePaste();
        } else if (e.getActionCommand().compareTo("Cut") == 0) {
            form.tableCut();
        }
    }
}
