/*
 * Lists the two activity kinds, loading and exporting, used by metrics.
 */
package com.selmevik.licence.services.metrics;

public enum Activity {
	LOAD,
	EXPORT
}
