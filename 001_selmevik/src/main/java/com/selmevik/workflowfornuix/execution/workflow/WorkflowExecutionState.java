/*
 * A snapshot of a workflow execution, built from a WorkflowExecution or filled in through setters.
 * The constructor copies custom and built-in parameter values into new StaticParameter objects and
 * encrypts protected or masked ones with the default Encryptor. It gives every operation an
 * OperationExecutionState. It also encrypts such values inside configuration operations and inside
 * their serialized original state.
 */
package com.selmevik.workflowfornuix.execution.workflow;

import com.selmevik.utils.general.SerializerFactory;
import com.selmevik.utils.security.Encryptor;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.operations.ConfigurationOperation;
import com.selmevik.workflowfornuix.execution.operations.Operation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class WorkflowExecutionState {
    private static final Logger LOGGER = LogManager.getLogger(WorkflowExecutionState.class);

    private String workflowName;
    private String executionLog;
    private int executionPosition;
    private List<OperationExecutionState> operationExecutionStates;
    private Set<String> caseFolders;
    private boolean caseOpened;
    /**
     * Protected or masked entries here hold encrypted text rather than the value itself.
     */
    private List<StaticParameter> executionCustomParameters;
    private List<StaticParameter> executionBuiltInparameters;

    /**
     * Leaves every field at its default for the setters to fill.
     */
    public WorkflowExecutionState() {
    }
    
    /**
     * Whether a case was open before pausing, as reported by the execution.
     */
    public boolean getCaseOpened() {
		return caseOpened;
	}

    public WorkflowExecutionState(WorkflowExecution workflowExecution) {
        executionLog = workflowExecution.getExecutionLog();
        executionPosition = workflowExecution.getWorkflowExecutionPosition();
        workflowName = workflowExecution.getWorkflow().name;
        caseFolders = workflowExecution.getCaseFolders();
        caseOpened = workflowExecution.getCaseOpenedBeforePausing();
        executionCustomParameters = new ArrayList<>();
        Encryptor encryptor = Encryptor.getDefaultEncryptor();
        for (Parameter parameter : workflowExecution.getExecutionContext().getExecutionCustomParameters().getParameters()) {
            try {
                String parameterValue = parameter.getValue();
                // getValue would give only the asterisk mask for protected parameters, so the real
                // value from getProtectedValue is encrypted instead.
                if (parameter.isProtected() || parameter.isMasked()) {
                    parameterValue = encryptor.encrypt(parameter.getProtectedValue());
                }
                executionCustomParameters.add(new StaticParameter(parameter.getName(), parameterValue));
            } catch (ParameterException e) {
                LOGGER.error("Cannot serialize parameter " + parameter.getName() );
                executionCustomParameters.add(new StaticParameter(parameter.getName(), null));
            } catch (IOException e) {
                LOGGER.error("Cannot encrypt parameter " + parameter.getName());
                executionCustomParameters.add(new StaticParameter(parameter.getName(), null));
            }
        }

        executionBuiltInparameters = new ArrayList<>();
        for (Parameter parameter : workflowExecution.getExecutionContext().getExecutionBuiltInParameters().getParameters()) {
            // Only parameters whose class is exactly StaticParameter are kept; subclasses and
            // other kinds, such as UndefinedParameter, are skipped.
            if (!parameter.getClass().equals(StaticParameter.class)) {
                continue;
            }
            try {
                String parameterValue = parameter.getValue();
                if (parameter.isProtected() || parameter.isMasked()) {
                    parameterValue = encryptor.encrypt(parameter.getProtectedValue());
                }
                executionBuiltInparameters.add(new StaticParameter(parameter.getName(), parameterValue));
            } catch (ParameterException e) {
                LOGGER.error("Cannot serialize parameter " + parameter.getName() );
                executionBuiltInparameters.add(new StaticParameter(parameter.getName(), null));
            } catch (IOException e) {
                LOGGER.error("Cannot encrypt parameter " + parameter.getName());
                executionBuiltInparameters.add(new StaticParameter(parameter.getName(), null));
            }
        }

        // One state entry per workflow operation, in workflow order.
        operationExecutionStates = new ArrayList<>();
        for (Operation operation : workflowExecution.getWorkflow().operations) {
            operationExecutionStates.add(new OperationExecutionState(operation));
        }
        for (OperationExecutionState operationExecutionState : operationExecutionStates) {
            Operation operation = operationExecutionState.getOperation();
            // Encryption is applied through setValue to the parameters of the operation returned
            // by getOperation, changing it in place; an encryption failure stores null.
            if (operation instanceof ConfigurationOperation) {
                ConfigurationOperation configurationOperation = (ConfigurationOperation)operation;
                for (StaticParameter parameter : configurationOperation.parameters) {
                    try {
                        if (parameter.isProtected() || parameter.isMasked()) {
                            parameter.setValue(encryptor.encrypt(parameter.getProtectedValue()));
                        }
                    } catch (IOException e) {
                        LOGGER.error("Cannot encrypt parameter " + parameter.getName());
                        parameter.setValue(null);
                    }
                }
                // The stored original state is deserialized into a ConfigurationOperation, its
                // sensitive values encrypted the same way, then serialized again and stored on
                // both the state entry and the operation.
                String originalState = configurationOperation.getOriginalState();
                if (originalState != null) {
                    try {
                        ConfigurationOperation originalStateOperation = (ConfigurationOperation) SerializerFactory.getSerializer().deserialize(originalState);
                        for (StaticParameter parameter : originalStateOperation.parameters) {
                            try {
                                if (parameter.isProtected() || parameter.isMasked()) {
                                    parameter.setValue(encryptor.encrypt(parameter.getProtectedValue()));
                                }
                            } catch (IOException e) {
                                LOGGER.error("Cannot encrypt parameter " + parameter.getName());
                                parameter.setValue(null);
                            }
                        }
                        originalState = SerializerFactory.getSerializer().serialize(originalStateOperation);
                        operationExecutionState.setOriginalState(originalState);
                        operation.setOriginalState(originalState);
                    } catch (IOException e) {
                        LOGGER.error("Cannot serialize original state", e);
                    }
                }
            }
        }
    }

    public List<StaticParameter> getExecutionBuiltInparameters() {
        return executionBuiltInparameters;
    }

    public void setExecutionBuiltInparameters(List<StaticParameter> executionBuiltInparameters) {
        this.executionBuiltInparameters = executionBuiltInparameters;
    }

    public Set<String> getCaseFolders() {
        return caseFolders;
    }

    public void setCaseFolders(Set<String> caseFolders) {
        this.caseFolders = caseFolders;
    }

    public List<StaticParameter> getExecutionCustomParameters() {
        return executionCustomParameters;
    }

    public void setExecutionCustomParameters(List<StaticParameter> executionCustomParameters) {
        this.executionCustomParameters = executionCustomParameters;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public String getExecutionLog() {
        return executionLog;
    }

    public void setExecutionLog(String executionLog) {
        this.executionLog = executionLog;
    }

    public int getExecutionPosition() {
        return executionPosition;
    }

    public void setExecutionPosition(int executionPosition) {
        this.executionPosition = executionPosition;
    }

    public List<OperationExecutionState> getOperationExecutionStates() {
        return operationExecutionStates;
    }

    public void setOperationExecutionStates(List<OperationExecutionState> operationExecutionStates) {
        this.operationExecutionStates = operationExecutionStates;
    }
}
