package com.selmevik.workflowfornuix.execution.operations;

import java.util.List;
import java.util.Map;

/**
 * Metadata of one data set: its name, the folder holding its files, the metadata column names, and
 * per file name the row of metadata values and the upload hashes keyed by algorithm.
 */
public class DataSetMetadata {
	private final String name;
	private final String basePath;
	private final List<String> metadataFieldNames;
	private final Map<String, List<String>> filesMetadata;
	private final Map<String, Map<String, String>> filesHashes;

	public DataSetMetadata(String name, String basePath, List<String> metadataFieldNames,
			Map<String, List<String>> filesMetadata, Map<String, Map<String, String>> filesHashes) {
		this.name = name;
		this.basePath = basePath;
		this.metadataFieldNames = metadataFieldNames;
		this.filesMetadata = filesMetadata;
		this.filesHashes = filesHashes;
	}

	public String getName() {
		return name;
	}

	public String getBasePath() {
		return basePath;
	}

	public List<String> getMetadataFieldNames() {
		return metadataFieldNames;
	}

	public Map<String, List<String>> getFilesMetadata() {
		return filesMetadata;
	}

	public Map<String, Map<String, String>> getFilesHashes() {
		return filesHashes;
	}
}
