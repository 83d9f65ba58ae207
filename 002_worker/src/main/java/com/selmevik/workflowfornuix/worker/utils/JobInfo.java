/*
 * Serializable job name and start time, returned by getJobInProgress over RMI.
 */
package com.selmevik.workflowfornuix.worker.utils;

import java.io.Serializable;

import org.joda.time.DateTime;

public class JobInfo implements Serializable {
    public String jobName;
    public DateTime startDateTime;
}
