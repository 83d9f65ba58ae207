/*
 * Sources for Nuix settings; toString is not overridden, so the names print.
 */
package com.selmevik.workflowfornuix.execution.options.configuration;

public enum NuixSettingsType {
  NUIX_DEFAULT,
  FROM_FILE,
  FROM_WORKFLOW;
}
