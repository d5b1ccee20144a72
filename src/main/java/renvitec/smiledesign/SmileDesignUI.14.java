package renvitec.smiledesign;

import java.awt.EventQueue;
import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.filechooser.FileFilter;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxCommand;
import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;
import belsatec.imodule.RxSwingCommand;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import belsatec.ui.UndoManager;
import belsatec.ui.UndoManagerDropDownListUI;
import belsatec.uikit.UITools;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IImage;
import renvitec.smiledesign.interfaces.ITeethLibrarySelectionListener;
import renvitec.smiledesign.ui.IntraObjectBrowserGroup;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.smiledesign.ui.SilhuetteObjectBrowserGroup;
import renvitec.smiledesign.ui.SmileAreaObjectBrowserGroup;
import renvitec.smiledesign.ui.SmileDesignImageList;
import renvitec.smiledesign.ui.SmileDesignStl;
import renvitec.smiledesign.ui.TeethLibraryUI;
import renvitec.smiledesign.ui.TeethSelectionListDialog;
import renvitec.ui.HidingToolPanel;
import renvitec.ui.MainImageFrame;
import renvitec.ui.ObjectBrowserPanel;

import sellemex.iclient.IImageLoadListener;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;

/**
 * Smile-design front end of the image frame: it holds the project and its shell, the object
 * browser, the teeth library dialog, undo and STL export.
 */
public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener {

    protected MainImageFrame m_ImageFrame;
    protected IRxApplication m_App;

    SmileDesignImageList m_ProjectImageBrowser;
    public Project m_Project;
    private ImageControlHandler m_ImageControlHandler = null;
    private ImagePaint m_TeethContolPaintListener;

    private TeethHolderController m_TeethHolderController;
    private IPermissionService m_PermissionService;

    private TeethSelectionListDialog m_TeethLibraryList;

    private int m_UpperLIpShadowSliderValue = 0;
    private int m_BackTeethShadowSliderValue = 0;

    // Import
    LinkedList<AbstractButton> m_ImportButtons = new LinkedList<AbstractButton>();

    // Output
    LinkedList<AbstractButton> m_OutputButtons = new LinkedList<AbstractButton>();

    private UndoManager m_UndoManager;

    SilhuetteObjectBrowserGroup m_ObjectBrowserSilhuetteGroup;
    IntraObjectBrowserGroup m_ObjectBrowserIOGroup;
    SmileAreaObjectBrowserGroup m_ObjectBrowserSmileGroup;
    ObjectBrowserPanel m_ObjectBrowserPanel;

    public void setTestImage(CDecodedImage cd, CDecodedImage cd2)
    {
        ImageControl c = getImageControl();
        c.setImage(cd, true, true);
        Shell shell = null;
        // The project is created lazily and handed to the image browser before any shell is made
        // from it.
        if (m_Project == null)
        {
            m_Project = new Project(this);
            m_ProjectImageBrowser.setProject(m_Project);
        }

        LayerImage li = new LayerImage(cd.getOrigImage());
        li.setType(0);
        li.updateDisplayImage();

        CDecodedImage cdImage =  li.getDecodedImage();
        CImage cimg = cdImage.getCImage();
        cimg.setSmileDesignSmilePhotoImage();
        System.out.println("setTestImage - createShell");
        shell = (Shell)m_Project.createShell();
        shell.addImage( li, true );
        System.out.println("setTestImage - new shell : " + shell.getId()  );
        ImageControl ctrl = getImageControl();
        // The face image is selected before the intra image is added, so the intra image is tied
        // to the face image's ID and joins an already shown shell.
        onSelectImage( shell );

        ctrl.zoomToFit();

        LayerImage intraImage = new LayerImage(cd2.getOrigImage());
        intraImage.setType(1);
        intraImage.updateDisplayImage();
        // The rotation point equals the first intra mapping point below.
        intraImage.setIntraImageOffset(2759.19 , 1593.3 );
        intraImage.setIntraImageAngle( 0.09 );
        intraImage.setIntraImageScale( 1.1155834068072685 );
        intraImage.setIntraImageRotationPointX( 974 );
        intraImage.setIntraImageRotationPointY( 828 );

        // Face and intra mapping points pair up by index: the first face point matches the first
        // intra point, the second the second.
        ArrayList<Point> facePoints = new ArrayList<>();
        facePoints.add(new Point(1669, 1690));
        facePoints.add(new Point(3410, 1590));
        intraImage.setMappingPointsFace(facePoints);

        ArrayList<Point> intraPoints = new ArrayList<>();
        intraPoints.add(new Point(974, 828));
        intraPoints.add(new Point(2536, 889));
        intraImage.setMappingPointsIntra(intraPoints);

        CDecodedImage cdImageIntra =  intraImage.getDecodedImage();
        CImage cimgIntra = cdImageIntra.getCImage();
        cimgIntra.setSmileDesignIntraPhotoImage( cimg.getImageID());
        shell.addImage(intraImage);

        updateImageBrowserUI();
        onShowIntraOral( 1 );

    }

    protected void onExportSTL()
    {
        if(!m_PermissionService.authorizedForExport())
        {
        	return ;
        }
        if (!isImageOpen())
            return;
        // The chooser is shown under the system look and feel; nothing between here and the
        // restore below returns, so the Romexis look and feel is always restored.
        UITools.setSystemLookAndFeel();

        String folder = "";
        java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userRoot().node(this.getClass().getName());
        JFileChooser chooser = new JFileChooser(prefs.get("Romexis.SmileDesign.LastUsedFolder", new File(".").getAbsolutePath() ));
        chooser.setDialogType(JFileChooser.SAVE_DIALOG);
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        chooser.setDialogTitle("SmileDesign STL export to file");
        chooser.setApproveButtonText("OK");
        chooser.addChoosableFileFilter(new FileFilter(){
            String description = "All Files (*.*)";
            String extension = "*";

            @Override
            public String getDescription() {
                return description;
            }

            @Override
            public boolean accept(File f) {
                if (f == null) {
                    return false;
                }
                // Directories are always accepted so the user can browse into them; a null file is
                // rejected.
                if (f.isDirectory()) {
                    return true;
                }
                return f.getName().toLowerCase().endsWith(extension);
            }
        });

        int returnVal = chooser.showSaveDialog(getDialogParent());
        File file = null;
        if(returnVal == JFileChooser.APPROVE_OPTION) {
               file = chooser.getSelectedFile();
               // The chosen file's full path is stored and becomes the chooser's start location
               // next time; it is kept under a node named after this class.
               prefs.put("Romexis.SmileDesign.LastUsedFolder", file.getAbsolutePath() );
            }
        UITools.setRomexisLookAndFeel();

        if (file != null)
        {
            String name = file.getAbsolutePath();
            // The check ignores case, so "smile.STL" is kept as is while "/tmp/smile" becomes
            // "/tmp/smile.stl".
            if(!name.toLowerCase().endsWith(".stl"))
            {
                name += ".stl";
            }
            exportSTL(name);
        }
        return;
    }

    public void exportSTL(String filename)
    {
        // Without a project or shell the export returns silently; with no teeth holder the user is
        // told to create silhouettes, and only a failed write shows an error dialog.
        if (m_Project == null || m_Project.getShell() == null)
            return;

        File file = new File(filename);

        if (file != null)
        {
            // The suffix is added here again because this method is public; a name already ending
            // in ".stl" is left unchanged, so the two checks never give ".stl.stl".
            String name = file.getAbsolutePath();
            if(!name.toLowerCase().endsWith(".stl"))
            {
                name += ".stl";
            }

            file = new File(name);

            Shell shell = (Shell)m_Project.getShell();
            TeethHolder th = shell.getTeethHolder();
            if ( th == null)
            {
                JOptionPane.showMessageDialog(null, ResImg.L_CREATE_TEETH_SILHOUETTES_FIRST);
                return;
            }

            boolean exportedOk = SmileDesignStl.exportSTL(th, file);

            if (exportedOk == false)
            {
                JOptionPane.showMessageDialog(getDialogParent(), "Smile Design STL Export failed", "Romexis Smile Design", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    public Shell getShell()
    {
        // Null when no project exists yet.
        if (m_Project == null)
            return null;
        return (Shell)m_Project.getShell();
    }

    private void closeAllDialogs()
    {
        // An exception from any step ends the remaining steps and is only printed, never rethrown.
        try
        {
            if (m_ImageFrame != null)
            {
                LinkedList<ImageControl> controlList = m_ImageFrame.getImageControls();
                // Clone-brush mode is switched off only when the frame holds at least one image
                // control.
                if (controlList != null && controlList.size() > 0)
                {
                    ImageControl ctrl = getImageControl();
                    if (ctrl != null)
                        ctrl.onCloneBrushMode(false, null);
                }
                UndoManager undo = getUndoManager();
                if (undo != null)
                    undo.hideUI();

                setButtonState(202, false);

                TeethLibraryUI.hideLibrary();
            }
        }
        catch(Exception ex)
        {
            System.out.println(ex);
        }
    }


      private final String OB_SILHUETTE = "SD_SILHUETTE";

    private void addObjectBrowser()
    {
        if (m_ObjectBrowserSilhuetteGroup != null)
            m_ObjectBrowserSilhuetteGroup.updateContent();

        if (m_ObjectBrowserIOGroup != null)
            m_ObjectBrowserIOGroup.updateContent();

        if (m_ObjectBrowserSmileGroup != null)
            m_ObjectBrowserSmileGroup.updateContent();

        if (m_ObjectBrowserPanel != null)
            m_ObjectBrowserPanel.onContentChanged();

        // The panel and its three groups are built only once; later calls only refresh their
        // content. Each group gets the panel as listener before its content is created.
        if(m_ObjectBrowserPanel == null)
        {
            m_ObjectBrowserPanel = m_ImageFrame.createObjectBrowser(
                    OB_SILHUETTE,
                    m_ImageFrame.getToolsHolderPanelWidth());

            m_ObjectBrowserPanel.setParent(m_ImageFrame.getToolsHolderPanel());
            m_ObjectBrowserPanel.setId("SMILEDESIGN.OBJECT_BROWSER");

            m_ObjectBrowserSilhuetteGroup = new SilhuetteObjectBrowserGroup(this);
            m_ObjectBrowserSilhuetteGroup.setListener(m_ObjectBrowserPanel);
            m_ObjectBrowserSilhuetteGroup.createObjectBrowserGroup();
            m_ObjectBrowserSilhuetteGroup.setId("SMILEDESIGN.SILHOUETTE");

            m_ObjectBrowserSmileGroup = new SmileAreaObjectBrowserGroup(this);
            m_ObjectBrowserSmileGroup.setListener(m_ObjectBrowserPanel);
            m_ObjectBrowserSmileGroup.createObjectBrowserGroup();
            m_ObjectBrowserSmileGroup.setId("SMILEDESIGN.SMILEAREA");

            m_ObjectBrowserIOGroup = new IntraObjectBrowserGroup(this);
            m_ObjectBrowserIOGroup.setListener(m_ObjectBrowserPanel);
            m_ObjectBrowserIOGroup.createObjectBrowserGroup();
            m_ObjectBrowserIOGroup.setId("SMILEDESIGN.INTRA");

            // Groups are shown as silhouette, an 8-pixel gap, intra, then smile area, which
            // differs from the order they were created in.
            m_ObjectBrowserPanel.addGroup(m_ObjectBrowserSilhuetteGroup);
            m_ObjectBrowserPanel.add(Box.createVerticalStrut(8));

            m_ObjectBrowserPanel.addGroup(m_ObjectBrowserIOGroup);
            m_ObjectBrowserPanel.addGroup(m_ObjectBrowserSmileGroup);


            HidingToolPanel m_HidingPanel = m_ImageFrame.getHidingToolPanel("TP.SMILE_DESIGN");
            m_HidingPanel.addPanel(m_ObjectBrowserPanel);
            m_HidingPanel.setPanelActionListener(m_ObjectBrowserPanel);
            // This replaces the tools-holder parent set above; the hiding panel is the final
            // parent.
            m_ObjectBrowserPanel.setParent(m_HidingPanel);
        }
        m_ObjectBrowserPanel.onContentChanged();
    }

    private void onCreateTeethHolderWithFacialAnalysis() {
        if (m_Project == null || m_Project.getShell() == null)
            return;

        int type = 113;
        String uuid = new String();

        boolean bTeethHolderAlreadyExits =  m_Project.getShell().getTeethHolder() != null;
        // The last argument is true only when the shell has no teeth holder yet.
        onTeethHolderCreate(type, uuid, !bTeethHolderAlreadyExits);
        finishCurrentControl();
    }

    private void updateObjectBrowser()
    {
        if (m_ObjectBrowserSilhuetteGroup != null)
            m_ObjectBrowserSilhuetteGroup.updateContent();

        if (m_ObjectBrowserIOGroup != null)
            m_ObjectBrowserIOGroup.updateContent();

        if (m_ObjectBrowserSmileGroup != null)
            m_ObjectBrowserSmileGroup.updateContent();

        if (m_ObjectBrowserPanel != null)
        {
            m_ObjectBrowserPanel.revalidate();
            m_ObjectBrowserPanel.onContentChanged();
            m_ObjectBrowserPanel.repaint();
        }
    }

    public void deleteIntraImage()
    {
        if (m_Project == null || m_Project.getShell() == null)
            return;
        Shell shell = (Shell)m_Project.getShell();
        IImage image = shell.getIntraImage();
        if ( image != null)
        {
            System.out.println( " deactivating image id: " + image.getId() + " from shell: " + shell.getId());
            // The intra image is deactivated in its shell; nothing happens when the shell has no
            // intra image.
            onDeactivateImage(shell, image);
        }
        return;
    }

    boolean m_TeethLibraryListVisible = false;

    public void showTeethLibraryDialog(boolean visible)
    {
        if (visible)
        {
            // The dialog is rebuilt when none exists or when the current dialog parent differs
            // from the frame it was made for.
            if (m_TeethLibraryList == null || m_TeethLibraryList.getParentFrame() != getDialogParent() )
            {
                closeTeethLibrary();
                createTeethLibraryDialog(getDialogParent());
            }
        }
        if (m_TeethLibraryList != null)
            m_TeethLibraryList.setVisible(visible);
        // The flag is recorded even when no dialog exists to show or hide.
        m_TeethLibraryListVisible = visible;
    }

    public boolean isTeethLibraryVisible()
    {
        return m_TeethLibraryListVisible;
    }

    public java.awt.Dialog getTeethLibraryDialog()
    {
        return m_TeethLibraryList;
    }

    public void createTeethLibraryDialog()
    {
        createTeethLibraryDialog(getDialogParent());
    }

    public void createTeethLibraryDialog(java.awt.Frame frame)
    {
        // The library is a shared instance; its app and frame are reset on every call, but the
        // selection listener is added only when a new dialog is created.
        TeethLibraryUI lib = TeethLibraryUI.getInstance();
        lib.setApp(m_App );
        lib.setFrame( frame );

        if (m_TeethLibraryList == null)
        {
            m_TeethLibraryList = lib.createTeethListDialog(true);

            lib.addActionListener(new ITeethLibrarySelectionListener() {
                @Override
                public void onSelected(TeethLibraryUI.TeethLibraryElement t) {

                    // Library selections are ignored while no image is open.
                    if (!isImageOpen())
                        return;

                    System.out.println("SmileDesignUI: got selection from Library: " + t.title + " shapeId: " + t.shapeId);
                    onTeethHolder(1, 118, t.shapeId );
                }

            });
        }
    }

    public void setTeethEditModeOff()
    {
        // The controller is disabled and the current control finished before its paint listener is
        // removed.
        onDisableController(m_TeethHolderController, m_TeethContolPaintListener);
        finishCurrentControl();
        if (m_TeethContolPaintListener != null && m_ImageControlHandler != null)
            m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
    }

    public void onCalibrationModeStarted(boolean bSelected) {
        // Entering calibration turns teeth editing off and hides intra-oral, teeth and smile;
        // leaving shows them again but does not turn teeth editing back on.
        if (bSelected) {
            setTeethEditModeOff();
            onShowIntraOral(0);
            showTeeth(false);
            showSmile(false);
        } else {
            onShowIntraOral(1);
            showTeeth(true);
            showSmile(true);
        }
    }

    public void closeTeethLibrary() {
        if (m_TeethLibraryList != null)
        {
            m_TeethLibraryList.dispose();
            // Clearing the field makes the next showTeethLibraryDialog(true) build a new dialog.
            m_TeethLibraryList = null;
            TeethLibraryUI.hideLibrary();
        }
    }

    public void setUpperLipShadowSliderValue(int val)
    {
        // The value is kept even when no teeth holder exists; the view is repainted only when it
        // is applied to one.
        m_UpperLIpShadowSliderValue = val;
        Shell shell = (Shell)m_Project.getShell();
        if (shell != null)
        {
            TeethHolder th = shell.getTeethHolder();
            if (th != null)
            {
                th.setUpperLipShadowValue(m_UpperLIpShadowSliderValue);
                repaintView();
            }
        }
    }

    public void setBackTeethShadowSliderValue(int val) {
            // The value is kept even when no teeth holder exists; the view is repainted only when
            // it is applied to one.
            m_BackTeethShadowSliderValue = val;

            Shell shell = (Shell)m_Project.getShell();
            if (shell != null) {
                TeethHolder th = shell.getTeethHolder();
                if (th != null) {
                    th.setBackTeethShadowValue(m_BackTeethShadowSliderValue);
                    repaintView();
                }
            }
        }

    protected void onRedoButton(int state, AbstractButton source)
    {
        if (m_UndoManager == null)
            m_UndoManager = getUndoManager();
        if (m_UndoManager != null) {
            m_UndoManager.RedoLast();
        }
        // A toggle source is deselected so it acts as a one-shot button.
        if(source instanceof JToggleButton) {
            JToggleButton btn = (JToggleButton) source;
            btn.setSelected(false);
        }
    }

    protected void onUndoButton(int state, AbstractButton source)
    {
        if (m_UndoManager == null)
            m_UndoManager = getUndoManager();
        if (m_UndoManager != null) {
            m_UndoManager.UndoLast();
        }
        // A toggle source is deselected so it acts as a one-shot button.
        if(source instanceof JToggleButton) {
            JToggleButton btn = (JToggleButton) source;
            btn.setSelected(false);
        }
    }

    protected void onUndoListButton(int state, JToggleButton source)
    {
        JToggleButton btn = source;
        btn.setSelected(false);
        btn.repaint();

        source = null;
        // The manager is fetched and its drop-down parented to the image control only on the first
        // call; later calls reuse the cached manager and only re-parent to the image panel below.
        if (m_UndoManager == null) {
            m_UndoManager = getUndoManager();

            ImageControl ctr = getImageControl();
            ctr.getImagePanel();
            if(m_UndoManager.getUI() instanceof UndoManagerDropDownListUI) {
                UndoManagerDropDownListUI ui = (UndoManagerDropDownListUI) m_UndoManager.getUI();
                ui.setParent(ctr);
            }
        }

        if (m_UndoManager != null)
        {
            final UndoManager undoManager = m_UndoManager;
            // ctr is read inside the anonymous Runnables, so it must stay effectively final.
            ImageControl ctr = getImageControl();
            if(undoManager.getUI() instanceof UndoManagerDropDownListUI) {
                UndoManagerDropDownListUI ui = (UndoManagerDropDownListUI) undoManager.getUI();
                if (ui != null) {
                    ui.setParent(ctr.getImagePanel());
                }
            }

            if(ctr != null)
            {
                // Each invokeLater runs only after the events already queued, so the toggle
                // deselect and repaint above are handled first, the undo manager's parent is set
                // one turn later, and showUI runs only after that setParent.
                EventQueue.invokeLater(new Runnable() {
                        @Override
                    public void run() {
                        EventQueue.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                undoManager.setParent(ctr.getImagePanel());
                                EventQueue.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        undoManager.showUI(null);
                                    }
                                });
                            }
                        });
                        }
                });
            }
        }
    }

    private void createUndoCommandAlignCrop(LayerImage faceImage, CImageOp opRotateAndScale1, CImageOp opRotateAndScale2, CImageOp opCrop1, CImageOp opCrop2, ImageControl imageControl)
    {
        AutoAlignUndo.createAlignCropUndoStep(faceImage.getDecodedImage(), opRotateAndScale1, opRotateAndScale2, opCrop1, opCrop2, imageControl);
    }

    private void registerCommands() {
        RxCommandExecutor.register(RxCommandKey.SmileDesignUI.OPEN_SD_IMPORT_DLG, getCommandOpenSDImportDlg());
        RxCommandExecutor.register(RxCommandKey.SmileDesignUI.SET_ALIGN_SMILE_ON   , m_ImageFrame.getCommandAlignSmile());
        RxCommandExecutor.register(RxCommandKey.SmileDesignUI.SET_CALIBRATE_ON, m_ImageFrame.getCommandCalibrate());
        RxCommandExecutor.register(RxCommandKey.SmileDesignUI.SET_TEETH_SILHOUETTE_ON, m_ImageFrame.getCommandTeethSilhouette());
        RxCommandExecutor.register(RxCommandKey.SmileDesignUI.SET_DEFINE_SMILE_AREA_ON, m_ImageFrame.getCommandDefineSmileArea());
        RxCommandExecutor.register(RxCommandKey.SmileDesignUI.SET_SHOW_COMPARE_ON, m_ImageFrame.getCommandShowCompare());
        RxCommandExecutor.register(RxCommandKey.SmileDesignUI.CREATE_SD_REPORT, getCommandCreateSDReport());
    }

    private IRxCommand getCommandCreateSDReport() {
        return new RxSwingCommand(() -> {
            AbstractButton btn = null;
            // The button is found by its name equalling the report label; if several match, the
            // last one wins. It is clicked only when enabled and not already selected.
            for (AbstractButton button: m_OutputButtons) {
                if(button.getName().equals(ResImg.L_CREATE_REPORT)) {
                    btn = button;
                }
            }
            if(btn != null && btn.isEnabled() && !btn.isSelected()) {
                btn.doClick();
            }
        });
    }

    private IRxCommand getCommandOpenSDImportDlg() {
        return new RxSwingCommand(() -> {
            AbstractButton btn = null;
            // The button is found by its name equalling the import label; if several match, the
            // last one wins. It is clicked only when enabled and not already selected.
            for (AbstractButton button: m_ImportButtons) {
                if(button.getName().equals(ResImg.L_IMPORT)) {
                    btn = button;
                }
            }
            if(btn != null && btn.isEnabled() && !btn.isSelected()) {
                btn.doClick();
            }
        });
    }
}
