package renvitec.smiledesign;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import belsatec.imodule.IRxApplication;
import belsatec.tools.IPermissionService;
import belsatec.ui.CloneBrushListener;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import belsatec.ui.UndoManager;

import romexis_client_dr.enums.AttributeType;
import renvitec.smiledesign.controllers.ControlWithPointsController;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.ui.IntraObjectBrowserGroup;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.smiledesign.ui.SilhuetteObjectBrowserGroup;
import renvitec.smiledesign.ui.SmileAreaObjectBrowserGroup;
import renvitec.ui.AttachmentPanel;
import renvitec.ui.ObjectBrowserPanel;

import ralradex.interfaces.IUndoCommandExecute;
import ralradex.tools.UndoCommand;

import sellemex.iclient.IImageLoadListener;
import sellemex.smiledesign.SmileDesignReportData;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

/**
 * Editing UI for a smile design project. It keeps at most one active smile area with its paint
 * listener and controller, and records smile area create and delete steps for undo.
 */
public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener {
    protected CUser m_CUser;
    protected CPatient m_Patient;
    protected IRxApplication m_App;

    public Project m_Project;
    
    
    private IControl m_SmileAreaControl;
    private IControl m_Control;
    private IController m_Controller;

    private ImageControlHandler m_ImageControlHandler = null;

    private ImagePaint m_SmileAreaPaintListener;
    private ControlWithPointsController m_SmileAreaController;
    
    private IPermissionService m_PermissionService;

    public static boolean DEBUG=false;

    /**
     * Returns the view image with the smile area and teeth burned in, cropped around the teeth.
     * Returns null when no teeth holder exists, and the display image when the view has no image.
     */
    public BufferedImage getSmileImage(){

        BufferedImage img = null;
        img=getImageControl().getImageView().getDisplayImage();
        if(getImageControl().getImageView().getViewImage()!=null){
                ImageView view = getImageControl().getImageView();
                CDecodedImage current = view.getViewImage();
                new CDecodedImage(current.getCImage());
                BufferedImage disp = current.getDisplayImage(false);
                BufferedImage burned =new BufferedImage(disp.getWidth(),disp.getHeight(),BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2 = burned.createGraphics();
    	        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    			g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
    			g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    			g2.drawImage(disp,0,0, null);

    	          // The smile area and teeth are drawn into a buffer exactly the size of the
    	          // unzoomed display image, so the crop below is in image pixels.
    	          Rectangle bounds = new Rectangle(0, 0, disp.getWidth(), disp.getHeight());
                  g2.setClip(0, 0, disp.getWidth(), disp.getHeight());
                  SmileArea smilearea=m_Project.getShell().getSmileArea();
                  if(smilearea!=null && smilearea.isVisible())
                  {
                	  // A copy is drawn so the render settings below never change the live smile
                	  // area shown in the editor.
                	  smilearea = smilearea.copy();
                	  smilearea.setImage(view);
                	  smilearea.clearCacheBufferes();
                	  smilearea.setVisible(true);
                	  smilearea.draw(g2, bounds, view.getZoomFactor());
                  }
                  
                  TeethHolder th =m_Project.getShell().getTeethHolder();
                  if(th!=null)
                  {
                	  // The copy keeps the outline-only settings from leaking into the interactive
                	  // teeth holder.
                	  th=th.copy();
                	  th.m_forcemac=false;
                	  th.setVisible(true);
  					th.setViewScale(0.1);
  					th.setOutlineStyle(true);
  					th.setAnnotations(false);
  					th.setToothEditEnabled(false);//supress dots and transparent area should be painted
  					th.setShowEmptyBoxes(false);
  					th.setShowOutlines(false);

  					// May be null here. In that case the teeth are drawn without a smile area.
  					th.setSmileArea( smilearea);
  					th.calcBoxPoints();
  					th.draw(g2, bounds, 0.1);
                  }

    			g2.dispose();
    			img=burned;
    			
    			if(th!=null)
    			{
    			    // The padding is half the box size on each side, so the crop is twice the box.
    			    // Example: a 200x100 box at (300,400) becomes 400x200 at (200,350).
    			    Rectangle r=th.getBoundBox();
    			    int gapX=(int)((r.getWidth())/2);
                    int gapY=(int)((r.getHeight())/2);
                    r.x-=gapX;r.y-=gapY;r.width+=gapX*2;r.height+=gapY*2;
    			    // The crop is clamped to at least 1 px from the top and left edges and 1 px
    			    // short of the bottom and right edges.
    			    if(r.x<1) r.x=1;
    			    if(r.y<1) r.y=1;
    			    if(r.y+r.height>burned.getHeight()) r.height=burned.getHeight()-r.y-1;
                    if(r.x+r.width>burned.getWidth()) r.width=burned.getWidth()-r.x-1;
    			    
    			    System.out.println("getSmileImage: crop: pos:("+r.x+","+r.y+"), size:("+r.width+","+r.height+") ");
    			    img=ImageTools.cropImage(burned, r.x,r.y,r.x+r.width,r.y+r.height,true);
    			}else img=null;

        }
        return img;
    }
    public BufferedImage getTeethImage(){
    	TeethHolder th =m_Project.getShell().getTeethHolder();
    	if(th==null) return null;
		BufferedImage img = SmileDesignImageGenerator.getTeethImage2(th, true, 800, 600, false);
        return img;
    }
    /**
     * Like getSmileImage, but draws only the teeth with annotations, boxes and outlines at full
     * opacity. The margin comes from the teeth caliber instead of the box size.
     */
    public BufferedImage getTeethImageA(){

        BufferedImage img = null;
        img=getImageControl().getImageView().getDisplayImage();
        if(getImageControl().getImageView()!=null){
                ImageView view = getImageControl().getImageView();
                BufferedImage disp = view.getViewImage().getDisplayImage(false);

                BufferedImage burned =new BufferedImage(disp.getWidth(),disp.getHeight(),BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2 = burned.createGraphics();
    	        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    			
                 Rectangle rect = new Rectangle(disp.getWidth(),disp.getHeight());
      			TeethHolder th =m_Project.getShell().getTeethHolder();
      			if(th!=null)
      			{
      				th=th.copy();
      				th.m_forcemac=false;
      				th.setVisible(true);
      				th.setOutlineStyle(true);
      				th.setAnnotations(true);
      				th.setToothEditEnabled(false);//supress dots and transparent area should be painted
      				th.setShowEmptyBoxes(false); 
      			    th.setShowBoxes(true); 
      			    th.setShowOutlines(true);
      			    th.setSimTransparency(0);
      			    th.setTransparency(0);
      				th.setSmileArea(null);
      				th.calcBoxPoints();
      				th.setTextFadeOut(false);
      				th.draw(g2, rect, 1.0);
      			}

    			g2.dispose();
    			img=burned;
    			if(th!=null)
    			{
    			    Rectangle r=th.getBoundsTeeth();
    			    double ps=th.getCaliber();
    			    // A caliber outside 0.001..1.0 is replaced by 12/70 so the margin stays
    			    // bounded.
    			    if(ps <0.001 || ps > 1.0) ps=12.0/70.0;
    			    // The margin is ps*1000 px on each side, and the int fields truncate it.
    			    // Example: ps=12/70 gives about 171 px, so x=500 becomes 328 and the width
    			    // grows by about 342.
    			    r.x -= ps * 10.0 * 100.0;r.y -= ps * 10.0 * 100.0;
    			    r.height += ps * 20.0 * 100.0; r.width += ps * 20.0 * 100.0;
    			    
    			    if(r.x<1) r.x=1;
    			    if(r.y<1) r.y=1;
    			    if(r.y+r.height>burned.getHeight()) r.height=burned.getHeight()-r.y-1;
                    if(r.x+r.width>burned.getWidth()) r.width=burned.getWidth()-r.x-1;
                    
    			    System.out.println("getSmileImage: crop: pos:("+r.x+","+r.y+"), size:("+r.width+","+r.height+") calib: "+ps);
    			    img=ImageTools.cropImage(burned, r.x,r.y,r.x+r.width,r.y+r.height,true);
    			}else img=null;

        }
        return img;
    }


    /**
     * Returns a copy of the original intra-oral layer image, or null when there is no shell or
     * intra image. When bWithTeeth is set and a teeth holder exists, an adjusted copy of the teeth
     * holder is outlined on top.
     */
    public BufferedImage getIntraOralImage(boolean bWithTeeth)
    {
        BufferedImage img = null;
        if(m_Project != null 
        		&& m_Project.getShell()!= null
        		&& ((Shell)m_Project.getShell()).getIntraImage()!= null)
        {
	    	Shell shell= (Shell)m_Project.getShell();
        	img = ((LayerImage)shell.getIntraImage()).getOriginalImage();

        	// The copy keeps the drawing below off the layer's original image.
        	img = ImageTools.createCopy(img);
            if(bWithTeeth)
            {
            	TeethHolder th =shell.getTeethHolder();
            	if(th!=null){
                    // The teeth are fitted to the intra image on a copy, so the teeth holder in
                    // the shell keeps its own placement.
                    th = th.copy();
                     
                    TeethHolderController controller = new TeethHolderController(null,th);
                    adjustTeethHolderToIntraImage(th,controller);
                    controller = new TeethHolderController(null,th);
                    th.setContoller(controller);
                    LayerImage intra = (LayerImage)shell.getIntraImage();
                    Graphics2D g2d = img.createGraphics();
        	        SetRenderingHints.setRenderingHints(g2d);
        	          Rectangle bounds = new Rectangle(0, 0, img.getWidth(), img.getHeight());
                    th.setTransparency(0);
                    th.setShowOutlines(true);
                    th.setOutlineStyle(Color.DARK_GRAY);
                    th.setViewScale(0.5);
                    th.drawSimpleShapeStyle(g2d, bounds, true);

                    g2d.dispose();
            	}
            }
        }
        return img;
    }

    BufferedImage getBeforeImage() {
        return m_BeforeImage;
    }

    /**
     * Builds the before image with cropping on or off. The view image's crop flag is restored
     * afterwards, and its annotations are replayed.
     */
    BufferedImage getBeforeImage(boolean cropped) {
        BufferedImage image = null;

        ImageView imageView = getImageControl().getImageView();
        if (imageView != null) {
            CDecodedImage cd = imageView.getViewImage();
            boolean wasCropped = cd.imageCropEnabled();
            cd.setImageCropEnabled(cropped);
            cd.regenerateImage();
            cd.getDisplayImage(false);

            BufferedImage img = cd.getProcessedImage();
            // When no processed image exists, the original image is used.
            if (img == null) {
                img = cd.getOrigImage();
            }
            if (cropped) {
                image = cd.getImageCroppedImage(img, false);
            } else {
                image = img;
            }

            // The result is copied at the bit depth of the original image.
            int bitsPerPixel = ImageTools.getBitDepth(cd.getOrigImage());
            image = ImageTools.copyImageData(image, null, bitsPerPixel);

            // Restoring the crop flag and replaying annotations must come last, after the image
            // data has been copied out.
            cd.setImageCropEnabled(wasCropped);
            CloneBrushListener.replayAnnotations(cd);
        }

        return image;
    }

    private BufferedImage m_BeforeImage;
    private String m_LabReportClinic = new String("");
    private String m_LabReportComments = new String("");
private UndoManager m_UndoManager;
    SilhuetteObjectBrowserGroup m_ObjectBrowserSilhuetteGroup;
    IntraObjectBrowserGroup m_ObjectBrowserIOGroup;
    SmileAreaObjectBrowserGroup m_ObjectBrowserSmileGroup;
    ObjectBrowserPanel m_ObjectBrowserPanel;
    ObjectBrowserPanel m_ObjectBrowserIO;

    /**
     * Creates the smile design report and stores it as a patient attachment, then opens it with
     * the desktop viewer. It does nothing without print permission or an open image.
     */
    protected void onSaveReport() {

        if (!m_PermissionService.authorizedForPrinting()) {
            return;
        }

        if (!isImageOpen()) {
            return;
        }
        if (!isImageOpen()) {
            return;
        }

        // Finishing the current control first lets pending edits reach the report.
        finishCurrentControl();
        
        SmileDesignReportDlg2 dlg = new SmileDesignReportDlg2(getDialogParent(), 
        		m_App.getImagingProxy(), m_App.getBaseProxy(), m_Patient, m_CUser);
        // Report content is only built when the dialog asks for it.
        dlg.setReportDataProvider(new ReportDataProvider() {
            @Override
            public SmileDesignReportData getReportData() {
                SmileDesignReportData data = createReportContent();
                return data;
            }
        });

        dlg.setVisible(true);

        // Only return value 0, with a file that exists, goes on to saving and opening.
        if (dlg.getReturnValue() == 0) {
            File file = dlg.getFile();
            if (file != null && file.exists()) {

				// Attaching and opening are guarded separately, so a failed attachment still lets
				// the file open.
				try {
					System.out.println("Saving report as atachment for the patient");
					AttachmentPanel.insertAttachment(m_App, file, "Smile Design Report", AttributeType.getTag(AttributeType.CUSTOM));
				} catch (Exception e) {
					e.printStackTrace();
				}

                try {
                    Desktop dt = Desktop.getDesktop();
                    dt.open(file);

                } catch (Exception e) {
                	e.printStackTrace();
                }

            }
        }
    }

    

    /**
     * The view position is saved before the controls are finished and released.
     */
    public void onCloseShell() {
        saveImageViewPosition();
        finishCurrentControl();
        releaseAllCurrentControls();
    }
    /**
     * Gets the undo manager only once. Later calls do nothing while m_UndoManager is set.
     */
    public void enableUndoManager() {

    	if(m_UndoManager==null){
            System.out.println("SmileDesignUI::enableUndoManager(): getting instance");
        	m_UndoManager=getUndoManager();
        	m_UndoManager.setFrame(m_App.getMainFrame());
            System.out.println("SmileDesignUI::enableUndoManager(): showUI");
        }
    }

    /**
     * Records deleting a smile area. Nothing is recorded without an undo manager, smile area,
     * project or shell.
     */
    private void createUndoCommandDeleteSmileArea(IControl smileArea) {
        if(m_UndoManager==null || smileArea==null || m_Project == null)  return;
        if(m_Project.getShell()== null)  return;

        SmileArea sa = (SmileArea) smileArea;
        // The snapshots are copies without controllers, so the command holds no live editor state.
        sa = sa.copy();
        sa.setContoller(null);
        
        SmileArea saOld = m_Project.getShell().getSmileArea();
        if(saOld!=null) {
        	saOld = saOld.copy();
        	saOld.setContoller(null);
        }
        if(DEBUG) System.out.println("SmileDesignUI::createUndoCommandDeleteSmileArea() - create Undo Object: "+ sa.getUUID());
        UndoCommand cmd = UndoCommand.createCmd(this, "ACP.CMD_DELETE", sa, saOld);
        cmd.setDesc("SmileArea: "+"Delete");

        // Redo removes again and undo restores. This is the reverse of the mapping in
        // createUndoCommandCreateSmileArea.
        cmd.setExecutor(new IUndoCommandExecute() {
        	@Override
			public void Redo(UndoCommand cmd) {
        		if(DEBUG) System.out.println("SmileDesignUI::createUndoCommandDeleteSmileArea() - Execute");
        		handleUndoCommandSmileArea(cmd,true);
			}

        	@Override
			public void Undo(UndoCommand cmd) {
        		if(DEBUG) System.out.println("SmileDesignUI::createUndoCommandDeleteSmileArea() - Undo");
        		handleUndoCommandSmileArea(cmd,false);
			}
        	@Override
			public void Dispose(UndoCommand cmd) {
        		if(DEBUG) System.out.println("SmileDesignUI::createUndoCommandDeleteSmileArea() - Dispose");
			}
		});
        m_UndoManager.addCommand(cmd);

    }
    /**
     * Makes smile the only smile area in the shell and gives it a new paint listener and a point
     * controller. The teeth holder is linked to it. Nothing happens without a project and shell.
     */
    public void createSmileAreaController(SmileArea smile) {
    	if(m_Project == null || m_Project.getShell()== null)  return;
    	
        
        // The old controller and paint listener are removed before the smile area is replaced.
        // Otherwise the old listener would keep painting the removed area.
        onDisableController(m_SmileAreaController, m_SmileAreaPaintListener);
            finishCurrentControl();

        if (m_SmileAreaPaintListener != null) {
            m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
        }
        showTeeth(false);
        
        m_SmileAreaPaintListener = null;
        m_Control = null;
        m_SmileAreaControl = null;
        m_SmileAreaController = null;
        Shell shell = (Shell) m_Project.getShell();
        
    	SmileArea sa=shell.getSmileArea();
    	if(sa!=null ) {
    		sa.setContoller(null);
            System.out.println("createSmileAreaController: replace current SA :"+ sa.getUUID());
    	}
    	shell.removeSmileArea();
    	
    	// Null skips adding, but the setup below still uses smile.
    	if(smile!=null) {
            System.out.println("createSmileAreaController: with the undo SA: "+ ((smile!=null) ? smile.getUUID():"null"));
    		shell.addControls(smile);
    	}

        ImageControl imageControl = getImageControl();
        m_SmileAreaPaintListener  = new ImagePaint(shell, imageControl, smile);
        m_ImageControlHandler.registerPaintListener(m_SmileAreaPaintListener, 20);
        smile.setVisible(true);
        ControlWithPointsController controller = new ControlWithPointsController(imageControl, smile);
        controller.setScale(smile.getScale());
        controller.setDotScale(2.0);
        smile.setContoller(controller);
        smile.setSelected(true);
        m_Control = smile;
	    m_Controller = controller;
	    m_SmileAreaControl = smile;
	    m_SmileAreaController = controller;
	    
	    TeethHolder th =shell.getTeethHolder();
	    if(th!=null){
	    	th.setSmileArea((SmileArea)smile);
	    }
	       
	    onEnableController(imageControl, m_Controller, 101);
        imageControl.getImagePanel().repaint();
        setButtonState(102, true);
        showTeeth(false);
        shell.setModified();
        imageControl.repaint();
    }

    /**
     * Swaps the shell's smile area for a copy of the command's "UndoValue". With bRemove set, the
     * current area is removed and nothing is installed when "UndoValue" is null. Without it,
     * "UndoValue" is dereferenced without a check.
     */
    private void handleUndoCommandSmileArea(UndoCommand cmd, boolean bRemove) {
    	if(bRemove){

    		System.out.println("handleUndoCommandSmileArea() - Redo");

    		Shell shell = (Shell) m_Project.getShell();

            
            onDisableController(m_SmileAreaController, m_SmileAreaPaintListener);
                finishCurrentControl();

            if (m_SmileAreaPaintListener != null) {
                m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
            }
            
            m_SmileAreaPaintListener = null;
            m_Control = null;
            m_SmileAreaControl = null;
            m_SmileAreaController = null;

	    	SmileArea sa=shell.getSmileArea();
	    	if(sa!=null ) {
	    		sa.setContoller(null);
				shell.removeSmileArea();
				System.out.println("redo: remove current SA :"+ sa.getUUID());

		        ImageControl  imageControl = getImageControl();
		        imageControl.repaint();
	    	}
		    TeethHolder th =shell.getTeethHolder();
		    if(th!=null){
		    	// The teeth holder is unlinked before a new area is installed, so it never points
		    	// at the removed area.
		    	th.setSmileArea(null);
		    }

	        SmileArea smile = (SmileArea) cmd.getValue("UndoValue");
	        if(smile==null) return;
	        
	        // Installing a copy leaves the stored snapshot unchanged, so the same command can be
	        // undone and redone repeatedly.
	        smile = smile.copy();
	    	if(smile!=null) {
	            System.out.println("redo: with the undo SA: "+ ((smile!=null) ? smile.getUUID():"null"));
	    		shell.addControls(smile);
	    	}


	    	ImageControl imageControl = getImageControl();
            m_SmileAreaPaintListener  = new ImagePaint(shell, imageControl, smile);
            m_ImageControlHandler.registerPaintListener(m_SmileAreaPaintListener, 20);
            smile.setVisible(true);

    	    th =shell.getTeethHolder();
    	    if(th!=null){
    	    	th.setSmileArea(smile);
    	    }
            
            m_Control = smile;
            m_SmileAreaControl = smile;
    	    
    	    onEnableController(imageControl, m_Controller, 101);
            imageControl.getImagePanel().repaint();
	        shell.setModified();
	        imageControl.repaint();
    	}else {
    		System.out.println("handleUndoCommandSmileArea() - Undo");

            onDisableController(m_SmileAreaController, m_SmileAreaPaintListener);
                finishCurrentControl();

            if (m_SmileAreaPaintListener != null) {
                m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
            }
            
            m_SmileAreaPaintListener = null;
            m_Control = null;
            m_SmileAreaControl = null;
            m_SmileAreaController = null;

            Shell shell = (Shell) m_Project.getShell();
	    	SmileArea sa=shell.getSmileArea();
	    	if(sa!=null ) {
	    		sa.setContoller(null);
	            System.out.println("undo: replace current SA :"+ sa.getUUID());
	    	}

	    	shell.removeSmileArea();
	        SmileArea smile = (SmileArea) cmd.getValue("UndoValue");

	        smile = smile.copy();
	    	if(smile!=null) {
	            System.out.println("undo: with the undo SA: "+ ((smile!=null) ? smile.getUUID():"null"));
	    		shell.addControls(smile);
	    	}
            ImageControl  imageControl = getImageControl();
            m_SmileAreaPaintListener  = new ImagePaint(shell, imageControl, smile);
            m_ImageControlHandler.registerPaintListener(m_SmileAreaPaintListener, 20);
            smile.setVisible(true);

    	    TeethHolder th =shell.getTeethHolder();
    	    if(th!=null){
    	    	th.setSmileArea(smile);
    	    }
            
            m_Control = smile;
            m_SmileAreaControl = smile;
    	    
    	    onEnableController(imageControl, m_Controller, 101);
            imageControl.getImagePanel().repaint();
	        shell.setModified();
	        imageControl.repaint();

    	}
    	// This runs on both branches except the early return when there is no "UndoValue".
    	updateObjectBrowser();
    }
    /**
     * Records creating a smile area. Undo removes it and redo restores it, the reverse of the
     * delete command.
     */
    private void createUndoCommandCreateSmileArea(IControl smileArea) {
        if(m_UndoManager==null || m_Project == null) 
        		return;
        if(m_Project.getShell()== null)  			
        	return;

        SmileArea sa = (SmileArea) smileArea;
        sa = sa.copy();
        sa.setContoller(null);
        
        SmileArea saOld = m_Project.getShell().getSmileArea();
        if(saOld!=null) {
        	saOld = saOld.copy();
        	saOld.setContoller(null);
        }
        if(DEBUG) System.out.println("SmileDesignUI::createUndoCommandCreateSmileArea() - create Undo Object: "+ sa.getUUID());
        UndoCommand cmd = UndoCommand.createCmd(this, "ACP.CMD_CREATE", sa, saOld);
        cmd.setDesc("Smile Area: "+"Create");

        cmd.setExecutor(new IUndoCommandExecute() {
        	@Override
			public void Redo(UndoCommand cmd) {
        		if(DEBUG) System.out.println("SmileDesignUI::createUndoCommandCreateSmileArea() - Execute");
        		handleUndoCommandSmileArea(cmd,false);
			}

        	@Override
			public void Undo(UndoCommand cmd) {
        		if(DEBUG) System.out.println("SmileDesignUI::createUndoCommandCreateSmileArea() - Undo");
        		handleUndoCommandSmileArea(cmd,true);

			}
        	@Override
			public void Dispose(UndoCommand cmd) {
        		if(DEBUG) System.out.println("SmileDesignUI::createUndoCommandDeleteSmileArea() - Dispose");
			}
		});
        m_UndoManager.addCommand(cmd);

    }
}
