package com.selmevik.workflowfornuix.execution.workflow;

import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Dynamic parameter abstract class.
 *
 */
public abstract class DynamicParameter extends Parameter {

  /** Logger. */
  @SuppressWarnings("unused")
  private static final transient Logger LOGGER = LogManager
      .getLogger(DynamicParameter.class);



  /**
   * New dynamic parameter.
   * 
   * @param name        Name.
   * @param description Description.
   */
  public DynamicParameter(final String name, final String description) {
    // Fields are assigned directly and no value is stored. Subclasses compute the value each time
    // getProtectedValue is called.
    this.name = name;
    this.description = description;
  }
  
  /**
   * Gets the protected/evaluated value.
   *
   * @return Protected/evaluated value.
   * @throws ParameterException Parameter exception.
   */
  @Override
  public abstract String getProtectedValue() throws ParameterException;
  

}
