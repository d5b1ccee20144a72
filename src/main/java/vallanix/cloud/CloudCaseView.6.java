package vallanix.cloud;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belsatec.cloud.CloudCaseManager;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;
import sellemex.cloud.CloudContact;
import sellemex.cloud.ICloudCaseView;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CCloudCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CloudMultiCaseChain;
import sellemex.types.RawImage;

/**
 * Cloud send panel that builds case thumbnails, reads and checks receiver addresses, saves new
 * contacts and shows estimated package sizes.
 */
public class CloudCaseView extends RxPanel implements ICloudCaseView {

    RxTextField m_SendToField = null;
    JLabel m_IncomingAndTotalSizeField;
    JLabel m_NewCaseSizeField;

    CloudServicesProxyFacade m_CloudServices;
    private List<CloudContact> m_contactList;
    private JCheckBox m_IncludeViewerBox;
    private IRxApplication m_App;
    private IImagingProxy m_ImagingProxy;

    /**
     * These are the combo's display strings, and updateSizeFields matches the selected item
     * against them with equals, so the combo must hold exactly these values.
     */
    static final String EXPORT_TYPE_STLS = ResBase.L_SEND_ONLY_CADCAM_STLS;
    static final String EXPORT_TYPE_LAB_FILES = ResBase.L_SEND_CADCAM_LAB_FILES;
    static final String EXPORT_TYPE_3SHAPE_FILES = ResBase.L_SEND_3SHAPE_LAB_FILES;
    static final String EXPORT_TYPE_NATIVE_CASE = ResBase.L_SEND_NATIVE_PLANCAD;

    JComboBox m_CadCamExportOptionsCombo;

    CloudCaseManager m_cloudCaseManager;

    CloudSenderDlg m_cloudSenderDlg;

    JCheckBox m_bwCompatibilityCb;

    boolean m_isInModelAnalyzerExportMode = false;
    boolean m_isTruAbutmentExport = false;

    /**
     * Thumbnails are scaled so that their height is 28 pixels less than the panel height.
     */
    final double ICON_HEIGHT = TIMELINE_DATA_PANEL_DIMS.getHeight() - 28;

    /**
     * Builds a grayscale thumbnail from the middle frame of a volume. If the image has no usable
     * raw data, a preview image is fetched instead. Returns null if neither source gives a frame
     * wider and taller than one pixel.
     */
    private ImageIcon generate3dThumbnail(ImageIcon imIcon, CImage cimage) {
        if (cimage == null) {
            return null;
        }
        CImage prevImage = null;
        RawImage r = cimage.getRawImage();
        if (r == null || r.getWidth() < 1 || r.getHeight() < 1) {
            try {
                prevImage = m_ImagingProxy.getPreviewCImage(cimage, -1);
                if (prevImage != null) {
                    r = prevImage.getRawImage();
                }
            } catch (Exception e) {
                // The failure is only logged, and the checks below then decide on whatever raw
                // image is left.
                RxLogWriter.writeLogMsg("Error fetching preview image from DB: " + e.getMessage());
                e.printStackTrace();
            }

        }

        if (r == null) {
            RxLogWriter.writeLogMsg("Unable to populate 3D volume preview image, raw im null");
            return null;
        }
        if (r == null || r.getWidth() <= 1 || r.getHeight() <= 1 || r.getData16() == null || r.getData16()[0] == null) {
            RxLogWriter.writeLogMsg("failed to generate 3D preview");
            return null;
        }
        short rdata16[] = r.getData16()[0];
        // Picks the middle frame, or the upper one of the two middle frames. For example, 5 frames
        // give max 4, midval 2 and sel 2, and 4 frames give max 3, midval 1 and sel 2. With 0
        // frames, max is -1 and sel is -1, which the clamp below raises to 0.
        int max = r.getNumFrames() - 1;
        int midval = (max / 2);
        int sel = max - midval;

        if (sel >= r.getNumFrames()) {
            sel = r.getNumFrames() - 1;
        }
        if (sel < 0) {
            sel = 0;
        }
        // If the chosen frame has no data, frame 0 is used instead; it was already checked to be
        // non-null.
        if (r.getData16()[sel] != null) {

            rdata16 = r.getData16()[sel];
        }

        int bblen = rdata16.length;
        if (bblen < 1) {
            bblen = (int) (r.getWidth() * r.getHeight());
        }

        // The buffer is one byte per row longer than the frame. Bytes past rdata16.length stay
        // zero.
        byte buf[] = new byte[bblen + r.getHeight()];

        for (int i = 0; i < rdata16.length; i++) {

            short val = rdata16[i];
            // Negative samples are shifted up by 1000, then every sample is divided by 15 and
            // capped at 255. For example, -1000 gives 0, -200 gives 53, 3000 gives 200, and 4000
            // gives 266, which is capped to 255.
            if (val < 0) {
                val += 1000;
            }
            val = (short) (val / 15);
            if (val > 255) {
                val = 255;
            }

            buf[i] = (byte) val;
        }
        BufferedImage bufIm = ImageTools.createGrayscaleImage(r.getWidth(), r.getHeight(), buf);
        ImageIcon thumbnailIcon = null;
        if (bufIm != null) {
            // The scale makes the icon ICON_HEIGHT tall. For example, with an ICON_HEIGHT of 100
            // and a height of 400, the scale is 0.25.
            double scale = ICON_HEIGHT / bufIm.getHeight();
            bufIm = ImageTools.scaleImage(bufIm, scale, 2);
            thumbnailIcon = new ImageIcon(bufIm);

        }

        return thumbnailIcon;

    }

    private ImageIcon getImageThumbnail(ImageIcon imIcon, CImage cimage) {
        CDecodedImage cdimage = new CDecodedImage(cimage);
        return getImageThumbnail(imIcon, cdimage);
    }

    /**
     * Returns null if no display image can be produced, for example after a decode failure.
     */
    private ImageIcon getImageThumbnail(ImageIcon imIcon, CDecodedImage cdimage) {
        BufferedImage thumbnailImage = null;

        // A thumbnail is generated only when the image has neither array data nor a transfer
        // image.
        if ((cdimage.getCImage().getArrImage() == null || cdimage.getCImage().getArrImage().length < 1) && cdimage.getCImage().getTransferImage()
                == null) {

            m_cloudCaseManager.generateThumbnailCImage(cdimage.getCImage());
        }

        // Decoding is skipped when an original image already exists, and always for image type 9.
        if (cdimage.getOrigImage() == null && cdimage.getImageType() != 9) {
            try {
                cdimage.decode(false);
            } catch (Exception e1) {
                RxLogWriter.writeLogMsg("Error decoding thumbnail image: " + e1.getMessage());
                e1.printStackTrace();
            }

        }
        BufferedImage dispImage = cdimage.getDisplayImage(true);
        if (dispImage != null) {
            double scale = ICON_HEIGHT / dispImage.getHeight();
            thumbnailImage = ImageTools.scaleImage(dispImage, scale, 2);
        }

        ImageIcon thumbnailIcon = null;
        if (thumbnailImage != null) {
            thumbnailIcon = new ImageIcon(thumbnailImage);
        }
        return thumbnailIcon;
    }

    @Override
    public String[] getReceiverEmails(boolean warnIfMissing) {
        String[] receiverEmailsTrimmed = {};

        if (m_isTruAbutmentExport) {
            String truAbutmentReceiverEmail = RxSettings.getGS(910, "lab@partner-lab.example");
            receiverEmailsTrimmed = new String[1];
            receiverEmailsTrimmed[0] = truAbutmentReceiverEmail;

            return receiverEmailsTrimmed;
        }

        try {

            String receiverEmails = m_SendToField.getText();
            receiverEmailsTrimmed = splitReceiverEmails(receiverEmails);

            List<String> unEligibleEmails = validateEmails(receiverEmailsTrimmed);

            // With warnIfMissing set, an empty field or any invalid address shows an error dialog
            // and returns an empty array. Without it, invalid addresses are returned unchanged.
            if (warnIfMissing) {

                if (receiverEmails.isEmpty()) {
                    JOptionPane.showMessageDialog(m_App.getMainFrame(),
                            ResBase.ERR_RECEIVER_ADDRESS_IS_MISSING,
                            ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
                    RxLogWriter.writeLogMsg("Set the cloud receiver ID (email address)\n");
                    receiverEmailsTrimmed = new String[0];
                }

                if (unEligibleEmails != null && !unEligibleEmails.isEmpty()) {

                    String unEligibleEmailsMsg = "<html>" + ResBase.MSG_ENSURE_EMAILS_CORRECT_FORMAT + ":<br/>";

                    for (String uneligibleEmail : unEligibleEmails) {
                        unEligibleEmailsMsg += uneligibleEmail + "<br/>";
                    }

                    unEligibleEmailsMsg += "</html>";

                    JOptionPane.showMessageDialog(m_App.getMainFrame(),
                            unEligibleEmailsMsg,
                            ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
                    RxLogWriter.writeLogMsg(unEligibleEmailsMsg);

                    receiverEmailsTrimmed = new String[0];
                }

            }

        } catch (Exception e) {
            // On failure, whatever was assigned before it is returned; at minimum this is the
            // initial empty array.
            RxLogWriter.writeLogMsg("Error while fetching case receivers info: " + e.getMessage());
            e.printStackTrace(System.out);
        }

        return receiverEmailsTrimmed;
    }

    private List<String> validateEmails(String[] receiverEmailsTrimmed) {
        ArrayList<String> uneligibleEmails = new ArrayList<String>();

        for (String email : receiverEmailsTrimmed) {
            if (email != null && !email.isEmpty()) {
                String[] emailParts = email.split("@");
                if (!email.contains("@") || emailParts.length < 2
                        || emailParts.length > 2 || !emailParts[1].contains(".")) {
                    uneligibleEmails.add(email);
                }
            }
        }

        return uneligibleEmails;
    }

    @Override
    public void close(CloudMultiCaseChain multiCaseChain) {
        Thread contactUpdThread = new Thread(new Runnable() {
            @Override
            public void run() {

                String sendAddresses = m_SendToField.getText();
                String[] emails = splitReceiverEmails(sendAddresses);

                for (String sendAddress : emails) {
                    boolean addressAlreadyInContacts = false;
                    if (m_contactList != null) {
                        for (CloudContact contact : m_contactList) {

                            // Addresses are matched to existing contacts by alternate email,
                            // ignoring case.
                            if (sendAddress != null && contact.getAltEmail() != null && contact.getAltEmail().equalsIgnoreCase(sendAddress)) {
                                addressAlreadyInContacts = true;
                            }

                            if (contact.isDirty()) {
                                System.out.println("Updating contact " + sendAddress);
                                m_CloudServices.setOrUpdateContact(contact.getAltName(), contact.getAltEmail(), contact.getAltCompany(), contact.getAltCity(), contact.getStatus());
                            }
                        }
                    }

                    // An address becomes a new contact with status 1 only if it is longer than 2
                    // characters and matched no existing contact.
                    if (sendAddress != null && sendAddress.length() > 2 && !addressAlreadyInContacts) {
                        System.out.println("Adding new contact " + sendAddress);
                        m_CloudServices.setOrUpdateContact(null, sendAddress, null, null, 1);
                    }

                }
            }

        });

        contactUpdThread.start();

        // Export data is torn down only in Model Analyzer export mode.
        if (m_isInModelAnalyzerExportMode) {
            this.m_cloudCaseManager.tearDownCurrentExportData();
        }

        if (m_cloudSenderDlg != null) {
            this.m_cloudSenderDlg.dispose();
        }

        if (m_cloudCaseManager != null) {
            m_cloudCaseManager.openCaseView(multiCaseChain, false);
        }
    }

    @Override
    public void showOrderNotValid() {
        RxLogWriter.writeLogMsg("Order of this cloud account is not active, disabling cloud send...\n");
        JOptionPane.showMessageDialog(m_App.getMainFrame(),
                "<html>"
                + ResBase.MSG_ORDER_NOT_VALID_LINE1 + "<br />"
                + ResBase.MSG_ORDER_NOT_VALID_LINE2 + "<br />"
                + ResBase.MSG_ORDER_NOT_VALID_LINE3
                + "</html>",
                ResBase.L_TALTALOR_ONLINE, JOptionPane.WARNING_MESSAGE);

        this.validate();

    }

    public void showAccountSpaceFull() {
        RxLogWriter.writeLogMsg("Account space full, disabling cloud send temporarily...\n");
        JOptionPane.showMessageDialog(m_App.getMainFrame(),
                "<html>"
                + ResBase.MSG_ORDER_ORDER_FULL_LINE1 + "<br />"
                + ResBase.MSG_ORDER_ORDER_FULL_LINE2 + "<br />"
                + ResBase.MSG_ORDER_ORDER_FULL_LINE3
                + "</html>",
                ResBase.L_TALTALOR_ONLINE, JOptionPane.WARNING_MESSAGE);

        this.validate();
    }

    /**
     * The sizes are computed on a new thread, and the labels are written on the event dispatch
     * thread through invokeLater.
     */
    private synchronized void updateSizeFields() {
        Thread updateSizeFieldThread = new Thread(new Runnable() {
            @Override
            public void run() {

                String cadCamOptionSel = (String) m_CadCamExportOptionsCombo.getSelectedItem();

                CloudMultiCaseChain cloudMultiCaseChain = null;
                if (m_cloudCaseManager != null) {
                    cloudMultiCaseChain = m_cloudCaseManager.getCurrentCaseChain();
                } else {
                    RxLogWriter.writeLogMsg("Cloud case mngr was not initialized yet");
                }

                if (cloudMultiCaseChain == null) {
                    // No case chain available: clear the size fields, retrying briefly
                    // until the labels exist
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            int updatedIter = 0;
                            final int iter_max = 10;
                            do {
                                if (m_NewCaseSizeField != null && m_IncomingAndTotalSizeField != null) {
                                    m_NewCaseSizeField.setText("");
                                    m_IncomingAndTotalSizeField.setText("");

                                    m_NewCaseSizeField.validate();
                                    m_IncomingAndTotalSizeField.validate();

                                    updatedIter = iter_max;

                                } else {
                                    updatedIter++;
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            } while (updatedIter < iter_max);
                        }
                    });

                    return;

                } else {

                    CCloudCase latestExistingCase = cloudMultiCaseChain.getLatestExistingSubCase();

                    m_cloudCaseManager.defineUpdateCasesUnderActiveMultiCase();
                    cloudMultiCaseChain.calculateAllContentSizes(m_ImagingProxy);

                    long unloadedSizeBytes = cloudMultiCaseChain.getUnloadedSize();
                    long newPackageNonIncrementalSizeBytes = cloudMultiCaseChain.getNewPackageNonIncrementalEstimation();
                    long newPackageIncrementalSizeBytes = cloudMultiCaseChain.getNewPackageIncrementalEstimation();

                    long newCadCamNativeCasePackageSizeBytes = cloudMultiCaseChain.getNewCadCamNativeCasePackageEstimation();
                    long newCadCamLabFilesPackageSizeBytes = cloudMultiCaseChain.getNewCadCamLabFilesPackageEstimation();
                    long newCadCam3ShapePackageSizeBytes = cloudMultiCaseChain.getNewCadCam3ShapePackageEstimation();
                    long newCadCamOnlySTLsPackageSizeBytes = cloudMultiCaseChain.getNewCadCamOnlySTLsPackageEstimation();

                    long newCaseSize = 0;

                    final boolean isReplyMode = (m_cloudCaseManager != null ? m_cloudCaseManager.isReplyMode() : false);
                    // The full (non-incremental) estimate is used unless the case is in reply mode
                    // with the compatibility box unticked.
                    newCaseSize = (m_bwCompatibilityCb != null && m_bwCompatibilityCb.isSelected()) || !isReplyMode ? newPackageNonIncrementalSizeBytes : newPackageIncrementalSizeBytes;

                    if (cadCamOptionSel != null) {
                        // The STL estimate is checked separately. The other three CAD/CAM options
                        // are exclusive, and at most one of their estimates is added.
                        if (cadCamOptionSel.equals(EXPORT_TYPE_STLS)) {
                            newCaseSize += newCadCamOnlySTLsPackageSizeBytes;
                        }

                        if (cadCamOptionSel.equals(EXPORT_TYPE_NATIVE_CASE)) {
                            newCaseSize += newCadCamNativeCasePackageSizeBytes;
                        } else if (cadCamOptionSel.equals(EXPORT_TYPE_LAB_FILES)) {
                            newCaseSize += newCadCamLabFilesPackageSizeBytes;
                        } else if (cadCamOptionSel.equals(EXPORT_TYPE_3SHAPE_FILES)) {
                            newCaseSize += newCadCam3ShapePackageSizeBytes;
                        }
                    }
                    // Estimated size of the bundled viewer
                    newCaseSize += m_IncludeViewerBox != null && m_IncludeViewerBox.isSelected() ? 266034176L : 0L;

                    // Viewer example: the viewer alone adds 266034176 bytes, which displays as
                    // "253 MB".
                    final String newCaseSizeStrFinal = createSizeStrWithSuitedUnits(newCaseSize);

                    String localSizeStr = createSizeStrWithSuitedUnits(unloadedSizeBytes);

                    // For statuses 32 and 37, or when nothing is unloaded, the plain unloaded size
                    // is shown. Status 25, 26 or 27 appends the "available" label, and 33 shows 0
                    // as available.
                    if (unloadedSizeBytes > 0 && latestExistingCase != null && latestExistingCase.getInternalStatus() != 32 && latestExistingCase.getInternalStatus() != 37) {
                        if (latestExistingCase.getInternalStatus() == 25 || latestExistingCase.getInternalStatus() == 27 || latestExistingCase.getInternalStatus() == 26) {
                            localSizeStr = createSizeStrWithSuitedUnits(unloadedSizeBytes) + " " + ResBase.L_AVAILABLE;
                        }

                        if (latestExistingCase.getInternalStatus() == 33) {
                            localSizeStr = createSizeStrWithSuitedUnits(0) + " " + ResBase.L_AVAILABLE;
                        }
                    }

                    final String localSizeStrFinal = localSizeStr;

                    cloudMultiCaseChain.getLatestSubCase();

                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if (m_NewCaseSizeField != null) {
                                m_NewCaseSizeField.setText(newCaseSizeStrFinal);
                                m_NewCaseSizeField.validate();
                            }

                            if (m_IncomingAndTotalSizeField != null) {
                                m_IncomingAndTotalSizeField.setText(localSizeStrFinal);
                                m_IncomingAndTotalSizeField.validate();
                            }

                        }
                    });


                }

            }
        });
        updateSizeFieldThread.start();
    }

    /**
     * Thresholds are inclusive and division truncates. For example, 1024 gives "1024 bytes", 1025
     * gives "1 KB", 1048576 gives "1024 KB" and 1572864 gives "1 MB".
     */
    private String createSizeStrWithSuitedUnits(long sizeBytes) {
        String sizeStr = "";
        if (sizeBytes <= 1024) {
            sizeStr = Long.toString(sizeBytes) + " " + ResBase.L_BYTES;
        } else if (sizeBytes <= 1024 * 1024) {
            sizeStr = Long.toString(sizeBytes / 1024) + " " + ResBase.L_KB;
        } else {
            sizeStr = Long.toString(sizeBytes / 1024 / 1024) + " " + ResBase.L_MB;
        }
        return sizeStr;
    }

    @Override
    public void setInitialFocus() {
        if (m_SendToField != null) {
            m_SendToField.requestFocusInWindow();
        }
    }

    /**
     * A fresh instance is enough here, because showCloudError uses null as the dialog parent and
     * touches no instance fields.
     */
    public static void showCloudErrorSt(int nRes) {
        CloudCaseView instance = new CloudCaseView();
        instance.showCloudError(nRes);

    }

    @Override
    public void showCloudError(int nRes) {
        final String HTML_BEGIN = "<html>";
        final String HTML_END = "</html>";
        final String HTML_BR = "<br />";
        if (nRes == 500) {
            JOptionPane.showMessageDialog(null,
                    HTML_BEGIN + ResBase.ERR_UPLOAD_FAILED + "." + HTML_BR
                    + ResBase.E_SERVER_UNABLE_TO_PROCESS
                    + " (" + Integer.toString(nRes) + "). "
                    + ResBase.L_TRY_AGAIN_LATER + HTML_BR,
                    ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
            RxLogWriter.writeLogMsg("Cloud: Upload failed. Internal server error " + nRes);
        } else if (nRes == 503) {
            JOptionPane.showMessageDialog(null,
                    HTML_BEGIN + ResBase.ERR_UPLOAD_FAILED + "." + HTML_BR
                    + ResBase.E_CLOUD_SERVER_NOT_REACHED
                    + " (" + RxText.E_ERROR + " " + Integer.toString(nRes) + ")." + HTML_BR
                    + ResBase.L_CLOUD_CHECK_CABLE_CONNECTIONS + HTML_END,
                    ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
            RxLogWriter.writeLogMsg("Cloud: Upload failed. Service unavailable " + nRes);
        } else if (nRes == -11) {
            JOptionPane.showMessageDialog(null,
                    HTML_BEGIN + ResBase.ERR_UPLOAD_FAILED + "." + HTML_BR
                    + "Error during Cloud package creation. Please try again."
                    + HTML_END,
                    ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
            RxLogWriter.writeLogMsg("Error during Cloud package creation. " + nRes);
        } else if (nRes == -12) {
            JOptionPane.showMessageDialog(null,
                    HTML_BEGIN + ResBase.ERR_UPLOAD_FAILED + "." + HTML_BR
                    + "Error occurred during Cloud upload. Please try again."
                    + HTML_END,
                    ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
            RxLogWriter.writeLogMsg("Undetermined error occurred during Cloud export. " + nRes);
        } else {
            showGeneralCloudError(nRes);
        }
    }

    public static void showCloudActionsNotEnabled() {

        JOptionPane.showMessageDialog(null,
                "<html>"
                + ResBase.MSG_CLOUD_SERVICES_TEMP_UNAVAILABLE + "<br />"
                + ResBase.L_TRY_AGAIN_LATER
                + "</html>",
                ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);

    }

}
