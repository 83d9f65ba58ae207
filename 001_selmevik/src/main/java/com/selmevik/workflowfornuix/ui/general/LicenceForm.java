/*
 * The constructor fills the window from LicenceFactory and calls refreshStatus, which stores
 * licenceErrorMessage; every later decision reads that field. Each button checks a licence before
 * deploying it, then calls refreshStatus and closeIfValid. The window-opened listener calls
 * closeIfValid too, so with autoClose set the window closes as soon as a valid licence is present,
 * either when it opens or after a deploy. The first refreshStatus that finds no error also starts
 * the licence session and hands it to MainUi.
 */
package com.selmevik.workflowfornuix.ui.general;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.licence.Licence;
import com.selmevik.licence.LicenceFactory;
import com.selmevik.licence.services.Credentials;
import com.selmevik.licence.services.LicenceInfo;
import com.selmevik.licence.services.Product;
import com.selmevik.licence.services.WorkflowUiLicenceSession;
import com.selmevik.utils.general.ExceptionUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.general.Options;
import com.selmevik.utils.ui.CustomJFileChooser;
import com.selmevik.utils.ui.JTextFieldWithPopupMenu;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.ui.MainUi;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Licence window: shows the version, the Nuix licence and the state of the Selmevik licence, and
 * deploys a licence file or activates a licence online. A licence is deployed only when
 * LicenceFactory finds no error in it; every refusal is shown to the user.
 */
public class LicenceForm extends JFrame {
    private static final Logger LOGGER = LogManager.getLogger(LicenceForm.class);

    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    private ExecutionContext executionContext;
    private MainUi mainUi;
    /**
     * Taken from LicenceFactory.getInstance for the execution context; every read, check and
     * deploy goes through it.
     */
    private LicenceFactory licenceFactory;
    /**
     * When set, the window closes itself as soon as the licence is valid, so the start goes on.
     */
    private boolean autoClose = false;
    /**
     * Null means the factory reported no error at the last refreshStatus; closeIfValid relies on
     * this.
     */
    private String licenceErrorMessage;

    private JLabel labelVersion;
    private JLabel labelVersionValue;
    private JLabel labelNuixLicence;
    private JTextArea textAreaNuixLicence;
    private JLabel labelStatus;
    private JTextArea textAreaStatus;
    private JLabel labelLicenceFile;
    private JButton buttonLoadLicence;
    private JLabel labelLicenceId;
    private JTextFieldWithPopupMenu textFieldLicenceId;
    private JLabel labelLicenceKey;
    private JPasswordField passwordFieldLicenceKey;
    private JButton buttonActivate;
    private JButton buttonClose;

    public LicenceForm(ExecutionContext executionContext, MainUi mainUi) {
        this.executionContext = executionContext;
        this.mainUi = mainUi;
        licenceFactory = LicenceFactory.getInstance(executionContext);
        initComponents();

        labelVersionValue.setText(executionContext.getVersion().toString());
        String softwareSysId = licenceFactory.getSoftwareSysId();
        // A missing system id is shown as empty text rather than the word null.
        textAreaNuixLicence.setText(licenceFactory.getSoftwareDetails()
                + iu.getFormattedString("LicenceForm.Format.SystemId", softwareSysId == null ? "" : softwareSysId));
        Credentials credentials = licenceFactory.getCredentials();
        // Stored credentials fill in the activation fields, so activating again needs no retyping.
        if (credentials != null) {
            textFieldLicenceId.setText(credentials.getLicenseId());
            passwordFieldLicenceKey.setText(credentials.getLicenseKey());
        }
        // Runs before pack, so the status text is in place when the window is sized.
        refreshStatus();
        pack();
        // This frame has no owner, so getOwner gives null and the window is centred on the screen.
        setLocationRelativeTo(getOwner());

        addWindowListener(new WindowAdapter() {
            // closeIfValid waits until the window has opened, so a caller can still call
            // setAutoClose after construction and before showing the window.
            @Override
            public void windowOpened(WindowEvent e) {
                closeIfValid();
            }
        });
    }

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    private void closeIfValid() {
        if (autoClose && licenceErrorMessage == null) {
            dispose();
        }
    }

    /**
     * Shows the deployed licence, or why there is none that can be used. A valid licence starts
     * the UI licence session when none runs yet.
     */
    private void refreshStatus() {
        // The factory's check of the deployed licence comes first. When it finds an error, only
        // that error is shown and no licence session is started.
        licenceErrorMessage = licenceFactory.getLicenceErrorMessage();
        if (licenceErrorMessage != null) {
            textAreaStatus.setText(iu.getFormattedString("Licence.Format.Invalid", licenceErrorMessage));
            return;
        }
        LicenceInfo licenceInfo = null;
        Credentials credentials = licenceFactory.getCredentials();
        // Cached licence info is read only when credentials are stored. If reading it fails, the
        // failure is logged and the deployed licence is used instead.
        if (credentials != null) {
            try {
                licenceInfo = licenceFactory.getDeployedLicenceInfo();
            } catch (IOException e) {
                LOGGER.warn("Cannot get license info from cache", e);
            }
        }
        Licence licence = licenceFactory.getDeployedLicence();
        // Without cached info, the info comes from converting the deployed licence, so the session
        // gets info from either source.
        if (licenceInfo == null) {
            licenceInfo = licenceFactory.convert(licence);
        }
        // When a licence file is deployed, its text is shown ahead of the cached info.
        textAreaStatus.setText(licence != null ? licence.toFormattedString() : licenceInfo.toFormattedString());
        // Only one session is started for MainUi; later refreshes after a new deploy keep the one
        // already running.
        if (mainUi.getLicenceSession() == null) {
            WorkflowUiLicenceSession licenceSession = new WorkflowUiLicenceSession(executionContext, credentials, licenceInfo,
                    licenceFactory.getNuixLicence(), Product.WORKFLOW, executionContext.getVersion().toString(),
                    executionContext.nuixVersion.toString(), Options.getInstance().getKey(), Options.getInstance().getDiagnosticLevel());
            licenceSession.startSchedule();
            mainUi.setLicenceSession(licenceSession);
        }
    }

    /**
     * Uses the same Invalid format as the status area, in a modal error dialog that carries the
     * window's title.
     */
    private void showRefusal(String errorMessage) {
        JOptionPane.showMessageDialog(this, iu.getFormattedString("Licence.Format.Invalid", errorMessage),
                getTitle(), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * The file is deployed only when it holds a licence that LicenceFactory accepts for this
     * installation.
     */
    private void buttonLoadLicenceActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(CustomJFileChooser.FILES_ONLY);
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("LicenceForm.Formats.Licence"), "bin"));
        // Cancelling the chooser leaves everything unchanged and skips the refresh.
        if (jFileChooser.showOpenDialog(this) != CustomJFileChooser.APPROVE_OPTION) {
            return;
        }
        File licenceFile = jFileChooser.getSelectedFile();
        LOGGER.info("Loading licence file " + licenceFile);
        try {
            Licence licence = licenceFactory.readLicenceFromFile(licenceFile);
            // A file with no licence in it is refused with its own message. Otherwise the
            // factory's check of the licence that was read decides.
            String errorMessage = licence == null ? iu.getString("Licence.Error.NoLicenceFound")
                    : licenceFactory.getLicenceErrorMessage(licence);
            if (errorMessage != null) {
                LOGGER.warn("Licence file refused, " + errorMessage);
                showRefusal(errorMessage);
                return;
            }
            // Reached only when that check gives no error message.
            licenceFactory.setDeployedLicence(licence);
        } catch (Exception ex) {
            LOGGER.error("Cannot deploy licence file " + licenceFile, ex);
            showRefusal(ExceptionUtils.getExceptionPrintableMessage(ex));
        }
        refreshStatus();
        closeIfValid();
    }

    /**
     * The licence server is asked for the licence of the id and key. The credentials are stored
     * only when LicenceFactory accepts the licence the server returns.
     */
    private void buttonActivateActionPerformed(ActionEvent e) {
        Credentials credentials = new Credentials();
        // The id is trimmed of surrounding spaces; the key is taken exactly as typed.
        credentials.setLicenseId(textFieldLicenceId.getText().trim());
        credentials.setLicenseKey(new String(passwordFieldLicenceKey.getPassword()));
        try {
            // The server's answer is checked before anything is stored here. On a refusal this
            // method returns before setDeployedCredentials, so it stores nothing.
            LicenceInfo licenceInfo = licenceFactory.getServerLicenseInfo(credentials);
            String errorMessage = licenceFactory.getLicenceErrorMessage(licenceInfo);
            if (errorMessage != null) {
                LOGGER.warn("Licence activation refused, " + errorMessage);
                showRefusal(errorMessage);
                return;
            }
            // The credentials and the info are stored only after the check found no error.
            licenceFactory.setDeployedCredentials(credentials);
            licenceFactory.cacheLicenseInfo(licenceInfo);
        } catch (Exception ex) {
            LOGGER.error("Cannot activate licence " + credentials.getLicenseId(), ex);
            showRefusal(ExceptionUtils.getExceptionPrintableMessage(ex));
            // Returns without a refresh, so the status area keeps the state from before the
            // attempt.
            return;
        }
        refreshStatus();
        closeIfValid();
    }

    private void initComponents() {
        labelVersion = new JLabel();
        labelVersionValue = new JLabel();
        labelNuixLicence = new JLabel();
        textAreaNuixLicence = new JTextArea();
        labelStatus = new JLabel();
        textAreaStatus = new JTextArea();
        labelLicenceFile = new JLabel();
        buttonLoadLicence = new JButton();
        labelLicenceId = new JLabel();
        textFieldLicenceId = new JTextFieldWithPopupMenu();
        labelLicenceKey = new JLabel();
        passwordFieldLicenceKey = new JPasswordField();
        buttonActivate = new JButton();
        buttonClose = new JButton();

        //======== this ========
        setTitle(iu.getString("LicenceForm.this.title"));
        setIconImage(new ImageIcon(getClass().getResource("/icons/Logo.png")).getImage());
        // Closing from the title bar only disposes this window, as the Close button and
        // closeIfValid do.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        Container contentPane = getContentPane();
        // The columns are a gap, the labels, a field that grows from at least 200 dlu, the buttons
        // and a gap; the status row is at least 60 dlu high. A component placed with CC.xywh(4, y,
        // 3, 1) covers columns 4 to 6, that is, the field, the gap and the button column.
        contentPane.setLayout(new FormLayout(
            "$ugap, default, $lcgap, [200dlu,default]:grow, $lcgap, default, $ugap",
            "$ugap, default, $pgap, top:default, $lgap, top:[60dlu,default], $pgap, default, $pgap, 2*(default, $lgap), default, $pgap, default, $ugap"));

        labelVersion.setText(iu.getString("LicenceForm.labelVersion.text"));
        contentPane.add(labelVersion, CC.xy(2, 2));
        contentPane.add(labelVersionValue, CC.xywh(4, 2, 3, 1));

        labelNuixLicence.setText(iu.getString("LicenceForm.labelNuixLicence.text"));
        contentPane.add(labelNuixLicence, CC.xy(2, 4));
        textAreaNuixLicence.setEditable(false);
        textAreaNuixLicence.setLineWrap(true);
        contentPane.add(textAreaNuixLicence, CC.xywh(4, 4, 3, 1));

        labelStatus.setText(iu.getString("LicenceForm.labelStatus.text"));
        contentPane.add(labelStatus, CC.xy(2, 6));
        textAreaStatus.setEditable(false);
        textAreaStatus.setLineWrap(true);
        textAreaStatus.setWrapStyleWord(true);
        // Only the status area sits in a scroll pane that fills its cell, so long licence text
        // scrolls instead of growing the window.
        contentPane.add(new JScrollPane(textAreaStatus), CC.xywh(4, 6, 3, 1, CC.FILL, CC.FILL));

        labelLicenceFile.setText(iu.getString("LicenceForm.labelLicenceFile.text"));
        contentPane.add(labelLicenceFile, CC.xy(2, 8));
        buttonLoadLicence.setText(iu.getString("LicenceForm.buttonLoadLicence.text"));
        buttonLoadLicence.addActionListener(e -> buttonLoadLicenceActionPerformed(e));
        contentPane.add(buttonLoadLicence, CC.xy(6, 8));

        labelLicenceId.setText(iu.getString("LicenceForm.labelLicenceId.text"));
        contentPane.add(labelLicenceId, CC.xy(2, 10));
        contentPane.add(textFieldLicenceId, CC.xywh(4, 10, 3, 1));
        labelLicenceKey.setText(iu.getString("LicenceForm.labelLicenceKey.text"));
        contentPane.add(labelLicenceKey, CC.xy(2, 12));
        contentPane.add(passwordFieldLicenceKey, CC.xywh(4, 12, 3, 1));
        buttonActivate.setText(iu.getString("LicenceForm.buttonActivate.text"));
        buttonActivate.addActionListener(e -> buttonActivateActionPerformed(e));
        contentPane.add(buttonActivate, CC.xy(6, 14));

        buttonClose.setText(iu.getString("LicenceForm.buttonClose.text"));
        // Close disposes the window whatever the licence state, just as the title-bar close does.
        buttonClose.addActionListener(e -> dispose());
        contentPane.add(buttonClose, CC.xy(6, 16));
    }
}
