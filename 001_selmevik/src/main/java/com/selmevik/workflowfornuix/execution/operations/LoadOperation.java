/*
 * Declares LoadOperation with no fields or methods, so it holds no state or behaviour.
 */
package com.selmevik.workflowfornuix.execution.operations;

public class LoadOperation {
}
