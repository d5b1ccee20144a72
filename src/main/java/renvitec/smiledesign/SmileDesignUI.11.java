package renvitec.smiledesign;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import renvitec.module.XRayModule;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.Tooth;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IImage;
import renvitec.smiledesign.interfaces.IShell;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.ui.MainImageFrame;
import vallanix.res.ResourceLabels;
import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;

import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.smiledesign.SmileDesignReportData;
import sellemex.smiledesign.ToothMeasurements;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;
import romexis_lib_resource.types.CPatient;

public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener {

	protected CPatient m_Patient;
	protected MainImageFrame m_ImageFrame;
	protected IRxApplication m_App;

	public Project m_Project;

	private ImageControlHandler m_ImageControlHandler = null;
	/**
	 * This is "FDI" unless changed. Only the value "ADA" switches report labels.
	 */
	private String m_ToothNumberStandard = new String("FDI");

	private IImagingServices m_ImagingService;
	
	private BufferedImage m_ExportImage;
	private BufferedImage m_AfterImage;
	private BufferedImage m_SmileAreaImage;
	private BufferedImage m_AnnotationsImage;
	private BufferedImage m_BeforeImage;

	private ProgressMonitor m_ProgressMonitor;

	public void saveImageViewPosition() {

		Shell shell = (Shell) m_Project.getShell();
		LayerImage li = (LayerImage) shell.getSelectedImage();
		if (li == null || getImageControl() == null || getImageControl().getImageView() == null){
			return;
		}

		ImageControl ctl = getImageControl();

		Point p = ctl.getImageView().getOffset();
		double scale = ctl.getImageView().getZoomFactor();

		// The position is only saved when the view reports an offset.
		if (p != null) {
			li.setImageViewOffset(p);
			li.setImageViewScale(scale);
			
			int id = 0;
			if ( li != null && li.getDecodedImage() != null && li.getDecodedImage().getCImage() != null){
				id = li.getDecodedImage().getCImage().getImageID();
			}

			System.out.format("saveImageViewPosition imageid %d: pos (%d,%d) scale: %f\n", id, p.x, p.y, scale);
		}
	}

	public void restoreImageViewPosition(LayerImage li) {

		if ( li == null){
			return;
		}
		
		ImageControl ctl = getImageControl();
		ImageView view = ctl.getImageView();

		try {
			Point2D p = li.getImageViewOffset();
			double scale = li.getImageViewScale();

			if (p != null) {
				int id = 0;
				if ( li != null && li.getDecodedImage() != null && li.getDecodedImage().getCImage() != null){
					id = li.getDecodedImage().getCImage().getImageID();
				}
				System.out.format("restoreImageViewPosition imageid %d: Id: %s, pos (%f,%f) scale: %f\n", id, li.getId(), p.getX(), p.getY(), scale);
				
				if (view != null) {

					view.getImageScale();

					// An offset of (0,0) at scale 1.0 counts as "nothing stored", so a saved
					// position at the origin with no zoom also falls back to fit-to-screen.
					if (p.getX() == 0 &&
							p.getY() == 0 &&
							scale == 1.0d) {

						System.out.println("no stored pos found, fit to screen instead");

						// zoomToFit is deferred through three event-queue turns so that it runs
						// after events queued by this pass. The control is fetched again because
						// it may be gone by then.
						SwingUtilities.invokeLater(()->
								SwingUtilities.invokeLater(()->
										SwingUtilities.invokeLater(()-> {
											ImageControl actl = getImageControl();
											if (actl != null){
												actl.zoomToFit();
											}
										})));

					} else {

						// The scale is clamped into the view's zoom range and written back, so the
						// layer keeps a value the view accepts.
						if (scale < view.getMinZoomFactor()) {
							scale = view.getMinZoomFactor();
							li.setImageViewScale(scale);
						}
						if (scale > view.getMaxZoomFactor()) {
							scale = view.getMaxZoomFactor();
							li.setImageViewScale(scale);
						}

						// The offset is applied both before and after the scale change. Keep both
						// calls when reordering.
						view.setOffset(new Point((int) p.getX(), (int) p.getY()));
						view.setImageScale(scale);
						view.setOffset(new Point((int) p.getX(), (int) p.getY()));
						view.resized(true, false);
					}
					
					view.getDisplayImage();
				}
			}
		} catch (OutOfMemoryError e) {
			System.out.println("Failed to restore stored position, fit to screen instead");
			view.zoomToFit();
			li.setImageViewScale(view.getImageScale());
		}
	}

	public void onAssignPhoto(Shell shell, IImage image){

		if ( shell == null){
			return;
		}

		LayerImage li = (LayerImage) image;
		if ( li == null){
			return;
		}
		CDecodedImage cdimage = li.getDecodedImage();
		
		getFullSizedImage(cdimage);

		m_ImageFrame.assignPhoto(cdimage, getImageControl());
		
		System.out.println("onAssignPhoto shell: " + shell.getId()  + ", image: " + image.getId());
	}
	
	public void copyToClipboard(int shellid, int imageid) {
		 ImageControl ctrl = getImageControl();
		 ctrl.copyToClipboard();
	}

	@Override
	public void selectionChanged() {

	}

	@Override
	public void viewSelected(boolean studyView) {

	}

	@Override
	public void viewStudy(CStudy cstudy) {

	}

	@Override
	public  boolean deleteStudy(CStudy cstudy) {
		return false;
	}

	@Override
	public void imageRightClicked(Object cdimage, int x, int y) {
	}

	@Override
	public void imageDblClicked(Object cdimage) {

	}

	@Override
	public void prepareImageDblClicked(Object cdimage) {

	}

	@Override
	public void setOverviewImages(boolean resetImageFrame) {

	}

	@Override
	public void refreshImageList(boolean flushOldImageList) {

	}

	@Override
	public void showOverview(boolean show) {

	}

	@Override
	public boolean getSelectedAsFullSized() {
		return false;
	}

	@Override
	public boolean deleteImage(Component source, CDecodedImage cdimage) {

		return false;
	}

	@Override
	public boolean inactivateImage(Component source, CDecodedImage cdimage) {

		return false;
	}

	@Override
	public boolean inactivateImage(Component source, ArrayList<CDecodedImage> cdimageStack) {
		return false;
	}

	@Override
	public boolean moveImage(Component source, CDecodedImage cdimage) {
		return false;
	}

	@Override
	public boolean moveImage(Component source, ArrayList<CDecodedImage> cdimageStack) {
		return false;
	}

	@Override
	public void exportImages(AbstractList<CDecodedImage> cdimages) {
	}

	@Override
	public ImgContext getImageContext() {
		// This assumes the imaging service is an XRayModule. Any other implementation fails the
		// cast.
		XRayModule xrayModule = (XRayModule )m_ImagingService;
		ImgContext m_ImgContext = xrayModule.getImageContext();
		return m_ImgContext;
	}

	@Override
	public IRxApplication getApp(){
		return m_App;
	};

	public void exportAsSmileDesignProject(String filename) {

		System.out.println("SmileDesign:: exportAsSmileDesignProject");

		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}

	    // The project is saved before the images are collected for the archive.
	    saveProjectToDatabase(false);
	    
		LinkedList<CDecodedImage> imgList = new LinkedList<CDecodedImage>();
		IShell shell = m_Project.getShell();

		for (IImage img : ((Shell)shell).getImages()) {
			LayerImage li = (LayerImage) img;
			CDecodedImage cd = li.getDecodedImage();
			imgList.add(cd);
		}


		System.out.println("exportAsSmileDesignProject: list has " + imgList.size() + " images. Annotations dump: ");
		
		XRayModule m_XRayModule = (XRayModule )m_ImagingService;
		
		// The suffix check is case-sensitive, so "plan.ZIP" becomes "plan.ZIP.zip".
		if (!filename.endsWith(".zip")) {
			filename= filename.concat(".zip");
		}

		System.out.println("exportAsSmileDesignProject: filename:  " + filename);
		
		boolean sendAsProcessed = false;
		m_XRayModule.onSmileDesignZipExport(imgList, filename,sendAsProcessed);
		
	}

	public LinkedList<CDecodedImage> getViewedImages() {

		// Returns null, not an empty list, when nothing is shown in the view.
		LinkedList<CDecodedImage> images = null;

		if (getImageControl().getImageView().getViewImage() != null) {

			CDecodedImage current = getImageControl().getImageView().getViewImage();
			CDecodedImage temp = new CDecodedImage(current.getCImage());

			BufferedImage disp = current.getDisplayImage(false);

			// Annotations are painted at scale 1.0 onto an ARGB copy of the display image. The
			// copy then stands in as the image, display and processed data of a new CDecodedImage
			// built on the same CImage.
			BufferedImage burned = new BufferedImage(disp.getWidth(), disp.getHeight(), BufferedImage.TYPE_INT_ARGB);

			Graphics2D g2 = burned.createGraphics();
			g2.drawImage(disp, 0, 0, null);

			Rectangle bounds = new Rectangle(0, 0, disp.getWidth(), disp.getHeight());
			g2.setClip(0, 0, disp.getWidth(), disp.getHeight());

			IImageControlPaintListener.ImageControlPaintData paintData =
					new IImageControlPaintListener.ImageControlPaintData(
							g2,
							bounds,
							1.0d);

			m_ImageControlHandler.imageContolPaint(paintData);

			g2.dispose();

			temp.setImage(burned);
			temp.setDisplayImage(burned);
			temp.setProcessedImage(burned);

			images = new LinkedList<CDecodedImage>();
			images.add(temp);
		}
		return images;
	}

	@Override
	public void imagesLoaded(ImgContext imgContext) {
	}

	public void setSelected() {

		System.out.println("SmileDesignUI::setSelected()");

		// On first selection an empty project with one empty shell is created. Later calls keep
		// the existing project.
		if (m_Project ==  null) {
			m_Project = new Project(this);
			System.out.println("created empty project: " + m_Project.getId());
			Shell shell = (Shell ) m_Project.createShell();
			System.out.println("created empty shell: " + shell.getId());
		}

		updateImageBrowserUI();
	}

	public void sortAllByDateDesc(){
		if ( m_Project != null){
			m_Project.sortAllByDateDesc();
		}
	}

	/* Progress Monitor Callbacks
	 * 
	 */
	protected void createProgressMonitor(String text){

		System.out.println("createProgressMonitor: " + text);

		// Only one monitor exists at a time, and any previous one is closed first.
		if( m_ProgressMonitor != null) {
			stopProgressMonitor();
		}
		
		m_ProgressMonitor = new ProgressMonitor(getDialogParent(), text,
                ResImg.L_PLEASE_WAIT, 0, 100);
		// The monitor decides after 100 ms and pops up only when the estimate exceeds 500 ms. It
		// starts at 30 of 100.
		m_ProgressMonitor.setMillisToDecideToPopup(100);
		m_ProgressMonitor.setMillisToPopup(500);

		m_ProgressMonitor.setProgress(30);
	}

	protected void stopProgressMonitor(){
		if(m_ProgressMonitor != null) {
			m_ProgressMonitor.close();
			m_ProgressMonitor = null;
		}
	}

	protected void updateProgressMonitor(int n) {
		if(m_ProgressMonitor != null) {
			m_ProgressMonitor.setProgress(n);
		}
	}

	protected SmileDesignReportData createReportContent(){

		// Returns null when there is no project or shell, so callers must handle that.
		if (m_Project == null || m_Project.getShell() == null) {
			return null;
		}
		
		SmileDesignReportData data = new SmileDesignReportData();

		// get localized strings and labels

		data.setLabelPatientInformation(ResImg.L_PATIENT);
		data.setLabelComments(ResImg.L_COMMENTS);
		data.setLabelClinicInformation(ResImg.L_CLINIC);

		data.setLabelRefferingClinic(RxText.L_NAME);
		data.setLabelContactEmail(ResImg.L_CLINIC_EMAIL);
		data.setLabelContactName(ResImg.L_CONTACT_NAME);

		data.setLabelPatientName(RxText.L_NAME);
		data.setLabelPatientId(ResourceLabels.L_PersonID);
		data.setLabelPatientAge(ResImg.L_PATIENT_AGE);
		data.setLabelPatientGender(ResourceLabels.L_Gender);

		data.setLabelBeforeAfter(ResImg.L_BEFORE_AFTER_IMAGES);
		data.setLabelSmileDesign(ResImg.L_SMILE_DESIGN);
		data.setLabelToothMeasurements(ResImg.L_TOOTH_MEASUREMENTS);
		data.setLabelAnnotations(ResImg.L_OTHER_IMAGES_STR);

		data.setDocumentTitle(ResImg.L_SMILEDESIGN_REPORT);

		// table header labels

		data.setLabelToothLength(RxText.L_HEIGHT);
		data.setLabelToothWidth(RxText.L_WIDTH);
		data.setLabelToothShade(ResImg.L_TOOTH_SHADE);

		// get logotype png from the server

		byte[] logoByteArray = null;

		// A failure to fetch the logo is only printed. The report is then built without a logo, as
		// it also is for an empty file.
		try {
			logoByteArray = m_App.getBaseProxy().getSysFile("logo.png");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (logoByteArray != null && logoByteArray.length > 0) {
			data.setLogoImage(logoByteArray);
		}

		// get actual data content

		String patGender = m_Patient.getGender();
		String patName = m_Patient.getFirstName().trim() + " " + m_Patient.getLastName().trim();

		data.setDocumentDate(Calendar.getInstance()); // creation date

		data.setPatientName(patName);
		// "U" stands in for a missing gender.
		data.setPatientGender(patGender!= null ? patGender : "U");
		data.setPatientId(String.format("%d", m_Patient.getPersonID()));

		int dob = m_Patient.getPerson().getDateOfBirth();

		int age = 0;
		// Age is set only when a birth date exists and the computed age is above 0. A patient
		// under one year gets no age field.
		if ( dob > 0){
			age = RxTimeTools.getAge(dob);
		}
		if ( age > 0){
			data.setPatientAge(String.format("%d", age));
		}

		// This fills the before, after, smile and export image fields read just below, so it must
		// run first.
		createSmileImagesForReport();

		TeethHolder th = m_Project.getShell().getTeethHolder();

		// create image data for smiledesign report
		BufferedImage beforeImage  = m_BeforeImage;
		BufferedImage afterImage   = m_AfterImage;
		BufferedImage smileImage   = m_SmileAreaImage;
		BufferedImage teethImage   = getTeethImage();
		BufferedImage annotationsImage = m_ExportImage;
		BufferedImage intraoralImage;

		intraoralImage = getIntraOralImage(true);

		// do image conversions

		if ( beforeImage != null){
			// Before, after, teeth and intraoral images are printed at 150 dpi. Smile and
			// annotation images use 300 dpi.
			int dpi=150;
			BufferedImage img2 = resizeToPrint(beforeImage,dpi);
			byte[] pngdata = ImageTools.ImagetoPNG(img2, dpi);
			data.setBeforeImage(pngdata);
		}

		if ( afterImage != null){
			int dpi=150;
			BufferedImage img2 = resizeToPrint(afterImage,dpi);
			byte[] pngdata = ImageTools.ImagetoPNG(img2, dpi);
			data.setAfterImage(pngdata);
		}

		if ( smileImage != null){
			int dpi=300;
			BufferedImage img2 = resizeToPrint(smileImage,dpi);
			byte[] pngdata = ImageTools.ImagetoPNG(img2, dpi);
			data.setSmileImage(pngdata);
		}

		if ( teethImage != null){
			data.setTeethImage(ImageTools.ImagetoPNG(resizeToPrint(teethImage,150), 150));
		}

		if ( annotationsImage != null){
			int dpi=300;
			BufferedImage img2 = resizeToPrint(annotationsImage,dpi);
			byte[] pngdata = ImageTools.ImagetoPNG(img2, dpi);
			data.setAnnotationsImage(pngdata);
		}

		if ( intraoralImage != null){
			data.setIntraOralImage(ImageTools.ImagetoPNG(resizeToPrint(intraoralImage,150), 150));
		}

		// teeth table
		data.setToothMeasurements(getTeethMeasurements());

		if ( th != null) {
			boolean on = th.getGoldenRatioMode();
			data.setGoldenRatioOn(on);

			if ( on){
				data.setLabelToothRatio(ResImg.L_TOOTH_RATIO_FDI22ADA10);
			} else {
				data.setLabelToothRatio(ResImg.L_TOOTH_RATIO_WIDTH_HEIGHT);
			}
		} else {
			data.setLabelToothRatio(ResImg.L_TOOTH_RATIO_WIDTH_HEIGHT);
		}

		// Any standard other than "ADA" gets the FDI label.
		if (m_ToothNumberStandard.equals("ADA")){
			data.setLabelToothNumber(ResImg.L_TOOTH_NUMBER_ADA);
		} else {
			data.setLabelToothNumber(ResImg.L_TOOTH_NUMBER_FDI);
		}

		return data;
	}

	private BufferedImage resizeToPrint(BufferedImage img, int dpi) {
		// images might be huge, halve them step by step down to the print size

		int wPrint = 275;
		int hPrint = 275;
		int printScale = dpi / 75;
		int w = img.getWidth();
		int h = img.getHeight();

		// Both divisions are integer, so the scale is truncated before the comparison. An image
		// under 275 pixels on either side gives 0 and is returned unchanged. printScale is dpi /
		// 75, so 150 dpi gives 2 and 300 dpi gives 4.
		double scale = Math.min(w / wPrint, h / hPrint);
		if (scale > printScale) {
			// printScale / scale is a double division. For 2200x1650 at 150 dpi, scale = min(8, 6)
			// = 6, the factor is 2/6 and the target is 733x550.
			double scaleFactor = printScale / scale;

			int targetWidth = (int) (w * scaleFactor);
			int targetHeight = (int) (h * scaleFactor);

			int loop =1;

			// Each pass halves a side but never goes below its target, so the loop always ends.
			// For 2200x1650 the passes give 1100x825 and then 733x550.
			do {
				if (w > targetWidth) {
					w /= 2;
					if (w < targetWidth) {
						w = targetWidth;
					}
				}

				if (h > targetHeight) {
					h /= 2;
					if (h < targetHeight) {
						h = targetHeight;
					}
				}
				
				BufferedImage img2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				// Each pass scales the result of the previous pass, not the source image.
				ImageTools.bilinearScale(img2, img, null);
				
				System.out.println(
						"resizeToPrint: ["  + loop + "] img: " + img.getWidth() + "," + img.getHeight() +
						" dpi: " + dpi + " to img: " + img2.getWidth() + "," + img2.getHeight() + " scale: " + scale +
						" printScale: " + printScale +
						" scaleFactor: " + scaleFactor);
				
				img=img2;
				
				loop++;

			} while (w > targetWidth || h > targetHeight);
			
		}
		
		return img;
	}
	

	private boolean needForAnnotationImage() {

		ImageControl ctrl = getImageControl();

		// Without a control or view no annotation image is needed. m_Project must be non-null past
		// this point.
		if (ctrl == null || ctrl.getImageView() == null) {
			return false;
		}
		
		Shell shell = (Shell) m_Project.getShell();
		
		// An intraoral image always requires the annotation image, whatever annotations exist.
		if ( shell != null && shell.getIntraImage() != null){
			return true;
		}


		// annotation types that may affect image content
		int[] annos_type = {2, 7, 6, 53, 31, 1, 21, 22, 20, 12, 4, 3, 8, 11, 41};

		CDecodedImage current = ctrl.getImageView().getViewImage();
		CImage cimg = current.getCImage();
		LinkedList<CAnnotation> annos = cimg.getActiveCAnnotations();

		for (CAnnotation an : annos) {
			int t = an.getType();
			for (int j=0; j < annos_type.length; j++) {
				if (t == annos_type[j]) {
					return true;
				}
			}
		}
		return false; 
	}

	private Collection<ToothMeasurements> getTeethMeasurements() {

		Collection<ToothMeasurements> list = new ArrayList<>();

		TeethHolder th = m_Project.getShell().getTeethHolder();

		if ( th == null) {
			return list;
		}

		// iterate all teeth

		ArrayList<IControl> teeth = new ArrayList<>();

		// The loop works on a copy of the teeth, so the holder's list is not reordered by the
		// reverse below.
		teeth.addAll(th.copy(th.getTeeth()));
		
		System.out.println("getTeethMeasurements() : got teeth count: " + teeth.size());

		Collections.reverse(teeth);

		for (IControl c : teeth) {

			Tooth t = (Tooth) c;
			
			// Null entries are skipped as well as invisible teeth.
			if ( t == null || !t.isVisible()) { // invisible teeth are not listed
				continue;
			}
			
			// Box dimensions are read after updatePoints so the values match the current points.
			t.updatePoints();

			ToothMeasurements tt = new ToothMeasurements();

			tt.setToothHeight(String.format("%.2f mm", t.getBoxHeight()));
			tt.setToothWidth(String.format("%.2f mm", t.getBoxWidth()));
			tt.setToothNumber(String.format("%s", t.getToothNumber(m_ToothNumberStandard)));

			if (t.isGoldenRatioOn()){
				tt.setToothRatio(String.format("%.2f", t.getBoxRatio()));
			} else {
				// Without golden ratio the ratio is truncated to a whole percent, so 78.9 prints
				// as "78 %".
				tt.setToothRatio(String.format("%d %%", (int) t.getBoxRatio()));
			}

			Color color = t.getShade();
			String strShade = t.getShadeName();

			// A missing or "custom" shade name is replaced by the RGB triple, such as
			// "(255,240,220)". With no colour the name stays as it was.
			if ( (strShade == null  || strShade.isEmpty()) || strShade.equalsIgnoreCase("custom")){
				if ( color != null){
					strShade = String.format("(%d,%d,%d)", color.getRed(), color.getGreen(), color.getBlue());
				}
			}

			tt.setToothShade(strShade);
			list.add(tt);
		}
		return list;
	}
	
	public BufferedImage getAnnotationsImage() {
		return m_AnnotationsImage;
	}

}
