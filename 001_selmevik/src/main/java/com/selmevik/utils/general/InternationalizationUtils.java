/*
 * Gives localized strings from one resource bundle per base name. Instances are shared in a static
 * map and are created lazily while holding a lock on that map. The constructor loads
 * "internationalization/<baseName>", first for the JVM default locale and then for Locale.US, and
 * records the locale it tried in the locale field. When a key is missing, lookups return the key
 * text itself and log it once. The formatting methods fetch a pattern through getString and apply
 * MessageFormat; the numeral variants choose the key by count and pass the count as argument {0}.
 */
package com.selmevik.utils.general;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class InternationalizationUtils {
	
	private static final transient Logger LOGGER = LogManager.getLogger(InternationalizationUtils.class);
	
	ResourceBundle resourceBundle;
	Locale locale;
	Map<String, String> languagesCountriesLocales;
	public Locale getLocale() {
		return locale;
	}
	
	// Return name like "en_US"
	public String getLocalName() {
		return locale.getLanguage() + "_" + locale.getCountry();
	}
	
	public static InternationalizationUtils getInstance(String baseName) {
		// Holding the map's lock across both lookup and insert means two threads asking for the
		// same base name cannot each build and load a bundle.
		synchronized(instances) {
			InternationalizationUtils instance = instances.get(baseName);
			if (instance == null) {
				instance = new InternationalizationUtils(baseName);
				instances.put(baseName, instance);
			}
			return instance;
		}
	}
	
	public static Map<String, InternationalizationUtils> getInstances() {
		return instances;
	}
	
	private static Map<String, InternationalizationUtils> instances = new HashMap<String, InternationalizationUtils>();
	private Set<String> keysMissingFromBundle;
	
	public Set<String> getKeysMissingFromBundle() {
		return keysMissingFromBundle;
	}
	
	private InternationalizationUtils(String baseName) {
		languagesCountriesLocales = new HashMap<String, String>();
		
		languagesCountriesLocales.put("ar", "AE");
		languagesCountriesLocales.put("da", "DK");
		languagesCountriesLocales.put("de", "DE");
		languagesCountriesLocales.put("en", "US");
		languagesCountriesLocales.put("es", "419");
		languagesCountriesLocales.put("fr", "CA");
		languagesCountriesLocales.put("he", "IL");
		languagesCountriesLocales.put("ja", "JP");
		languagesCountriesLocales.put("ko", "KR");
		languagesCountriesLocales.put("nl", "NL");
		languagesCountriesLocales.put("pt", "BR");
		languagesCountriesLocales.put("zh", "CN");
		resourceBundle = getBundle("internationalization/" + baseName);
		// A synchronized set, because one shared instance may be read from several threads at
		// once.
		keysMissingFromBundle = Collections.synchronizedSet(new HashSet<String>());
	}
	
	public String getString(String key)
	{
		try {
			return resourceBundle.getString(key);
		} catch (MissingResourceException e) {
			// Missing keys are returned as-is; each one is logged only once
			boolean newElement = keysMissingFromBundle.add(key);
			if (newElement)
			{
				// The exception is thrown and caught only so that the warning carries a stack
				// trace showing where the lookup came from.
				try {
					throw new IllegalArgumentException("Cannot find key " + key + " in locale " + locale);
				} catch (IllegalArgumentException ex) {
					LOGGER.warn("Missing key", ex);
				}
			}
			return key;
		}
	}
	
	/**
	 * For example, getNumeralString("files", 5) reads key "files2". Negative counts also take the
	 * "2" form.
	 */
	public String getNumeralString(String key, long numeral)
	{
		// Key suffix selects the zero, one or many form
		if (numeral == 0)
		{
			return getFormattedString(key + "0", numeral);
		}
		else if (numeral == 1)
		{
			return getFormattedString(key + "1", numeral);
		}
		else
		{
			return getFormattedString(key + "2", numeral);
		}
	}
	
	public String getNumeralFormattedString(String key, long numeral, Object value)
	{
		MessageFormat messageFormat = new MessageFormat("");
		messageFormat.applyPattern(getNumeralString(key, numeral));
		// The pattern sees the count as {0} and value as {1}.
		return messageFormat.format(new Object[] {numeral, value});
	}

	/**
	 * The count is {0}, and the values follow in order from {1}.
	 */
	public String getNumeralFormattedString(String key, long numeral, Object... values)
	{
		MessageFormat messageFormat = new MessageFormat("");
		List<Object> valuesList = new ArrayList<Object>();
		valuesList.add(numeral);
		valuesList.addAll(Arrays.asList(values));
		messageFormat.applyPattern(getNumeralString(key, numeral));
		return messageFormat.format(valuesList.toArray());
	}
	
	public String getFormattedString(String key, Object value)
	{
		// The explicit array makes this call reach the varargs overload. A bare value would pick
		// this method again and recurse, and an Object[] value is kept as a single argument.
		return getFormattedString(key, new Object[] {value});
	}

	public String getFormattedString(String key, Object... values)
	{
		MessageFormat messageFormat = new MessageFormat("");
		// applyPattern throws IllegalArgumentException on a malformed pattern, and single quotes
		// in bundle text must be doubled to show up literally.
		messageFormat.applyPattern(getString(key));
		return messageFormat.format(values);
	}
	
	private boolean isResourceBundleValid(ResourceBundle testResourceBundle) {
		// ResourceBundle.getLocale reports the locale of the bundle actually found. A base file
		// with no locale suffix reports the root locale, whose language is empty, so it fails this
		// test.
		return 	testResourceBundle != null &&
				testResourceBundle.getLocale() != null &&
				testResourceBundle.getLocale().getLanguage() != null &&
				testResourceBundle.getLocale().getLanguage().length() > 0;
	}
	
	private ResourceBundle getBundle(String baseName) {
		
		// Attempt to get the bundle for the current locale
		locale = Locale.getDefault();
		ResourceBundle testResourceBundle;
		
		try {
			LOGGER.info("Attempting to get Resource Bundle " + baseName + " for " + locale);
			// This throws MissingResourceException when no file matches. The catch below then
			// falls through to the US attempt.
			testResourceBundle = ResourceBundle.getBundle(baseName, locale);
			if (isResourceBundleValid(testResourceBundle)) {
				LOGGER.info("Matched Resource Bundle");
				return testResourceBundle;
			}
		} catch (Exception e) {
			// For example, a default of fr_FR with only the base file present yields the root
			// bundle. That fails validation and also falls through to US.
			LOGGER.error("Cannot get Resource Bundle " + baseName + " for locale " + locale.toString());
		}
		
		// Attempt to get the bundle for the default US locale
		locale = Locale.US;
		LOGGER.info("Attempting to get Resource Bundle " + baseName + " for " + locale);
		// This attempt has no try, so a missing bundle propagates out of the constructor and out
		// of getInstance.
		testResourceBundle = ResourceBundle.getBundle(baseName, locale);
		if (isResourceBundleValid(testResourceBundle)) {
			LOGGER.info("Matched Resource Bundle");
			return testResourceBundle;
		}
		
		// Got US bundle, but invalid
		LOGGER.warn("Could not match Resource Bundle");
		// The invalid bundle is still returned, usually the root one, and locale stays US.
		return testResourceBundle;
	}
}
