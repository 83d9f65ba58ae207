package com.selmevik.workflowfornuix.update;

import com.selmevik.utils.general.Options;
import com.selmevik.utils.general.SerializerFactory;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.nuix.Version;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Updater
{
	private static final Logger LOGGER = LogManager.getLogger(Updater.class);

	public static Updater instance = null;

	// To get this value, run the following and paste the output line here:
	// Get-AuthenticodeSignature "path to file"| select -Expand SignerCertificate |
	// select -Expand Subject
	public String signingAuthorityCn = "CN=Example Vendor Inc., O=Example Vendor Inc., L=Example City, S=Example State, C=CA";

	// selmevik.update.server points the check at another update server
	private String updateServer = System.getProperty("selmevik.update.server", "https://downloads.vendor.example");
	private String libraryAddress = updateServer + "/workflow-for-nuix/library-3.2.xml";
	private String changeLogAddress = updateServer + "/workflow-for-nuix/changelog.html";
	private ExecutionContext executionContext;
	private boolean checkForUpdatesInProgress;

	/**
	 * Created lazily. Each call replaces executionContext, so the most recent caller's context is
	 * the one used.
	 */
	public static Updater getInstance(ExecutionContext executionContext)
	{
		if (instance == null)
			instance = new Updater();

		instance.executionContext = executionContext;

		return instance;
	}

	/**
	 * Runs a command and return output.
	 * <p>
	 * Note: Must consume BufferedReader streams; otherwise process may hang if the
	 * output is large enough to fill the OS pipe buffer.
	 */
	private String runCommand(String command, String arguments) throws IOException
	{
		LOGGER.info("Running command " + command + " " + arguments);

		Runtime rt = Runtime.getRuntime();

		String[] commands = { command, arguments };
		Process proc = rt.exec(commands);

		// Consume output
		String output = "";
		BufferedReader stdout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		String line;
		while ((line = stdout.readLine()) != null)
		{
			// Lines are joined with no separator, so multi-line output becomes a single string for
			// the callers to compare.
			output = output + line;
		}
		stdout.close();

		// Consume error
		BufferedReader stderr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
		// stderr is read only after stdout closes. Its lines are logged and are not returned.
		while ((line = stderr.readLine()) != null)
		{
			LOGGER.error(line);
		}
		stderr.close();

		return output;
	}

	/**
	 * Validate the file signature.
	 * <p>
	 * Execute Powershell commands to validate signature. First checks if signature
	 * is valid and trusted. Then checks if the expected publisher certificate is
	 * used to sign the file.
	 *
	 * @throws java.io.IOException
	 */
	void validateSignature(String temporaryFileName) throws IOException
	{
		String result;

		// Single quotes are doubled to stay inside the PowerShell string literal
		String quotedFileName = temporaryFileName.replace("'", "''");

		// Check if file has valid signature and trusted.
		String powerShellArguments = "Get-AuthenticodeSignature '" + quotedFileName + "'  | select -Expand Status";

		result = runCommand("powershell.exe ", powerShellArguments);

		LOGGER.info("Checking installer signature status: " + result);

		// Any status other than Valid (case-insensitive) stops the update before the installer is
		// run.
		if (!result.trim().equalsIgnoreCase("Valid"))
		{
			// SecurityException is unchecked, so it passes the IOException declaration and is
			// caught by the callers' catch (Exception).
			throw new java.lang.SecurityException("File " + temporaryFileName + " is not signed by a trusted autority. Status result: " + result);
		}

		// Check issuer
		powerShellArguments = "Get-AuthenticodeSignature '" + quotedFileName + "'  | select -Expand SignerCertificate | select -Expand Subject";

		result = runCommand("powershell.exe ", powerShellArguments);

		LOGGER.info("Checking installer signature issuer: " + result);

		if (!result.trim().equals(signingAuthorityCn))
		{
			throw new java.lang.SecurityException("File " + temporaryFileName + " is not signed by a trusted authority. Status issuer: " + result);
		}
	}

	String downloadUpdate(String address, Version version) throws IOException
	{
		// The path is fixed per version. If Version prints as 3.2.1, the file is
		// Downloads\vendor-wfn_3.2.1.msi, and downloading that version again overwrites it.
		String temporaryFileName = System.getProperty("user.home") + "\\Downloads\\vendor-wfn_" + version + ".msi";
		File temporaryInstallPath = new File(temporaryFileName);

		// Download the update file
		LOGGER.info("Downloading installer to temporary file " + temporaryFileName.toString());

		FileUtils.copyURLToFile(new URL(address), temporaryInstallPath);

		// Verify signature of the downloaded file. Throw exception if trust failed.
		validateSignature(temporaryFileName);

		// The file stays on disk whether or not validation passes.
		return temporaryFileName;
	}

	/**
	 * Install a specific update package and wait for the installer to finish.
	 *
	 * @return the installer exit code
	 * @throws IOException
	 * @throws InterruptedException
	 */
	int installUpdate(String temporaryFileName) throws IOException, InterruptedException
	{
		String[] cmd = { "msiexec", "/i", temporaryFileName };

		// Start the installation
		LOGGER.info("Starting installer");

		Process p = Runtime.getRuntime().exec(cmd);

		// Blocks the calling thread until msiexec exits. The process output is not read.
		int exitCode = p.waitFor();

		LOGGER.info("Installer completed with code " + exitCode);

		return exitCode;
	}

	public void checkForUpdates(boolean manual, String softwareId, Options.AutoUpdate autoUpdate, Version currentVersion)
	{
		// Guards against overlapping checks. Every exit path below clears the flag, including the
		// one after the catch.
		if (checkForUpdatesInProgress)
			return;

		checkForUpdatesInProgress = true;

		// This returns before manual is read, so a user-started check also does nothing when the
		// setting is MANUAL.
		if (autoUpdate == Options.AutoUpdate.MANUAL)
		{
			checkForUpdatesInProgress = false;

			return;
		}

		try
		{
			LOGGER.info("Checking for updates at " + libraryAddress);

			URL url = new URL(libraryAddress + "?softwareId=" + softwareId);

			Library library = (Library) SerializerFactory.getSerializer().deserialize(url);

			// A null result is treated as a connection failure, and only user-started checks
			// report it.
			if (library == null)
			{
				// Connection error
				if (manual)
				{
					String message = "There was an error checking for updates. Please ensure the computer is connected to Internet.";
					String[] options = new String[] { "OK" };

					JOptionPane.showOptionDialog(null, message, "Check for Updates", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
				}

				checkForUpdatesInProgress = false;

				return;
			}

			for (Package p : library.packages)
			{
				// Package found
				if (p.name.equals("Workflow for Nuix"))
				{
					Version serverVersion = new Version(p.version);

					LOGGER.info("Detected latest server version " + serverVersion);

					// Version the user chose to skip, if any
					String skipVersion = Options.getInstance().getTextOption("Updates", "SkipVersion", "");

					// User-started checks ignore SkipVersion and always show a dialog.
					if (manual)
					{
						if (serverVersion.compareTo(currentVersion) > 0)
						{
							manualInstall(serverVersion, p);
						}
						else
						{
							// The server version is not newer, so the dialog shows the changelog
							// with only an OK button.
							UpdateChangeLogDialog updateChangeLogDialog = new UpdateChangeLogDialog((Frame) null, this, serverVersion);
							updateChangeLogDialog.setTitle("Changelog");
							updateChangeLogDialog.setIconImage(new ImageIcon(getClass().getResource("/icons/Logo.png")).getImage());

							try
							{
								updateChangeLogDialog.setDownloadUrl(p.url, serverVersion);
								updateChangeLogDialog.setEditorPage(changeLogAddress);
								updateChangeLogDialog.setLastestVersionInstalled(executionContext.getVersion().toString());
							}
							catch (IOException e)
							{
								LOGGER.error(e);
							}

							// Show dialog modally
							updateChangeLogDialog.setVisible(true);
							updateChangeLogDialog.requestFocus();
							updateChangeLogDialog.dispose();
						}
					}
					else if (!skipVersion.equals(serverVersion.toString()) && serverVersion.compareTo(currentVersion) > 0)
					{
						// User didn't skip this version and it is newer than the current one
						LOGGER.info("Server version is newer");

						if (autoUpdate == Options.AutoUpdate.NOTIFY)
						{
							manualInstall(serverVersion, p);
						}
						else if (autoUpdate == Options.AutoUpdate.NOTIFY_MAJOR)
						{
							// Check is major version
							if (serverVersion.getMajor() > currentVersion.getMajor())
							{
								manualInstall(serverVersion, p);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged. User-started checks also show a dialog.
			LOGGER.warn("Cannot check for updates, " + e.getMessage());

			if (manual)
			{
				String[] options = new String[] { "OK" };
				JOptionPane.showOptionDialog(null, "There was an error checking for updates.", "Check for Updates", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
			}
		}

		checkForUpdatesInProgress = false;
	}

	public void manualInstall(Version serverVersion, Package p)
	{
		UpdateChangeLogDialog updateChangeLogDialog = new UpdateChangeLogDialog((Frame) null, this, serverVersion);

		try
		{
			updateChangeLogDialog.setDownloadUrl(p.url, serverVersion);
			updateChangeLogDialog.setEditorPage(changeLogAddress);
			updateChangeLogDialog.setCurrentAndServerVersions(executionContext.getVersion().toString(), p.version);
		}
		catch (IOException e)
		{
			LOGGER.error(e);
		}

		updateChangeLogDialog.setIconImage(new ImageIcon(getClass().getResource("/icons/Logo.png")).getImage());

		updateChangeLogDialog.setVisible(true);
		updateChangeLogDialog.requestFocus();
		updateChangeLogDialog.dispose();

		// Read after the modal dialog has returned and been disposed.
		if (updateChangeLogDialog.getInstall())
		{
			LOGGER.info("Installing update");
			try
			{
				String updateFilename = downloadUpdate(p.url, serverVersion);

				int exitCode = installUpdate(updateFilename);

				// 0 and 3010 both count as a successful msiexec install.
				if (exitCode == 0 || exitCode == 3010)
				{
					// Remember this version so it is not offered again
					Options.getInstance().setTextOption("Updates", "SkipVersion", serverVersion.toString());

					String[] options = new String[] { "OK" };
					JOptionPane.showOptionDialog(null, "New version " + serverVersion + " installed, please restart Nuix to ensure the latest version\nis loaded.", "Update",
							JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
				}
				else
				{
					throw new IOException("Install exit code " + exitCode);
				}
			}
			catch (Exception e)
			{
				LOGGER.error(e.getMessage(), e);
				String[] options = new String[] { "OK" };

				JOptionPane.showOptionDialog(null, "An error occurred while trying to install new version, please attempt\n"
						+ "to install the latest version manually or contact support@vendor.example", "Update",
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
			}
		}

		// Set when the user pressed "Skip this version".
		if (updateChangeLogDialog.getSkip())
		{
			// Remember this version so it is not offered again
			Options.getInstance().setTextOption("Updates", "SkipVersion", serverVersion.toString());
		}
	}
}
