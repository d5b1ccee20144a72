/*
 * Connects the SmileDesign editor to the imaging database and to XML files. setApp must run first:
 * it caches the proxy, current user, patient and an image loader that the load and save methods
 * use. Saving works in two passes. First, each loaded shell's face and intra images get their
 * annotations rewritten from the in-memory controls; then each touched image is sorted,
 * sanity-checked and optionally written to the database. Loading goes the other way, rebuilding
 * teeth-template and smile-area controls from annotation types 55 and 56. Static helpers filter
 * image lists and print images and annotation trees to standard output.
 */
package renvitec.smiledesign;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JOptionPane;

import belsatec.imodule.IRxApplication;
import belsatec.types.IImgLoaderListener;
import belsatec.types.ImgLoader;
import belsatec.ui.CloneBrushListener;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.UITools;

import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IShell;
import renvitec.smiledesign.ui.LayerImage;

import ralradex.tools.RxLogWriter;

import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageAnnotationDump;
import sellemex.types.ImgContext;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

/**
 * Db interface Saving, loading to Romexis DB
 */
public class SmileDesignDB {
	/**
	 * These references are filled only by setApp and stay null until then; isInit reports whether
	 * the ones saveImage depends on are present.
	 */
	protected IRxApplication m_App;
	protected IImagingProxy m_ImagingProxy;
	protected ImgLoader m_ImgLoader;
	protected CUser m_CUser;
	protected CPatient m_Patient;
	protected IImgLoaderListener m_ImgLoaderListener;

	
	/**
	 * Gates the extra diagnostic prints in saveToAnnotation and loadControls; the other log lines
	 * print regardless.
	 */
	private boolean DEBUG = false;

	/**
	 * Takes a snapshot of the application's current user and patient, so a later patient change is
	 * not seen until setApp is called again.
	 */
	public void setApp(IRxApplication app) {
		m_App = app;		
		m_ImagingProxy = m_App.getImagingProxy();
		m_CUser = m_App.getCurrentUser();
		m_Patient = m_App.getCurrentPatient();
		// The loader is bound to the patient captured just above, so loadImages fetches that
		// patient's images.
		m_ImgLoader = new ImgLoader(m_Patient);

		// Progress callbacks from the loader are accepted but ignored.
		m_ImgLoaderListener = new IImgLoaderListener() {
			public void setNumImages(int nImg) {}
			public void setNumImagesLoaded(int nLoaded) {}			
		};
	}


	
	/**
	 * onImportXML
	 */
	public Project onImportXML(Project project) {
		// Both checks are needed because the currently selected image of this shell is carried
		// over into the imported project.
		if (project == null || project.getShell() == null)
			return null;
		
		System.out.println("onImportXML");
		
	    String file = null;
    	String currentDir = null;
    	File lastf = (currentDir != null ? new File(currentDir,null) : null);

    	RxFileFilter filter = new RxFileFilter();
		filter.addExtension("XML");		
		filter.setDescription("Romexis SmileDesign Project");

        // The chooser result is read only at index 0, so a single file is imported even if several
        // come back.
        File[] selectedFiles = UITools.openFileChooser(m_App.getMainFrame(), filter, lastf, null, null, 
        		false, true, false, false, false, true);

        if ( (selectedFiles != null) && (selectedFiles.length > 0))
        	file = selectedFiles[0].getAbsolutePath();

        if (file == null) {
        	System.out.println(" not file selected, cancel");        	
        	return null;
        }
        	
    	
    	Shell shell = project.getShell();
    	if (shell == null) {
        	System.out.println(" not file selected, cancel");        	
    		return null;
    	}
    	
    	// The cast assumes the selected image is a LayerImage; it is attached to the freshly
    	// loaded shell so the imported design sits on the current photo.
    	LayerImage img = (LayerImage)shell.getSelectedImage();

		SmileDesignXML export = new SmileDesignXML();    			
		// A null result from the XML loader means the import fails and the caller gets null.
		Project project2 = export.loadFromFile(file);
		if (project2 == null)
			return null;
		IShell shell2 = project2.getShell();
		shell2.addImage(img);
		
		// The angle is in radians, as the toDegrees call in the log shows. When it is non-zero,
		// the shell is rotated by it after the image is added, so the rotation also applies to
		// that image.
		double angle = shell2.getRotateAngle();
		if (angle != 0) {
			System.out.println("onImportXML - rotate image to "+Math.toDegrees(angle));
    		shell2.scalableRotate(angle);
		}
    	return project2;
	}
		
	
	
	/**
	 * onExportXML
	 */
	protected void onExportXML(Project project) {
		
		String file = null;
    	String currentDir = null;
    	File lastf = (currentDir != null ? new File(currentDir,null) : null);

    	RxFileFilter filter = new RxFileFilter();
		filter.addExtension("XML");		
		filter.setDescription("Romexis SmileDesign Project");

        File[] selectedFiles = UITools.openFileChooser(m_App.getMainFrame(), filter, lastf, null, null, 
        		false, false, false, false, true, true);

        if ( (selectedFiles != null) && (selectedFiles.length > 0))
        	file = selectedFiles[0].getAbsolutePath();

        if (file == null)
        	return;
        
        // The suffix check is case-sensitive: "plan" becomes "plan.xml", and "plan.XML" becomes
        // "plan.XML.xml".
        if (!file.endsWith(".xml"))
        	file+=".xml";

    	SmileDesignXML export = new SmileDesignXML();    	
    	export.exportToFile(project,file);
    	

	}

	

	
	/**
	 * onExportTeethTemplateXML
	 */
	protected void onExportTeethTemplateXML(Project project) {
		
		// Returns quietly when there is no shell, when no file is chosen, or when the shell has no
		// teeth template, so nothing is written in those cases.
		if (project == null || project.getShell() == null)
			return;
		
	    String file = null;
	    String file2 = null;
    	String currentDir = null;
    	File lastf = (currentDir != null ? new File(currentDir,null) : null);

    	RxFileFilter filter = new RxFileFilter();
		filter.addExtension("XML");		
		filter.setDescription("Romexis SmileDesign Teeth Templates");

        File[] selectedFiles = UITools.openFileChooser(m_App.getMainFrame(), filter, lastf, null, null, 
        		false, false, false, false, true, true);

        if ( (selectedFiles != null) && (selectedFiles.length > 0))
        	file = selectedFiles[0].getAbsolutePath();

        if (file == null)
        	return;
        
        if (!file.endsWith(".xml"))
        	file+=".xml";

    	// The second output sits next to the first. For example, "teeth.xml" also produces
    	// "teeth.xml_dump.txt", written by exportTeethTemplateToFile2.
    	file2 = file+"_dump.txt";
        
    	IShell shell = project.getShell();
    	if (shell == null)
    		return;
    	
    	TeethHolder th = shell.getTeethHolder();
    	if (th == null)
    		return;
    	

    	SmileDesignXML export = new SmileDesignXML();    	
    	export.exportTeethTemplateToFile(th,file);
    	export.exportTeethTemplateToFile2(th,file2);
    	

	}

	
	
	public static void dumpCImageInfo(CImage cimg) {
		int imageId = cimg.getImageID();
		int type = cimg.getImageType();
		int subtype = cimg.getImageSubType();
		// Prints 1 for a smile photo and 2 for an intra photo; the smile test is checked first,
		// and any other image prints 3.
		int sdType = cimg.isSmileDesignSmilePhotoImage() ? 1 : (cimg.isSmileDesignIntraPhotoImage() ? 2 : 3);
		// attribute 2: comments
		ImageAttrib att = cimg.getAttrib(2);
		// A missing comments attribute prints as an empty string, not as null.
		String comments = (att != null ? att.getStringValue() : "" );
		int anns = cimg.getActiveCAnnotations().size();
		System.out.format("CIMAGE: id:%d type:%d subtype:%d SDtype:%d anns:%d comments: %s\n",imageId,type,subtype,sdType,anns,comments);
	}
	
	
	
	/**
	 * refreshImageList
	 */
	public void refreshImageList() {
		System.out.println("SmileDesign refreshImageList  ");
		// If no imaging service is registered, nothing is refreshed, but both log lines still
		// print.
		IImagingServices service = (IImagingServices)m_App.getServiceProvider(IImagingServices.class);
		if (service != null)
		    service.refreshImageList(true);		
		System.out.println("SmileDesign refreshImageList done ");
	}
	
	
	
	/**
	 * loadImages
	 */
	public void loadImages() {
		// Errors, including a null loader when setApp has not run, are printed and swallowed, so
		// callers cannot tell a failed load from a successful one.
		try {
			m_ImgLoader.loadImages(m_ImagingProxy, m_ImgLoaderListener, true);
		}catch(Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * getSmileImages
	 */
	public static ArrayList<CDecodedImage> getSmileImages(ImgContext imageContext) {
		ArrayList<CDecodedImage> sdList = new ArrayList<CDecodedImage>();		

		// image type 4: photo
		ArrayList<CDecodedImage> list = imageContext.getImages(4);
		
		// An entry is kept if it is flagged as a smile photo or its image type is 4. Entries
		// without a CImage are logged and skipped.
		for ( CDecodedImage cd : list ) {		
			CImage cimg = cd.getCImage();
			
			if (cimg == null) {
				System.out.println("SmileDesign getSmileImages: got null cimage");
				continue;
			}
			
			boolean bAdd = cimg.isSmileDesignSmilePhotoImage();

			if (bAdd)
				sdList.add(cd);
			else if (cimg.getImageType() == 4)
				sdList.add(cd);
		}	

		return sdList;		
	}
	
	
	
	/**
	 * dumpSmileDesignAnnotations
	 */
	public static void dumpSmileDesignAnnotations(CImage cimage,boolean activeonly,boolean childrens) {
		
		System.out.println("\ndumpSmileDesignAnnotations CIMAGE.ID: "+cimage.getImageID()+" activeonly: "+activeonly);

		CImageAnnotationDump.dumpAnnotations(cimage,activeonly,childrens);
		
		System.out.println("dumpSmileDesignAnnotations CIMAGE.ID: "+cimage.getImageID()+" done \n");
	

	}

	public static void dumpAnnotation(CAnnotation ann) {
		// Defaults to printing children but not vertices, at indentation level zero.
		dumpAnnotation(ann,true);
	}
	public static void dumpAnnotation(CAnnotation ann,boolean childrens) {
		dumpAnnotation(ann,childrens,false,0);
	}
	public static void dumpAnnotation(CAnnotation ann,boolean childrens,boolean vertices,int level) {

			String str = "";
			// Each level adds one tab. For example, level 2 prints "\t\t" before the BEGIN and END
			// lines.
			for (int i=0;i<level;i++) str+="\t";
		
			System.out.println(str+"dumpAnnotation CAnn.ID: "+ann.getAnnotationID()+" Number: "+ann.getAnnotationNumber()+" Type: "+ann.getType()+" status: "+ann.getStatus()+" text: "+ann.getText()+" BEGIN");
			
			if (vertices && (ann.getVertices() != null)) {
				for (AnnotationVertex v : ann.getVertices()) 
					dumpVertex(v,level+1);
			}
			
			if  (childrens && (ann.getChildren() != null)) {
				System.out.println("CHILDRENS BEGIN:");
				
				// Recursion always turns on both children and vertices for descendants, whatever
				// the caller asked for at the top level.
				for (CAnnotation child : ann.getChildren()) 
					dumpAnnotation(child,true,true,level+1);
				
				System.out.println("CHILDRENS END:");
			}
			
			
			
			System.out.println(str+"dumpAnnotation CAnn.ID: "+ann.getAnnotationID()+" END");

	}

	public static void dumpVertex(AnnotationVertex v,int level) {
		 String str = "";
		 for (int i=0;i<level;i++) str+="\t";
		 // An extra tab is printed before the level indent, so vertices appear one step deeper
		 // than the indent string alone suggests.
		 System.out.format("\t%s dumpVertex ID: %d: ANN_ID: %d: TYPE: %d: (%d,%d,%d)\n",str,v.getVertexID(),v.getAnnotationID(),v.getVertexType(),v.getX(),v.getY(),v.getZ());
	}

	
	
	/**
	 * saveToAnnotation
	 */
	public void saveToAnnotation(Project m_Project, boolean modifiedOnly, boolean saveToDb) {

		// Does nothing for a null project or item list. modifiedOnly is not read in this method.
		if (m_Project == null || m_Project.getItems() == null) {
			return;
		}
		
		System.out.println("--------------- saveToAnnotation Project: BEGIN ----------------");
		
		ArrayList<CImage> updatedImages = new ArrayList<CImage>();
		
		
		for (IShell ishell : m_Project.getItems()) {

			Shell shell = (Shell)ishell;
			
			// Shells whose content was never loaded are skipped, so their stored annotations stay
			// as they are.
			if (!shell.isLoaded()) {
				if (DEBUG) System.out.println("saveToAnnotation: skipping not loaded shell"+shell.getId());
				continue;
			}
			
			
			int faceImageCount = 1;
		
			ArrayList<LayerImage> faceImages = shell.getFaceImages();
			for (LayerImage faceImage : faceImages ) {
					
				try {
						
					System.out.println("\n Saving  faceImage "+faceImageCount+" of "+faceImages.size()+" saveToAnnotation: ");					
					
					CImage facecimage = faceImage.getDecodedImage().getCImage();
						
					// A face image without a CImage is skipped before the counter advances, so the
					// counter printed in later log lines stays the same.
					if (facecimage == null) {
						System.out.println("\n Saving shell ["+shell.getId()+"] image is NULL"+faceImageCount+" of "+faceImages.size());
						continue;
					}

					
					System.out.println("checking active annotations for Cimage: "+facecimage.getImageID());
	                
					if (DEBUG) System.out.println("\n Saving shell ["+shell.getId()+"] image "+faceImageCount+" of "+faceImages.size()+" saveToAnnotation: CIMGID: "+facecimage.getImageID());
						
					if (DEBUG) System.out.println("updateFaceAnnotations");
					// The face image's own annotations are rewritten first. The template and
					// smile-area annotations below are then added to or removed from the same
					// CImage.
					SmileDesignAnnotation.updateFaceAnnotations(faceImage);
					
					System.out.println("checking active annotations for Cimage after updateFaceAnnotations : "+facecimage.getImageID());
						
					
					TeethHolder th = shell.getTeethHolder();
					if (th != null) {
						if (DEBUG) System.out.println("updateTeethHolderAnnotations");
						SmileDesignAnnotation.updateTeethHolderAnnotations(th,faceImage.getDecodedImage().getCImage());
					}
					else {
						if (DEBUG) System.out.println("no th, deleteAnno th");
						// annotation type 55: teeth template
						deleteAnno(facecimage,55);
					}
						
						
					SmileArea sa = shell.getSmileArea();
					if (sa != null ) {
						if (DEBUG) System.out.println("updateSmileAreaAnnotations");

						SmileDesignAnnotation.updateSmileAreaAnnotations(sa,facecimage);
					}
					else {
						if (DEBUG) System.out.println("no sa, deleteAnno sa");
						// annotation type 56: smile area
						deleteAnno(facecimage,56);
					}
	
					

					//this cimage to be committed
					updatedImages.add(facecimage);
						

					int intraImageCount = 0;
					
					// Intra images are looked up by the face image's id, so only intra images
					// linked to this particular face are saved with it.
					ArrayList<LayerImage> intraImages = shell.getIntraImages(facecimage.getImageID());
					for (LayerImage intra : intraImages ) {
						
						// Each intra image has its own try block, so one failure is logged and the
						// remaining intra images are still processed.
						try {
								
							intraImageCount++;
							System.out.println("\n Saving  intraImage "+intraImageCount+" of "+intraImages.size()+" saveToAnnotation: ");
							
							if (intra != null) {
								if (DEBUG) System.out.println("updateIntraAnnotations");
								
								SmileDesignAnnotation.updateIntraAnnotations(intra);
								
								updatedImages.add(intra.getDecodedImage().getCImage());
									
								System.out.println(" IntraImage pos:"+intra.getDebugIntraDumpInfo());
							}
						}
						catch(Exception ex) {
							System.out.println("SmileDesign::saveToAnnotation Saving  intraImage: failed: \n"+ex);
							RxLogWriter.writeStackTrace(ex);
						}
					}
					 
					faceImageCount++;
						
				}
				catch(Exception ex) {
					System.out.println("SmileDesign::saveToAnnotation Saving  faceImage: failed: \n"+ex);
					RxLogWriter.writeStackTrace(ex);
				}		
			}
		}

		System.out.println("--------------- saveToAnnotation Project: updating images ----------------\n");
		
		for (CImage cimg : updatedImages) {
					
				try {
					
					   System.out.println("checking active annotations for Cimage: "+cimg.getImageID());
	 			        // Sorting works on a copy of the active annotations, not on the image's
	 			        // own list.
	 			        LinkedList<CAnnotation> annos = new LinkedList<CAnnotation>();
						annos.addAll(cimg.getActiveCAnnotations());
					    
						SmileDesignAnnotation.sortByUpdated(annos);
						
						try {
						 	// Sanity-check problems are only printed, so saving continues even
						 	// when the check throws.
						 	SmileDesignAnnotation.sanityCheck(annos,cimg,false);
						}
						catch (Exception e ) {
							System.out.println(e);
						}
						
						
						CloneBrushListener.cleanDisabledOperations(cimg);
					
						if (saveToDb) {
						
							if (DEBUG) System.out.println("updating image to db");	
					
							// Runs only when saveToDb is set. The returned server copy is merged
							// back into the local CImage, so later saves work from the stored
							// state. An exception is logged and the remaining images are still
							// updated.
							CImage updatedImage = m_ImagingProxy.updateImage(cimg);
					 
							cimg.updateContents(updatedImage);
							
							System.out.println("SmileDesign: updateImage: updated ok CImage.imageId: "+cimg.getImageID()+" PatientID: "+m_Patient.getPersonID());
						}
						else {
							System.out.println("SmileDesign: updateImage: skipped, not saved to DB. CImage.imageId: "+cimg.getImageID()+" PatientID: "+m_Patient.getPersonID());
						}
					    
						System.out.println("Annotations after updateImage: BEGIN ");
						
						System.out.println("Annotations after updateImage: END ");
						
					} 
					catch(Exception ex) {
						System.out.println("SmileDesign::updateImage : failed: \n"+ex);
						RxLogWriter.writeStackTrace(ex);
					}		
			
			
			
		}

		System.out.println("--------------- saveToAnnotation Project: END ----------------\n");
	
	}
	
	
	
	/**
	 * The null check is on the full annotation list, but the loop walks only the active ones.
	 * Matching annotations are flagged as deleted, not removed, and are committed later by the
	 * update pass.
	 */
	private void deleteAnno(CImage cimage, int annoType) {
		if (cimage.getCAnnotations() != null) {
			for (CAnnotation ann : cimage.getActiveCAnnotations()) {
				if (ann.getType() == annoType) {
					ann.setDeleted();
				}				
			}
		}
	}
	
	
	
	/**
	 * isInit
	 */
	public boolean isInit() {
		
		// True only when setApp has run and found a patient, user and imaging proxy.
		boolean bok = (m_Patient != null && m_CUser != null && m_ImagingProxy != null && m_ImgLoader != null);

		if (!bok) {
			System.out.println("SD DB not initialized");
		}
		
		return bok;
		
	}
	
	
	
	/**
	 * saveImage
	 */
	public CImage saveImage(CImage cimage) {
	
		// Inserts the image as a new photo for the current patient. If the DB layer is not
		// initialised, the input is returned unchanged; if the insert fails, the result is null.
		System.out.println("saveImage()");

		if (!isInit())
			return cimage;
		 
		ImageInfo imageInfo = cimage.getImageInfo();
		
		imageInfo.setPatientID(m_Patient.getPersonID());
		imageInfo.setOperatorID(m_CUser.getPersonID());
		imageInfo.setUpdatedBy(m_CUser.getPersonID());
		// The update date and time are set to zero, and the insert call receives them that way.
		imageInfo.setUpdatedDate(0);
		imageInfo.setUpdatedTime(0);
		// image type 4: photo
		imageInfo.setImageType(4);
		imageInfo.setImageSubType(0);
		imageInfo.setImageFormat("png");
		
		CImage savedImage = null;
			
		
		 try {
				
			 	int wsId =  m_App.getClientWorkstation().getDeviceID();
			 
			 	byte [] arrImage = cimage.getArrImage();
			 
			 	savedImage = ImageTools.insertImage(m_ImagingProxy, m_Patient, null, cimage, arrImage, wsId, false);
				
				int imageId = savedImage.getImageID();
				
				// The size uses integer division by 1048576 bytes, so it rounds down. For example,
				// 3,500,000 bytes logs as 3 MB, and anything under 1 MB logs as 0.
				System.out.println("SmileDesign: insertImage: ok: patiendId:"+m_Patient.getPersonID()+" imageId "+imageId+" oldId: "+cimage.getImageID()+" packed data size "+(arrImage.length/1048576)+ " MB");

				// copy the saved image's info back into cimage
				cimage.updateContents(savedImage);
				
			} catch (Exception ex) {
				System.out.println("SmileDesign: insertImage: failed:\n"+ex);
				
				RxLogWriter.writeLogMsg("SmileDesign: insertImage: failed: ", ex);
				RxLogWriter.writeStackTrace(ex);
	
				// The failure is shown to the user in a modal dialog, and the method then returns
				// null.
				JOptionPane.showMessageDialog(m_App.getMainFrame(),"Failed to save image to database\n", "SmileDesign image import", JOptionPane.ERROR_MESSAGE);
			}
	
		
		 return savedImage;
		
	}

	
	
	/**
	 * loadControls
	 */
    public ArrayList<IControl> loadControls(CImage cimage) {
 		System.out.println("SmileDesign::loadControls() imageId: "+cimage.getImageID());
	
    	ArrayList<IControl> list = new ArrayList<IControl>();
    	SmileArea sa = null;
    	TeethHolder th = null;
 		
    	// The same sort and sanity check as in the save pass, so controls are rebuilt in updated
    	// order from the active annotations.
    	LinkedList<CAnnotation> annos = new LinkedList<CAnnotation>();
		annos.addAll(cimage.getActiveCAnnotations());
	    
		SmileDesignAnnotation.sortByUpdated(annos);
		
		try {
		 	 SmileDesignAnnotation.sanityCheck(annos,cimage,false);
		}
		catch (Exception e ) {
			System.out.println(e);
		}

		for (CAnnotation anno : annos) {
    		
    		// Each type-55 annotation adds a teeth holder and each type-56 annotation adds a smile
    		// area. Other types are ignored, and duplicates each add a control, in sorted order.
    		switch(anno.getType()) {
    		
				// teeth template
				case 55: 
					
	    			th = SmileDesignAnnotation.createTeethHolderFromAnnotation(anno);
	    			list.add(th);
	    			if (DEBUG) {
	    				System.out.println("\n-------------> createTeethHolderFromAnnotation: imageId: "+cimage.getImageID()+anno.toStringShort());
	    						
	    				dumpAnnotation(anno);
	    			}
	    		    
		    		break;
    		
				// smile area
				case 56: 
	    		
		    			sa = SmileDesignAnnotation.createSmileAreaFromAnnotation(anno);
		    			list.add(sa);
		    		    		    			
		    			if (DEBUG) System.out.println("SmileDesign::loadControls() SMILEAREA added. TYPE: "+anno.getType()
		    					+" ID: "+anno.getAnnotationID()
		    					+" STATUS: "+anno.getStatus()
		    					);
				

		    			if (DEBUG) {
		    				System.out.println("createSmileAreaFromAnnotation: ");
		    			}
		    			
				break;

				
	    	 	default:			
	    	
				break;
    			
    		}
    		
    		
    	} //for     	
    	
  	
		 
    	return list;

    }
    
    
    
    /**
     * loadTeethHolderHistory
     */
    public static ArrayList<TeethHolder> loadTeethHolderHistory(CImage cimage) {
    	ArrayList<TeethHolder> list = new ArrayList<TeethHolder>();
    	TeethHolder th = null;
    	
    	// Reads getCAnnotations rather than the active subset used by loadControls, so every
    	// stored teeth-template annotation on the image is turned into a history entry.
    	LinkedList<CAnnotation> annos = cimage.getCAnnotations();
    	for (CAnnotation anno : annos) {    		
    		switch(anno.getType()) {
    		
				// teeth template
				case 55:     			
	    			th = SmileDesignAnnotation.createTeethHolderFromAnnotation(anno);
	    		    
	    			// Annotations that cannot be turned into a teeth holder are left out of the
	    			// history, but they are still dumped below.
	    			if (th != null)
	    			    list.add(th);

	    			dumpAnnotation(anno);
	    			
		    		break;
    		

	    	 	default:			
	    	
				break;
    			
    		}
    	}
    	    	
   	
    	return list;
    }
    
    
    
    /**
     * getSmileIntraImages
     */
    public ArrayList<CDecodedImage> getSmileIntraImages(ImgContext imageContext, CDecodedImage parentImage) {
     	System.out.println("SmileDesign getSmileIntraImages()");

    	// Searches all type-4 images in the context. The parent's CImage must not be null here,
    	// because its id is read without a check.
    	ArrayList<CDecodedImage> list = imageContext.getImages(4);
    	ArrayList<CDecodedImage> sdList = new ArrayList<CDecodedImage>();
		
    	int parentImageId = parentImage.getCImage().getImageID();    	
    	
    	for ( CDecodedImage cd : list ) {		
			CImage cimg = cd.getCImage();
			
			if (cimg == null)
				continue;
			
			// attribute 1114: id of the parent image
			ImageAttrib att = cimg.getAttrib(1114);
			// Images without the parent attribute get -1 and so match no parent with a real id.
			// Only images whose attribute equals the parent's id are returned.
			int attId = (att != null ? att.getIntValue() : -1);
			
			if (attId == parentImageId) { 
				sdList.add(cd);
				System.out.println("got intra iral image getting intra parent: "+parentImageId+" fullSize for :"+cd.getImageID());
			}	
		}	
		
		// The count printed is the number of type-4 images searched, not the number of matches
		// returned.
		System.out.println("getSmileIntraImages(): got CImage.TYPE_PHOTO images: "+list.size()+" DONE");
    	
    	return sdList;
    	
    }
	
}
