package belsatec.cloud;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import sellemex.cadcam.CadCamCaseObj;
import sellemex.cloud.ICloudPackageInputHandler;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.CloudContent3D;
import sellemex.types.CCloudCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.PersonAttrib;

public class CloudPackageInputHandler implements ICloudPackageInputHandler {
	
	private IResourceProxy m_ResourceProxy;
	private IImagingProxy m_ImagingProxy;
	
	private CloudServicesProxyFacade m_CloudServices;
	
	/**
	 * The first query uses the status already set on attrib. The status is then overwritten with 2
	 * and 5, so the caller's attrib is left changed. If a query fails, the list gathered so far is
	 * returned, never null.
	 */
	private LinkedList<PersonAttrib> getPersonAttribsOfType(PersonAttrib attrib, boolean findAlsoUpdated, boolean findAlsoInactivated) {
		LinkedList<PersonAttrib> attribList = new LinkedList<PersonAttrib>();
		try {
			attribList.addAll(selectPersonAttrib(attrib));
			
			if(findAlsoUpdated) {
				attrib.setStatus(2);
				attribList.addAll(selectPersonAttrib(attrib));
			}
			
			if(findAlsoInactivated) {
				attrib.setStatus(5);
				attribList.addAll(selectPersonAttrib(attrib));
			}
		}
		catch (Exception e) {
			RxLogWriter.writeLogMsg("Cloud personAttrib fetch failed: " + e.getMessage());
		}
		
		return attribList;
	}
	
	public LinkedList<PersonAttrib> selectPersonAttrib(PersonAttrib qpersonAttr) throws RemoteException, Exception {
		return m_ResourceProxy.selectPersonAttrib(qpersonAttr);
	}
	
	/**
	 * If the patient or the 3D data is missing, the case is repopulated first. Returns false when
	 * no patient can be found or the user declines.
	 */
	private boolean openCloudCase3dContent(CCloudCase caseObj, boolean askToOpen) {
		
		if (caseObj.getPatient() == null || !caseObj.has3dData()) {
			caseObj = resetCloudCase3dContents(caseObj);
		}
		
		if (caseObj.getPatient() == null) {
			RxLogWriter.writeLogMsg("Cloud open 3D error, failed to retrieve patient");
			return false;
		}
		
		CPatient casePatient = caseObj.getCPatient();

		if (askToOpen && !askToOpenCase(casePatient.getFirstName() + " " + casePatient.getLastName() , caseObj.getSenderEmail())) {
			return false;
		}
		
		/* Open cases */
		
		ArrayList<Integer> cadcamCases =  caseObj.getImageIDsCADCAMcase();

		ArrayList<Integer> orthoCases =  caseObj.getImageIDsOrthoCase();
		// Ortho takes precedence over CAD/CAM, and CAD/CAM over a plain 3D image. Only one of them
		// is opened.
		if (orthoCases.size() > 0) {
			openOrthoCase(casePatient, orthoCases);
		}
		else if (cadcamCases.size() > 0) {
			openCadCamCase(casePatient);		
		}
		else {
			open3dCaseImage(caseObj);
		}

		return true;
		
	}

	/**
	 * Fills the 3D, ortho and STL id lists from the database. Returns the same object it was
	 * given. If the patient or the 3D content cannot be found, the lists are left as they were.
	 */
	private CCloudCase resetCloudCase3dContents(CCloudCase caseObj)  {
		try {
			CPatient cpatient = getCPatient(caseObj);
			// The content XML is fetched only when no 3D content has been loaded yet.
			if (caseObj.getContent3D() == null) {
				InputStream encCaseXMLStream = m_CloudServices.getContentXMLAsStream(caseObj.getFileName());
				caseObj.setEncryptedContentXML(encCaseXMLStream);
			}

			CloudContent3D cCont = caseObj.getContent3D();

			if (cpatient != null && cCont != null) {
				String cluodCaseId = caseObj.getCaseId();    			
				ArrayList<Integer> case3dImageIDs = new ArrayList<Integer>();
				ArrayList<Integer> orthoCaseIDs = new ArrayList<Integer>();

				LinkedList<ImageAttrib> iattr = cCont.getImageAttribs();
				String fileUID = findImageInstanceUID(iattr);

				if (fileUID != null && !fileUID.isEmpty()) {
					ImageAttrib imUIDattrib = new ImageAttrib();
					imUIDattrib.setAttribType(3);
					imUIDattrib.setStringValue(fileUID);

					LinkedList<ImageAttrib> idAttribList =  m_ImagingProxy.selectImageAttrib(imUIDattrib);

					for (ImageAttrib imgAttrib : idAttribList) {
						int imageId = imgAttrib.getImageID();

						// The UID lookup can return several attributes for one image, so ids
						// already classified are skipped.
						if (!case3dImageIDs.contains(imageId) && !orthoCaseIDs.contains(imageId)) {

							ImageInfo info = new ImageInfo();
							info.setPatientID(cpatient.getPersonID());
							info.setImageID(imageId);

							LinkedList<ImageInfo> patientsImageInfosWithUUID = m_ImagingProxy.selectImageInfo(info);
							// An image counts only when it belongs to this patient and also
							// carries a type 105 attribute equal to the case id. A UID match alone
							// is not enough.
							LinkedList<ImageAttrib> caseIdAttribList = getImageAttribsOfType(105, imageId, cluodCaseId, 0, true, true);

							if (patientsImageInfosWithUUID != null && patientsImageInfosWithUUID.size() > 0 && 
									caseIdAttribList != null && caseIdAttribList.size() > 0) {

								ImageInfo imInfo = patientsImageInfosWithUUID.getFirst();

								// Image type 12 is filed as an ortho case. Every other type is
								// filed as plain 3D.
								if (imInfo.getImageType() == 12) {
									orthoCaseIDs.add(imageId);
								}
								else {
									case3dImageIDs.add(imageId);
								}
							}
						}
					}	
				}
				else {
					RxLogWriter.writeLogMsg("No UID for 3D content detected.");
				}
				
				/* Handle STL models here */

				ArrayList<Integer> stlImageIDs=new ArrayList<Integer>();
				String caseName=getFilenameWithoutSuffix(caseObj.getFileName());
				LinkedList<ImageAttrib> cloudIDattribs=getImageAttribsOfType(
						105, -1, cluodCaseId, 0, true, true);
				// Surface models may be tagged with the file name without its suffix instead of
				// the case id. For example, case id "ab12" and file "AB12.xml" give a single
				// lookup, because the comparison ignores case.
				if (!cluodCaseId.equalsIgnoreCase(caseName))
					cloudIDattribs.addAll(getImageAttribsOfType(
						105, -1, caseName, 0, true, true));
				for (ImageAttrib imgAttrib : cloudIDattribs) {
					int imageId=imgAttrib.getImageID();

					// Get the patient's surface model images whose image id
					// matches the image id of the attrib
					ImageInfo info = new ImageInfo();
					info.setPatientID(cpatient.getPersonID());
					info.setImageID(imageId);
					// Type 8 limits the lookup to surface model images.
					info.setImageType(8);

					LinkedList<ImageInfo> patientsImageInfosWithCloudID =
							m_ImagingProxy.selectImageInfo(info);

					for (ImageInfo stlImInfo : patientsImageInfosWithCloudID) {
						if (!stlImageIDs.contains(stlImInfo.getImageID())) 
							stlImageIDs.add(stlImInfo.getImageID());
					}
				}				
				
				// The id lists are stored only here, at the end, so an exception earlier in this
				// method leaves the case's previous 3D, ortho and STL lists untouched.
				caseObj.setImageIDs3d(case3dImageIDs);
				caseObj.setImageIDsOrthoCase(orthoCaseIDs);
				caseObj.setImageIDsSTL(stlImageIDs);
			}
			else {
				RxLogWriter.writeLogMsg("Cloud: (re-)populating 3d content failed, patient or content could not be mapped");
			}
		}
		catch (Exception ex) {
			RxLogWriter.writeStackTrace(ex);
			RxLogWriter.writeLogMsg("Cloud: open 3d error " + ex.getMessage());
		}
		return caseObj;
	}
		
	/**
	 * Sets all optional image content for the case (attachment) object
	 * for viewing: loads the content XML if needed, updates the internal
	 * status, populates the case data from the image ids and lists or resets
	 * the unimported content.
	 */
	public void populateCaseContentsForViewing(CCloudCase caseObj) {
		// The content XML is fetched only when nothing has been loaded yet and the data type is
		// not 1.
		if (caseObj.getContent() == null && caseObj.getContent3D() == null &&
			!caseObj.hasDataOrReferences() && caseObj.getDataType() != 1) {
			InputStream encCaseXMLStream = m_CloudServices.getContentXMLAsStream(caseObj.getFileName());
			caseObj.setEncryptedContentXML(encCaseXMLStream);
		}
		
		// Status 28 moves to 31 when the case has no data or content at all, and to 29 otherwise.
		if (caseObj.getInternalStatus() == 28) {
			if (!caseObj.has2dData() && !caseObj.has3dData() &&
				!caseObj.has2dContent() && !caseObj.has3dContent()) {
				caseObj.setInternalStatus(31);
			}
			else {
				caseObj.setInternalStatus(29);
			}
		}
		
		ArrayList<CImage> importedImagesPerCloudId = new ArrayList<CImage>();
		// A missing or empty case id gives an empty list of imported images.
		if (caseObj.getCaseId() != null && !caseObj.getCaseId().isEmpty()) {
			importedImagesPerCloudId = getCImagesFromDbByCloudId(caseObj.getCaseId());
		}
		
		populateCaseDataFromIds(caseObj, importedImagesPerCloudId);
				
		boolean devEnv = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_DEV_ENV);
		
		// In a development environment, unimported data is always listed, even when image data
		// exists.
		if (caseObj.hasImageData() && !devEnv) {
			caseObj.resetUnimportedContent();
		}
		else {
			listUnimportedData(caseObj, importedImagesPerCloudId);
		}
	}
  
  private void populateCaseDataFromIds(CCloudCase caseObj, ArrayList<CImage> importedImagesPerCloudId) {
	  // Repopulation runs only when the case has no data or references, its data type is neither 1
	  // nor 2, and its internal status is not 25 to 29.
	  if (!caseObj.hasDataOrReferences() && caseObj.getDataType() != 2 &&
		   caseObj.getDataType() != 1 &&
		  caseObj.getInternalStatus() != 29 &&
		  caseObj.getInternalStatus() != 28 &&
		  caseObj.getInternalStatus() != 25 &&
		  caseObj.getInternalStatus() != 26 &&
		  caseObj.getInternalStatus() != 27) {
			RxLogWriter.writeLogMsg("Linked content of Cloud case (" + caseObj.getCaseId() + ") was missing. Repopulating now...");
			resetCloudCaseContents(caseObj);
			// The returned object is the same caseObj it was given, so the result can be ignored.
			resetCloudCase3dContents(caseObj);
	  }
	  
	  // These lists are read after the repopulation above, so they already hold any ids it found.
	  ArrayList<Integer> image2dIDs = caseObj.getImageIDs2d();
	  ArrayList<Integer> image3dIDs = caseObj.getImageIDs3d();
	  ArrayList<Integer> binaryIDs = caseObj.getImageIDsBinary();
	  ArrayList<Integer> orthoIDs = caseObj.getImageIDsOrthoCase();
	  ArrayList<Integer> cadCamIDs = caseObj.getImageIDsCADCAMcase();
	  ArrayList<Integer> smileDesignIDs = caseObj.getImageIDsSmileDesignCase();
	  ArrayList<Integer> stlIDs = caseObj.getImageIDsSTL();
	  
	  // The flag is set back to true below only when there are 2D ids.
	  caseObj.setIs2dCase(false);
	  
	  // Clear the image, attachment and surface model lists when their sizes
	  // no longer match the id lists, so that they are populated again
	  if (caseObj.getInternalStatus() != 0 &&
			  caseObj.getInternalStatus() != 21) { 
		  if (caseObj.getImageList() != null && image2dIDs.size() != caseObj.getImageList().size()) {
			  caseObj.setImageList(new LinkedList<CDecodedImage>());  	
		  }		  
		  if (caseObj.getAttachmentList() != null && binaryIDs.size() != caseObj.getAttachmentList().size()) {
			  caseObj.setAttachmentList(new LinkedList<CDecodedImage>());
		  }		  
		  if (caseObj.getSurfaceModels() != null && stlIDs.size() != caseObj.getSurfaceModels().size()) {
			  caseObj.setSurfaceModels(new LinkedList<CImage>());
		  }
	  }
	  
	  		  
	  if (image2dIDs != null && !image2dIDs.isEmpty()) {
		  caseObj.setIs2dCase(true);
		  // Each id list has its own try block. A failure aborts the rest of that list only, and
		  // the later lists are still processed.
		  try {
			  for (Integer id : image2dIDs) {
				  // An id of 0 is skipped in every id list below.
				  if (id == 0) {
					  continue;
				  }
				  
				  ImageInfo imInfoStub = new ImageInfo();
				  imInfoStub.setStatus(1);
				  imInfoStub.setImageID(id);
				  LinkedList<ImageInfo> imInfos = m_ImagingProxy.getImageInfos(imInfoStub);
				  
				  CImage cimage = null;
				  if (imInfos != null && !imInfos.isEmpty()) {
					  // When several infos match, the last one is used.
					  ImageInfo imInfo = imInfos.getLast();
					  cimage = m_ImagingProxy.getCImage(imInfo, false, true);
				  }
				  else {
					  RxLogWriter.writeLogMsg("Unexpected: Populating 2D images but list was empty");
				  }
				  
				  if (cimage != null) {
					  LinkedList<CDecodedImage> imagesOnList = caseObj.getImageList();
					  boolean isAlreadyOnList = false; 
					  if (imagesOnList != null) {
						  for (CDecodedImage cdimageOnList : imagesOnList) {
							  // Entries are matched by image id, so running this again does not
							  // add duplicates.
							  if (cdimageOnList.getImageID() == cimage.getImageID()) {
								  isAlreadyOnList = true;
							  }
						  }
					  }
					  
					  if (!isAlreadyOnList) {
						  CDecodedImage cdImage = new CDecodedImage(cimage);
						  caseObj.addToImageList(cdImage);
					  }
				  }
			  }
		  }
		  catch (Exception e) {
			  e.printStackTrace();
		  }
	  }	  
	  
	  if (image3dIDs != null && !image3dIDs.isEmpty()) {
		  try {
			  for (Integer id : image3dIDs) {
				  if (id == 0) {
					  continue;
				  }
				  
				  ImageInfo imInfoStub = new ImageInfo();
				  imInfoStub.setStatus(1);
				  imInfoStub.setImageID(id);
				  LinkedList<ImageInfo> imInfos = m_ImagingProxy.getImageInfos(imInfoStub);

				  CImage cimage = null;
				  if (imInfos != null && !imInfos.isEmpty()) {
					  ImageInfo imInfo = imInfos.getLast();
					  cimage = m_ImagingProxy.getCImage(imInfo, false, true);
				  }
				  else {
					  RxLogWriter.writeLogMsg("Unexpected: Populating 3D images but list was empty");
				  }

				  if (cimage != null) {
					  // This setter holds a single image, so with several 3D ids the last one that
					  // loads is the one kept.
					  caseObj.setImage3D(cimage);
				  }			  
			  }
		  }
		  catch (Exception e) {
			  e.printStackTrace();
		  }		  
	  }
	  
	  if (orthoIDs != null && !orthoIDs.isEmpty()) {
		  try {
			  for (Integer id : orthoIDs) {
				  if (id == 0) {
					  continue;
				  }
				  
				  ImageInfo imInfoStub = new ImageInfo();
				  imInfoStub.setStatus(1);
				  imInfoStub.setImageID(id);
				  LinkedList<ImageInfo> imInfos = m_ImagingProxy.getImageInfos(imInfoStub);

				  CImage cimage = null;
				  if (imInfos != null && !imInfos.isEmpty()) {
					  ImageInfo imInfo = imInfos.getLast();
					  cimage = m_ImagingProxy.getCImage(imInfo, false, true);
				  }
				  else {
					  RxLogWriter.writeLogMsg("Unexpected: Populating Ortho cases but list was empty");
				  }

				  if (cimage != null) {
					  caseObj.setOrthoCase(cimage);
				  }			  
			  }
		  }
		  catch (Exception e) {
			  e.printStackTrace();
		  }		  
	  }		  
	  
	  if (binaryIDs != null && !binaryIDs.isEmpty()) {
		  try {
			  for (Integer id : binaryIDs) {
				  if (id == 0) {
					  continue;
				  }
				  ImageInfo imInfoStub = new ImageInfo();
				  imInfoStub.setStatus(1);
				  imInfoStub.setImageID(id);
				  LinkedList<ImageInfo> imInfos = m_ImagingProxy.getImageInfos(imInfoStub);

				  CImage cimage = null;
				  if (imInfos != null && !imInfos.isEmpty()) {
					  ImageInfo imInfo = imInfos.getLast();
					  // Binary and CAD/CAM entries are fetched with the last argument false,
					  // unlike the other kinds.
					  cimage = m_ImagingProxy.getCImage(imInfo, false, false);
				  }
				  else {
					  RxLogWriter.writeLogMsg("Unexpected: Populating binary files but list was empty");
				  }

				  if (cimage != null) {
					  LinkedList<CDecodedImage> binarysOnList = caseObj.getAttachmentList();
					  boolean isAlreadyOnList = false; 
					  if (binarysOnList != null) {
						  for (CDecodedImage cdimageOnList : binarysOnList) {
							  if (cdimageOnList.getImageID() == cimage.getImageID()) {
								  isAlreadyOnList = true;
							  }
						  }
					  }

					  if (!isAlreadyOnList) {
						  CDecodedImage cdImage = new CDecodedImage(cimage);
						  caseObj.addBinaryOrAttachmentToList(cdImage);
					  }
				  }
			  }
		  }
		  catch (Exception e) {
			  e.printStackTrace();
		  }

	  }

	  if (cadCamIDs != null && !cadCamIDs.isEmpty()) {
		  try {
			  for (Integer id : cadCamIDs) {
				  if (id == 0) {
					  continue;
				  }
				  ImageInfo imInfoStub = new ImageInfo();
				  imInfoStub.setStatus(1);
				  imInfoStub.setImageID(id);
				  LinkedList<ImageInfo> imInfos = m_ImagingProxy.getImageInfos(imInfoStub);

				  CImage cimage = null;
				  if (imInfos != null && !imInfos.isEmpty()) {
					  ImageInfo imInfo = imInfos.getLast();
					  cimage = m_ImagingProxy.getCImage(imInfo, false, false);
				  }
				  else {
					  RxLogWriter.writeLogMsg("Unexpected: Populating CAD/CAM cases but list was empty");
				  }

				  if (cimage != null) {

					  CadCamCaseObj ccCaseObj = new CadCamCaseObj(cimage);
					  caseObj.setTransientCadCamCase(ccCaseObj);
					  try { 
						  LinkedList<CImage> smImages = new LinkedList<CImage>();
						  LinkedList<CImage> modelsInCase = caseObj.getSurfaceModels();

						  if (importedImagesPerCloudId != null) {
							for (CImage existingCImage : importedImagesPerCloudId) {
								if (existingCImage != null) {
									ImageInfo imageInfo = existingCImage.getImageInfo();
									

									ImageAttrib parentRefAttr = existingCImage.getAttrib(625);

									// A surface model is attached to this CAD/CAM case only if its
									// attribute 625 points to the case's image id, its type is 8,
									// and its patient matches the case's patient.
									if (parentRefAttr != null && parentRefAttr.getIntValue() == cimage.getImageID() &&
											 existingCImage.getImageType() == 8 && imageInfo != null &&
											 imageInfo.getPatientID() == caseObj.getPatientId()) {
										// A copy is added, not the instance from the imported
										// list.
										smImages.add(new CImage(existingCImage));										
									}
								}
							}
						  }

						  if (smImages != null && !smImages.isEmpty()) {
							  for (CImage cadcamModel : smImages) {
								  boolean addTolist = true;
								  if (modelsInCase != null) {
									  for (CImage cimInCase : modelsInCase) {
										  if (cimInCase.getImageID() == cadcamModel.getImageID()) {
											  addTolist = false;
										  }
									  }
								  }

								  if (addTolist) {
									  caseObj.addSurfaceModel(cadcamModel);
								  }

							  }
						  }
					  }
					  catch (Exception e) {
						  e.printStackTrace();
					  }

				  }
			  }
		  }
		  catch (Exception e) {
			  e.printStackTrace();
		  }

	  }

	  if (smileDesignIDs != null && !smileDesignIDs.isEmpty()) {
		  try {
			  for (Integer id : smileDesignIDs) {
				  if (id == 0) {
					  continue;
				  }
				  
				  ImageInfo imInfoStub = new ImageInfo();
				  imInfoStub.setStatus(1);
				  imInfoStub.setImageID(id);
				  LinkedList<ImageInfo> imInfos = m_ImagingProxy.getImageInfos(imInfoStub);
				  
				  CImage cimage = null;
				  if (imInfos != null && !imInfos.isEmpty()) {
					  ImageInfo imInfo = imInfos.getLast();
					  cimage = m_ImagingProxy.getCImage(imInfo, false, true);
				  }
				  else {
					  RxLogWriter.writeLogMsg("Unexpected: Populating SD images but list was empty");
				  }
				  
				  if (cimage != null) {
					  caseObj.setSmileDesignCase(cimage);				
				  }
			  }
		  }
		  catch (Exception e) {
			  e.printStackTrace();
		  }
	  }
	  
	  if (stlIDs != null && !stlIDs.isEmpty()) {
		  try {
			  for (Integer id : stlIDs) {
				  if (id == 0) {
					  continue;
				  }
				  ImageInfo imInfoStub = new ImageInfo();
				  imInfoStub.setStatus(1);
				  imInfoStub.setImageID(id);
				  LinkedList<ImageInfo> imInfos = m_ImagingProxy.getImageInfos(imInfoStub);

				  CImage cimage = null;
				  if (imInfos != null && !imInfos.isEmpty()) {
					  ImageInfo imInfo = imInfos.getLast();
					  cimage = m_ImagingProxy.getCImage(imInfo, false, true);
				  }
				  else {
					  RxLogWriter.writeLogMsg("Unexpected: Populating separate surfacemodels but list was empty");
				  }

				  if (cimage != null) {
					  LinkedList<CImage> surfaceModelsOnList = caseObj.getSurfaceModels();
					  boolean isAlreadyOnList = false; 
					  if (surfaceModelsOnList != null) {
						  for (CImage cimageOnList : surfaceModelsOnList) {
							  if (cimageOnList.getImageID() == cimage.getImageID()) {
								  isAlreadyOnList = true;
							  }
						  }
					  }

					  if (!isAlreadyOnList) {
						  caseObj.addSurfaceModel(cimage);	
					  }
				  }
			  }
		  }
		  catch (Exception e) {
			  e.printStackTrace();
		  }
	  }
  }
  
}
