/*
 * Lets an operation receive a string-keyed map of data set metadata.
 */
package com.selmevik.workflowfornuix.execution.operations;

import java.util.Map;

public interface DataSetOperation {
    void setDataSetsMetadata(Map<String, DataSetMetadata> dataSetsMetadata);
}
