package com.selmevik.licence.services;

/**
 * Licence package types
 */
public enum Type
{
  /**
   * Request kinds over one session, from start through metrics and pings to end.
   */
  SESSION_START,        // start new session request
  SESSION_METRICS,      // send utilization metrics for session
  SESSION_END,          // end session request
  SESSION_PING,         // session ping request
}
