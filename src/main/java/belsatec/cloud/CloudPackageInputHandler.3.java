package belsatec.cloud;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import belsatec.res.ResBase;
import ralradex.tools.CloudTools;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import valroro.service.DcmImage;
import sellemex.cloud.CImplantPOJO;
import sellemex.cloud.ICloudPackageInputHandler;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.CImageOpPOJO;
import sellemex.tools.CImagePOJOLists;
import sellemex.tools.CloudContent;
import sellemex.tools.ImageTools;
import sellemex.tools.TransferTools;
import sellemex.types.CAnnotation;
import sellemex.types.CCloudCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CImplant;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

public class CloudPackageInputHandler implements ICloudPackageInputHandler 
{
	/**
	 * Returns null for an id of 0 or less, or when no ImageInfo or CImage is found. A decode
	 * failure is only logged, and the undecoded image is still returned. Pixel data is not
	 * requested for binary files.
	 */
	private CDecodedImage load2DImageFromDB(CPatient cpatient, int existingImageId, boolean isBinaryFile)
	{
		RxLogWriter.writeLogMsg("Loading image/file data from local DB...");
	
		if (existingImageId > 0)
		{
			ImageInfo imInfo = new ImageInfo();
			imInfo.setImageID(existingImageId);
			imInfo.setPatientID(cpatient.getPersonID());

			LinkedList<ImageInfo> imInfos = null;
			CImage existingCimage = null;
			try
			{
				imInfos = m_ImagingProxy.getImageInfos(imInfo);
				if (imInfos != null && imInfos.size() > 0)
				{	
					//we currently want to ignore binary image types when loading client side!
					boolean getPixels = !isBinaryFile;
					existingCimage = m_ImagingProxy.getCImage(imInfos.getFirst(), getPixels, false);
				}
			}
			catch (Exception e1)
			{
				RxLogWriter.writeLogMsg("Loading image data from local DB failed: " + e1.getMessage());
				e1.printStackTrace();
			}

			if (existingCimage != null)
			{
				CDecodedImage cdimage = new CDecodedImage(existingCimage);
				try
				{
					cdimage.decode();
				}
				catch (Exception e)
				{
					RxLogWriter.writeLogMsg("Exception while decoding existing image data: "+e.getMessage());
					e.printStackTrace();
				}
				return cdimage;
			}
		}
		else
		{
			return null;
		}
		return null;
	}
	
	/**
	 * Same contract as load2DImageFromDB, except that pixel data is always requested.
	 */
	private CDecodedImage load3DImageFromDB(int existingImageId, CPatient cpatient) throws Exception
	{
		CDecodedImage cdimage = null;
		new DcmImage();
		if (existingImageId > 0)
		{
			ImageInfo imInfo = new ImageInfo();
			imInfo.setImageID(existingImageId);
			imInfo.setPatientID(cpatient.getPersonID());

			LinkedList<ImageInfo> imInfos = null;
			CImage existingCimage = null;
			try
			{
				imInfos = m_ImagingProxy.getImageInfos(imInfo);
				if (imInfos != null && imInfos.size() > 0)
				{	
					existingCimage = m_ImagingProxy.getCImage(imInfos.getFirst(), true, false);
				}
			}
			catch (Exception e1)
			{
				RxLogWriter.writeLogMsg("Exception while loading 3D data from DB: " + e1.getMessage());
				e1.printStackTrace();
			}

			if (existingCimage != null)
			{
				cdimage = new CDecodedImage(existingCimage);
				try
				{
					cdimage.decode();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				return cdimage;
			}
		}
		else
		{
			return null;
		}
		return cdimage;
	}
	

	/**
	 * Takes the first type 3 attrib with this UID whose image belongs to the case's patient, and
	 * copies that image id and format into imageInfo. Returns imageInfo's id, so the caller must
	 * zero it beforehand. Null or empty UID means no lookup. If UID matches were found but none
	 * matched, the type 3 attrib is removed from the caller's imageAttribsXML list.
	 */
	private int findExistingImageForUID(CCloudCase caseObj, String imageUID, ImageInfo imageInfo, String imagePath, LinkedList<ImageAttrib> imageAttribsXML)
	{
		RxLogWriter.writeLogMsg("Comparing image UID and md5 to existing images in DB... file:" + imagePath);
	
		boolean matchingImageFound = false;
		boolean imagesFoundWithSameUID = false;
		if (imageUID != null && !imageUID.isEmpty())
		{
			//lookup image UID in db!
			LinkedList<ImageAttrib> imageUidAttribs = getImageAttribsOfType(3, 0, imageUID);
			Iterator<ImageAttrib> attribIterator = imageUidAttribs.iterator();
			while (attribIterator.hasNext()) {
				ImageAttrib imgAttrib = attribIterator.next();
				int imageId = imgAttrib.getImageID();
				if (imageId > 0)
				{
					//if it has been associated to the same patient, we assume it's the same ImageInfo/Image that already exists
					LinkedList<ImageInfo> existingImageInfosForThisPatient = 
							getImageInfos(caseObj.getPatientId(), imageId);
				
					if(existingImageInfosForThisPatient!= null && existingImageInfosForThisPatient.size()>0)
					{
						imagesFoundWithSameUID = true; 
						
						//the first image info of the same patient is taken as the matching image
						boolean matchingFile = false;
						for(ImageInfo dbInfo: existingImageInfosForThisPatient)
						{
							try
							{
								matchingFile = true;
								if (matchingFile)
								{
									//we have matching image/file - update the id
									imageInfo.setImageID(imageId);
									imageInfo.setImageFormat(dbInfo.getImageFormat());
									matchingImageFound = true;
									break;
								}
							}
							catch (Exception e)
							{
								RxLogWriter.writeLogMsg("Exception while looking for existing image data: " + e.getMessage());
								RxLogWriter.writeStackTrace(e);
							}
						}
						if (!matchingFile)
						{
							RxLogWriter.writeLogMsg("Exception: Incoming file existed BUT matching local file was not found...");
						}
					}
				}
				if (matchingImageFound) break;
			}
		}
		if (imagesFoundWithSameUID && !matchingImageFound)
		{
			//UID attrib existed, but no matching image was found,
			//so remove the UID attrib to avoid overwriting existing images
			removeAttribute(imageAttribsXML, 3);
		}
		return imageInfo.getImageID();
	}

	/**
	 * Points every incoming attrib at existingImageId. When a stored attrib with status 1 has the
	 * same type, the incoming attrib takes that stored attrib id; only the first match per type is
	 * used. With id 0 there is no lookup, and attrib ids stay as received.
	 */
	private void updateAttribIdOfIncomingImageAttribs(int existingImageId, LinkedList<ImageAttrib> newAttribs) throws Exception
	{
		if (newAttribs != null)
		{
			//update the imageAttrib ids correspondingly
			LinkedList<ImageAttrib> existingAttribs = new LinkedList<ImageAttrib>();
			if (existingImageId > 0)
			{
				ImageAttrib attrib = new ImageAttrib();
				attrib.setImageID(existingImageId);
				attrib.setStatus(1);
				existingAttribs = m_ImagingProxy.selectImageAttrib(attrib);
			}			
			for (ImageAttrib newAttrib : newAttribs)
			{
				newAttrib.setImageID(existingImageId);
				
				for (ImageAttrib oldAttrib : existingAttribs)
				{
					if (oldAttrib.getStatus() == 1 && oldAttrib.getAttribType() == newAttrib.getAttribType())
					{
						newAttrib.setAttribID(oldAttrib.getAttribID());
						break;
					}
				}
			}
		}
	}
	
	private void updateImageIdOfIncomingImageParams(int imageId, LinkedList<ImageParam> imageParams)
	{
		if (imageParams != null)
		{		
			for (ImageParam param : imageParams)
			{
				param.setImageID(imageId);
			}
		}
	}

	/**
	 * Returns true only for Yes. No, or closing the dialog, returns false. Blocks until the user
	 * answers.
	 */
	private boolean askToOpenCase(String patientName, String sender)
	{
		String dlgText = ResBase.L_CASE + ": " + patientName + "\n\r";
		if (sender != null && !sender.isEmpty())
		{
			dlgText = dlgText + ResBase.L_SENDER + ": " + sender + "\n\r";
		}
		dlgText = dlgText + ResBase.MSG_OPEN_CASE_FOR_VIEWING + "?";

		int opt = JOptionPane.showConfirmDialog(m_MainFrame, dlgText, ResBase.MSG_IMPORT_COMPLETED, JOptionPane.YES_NO_OPTION);

		if (opt == JOptionPane.YES_OPTION)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Imports each 2D image or file, pairing the i-th POJO list with the i-th ImageInfo by index.
	 * Synchronized because imageIdReferences and oldToNewImageId are instance fields that are
	 * reset on every call, and overlapping imports would mix their mappings. Returns true for a
	 * case with no images, and otherwise once any image has been imported. A failing image is
	 * logged and the loop continues with the next one.
	 */
	private synchronized boolean process2DContentImport(CCloudCase caseObj)
	{		
		boolean importSuccessful = false;
		
		/////////////////////////////////////////////////////
		//We need this so that all image id references can be fixed AFTER import
		
		imageIdReferences = new ArrayList<>();
		
		//set a mapping of old->new ids for the matching field value replacement!
		oldToNewImageId = new HashMap<Integer, Integer>();
		
		/////////////////////////////////////////////////////
		
		int origImageId = 0;
		
		CUser caseCreator = caseObj.getCaseCreator();
		// Falls back to the logged-in user when the package names no creator. This user becomes
		// updatedBy and is passed to the annotation, operation and implant imports.
		caseCreator = (caseCreator != null) ? caseCreator : m_currentUser;
		
		try
		{
			CloudContent cCont = caseObj.getContent();
			int patientId = caseObj.getPatientId();
			LinkedList<CImagePOJOLists> pojoLists = cCont.getImagePOJOLists();
			LinkedList<ImageInfo> imageInfoListXML = cCont.getImageInfos();
			
			// check if case has images or files to be imported to server
			int nSize = pojoLists.size();
			// A package without images or ImageInfos counts as a successful import.
			if (pojoLists.isEmpty() || imageInfoListXML == null || imageInfoListXML.isEmpty())
			{
				importSuccessful = true;
			}
			else {
				for (int i = 0; i < nSize; i++)
				{
					try
					{
						CImagePOJOLists pojoList = pojoLists.get(i);	
						// If imageInfoListXML is shorter than pojoLists, get(i) throws. The
						// per-image catch logs the error and moves on.
						ImageInfo imageInfoXML = imageInfoListXML.get(i);
						// Must be reset, because findExistingImageForUID returns this id when
						// nothing matches. A leftover id from the package would otherwise be taken
						// as an existing local image.
						imageInfoXML.setImageID(0);
						LinkedList<ImageAttrib> imageAttribsXML = pojoList.getImageAttribs();
						LinkedList<ImageParam> imageParamsXML = pojoList.getImageParams();
						Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = pojoList.getAnnotations();
						LinkedList<CImageOpPOJO> oppojos = pojoList.getImageOpPOJOs();
						LinkedList<CImplantPOJO> implantPOJOs = pojoList.getImplantPOJOs();
						// This is the id the image had on the sending side. It becomes the key in
						// oldToNewImageId.
						origImageId = pojoList.getImageID();
						
						ArrayList<String> uids = findImageInstanceUIDs(imageAttribsXML);
						if (uids == null)
							RxLogWriter.writeLogMsg("Process 2D import: found no uid");
						if (uids != null && uids.size() > 1) {
							RxLogWriter.writeLogMsg("Process 2D import: found unexpected amount of uids: " + ((uids!=null)?uids.size():"null"));
							for (String uid: uids) {
								RxLogWriter.writeLogMsg("DEBUG: Process 2D import: uid " + uid);
							}
						}
						
						for ( String uid : uids )
						{
							if (uid != null && !uid.isEmpty())
							{
								//Get extracted file path to get the actual file path
								String extractFolder = CloudTools.getExtractFolder(caseObj.getCaseId());
								String imagePath = extractFolder + uid + "." + imageInfoXML.getImageFormat();
								File newFile = new File(imagePath);
								// The UID comes from the package, so the built path is checked
								// before anything reads it. A path outside the folder skips only
								// this UID.
								if (!isInsideFolder(extractFolder, newFile))
								{
									RxLogWriter.writeLogMsg("Cloud: File path is outside the extract folder. No new 2D data imported: " + imagePath);
									continue;
								}
								if(!newFile.exists())
								{
									RxLogWriter.writeLogMsg("Cloud: File not found. No new 2D data imported.");
								}
								
								boolean isCadCamCasefile = false;
								boolean isSmileDesignCasefile = false;
								
								// Type 9 is handled as a binary file. Its attachment path attribs
								// are stripped before matching and saving.
								if (imageInfoXML.getImageType() == 9)
								{
									//binary file: strip the attachment path from the incoming attribs
									imageAttribsXML = removeAttachmentPath(imageAttribsXML);
									
									if (imageInfoXML.getImageSubType() == 130)
									{
										//we know this at this point
										isCadCamCasefile = true;
									}
								}
								
								boolean imageExists = false;
								//find from db if imageUID exists under this person, returns imageId if found. 0 if not...
								int existingImageId = 0;
								existingImageId = findExistingImageForUID(caseObj, uid, imageInfoXML, imagePath, imageAttribsXML);
	
								CDecodedImage cdimage = null;
								
								if (existingImageId > 0) 
				    			{
				    				cdimage = load2DImageFromDB(caseObj.getCPatient(), existingImageId, imageInfoXML.getImageType()==9);
				    				imageExists = true;
				    			}
				    			else
				    			{
				    				cdimage = load2DImageFromFile(imagePath, imageInfoXML);
				    			}
								//If this is a binary file found from db, check whether its data has changed
								if (imageExists /*found from db?*/ && 
									imageInfoXML.getImageType()==9 && 
									newFile.length() > 10 /*do NOT attempt with empty or corrupted file*/)
								{
									
									// Defaults to true, so any failure while comparing checksums
									// rewrites the stored data. A null or empty server MD5 has the
									// same effect.
									boolean dataChanged = true;
									try {
										String dataMd5OnDb = m_ImagingProxy.getFileMD5OnServer(cdimage.getCImage().getAttrib(1).getStringValue());
										String dataMd5Importing = FileTools.getMD5Checksum(newFile);
										// MD5 hex strings may differ only in letter case, so the
										// comparison ignores case.
										if (dataMd5OnDb != null && 
												!dataMd5OnDb.isEmpty() && 
												dataMd5Importing != null && 
												dataMd5OnDb.equalsIgnoreCase(dataMd5Importing))
										{
											//data was found and its checksum is same, no need to update
											dataChanged = false;
										}
									}
									catch (Exception ee) {
										RxLogWriter.writeLogMsg("Cloud import: Error determining changed BINARY file data: " + ee.getMessage());
										RxLogWriter.writeStackTrace(ee);
									}
									
									if (dataChanged)
									{
										//file data changed, update it
										byte[] newFileBytes = FileTools.readAsBytes(newFile);	
										m_ImagingProxy.updateExistingImage(cdimage.getCImage(), newFileBytes, null);
									}
								}
								
								if (cdimage != null)
								{
									//fix the imageId and attrib ids of all incoming attribs
									updateAttribIdOfIncomingImageAttribs(existingImageId, imageAttribsXML);
										
									//if we have rotation or zoom as imageparams, make sure to use this imageId in them
									updateImageIdOfIncomingImageParams(existingImageId, imageParamsXML);
									
									ensureCloudIdAttribExists(imageAttribsXML, existingImageId, caseObj);
									
									CImage cimageXML = cdimage.getCImage();
									cimageXML.setImageParams(imageParamsXML);
									cimageXML.setAttributes(imageAttribsXML);
									cimageXML.setImageInfo(imageInfoXML);
									ImageInfo info = cimageXML.getImageInfo();
									info.setPatientID(patientId);
									if (caseCreator != null)
									{
										info.setUpdatedBy(caseCreator.getPersonID());
									}
									
									
									//if there's no image with same UID, add it as a NEW image/file
									//else use the values from the image/file that was found
									int imageId = existingImageId;
									if (!imageExists)
									{
										//don't return image pixel data for binary files
										boolean returnImageData = (imageInfoXML.getImageType() != 9);
										
										info.setHistoryID(0);
										// Binary files get no pixel data back.
										CImage cimage = ImageTools.insertImage(m_ImagingProxy, caseObj.getCPatient(), null, cimageXML, cimageXML.getArrImage(), 0, returnImageData);
										cdimage = new CDecodedImage(cimage);
									}
									
									//decode unless this is a binary file
									if (cdimage.getImageType() != 9)
									{
										cdimage.decode();
									}
									
									// Annotations
									LinkedList<CAnnotation> newCannos = TransferTools.importCAnnotationsCloud(m_ImagingProxy, imageId, imageExists, annoHash, caseCreator);
									LinkedList<CAnnotation> cannos = TransferTools.subtractExistingCAnnotations(cdimage.getCImage(), newCannos);
									cdimage.getCImage().setCAnnotations(cannos);
									
									// Operations
									LinkedList<CImageOp> newCimageOps = TransferTools.importImageOperations(m_ImagingProxy, imageId, imageExists, oppojos, cdimage, caseCreator);
									LinkedList<CImageOp> imageOps = TransferTools.subtractExistingImageOperations(cdimage.getCImage(), newCimageOps);
									if (imageOps != null)
									{
										for (CImageOp cimop : imageOps)
										{
											// Operations with status 3 are not added to the image.
											if (cimop.getStatus() != 3)
											{
												cdimage.addImageOp(cimop, false);
											}
										}
									}
		
									// Add implants
									LinkedList<CImplant> newCImplants = TransferTools.importImplants2d(implantPOJOs, caseCreator);
									LinkedList<CImplant> cimplants = TransferTools.subtractExistingImplants2d(cdimage.getCImage(), newCImplants);
									if (cimplants != null)
									{
										for (CImplant cimplant : cimplants)
										{
											// Implants that are null, have no implant, or have
											// status 3 are skipped.
											if (cimplant != null && 
												cimplant.getImplant() != null && 
												cimplant.getImplant().getStatus() != 3)
											{
												cdimage.getCImage().addImplant(cimplant);
											}
										}
									}
		
									// Update Image & insert annotations and operations
									CImage updatedImg = m_ImagingProxy.updateImage(cdimage.getCImage());
									
									/////////////////////////////////////////////////////
									// DO IMAGE ID REPLACEMENTS!
									//by writing the new image data at this point, we get new imageid and known old->new for image id mapping
									checkImageIdReferencesInAttribs(updatedImg.getAttributes());	
									
									// Old->new mapping, e.g. 42 -> 1187. If the same original id
									// appears twice, the later import overwrites the entry.
									oldToNewImageId.put(origImageId, updatedImg.getImageID());
									
									/////////////////////////////////////////////////////
									
									if (updatedImg.isSmileDesignSmilePhotoImage())
									{
										isSmileDesignCasefile = true;
									}
									
									// Order matters: the CAD/CAM subtype is checked before the
									// generic binary type 9. A Smile Design photo is recognised
									// from the stored image, not from the package.
									if (isCadCamCasefile) 
									{
										caseObj.addCADCAMFile(updatedImg.getImageInfo());
									}
									else if (isSmileDesignCasefile)
									{
										caseObj.addSmileDesignFile(updatedImg.getImageInfo());
									}
									else if (updatedImg.getImageType() == 9) 
									{
										caseObj.addBinaryFile(updatedImg.getImageInfo());
									}
									else if (updatedImg.getImageType() == 12)
									{
										caseObj.addOrthoFile(updatedImg.getImageInfo());
									}
									else
									{
										caseObj.add2dImage(updatedImg.getImageInfo());
									}
									
									importSuccessful = true;
									RxLogWriter.writeLogMsg("Imported image (" + imageId + ") successfully: " + importSuccessful);
								}
								else
								{
									RxLogWriter.writeLogMsg("Cloud: New or existing Image was not found: " + imagePath);
								}
							}
							else
							{
								RxLogWriter.writeLogMsg("Cloud: Image UID not determined. 2D image data cannot be imported.");
							}
							if (importSuccessful)
							{
								//we only want to do the import for a single image!
								//ideally there should be just one sopinstanceuid in the xml!
								break;
							}
						}
					} catch (Exception er)
					{
						RxLogWriter.writeLogMsg("Error during image import: " + er.getMessage());
						RxLogWriter.writeStackTrace(er);						
					}
				}
			}
			
			/////////////////////////////////////////////////////
			// fix imageId references for this import
			
			fixImageIdReferences();
			
			/////////////////////////////////////////////////////
			//update images if the patient case is open!
			
			if (isSamePatientOpen(patientId))
			{
				// The refresh is posted to the Swing event thread, since Swing components must be
				// touched only there.
				SwingUtilities.invokeLater(new Runnable() {
		            public void run() 
		            {
		            	m_ImagingServices.refreshImageListInCurrentThread(false, false);
		            }
		        });
			}
		}
		catch (Exception ex)
		{
			RxLogWriter.writeLogMsg("Cloud 2D import error: " + ex.getMessage());
			RxLogWriter.writeStackTrace(ex);
		}

		return importSuccessful;
	}
	
	/**
	 * Canonical paths resolve ".." segments and symbolic links, so a UID such as "../x" cannot
	 * lead outside the extract folder. Any IOException counts as outside, and the caller then
	 * skips the file.
	 */
	private static boolean isInsideFolder(String folder, File file)
	{
		try
		{
			String base = new File(folder).getCanonicalPath();
			// The trailing separator makes the prefix test match whole folder names: base
			// "/ex/case1/" rejects "/ex/case10/a.jpg", which a bare "/ex/case1" prefix would
			// accept.
			if (!base.endsWith(File.separator))
			{
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	ArrayList<ImageAttrib> imageIdReferences = null;
	HashMap<Integer, Integer> oldToNewImageId = null;
	
	/**
	 * Requires imageIdReferences to be non-null, which process2DContentImport sets at its start.
	 */
	private void checkImageIdReferencesInAttribs(LinkedList<ImageAttrib> imageAttribs)
	{
		for (ImageAttrib imAttrib : imageAttribs)
		{
			//collect attribs whose int value holds an image id reference
			if (imAttrib.getAttribType() == 1113 ||
				imAttrib.getAttribType() == 1114 ||
				imAttrib.getAttribType() == 803 ||
				imAttrib.getAttribType() == 1102 ||
				imAttrib.getAttribType() == 1105 ||
				imAttrib.getAttribType() == 625)
			{
				imageIdReferences.add(imAttrib);
			}
		}
	}
	
	/**
	 * Must run after every image is imported. Example: an int value of 42 with map {42 -> 1187} is
	 * updated to 1187. Values of 0 or less, or ids not in the map, stay as they are. One failed
	 * update is logged and the rest still proceed.
	 */
	private void fixImageIdReferences()
	{
		for (ImageAttrib imAttrib : imageIdReferences)
		{
			try
			{
				int origImageId = imAttrib.getIntValue();
				if (origImageId > 0 && 
					oldToNewImageId != null &&
					oldToNewImageId.containsKey(origImageId))
				{
					int newImageId = oldToNewImageId.get(origImageId);
					if (newImageId > 0)
					{
						//fix the imAttrib intvalue to be the new image id and update attrib
						ImageAttrib newImAttrib = new ImageAttrib(imAttrib);
						newImAttrib.setIntValue(newImageId);
						m_ImagingProxy.updateImageAttrib(imAttrib, newImAttrib);
					}
				}
			}
			catch (Exception e)
			{
				RxLogWriter.writeLogMsg("Failed to fix imageId reference in imageAttrib int_value field for attrib: " + imAttrib.getAttribID());
				RxLogWriter.writeStackTrace(e);
			}
		}
	}
	
	private IImagingProxy m_ImagingProxy;
	private IImagingServices m_ImagingServices;
	private final Frame m_MainFrame;
	CUser m_currentUser = null;

}
