package belsatec.cloud;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Optional;
import javax.vecmath.Matrix4d;
import belsatec.imodule.IRxApplication;
import belsatec.tools.CadCamImporter;
import belsatec.tools.ImportTools;
import ralradex.tools.CloudTools;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import valroro.pmdicom.DicomImportMediator;
import sellemex.cloud.ICloudPackageInputHandler;
import sellemex.iclient.I3DImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.CImageContent;
import sellemex.tools.CloudContent3D;
import sellemex.tools.IDicomImportMediator;
import sellemex.tools.ImageTools;
import sellemex.tools.TransferTools;
import sellemex.types.CAnnotation;
import sellemex.types.CCloudCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

public class CloudPackageInputHandler implements ICloudPackageInputHandler {

	private IRxApplication m_App;
	private IImagingProxy m_ImagingProxy;
	private I3DImagingServices m_ImagingServices3D;
	CUser m_currentUser;

	
	private void setProfaceOverlayEnabled(CImage volyme, CImage profaceCimage, CUser caseCreator) {
		
		try {
			LinkedList<Overlay> overlays = m_ImagingProxy.getOverlays(volyme.getImageID());
			// A new overlay is created only when the volume has no overlays at all. If overlays
			// exist but none is type 1 for this proface image, nothing is created or enabled.
			if (overlays != null && overlays.size()>0) {
				for (Overlay overlay : overlays) {
					if (overlay.getType() == 1) {
						if (profaceCimage.getImageID() == overlay.getPfImageID()) {
							Overlay enabledOverlay = new Overlay(overlay);
							// only alter overlay enabled if not already displayed
							if ((enabledOverlay.getEnabled() & 2) != 2) {
								enabledOverlay.setEnabled(2);
								if (caseCreator != null) {
									enabledOverlay.setUpdatedBy(caseCreator.getPersonID());
								}
								else {
									enabledOverlay.setUpdatedBy(0);
								}
								enabledOverlay.setUpdatedTime(0);
								enabledOverlay.setUpdatedDate(0);
								m_ImagingProxy.updateOverlay(overlay, enabledOverlay);
							}
						}
					}
				}
			}
			else { // no overlays exist yet, create a new one with default parameters and set it enabled
				// Attributes 301-303 give the position and 304-306 the rotation. Each defaults to
				// 0.0 when absent.
				double x = profaceCimage.getDoubleAttrib(301, 0.0);
				double y = profaceCimage.getDoubleAttrib(302, 0.0);
				double z = profaceCimage.getDoubleAttrib(303, 0.0);
				
				double rot_x = profaceCimage.getDoubleAttrib(304, 0.0);
				double rot_y = profaceCimage.getDoubleAttrib(305, 0.0);
				double rot_z = profaceCimage.getDoubleAttrib(306, 0.0);
				Overlay enabledOverlay = new Overlay();
				enabledOverlay.setImageID(volyme.getImageID());
				enabledOverlay.setType(1);
				enabledOverlay.setEnabled(2);
				enabledOverlay.setName(profaceCimage.getImageDateTime());
				enabledOverlay.setGeometryPath("");
				enabledOverlay.setTexturePath("");
				enabledOverlay.setTransparency(0.5);
				enabledOverlay.setPfImageID(profaceCimage.getImageID());
				enabledOverlay.setX(x);
				enabledOverlay.setY(y);	
				enabledOverlay.setZ(z);
				enabledOverlay.setRotX(rot_x);
				enabledOverlay.setRotY(rot_y);
				enabledOverlay.setRotZ(rot_z);
				Color color = new Color(0, 128, 255);
				// Packs the color as 0xRRGGBB: (0, 128, 255) gives 0x0080FF = 33023.
				int rgb = (color.getRed() & 0xFF) << 16 |
						(color.getGreen() & 0xFF) << 8 |
						(color.getBlue() & 0xFF);
				
				enabledOverlay.setColor(rgb);
				
				m_ImagingProxy.insertOverlay(enabledOverlay);
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Error setting proface visible: " + e.getMessage());
		}
	}

	/**	
	 * Imports the 3D volume of the package, or loads it from the database if it already exists,
	 * and imports its contents onto it.
	 * 
	 * @param caseObj
	 * @param imageInfoXML
	 * @param imageAttribsXML
	 * @param cCont
	 * @param annoHash
	 * @return the imported or loaded image, or null if no image could be determined
	 * @throws Exception
	 * @throws RemoteException
	 */
	public CImage importOrLoad3DData(CCloudCase caseObj, 
			ImageInfo imageInfoXML, 
			LinkedList<ImageAttrib> imageAttribsXML, 
			CloudContent3D cCont, 
			Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash) throws Exception, RemoteException {

		CImage contentCImage = null; // c-image representing the content, to import the content onto that image
		boolean isExistingImage = false;
		CUser caseCreator = caseObj.getCaseCreator();
		// Falls back to the current user when the case has no creator. This user is then recorded
		// as the updater.
		caseCreator = caseCreator!=null ? caseCreator : m_currentUser;

		String uid = findImageInstanceUID(imageAttribsXML);
		
		if (uid == null || uid.isEmpty()) {
			RxLogWriter.writeLogMsg("Cloud: Image UID not determined. No 3D volume imported.");
			return null;
		}
		
		// For example, uid "1.2.3" and format "dcm" give "<extract folder>1.2.3.dcm". The
		// containment check runs before any existence test or folder scan.
		String imagePath = CloudTools.getExtractFolder(caseObj.getCaseId())+uid+"."+imageInfoXML.getImageFormat();
		File newFile = new File(imagePath);
		if (!isInsideFolder(CloudTools.getExtractFolder(caseObj.getCaseId()), newFile)) {
			RxLogWriter.writeLogMsg("Cloud: Image file is not located in the package folder. No 3D volume imported.");
			return null;
		}
		if (newFile == null || !newFile.exists()) {
			File imFolder = newFile.getParentFile();
			if(imFolder.isDirectory()) {
				String extension = (imageInfoXML.getImageFormat()!=null && !imageInfoXML.getImageFormat().isEmpty()) ? imageInfoXML.getImageFormat()  : "dcm";
				// When the format is empty, "dcm" is the default suffix. Only a single match is
				// used. With zero or several matches, the expected path is kept and import
				// continues, and the log below does not stop it.
				LinkedList<String> dcmFiles = FileTools.findFileNamesFromFolder(imFolder, extension, true);
				if (dcmFiles!=null && dcmFiles.size()==1) {
					// exactly one file with the matching suffix in the folder -> continue using that file as input
					String origName = newFile != null ? newFile.getName() : "N/A";
					imagePath = dcmFiles.getFirst();
					newFile = new File(imagePath);
					RxLogWriter.writeLogMsg("Cloud: Expected name ambiguous '"+origName+"', but found one dcm in package contents. Continuing importing "+newFile.getName());
				}
			}
			if (newFile == null || !newFile.exists()) {
				RxLogWriter.writeLogMsg("Cloud: No 3D file detected.");
			}
		}
		
		int existingImageId = findExistingImageForUID(caseObj, uid, imageInfoXML, imagePath, imageAttribsXML);
		
		CDecodedImage cdimage = null;
		
		// An id above 0 means a matching image exists locally. It is still only reused if it loads
		// from the database. Otherwise the package file is used and the image is inserted as new.
		if (existingImageId > 0) {
			// found image on local database corresponding to UID in package, must now verify we can load it from database
			cdimage = load3DImageFromDB(existingImageId, caseObj.getCPatient());
				
			if ( cdimage != null) {
				isExistingImage = true;
			}
			else if (imageInfoXML.getImageType()!=12){
				// image could not be loaded from database, fall back to the package file
				IDicomImportMediator dicomImporter = new DicomImportMediator();
				cdimage = dicomImporter.load3DImageFromFile(imagePath);
			}
		}
		else if (imageInfoXML.getImageType()!=12){
			// this is a new image -> import from package file
			IDicomImportMediator dicomImporter = new DicomImportMediator();
			cdimage = dicomImporter.load3DImageFromFile(imagePath);
		} // proface handled below 

		
		if (imageInfoXML.getImageType()==12) {
			contentCImage = new CImage(imageInfoXML, null); // partial constructor for proface
		}
		else if (cdimage != null) {
			contentCImage = cdimage.getCImage();
		}
		else {
			RxLogWriter.writeLogMsg("Cloud: 3D file was not found from DB or file: "+imagePath+".");
			return null;
		}

		// check and modify cloud or local management id attribute
		ensureCloudIdAttribExists(imageAttribsXML, existingImageId, caseObj);

		contentCImage.setImageInfo(imageInfoXML);
		contentCImage.getImageInfo().setPatientID(caseObj.getPatientId());
		
		if (!isExistingImage) {
			// image for this patient and case is not in local database -> create a new image
			// history id 0 (original image) triggers new image creation in the local database
			boolean returnImageData = false;
			// History id 0 makes insertImage create a new database row. The inserted image, not
			// the file-loaded one, then receives the contents.
			contentCImage.getImageInfo().setHistoryID(0);
			if (caseCreator!=null) {
				contentCImage.getImageInfo().setUpdatedBy(caseCreator.getPersonID());
			}
			contentCImage = ImageTools.insertImage(m_ImagingProxy, caseObj.getCPatient(), null, contentCImage, contentCImage.getArrImage(), 0, returnImageData);
		}

		// now we should have image loaded from db or file and imageInfo set accordingly

		String inputFolder = CloudTools.getExtractFolder(caseObj.getCaseId());
		
		int sleepCount = 0;
		// Waits in 2-second steps until the 3D services have a user. The counter only numbers the
		// log lines.
		while (m_ImagingServices3D.getCUser() == null) {
			Thread.sleep(2000);
			RxLogWriter.writeLogMsg("Finish user init before continuing import... "+sleepCount++);
		}
		
		HashMap<CImageContent, Integer> opStepContentToImportedImageMap = new HashMap<CImageContent, Integer>(); 
		HashMap<Integer, Integer> surfIdFixMap = new HashMap<Integer, Integer>(); 
		
		IDicomImportMediator dicomImporter = new DicomImportMediator();
		contentCImage = TransferTools.importCImageContentsRecursively(dicomImporter,
				m_ImagingProxy, contentCImage, false, null, cCont, inputFolder, 
				caseObj.getCPatient(), opStepContentToImportedImageMap, isExistingImage, caseCreator, surfIdFixMap, false);

		return contentCImage;
		
	}
	
	
	/**
	 * Imports the separate model files of the package (the STL, or a .ply/.obj attachment where one
	 * is given), applies their original orientations and annotations, and marks them with the cloud
	 * id attribute.
	 */
	private ArrayList<CImage> importSurfaceModels(CCloudCase caseObj, 
			Hashtable<String, Integer> surfaceModelFileNamesAndTypes, 
			Hashtable<String, double[]> separateSTLsOrigOrients, 
			Hashtable<String, String> separateSTLsAttachments, 
			Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>> separateSMsAnnotations) {
		
		ArrayList<CImage> cimages = new ArrayList<CImage>();
		CUser caseCreator = caseObj.getCaseCreator();
		caseCreator = caseCreator!=null ? caseCreator : m_currentUser;
		String path = CloudTools.getExtractFolder(caseObj.getCaseId());
		for (String fileName : surfaceModelFileNamesAndTypes.keySet()) {
			 // skip alternative proface files
			if (fileName.startsWith("ALT_")) continue;
			try {
				File file = new File(path+fileName);
				if (!isInsideFolder(path, file)) {
					RxLogWriter.writeLogMsg("Cloud: Model file is not located in the package folder: "+fileName);
					continue;
				}
				CImage cim = null;
				final Integer imageSubType = surfaceModelFileNamesAndTypes.get(fileName);
				
				// Subtypes 100 and 110 are proface models. Every other subtype goes through the
				// generic 3D model import.
				if (imageSubType.intValue() == 100 || imageSubType.intValue() == 110) {
					cim = m_ImagingServices3D.importProFaceImage(file, caseObj.getCPatient());
					
					// store the model's file name as an attribute
					cim.replaceAttribute(1000, file.getName());
				}
				else {
					
					// prefer a .ply/.obj attachment over the STL when one is given
					String attachmentName = separateSTLsAttachments.get(fileName);
					// The attachment must end in .ply or .obj and lie inside the package folder.
					// Otherwise the STL is used.
					if (attachmentName!=null && !attachmentName.isEmpty() && (attachmentName.endsWith(".ply") || attachmentName.endsWith(".obj"))
							&& isInsideFolder(path, new File(path+attachmentName))) {
						RxLogWriter.writeLogMsg("Loading model file from 'attachments' instead of STLs: "+attachmentName);
						file = new File(path+attachmentName);
					}
					
					// Subtype 600 maps to surface type 8 with source 7. All others map to surface
					// type 4 with source 3.
					int surfaceType = imageSubType.intValue() == 600 ? 8 : 4;
					Optional<Integer> source = null;
					if (imageSubType.intValue() == 600) {
						source = Optional.of(Integer.valueOf(7));
					}
					else {
						source = Optional.of(Integer.valueOf(3));
					}
					cim = ImportTools.import3dModel(m_App, caseObj.getCPatient(), file, surfaceType, null, null, source );
				}
				if (cim!=null) {
					try {
						Hashtable<Annotation, LinkedList<AnnotationVertex>> annotations = separateSMsAnnotations.get(fileName);
						boolean existingImage = false; // import the annotations as for a new image
						
						// Annotations are imported as for a new image. Those already attached to
						// the model are then subtracted, so none are duplicated.
						LinkedList<CAnnotation> newCannos = TransferTools.importCAnnotationsCloud(m_ImagingProxy, cim.getImageID(), existingImage, annotations, caseCreator);
						LinkedList<CAnnotation> cannos = TransferTools.subtractExistingCAnnotations(cim, newCannos);
						cim.setCAnnotations(cannos);
					} catch (Exception e1) {
						RxLogWriter.writeStackTrace(e1);
					}
					
					String attachmentName = separateSTLsAttachments.get(fileName);
					
					double[] origOrient = separateSTLsOrigOrients.get(fileName);
					// Matrix4d reads 16 values from the array. A shorter non-empty array throws,
					// and the outer catch then skips this model.
					if (origOrient!=null && origOrient.length>0) {
						Matrix4d matrix = new Matrix4d(origOrient);
						cim.setOrientationMatrix(matrix);
					}
					
					ImageAttrib cloudAttrib = ensureCloudIdAttribExists(null,cim.getImageID(), caseObj);
					
					try {
						if (cloudAttrib!=null) {
							cloudAttrib = m_ImagingProxy.updateImageAttrib(null, cloudAttrib);
						}
					} catch (RemoteException e) {
						RxLogWriter.writeStackTrace(e);
					} catch (Exception e) {
						RxLogWriter.writeStackTrace(e);
					}
					cim.replaceAttribute(cloudAttrib);
					try {
						cim = m_ImagingProxy.updateImage(cim);
					} catch (Exception e) {
						RxLogWriter.writeStackTrace(e);
					}
					
					// The model is added even when the attribute or image update above failed.
					// Those failures are only logged.
					cimages.add(cim);
				}
			}
			catch (Exception ee) {
				RxLogWriter.writeLogMsg("Error importing sep surface model: "+ee.getMessage());
				RxLogWriter.writeStackTrace(ee);
			}
		}
		return cimages;
	}
	

	/**
	 * Extract filename without suffix. Eg. "surfaceModel.stl" will become "surfaceModel". Used 
	 * to find STL models from cad/cam cases. Works correctly also when there are multiple "." in the 
	 * filename, and the identified suffix is also longer than 3 characters, only the last "." and its 
	 * content is always excluded. 
	 * 
	 * @param filenameWithSuffix
	 * @return filename without suffix, if no "." suffix delimiter exists in the filename, the filename
	 * 		itself will be returned
	 */
	private static boolean isInsideFolder(String folder, File file) {
		// Canonical paths resolve ".." and symbolic links before the prefix test, and the trailing
		// separator stops a sibling such as "/x/pkg2/f" from matching base "/x/pkg". The folder
		// itself never counts as inside it, and any IOException is treated as outside.
		try {
			String base = new File(folder).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * For example, "a.b.stl" becomes "a.b" and "model" stays "model". ".stl" is returned unchanged
	 * because a dot at index 0 is not a suffix delimiter.
	 */
	private static String getFilenameWithoutSuffix(String filenameWithSuffix) {
		String nameWithoutSuffix = filenameWithSuffix;
		int dotIndex = filenameWithSuffix.lastIndexOf(".");
		if (dotIndex > 0) { // allowing only filenames with at least 1 character before the dot
			nameWithoutSuffix = filenameWithSuffix.substring(0, dotIndex);
		}
		return nameWithoutSuffix;
	}
	
	/**
	 * Reads a binary attachment from the filesystem and saves it into the database as an image
	 * specific binary file of the target image.
	 * 
	 * If saving is unsuccessful, a log is written, but otherwise the target image is left unchanged, e.g. 
	 * with no new attributes.
	 * 
	 * @param path
	 * @param attachmentName
	 * @param targetImage
	 * @param attribType
	 * @param caseCreator
	 * @return The target image, returned with the saved attribute added, or same as the method argument if saving
	 * 		failed for any reason
	 */
	private CImage importBinaryAttachment(String path, String attachmentName, 
			CImage targetImage, int attribType, CUser caseCreator) {
		
		File attachmentFile = new File(path+FileTools.getFileSeparator()+attachmentName);
		if (attachmentFile != null && isInsideFolder(path, attachmentFile) && attachmentFile.exists() && attachmentFile.isFile()) { 
			byte[] attributeFileArr = null;
			try {
				attributeFileArr = FileTools.readAsBytes(attachmentFile);
			} catch (IOException e) {
				RxLogWriter.writeLogMsg("CloudManagementTabPanel: failed to read cloud attachment binary file: "+e.getMessage());
			}
			
			try {
				// The file is saved under the application's current user, but the returned
				// attribute is then marked as updated by the case creator when one exists.
				ImageAttrib attrib = m_ImagingProxy.saveImageSpecificBinaryFile(m_App.getCurrentUser().getPersonID(), targetImage, attribType, attributeFileArr);
				if (attrib!= null) {
					if (caseCreator!=null) {
						attrib.setUpdatedBy(caseCreator.getPersonID());
					}
					targetImage.replaceAttribute(attrib);
				}
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("CloudManagementTabPanel: failed to save cloud attachment binary file: "+e.getMessage());
			}
		}
		// This is always the same instance passed in. It only gains the attribute when saving
		// succeeded.
		return targetImage;
	}
	
	
	
	/**
	 * Attempts to import cad/cam partial cases and any related STLs from cloud.
	 * For each cad/cam case found in the database matching the cloud references, the case zip file is
	 * unzipped to a temporary directory, the models found in its "stl" folders are imported and
	 * attached to the case, and the cloud id attributes of the original models are moved to the
	 * imported ones. Finally the temporary directories and the case zip files are deleted.
	 * 
	 * @param listOfCadcamCases
	 * @param caseObj
	 */
	private void importCadCamSTLsAndOrders(Hashtable<String, String> listOfCadcamCases, CCloudCase caseObj) {
		CPatient cpatient = caseObj.getCPatient();
		String path = CloudTools.getExtractFolder(caseObj.getCaseId());

		CUser caseCreator = caseObj.getCaseCreator();
		caseCreator = caseCreator!=null ? caseCreator : m_currentUser;

		for (String imageUUID : listOfCadcamCases.keySet()) {
			
			CImage existingCadcamCaseImage = findExistingImageByUUID(imageUUID, cpatient); // image representing the cad/cam case in the database
			if (existingCadcamCaseImage!=null) {
				String caseZipFilename = listOfCadcamCases.get(imageUUID);
				
				HashMap<String, CImage> originalModels = fetchExistingModelsRelatedToCadCamCase(existingCadcamCaseImage);
				
				// The 3D services are pointed at the case's patient before any model of this case
				// is imported.
				m_ImagingServices3D.setPatient(cpatient);

				String caseZipPathAndFilename = path+FileTools.getFileSeparator()+caseZipFilename;
				String caseUnzipPath = path+FileTools.getFileSeparator()+"cadcam_imports"+FileTools.getFileSeparator()+imageUUID;
				File caseUnzipDir = new File(caseUnzipPath);
				if (!isInsideFolder(path, caseUnzipDir) || !isInsideFolder(path, new File(caseZipPathAndFilename))) {
					RxLogWriter.writeLogMsg("Cloud: cad/cam case file is not located in the package folder: "+caseZipFilename);
					continue;
				}
				if (caseUnzipDir.exists()) {
					// The timestamp is appended straight to the UUID with no separator, so a rerun
					// gets a fresh directory and never mixes with earlier extracted files.
					caseUnzipPath = caseUnzipPath+ new Date().getTime();
					caseUnzipDir = new File(caseUnzipPath);
				}
				caseUnzipDir.mkdirs();
				try {
					// A failed unzip is only logged. The model search still runs on whatever was
					// extracted.
					FileTools.unZipFile(caseZipPathAndFilename, caseUnzipDir.getAbsolutePath()+FileTools.getFileSeparator());
				} catch (Exception e) {
					RxLogWriter.writeLogMsg("Cloud: cad/cam case unzip failed: "+e.getMessage());
				}
				
				int maxDepth = 6;
				// The search is limited to 6 directory levels below the unzip directory.
				ArrayList<File> stlFiles = lookForCadcamModels(caseUnzipDir, 0, maxDepth, ".stl");
				ArrayList<File> plyFiles = lookForCadcamModels(caseUnzipDir, 0, maxDepth, ".ply");
				
				
				// If even one .ply is found, the whole STL list is ignored for this case rather
				// than merged with it.
				ArrayList<File> modelFiles = (plyFiles!=null && !plyFiles.isEmpty()) ? plyFiles : stlFiles;
				String scanId = existingCadcamCaseImage.getStringAttrib(1101);
				if (modelFiles.size()>0) {
					for ( File stlImage : modelFiles) {
						
						// only models inside an "stl" folder are imported
						File parentDir = stlImage.getParentFile();
						if (parentDir !=null) {
							String parentDirName = parentDir.getName();
							// Models whose parent folder is not named "stl" (case and surrounding
							// spaces ignored) are skipped.
							if (!parentDirName.trim().equalsIgnoreCase("stl")) continue;
						}
						
						int runningMode = 4;
						int stlType = CadCamImporter.getFiletypeByName(stlImage.getName());
						String filenameWithoutSuffix = getFilenameWithoutSuffix(stlImage.getName()).toLowerCase();
						// The lookup key is lowercased and has its suffix removed, so "Upper.STL"
						// looks for "upper". A model with no match gets a null original and no
						// MD5.
						CImage origStlCImage = originalModels.get(filenameWithoutSuffix);
						String origStlMd5 = null;
						LinkedList<ImageAttrib> oldCloudIdAttribs = new LinkedList<ImageAttrib>();
						if (origStlCImage!=null) {
							try {
								// The MD5 of the original model's server file (attribute 1) is
								// passed to the importer along with the original model.
								origStlMd5 = m_ImagingProxy.getFileMD5OnServer(origStlCImage.getStringAttrib(1));
								oldCloudIdAttribs.addAll(getImageAttribsOfType( 105, origStlCImage.getImageID(), null, 0, true, true));
							}
							catch (Exception e) {
								RxLogWriter.writeLogMsg("Cluod, CAD/CAM import: Original STL file MD5 check from server failed: "+e.getMessage());
								RxLogWriter.writeStackTrace(e);
							}
						}
						
						CImage importedSTL = CadCamImporter.import3DModel(m_App, cpatient, existingCadcamCaseImage, origStlCImage, origStlMd5, stlImage, stlImage.getName(), stlType, scanId, runningMode);
						if (importedSTL!=null) {
							ImageAttrib existingCloudAttrib = null;
							if (oldCloudIdAttribs!=null) {
								// Old cloud id attributes (type 105) are moved onto the imported
								// model. The last one with status 1 becomes the previous value
								// passed to the update below.
								for (ImageAttrib oldCloudAttrib : oldCloudIdAttribs) {
									try {
										if (oldCloudAttrib!=null) {
											oldCloudAttrib.setImageID(importedSTL.getImageID());
											oldCloudAttrib = m_ImagingProxy.updateImageAttrib(null, oldCloudAttrib);
											if (oldCloudAttrib.getStatus() == 1) {
												existingCloudAttrib = oldCloudAttrib;
											}
										}
									} catch (Exception e) {
										RxLogWriter.writeStackTrace(e);
									}
								}
							}
							
							ImageAttrib cloudAttrib = ensureCloudIdAttribExists(null,importedSTL.getImageID(), caseObj);
							try {
								if (cloudAttrib!=null) {
									cloudAttrib = m_ImagingProxy.updateImageAttrib(existingCloudAttrib, cloudAttrib);
								}
							} catch (Exception e) {
								RxLogWriter.writeStackTrace(e);
							}
							
							importedSTL.replaceAttribute(cloudAttrib);
							
							try {
								if (caseCreator!=null) {
									importedSTL.getImageInfo().setUpdatedBy(caseCreator.getPersonID());
								}
								importedSTL = m_ImagingProxy.updateImage(importedSTL);
							} catch (Exception e) {
								RxLogWriter.writeStackTrace(e);
							}
						}
						else {
							RxLogWriter.writeLogMsg("Cloud: Exception: Importing STL file failed.");
						}
					}
				}
				else {
					RxLogWriter.writeLogMsg("No STL files found for CAD/CAM case "+scanId);
				}
				
				// delete the temporary unzip dir
				if (!FileTools.deleteAllFiles(caseUnzipDir)) {
					RxLogWriter.writeLogMsg("Failed to delete Cloud cad/cam import dir "+caseUnzipDir.getAbsolutePath());
				}
			}
			else { // no image matching the UUID found 
				RxLogWriter.writeLogMsg("Cloud import for cad/cam STls failed, no matching image found for UUID "+imageUUID);
			}
		}
		// delete the case zip files
		for (String imageUUID : listOfCadcamCases.keySet()) {
			String caseZipFilename = listOfCadcamCases.get(imageUUID);
			String caseZipPathAndFilename = path+FileTools.getFileSeparator()+caseZipFilename;
			File caseZipDir = new File(caseZipPathAndFilename);
			if (!isInsideFolder(path, caseZipDir)) {
				continue;
			}
			if (!FileTools.deleteAllFiles(caseZipDir)) {
				RxLogWriter.writeLogMsg("Failed to delete Cloud cad/cam case file "+caseZipDir.getAbsolutePath());
			}
		}
	}
}
