package vallanix.cloud;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.ui.TitledGridBagPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxPanel;

import romexis_laf.BusyIndicator;
import romexis_laf.LAFConstants;
import ralradex.tools.RxLogWriter;
import sellemex.cloud.ICloudCaseView;
import sellemex.cloud.ICloudPackageInputHandler;
import sellemex.cloud.UnimportedCloudContent;
import sellemex.tools.ImageTools;
import sellemex.types.CCloudCase;
import sellemex.types.CCloudCaseBase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

/**
 * View for displaying a cloud case
 *
 */
public class CloudCaseView extends RxPanel implements ICloudCaseView {
    
    // variables
    ICloudPackageInputHandler m_cloudInputHandler;

    // busy indicator
    BusyIndicator m_BusyAnim;
    
    // size variables
    Dimension TIMELINE_DATA_PANEL_DIMS = new Dimension(300, 100);
    /**
     * Its width sets the half width of each part of an entry, and its height is the lowest height
     * an entry gets. Assign it before init() runs.
     */
    Dimension m_timelineEntryOuterSize = EMPTY_PANEL_DIMS;
    /**
     * Field initializers run in declaration order, so this must stay below
     * TIMELINE_DATA_PANEL_DIMS. With its height of 100 this gives 100 - 28 = 72 pixels for every
     * content icon.
     */
    final double ICON_HEIGHT = TIMELINE_DATA_PANEL_DIMS.getHeight() - 28;
    
    /**
     * One timeline entry for a case made of one or more sub cases: sender and description on the
     * left, one button per content item on the right.
     */
    class CloudTimelineEntry extends JPanel {

        ArrayList<CCloudCase> subCases;
        /**
         * Set at the end of init(). It stays 0 when init() returns early.
         */
        int elementHeight = 0;
        int ownerIndication = 1; // 0 gray, otherwise blue
        
        /**
         * Builds the whole entry. subCases, ownerIndication and m_timelineEntryOuterSize must be
         * set before this is called. With no usable first case, the panel is left without
         * children.
         */
        private void init() {

            // determine baseline box color
            Color bgColor = ownerIndication == 0 ? LAFConstants.PANEL_BORDER_GREY1
                    : LAFConstants.PANEL_BORDER_HERO_BLUE_TINT;
            
            // create the base panel where all else is put
            JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            
            // create a rounded border to the panel
            Border outer = BorderFactory.createEmptyBorder(5, 5, 5, 5);
            float borderLineThickness = 6.0f;
            // The empty outer border keeps a 5 pixel margin around the rounded line.
            basePanel.setBorder(BorderFactory.createCompoundBorder(outer, 
                RoundedBorder.createRoundedBorder(16, 
                        borderLineThickness, bgColor, null)));
            // Both panels are transparent so the parent shows outside the rounded corners.
            basePanel.setOpaque(false);
            setOpaque(false);

            // Returns before anything is added, so the entry stays empty and elementHeight stays
            // 0.
            if(subCases == null || subCases.isEmpty()) {
            	RxLogWriter.writeLogMsg("Exception: multicase had no content");
                return;
            }

            // Get the first sub case, needed for getting the sender info
            CCloudCase firstCase = subCases.get(0);
            // A null first case also returns without adding anything, but nothing is logged.
            if(firstCase == null) {
            	return;
            }
            
            //-- create panels and other to hold the data
            
            // left wing panel which will hold the text data
            // x-axis
            JPanel leftWingContentPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            leftWingContentPanel.setBackground(bgColor);
            
            // right wing panel which will hold the images
            // x-axis
            JPanel rightWingImagesPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            rightWingImagesPanel.setBackground(bgColor);
            
            // max width of the base panel too
            int timelineEntryPanelHalfWidth = (int)m_timelineEntryOuterSize.getWidth()/2 - 20;
            
            // sender fields: Y-axis
            JPanel dataPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            dataPanel.setOpaque(false);
            
            // images, main panel (pile of rows)
            JPanel imageContentOuterPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            imageContentOuterPanel.setOpaque(false);
            
            // images, inner panel
            // every sub-line is a row X-axis
            JPanel imageContentInnerPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            imageContentInnerPanel.setOpaque(false);
            // The glue above the rows pushes them to the bottom when the panel is taller than its
            // content.
            imageContentOuterPanel.add(Box.createVerticalGlue());
            imageContentOuterPanel.add(PanelFactory.createFillerY(7));
            imageContentOuterPanel.add(imageContentInnerPanel);
            imageContentOuterPanel.add(PanelFactory.createFillerY(10));
            
            leftWingContentPanel.add(dataPanel);
            rightWingImagesPanel.add(imageContentOuterPanel);
            
            //-- sender info
            String creatorNameStr = firstCase.getSenderEmail();

            //+++ sender fields
            JPanel caseCreatorFieldPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            caseCreatorFieldPanel.setOpaque(false);
            JLabel caseCreatorNameFieldTxt = new JLabel(creatorNameStr);
            caseCreatorFieldPanel.add(PanelFactory.createFillerX(10));
            caseCreatorFieldPanel.add(caseCreatorNameFieldTxt);
            // Gray text on the gray entry, white text on the blue one.
            if(ownerIndication == 0) {
                caseCreatorNameFieldTxt.setForeground(TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR_GRAY);
            }
            else {
                caseCreatorNameFieldTxt.setForeground(TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR_WHITE);
            }
            
            //+++ description fields
            
            // the outer panel is needed in order to format the size of the text area
            JPanel descriptionContentOuterPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            descriptionContentOuterPanel.setOpaque(false);
            
            // +++ add it all
            dataPanel.add(PanelFactory.createFillerY(7));
            dataPanel.add(caseCreatorFieldPanel);
            dataPanel.add(descriptionContentOuterPanel);
            
            //-- images
            
            // load one set of icons for file types
            ImageIcon imIcon2dPhoto = ResApp.loadIcon("cloud_empty_2d_photo.png");
            ImageIcon imIcon2dXray = ResApp.loadIcon("cloud_empty_2d_xray.png");
            ImageIcon imIcon3dModel = ResApp.loadIcon("cloud_empty_3d_model.png");
            ImageIcon imIcon3dXray = ResApp.loadIcon("cloud_empty_3d_xray.png");
            ImageIcon imIconCadCamProj = ResApp.loadIcon("cloud_empty_cadcam_project.png");
            ImageIcon imIconSDProj = ResApp.loadIcon("cloud_empty_sd_project_tn.png");
            ImageIcon imIconOrthoProj = ResApp.loadIcon("cloud_empty_model_analyzer.png");
            ImageIcon imIconFile = ResApp.loadIcon("cloud_empty_file_mid.png");
            
            // load image icons used in CAD CAM case images 
            ImageIcon m_CadCamPreop = ResImg.loadIcon("icon_cadcam_preop.png");
            ImageIcon m_CadCamPrep = ResImg.loadIcon("icon_cadcam_prep.png");
            ImageIcon m_CadCamOpposing = ResImg.loadIcon("icon_cadcam_opposing.png");
            ImageIcon m_CadCamBuccal = ResImg.loadIcon("icon_cadcam_buccal.png");
            
            // bite model graphics
            ImageIcon m_CadCamBite = ResImg.loadIcon("icon_cadcam_bite.png");
            
            ImageIcon m_CadCamUpper = ResImg.loadIcon("icon_cadcam_upper.png");
            ImageIcon m_CadCamLower = ResImg.loadIcon("icon_cadcam_lower.png");
            ImageIcon m_CadCamRestoration = ResImg.loadIcon("icon_cadcam_restoration.png");
            
            double scale = ICON_HEIGHT/imIcon2dPhoto.getIconHeight();
            
            // compute size for content images
            int iconWidth = (int)ICON_HEIGHT;
            
            //-- count on how many elements are in every row
            // we do this based on sizes rather than amounts of elements
            int rowWidthSum = 0;
            LinkedList<JPanel> imageContentPanels = new LinkedList<JPanel>();
            // Only the first sub case's status is checked. For either of these two statuses, the
            // entry shows just the busy indicator and nothing from any sub case.
            if(firstCase != null && (firstCase.getInternalStatus() == 26 ||
            		firstCase.getInternalStatus() == 30)) {
            	// case is still waiting, show the waiting icon
            	int FITTING_FACTOR = 20;
                // With a 72 pixel icon this wait panel is 92x92, and the animation inside it is 72
                // - 20 = 52 pixels square.
                TitledGridBagPanel waitPanel = new TitledGridBagPanel(new Dimension(iconWidth + FITTING_FACTOR, iconWidth + FITTING_FACTOR), " ", null);
                waitPanel.setOpaque(false);
                JPanel baseWaitPanel = waitPanel.getSelectionPanelGridbag();
                JPanel baseWaitPanelY = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
                baseWaitPanelY.setOpaque(false);
                baseWaitPanel.setOpaque(false);
                GridBagConstraints c = new GridBagConstraints();
                // This local variable is separate from the field of the same name, which stays
                // unchanged here. The animation is started only after its panel has been added to
                // a row.
                BusyIndicator m_BusyAnim = new BusyIndicator();
                m_BusyAnim.setOpaque(false);
                m_BusyAnim.setColor(Color.DARK_GRAY);
                Dimension size = new Dimension(iconWidth-FITTING_FACTOR, iconWidth-FITTING_FACTOR);
                m_BusyAnim.setMinimumSize(size);
                m_BusyAnim.setPreferredSize(size);
                m_BusyAnim.setMaximumSize(size);
                m_BusyAnim.setSize(size);
                baseWaitPanelY.add(m_BusyAnim);
                baseWaitPanelY.add(Box.createVerticalGlue());
                baseWaitPanelY.add(PanelFactory.createFillerY(20));
                baseWaitPanelY.add(Box.createVerticalGlue());
                baseWaitPanel.add(baseWaitPanelY, c);
                // Each add call returns the new running row width, which is passed into the next
                // call.
                rowWidthSum = addEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, iconWidth, waitPanel);
                m_BusyAnim.setVisible(true);
                m_BusyAnim.start();
            }
            else {
            	// The order of the blocks below fixes the on-screen order of the buttons. For each
            	// sub case it is 2D images, 3D study, surface models, files, CAD/CAM, SD, ortho,
            	// then unimported placeholders.
            	for (CCloudCase caseObj : subCases) {

                    //++ images (2d/xray stacks etc)
                    
                    CImage sdCaseCimage = caseObj.getSmileDesignCase();
                    
                    if (caseObj.getImageList() != null) {
                        
                        // check if there are images that are grouped together in stacks
                        HashMap<String, ArrayList<CDecodedImage>> imageStackUIDs = new HashMap<String, ArrayList<CDecodedImage>>();

                        for (CDecodedImage cdimage : caseObj.getImageList()) {

                            // at this point the cimage should be there, unless there was some error when creating it
                            if (cdimage.getCImage() == null) {
                                continue;
                            }
                            
                            // The smile design image is shown in its own button, thus skip this icon.
                            if(sdCaseCimage != null && (sdCaseCimage.getImageID() == cdimage.getImageID())) {
                                continue;
                            }

                            // add an image button to the container
                            PatchButton imageContainer = null;

                            LinkedList<ImageAttrib> imageAttribs = null;
                            if (cdimage.getCImage() != null) {
                                imageAttribs = cdimage.getCImage().getAttributes();
                            }

                            String stackID = getImageStackID(imageAttribs);
                            // An empty stack ID counts as no stack.
                            boolean isStackImage = (stackID != null && !stackID.isEmpty());

                            if (isStackImage) {

                                // put stack images together into a single list
                                cdimage.setShowStackFigure(true);

                                // see if we already put this stack in the list
                                ArrayList<CDecodedImage> imageList = imageStackUIDs.get(stackID);

                                if (imageList != null) {
                                    imageList.add(cdimage);
                                } else {
                                    imageList = new ArrayList<CDecodedImage>();
                                    imageList.add(cdimage);
                                    imageStackUIDs.put(stackID, imageList);
                                }
                            } else {
                                // not stack part, create a simple button
                                imageContainer = generate2dImageContainer(cdimage, imIcon2dXray, imIcon2dPhoto, iconWidth, caseObj);
                            }

                            // Stack members have no container yet. They are added per stack after
                            // this loop.
                            if (imageContainer != null) {

                                // update stack image bit properly
                                imageContainer.setCDecodedImage(cdimage);

                                // add listener if not stack image
                                if (!isStackImage) {
                                    imageContainer.addActionListener(new ActionListener() {
                                        @Override
                                        public void actionPerformed(ActionEvent arg0) {
                                            // The handler runs on a new thread so that opening
                                            // images does not block the Swing event thread. Every
                                            // click starts another thread.
                                            Thread outOfEDT = new Thread() {
                                                public void run() {
                                                    // caseObj and cdimage are the per-iteration values,
                                                    // so each button opens its own image.
                                                    m_cloudInputHandler.open2dImages(caseObj.getCPatient(), cdimage.getImageID());
                                                }
                                            };
                                            outOfEDT.start();
                                        }
                                    });
                                }

                                int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                                // Keep the returned width so the next item is placed in the same
                                // row or starts a new one.
                                rowWidthSum = roww;

                            }
                        }

                        // create one button for each stack and add it
                        for (ArrayList<CDecodedImage> stackImageList : imageStackUIDs.values()) {
                            // Each list holds at least one image because it is created with its
                            // first member, so firstImage is never null here. It is the first
                            // image in list order.
                            CDecodedImage firstImage = null;
                            for (CDecodedImage cdimage : stackImageList) {
                                if (firstImage == null) {
                                    firstImage = cdimage;
                                }
                            }
                            PatchButton imageContainer = generate2dImageContainer(firstImage, imIcon2dXray, imIcon2dPhoto, iconWidth, caseObj);

                            if (imageContainer != null) {

                                // update stack image bit properly
                                imageContainer.setCDecodedImage(firstImage);

                                // add listener that opens all images of the stack
                                imageContainer.addActionListener(new ActionListener() {
                                    @Override
                                    public void actionPerformed(ActionEvent arg0) {
                                        Thread outOfEDT = new Thread() {
                                            public void run() {
                                                ArrayList<Integer> imagesIDsToOpen = new ArrayList<Integer>();
                                                // The IDs are collected at click time from the list
                                                // captured for this stack. All images of the stack
                                                // open together.
                                                for (CDecodedImage cdim : stackImageList) {
                                                    imagesIDsToOpen.add(cdim.getImageID());
                                                }
                                                m_cloudInputHandler.open2dImages(caseObj.getCPatient(), imagesIDsToOpen);
                                            }
                                        };
                                        outOfEDT.start();
                                    }
                                });

                                int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                                rowWidthSum = roww;
                            }
                        }

                    }

                    //++ 3d studies
                    if (caseObj.getImage3D() != null) {

                        CImage cimage = caseObj.getImage3D();

                        // full icon
                        Image scaledIm = ImageTools.getScaledImage(imIcon3dXray.getImage(), iconWidth, (int)ICON_HEIGHT);
                        ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                        // thumbnail icon
                        ImageIcon thumbnailIcon = generate3dThumbnail(imIcon3dXray, cimage);

                        // add an image button to the container
                        JButton imageContainer = generateIconButton(scaledImIcon, thumbnailIcon, "3D", caseObj.isNewCase(), cimage.getImageID());

                        // add listener that tells what to do
                        imageContainer.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent arg0) {

                                Thread outOfEDT = new Thread() {
                                    public void run() {
                                        m_cloudInputHandler.open3dCaseImage(caseObj);
                                    }
                                };
                                outOfEDT.start();
                            }
                        });

                        // then we just add it to the list
                        int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                        rowWidthSum = roww;

                    }

                    //++ cadcam stl models
                    if (caseObj.getSurfaceModels() != null) {

                        for (CImage cimage : caseObj.getSurfaceModels()) {
                            
                            ImageIcon cadCamModelIcon = null;
                            // The type attribute and the original file name decide which model
                            // graphic is shown. Either may be missing.
                            ImageAttrib cadcamStlTypeAttrib = cimage.getAttrib(1100);
                            ImageAttrib stlOrigNameAttrib = cimage.getAttrib(1000);
                            
                            int cadcamType = -1;
                            String cadcamOrigName = "";
    
                            if(cadcamStlTypeAttrib != null) {
                                cadcamType = cadcamStlTypeAttrib.getIntValue();
                            }
                            
                            if(stlOrigNameAttrib != null) {
                                cadcamOrigName = stlOrigNameAttrib.getStringValue() != null ? stlOrigNameAttrib.getStringValue() : "";
                                cadcamOrigName = cadcamOrigName.toLowerCase();
                            }
                            
                            // Without a type and without a name the generic model icon is used.
                            // When a name is set, its lowercased suffix and the type are tested
                            // branch by branch and the first match wins. For example, "Upper.STL"
                            // becomes "upper.stl" and picks the upper icon. A name ending in
                            // "prep.stl" with type 4 picks the prep icon, because that branch
                            // comes first.
                            if(cadcamType <= -1 && cadcamOrigName.isEmpty()) {
                                cadCamModelIcon = imIcon3dModel;
                            }
                            else if(cadcamOrigName.endsWith("pre-op.stl") || cadcamOrigName.endsWith("pre-opstl.stl") || cadcamType == 5) {
                                cadCamModelIcon = m_CadCamPreop;
                            }
                            else if(cadcamOrigName.endsWith("prep.stl") || cadcamOrigName.endsWith("prepstl.stl") || cadcamType == 6) {
                                cadCamModelIcon = m_CadCamPrep;
                            }
                            else if(cadcamOrigName.endsWith("opposing.stl") || cadcamOrigName.endsWith("opposingstl.stl") || cadcamType == 4) {
                                cadCamModelIcon = m_CadCamOpposing;
                            }
                            else if(cadcamOrigName.endsWith("buccal.stl") || cadcamOrigName.endsWith("buccalstl.stl") || cadcamType == 3) {
                                cadCamModelIcon = m_CadCamBuccal;
                            }
                            else if(cadcamOrigName.endsWith("bite.stl") || cadcamOrigName.endsWith("bitestl.stl") || cadcamType == 1) {
                                cadCamModelIcon = m_CadCamBite;
                            }
                            else if(cadcamOrigName.endsWith("bite_trimmed.stl") || cadcamOrigName.endsWith("bite_trimmedstl.stl")) {
                                cadCamModelIcon = m_CadCamBite;
                            }
                            else if(cadcamOrigName.endsWith("upper.stl") || cadcamOrigName.endsWith("upperstl.stl") || cadcamType == 7) {
                                cadCamModelIcon = m_CadCamUpper;
                            }
                            else if(cadcamOrigName.endsWith("lower.stl") || cadcamOrigName.endsWith("lowerstl.stl") || cadcamType == 8) {
                                cadCamModelIcon = m_CadCamLower;
                            }
                            else if(cadcamOrigName.contains("bridge") || cadcamOrigName.contains("crown") || 
                                    cadcamOrigName.contains("restoration") || cadcamType == 0) {
                                cadCamModelIcon = m_CadCamRestoration;
                            }
                            // if not any of the predefined graphics, use the default model graphics
                            else {
                                cadCamModelIcon = imIcon3dModel;
                            }
                            
                            // full icon
                            Image scaledIm = ImageTools.getScaledImage(cadCamModelIcon.getImage(), iconWidth, (int)ICON_HEIGHT);
                            ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                            // thumbnail icon
                            ImageIcon thumbnailIcon = getImageThumbnail(cadCamModelIcon, cimage);

                            // add an image button to the container
                            JButton imageContainer = generateIconButton(scaledImIcon, thumbnailIcon, "Model", caseObj.isNewCase(), cimage.getImageID());

                            // add listener that tells what to do
                            imageContainer.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent arg0) {

                                    Thread outOfEDT = new Thread() {
                                        public void run() {
                                            LinkedList<CImage> cims = new LinkedList<>();
                                            
                                            // open just this model
                                            cims.add(cimage);
                                            
                                            // Only this single model is opened, not all surface
                                            // models of the case.
                                            m_cloudInputHandler.open3dCaseImage(null, cims, caseObj.getCPatient());
                                        }
                                    };
                                    outOfEDT.start();
                                }
                            });

                            // then we just add it to the list
                            int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                            rowWidthSum = roww;
                        }

                    }

                    //++ files
                    if (caseObj.getAttachmentList() != null) {
                        for (CDecodedImage cdimage : caseObj.getAttachmentList()) {

                            // full icon
                            Image scaledIm = ImageTools.getScaledImage(imIconFile.getImage(), iconWidth, (int)ICON_HEIGHT);
                            ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                            // thumbnail icon
                            ImageIcon thumbnailIcon = getImageThumbnail(imIconFile, cdimage);

                            // add an image button to the container
                            JButton imageContainer = generateIconButton(scaledImIcon, thumbnailIcon, "File", caseObj.isNewCase(), cdimage.getImageID());

                            // add listener that tells what to do
                            imageContainer.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent arg0) {

                                    Thread outOfEDT = new Thread() {
                                        public void run() {
                                            m_cloudInputHandler.openAttachment(cdimage.getCImage());
                                        }
                                    };
                                    outOfEDT.start();
                                }
                            });

                            // then we just add it to the list
                            int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                            rowWidthSum = roww;

                        }
                    }
                    
                    // cadcam case, shown only when there is no ortho case
                    if((caseObj.getCadcamCaseCImage() != null || caseObj.getTransientCadCamCase() != null) && caseObj.getOrthoCase() == null) {

                        CImage cadcamCaseCimage = null;
                        if(caseObj.getCadcamCaseCImage() != null) {
                            cadcamCaseCimage = caseObj.getCadcamCaseCImage();
                        }
                        else if(caseObj.getTransientCadCamCase() != null) {
                            cadcamCaseCimage = caseObj.getTransientCadCamCase().getCaseImgObj();
                        }
                        
                        // The transient case may carry no image object; then no button is added.
                        if(cadcamCaseCimage != null) {
                            // full icon
                            Image scaledIm = ImageTools.getScaledImage(imIconCadCamProj.getImage(), iconWidth, (int)ICON_HEIGHT);
                            ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                            // thumbnail icon
                            ImageIcon thumbnailIcon = getImageThumbnail(imIconCadCamProj, cadcamCaseCimage);

                            // add an image button to the container
                            JButton imageContainer = generateIconButton(scaledImIcon, thumbnailIcon, "CAD/CAM", caseObj.isNewCase(), cadcamCaseCimage.getImageID());

                            // add listener that tells what to do
                            imageContainer.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent arg0) {

                                    Thread outOfEDT = new Thread() {
                                        public void run() {
                                            m_cloudInputHandler.openCadCamCase(caseObj.getCPatient());
                                        }
                                    };
                                    outOfEDT.start();
                                }
                            });

                            // then we just add it to the list
                            int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                            rowWidthSum = roww;
                        }

                    }
                    
                    if(sdCaseCimage != null) {

                        // full icon
                        Image scaledIm = ImageTools.getScaledImage(imIconSDProj.getImage(), iconWidth, (int)ICON_HEIGHT);
                        ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                        // thumbnail icon
                        ImageIcon thumbnailIcon = getImageThumbnail(imIconSDProj, sdCaseCimage);

                        // add an image button to the container
                        JButton imageContainer = generateIconButton(scaledImIcon, thumbnailIcon, "SD", caseObj.isNewCase(), sdCaseCimage.getImageID());

                        // add listener that tells what to do
                        imageContainer.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent arg0) {

                                Thread outOfEDT = new Thread() {
                                    public void run() {
                                        // All smile design image IDs of the case are opened, not
                                        // only the one shown on the button.
                                        m_cloudInputHandler.openSmileDesignCase(caseObj.getCPatient(), caseObj.getImageIDsSmileDesignCase());
                                    }
                                };
                                outOfEDT.start();
                            }
                        });

                        // then we just add it to the list
                        int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                        rowWidthSum = roww;

                    }
                    
                    // Ortho project opening
                    if(caseObj.getOrthoCase() != null) {

                        CImage cimage = caseObj.getOrthoCase();

                        // full icon
                        Image scaledIm = ImageTools.getScaledImage(imIconOrthoProj.getImage(), iconWidth, (int)ICON_HEIGHT);
                        ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                        // thumbnail icon
                        ImageIcon thumbnailIcon = getImageThumbnail(imIconOrthoProj, cimage);

                        // add an image button to the container
                        JButton imageContainer = generateIconButton(scaledImIcon, thumbnailIcon, "Ortho", caseObj.isNewCase(), cimage.getImageID());

                        // add listener that tells what to do
                        imageContainer.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent arg0) {

                                Thread outOfEDT = new Thread() {
                                    public void run() {
                                        // The handler expects a list even for a single ortho case.
                                        ArrayList<Integer> orthoCases = new ArrayList<Integer>();
                                        orthoCases.add(cimage.getImageID());
                                        m_cloudInputHandler.openOrthoCase(caseObj.getCPatient(), orthoCases);
                                    }
                                };
                                outOfEDT.start();
                            }
                        });

                        // then we just add it to the list
                        int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                        rowWidthSum = roww;

                    }
                    
                    // unimported content gets a placeholder element
                    ArrayList<UnimportedCloudContent> unimportedContent = caseObj.getUnimportedContent();
                    // keep track of which content stacks have been added
                    ArrayList<String> imageStackUIDs = new ArrayList<String>();
                    if(unimportedContent != null && !unimportedContent.isEmpty()) {
                        
                        String questionStr = "";
                        // Status 25 is the same value the listener below sets when the user
                        // confirms. It selects the message that asks about download as well as
                        // import.
                        if(caseObj.getInternalStatus() == 25) {
                            questionStr = ResBase.MSG_DL_AND_IMPORT_MISSING_DATA;
                        }
                        else {
                            questionStr = ResBase.MSG_IMPORT_MISSING_DATA;
                        }
                        final String questionStrFinal = questionStr;
                        
                        for(UnimportedCloudContent pieceOfContent : unimportedContent) {
                            
                           // Every placeholder of a sub case gets an equivalent listener. Clicking
                           // any of them asks once and then starts the import of all missing
                           // content of that case.
                           ActionListener actionListener = new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    // ask if the user really wants to import everything,
                                    // so that the entire import is not launched inadvertently
                                    int selection = JOptionPane.showConfirmDialog(CloudCaseView.this, questionStrFinal, ResBase.L_TALTALOR_ONLINE, JOptionPane.YES_NO_OPTION);
                                    if(selection == JOptionPane.YES_OPTION) {

                                        // set the status of the case to dl+import only when the file status allows it
                                        if(caseObj.getFileStatus() != -1 && caseObj.getFileStatus() != 1
                                                && caseObj.getFileStatus() != 7 && caseObj.getFileStatus() != 6
                                                && caseObj.getFileStatus() != 5) {
                                            // The internal status is set before the call, so the
                                            // download sees the new status.
                                            caseObj.setInternalStatus(25);
                                            onDownloadImportOpen(true, caseObj);
                                        }
                                        else {
                                            RxLogWriter.writeLogMsg("Cloud: import missing content cannot start, case file status: " + caseObj.getFileStatus() +
                                                    " and istatus: " + caseObj.getInternalStatus());
                                            JOptionPane.showMessageDialog(CloudCaseView.this, ResBase.MSG_DL_FAILED_FILE_NOT_IN_CLOUD, ResBase.L_TALTALOR_ONLINE, JOptionPane.INFORMATION_MESSAGE);
                                        }

                                    }
                                }
                            };

                            // actual content
                            
                            if(pieceOfContent.getContentType() == CCloudCaseBase.ModalityType.FILE_2D) {
                                ImageInfo imInfo = pieceOfContent.getOrigImageInfo();
                                
                                ImageIcon imageByType = imIcon2dXray;
                                
                                // Photo graphic for image type 4 or for any smile design case; the
                                // X-ray graphic otherwise.
                                if((imInfo != null && imInfo.getImageType() == 4) || caseObj.isSmileDesignCase()) {
                                    imageByType = imIcon2dPhoto;
                                }
                                
                                Image scaledIm = ImageTools.getScaledImage(imageByType.getImage(), iconWidth, (int)ICON_HEIGHT);
                                ImageIcon scaledImIcon = new ImageIcon(scaledIm);
                                
                                PatchButton unimportedImageContainer = null;
                                CDecodedImage cdiForStack = null;
                                
                                List<ImageAttrib> imageAttribs = pieceOfContent.getImageAttribs();
                                // Only the first piece of each stack gets a placeholder. A stacked
                                // piece whose stack ID is null gets no placeholder at all.
                                if(isImageInStack(imageAttribs)) {
                                // stack images must be checked
                                    String stackID = getImageStackID(imageAttribs);
                                    if((stackID == null || !imageStackUIDs.contains(stackID)) && stackID != null) {
                                        unimportedImageContainer = generateIconButton(imageByType, null, "2D", false, 0);
                                        imageStackUIDs.add(stackID);
                                        // stack images get bit special
                                        cdiForStack = new CDecodedImage((ImageInfo)null, null);
                                        cdiForStack.setShowStackFigure(true);
                                    }
                                }
                                else {
                                // regular image just added
                                    unimportedImageContainer = generateIconButton(imageByType, null, "2D", false, 0);
                                }
                                
                                // if image container not null
                                if(unimportedImageContainer != null) {
                                    // For a non-stack piece this is null.
                                    unimportedImageContainer.setCDecodedImage(cdiForStack);
                                    unimportedImageContainer.addActionListener(actionListener);
                                    int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, unimportedImageContainer);
                                    rowWidthSum = roww;
                                }
                            }
                            else if(pieceOfContent.getContentType() == CCloudCaseBase.ModalityType.FILE_3D) {
                                Image scaledIm = ImageTools.getScaledImage(imIcon3dXray.getImage(), iconWidth, (int)ICON_HEIGHT);
                                ImageIcon scaledImIcon = new ImageIcon(scaledIm);
                                JButton unimportedImageContainer = generateIconButton(imIcon3dXray, null, "3D", false, 0);
                                unimportedImageContainer.addActionListener(actionListener);
                                int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, unimportedImageContainer);
                                rowWidthSum = roww;
                            }
                            else if(pieceOfContent.getContentType() == CCloudCaseBase.ModalityType.SEPARATE_SM_FILE) {
                                
                                // Icon selection here follows the same rules as for imported
                                // surface models above. Keep the two chains in step.
                                ImageIcon cadCamModelIcon = null;
                                ImageAttrib cadcamStlTypeAttrib = pieceOfContent.getAttrib(1100);
                                ImageAttrib stlOrigNameAttrib = pieceOfContent.getAttrib(1000);
                                
                                int cadcamType = -1;
                                String cadcamOrigName = "";
        
                                if(cadcamStlTypeAttrib != null) {
                                    cadcamType = cadcamStlTypeAttrib.getIntValue();
                                }
                                
                                if(stlOrigNameAttrib != null) {
                                    cadcamOrigName = stlOrigNameAttrib.getStringValue() != null ? stlOrigNameAttrib.getStringValue() : "";
                                    cadcamOrigName = cadcamOrigName.toLowerCase();
                                }
                                
                                if(cadcamType <= -1 && cadcamOrigName.isEmpty()) {
                                    cadCamModelIcon = imIcon3dModel;
                                }
                                else if(cadcamOrigName.endsWith("pre-op.stl") || cadcamOrigName.endsWith("pre-opstl.stl") || cadcamType == 5) {
                                    cadCamModelIcon = m_CadCamPreop;
                                }
                                else if(cadcamOrigName.endsWith("prep.stl") || cadcamOrigName.endsWith("prepstl.stl") || cadcamType == 6) {
                                    cadCamModelIcon = m_CadCamPrep;
                                }
                                else if(cadcamOrigName.endsWith("opposing.stl") || cadcamOrigName.endsWith("opposingstl.stl") || cadcamType == 4) {
                                    cadCamModelIcon = m_CadCamOpposing;
                                }
                                else if(cadcamOrigName.endsWith("buccal.stl") || cadcamOrigName.endsWith("buccalstl.stl") || cadcamType == 3) {
                                    cadCamModelIcon = m_CadCamBuccal;
                                }
                                else if(cadcamOrigName.endsWith("bite.stl") || cadcamOrigName.endsWith("bitestl.stl") || cadcamType == 1) {
                                    cadCamModelIcon = m_CadCamBite;
                                }
                                else if(cadcamOrigName.endsWith("bite_trimmed.stl") || cadcamOrigName.endsWith("bite_trimmedstl.stl")) {
                                    cadCamModelIcon = m_CadCamBite;
                                }
                                else if(cadcamOrigName.endsWith("upper.stl") || cadcamOrigName.endsWith("upperstl.stl") || cadcamType == 7) {
                                    cadCamModelIcon = m_CadCamUpper;
                                }
                                else if(cadcamOrigName.endsWith("lower.stl") || cadcamOrigName.endsWith("lowerstl.stl") || cadcamType == 8) {
                                    cadCamModelIcon = m_CadCamLower;
                                }
                                else if(cadcamOrigName.contains("bridge") || cadcamOrigName.contains("crown") || 
                                        cadcamOrigName.contains("restoration") || cadcamType == 0) {
                                    cadCamModelIcon = m_CadCamRestoration;
                                }
                                // if not any of the predefined graphics, use the default model graphics
                                else {
                                    cadCamModelIcon = imIcon3dModel;
                                }
                                
                                Image scaledIm = ImageTools.getScaledImage(cadCamModelIcon.getImage(), iconWidth, (int)ICON_HEIGHT);
                                ImageIcon scaledImIcon = new ImageIcon(scaledIm);
                                
                                // no thumbnail icon here yet since no image available
                                JButton unimportedImageContainer = generateIconButton(cadCamModelIcon, null, "Model", false, 0);
                                unimportedImageContainer.addActionListener(actionListener);
                                int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, unimportedImageContainer);
                                rowWidthSum = roww;
                                
                            }
                            else if(pieceOfContent.getContentType() == CCloudCaseBase.ModalityType.BINARY_FILE) {
                                Image scaledIm = ImageTools.getScaledImage(imIconFile.getImage(), iconWidth, (int)ICON_HEIGHT);
                                ImageIcon scaledImIcon = new ImageIcon(scaledIm);
                                JButton unimportedImageContainer = generateIconButton(imIconFile, null, "File", false, 0);
                                unimportedImageContainer.addActionListener(actionListener);
                                int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, unimportedImageContainer);
                                rowWidthSum = roww;
                            }
                            else if(pieceOfContent.getContentType() == CCloudCaseBase.ModalityType.CADCAM_FILE) {
                                Image scaledIm = ImageTools.getScaledImage(imIconCadCamProj.getImage(), iconWidth, (int)ICON_HEIGHT);
                                ImageIcon scaledImIcon = new ImageIcon(scaledIm);
                                JButton unimportedImageContainer = generateIconButton(imIconCadCamProj, null, "CAD/CAM", false, 0);
                                unimportedImageContainer.addActionListener(actionListener);
                                int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, unimportedImageContainer);
                                rowWidthSum = roww;
                            }
                            else if(pieceOfContent.getContentType() == CCloudCaseBase.ModalityType.ORTHO_CASE) {
                                Image scaledIm = ImageTools.getScaledImage(imIconOrthoProj.getImage(), iconWidth, (int)ICON_HEIGHT);
                                ImageIcon scaledImIcon = new ImageIcon(scaledIm);
                                JButton unimportedImageContainer = generateIconButton(imIconOrthoProj, null, "Ortho", false, 0);
                                unimportedImageContainer.addActionListener(actionListener);
                                int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, unimportedImageContainer);
                                rowWidthSum = roww;
                            }
                            else if(pieceOfContent.getContentType() == CCloudCaseBase.ModalityType.SMILEDESIGN_FILE) {
                                Image scaledIm = ImageTools.getScaledImage(imIconSDProj.getImage(), iconWidth, (int)ICON_HEIGHT);
                                ImageIcon scaledImIcon = new ImageIcon(scaledIm);
                                JButton unimportedImageContainer = generateIconButton(imIconSDProj, null, "SD", false, 0);
                                unimportedImageContainer.addActionListener(actionListener);
                                int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, unimportedImageContainer);
                                rowWidthSum = roww;
                            }
                            
                        }

                    }
                }
            }
            

            // if we got images, lets put them into the panel
            if(!imageContentPanels.isEmpty()) {
                // Each row gets a 10 pixel filler at its end.
                int panelsAmount = imageContentPanels.size();
                for(int i = 0; i < panelsAmount; i++) {
                    JPanel jpanel = imageContentPanels.get(i);
                    jpanel.add(PanelFactory.createFillerX(10));
                    imageContentInnerPanel.add(jpanel);

                    // spacing between rows, none after the last one
                    if(i < panelsAmount-1) {
                        imageContentInnerPanel.add(PanelFactory.createFillerY(10));
                    }
                }
            }
            
            //+++ add notes fields
            if(firstCase.isCaseObsolete()) {
            	// For an obsolete case the strings are parsed again before the description is
            	// read. A failure is only logged, and the description is read anyway.
            	try {
            		firstCase.parseCaseStrings();
            		RxLogWriter.writeLogMsg("Cloud case description was re-decrypted for viewing: " + firstCase.getCaseId());
            	}
            	catch(Exception e) {
                    RxLogWriter.writeStackTrace(e);
            	}
            }
            String descStr = firstCase.getDecDescription();
            
            JPanel caseDescriptionFieldPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            caseDescriptionFieldPanel.setOpaque(false);
            JTextArea caseNotesAreaTxt = new JTextArea(2,20);
            caseNotesAreaTxt.setOpaque(false);
            caseNotesAreaTxt.setEditable(false);
            caseNotesAreaTxt.setLineWrap(true);
            caseNotesAreaTxt.setWrapStyleWord(true);
            // 5 pixel gap above the text, no other padding.
            caseNotesAreaTxt.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
            caseNotesAreaTxt.setText(descStr);
            if(ownerIndication == 0) {
                caseNotesAreaTxt.setForeground(LAFConstants.DARK87);
            }
            else {
                caseNotesAreaTxt.setForeground(Color.white);
            }
            
            // count new lines, and text with full width
            int textAreaHeight = caseNotesAreaTxt.getFontMetrics(caseNotesAreaTxt.getFont()).getHeight() * (countLines(caseNotesAreaTxt, timelineEntryPanelHalfWidth)+1) + 10; 
            
            // timeline data panel
            int timelineEntryPanelMinHeight = Math.max((int)TIMELINE_DATA_PANEL_DIMS.getHeight(), (int)(imageContentPanels.size()*ICON_HEIGHT + 20.0 + imageContentPanels.size()*10));
            timelineEntryPanelMinHeight = Math.max(timelineEntryPanelMinHeight, textAreaHeight);
            
            // minimum size for the content boxes
            Dimension contentBoxMinimumSize = new Dimension(timelineEntryPanelHalfWidth, timelineEntryPanelMinHeight);
            
            // set sizes
            setComponentSizes(imageContentOuterPanel, contentBoxMinimumSize);
            setComponentSizes(dataPanel, contentBoxMinimumSize);
            basePanel.setMinimumSize(contentBoxMinimumSize);

            // The entry is 20 pixels taller than its content, but never lower than the outer size.
            // For example, 184 + 20 = 204 if the outer height is smaller.
            elementHeight = (int)Math.max(m_timelineEntryOuterSize.getHeight(), timelineEntryPanelMinHeight+20);
            Dimension timelineEntryOuterSizeFinal = new Dimension((int)m_timelineEntryOuterSize.getWidth(), (int)elementHeight);
            // The entry is fixed to the outer width and the computed height.
            setComponentSizes(this, timelineEntryOuterSizeFinal);

            caseDescriptionFieldPanel.add(PanelFactory.createFillerX(10));
            caseDescriptionFieldPanel.add(caseNotesAreaTxt);
            
            // add everything into the panel
            descriptionContentOuterPanel.add(PanelFactory.createFillerY(10));
            descriptionContentOuterPanel.add(caseDescriptionFieldPanel);
            descriptionContentOuterPanel.add(PanelFactory.createFillerY(10));
            
            // --- content panels
            basePanel.add(leftWingContentPanel);
            basePanel.add(rightWingImagesPanel);

            // Added last, after all sizes are set.
            add(basePanel);
            
        }
    }
}
