package com.selmevik.utils.digestlist;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class DigestHelperTest {

	/**
	 * Hashes already on the list are found through one MD5Hash reused over the read buffer.
	 */
	@Test
	public void addingSkipsHashesAlreadyOnTheList() throws Exception {
		String home = System.setProperty("user.home", Files.createTempDirectory("home").toString());
		try {
			MD5Hash a = new MD5Hash("0123456789abcdef0123456789abcdef");
			MD5Hash b = new MD5Hash("11111111111111111111111111111111");
			MD5Hash c = new MD5Hash("fedcba9876543210fedcba9876543210");
			new DigestHelper(null).createDigestList("known", DigestLocation.USER, new HashSet<>(Arrays.asList(a, b)));

			assertEquals(1, new DigestHelper(null).addToDigestList("known", new HashSet<>(Arrays.asList(a, b, c))));
			assertEquals(0, new DigestHelper(null).addToDigestList("known", Collections.singleton(c)));
		} finally {
			System.setProperty("user.home", home);
		}
	}
}
