/*
 * Count conditions for email filtering; there is no toString override, so the constants print as
 * their names.
 */
package com.selmevik.workflowfornuix.execution.options.filteremails;

public enum CountType {
  ANY,
  ALL,
  AT_LEAST,
  AT_MOST,
  NONE;
}
