package com.selmevik.workflowfornuix.execution.workflow;

import com.selmevik.workflowfornuix.execution.operations.DataSetMetadata;

import java.util.Map;

import nuix.Item;

/**
 * Data set utils.
 *
 */
public class DataSetUtils {
	
	/**
	 * Returns data set where a file resides.
	 * @param dataSetsMetadata Data set metadata.
	 * @param item Item.
	 * 
	 * @return Data set where file resides or null if not found.
	 */
	public static DataSetMetadata getFileDataSet(Map<String, DataSetMetadata> dataSetsMetadata,
		Item item) {
		DataSetMetadata dataSetMetadata = null;
		// The lookup key is the item's "Data Set ID" evidence metadata. The result is null when
		// that entry is missing or when the ID is not a key of the map.
		Object dataSetId = item.getEvidenceMetadata().get("Data Set ID");
		
		if (dataSetId != null) {
			dataSetMetadata = dataSetsMetadata.get(dataSetId);
		}
		
		return dataSetMetadata;
	}
	
}
