/*
 * Base frame for workflow designer windows, declaring the hooks that editor panels call back into
 * and building an operation's editor panel by reflection. setEditorPanelForOperation derives a
 * panel class name from the operation's class and creates the panel with the operation. It then
 * attaches this form to the panel and asks the operation to refresh its editor UI.
 */
package com.selmevik.workflowfornuix.ui.general;

import com.selmevik.workflowfornuix.execution.operations.Operation;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.ui.MainUi;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.lang.reflect.Constructor;

import javax.swing.JFrame;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public abstract class DesignerForm extends JFrame {

    private static final Logger LOGGER = LogManager.getLogger(DesignerForm.class);

    public abstract void updateOperationListView(Operation operation);

    public abstract ExecutionContext getExecutionContext();

    public abstract MainUi getMainUi();

    public abstract String getWindowName();

    void setEditorPanelForOperation(Operation operation) {
        LOGGER.info("Creating panel for " + operation);
        try {
            // For a class FooOperation in any package, toString gives "class
            // <package>.FooOperation". Removing every "Operation" and taking the text after the
            // last dot leaves "Foo".
            String operationNamePath = operation.getClass().toString().replace("Operation", "");
            String[] operationNamePathElements = operationNamePath.split("\\.");
            String operationName = operationNamePathElements[operationNamePathElements.length - 1];
            Class c = null;
            try {
                c = Class.forName("com.selmevik.workflowfornuix.ui.operations." + operationName.toLowerCase() + "." + operationName + "Panel");
            } catch (ClassNotFoundException e) {
                LOGGER.debug("Class not found", e);
            }
            // The EditorPanel name is tried second, so it wins when both classes exist; when only
            // the Panel name exists, c keeps that class.
            try {
                c = Class.forName("com.selmevik.workflowfornuix.ui.operations." + operationName.toLowerCase() + "." + operationName + "EditorPanel");
            } catch (ClassNotFoundException e) {
                LOGGER.debug("Class not found", e);
            }
            if (c != null && OperationEditorPanel.class.isAssignableFrom(c)) {
                for (Constructor cons : c.getConstructors()) {
                    Class[] parameters = cons.getParameterTypes();
                    // Only a public one-argument constructor whose parameter is exactly the
                    // operation's runtime class matches; a constructor taking a superclass is
                    // skipped.
                    if (parameters.length == 1 && parameters[0] == operation.getClass()) {
                        LOGGER.debug("Found " + c.toString() + " for " + operation.getClass());
                        operation.editorPanel = (OperationEditorPanel) cons.newInstance(operation);
                        operation.editorPanel.setWorkflowEditorForm(this);
                        operation.updateEditorUi();
                        return;
                    }
                }
            }
            // Reached when neither class is found, the class is not an OperationEditorPanel, or no
            // constructor matches; the catch only logs, so operation.editorPanel keeps its
            // previous value.
            throw new Exception("Cannot find UI for operation");
        } catch (Exception e) {
            LOGGER.error("Cannot create UI", e);
            e.printStackTrace();
            return;
        }
    }
}
