/*
 * Tests LicenceFactory's licence checks with the JVM properties user.home and
 * selmevik.licence.server changed once for the class: home points at a new temporary folder and
 * the server property at a local LicenceServer. tearDown stops the server, clears the server
 * property and puts the saved home back. Expected error texts come from the WorkflowText bundle,
 * not from literals, so the assertions follow whatever wording that bundle gives for the current
 * locale.
 */
package com.selmevik.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selmevik.licence.services.Credentials;
import com.selmevik.licence.services.LicenceInfo;
import com.selmevik.utils.general.InternationalizationUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.licenceserver.LicenceServer;

/**
 * Without a licence every start is refused, and so is a licence that is not validly signed or
 * an online activation (the licence-server stand-in refuses every call).
 */
public class LicenceCheckTest {

	private static InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	private static LicenceServer licenceServer;
	private static File home;
	/**
	 * Read when the class loads, before setUp replaces it, so tearDown can restore the real home.
	 */
	private static String userHome = System.getProperty("user.home");

	@BeforeClass
	public static void setUp() throws IOException {
		home = Files.createTempDirectory("licence-home").toFile();
		// The .selmevik folder exists under the temporary home but holds nothing.
		new File(home, ".selmevik").mkdirs();
		System.setProperty("user.home", home.getAbsolutePath());
		licenceServer = new LicenceServer(0);
		System.setProperty("selmevik.licence.server", licenceServer.getAddress());
	}

	@AfterClass
	public static void tearDown() {
		licenceServer.stop();
		System.clearProperty("selmevik.licence.server");
		System.setProperty("user.home", userHome);
	}

	@Test
	public void noLicenceAndUnsignedLicenceAreRefused() throws Exception {
		LicenceFactory licenceFactory = LicenceFactory.getInstance();
		// With an empty temporary home, the no-argument check reports that no licence was found.
		assertEquals(iu.getString("Licence.Error.NoLicenceFound"), licenceFactory.getLicenceErrorMessage());

		// The file is written straight into the temporary home and read back explicitly. The false
		// argument passed with it is given unexplained here.
		File licenceFile = unsignedLicenceFile(home);
		assertEquals(iu.getString("Licence.Error.InvalidSignature"),
				licenceFactory.getLicenceErrorMessage(licenceFactory.readLicenceFromFile(licenceFile), false));
	}

	/** A licence for every installation and the workflow module, with a signature that is not valid. */
	public static File unsignedLicenceFile(File folder) throws Exception {
		Licence licence = new Licence();
		licence.id = "unsigned";
		licence.startDate = new Date(0);
		// The start at epoch 0 and the end at Long.MAX_VALUE / 2 milliseconds keep the dates from
		// making the licence expired or not yet valid, so the expected message is the signature
		// one.
		licence.endDate = new Date(Long.MAX_VALUE / 2);
		licence.sysId = Collections.singleton("*");
		licence.signature = "00";
		licence.addModule(new Module(ModuleType.WORKFLOW, WorkerClass.ANY, Edition.ENTERPRISE));
		File licenceFile = new File(folder, "licence.bin");
		Serializer.serializeLicence(licence, licenceFile);
		return licenceFile;
	}

	@Test
	public void activationIsRefusedByTheLicenceServer() {
		// A plain id and an id with a prefix before a colon are both tried, and each must end in
		// the same IOException message.
		for (String licenceId : new String[] { "id", "vendor.example:id" }) {
			Credentials credentials = new Credentials();
			credentials.setLicenseId(licenceId);
			credentials.setLicenseKey("key");
			try {
				LicenceFactory.getInstance().getServerLicenseInfo(credentials);
				// Reached only when no IOException was thrown; fail throws AssertionError, which
				// the IOException catch does not trap.
				fail("activation of " + licenceId + " was not refused");
			} catch (IOException e) {
				assertEquals(iu.getString("Licence.Format.InvalidIdOrKey"), e.getMessage());
			}
		}
	}

	@Test
	public void licenceDatesDecideExpiredStaleAndNotYetValid() {
		LicenceFactory licenceFactory = LicenceFactory.getInstance();
		// The 24L makes the arithmetic long, so day is 86,400,000 ms and matches the millisecond
		// dates.
		long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
		LicenceInfo licenceInfo = new LicenceInfo();
		licenceInfo.setStartDate(now - day);
		licenceInfo.setEndDate(now + day);
		assertFalse(licenceFactory.isLicenceExpired(licenceInfo) || licenceFactory.isLicenceNotValidYet(licenceInfo));
		// Dates one day either side of now make it neither expired nor not yet valid. With no
		// cache validity date set, it counts as stale; a cache date a day ahead then clears stale.
		assertTrue(licenceFactory.isLicenceStale(licenceInfo));
		licenceInfo.setCacheValidityDate(now + day);
		assertFalse(licenceFactory.isLicenceStale(licenceInfo));
		licenceInfo.setCacheValidityDate(now - day);
		// Start tomorrow and end yesterday make it not yet valid and expired at once, so each
		// check looks only at its own date.
		licenceInfo.setStartDate(now + day);
		licenceInfo.setEndDate(now - day);
		assertTrue(licenceFactory.isLicenceStale(licenceInfo) && licenceFactory.isLicenceExpired(licenceInfo) && licenceFactory.isLicenceNotValidYet(licenceInfo));

		// The Licence overload is judged by startDate: a day ahead is not yet valid, a day back is
		// valid.
		Licence licence = new Licence();
		licence.startDate = new Date(now + day);
		assertTrue(licenceFactory.isLicenceNotValidYet(licence));
		licence.startDate = new Date(now - day);
		assertFalse(licenceFactory.isLicenceNotValidYet(licence));
	}
}
