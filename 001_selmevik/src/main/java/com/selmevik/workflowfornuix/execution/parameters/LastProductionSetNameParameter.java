package com.selmevik.workflowfornuix.execution.parameters;

import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

/**
 * Last production set name parameter.
 *
 */
public class LastProductionSetNameParameter extends LastProductionSetParameter {

  /**
   * Creates the last production set name parameter.
   * 
   * @param name             Name.
   * @param description      Description.
   * @param executionContext Execution context.
   */
  public LastProductionSetNameParameter(final String name,
      final String description, final ExecutionContext executionContext) {
    super(name, description, executionContext);
  }
  
  /**
   * Returns the name of the set chosen by getLastProductionSet. Any failure there reaches the
   * caller as a ParameterNotDefinedException.
   */
  @Override
  public String getProtectedValue() throws ParameterException {
    return getLastProductionSet().getName();
  }

}
