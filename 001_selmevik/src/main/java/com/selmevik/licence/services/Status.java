package com.selmevik.licence.services;

import java.io.Serializable;

/**
 * Answer of the licence server to a tracked event or utilization record.
 */
public class Status implements Serializable {
}
