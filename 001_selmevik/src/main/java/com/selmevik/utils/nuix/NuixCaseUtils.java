package com.selmevik.utils.nuix;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.NodeList;

public class NuixCaseUtils {

	private static final Logger LOGGER = LogManager.getLogger(NuixCaseUtils.class);

	/**
	 * Reads the engine version the case was last saved with from the case's "case.fbi2" file: the
	 * first "version" attribute in it. Null if the file is missing, unreadable or has none.
	 */
	public static String getNuixCaseVersion(String caseLocation) {
		File caseFile = new File(caseLocation, "case.fbi2");
		try {
			NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(caseFile).getElementsByTagName("*");
			for (int i = 0; i < elements.getLength(); i++) {
				String version = ((org.w3c.dom.Element) elements.item(i)).getAttribute("version");
				if (!version.isEmpty()) {
					return version;
				}
			}
		} catch (Exception e) {
			LOGGER.warn("Cannot read case version from " + caseFile.getAbsolutePath(), e);
		}
		return null;
	}
}
