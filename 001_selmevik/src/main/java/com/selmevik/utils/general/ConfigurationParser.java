/*
 * Reads application settings from the current user's java.util.prefs tree and turns them into
 * plain maps of named values. Settings come from the wizard node, its text-index node and every
 * child node whose name looks like a dotted version number, in that order, so later nodes
 * overwrite earlier values in the shared result map. Raw dash-separated keys become camel-case
 * names through settingKeyToName, and string values are typed as Boolean, Long, String array or
 * String. Separate entry points build parallel-processing settings, per-MIME-type settings,
 * legal-export product settings and a default metadata profile name.
 */
package com.selmevik.utils.general;

import com.selmevik.workflowfornuix.nuix.Version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ConfigurationParser {
	
	private static final Logger LOGGER = LogManager.getLogger(ConfigurationParser.class);

	/**
	 * Renames applied after dash-to-camel-case conversion, for names whose converted form differs
	 * from the name the result maps must carry.
	 */
	Map<String, String> propertyNamesDictionary = new HashMap<String, String>();
	/**
	 * Maps stored naming-strategy type names to the lowercase identifiers placed in export
	 * properties; shared by getNamingStrategyFromType and getExportProductProperties.
	 */
	Map<String, String> namingStrategyDictionary;

	public ConfigurationParser() {
		propertyNamesDictionary.put("maxBinarySize", "maxStoredBinarySize");
		propertyNamesDictionary.put("stemmingEnabled", "stemming");
		propertyNamesDictionary.put("stopWordsEnabled", "stopWords");
		propertyNamesDictionary.put("calculateSsDeepFuzzyHash", "calculateSSDeepFuzzyHash");
		propertyNamesDictionary.put("faceDetection", "detectFaces");
		propertyNamesDictionary.put("addBccToEmailDigest", "addBccToEmailDigests");
		propertyNamesDictionary.put("addCommunicationDateToEmailDigest", "addCommunicationDateToEmailDigests");
		
		namingStrategyDictionary = new HashMap<>();
		namingStrategyDictionary.put("DocumentId", "document_id");
		namingStrategyDictionary.put("DocumentIdWithPage", "document_id_with_page");
		namingStrategyDictionary.put("PageOnly", "page_only");
		namingStrategyDictionary.put("FullFile", "full");
		namingStrategyDictionary.put("FullFileWithPeriods", "full_with_periods");
		namingStrategyDictionary.put("Item", "item_name");
		namingStrategyDictionary.put("ItemWithPath", "item_name_with_path");
		namingStrategyDictionary.put("GUID", "guid");
		namingStrategyDictionary.put("MD5", "md5");
	}

	/**
	 * Reuses getLongValue as the test, so any value that parses there, size suffixes included,
	 * counts as a long; a value such as "1.5 GB" fails and returns false.
	 */
	boolean isValueLong(String value) {
		try {
			getLongValue(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	/**
	 * Only the first matching suffix among " GB", " MB" and " KB" is stripped, with decimal
	 * multiples; for example "512 MB" becomes 512 * 1000000 = 512000000. Without a suffix the
	 * value is parsed as is, so "2048" gives 2048. A non-numeric remainder throws
	 * NumberFormatException.
	 */
	long getLongValue(String value) {
		int multiplier = 1;
		if (value.contains(" GB")) {
			value = value.replace(" GB", "");
			multiplier = 1000 * 1000 * 1000;
		} else if (value.contains(" MB")) {
			value = value.replace(" MB", "");
			multiplier = 1000 * 1000;
		} else if (value.contains(" KB")) {
			value = value.replace(" KB", "");
			multiplier = 1000;
		}
		return Long.parseLong(value) * multiplier;
	}
	
	/**
	 * Each dash is dropped and the next character upper-cased, so "worker-count" gives
	 * "workerCount" and "max-binary-size" gives "maxBinarySize", which the dictionary then renames
	 * to "maxStoredBinarySize". A trailing dash sets the flag with no following character and is
	 * simply lost.
	 */
	String settingKeyToName(String key) {
		String name = "";
		boolean upperCase = false;
		for (char c : key.toCharArray()) {
			if (c == '-') {
				upperCase = true;
			} else {
				if (upperCase) {
					name += ("" + c).toUpperCase();
					upperCase = false;
				} else {
					name += c;
				}
			}
		}
		if (propertyNamesDictionary.containsKey(name)) {
			name = propertyNamesDictionary.get(name);
		}
		return name;
	}

	/**
	 * Unknown types fall back to "document_id" here, unlike getExportProductProperties, which
	 * falls back to "guid".
	 */
	public String getNamingStrategyFromType(String namingType) {
		if (namingStrategyDictionary.containsKey(namingType)) {
			return namingStrategyDictionary.get(namingType);
		} else {
			return "document_id";
		}
	}
	
	public Map<String, Object> getParallelProcessingLegalExportSettings() {
		String settingsNode = "com/nuix/investigator/export/legal/parallelProcessingSettings64";
		return getParallelProcessingSettingsFromNodePath(settingsNode);
	}
	
	public Map<String, Object> getParallelProcessingSettings() {
		String settingsNode = "com/nuix/investigator/wizard/parallelProcessingSettings64";
		return getParallelProcessingSettingsFromNodePath(settingsNode);
	}

	/**
	 * Preferences.node creates a missing node, so an absent path yields an empty map rather than
	 * an error. Each entry is added only when the stored value is positive, non-empty or not the
	 * null sentinel, so callers can treat a missing key as unset. Numeric keys holding non-numeric
	 * text surface as NumberFormatException to the caller.
	 */
	Map<String, Object> getParallelProcessingSettingsFromNodePath(String settingsNodePath) {
		LOGGER.info("Extracting parallel processing settings from node " + settingsNodePath);

		Map<String, Object> parallelProcessingSettings = new HashMap<>();
		Preferences parallelProcessingSettingsNode = Preferences.userRoot().node(settingsNodePath);
		int workerCount = Integer.parseInt(parallelProcessingSettingsNode.get("worker-count", "0"));
		if (workerCount > 0) {
			parallelProcessingSettings.put("workerCount", workerCount);
		}

		long workerMemory = Long.parseLong(parallelProcessingSettingsNode.get("worker-memory", "0"));
		if (workerMemory > 0) {
			parallelProcessingSettings.put("workerMemory", workerMemory);
		}

		// The worker temp directory counts only when the user-defined flag is exactly "true";
		// otherwise a stored path is ignored.
		String userDefinedTempDirectory = parallelProcessingSettingsNode.get("user-defined-temp-directory", "");
		if (userDefinedTempDirectory.length() > 0 && userDefinedTempDirectory.equals("true")) {
			String workerTemp = parallelProcessingSettingsNode.get("worker-temp-directory", "");
			if (workerTemp.length() > 0) {
				parallelProcessingSettings.put("workerTemp", workerTemp);
			}
		}

		String embedBroker = parallelProcessingSettingsNode.get("embed-broker", "");
		if (embedBroker.length() > 0) {
			// Stored as a Boolean that is true only for the exact text "true"; any other non-empty
			// text gives false.
			parallelProcessingSettings.put("embedBroker", embedBroker.equals("true"));
		}

		String runLocalWorkers = parallelProcessingSettingsNode.get("run-local-workers", "");
		if (runLocalWorkers.length() > 0) {
			parallelProcessingSettings.put("runLocalWorkers", runLocalWorkers.equals("true"));
		}

		long brokerMemory = Long.parseLong(parallelProcessingSettingsNode.get("broker-memory", "0"));
		if (brokerMemory > 0) {
			parallelProcessingSettings.put("brokerMemory", brokerMemory);
		}

		// The literal "NUIX-NULL-VALUE" is the stored marker for an unset address, so the default
		// is set to it to treat a missing key and the marker alike.
		String workerBrokerAddress = parallelProcessingSettingsNode.get("worker-broker-address", "NUIX-NULL-VALUE");
		if (!workerBrokerAddress.equals("NUIX-NULL-VALUE")) {
			parallelProcessingSettings.put("workerBrokerAddress", workerBrokerAddress);
		}

		for (String key : parallelProcessingSettings.keySet()) {
			Object settingValue = parallelProcessingSettings.get(key);
			String settingType;
			if (settingValue != null) {
				settingType = settingValue.getClass().toString();
			} else {
				settingType = "n/a";
			}
			LOGGER.debug("# Setting: " + key + "\tValue: " + settingValue + "\tType: " + settingType);
		}

		return parallelProcessingSettings;
	}
	
	/**
	 * The general mime-type-settings node is read first and each version node after it, all
	 * merging into one map, so a version node's value for the same MIME type and setting wins.
	 * Errors while listing versions are logged and the partial map is returned.
	 */
	public Map<String, Map<String, Object>> getMimeTypeSettings() {
		Map<String, Map<String, Object>> mimeTypeProperties = new HashMap<>();
		getMimeTypePropertiesFromNode("com/nuix/investigator/wizard/mime-type-settings", mimeTypeProperties); 
		try {
		for (String configuratioNodeName : getWizardNuixVersions()) {
			getMimeTypePropertiesFromNode("com/nuix/investigator/wizard/" + configuratioNodeName + "/mime-type-settings", mimeTypeProperties); 
		}
		} catch (Exception e) {
			LOGGER.error(e);
		}
		return mimeTypeProperties;
		
	}
	
	/*
	 * Mime type names in LCP may encode a dash character like this : application/#-45 ( - )
	 */
	String decodeMimeTypeName(String mimeTypeName) {
		// Kept only to decide whether to log the decoding.
		String originalMimeTypeName = mimeTypeName;
		String tempDashEncoding = "__SELMEVIK_DASH__";
		
		// Encoded dashes are parked in a placeholder before every remaining literal dash is
		// deleted, then restored; without that order they would be deleted too. For example
		// "application/vnd#-46ms#-45excel" becomes "application/vnd.ms-excel".
		String decodedMimeTypeName = mimeTypeName.replace("#-45", tempDashEncoding)
				.replace("#-46", ".")
				.replace("#-32", " ")
				.replace("#-47", "/")
				.replace("#-35", "#")
				.replace("-", "")
				.replace(tempDashEncoding, "-");
				
		if (!originalMimeTypeName.equals(decodedMimeTypeName)) {
			LOGGER.debug("Decoded " + originalMimeTypeName + " to " + decodedMimeTypeName);
		}
		
		return decodedMimeTypeName;
	}
	/*
	 * MimeType settings are grouped by Nuix versions. This method returns a list of Nuix versions
	 * whose settings will be parsed
	 */
	List<String> getWizardNuixVersions() {
		LOGGER.info("Searching for Nuix configuration file wizard versions");
		List<String> results = new ArrayList<>();
		Preferences wizardNode = Preferences.userRoot().node("com/nuix/investigator/wizard");
		try {
			// With matches() the whole child name must be one digit followed by zero or more
			// dot-and-digits groups, so "9.1" and "8" match while "mime-type-settings" and
			// "textIndexSettings" do not.
			Pattern nuixVersionPattern = Pattern.compile("^\\d(\\.\\d+)*");
			// Results follow the order childrenNames returns, which decides which version node
			// overrides another in the callers.
			for (String childName : wizardNode.childrenNames()) {
				LOGGER.info("Testing node " + childName);
				Matcher matcher = nuixVersionPattern.matcher(childName);
				if (matcher.matches()) {
					LOGGER.info("Detected Nuix version " + childName);
					results.add(childName);
				}
			}
		} catch (BackingStoreException e) {
			LOGGER.error("Error while listing Nuix versions.", e);
		}
		return results;
	}
	
	/**
	 * Fills the caller's map in place: each child node is one encoded MIME type, and its keys
	 * become properties merged into any map already stored for that decoded type by an earlier
	 * node.
	 */
	void getMimeTypePropertiesFromNode(String settingsNodePath, Map<String, Map<String, Object>> mimeTypeProperties) {
		LOGGER.info("Extracting MimeType settings from node " + settingsNodePath);

		
		Preferences mimeSettingsNode = Preferences.userRoot().node(settingsNodePath);
		try {
			for (String childName : mimeSettingsNode.childrenNames()) {
				Preferences settingsNode = Preferences.userRoot().node(settingsNodePath + "/" + childName);
				String mimeType = decodeMimeTypeName(childName);
				if (!mimeTypeProperties.containsKey(mimeType)) {
					mimeTypeProperties.put(mimeType, new HashMap<String, Object>());
					LOGGER.debug("# Properties for mime type " + mimeType + " observed for first time");
				} else {
					LOGGER.debug("# Properties for mime type " + mimeType + " were previously defined");
				}
				Map<String, Object> properties = mimeTypeProperties.get(mimeType);
				for (String key : settingsNode.keys()) {
					String settingValue = settingsNode.get(key, "");
					String settingName = settingKeyToName(key);

					// Only literal "true"/"false" and the textProcessingMode values are kept;
					// every other value is logged and skipped, so numbers are never typed here.
					if (settingValue.equals("true")) {
						properties.put(settingName, true);
						LOGGER.debug("## " + settingName + ": true");
					} else if (settingValue.equals("false")) {
						properties.put(settingName, false);
						LOGGER.debug("## " + settingName + ": false");
					} else if (settingName.equals("textProcessingMode")) {
						// Each mode sets one flag and removes the other, so processText and
						// textStrip never remain together even when an earlier node set the
						// opposite mode for the same MIME type.
						if (settingValue.equals("process_text")) {
							properties.put("processText", true);
							properties.remove("textStrip");
							LOGGER.debug("## processText: true");
						} else if (settingValue.equals("strip_text")) {
							properties.remove("processText");
							properties.put("textStrip", true);
							LOGGER.debug("## textStrip: true");
						} else if (settingValue.equals("skip_text")) {
							properties.put("processText",false);
							properties.remove("textStrip");
							LOGGER.debug("## processText: false");
						} else {
							LOGGER.warn("## Unexpected " + settingName + " value " + settingValue + ", skipping");
						}
					} else {
						LOGGER.warn(
								"## Unexpected setting name/value " + settingName + "/" + settingValue + ", skipping");
					}
				}
			}

		} catch (BackingStoreException e) {
			LOGGER.error("Error while listing properties.", e);
		}
	}
	
	
	/**
	 * Keys are prefixed with the product name, so productName "native" reads
	 * "nativeFileNameSuffix", "nativeSubFolder" (default "NATIVE") and "nativeFileNamingStrategy"
	 * (default "DocumentId", mapped to "document_id"). Every call returns suffix, path and naming;
	 * the mail options are added only for "native".
	 */
	public Map<String, Object> getExportProductProperties(String legalExportType, String productName) {
		Map<String, Object> properties = new HashMap<String, Object>();
		
		String nodePath = "com/nuix/investigator/export/legal/" + legalExportType;
		LOGGER.info("Extracting " + productName +" legal export settings from node " + nodePath);
		Preferences node = Preferences.userRoot().node(nodePath);

		String suffix = node.get(productName + "FileNameSuffix", "");
		properties.put("suffix", suffix);
		LOGGER.debug("# suffix: " + suffix);
		
		String subFolder = node.get(productName + "SubFolder", productName.toUpperCase());
		properties.put("path", subFolder);
		LOGGER.debug("# path: " + subFolder);
		
		String namingStrategy = node.get(productName + "FileNamingStrategy", "DocumentId");
		if (namingStrategyDictionary.containsKey(namingStrategy)) {
			namingStrategy = namingStrategyDictionary.get(namingStrategy);
		} else {
			LOGGER.warn("Unsupported naming strategy " + namingStrategy + ", defaulting to guid");
			namingStrategy = "guid";
		}
		properties.put("naming", namingStrategy);
		LOGGER.debug("# naming: " + namingStrategy);
		
		if (productName.equals("native")) {
			String mailFormat = node.get("mailFormat", "NATIVE");
			properties.put("mailFormat", mailFormat.toLowerCase());
			LOGGER.debug("# mailFormat: " + mailFormat.toLowerCase());
			
			String separateEmailAttachments = node.get("separateEmailAttachments", "false");
			String includeAttachments;
			// The stored flag is inverted and kept as the text "true" or "false", not a Boolean:
			// separate attachments mean they are not included.
			if (separateEmailAttachments.equals("true")) {
				includeAttachments = "false";
			} else {
				includeAttachments = "true";
			}
			properties.put("includeAttachments", includeAttachments);
			LOGGER.debug("# includeAttachments: " + includeAttachments);
		}
		return properties;
	}

	/**
	 * Each stored key is optional and copied under a different output name, for example docIdPage
	 * becomes useDocumentId. Boolean.valueOf gives true only for a case-insensitive "true" and
	 * false for any other text, so values never throw during conversion.
	 */
	public Map<String, Object> getRingtailExportSettings(){
		Map<String, Object> properties = new HashMap<String,Object>();
		String ringtailNodePath = "com/nuix/investigator/export/legal/Ringtail";
		LOGGER.info("Extracting Ringtail-specific legal export settings from node " + ringtailNodePath);
		Preferences ringtailNode = Preferences.userRoot().node(ringtailNodePath);
		try {
			// This loop only logs the stored key names; the result is built from the fixed keys
			// below.
			for (String key : ringtailNode.keys()) {
				LOGGER.debug("# Ringtail key: " + key);
			}
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
		Object value;
		value = ringtailNode.get("targetVersion", null);
		if (value != null) {
			properties.put("version", value);
		}
		
		value = ringtailNode.get("inheritDatesEnabled", null);
		if (value != null) {
			try {
				properties.put("inheritDates", Boolean.valueOf(value.toString()));
			} catch (Exception e) {
				LOGGER.warn("Cannot convert property inheritDates value " + value);
			}
		}
		
		value = ringtailNode.get("directParent", null);
		if (value != null) {
			try {
				properties.put("directParent", Boolean.valueOf(value.toString()));
			} catch (Exception e) {
				LOGGER.warn("Cannot convert property directParent value " + value);
			}
		}
		
		value = ringtailNode.get("docIdPage", null);
		if (value != null) {
			try {
				properties.put("useDocumentId", Boolean.valueOf(value.toString()));
			} catch (Exception e) {
				LOGGER.warn("Cannot convert property docIdPage value " + value);
			}
		}
		
		value  = ringtailNode.get("useNativePageCount", null);
		if (value != null) {
			try {
				properties.put("nativePageCount", Boolean.valueOf(value.toString()));
			} catch (Exception e) {
				LOGGER.warn("Cannot convert property useNativePageCount value " + value);
			}
		}
		
		return properties;
	}

	/**
	 * Legal export types are scanned in childrenNames order and the first non-empty
	 * metadataProfileName found is returned; null means no type has one or listing failed.
	 */
	public String getDefaultMetadataProfileName() {
		String legalNodePath = "com/nuix/investigator/export/legal";
		Preferences legalNode = Preferences.userRoot().node(legalNodePath);

		try {
			for (String legalTypeName : legalNode.childrenNames()) {
				Preferences legalTypeNode = Preferences.userRoot().node(legalNodePath + "/" + legalTypeName);
				String metadataProfileName = legalTypeNode.get("metadataProfileName", null);
				if (metadataProfileName != null && metadataProfileName.length() > 0) {
					return metadataProfileName;
				}
			}
		} catch (BackingStoreException e) {
			LOGGER.error(e);
		}
		LOGGER.debug("Could not retrieve default legal export metadata profile ");
		return null;
	}

	/*
	 * Extract configuration settings from LCP
	 */
	public Map<String, Object> getProperties(Version nuixVersion) {
		Map<String, Object> properties = new HashMap<>();
		// Order matters: the general wizard node, then text-index settings, then each version
		// node, all writing to one map, so a value read later replaces an earlier one with the
		// same name.
		getPropertiesFromNode("com/nuix/investigator/wizard", properties);
		getPropertiesFromNode("com/nuix/investigator/wizard/textIndexSettings", properties);
		try {
		for (String configuratioNodeName : getWizardNuixVersions()) {
			getPropertiesFromNode("com/nuix/investigator/wizard/" + configuratioNodeName, properties); 
		}
		} catch (Exception e) {
			LOGGER.error(e);
		}

		return properties;
	}

	/**
	 * Value types are decided by the order of checks below: the null marker, the special
	 * calculateProcessingSize key, booleans, longs, comma lists, the language code and finally
	 * trimmed strings. A value that could fit two checks takes the first, so "1,2" fails the long
	 * parse and becomes an array, and "true" is a Boolean even for a string setting.
	 */
	private void getPropertiesFromNode(String settingsNodePath, Map<String, Object> properties) {
		LOGGER.info("Extracting general settings from node " + settingsNodePath);
		
		Preferences settingsNode = Preferences.userRoot().node(settingsNodePath);
		try {
			for (String key : settingsNode.keys()) {
				String settingValue = settingsNode.get(key, "");
				String settingName = settingKeyToName(key);
				LOGGER.debug("# Converted key " + key + " to name " + settingName);

				/* Specific settings */
				if (settingValue.equals("NUIX-NULL-VALUE")) {
					LOGGER.debug("## " + settingName + " is " + settingValue + ", skipping");
				} else if (settingName.equals("calculateProcessingSize")) {
					/* Mapped to a reportProcessingStatus string rather than a Boolean */
					if (settingValue.equals("true")) {
						properties.put("reportProcessingStatus", "physical_files");
						LOGGER.debug("## reportProcessingStatus is String (custom): physical_files");
					} else {
						properties.put("reportProcessingStatus", "none");
						LOGGER.debug("## reportProcessingStatus is String (custom): none");
					}
					
				
				/* Regular settings */
				} else if (settingValue.equals("true")) {
					properties.put(settingName, true);
					LOGGER.debug(settingName + " is Boolean: true");
				} else if (settingValue.equals("false")) {
					properties.put(settingName, false);
					LOGGER.debug("## " + settingName + " is Boolean: false");
				} else if (isValueLong(settingValue)) {
					long longValue = getLongValue(settingValue);
					properties.put(settingName, longValue);
					LOGGER.debug("## " + settingName + " is Long: " + settingValue + " parsed as " + longValue);
				} else if (settingValue.contains(",")) {
					// The array is a String[] from a plain split, with no trimming, so "a, b"
					// yields "a" and " b".
					properties.put(settingName, settingValue.split(","));
					LOGGER.debug("## " + settingName + " is Array");
				} else if (settingName.equals("analysisLanguage")) {
					// Keeps the first two characters lower-cased, so "English" becomes "en".
					settingValue = settingValue.substring(0,2).toLowerCase();
					properties.put(settingName, settingValue);
					LOGGER.debug("## " + settingName + " is String (2 lowercase): " + settingValue);
				} else {
					// Blank or whitespace-only values are dropped, so an earlier node's value for
					// the same name survives.
					settingValue = settingValue.trim();
					if (settingValue.length() > 0) {
						properties.put(settingName, settingValue);
						LOGGER.debug("## " + settingName + " is String (default, length:" + settingValue.length() + "): " + settingValue + "");
					} else {
						LOGGER.debug("## " + settingName + " is String (blank), skipping");
					}
				}
			}
		} catch (BackingStoreException e) {
			LOGGER.error("Error while listing properties.", e);
		}
	}

}
