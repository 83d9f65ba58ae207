package com.selmevik.utils.digestlist;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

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

	/**
	 * A stop during removal keeps the hashes that were not read yet: only the first one read goes.
	 */
	@Test
	public void stoppedRemovalKeepsTheUnreadHashes() throws Exception {
		String home = System.setProperty("user.home", Files.createTempDirectory("home").toString());
		try {
			Set<MD5Hash> all = new HashSet<>(Arrays.asList(new MD5Hash("0123456789abcdef0123456789abcdef"),
					new MD5Hash("11111111111111111111111111111111"), new MD5Hash("fedcba9876543210fedcba9876543210")));
			new DigestHelper(null).createDigestList("known", DigestLocation.USER, all);
			DigestHelper helper = new DigestHelper(null);
			assertEquals(1, helper.removeFromDigestList("known", new HashSet<MD5Hash>(all) {
				@Override
				public boolean contains(Object hash) {
					helper.requestStop();
					return super.contains(hash);
				}
			}));
			assertEquals(1, new DigestHelper(null).addToDigestList("known", all));
		} finally {
			System.setProperty("user.home", home);
		}
	}

	/**
	 * A blank row in a CSV whose md5 column is not first counts as invalid; the other rows load. A
	 * tab-separated file finds its md5 column the same way.
	 */
	@Test
	public void csvWithBlankRowLoadsTheOtherRows() throws Exception {
		Path csv = Files.createTempFile("hashes", ".csv");
		Files.write(csv, "name,md5\na,0123456789abcdef0123456789abcdef\n\nb,11111111111111111111111111111111\n".getBytes());
		DigestHelperUtils.resetState();
		assertEquals(new HashSet<>(Arrays.asList(new MD5Hash("0123456789abcdef0123456789abcdef"), new MD5Hash("11111111111111111111111111111111"))),
				DigestHelperUtils.getMd5HashSetFromFile(csv.toString()));
		assertEquals(1, DigestHelperUtils.getInvalidMd5sCount());

		Path tsv = Files.createTempFile("hashes", ".tsv");
		Files.write(tsv, "name\tmd5\na\t0123456789abcdef0123456789abcdef\n".getBytes());
		assertEquals(Collections.singleton(new MD5Hash("0123456789abcdef0123456789abcdef")), DigestHelperUtils.getMd5HashSetFromFile(tsv.toString()));
	}

	/**
	 * Trailing bytes shorter than one hash do not become a hash.
	 */
	@Test
	public void hashFileIgnoresAShortTail() throws Exception {
		Path hash = Files.createTempFile("list", ".hash");
		byte[] one = new MD5Hash("0123456789abcdef0123456789abcdef").getByteArray();
		byte[] file = new byte[13 + 16 + 5];
		System.arraycopy(one, 0, file, 13, 16);
		Files.write(hash, file);
		DigestHelperUtils.resetState();
		assertEquals(Collections.singleton(new MD5Hash("0123456789abcdef0123456789abcdef")), DigestHelperUtils.getMd5HashSetFromFile(hash.toString()));
	}
}
