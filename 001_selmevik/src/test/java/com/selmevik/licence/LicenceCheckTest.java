package com.selmevik.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.selmevik.licence.services.Credentials;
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
	private static String userHome = System.getProperty("user.home");

	@BeforeClass
	public static void setUp() throws IOException {
		home = Files.createTempDirectory("licence-home").toFile();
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
		assertEquals(iu.getString("Licence.Error.NoLicenceFound"), licenceFactory.getLicenceErrorMessage());

		Licence licence = new Licence();
		licence.id = "unsigned";
		licence.startDate = new Date(0);
		licence.endDate = new Date(Long.MAX_VALUE / 2);
		licence.sysId = Collections.singleton("*");
		licence.signature = "00";
		licence.addModule(new Module(ModuleType.WORKFLOW, WorkerClass.ANY, Edition.ENTERPRISE));
		File licenceFile = new File(home, "licence.bin");
		Serializer.serializeLicence(licence, licenceFile);
		assertEquals(iu.getString("Licence.Error.InvalidSignature"),
				licenceFactory.getLicenceErrorMessage(licenceFactory.readLicenceFromFile(licenceFile), false));
	}

	@Test
	public void activationIsRefusedByTheLicenceServer() {
		for (String licenceId : new String[] { "id", "vendor.example:id" }) {
			Credentials credentials = new Credentials();
			credentials.setLicenseId(licenceId);
			credentials.setLicenseKey("key");
			try {
				LicenceFactory.getInstance().getServerLicenseInfo(credentials);
				fail("activation of " + licenceId + " was not refused");
			} catch (IOException e) {
				assertEquals(iu.getString("Licence.Format.InvalidIdOrKey"), e.getMessage());
			}
		}
	}
}
