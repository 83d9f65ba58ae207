package com.selmevik.utils.general;

public class LocalizableEnumUtils {

	// Return the enum's string from the "WorkflowText" bundle
	public static String getLocalizedString(Enum e)
	{
		return getLocalizedString("WorkflowText", e);
	}
	
	// Return the enum's string, keyed "<EnumClass>.<CONSTANT>", from the named bundle
	public static String getLocalizedString(String iuBaseName, Enum e)
	{
		InternationalizationUtils iu = InternationalizationUtils.getInstance(iuBaseName);
		// Produces keys such as "Color.RED". getDeclaringClass also covers constants that have
		// bodies.
		return iu.getString(e.getDeclaringClass().getSimpleName() + "." + e.name());
	}
}
