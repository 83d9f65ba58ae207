/*
 * Major decides first, then minor, then revision. A four-part string equals the (3, 2, "0.400")
 * form. A null string prints as 0.0.0-null. "3.2" sorts below "3.2.0".
 */
package com.selmevik.workflowfornuix.nuix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The order in which the update check compares its version with the server's.
 */
public class VersionTest {

	@Test
	public void majorThenMinorThenRevisionDecide() {
		assertTrue(new Version("4.0.0").compareTo(new Version("3.9.9")) > 0);
		assertTrue(new Version("3.1.9").compareTo(new Version("3.2.0")) < 0);
		assertTrue(new Version("3.2.1").compareTo(new Version("3.2.0")) > 0);
		assertEquals(0, new Version("3.2.0.400").compareTo(new Version(3, 2, "0.400")));
		assertEquals("0.0.0-null", new Version(null).toString());
		assertTrue(new Version("3.2").compareTo(new Version("3.2.0")) < 0);
	}
}
