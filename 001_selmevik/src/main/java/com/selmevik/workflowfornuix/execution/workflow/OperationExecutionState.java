package com.selmevik.workflowfornuix.execution.workflow;

import com.selmevik.workflowfornuix.execution.operations.Operation;

import java.util.Set;

import org.joda.time.DateTimeZone;

/**
 * Operation execution state class.
 * 
 *
 */
public class OperationExecutionState {

  /** Operation. */
  private Operation operation;

  /** Execution state. */
  private ExecutionState executionState;

  /** Start date and time. */
  private Long startDateTime;

  /** Finished date and time. */
  private Long finishedDateTime;

  /** Non critical warnings. */
  private Set<String> warningsMessages;

  /** Error message. */
  private String errorMessage;
  
  /** Original state. */
  private String originalState;

  /**
   * For deserialization.
   */
  public OperationExecutionState() {
  }

  /**
   * Operation execution state.
   * 
   * @param operation Asociated operation.
   */
  public OperationExecutionState(final Operation operation) {
    this.operation = operation;
    // Copies the operation's state at construction time. Later changes to the operation's own
    // state field are not reflected here.
    this.executionState = operation.executionState;
    if (operation.startDateTime != null) {
      // withZone keeps the same instant, so the stored value is epoch milliseconds; one second
      // after the epoch is stored as 1000. A null time stays null.
      this.startDateTime = operation.startDateTime.withZone(DateTimeZone.UTC).getMillis();
    }
    if (operation.finishedDateTime != null) {
      this.finishedDateTime = operation.finishedDateTime.withZone(DateTimeZone.UTC).getMillis();
    }
    // Warnings, error and original state are taken from the operation's getters at construction
    // time.
    this.warningsMessages = operation.getWarningMessages();
    this.errorMessage = operation.getErrorMessage();
    this.originalState = operation.getOriginalState();
  }

  /**
   * Gets the operation.
   * 
   * @return Operation.
   */
  public Operation getOperation() {
    // Null for instances created by the no-argument constructor until setOperation is called.
    return operation;
  }

  /**
   * Sets the operation.
   * 
   * @param operation Operation.
   */
  public void setOperation(final Operation operation) {
    this.operation = operation;
  }

  /**
   * Gets the execution state.
   * 
   * @return Execution state.
   */
  public ExecutionState getExecutionState() {
    return executionState;
  }

  /**
   * Sets the execution state.
   * 
   * @param executionState Execution state.
   */
  public void setExecutionState(final ExecutionState executionState) {
    this.executionState = executionState;
  }

  /**
   * Gets the start time in UTC in ms.
   * 
   * @return Start time in UTC in ms.
   */
  public Long getStartDateTime() {
    return startDateTime;
  }

  /**
   * Sets the start time in UTC in ms.
   * 
   * @param startDateTime Start date and time in UTC in ms.
   */
  public void setStartDateTime(final Long startDateTime) {
    // The value is expected in UTC epoch milliseconds, matching what the constructor stores. Null
    // means the operation has not started.
    this.startDateTime = startDateTime;
  }

  /**
   * Gets the finished date and time in UTC in ms.
   * 
   * @return Finished date and time in UTC in ms.
   */
  public Long getFinishedDateTime() {
    return finishedDateTime;
  }

  /**
   * Sets the finished date and time in UTC in ms.
   * 
   * @param finishedDateTime Finished date and time in UTC in ms.
   */
  public void setFinishedDateTime(final Long finishedDateTime) {
    // The value uses UTC epoch milliseconds like the start time. Null means the operation has not
    // finished.
    this.finishedDateTime = finishedDateTime;
  }

  /**
   * Gets warnings messages.
   * 
   * @return Warnings messages.
   */
  public Set<String> getWarningsMessages() {
    return warningsMessages;
  }

  /**
   * Sets warnings messages.
   * 
   * @param warningsMessages Warnings messages.
   */
  public void setWarningsMessages(final Set<String> warningsMessages) {
    this.warningsMessages = warningsMessages;
  }

  /**
   * Gets the error message.
   * 
   * @return Error message.
   */
  public String getErrorMessage() {
    return errorMessage;
  }

  /**
   * Sets the error message.
   * 
   * @param errorMessage Error message.
   */
  public void setErrorMessage(final String errorMessage) {
    this.errorMessage = errorMessage;
  }

  /**
   * Gets the original state.
   * 
   * @return Original operation state.
   */
  public String getOriginalState() {
    return this.originalState;
  }
  
  /**
   * Sets the original operation state.
   * 
   * @param originalState Operation original state.
   */
  public void setOriginalState(final String originalState) {
    this.originalState = originalState;
  }
}
