package com.selmevik.licence.services;

/**
 * List of products available with licence
 */
public enum Product
{
  /**
   * Passed to the licence session constructor to say which product is running.
   */
  WORKFLOW,
  SCHEDULER,
  ENGINE,
}
