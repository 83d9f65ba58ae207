/*
 * Modal, always-on-top dialog that shows the installed and available versions, a changelog page in
 * an embedded Chromium browser, and Install and Skip buttons. Callers construct it with an Updater
 * and the server version, call the setters and setEditorPage, then show it. setVisible(true)
 * blocks until a button or the install thread hides the dialog, after which getSkip can be read.
 * Install runs Updater.downloadUpdate and then Updater.installUpdate on a background thread. On
 * success it records the version as skipped; on any failure it shows a warning with a
 * manual-download address.
 */
package com.selmevik.workflowfornuix.update;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.ExceptionUtils;
import com.selmevik.utils.general.Options;
import com.selmevik.workflowfornuix.nuix.Version;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.BrowserContext;
import com.teamdev.jxbrowser.chromium.BrowserContextParams;
import com.teamdev.jxbrowser.chromium.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Dialog showing the changelog and offering to download and install an update.
 */
public class UpdateChangeLogDialog extends JDialog
{
	private static final Logger LOGGER = LogManager.getLogger(UpdateChangeLogDialog.class);

	/**
	 * Supplies the download and install steps run by the Install button.
	 */
	private Updater updater;
	private String url;
	/**
	 * Passed to the download and stored as SkipVersion after a successful install.
	 */
	private Version serverVersion;
	private boolean install = false;
	/**
	 * Set only by the skip button; the caller reads it after the modal show returns.
	 */
	private boolean skip = false;

	public UpdateChangeLogDialog(Frame owner, Updater updater, Version serverVersion)
	{
		super(owner);
		this.updater = updater;
		this.serverVersion = serverVersion;
		initComponents();
	}

	public boolean getInstall()
	{
		return install;
	}

	public boolean getSkip()
	{
		return skip;
	}

	/**
	 * Hides Install and relabels the skip button OK; that button still runs the skip handler and
	 * so still sets the skip flag.
	 */
	public void setLastestVersionInstalled(String currentVersion)
	{
		labelCurrentVersion.setText("You have version the latest version (" + currentVersion + ") currently installed");
		okButton.setVisible(false);
		cancelButton.setText("OK");
	}

	public void setCurrentAndServerVersions(String currentVersion, String servertVersion)
	{
		labelCurrentVersion.setText("You have version " + currentVersion + " currently installed. Latest version available is " + servertVersion);
	}

	/**
	 * Must run before Install is pressed, otherwise the download gets a null address, fails and
	 * ends in the error dialog.
	 */
	public void setDownloadUrl(String url, Version version)
	{
		this.url = url;
	}

	public void setEditorPage(String changelogUrl) throws IOException
	{
		try
		{
			// A fresh nanoTime-suffixed directory under the temp folder on each call keeps each
			// browser context separate; the backslash assumes Windows paths.
			String tempPath = System.getProperty("java.io.tmpdir") + "\\jxbrowser_" + Long.toString(System.nanoTime());

			BrowserContext browserContext = new BrowserContext(new BrowserContextParams(tempPath));
			Browser browser = new Browser(browserContext);

			BrowserView browserView = new BrowserView(browser);
			// Replaces the read-only editor pane as the scroll pane's content.
			scrollPane1.setViewportView(browserView);
			browser.loadURL(changelogUrl);
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed, so callers never see an exception from here and
			// the dialog still opens, possibly without the page.
			LOGGER.error("Cannot display last version page", e);
		}
	}

	private void cancelButtonActionPerformed(ActionEvent e)
	{
		skip = true;
		setVisible(false);
	}

	private void okButtonActionPerformed(ActionEvent e)
	{
		// Disabling both buttons stops a second click from starting another download thread; the
		// window itself can still be closed.
		okButton.setEnabled(false);
		cancelButton.setEnabled(false);
		labelCurrentVersion.setText("Downloading update, please wait ...");
		scrollPane1.setEnabled(false);

		// Download and install in a background thread
		Thread t = new Thread(() ->
		{
			try
			 {
				String updateFilename = updater.downloadUpdate(url, serverVersion);

				// If the window was closed during the download, the installer is not started.
				if (isVisible())
				{
					// Hiding ends the caller's blocked modal show before the installer runs, so
					// the caller resumes while msiexec is still working.
					setVisible(false);

					int exitCode = updater.installUpdate(updateFilename);

					// Both exit codes count as success; any other code is thrown into the catch
					// below.
					if (exitCode == 0 || exitCode == 3010)
					{
						// Automatic checks compare against this option and so stop offering the
						// installed version.
						Options.getInstance().setTextOption("Updates", "SkipVersion", serverVersion.toString());

						String[] options = new String[] { "OK" };
						JOptionPane.showOptionDialog(null, "Update installed successfully, please restart Nuix to ensure the latest version\nis loaded.", "Update", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
					}
					else
					{
						throw new IOException("Install exit code " + exitCode);
					}
				}
			}
			catch (Exception e1)
			{
				LOGGER.error("Cannot install update", e1);
				String[] options = new String[] { "OK" };

				JOptionPane.showOptionDialog(this, "An error occurred while trying to download new version: " + ExceptionUtils.getExceptionPrintableMessage(e1)
						+ "\n\nPlease download the latest " + "version manually from\nhttps://vendor.example/products/workflow-for-nuix/download or contact support@vendor.example",
						"Update", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);

				// Hides the dialog so the caller's modal wait also ends after a failed download or
				// install.
				setVisible(false);
			}
		});
		t.setName("Updater - Download update");
		t.start();
	}

	private void thisWindowClosed(WindowEvent e)
	{
		dispose();
	}

	private void initComponents()
	{
		dialogPane = new JPanel();
		contentPanel = new JPanel();
		labelCurrentVersion = new JLabel();
		scrollPane1 = new JScrollPane();
		editorPane1 = new JEditorPane();
		buttonBar = new JPanel();
		okButton = new JButton();
		cancelButton = new JButton();

		// ======== this ========
		setTitle("Update available");
		// Modal, so showing the dialog blocks the caller until it is hidden.
		setModal(true);
		setAlwaysOnTop(true);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosed(WindowEvent e)
			{
				thisWindowClosed(e);
			}
		});
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		// ======== dialogPane ========
		{
			dialogPane.setBorder(Borders.createEmptyBorder("7dlu, 7dlu, 7dlu, 7dlu"));
			dialogPane.setLayout(new BorderLayout());

			// ======== contentPanel ========
			{
				contentPanel.setLayout(new FormLayout("default, $lcgap, default:grow", "2*(default, $lgap), default:grow"));

				// ---- labelCurrentVersion ----
				contentPanel.add(labelCurrentVersion, CC.xywh(1, 1, 3, 1));

				// ======== scrollPane1 ========
				{

					// ---- editorPane1 ----
					editorPane1.setEditable(false);
					scrollPane1.setViewportView(editorPane1);
				}
				// The row spec expands to five rows: the label in row 1, a gap, then the scroll
				// pane spanning rows 3 to 5, the last of which grows.
				contentPanel.add(scrollPane1, CC.xywh(1, 3, 3, 3));
			}
			dialogPane.add(contentPanel, BorderLayout.CENTER);

			// ======== buttonBar ========
			{
				buttonBar.setBorder(Borders.createEmptyBorder("5dlu, 0dlu, 0dlu, 0dlu"));
				// Glue in the first column pushes both buttons to the right edge.
				buttonBar.setLayout(new FormLayout("$glue, $button, $rgap, $button", "pref"));

				// ---- okButton ----
				okButton.setText("Install");
				okButton.addActionListener(e -> okButtonActionPerformed(e));
				buttonBar.add(okButton, CC.xy(2, 1));

				// ---- cancelButton ----
				cancelButton.setText("Skip this version");
				cancelButton.addActionListener(e -> cancelButtonActionPerformed(e));
				buttonBar.add(cancelButton, CC.xy(4, 1));
			}
			dialogPane.add(buttonBar, BorderLayout.SOUTH);
		}
		contentPane.add(dialogPane, BorderLayout.CENTER);
		setSize(720, 470);
		setLocationRelativeTo(getOwner());
	}

	@Override
	public void dispose()
	{
		super.dispose();
	}

	private JPanel dialogPane;
	private JPanel contentPanel;
	private JLabel labelCurrentVersion;
	private JScrollPane scrollPane1;
	private JEditorPane editorPane1;
	private JPanel buttonBar;
	private JButton okButton;
	private JButton cancelButton;
}
