/*
 * Runs update checks against a local HTTP server that serves a library XML listing version 3.2.0
 * and an HTML change log. A system property points the updater at that server. Class setup builds
 * one shared Updater after clearing the static instance, and saves the SkipVersion option, which
 * the tests change and teardown restores. Each check runs on its own thread because a dialog it
 * shows blocks that thread until answered. A thread that ends within the join timeout therefore
 * means no dialog was shown.
 */
package com.selmevik.workflowfornuix.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selmevik.utils.general.Options;
import com.selmevik.utils.general.SerializerFactory;
import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.nuix.Version;

import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The update check against an update server on this machine that serves the library file and
 * the change log.
 */
public class UpdaterTest {

	private static HttpServer server;
	private static Updater updater;
	/**
	 * SkipVersion as it was before these tests, written back in tearDown.
	 */
	private static String skipVersion;

	@BeforeClass
	public static void setUp() throws Exception {
		Package p = new Package();
		p.name = "Workflow for Nuix";
		p.version = "3.2.0";
		p.url = "http://127.0.0.1/none.msi";
		Library library = new Library();
		library.packages.add(p);
		// Port 0 lets the system pick a free port, which is read back when the property is set.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/workflow-for-nuix/", exchange -> {
			// A path ending in library-3.2.xml gets the serialized library; every other path under
			// the context gets the change log page.
			boolean isLibrary = exchange.getRequestURI().getPath().endsWith("library-3.2.xml");
			byte[] body = (isLibrary ? SerializerFactory.getSerializer().serialize(library) : "<html><body>Faster exports</body></html>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", isLibrary ? "text/xml" : "text/html");
			// The body is built in full first, so its exact length can be sent as the content
			// length.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("selmevik.update.server", "http://127.0.0.1:" + server.getAddress().getPort());
		// Cleared so getInstance builds a new updater after the server property is set.
		Updater.instance = null;
		updater = Updater.getInstance(WorkflowRun.context());
		skipVersion = Options.getInstance().getTextOption("Updates", "SkipVersion", "");
		// Emptied so that a skip stored before the tests cannot hide 3.2.0.
		Options.getInstance().setTextOption("Updates", "SkipVersion", "");
	}

	@AfterClass
	public static void tearDown() {
		server.stop(0);
		System.clearProperty("selmevik.update.server");
		Updater.instance = null;
		Options.getInstance().setTextOption("Updates", "SkipVersion", skipVersion);
	}

	@After
	public void closeWindows() {
		Arrays.stream(Window.getWindows()).forEach(Window::dispose);
	}

	/**
	 * Starts one check on a new thread and returns the thread so callers can join it or wait for
	 * its dialog.
	 */
	private static Thread check(Updater updater, boolean manual, Options.AutoUpdate autoUpdate, String currentVersion) {
		Thread thread = new Thread(() -> updater.checkForUpdates(manual, "sysid", autoUpdate, new Version(currentVersion)));
		thread.start();
		return thread;
	}

	/**
	 * Waits up to 15 seconds; a check that shows a dialog stays blocked on it, so a live thread
	 * means a dialog is up, and closeWindows disposes it after the test.
	 */
	private static boolean endsWithoutDialog(Thread thread) throws InterruptedException {
		thread.join(15000);
		return !thread.isAlive();
	}

	@Test(timeout = 60000)
	public void newerVersionIsOfferedWithItsChangeLogAndCanBeSkipped() throws Exception {
		// Installed 3.1.5 with NOTIFY, so the served 3.2.0 is newer and must be offered.
		Thread thread = check(updater, false, Options.AutoUpdate.NOTIFY, "3.1.5");
		UpdateChangeLogDialog dialog = WorkflowRun.window(UpdateChangeLogDialog.class, JLabel.class);
		assertTrue(WorkflowRun.find(dialog, JLabel.class, null).getText().endsWith("Latest version available is 3.2.0"));
		JEditorPane changeLog = WorkflowRun.find(dialog, JEditorPane.class, null);
		// The change log loads after the dialog appears, so this polls up to 50 times at 100 ms,
		// about 5 seconds, for its text.
		for (int i = 0; i < 50 && !changeLog.getText().contains("Faster exports"); i++) {
			Thread.sleep(100);
		}
		assertTrue(changeLog.getText().contains("Faster exports"));
		SwingUtilities.invokeAndWait(() -> WorkflowRun.find(dialog, AbstractButton.class, "Skip this version").doClick());
		thread.join();
		// Skipping stores 3.2.0, and the same check then ends without a dialog.
		assertEquals("3.2.0", Options.getInstance().getTextOption("Updates", "SkipVersion", ""));
		assertTrue(endsWithoutDialog(check(updater, false, Options.AutoUpdate.NOTIFY, "3.1.5")));
		// Reset so the other test still gets offered 3.2.0.
		Options.getInstance().setTextOption("Updates", "SkipVersion", "");
	}

	@Test(timeout = 90000)
	public void checksOfferOnlyWhatTheSettingAndVersionsAllow() throws Exception {
		// Three checks that must end without a dialog. The first uses the MANUAL setting, even
		// with manual true. The second uses NOTIFY_MAJOR while 3.1.5 to 3.2.0 is only a minor
		// step. The third uses NOTIFY with 3.2.0 already installed.
		assertTrue(endsWithoutDialog(check(updater, true, Options.AutoUpdate.MANUAL, "3.1.5")));
		assertTrue(endsWithoutDialog(check(updater, false, Options.AutoUpdate.NOTIFY_MAJOR, "3.1.5")));
		assertTrue(endsWithoutDialog(check(updater, false, Options.AutoUpdate.NOTIFY, "3.2.0")));

		// Asked for by the user, an installed latest version is shown with its change log.
		Thread thread = check(updater, true, null, "3.2.0");
		UpdateChangeLogDialog dialog = WorkflowRun.window(UpdateChangeLogDialog.class, JLabel.class);
		assertTrue(WorkflowRun.find(dialog, JLabel.class, null).getText().startsWith("You have version the latest version"));
		// Nothing newer exists, so the Install button stays hidden.
		assertFalse(WorkflowRun.find(dialog, AbstractButton.class, "Install").isVisible());
		SwingUtilities.invokeAndWait(() -> WorkflowRun.find(dialog, AbstractButton.class, "OK").doClick());
		thread.join();

		// An unreachable server is logged, and a check the user asked for says so in a dialog.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		socket.close();
		System.setProperty("selmevik.update.server", "http://127.0.0.1:" + socket.getLocalPort());
		// Cleared so getInstance builds an updater that uses the unreachable address.
		Updater.instance = null;
		thread = check(Updater.getInstance(WorkflowRun.context()), true, null, "1.0.0");
		// The message dialog's text is compared, and answering it with OK lets the check thread
		// end.
		assertEquals("There was an error checking for updates.", WorkflowRun.answer("OK"));
		thread.join();
		// Puts the shared updater back for any test that runs after this one.
		Updater.instance = updater;
	}
}
