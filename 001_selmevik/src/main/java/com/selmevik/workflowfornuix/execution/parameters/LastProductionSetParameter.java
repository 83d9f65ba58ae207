/*
 * Finds the most recently created production set in the open case, for subclasses that expose one
 * of its values as a parameter. getLastProductionSet walks the case's production sets in reverse
 * list order and compares their creation instants from ProductionSetUtils. It keeps the latest one
 * and records whether another set shares that instant. On such a tie it prefers a set whose name
 * equals the value of the {selmevik_add_to_production_set} parameter, if one exists. Failures
 * surface as ParameterNotDefinedException.
 */
package com.selmevik.workflowfornuix.execution.parameters;

import com.google.common.collect.Lists;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.nuix.ProductionSetUtils;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterNotDefinedException;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.io.IOException;
import java.util.List;

import nuix.ProductionSet;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.Instant;

/**
 * Last production set parameter super-class.
 *
 */
public abstract class LastProductionSetParameter extends LastBatchLoadParameter {

	/** Logger. */
	private static final transient Logger LOGGER = LogManager.getLogger(LastProductionSetParameter.class);
	
  /** Internationalization utils. */
  private InternationalizationUtils iu = InternationalizationUtils
      .getInstance("WorkflowText");

  /**
   * Creates the last production set parameter.
   * 
   * @param name             Name.
   * @param description      Description.
   * @param executionContext Execution context.
   */
  public LastProductionSetParameter(final String name,
      final String description, final ExecutionContext executionContext) {
    super(name, description, executionContext);
  }

  /**
   * Gets the last production set.
   * 
   * @return Last production set.
   * @throws ParameterNotDefinedException 
   */
  public ProductionSet getLastProductionSet()
      throws ParameterNotDefinedException {
    
    // This check sits outside the try block, so its NoCase message reaches the caller unchanged.
    if (executionContext.nuixCase == null) {
    	throw new ParameterNotDefinedException(
                  iu.getFormattedString("Parameters.Log.NoCase", getName()));
    }
    
    // Set when a set shares the current latest instant and cleared when a strictly later set
    // replaces it, so it ends true only for a tie with the final winner.
    boolean multipleProductionSetsWithSameDate = false;
    
    try {
      ProductionSet lastProductionSet = null;
      Instant lastProductionSetCreated = null;
      List<ProductionSet> caseProductionSets = executionContext.nuixCase.getProductionSets();
      // Only strictly later instants replace the current pick, so among equal instants the set
      // that comes last in the case's own list wins.
      caseProductionSets = Lists.reverse(caseProductionSets);
      for (ProductionSet productionSet : caseProductionSets) {
        Instant productionSetCreated = ProductionSetUtils.getProductionSetCreation(productionSet);
        if (lastProductionSet != null && lastProductionSetCreated != null && productionSetCreated.equals(lastProductionSetCreated)) {
        	LOGGER.warn("Production sets \"" + productionSet.getName() + "\" and \"" + lastProductionSet.getName() + "\" have the same creation: " + productionSetCreated);
        	multipleProductionSetsWithSameDate = true;
        }
        // A null creation instant on the current pick lets the next set replace it
        // unconditionally.
        if (lastProductionSet == null 
            || lastProductionSetCreated == null
            || productionSetCreated.isAfter(lastProductionSetCreated)) {
          lastProductionSet = productionSet;
          lastProductionSetCreated = productionSetCreated;
          multipleProductionSetsWithSameDate = false;
        } 
      }
      if (multipleProductionSetsWithSameDate) {
      	// use Add to production set parameter if defined
      	String parametrName = "{selmevik_add_to_production_set}";
      	String addToProdSetName = executionContext.evalParameters(parametrName, null);
      	// An unchanged result is treated as the parameter being undefined, and the tie-break is
      	// skipped.
      	if (!addToProdSetName.equals(parametrName)) {
      		// If no set has that name, control falls through and the timestamp winner is returned.
      		for (ProductionSet caseProductionSet : executionContext.nuixCase.getProductionSets()) {
            if (caseProductionSet.getName().equals(addToProdSetName)) {
              return caseProductionSet;  					
            }
          }
      	}
      }
      if (lastProductionSet != null) {
        return lastProductionSet; 
      } else {
        throw new ParameterNotDefinedException(
            iu.getFormattedString("Parameters.Log.NoProductionSets", getName()));
      }
    } catch (IOException | ParameterException e) {
      // ParameterNotDefinedException passes through as is, while IOException or any other
      // ParameterException becomes one carrying the NoRootItems message.
      throw e instanceof ParameterNotDefinedException ? (ParameterNotDefinedException) e : new ParameterNotDefinedException(
          iu.getFormattedString("Parameters.Log.NoRootItems", getName()));
    }
  }

}
