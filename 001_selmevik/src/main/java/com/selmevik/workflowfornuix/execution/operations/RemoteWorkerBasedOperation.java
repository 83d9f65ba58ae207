package com.selmevik.workflowfornuix.execution.operations;

/***
 * Defines an operation that is able to make use of workflow brokers to launch
 * remote workers.
 */
public interface RemoteWorkerBasedOperation extends WorkerBasedOperation {
}
