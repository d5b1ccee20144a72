/*
 * Collects images, 3D volumes, surface models and CAD/CAM data of the current patient into
 * sub-cases of an active multicase. It keeps that multicase attached to a case chain, then
 * compiles, encrypts, zips and uploads the sub-cases. Content arrives through init2DCloudPackage
 * and init3DCloudPackage, which merge it into a matching new sub-case or add a new sub-case, and
 * the view is refreshed through populateCloudCaseInView. A send runs onSendNormal or
 * onSendReverseCharged, then sendCaseParts, which prunes the multicase and on a worker thread runs
 * compileCaseAndSend for each sub-case, ending in processCloudUpload and generateCloudCaseZip. The
 * fields m_activeCloudMultiCase, m_multiCaseChain and m_caseView are shared between UI calls and
 * those threads, and tearDownCurrentExportData clears the first two after each send.
 */
package belsatec.cloud;

import java.awt.Cursor;
import java.awt.Frame;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.tools.ExportTools;

import ralradex.cloud.CloudResponseCarrier;
import ralradex.tools.CloudCaseParams;
import ralradex.tools.CloudTools;
import ralradex.tools.FileTools;
import ralradex.tools.HttpClientTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.cadcam.CadCamCaseObj;
import sellemex.cloud.CloudAccountInfo;
import sellemex.cloud.CloudContact;
import sellemex.cloud.ICloudCaseView;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CBoneSegment;
import sellemex.types.CCloudCase;
import sellemex.types.CCloudCaseBase;
import sellemex.types.CCloudMultiCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.CloudMultiCaseChain;
import sellemex.types.TransferImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.Overlay;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Person;
import romexis_lib_resource.typesg.PersonAttrib;

/**
 * This class is responsible for gathering images for a cloud case and for compiling and sending the case.
 *
 */
public class CloudCaseManager {
	
	/**
	 * Multicase being assembled for export; null until content is first added or a chain with a
	 * building multicase is loaded, and set back to null by tearDownCurrentExportData.
	 */
	CCloudMultiCase m_activeCloudMultiCase;
	/**
	 * Case chain shown in the view; the active multicase is appended to it, and the sending thread
	 * reads its oldest and latest sub-cases from it.
	 */
	CloudMultiCaseChain m_multiCaseChain;
	
	/**
	 * Set only through setCaseView; most methods here dereference it without a null check, so that
	 * call must come before sending, replying or showing messages.
	 */
	ICloudCaseView m_caseView;
	
	/**
	 * Subfolder name appended straight to assembly folder paths, as in caseAssemblyPath +
	 * F_IMAGES, so those paths carry their own trailing separator.
	 */
	static final String F_IMAGES = "images";
	
	/**
	 * Patient whose data is exported; initNewCCloudCase and the anonymized name in
	 * compileCaseAndSend read it without a null check.
	 */
	CPatient m_curPatient;
	CloudServicesProxyFacade m_CloudServices;
	
	private IRxApplication m_App;
	private IImagingProxy m_ImagingProxy;
	
	private ICloudSteward m_CloudSteward2d;
	private ICloudSteward m_CloudSteward3d;
	
	/**
	 * Created in the constructor with a back reference to this manager and handed to the view by
	 * setCaseView.
	 */
	CloudPackageInputHandler m_cloudInputHandler;
	ICloudManagementTabPanel m_cloudManagementPanel;
	
	/**
	 * Read through isReplyMode; setReplyMode also mirrors the value into the view's receiver
	 * selection.
	 */
	boolean isReplyMode = false;
	
	public CloudCaseManager(Frame mainFrame, IRxApplication app, IImagingProxy imagingProxy,
			ICloudSteward cloudSteward2d, ICloudSteward cloudSteward3d, ICloudManagementTabPanel cloudManagementPanel) {
		
		// The cloud services and the current patient are taken from the application object, and
		// the input handler is built with a back reference to this manager.
		m_App = app;
		m_ImagingProxy = imagingProxy;
		m_CloudSteward2d = cloudSteward2d;
		m_CloudSteward3d = cloudSteward3d;
		
		m_CloudServices = app.getCloudServices();
		setPatient(m_App.getCurrentPatient());
		m_cloudInputHandler = new CloudPackageInputHandler(mainFrame, m_App, m_App.getResourceProxy(), m_App.getImagingProxy(), this);
	
		m_cloudManagementPanel = cloudManagementPanel;
	}
	
	public void setPatient(CPatient patient) {

		// Only replaces the reference; sub-cases already created keep the patient they were given
		// by initNewCCloudCase.
		m_curPatient = patient;
	}
	
	public CPatient getPatient() {
		
		return m_curPatient;
	}
	
	public void setCaseView(ICloudCaseView parentCaseView) {
		
		// Registers the shared input handler with the view and pushes the current chain into it;
		// without forceRefresh nothing is pushed while no chain is loaded.
		m_caseView = parentCaseView;
		m_caseView.setInputHandler(m_cloudInputHandler);
		populateCloudCaseInView(false);
	}
	
	public void loadNewCase(CCloudCase cloudCase) {
		
		// A null case gives an empty list, which the list overload then passes on unchanged.
		ArrayList<CCloudCase> cloudCases = new ArrayList<CCloudCase>();
		if (cloudCase != null) {
			cloudCases.add(cloudCase);
		}
		loadNewCase(cloudCases);
	}
	
	public void loadNewCase(ArrayList<CCloudCase> cloudCases) {
		
		// With no multicase yet, any leftover chain is released through the teardown before a new
		// multicase marked as being built is created.
		if (m_activeCloudMultiCase == null) {
			tearDownCurrentExportData();
			initNewCloudMultiCase(true);
		} else {
			// The patient of the first incoming case is compared by object identity with the
			// multicase's patient; a different object starts a new multicase.
			if (m_activeCloudMultiCase.getCPatient() != cloudCases.get(0).getCPatient()) {
				System.out.println("Found a Cloud case inited for ANOTHER PATIENT -> tear down previous case");
				tearDownCurrentExportData();
				initNewCloudMultiCase(true);
			}
		}
		// The cases are appended to the multicase first, and loadCase then attaches the multicase
		// to the chain and refreshes the view.
		m_activeCloudMultiCase.addCasesToArrangedList(cloudCases);
		loadCase(m_activeCloudMultiCase);
	}
	
	
	public void loadCase(CCloudMultiCase cloudMultiCase) {
		
		// A null argument starts a new building multicase instead of clearing the active one.
		if (cloudMultiCase == null) {
			initNewCloudMultiCase(true);
		} else {
			m_activeCloudMultiCase = cloudMultiCase;
		}
		// Without a chain, one is created around the multicase and loaded through the chain
		// overload, which also registers it with the cloud services; the view is then refreshed
		// once from each overload.
		if (m_multiCaseChain == null) {
			loadCase(new CloudMultiCaseChain(m_activeCloudMultiCase));
		} else {
			m_multiCaseChain.addMultiCaseArrangedList(m_activeCloudMultiCase);
		}
		
		populateCloudCaseInView(true);
	}
	
	public void loadCase(CloudMultiCaseChain multiCaseChain) {

		if (multiCaseChain == null) {
			// A null chain is replaced by an empty one, so m_multiCaseChain is non-null after this
			// call.
			m_multiCaseChain = new CloudMultiCaseChain();
		} else {
			m_multiCaseChain = multiCaseChain;
			// The chain's latest multicase is adopted only when it is still being built, so a
			// finished multicase is not reopened for adding content.
			if (m_activeCloudMultiCase == null) {
				CCloudMultiCase latestCase = m_multiCaseChain.getLatestMulticase();
				if (latestCase!=null && latestCase.isBeingBuilt()) {
					m_activeCloudMultiCase = latestCase;
				}
			}
		}
		
		// The cloud services hold the same chain object, which is why tearDownCurrentExportData
		// clears it there too.
		m_CloudServices.setActiveCloudCaseChain(m_multiCaseChain);
		populateCloudCaseInView(true);
	}

	public void addToActiveCloudMultiCase(CCloudCase cloudCase) {

		// Requires an active multicase; in this file it is called only inside branches where
		// m_activeCloudMultiCase is non-null.
		m_activeCloudMultiCase.addCaseToArrangedList(cloudCase);
		populateCloudCaseInView(true);

	}



	public void loadExistingCaseChain(CloudMultiCaseChain existingCaseChain, boolean initingExportCase) {
		
		// Switches to a chain selected elsewhere; the active multicase, if any, survives the
		// switch and is moved into the new chain.
		m_multiCaseChain = existingCaseChain;
		if (m_activeCloudMultiCase != null) {
			CCloudMultiCase latestMultiCase = m_multiCaseChain.getLatestMulticase();
			// The chain's own unfinished latest multicase is removed without teardown (false), so
			// the active multicase takes its place instead of sitting beside it.
			if (latestMultiCase != null && latestMultiCase.isBeingBuilt()) {
				m_multiCaseChain.removeUnfinishedCase(false);
			}
			m_multiCaseChain.addMultiCaseArrangedList(m_activeCloudMultiCase);
		}		
		// When initingExportCase is set and nothing is active, the chain's building multicase is
		// reused, or a new one is created and appended to the chain.
		if (initingExportCase && m_activeCloudMultiCase == null) {
			CCloudMultiCase latestMultiCase = m_multiCaseChain.getLatestMulticase();
			if (latestMultiCase != null && latestMultiCase.isBeingBuilt()) {
				m_activeCloudMultiCase = latestMultiCase;
			} else {
				initNewCloudMultiCase(true);
				m_multiCaseChain.addMultiCaseArrangedList(m_activeCloudMultiCase);
			}
		}
		// Either way the active multicase is marked as being built, so isGeneratingExport reports
		// true afterwards.
		if (initingExportCase && m_activeCloudMultiCase != null) {
			m_activeCloudMultiCase.setBeingBuilt(true);
		}
		if (m_caseView != null) {
			// Uses the argument, which here is the same object as m_multiCaseChain, and opens it
			// with view mode off.
			m_caseView.populateCaseToView(existingCaseChain, false);
		}
		
	}


	private void initNewCloudMultiCase(boolean setBeingBuilt) {
		
		// Does not attach the multicase to any chain; callers add it to m_multiCaseChain
		// themselves or through loadCase.
		m_activeCloudMultiCase = new CCloudMultiCase();
		m_activeCloudMultiCase.setBeingBuilt(setBeingBuilt);
	}
	
	/**
	 * Returns true if the incoming multi-case-chain is the same as the currently loaded one.
	 * @param cloudCaseChain
	 * @return
	 */
	public boolean isSameAsCurrentCaseChain(CloudMultiCaseChain cloudCaseChain) {
		
		// Relies on CloudMultiCaseChain.equals; a null on either side gives false.
		return (m_multiCaseChain != null
				&& cloudCaseChain != null
				&& m_multiCaseChain.equals(cloudCaseChain));
	}

	/**
	 * Resets the existing case chain to allow adding images to a new case.
	 * 
	 * Unfinished cases are removed from the existing case chain before it is released.
	 */
	public void resetExistingCloudCaseChain(boolean tearDownExistingCase) {
		
		// The flag is passed to removeUnfinishedCase, and the field is then cleared so later loads
		// start without a chain.
		if (m_multiCaseChain != null) {
			m_multiCaseChain.removeUnfinishedCase(tearDownExistingCase);
			m_multiCaseChain = null;
		}
	}
	
	public void loadIncomingCase(CloudMultiCaseChain multiCaseChain) {
		
		// Replaces the chain without touching the active multicase.
		m_multiCaseChain = multiCaseChain;
		if (m_caseView != null) {
			m_caseView.createGUI(false);
			CCloudMultiCase latestMultiCase = multiCaseChain.getLatestMulticase();
			// View mode is chosen unless the latest multicase is still being built; an empty chain
			// with no latest multicase also opens in view mode.
			boolean setToViewMode = (latestMultiCase != null) ? !latestMultiCase.isBeingBuilt() : true;
			m_caseView.populateCaseToView(multiCaseChain, setToViewMode);
		}
	}

	public void reloadCurrentCase() {

		// Prefers the chain; only when none is loaded is the active multicase reloaded, which
		// wraps it in a new chain.
		if (m_multiCaseChain != null) {
			loadCase(m_multiCaseChain);
		} else if (m_activeCloudMultiCase != null) {
			loadCase(m_activeCloudMultiCase);
		} else {
			System.out.println("CloudCaseManager: no case to update");
		}
	}
	
	public void viewEmptyCaseInfo() {
		
		if (m_caseView != null) {
			
			// Switches the view to view mode, then forces a refresh that passes the chain even
			// when it is null.
			m_caseView.changeViewMode(true);
			populateCloudCaseInView(true);
		} else {
			RxLogWriter.writeLogMsg("Cloud: Populate empty case view requested but no view initialized.");
		}
	}

	public void generateCaseDatafiles() {
	}
	
	public void generateCaseZipPackage() {
	}
	
	public void checkCaseDataIntegrity() {
	}
	
	public void populateCloudCaseInView(boolean forceRefresh) {
		
		// Without forceRefresh the view is left alone while no chain is loaded; with it, the view
		// is updated even with a null chain.
		if (m_caseView!= null && (m_multiCaseChain != null || forceRefresh)) {
			m_caseView.updateCaseRelatedGUIComponents(m_multiCaseChain);
		}
	}
	

	/**
	 * Creates a package from the DecodedImage list and copies it to the defined path.
	 * 
	 * @param imgList	The list of incoming images to be exported.
	 * @param targetPath	The path where to place the resulting package
	 * @return			The path of the intermediate zip file, which is deleted after copying.
	 */
	public String createSmileDesignNonCloudPackage(LinkedList<CDecodedImage> imgList, String targetPath, boolean sendAsProcessed) {
		
		// Builds a package that is never registered with the cloud: content goes into a per-case
		// assembly folder, is zipped there, copied to targetPath, and the intermediate zip is then
		// removed.
		File targetFile = new File(targetPath);
		String targetName = targetFile.getName();
		// Strips a four-character extension from the target file name to get the case id, e.g.
		// "Case12.zip" gives "Case12"; a name of four characters or fewer is kept whole.
		String caseId = targetName.length() > 4 ? targetName.substring(0,targetName.length()-4) : targetName;
		String zipFilename = CloudTools.makeZipFileName(caseId);
		
		boolean sendAsEmailLink = false;
		
		// Setting 909 equal to 1 turns on name-only anonymization; any other value, including the
		// default 0, leaves it off.
		int anonymizeBool = RxSettings.getGN(909, 0);
		boolean anonymizeNameOnly = (anonymizeBool == 1);
		
		String caseAssemblyPath = CloudTools.getZipAssemblyFolder(caseId);
		
		File folders = new File(caseAssemblyPath + F_IMAGES);
		// Images go into the images subfolder of the per-case assembly folder, created together
		// with its parents.
		folders.mkdirs();
		
		//Create a "non-cloud" case object, i.e. this will not be sent to cloud api.
		CCloudCase caseObj = new CCloudCase(null, false, CloudServicesProxyFacade.STATUS_LABELS_MAP);
		caseObj.setCaseId(caseId);
		caseObj.setImageList(imgList);
		// The case gets the current patient but no patient UUID or create stamps, unlike cases
		// built by initNewCCloudCase.
		caseObj.setCPatient(m_curPatient);
		
		// A timestamp of 0, backward compatibility on and sending to mobile off are fixed for this
		// export; compileCaseAndSend passes the server timestamp to the same constructor.
		CloudPackageOutputHandler cloudPackageHandler = new CloudPackageOutputHandler(caseObj, m_App, m_CloudSteward2d, m_CloudSteward3d, folders.getPath(), 0L, true, false);
		
		cloudPackageHandler.compileCloudContent2DAndFiles(sendAsEmailLink, false, "Smile Design export", sendAsProcessed, false, false, anonymizeNameOnly);

		// With sendAsProcessed no case XML is written into the folder here.
		if (!sendAsProcessed) {
			cloudPackageHandler.writeCloudCaseXmlToCaseFolder(true, zipFilename);
		}
		
		// No viewer, no e-mail link and no grouped layout, so generateCloudCaseZip takes its plain
		// branch.
		String zipFilePath = generateCloudCaseZip(caseObj, false, sendAsEmailLink, null, zipFilename, caseAssemblyPath, false);
		
		File sourceFile = new File(zipFilePath);
		
		try {
			// Creates the destination folder if needed; copy and cleanup failures are only
			// printed, and the method still returns the zip path.
			File parentDir = targetFile.getParentFile();
			if (!parentDir.exists()) {
				parentDir.mkdirs();
			}
			FileTools.copyFile(sourceFile,targetFile);
			
			FileTools.deleteAllFiles(sourceFile);
			sourceFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return zipFilePath;
	}

	public void populateCaseContentsForViewing(CCloudCase caseObj) {
		
		m_cloudInputHandler.populateCaseContentsForViewing(caseObj);
	}
	
	
	/**
	 * @return true if any of the image-associated case ids matches an id of a finished multicase in the case chain
	 */
	private boolean isAnyCaseIdInCurrentCaseChain(ArrayList<String> caseIDsifImage) {
		
		boolean isInExistingCaseChain = false;
		// A missing chain or an empty id list gives false without scanning.
		if (m_multiCaseChain == null || caseIDsifImage == null || caseIDsifImage.isEmpty()) {
			return isInExistingCaseChain;
		}

		for (CCloudMultiCase multiCase : m_multiCaseChain.getOrderedMultiCaseList(false)) {
			
			// Only multicases no longer being built count, so a multicase still being assembled
			// does not mark its own images as updates.
			if (!multiCase.isBeingBuilt()) {
				List<String> caselistids = multiCase.getAllSubCaseIds();
				if (caselistids != null && !caselistids.isEmpty()) {
					for (String existingCaseIdInChain : caselistids) {
						for (String caseIdInDb : caseIDsifImage) {
							// Ids are compared ignoring case; for example the chain id "AbC"
							// matches the image id "abc".
							if (existingCaseIdInChain != null && existingCaseIdInChain.equalsIgnoreCase(caseIdInDb)) {
								isInExistingCaseChain = true;
								return isInExistingCaseChain;
							}
						}
					}
				}
			} 
		}
		return isInExistingCaseChain;
	}
	
	public CCloudCase init2DCloudPackage(LinkedList<CDecodedImage> origImgList, boolean isSmileDesignExport) {
		
		// Creates a 2D case for the current patient, splits the incoming images, and returns
		// whichever case now holds them, which can be an existing sub-case rather than the one
		// created here.
		CCloudCase caseObj = initNewCCloudCase();
		caseObj.setIs2dCase(true);
		caseObj.setSmileDesignCase(isSmileDesignExport);
		// Called after setting the 2D and smile-design flags, so the modality compared in the loop
		// below reflects them.
		caseObj.deriveModalityType();

		LinkedList<CDecodedImage> imgList = new LinkedList<CDecodedImage>();
		LinkedList<CDecodedImage> attachmentList = new LinkedList<CDecodedImage>();
		// Example: image types [1, 9, 2] give two images and one attachment; a null or empty input
		// leaves both lists empty.
		if (origImgList != null && !origImgList.isEmpty()) {
			for (CDecodedImage cdimage : origImgList) {
				//document type images go to attachments
				if (cdimage.getImageType() == 9) {
					attachmentList.add(cdimage);
				} else {
					imgList.add(cdimage);
				}
			}
		}
		
		if (m_activeCloudMultiCase != null) {
			CCloudCase priorCase = null;
			// The loop does not stop at a match, so the last qualifying sub-case in getSubCases
			// order becomes priorCase.
			for (CCloudCase subCase : m_activeCloudMultiCase.getSubCases()) {
				//check if sub-case is new (not created in a previous session) and allows addition of the image
				if (subCase.isNewCase()) {
					if (caseObj.getModalityType() == CCloudCaseBase.ModalityType.FILE_2D
							&& subCase.getModalityType() == CCloudCaseBase.ModalityType.FILE_2D
							&& !subCase.isUpdateToExistingCaseInChain()){
						priorCase = subCase;
					}
				}
			}
			RxLogWriter.writeLogMsg("Creating (new) entry in active case, prior null: " + (priorCase==null));
			// A new sub-case gets both lists, joins the multicase, and is then checked against the
			// chain so it is marked as an update if any image was sent before.
			if (priorCase == null) {
				caseObj.setImageList(imgList);
				caseObj.setAttachmentList(attachmentList);
				addToActiveCloudMultiCase(caseObj);
				defineUpdateCases(caseObj);
			} else {
				// Each incoming image is compared by image id with the sub-case's list; entries
				// whose CImage is null are dropped from that list during the scan. Example: list
				// ids [4, 7] and incoming [7, 9] add only 9.
				if (imgList != null && !imgList.isEmpty()) {
					LinkedList<CDecodedImage> imagesOnList = priorCase.getImageList();
					if (imagesOnList != null && !imagesOnList.isEmpty()) {
						for (CDecodedImage cdimage : imgList) {
							boolean isAlreadyOnList = false;
							Iterator<CDecodedImage> cdimIter =imagesOnList.iterator();
							while (cdimIter.hasNext()) {
								CDecodedImage cdimageOnList = cdimIter.next();
								if (cdimageOnList.getCImage() != null) {
									if (cdimageOnList.getImageID() == cdimage.getImageID()) {
										isAlreadyOnList = true;
									}
								} else {
									cdimIter.remove();
								}
							}
							if (!isAlreadyOnList) {
								priorCase.addToImageList(cdimage);
							} else {
								System.out.println("Image was already in 'new case', not re-adding: " + cdimage.getImageID());
							}
						}
					} else {
						// An empty or missing list is replaced by the incoming list object itself.
						priorCase.setImageList(imgList);
					}
				}
				// Attachments are merged into the attachment list by the same id comparison.
				if (attachmentList != null && !attachmentList.isEmpty()) {
					LinkedList<CDecodedImage> imagesOnList = priorCase.getAttachmentList();
					if (imagesOnList != null && !imagesOnList.isEmpty()) {
						for (CDecodedImage cdimage : attachmentList) {
							boolean isAlreadyOnList = false;
							Iterator<CDecodedImage> cdimIter =imagesOnList.iterator();
							while (cdimIter.hasNext()) {
								CDecodedImage cdimageOnList = cdimIter.next();
								if (cdimageOnList.getCImage() != null) {
									if (cdimageOnList.getImageID() == cdimage.getImageID()) {
										isAlreadyOnList = true;
									}
								} else {
									cdimIter.remove();
								}
							}
							if (!isAlreadyOnList) {
								priorCase.addBinaryOrAttachmentToList(cdimage);
							} else {
								System.out.println("Attachment was already in 'new case', not re-adding: " + cdimage.getImageID());
							}
						}
					} else {
						priorCase.setAttachmentList(attachmentList);
					}
				}
				// The merged sub-case is returned in place of the new case object, which is then
				// unused.
				populateCloudCaseInView(true);
				caseObj = priorCase;
			}
		} else {
			// Without an active multicase, loadNewCase creates one, so the update check below runs
			// after the case already belongs to it.
			caseObj.setImageList(imgList);
			caseObj.setAttachmentList(attachmentList);
			loadNewCase(caseObj);
			defineUpdateCases(caseObj);
		}
		return caseObj;
	}

	
	
	public void init3DCloudPackage(CImage cimage3D, LinkedList<CImage> surfaceModels,
			ArrayList<CSurfaceOverlay> fittedSTLs, ArrayList<CImage> fittedProfaces, boolean isSurfaceScanTab, CadCamCaseObj cadCamCaseObj) {
		
		// Builds a 3D-type case and either merges its content into a new sub-case of the same
		// modality or adds it to the active multicase. Unlike the 2D variant it returns nothing
		// and runs no update check on the new case.
		CCloudCase caseObj = initNewCCloudCase();
		caseObj.setFittedSTLs(fittedSTLs);
		caseObj.setFittedProfaces(fittedProfaces);
		caseObj.setIs2dCase(false);
		caseObj.setSurfaceScanCase(isSurfaceScanTab);
		
		// True when there is no volume but at least one surface model, for example cimage3D null
		// and two models.
		boolean onlySeparateModelsAvailable = (cimage3D == null && surfaceModels != null && !surfaceModels.isEmpty());
		
		if (isSurfaceScanTab || cadCamCaseObj != null || onlySeparateModelsAvailable) {
			
			// The CAD/CAM object is kept only for the PlanCADEasy and ModelAnalyzer types that
			// have a case image; ModelAnalyzer also sets that image as the ortho case.
			if (cadCamCaseObj != null && ((cadCamCaseObj.getType() == CadCamCaseObj.Type.PlanCADEasy || cadCamCaseObj.getType() == CadCamCaseObj.Type.ModelAnalyzer) && cadCamCaseObj.getCaseImgObj() != null)) {
				caseObj.setTransientCadCamCase(cadCamCaseObj);
				if (cadCamCaseObj.getType() == CadCamCaseObj.Type.ModelAnalyzer) {
					caseObj.setOrthoCase(cadCamCaseObj.getCaseImgObj());
				}
			}
			
			//Models already in the multicase are skipped, and only new models are added to case 
			LinkedList<CImage> surfModelsInMultiCase = new LinkedList<CImage>();
			if (m_activeCloudMultiCase != null) {
				for (CCloudCase subCase : m_activeCloudMultiCase.getSubCases()) {
					if (subCase.getSurfaceModels() != null && !subCase.getSurfaceModels().isEmpty()) {
						surfModelsInMultiCase.addAll(subCase.getSurfaceModels());
					}
				}
			}
			// Membership here uses List.contains, i.e. CImage.equals, not the image id comparison
			// used further down.
			if (surfaceModels != null) {
				for (CImage surfaceModel : surfaceModels) {
					if (!surfModelsInMultiCase.contains(surfaceModel)) {
						caseObj.addSurfaceModel(surfaceModel);
					}
				}
			}
		} else if (cimage3D != null) {
			// The volume is set only when none of the surface-model conditions above holds.
			caseObj.setImage3D(cimage3D);
		}
		// Derived after all content setters, so the modality compared below reflects what was set
		// above.
		caseObj.deriveModalityType();
		
		if (m_activeCloudMultiCase != null) {
			ArrayList<CCloudCase> priorCases = new ArrayList<CCloudCase>();
			for (CCloudCase subCase : m_activeCloudMultiCase.getSubCases()) {
				//check if sub-case is new (not created in a previous session) and allows addition of the image
				if (subCase.isNewCase() && subCase.getModalityType().equals(caseObj.getModalityType())) {
					priorCases.add(subCase);
				}
			}
			if (priorCases != null && !priorCases.isEmpty()) {
				boolean matchingCaseFound = false;
				for (CCloudCase priorCase : priorCases) {
					// FILE_3D merges when both cases hold the same volume by image id, adding
					// fitted STLs by overlay id and fitted profaces by image id; an exception is
					// logged and the case still counts as matched.
					if (caseObj.getModalityType().equals(CCloudCaseBase.ModalityType.FILE_3D)) {
						if (priorCase.getImage3D() != null && priorCase.getImage3D().getImageID() == caseObj.getImage3D().getImageID()) {
							matchingCaseFound = true;
							try {
								ArrayList<CSurfaceOverlay> fittedSMOnList = priorCase.getFittedSTLs();
								if (fittedSMOnList != null) {
									for (CSurfaceOverlay smEntry : caseObj.getFittedSTLs()) {
										boolean isAlreadyOnList = false;
										for (CSurfaceOverlay smOnList : fittedSMOnList) {
											if (smOnList.getSurfaceOverlay() != null && smEntry.getSurfaceOverlay() != null && smOnList.getSurfaceOverlay().getSurfaceOverlayID() == smEntry.getSurfaceOverlay().getSurfaceOverlayID()) {
												isAlreadyOnList = true;
											}
										}
										if (!isAlreadyOnList) {
											priorCase.addFittedSTL(smEntry);
										}
									}
								}
								ArrayList<CImage> profacesOnList = priorCase.getFittedProfaces();
								if (profacesOnList != null) {
									for (CImage smEntry : caseObj.getFittedProfaces()) {
										boolean isAlreadyOnList = false;
										for (CImage smOnList : profacesOnList) {
											if (smOnList.getImageID() == smEntry.getImageID()) {
												isAlreadyOnList = true;
											}
										}
										if (!isAlreadyOnList) {
											priorCase.addFittedProface(smEntry);
										}
									}
								}
							} catch (Exception ee) {
								RxLogWriter.writeLogMsg("Exception while updating fitted SM/profaces on exporting 3D data: " + ee.getMessage());
							}
						}
					} else if (caseObj.getModalityType().equals(CCloudCaseBase.ModalityType.CADCAM_FILE)) {
						CadCamCaseObj transientCadCamNew = caseObj.getTransientCadCamCase();
						CadCamCaseObj transientCadCamPrior = priorCase.getTransientCadCamCase();
						
						// CADCAM_FILE merges when both CAD/CAM case images have the same id,
						// adding new surface models and order form PDFs to the earlier CAD/CAM
						// object.
						if (transientCadCamPrior != null && transientCadCamNew.getCaseImgObj() != null
								&& transientCadCamPrior.getCaseImgObj() != null
								&& transientCadCamNew.getCaseImgObj().getImageID() == transientCadCamPrior.getCaseImgObj().getImageID()) {
							
							matchingCaseFound = true;
							
							//Add new models and order forms to existing one
							try {
								LinkedList<CImage> smsOnList = transientCadCamPrior.getSurfaceModels();
								if (smsOnList != null) {
									for (CImage smEntry : transientCadCamNew.getSurfaceModels()) {
										boolean isAlreadyOnList = false;
										for (CImage smOnList : smsOnList) {
											if (smOnList.getImageID() == smEntry.getImageID()) {
												isAlreadyOnList = true;
											}
										}
										if (!isAlreadyOnList) {
											transientCadCamPrior.addSurfaceModel(smEntry);
										}
									}
								}
								ArrayList<CImage> ordersOnList = transientCadCamPrior.getOrderFormPDFs();
								if (ordersOnList != null) {
									for (CImage orderEntry : transientCadCamNew.getOrderFormPDFs()) {
										boolean isAlreadyOnList = false;
										for (CImage orderOnList : ordersOnList) {
											if (orderOnList.getImageID() == orderEntry.getImageID()) {
												isAlreadyOnList = true;
											}
										}
										if (!isAlreadyOnList) {
											transientCadCamPrior.addOrderFormPDFs(orderEntry);
										}
									}
								}
							} catch (Exception ee) {
								RxLogWriter.writeLogMsg("Exception while updating surfaceModels/orderForms on exporting CAD/CAM data: " + ee.getMessage());
							}
						}
					} else if (caseObj.getModalityType().equals(CCloudCaseBase.ModalityType.SEPARATE_SM_FILE)) {
						
						// SEPARATE_SM_FILE always matches the first candidate, so all separate
						// models collect in one sub-case.
						LinkedList<CImage> surfacemodelsOnList = priorCase.getSurfaceModels();
						if (surfacemodelsOnList != null) {
							for (CImage smEntry : caseObj.getSurfaceModels()) {
								boolean isAlreadyOnList = false;
								for (CImage smOnList : surfacemodelsOnList) {
									if (smOnList.getImageID() == smEntry.getImageID()) {
										isAlreadyOnList = true;
									}
								}
								if (!isAlreadyOnList) {
									priorCase.addSurfaceModel(smEntry);
								}
							}
						}
						matchingCaseFound = true;
					}
					
					// Only the first matching sub-case is updated; other modalities set no match
					// and fall through to adding a new sub-case.
					if (matchingCaseFound) {
						populateCloudCaseInView(true);
						break;
					}
				}
				if (!matchingCaseFound) {
					addToActiveCloudMultiCase(caseObj);
				}
			} else {
				addToActiveCloudMultiCase(caseObj);
			}
		} else {
			// With no active multicase the case starts one through loadNewCase.
			loadNewCase(caseObj);
		}
	}
	
	public CCloudCase initNewCCloudCase() {
		
		// Creates an unsent case tied to the current patient, stamped with the local create date,
		// time and epoch milliseconds; m_curPatient must be set.
		CCloudCase caseObj = new CCloudCase(null, false, CloudServicesProxyFacade.STATUS_LABELS_MAP);
		
		// Last name comes first: last name L and first name F give "L F".
		String patName = m_curPatient.getLastName() + " " + m_curPatient.getFirstName();
		
		caseObj.setCPatient(m_curPatient);
		caseObj.setDecPatientName(patName);
		
		caseObj.setKonakartId(m_CloudServices.getKonakartId());
		caseObj.setCreateDate(RxTimeTools.getDateInt());
		caseObj.setCreateTime(RxTimeTools.getTimeInt());
		caseObj.setCreateTimestamp((new Date()).getTime());

		//patient cloud UUID attribute; a new one is fetched and stored if missing
		String patientCloudUUID = m_curPatient.getAttribString(127);
		// If the insert throws, the case still gets the new UUID, but the patient keeps no
		// attribute, so a later call requests another UUID.
		if (patientCloudUUID == null || patientCloudUUID.isEmpty()) {
			patientCloudUUID = m_CloudServices.getNewPatientUUID();

			try {
				PersonAttrib attrib = new PersonAttrib();
				attrib.setPersonID(m_curPatient.getPersonID());
				attrib.setAttribType(127);
				attrib.setStringValue(patientCloudUUID);
				attrib.setStatus(1);
				
				attrib = m_App.getResourceProxy().insertPersonAttrib(attrib);
				m_curPatient.addAttrib(attrib);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		// The UUID is set on every case, whether it was read from the patient or newly fetched.
		caseObj.setPatientUUID(patientCloudUUID);
		return caseObj;
	}
	
	/**
	 * Fetches a thumbnail for the image right away, if the image has no image data yet.
	 * 
	 * @param cimage	CImage object to fetch the thumbnail for.
	 * @return			The same incoming object, now having the thumbnail data set, or null on error.
	 */
	public CImage generateThumbnailCImage(CImage cimage) {
		
		try {
			// Fetches only when the image is not of type 9 and has neither pixel bytes nor a
			// transfer image; otherwise the same object comes back unchanged.
			if (cimage.getImageType() != 9 && (cimage.getArrImage() == null || cimage.getArrImage().length < 1) && cimage.getTransferImage() == null) {
				
				CImage thumbnailCImage = m_ImagingProxy.getCImage(cimage.getImageInfo(), false, true);
				
				byte[] arrImage = thumbnailCImage.getArrImage();
				TransferImage transferImage = thumbnailCImage.getTransferImage();
				
				if(arrImage != null && arrImage.length > 0) {
					// Fields of the fetched thumbnail are copied onto the incoming object, so
					// callers keep using their own reference.
					cimage.setImageArr(arrImage);
				}
				if (transferImage != null) {
					cimage.setTransferImage(transferImage);
				}
				cimage.setIsThumbnail(thumbnailCImage.isThumbnail());
			}
			return cimage;
	
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	private String generateCloudCaseId() {
		
		// Each call asks the cloud services for a new id; sendCaseParts calls it once per
		// sub-case.
		String m_sCaseId = m_CloudServices.getNewCloudCaseId();
		
		return m_sCaseId;
		
	}
	

	public void compileCaseAndSend(CCloudCase caseObj, boolean isReverseCharged, HashMap<String, String> receiverAndPubKeyMap, String receiverEmail1, boolean isBwCompatibilitySelected,
			String zipFilename, String caseAssemblyPath, String comment) {
		
		// Registers one sub-case with the cloud, builds its content, and zips and uploads it
		// unless it is a non-final part of an e-mail link package. Notes, patient name and the
		// content XML are encrypted with a case password derived from the sender's private key,
		// the zip name and the encryption method.
		boolean m_hasPtsFile = false;
		boolean m_hasSummaryXmlFile = false;
		boolean m_has3ShapeSummaryXmlFile = false;		
		try {
			// CAD/CAM attributes: 1200 with a value of 0 or more sets m_hasPtsFile, and 1102 or
			// 1105 with a positive value set the two summary flags; these count only when the
			// matching lab or 3Shape option is selected below.
			CadCamCaseObj cadcamCase = caseObj.getTransientCadCamCase();
			if (cadcamCase != null) {
				CImage cadcamCaseImg = cadcamCase.getCaseImgObj();
				if (cadcamCaseImg != null) {
					
					ImageAttrib rangeAttrib = cadcamCaseImg.getAttrib(1200);
					
					if (rangeAttrib != null) {
						int ptsRange = rangeAttrib.getIntValue();
						if (ptsRange >= 0) {
							m_hasPtsFile = true;
						}
					}
					ImageAttrib summaryRefAttrib = cadcamCaseImg.getAttrib(1102);
					
					if (summaryRefAttrib != null && summaryRefAttrib.getIntValue() > 0) {
						m_hasSummaryXmlFile = true;
					}
					summaryRefAttrib = cadcamCaseImg.getAttrib(1105);
					
					if (summaryRefAttrib != null && summaryRefAttrib.getIntValue() > 0) {
						m_has3ShapeSummaryXmlFile = true;
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}
		
		//4.1. Setting screen options to be propagated
		boolean sendAsEmailLink = m_caseView.isSendAsEmailLink();
		// The smile-design main image, viewer and DICOM options all require an e-mail link, and
		// processed PNG requires a 2D case; sendAsProcessed is true when any of PNG, the
		// smile-design main image or DICOM applies.
		boolean sendSDMainImageElinkSelected = caseObj.isSmileDesignCase() && m_caseView.isSDsendMainImageElink() && sendAsEmailLink;
		boolean includeViewerInPackage = sendAsEmailLink && m_caseView.isIncludeViewerBox();
		boolean sendInDicomFormat = sendAsEmailLink && caseObj.is2dCase() && m_caseView.isSendAsDicom();
		boolean sendInPngFormat = caseObj.is2dCase() && m_caseView.isSendAsProcessedPng();
		boolean sendAsProcessed = sendInPngFormat || sendSDMainImageElinkSelected || sendInDicomFormat;
		boolean isBwCompatibleSelected = m_caseView.isBwCompatibilitySelected();
		boolean isSendCadcamCaseSelected = caseObj.isCadcamCase() && m_caseView.isSendCadcamCase();
		boolean isSendCadcamLabFilesSelected = caseObj.isCadcamCase() && m_caseView.isSendOnlyCadcamLabFiles();
		boolean isSendCadcam3ShapeFilesSelected = caseObj.isCadcamCase() && m_caseView.isSendOnlyCadcam3ShapeFiles();
		
		boolean includePtsFile = m_hasPtsFile && isSendCadcamLabFilesSelected;
		boolean includeSummaryFile = m_hasSummaryXmlFile && isSendCadcamLabFilesSelected;
		boolean include3ShapeSummaryFile = m_has3ShapeSummaryXmlFile && isSendCadcam3ShapeFilesSelected;
		boolean isSendToMobile = m_caseView.isSendToMRomexis();
		
		int anonymizeBool = RxSettings.getGN(909, 0);
		boolean anonymizeNameOnly = (anonymizeBool == 1);
		
		//Checking options, and overriding those if needed for some special cases
		if (sendAsEmailLink && caseObj.isSmileDesignCase() && !sendSDMainImageElinkSelected) {
			sendInDicomFormat = false;
			sendInPngFormat = false;
			sendAsProcessed = false;
		}

		//-----------------------------
		String pubKeyReceiver = receiverAndPubKeyMap.get(receiverEmail1);
		String privateKey = m_App.getCurrentUser().getCPerson().getPrivateKey();
	
		//---------
		File imagesFolder = new File(caseAssemblyPath + F_IMAGES);
		// mkdirs returns false when the folder already exists, as it does for later parts that
		// share the first part's e-mail link folder; this is only logged.
		if (!imagesFolder.mkdirs()) {
			RxLogWriter.writeLogMsg("Cloud case assembly folder was existing (attempt to create dir unsuccessful): " + imagesFolder.getAbsolutePath());
		}
		//---------
		caseObj.setFileName(zipFilename);
		caseObj.setSenderEmail(m_App.getCurrentUser().getCPerson().getCloudUserName());
		// File status -1 and internal status 21 are set before registration; processCloudUpload
		// later moves the internal status on to 22.
		caseObj.setFileStatus(-1);
		caseObj.setInternalStatus(21);
		caseObj.setShowOnList(true);
		caseObj.setBwCompatible(isBwCompatibilitySelected);
		//---------
		CloudCaseParams encParams = m_CloudServices.getCloudCaseParams(receiverEmail1);

		// The last two flags are mutually exclusive (e-mail link with viewer, or without it), and
		// both are false for a cloud send.
		int fileType = CloudTools.createFileType(caseObj.is2dCase(), (sendAsEmailLink && includeViewerInPackage), (sendAsEmailLink && !includeViewerInPackage));
		//---------


		String casePwd = CloudTools.createUniqueCasePassword(privateKey, zipFilename, encParams.getEncryptionMethod());
		//---------
		RxLogWriter.writeLogMsg("Cloud: Creating case "  + zipFilename + " for receiver " + receiverEmail1);
		String casePwdToCloudDb = "";
		// E-mail link receivers get no encrypted password on the cloud, so an empty string is
		// sent.
		if (!sendAsEmailLink) {
			//Encrypt case password with public key of the receiver
			casePwdToCloudDb = CloudTools.encryptPassword(casePwd, pubKeyReceiver);
		}
		//Encrypt notes if any
		String commentC = "";
		// Notes of 0 to 2 characters are not encrypted and an empty description is sent;
		// sendCaseParts pads 1 or 2 character notes with two spaces, so "OK" becomes "OK  " and
		// passes this check.
		if (comment.length()>2) {
			commentC = CloudTools.encryptString(comment, casePwd, encParams);
		}
		//Encrypt patient name for sending/metadata purposes
		String patientName = caseObj.getDecPatientName();
		// The external ID replaces the name both in the encrypted name and in every name field of
		// a copied Person put on the case; second and third names are replaced only when
		// non-empty.
		if (anonymizeNameOnly) {
			patientName = m_curPatient.getExternalID();
			Person patientAnonymized = new Person(caseObj.getPatient());
			patientAnonymized.setFirstName(patientName);
			patientAnonymized.setMaidenName(patientName);
			patientAnonymized.setLastName(patientName);
			if (patientAnonymized.getSecondName() != null && !patientAnonymized.getSecondName().isEmpty()) {
				patientAnonymized.setSecondName(patientName);
			}
			if (patientAnonymized.getThirdName() != null && !patientAnonymized.getThirdName().isEmpty()) {
				patientAnonymized.setThirdName(patientName);
			}
			caseObj.setPatient(patientAnonymized);
		}
		String nameC = CloudTools.encryptString(patientName, casePwd, encParams);
		//---------
		int nRet = 0;
		CloudResponseCarrier response = m_CloudServices.createCase(zipFilename, receiverEmail1, fileType, caseObj.getCaseId(),
				encParams, casePwdToCloudDb, nameC, commentC, isReverseCharged, caseObj.isSmileDesignCase(), sendAsProcessed, caseObj.getPriorCaseId(), caseObj.isMasterCase(), 
				caseObj.getPatientUUID(), caseObj.isCadcamCase(), isBwCompatibleSelected, anonymizeNameOnly);
		// A null response leaves nRet at 0, which takes the failure branch and builds nothing.
		if (response!=null) {
			nRet=response.getHttpStatusCode();
		}
		//---------
		if(nRet==200){
			System.out.println("Case created");
			// Each receiver other than the first, compared ignoring case, is added with the same
			// password encrypted under its own public key.
			if (receiverAndPubKeyMap.size() > 1) {
				System.out.println("Additional receivers " + (receiverAndPubKeyMap.size() - 1));
				for (String additionalReceiverEmail : receiverAndPubKeyMap.keySet()) {
					if (additionalReceiverEmail != null && receiverEmail1 != null && !additionalReceiverEmail.equalsIgnoreCase(receiverEmail1))  {
						
						casePwdToCloudDb = "";
						if (!sendAsEmailLink) {
							String pubKeyAdditionalReceiver = receiverAndPubKeyMap.get(additionalReceiverEmail);
							casePwdToCloudDb = CloudTools.encryptPassword(casePwd, pubKeyAdditionalReceiver);
						}
						m_CloudServices.addReceiverData(zipFilename, additionalReceiverEmail, encParams, casePwdToCloudDb);
					}
				}
			}
			//---------
			String caseTimestampStr =HttpClientTools.getHeader(response.getHttpHeaders(), "Case_Timestamp");

			Long caseTimestamp = 0L;
			if (caseTimestampStr != null && !caseTimestampStr.isEmpty()) {
				try {
					caseTimestamp = Long.parseLong(caseTimestampStr);
				} catch (Exception e) {
					RxLogWriter.writeLogMsg("Failed to parse timestamp for new case: " + e.getMessage());
				}
			}
			caseObj.setReceiverEmail(receiverEmail1);
			caseObj.setFileType(fileType);
			caseObj.setCaseParams(encParams);
			caseObj.setTrasientCasePwd(casePwd);

			caseObj.setCreateTimestamp(caseTimestamp);

			caseObj.setCaseDescription(commentC);
			caseObj.setDecDescription(comment);
			caseObj.setPatientName(nameC);
			
			Calendar createTimeCalendar = Calendar.getInstance();
			createTimeCalendar.setTimeInMillis(caseTimestamp);
			int cDate = RxTimeTools.getDateInt(createTimeCalendar);
			int cTime = RxTimeTools.getTimeInt(createTimeCalendar);
			caseObj.setCreateDate(cDate);
			caseObj.setCreateTime(cTime);
			caseObj.setTimezoneId(createTimeCalendar.getTimeZone().getID());
			caseObj.setUpdTimestamp(caseTimestamp);
			// Both calls use the sender's private key; the case joins the cloud case list only if
			// decrypting and parsing do not throw.
			caseObj.resetValues(null, privateKey);
			
			try {
				caseObj.decryptAndParseViewValues(privateKey);	
				m_CloudServices.addToCloudCasesList(caseObj);
			} catch(Exception e) {
				e.printStackTrace(System.out);
			}
			caseObj.setDataType(1);
			
			//5 Create content
			String XMLFilePath = "";
			// 2D cases write the XML unless the smile-design main-image e-mail link is chosen,
			// which leaves XMLFilePath empty.
			if (caseObj.is2dCase()) {
				CloudPackageOutputHandler cloudPackageHandler = new CloudPackageOutputHandler(caseObj, m_App, m_CloudSteward2d, m_CloudSteward3d, imagesFolder.getPath(), caseTimestamp, isBwCompatibilitySelected, isSendToMobile);
				cloudPackageHandler.compileCloudContent2DAndFiles(sendAsEmailLink, includeViewerInPackage, comment, sendAsProcessed, sendSDMainImageElinkSelected, sendInDicomFormat, anonymizeNameOnly);

				if (!sendSDMainImageElinkSelected) {
					
					XMLFilePath = cloudPackageHandler.writeCloudCaseXmlToCaseFolder(true, zipFilename);
				}
			} else {
				CloudPackageOutputHandler cloudPackageHandler = new CloudPackageOutputHandler(caseObj, m_App, m_CloudSteward2d, m_CloudSteward3d, imagesFolder.getPath(), caseTimestamp, isBwCompatibilitySelected, isSendToMobile);
				
				// The third argument is true for surface-scan or CAD/CAM cases except
				// ModelAnalyzer ones; referenced 2D content and files are then added and the XML
				// is always written.
				cloudPackageHandler.compileCloudContent3D(caseObj, sendAsEmailLink, (caseObj.isModelAnalyzerCase()?false:(caseObj.isSurfaceScanCase() || caseObj.isCadcamCase())), comment, isSendCadcamCaseSelected, 
						isSendCadcamLabFilesSelected, isSendCadcam3ShapeFilesSelected, caseObj.isUpdateToExistingCaseInChain(), anonymizeNameOnly);
				//Adding here referenced 2d cases, if any
				cloudPackageHandler.compileCloudContent2DAndFiles(sendAsEmailLink, includeViewerInPackage, comment, false, 
						isSendCadcamCaseSelected, includeSummaryFile, include3ShapeSummaryFile, includePtsFile, false, sendInDicomFormat, false, anonymizeNameOnly);
				XMLFilePath = cloudPackageHandler.writeCloudCaseXmlToCaseFolder(false, zipFilename);
				
			}
			
			//-----------------
			String XMLFilePathCrypted = XMLFilePath + ".crypt";

			// The encrypted copy sits next to the XML with a .crypt suffix and is uploaded only
			// when encryption reports success; a non-200 upload result is not reported.
			boolean cryptedOk = CloudTools.encryptFile(XMLFilePath, XMLFilePathCrypted, casePwd, encParams);
			
			if (cryptedOk) {
				nRet = m_CloudServices.setXMLFile(zipFilename, XMLFilePathCrypted);
				if (nRet == 200) System.out.println("XML added ok");
			}
			//-----------------
			if (sendAsEmailLink) {
				File xmlFile = new File(XMLFilePath);
				File targetXmlFile = new File(imagesFolder.getPath() + FileTools.getFileSeparator() + xmlFile.getName());
				if (xmlFile == null || !xmlFile.exists() || !xmlFile.isFile()) {
					System.out.println("Case content xml DID NOT exist. Not added in package");
				} else {
					try {
						FileTools.copyFile(xmlFile, targetXmlFile);
					} catch (Exception e) {
						RxLogWriter.writeLogMsg("Exception, Failed to move generated XML in target path: " + e.getMessage());
					}
				}
			}

			//---------
			
			if (!sendAsEmailLink || caseObj.isLastCasePart()) {
				processCloudUpload(caseObj, zipFilename, (sendAsEmailLink && includeViewerInPackage), (sendAsEmailLink && !includeViewerInPackage), caseAssemblyPath);
			}
			
		} else {
			RxLogWriter.writeLogMsg("Cloud: Case creation failed. Error "  + nRet);
			System.out.println("Case creation FAILED: " + Integer.toString(nRet));
			m_caseView.showCaseExportFailed(nRet);
		}
	}
	
	
	public boolean checkAndWarnForConflictedOptions() {
		boolean continueSending = true;
		
		boolean isViewerIncluded = m_caseView.isIncludeViewerBox();
		if (isViewerIncluded) {
		}
		
		return continueSending;
	}

	
	public static boolean checkExtraAuthentication(IRxApplication app, CUser user) {
		
		boolean loginOk = true;
		
		//general setting: login is required when sending case
		int reqLogin = RxSettings.getGN(906, 0);
		// When setting 906 is positive, the login is compared with the active credentials until
		// they match (true) or the user aborts (false), with an error message after each mismatch;
		// otherwise true is returned without a prompt.
		if (reqLogin>0) {
			
			loginOk = false;
			int retVal = 1;
			CloudLoginDlg cloudLoginDlg = new CloudLoginDlg(app, user, ResBase.L_CLOUD_LOGIN, true, true);
			//0 = login matches, 1 = no match, 2 = aborted
			do {
				cloudLoginDlg.compareLoginToActiveCredentials();
				retVal = cloudLoginDlg.getComparisonResult();
				if (retVal == 0) {
					loginOk = true;
				} else if (retVal == 1) {
					JOptionPane.showMessageDialog(app.getMainFrame(), ResBase.L_CLOUD_CREDS_DONT_MATCH, ResBase.L_CLOUD_LOGIN, JOptionPane.ERROR_MESSAGE);
				}
			} while (!loginOk && retVal != 2);
	
			return loginOk;
		}
		
		return loginOk;
	}
	
	public void onSendReverseCharged() {
		
		// Every receiver's account must exist, stay within its space quota and have order status 1
		// before anything is sent; the first failing receiver stops the whole send.
		String[] receiverEmails = m_caseView.getReceiverEmails(true);
		
		if (receiverEmails != null && receiverEmails.length > 0) {
			for (String receiverEmail : receiverEmails) {
				
				CloudAccountInfo receiverAccInfo = null;	
				try {
					// The wait cursor is restored in finally, even if the account lookup throws.
					m_caseView.setCursorOverView(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					receiverAccInfo = m_CloudServices.getCloudAccountInformation(receiverEmail);
				} finally {
					m_caseView.setCursorOverView(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}

				//order status 1 = active, 0 = inactive
				if (receiverAccInfo == null
						|| receiverAccInfo.getUsedSpaceBytes() > receiverAccInfo.getMaxSpaceBytes()
						|| receiverAccInfo.getOrderStatus() != 1) {
					// Only inactive and over-quota receivers get a message; a null account or
					// another status is just logged.
					if (receiverAccInfo != null && receiverAccInfo.getOrderStatus() == 0) {
						m_caseView.showReceiverInactive(receiverEmail);
					} else if (receiverAccInfo != null && receiverAccInfo.getUsedSpaceBytes() > receiverAccInfo.getMaxSpaceBytes()) {
						m_caseView.showReceiverQuotaExceeded(receiverEmail);
					}
					RxLogWriter.writeLogMsg("Receiver order status NOT ok: " + receiverEmail);
					return;
				}
				RxLogWriter.writeLogMsg("Receiver order status ok, allow sending cloud case: " + receiverEmail);
			}
			
			sendCaseParts(receiverEmails, true);
		} 
	}
	
	
	public void onSendNormal(boolean isReverseCharged) {
		
		// Export permission and option conflicts are checked before any account lookup.
		boolean allowedExport = checkUserPermissionToExportImages();
		if (!allowedExport) {
			return;
		}
		//4.0. Checking condition if send can proceed
		boolean continueOperation = checkAndWarnForConflictedOptions();
		if (!continueOperation) {
			return;
		}		
		if (isReverseCharged) {
			onSendReverseCharged();
		} else {
			String[] receiverEmails = m_caseView.getReceiverEmails(true);
			if (receiverEmails !=null && receiverEmails.length > 0) {
				//4.2. Checking if cloud service limits/orders are ok
				CloudAccountInfo senderAccInfo = null;
				try {
					m_caseView.setCursorOverView(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					// A null e-mail looks up the sender's own account, which must be within quota
					// and have order status 1.
					senderAccInfo = m_CloudServices.getCloudAccountInformation(null);
				} finally {
					m_caseView.setCursorOverView(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
				
				//order status 1 = active, 0 = inactive
				if (senderAccInfo == null || senderAccInfo.getUsedSpaceBytes() > senderAccInfo.getMaxSpaceBytes() || senderAccInfo.getOrderStatus() != 1) {
					// Inactive orders and exceeded quotas show a message; any other failure,
					// including a null account, ends silently without sending.
					if (senderAccInfo != null && senderAccInfo.getOrderStatus() == 0) {
						m_caseView.showOrderNotValid();
					} else if (senderAccInfo != null && senderAccInfo.getUsedSpaceBytes() > senderAccInfo.getMaxSpaceBytes()) {
						m_caseView.showQuotaExceeded();
					}
		
				} else {
					RxLogWriter.writeLogMsg("Sender order status ok, allow sending cloud case.");
					sendCaseParts(receiverEmails, false);
				}
			} else {
				RxLogWriter.writeLogMsg("Receiver emails not determined, cannot continue export...");
			}
		}
	}
	
	
	private void sendCaseParts(String[] receiverEmails, boolean isReverseCharged) {
		
		// Prunes the active multicase, fetches every receiver's public key, marks update cases,
		// then compiles and sends each sub-case on a new thread, and afterwards closes the view,
		// tears down export state, re-parses the case list and selects the new chain.
		if (receiverEmails ==null || receiverEmails.length==0) return;
		
		// Redundant models and empty sub-cases are removed before the ordered list is taken, so
		// they are not sent.
		removeRedundantSurfaceModels();
		removeRedundantEmptySubCases();

		//4. Grab cases from the active multicase (all parts are sent at once)
		ArrayList<CCloudCase> caseObjs = m_activeCloudMultiCase.getOrderedCaseList(false);
		
		// Its case id is set in the first loop iteration, before any later part reads it for the
		// shared e-mail link zip name.
		CCloudCase firstCase = !caseObjs.isEmpty() ? caseObjs.get(0) : null;
		
		
		//4.1. Setting screen options to be propagated
		boolean sendAsEmailLink = m_caseView.isSendAsEmailLink();
		//--- Retrieve public key of receiver, used for encrypting the case password
		String receiverEmail1 = ((receiverEmails!=null && receiverEmails.length>0) ? receiverEmails[0] : null);
		HashMap<String, String> receiverAndPubKeyMap = new HashMap<String, String>();
		boolean receiverAccountIssue = false;
		boolean isBwCompatibilitySelected = m_caseView.isBwCompatibilitySelected();
		try {
			m_caseView.setCursorOverView(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			for (String receiverEmail : receiverEmails) {
				String pubKeyReceiver = m_CloudServices.getUsersPublicKey(receiverEmail);
				receiverAndPubKeyMap.put(receiverEmail, pubKeyReceiver);
				// Every receiver is checked and each missing key shown before returning, so one
				// pass reports all receivers without a key; e-mail links proceed without keys.
				if (!sendAsEmailLink && ((pubKeyReceiver == null || pubKeyReceiver.isEmpty()))) {//->otherwise cannot continue
					RxLogWriter.writeLogMsg("Public key of receiver is missing. Receiver has not created it?");
					m_caseView.showCloudAccountMissing(receiverEmail);
					receiverAccountIssue = true;
				}
			}
			if (receiverAccountIssue) {
				RxLogWriter.writeLogMsg("Receiver has issue with Cloud Account or Order -> Cannot proceed send process");
				return;
			}
			// With moving on, new 2D images of update cases go to a separate sub-case that is
			// appended to caseObjs, so it is sent in this same run.
			defineUpdateCases(caseObjs, true);
		} finally {
			m_caseView.setCursorOverView(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		
		//Compiling and sending is done in a separate thread
		Thread cloudCaseSendingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					
					//4.1.b Disable relevant fields in UI to inform the operator that sending is in progress
					m_caseView.setCursorOverView(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					// The view stays disabled until it is closed in the finally block.
					m_caseView.disableButtonsAndFields();
					
					String zipFilename = null;
					String caseAssemblyPath = null;
					
					if (caseObjs!=null && !caseObjs.isEmpty()) {
						
						// The last part is flagged before the loop so that compileCaseAndSend
						// knows when to upload an e-mail link package.
						caseObjs.get(caseObjs.size()-1).setLastCasePart(true);

						String priorCaseId = "";
						
						//If previous entries exist under this cloud case, fetch the latest one to create an unbroken thread
						String previousExistingCaseId = null;
						if (m_multiCaseChain != null) {
							CCloudCase previousExistingCase = m_multiCaseChain.getLatestExistingSubCase();
							if (previousExistingCase != null) {
								previousExistingCaseId = previousExistingCase.getCaseId();
							}
						}
						//Get notes
						String comment = m_caseView.getNotesAreaText();
						// Notes of 1 or 2 characters are padded to pass the length check in
						// compileCaseAndSend; empty notes stay empty.
						if (comment.length()>0 && comment.length()<3) {
							comment += "  ";
						}
						int i = 0;
						// Example with parts A, B and C and an existing chain case X: A becomes
						// master with prior X, B gets prior A, and C gets prior B.
						for (CCloudCase caseObj : caseObjs) {
							System.out.println("Sending case part " + (i + 1) + " out of " + m_activeCloudMultiCase.getSubCases().size() + " is 2D: " + caseObj.is2dCase());
							caseObj.setCaseId(generateCloudCaseId());
							if (i == 0) {
								caseObj.setMasterCase(true);
								if (previousExistingCaseId != null) {
									caseObj.setPriorCaseId(previousExistingCaseId);
								}
							} else {
								caseObj.setPriorCaseId(priorCaseId);
							}
							
							priorCaseId = caseObj.getCaseId();
							
							zipFilename = CloudTools.makeZipFileName(caseObj.getCaseId());
							caseAssemblyPath = CloudTools.getZipAssemblyFolder(caseObj.getCaseId());
							
							if (sendAsEmailLink) {
								//only first case has unique zipfile used for multiple cases in package
								zipFilename = CloudTools.makeZipFileName(firstCase.getCaseId());
								caseAssemblyPath =CloudTools.getZipAssemblyFolder(firstCase.getCaseId());
							}
							
							compileCaseAndSend(caseObj, isReverseCharged, receiverAndPubKeyMap, receiverEmail1, isBwCompatibilitySelected, zipFilename, caseAssemblyPath, comment);
							i++;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// An exception stops the remaining parts; -11 is passed to the view's error
					// display.
					m_caseView.showCloudError(-11);
				} finally {
					
					m_caseView.setCursorOverView(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					// The progress panel is filled from the multicase before the teardown below
					// drops it.
					m_caseView.populateSendingProgPanel(m_activeCloudMultiCase);
					
					CloudMultiCaseChain currentCase = null;
					
					// Read before tearDownCurrentExportData clears the chain; with no chain or
					// sub-case the id is "NA".
					String newCaseId = m_multiCaseChain != null && m_multiCaseChain.getOldestSubCase() != null ? m_multiCaseChain.getOldestSubCase().getCaseId() : "NA";
					
					if (m_caseView!=null) {
						m_caseView.close(null);
					}
					
					if (m_activeCloudMultiCase != null) {
						System.out.println("Tearing down case content data...");
						// Image data of the sent multicase is released before the teardown drops
						// the reference.
						m_activeCloudMultiCase.tearDownImageData();
					}
					// The teardown runs whether sending succeeded or failed.
					tearDownCurrentExportData();
					m_CloudServices.parseCloudCases();
					
					// Polls the cloud services up to 10 times, 500 ms apart (about 5 seconds), for
					// the chain of newCaseId, and queues and selects it in the management panel on
					// the first non-null result.
					if (m_cloudManagementPanel != null) {
						int attempt = 0;
						do {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (currentCase == null) {
								currentCase = m_CloudServices.getCloudCaseChain(newCaseId);
							} else {
								CCloudMultiCase latestMultiCase = currentCase.getLatestMulticase();
								if (latestMultiCase != null && latestMultiCase.isBeingBuilt()) {
									currentCase = null;
								}
							}
							if (currentCase!=null) {
								m_cloudManagementPanel.addCaseViewThreadToQueue(currentCase, -1);
								m_cloudManagementPanel.setCaseRowSelected(currentCase);
							}
						} while (++attempt < 10 && currentCase == null);
					}
				}
			}
		});
		// The caller returns at once; compiling, sending and cleanup all happen on this thread.
		cloudCaseSendingThread.start();
	}
	
	/**
	 * Marks whether the case updates data already existing in the current case chain.
	 */
	private void defineUpdateCases(CCloudCase caseObj) {
		
		// Runs the update check for one case without moving images.
		ArrayList<CCloudCase> caseObjs = new ArrayList<CCloudCase>();
		caseObjs.add(caseObj);
		defineUpdateCases(caseObjs, false);
	}
	
	/**
	 * Marks for each case whether it updates data already existing in the current case chain.
	 * Optionally moves new 2D images of such update cases to a separate new case.
	 */
	private void defineUpdateCases(ArrayList<CCloudCase> caseObjs, boolean moveNewImagesToSeparateCloudCase) {
		
		// Collects, across all cases, the new images taken out of update cases.
		LinkedList<CDecodedImage> newImgListFull = new LinkedList<CDecodedImage>();
		
		
		for (CCloudCase caseObj : caseObjs) {

			LinkedList<CDecodedImage> newImgListSub = new LinkedList<CDecodedImage>();

			boolean isUpdateToExistingCase = false;

			// A volume already sent in a finished multicase of the chain makes the whole case an
			// update.
			CImage cimage3D = caseObj.getImage3D();
			if (cimage3D != null) {
				ArrayList<String> allPreviousCloudCaseIDs = getAllPreviousCloudIDsForImage(cimage3D);
				boolean isUpdateToExistingDataInCaseChain = isAnyCaseIdInCurrentCaseChain(allPreviousCloudCaseIDs);
				if (isUpdateToExistingDataInCaseChain) {
					isUpdateToExistingCase = true;
				} 
			}
						
			LinkedList<CDecodedImage> imgList = caseObj.getImageList();
			//List can be null (or empty) if export contains only a 3D image
			if (imgList != null && !imgList.isEmpty()) {
				
				// Each image with an earlier case id in the chain marks the case as an update, and
				// the others are kept as new; for example images P (sent before) and Q (never
				// sent) give an update case with Q as new.
				for (CDecodedImage cdim : imgList) {
					ArrayList<String> allPreviousCloudCaseIDs = getAllPreviousCloudIDsForImage(cdim.getCImage());
					boolean isUpdateToExistingDataInCaseChain = isAnyCaseIdInCurrentCaseChain(allPreviousCloudCaseIDs);
					if (isUpdateToExistingDataInCaseChain) {
						isUpdateToExistingCase = true;
					} else {
						newImgListSub.add(cdim);
					}
				}
			}
			// With moving on, new images are taken out of update cases, so in the example Q leaves
			// the list and P stays; a case with no earlier images keeps all of them.
			if (moveNewImagesToSeparateCloudCase && isUpdateToExistingCase && !newImgListSub.isEmpty()) {
				newImgListFull.addAll(newImgListSub);
				Iterator<CDecodedImage> imIter = imgList.iterator();
				while (imIter.hasNext()) {
					CDecodedImage cdim = imIter.next();
					if (newImgListSub.contains(cdim)) {
						imIter.remove();
					}
				}
			}
			
			caseObj.setUpdateToExistingCaseInChain(isUpdateToExistingCase);
		}
		
		// The moved images go through init2DCloudPackage, which may merge them into an existing
		// new FILE_2D non-update sub-case instead of creating one; contains keeps that sub-case
		// from being listed twice.
		if (moveNewImagesToSeparateCloudCase && newImgListFull != null && !newImgListFull.isEmpty()) {
			RxLogWriter.writeLogMsg("Moving " + newImgListFull.size() + " NEW 2D images to a new case Obj...");
			CCloudCase newSubCase = init2DCloudPackage(newImgListFull, false);
			if (!caseObjs.contains(newSubCase)) {
				caseObjs.add(newSubCase);
			}
		}
	}			
	
	/**
	 * Goes through all cases in the multicase and removes surface models that are enabled PROFACE overlays
	 * of a case's 3D image, or that are already included in a CAD/CAM case.
	 */
	public void removeRedundantSurfaceModels() {
		
		// Overlay type 1 is treated as proface here, and only overlays with enabled equal to 1
		// count.
		final int OVERLAY_TYPE_PROFACE = 1;

		if (m_activeCloudMultiCase != null) {
			try {
				ArrayList<CCloudCase> subCases = m_activeCloudMultiCase.getOrderedCaseList(false);

				ArrayList<Integer> profaceIDs = new ArrayList<Integer>();
				ArrayList<Integer> modelIDs = new ArrayList<Integer>();

				// First pass gathers proface image ids from each sub-case's 3D image, the second
				// gathers CAD/CAM model ids, and the third drops matching surface models; for
				// example a proface on image 12 and CAD/CAM model 30 remove models 12 and 30 but
				// keep 31.
				for (CCloudCase cCase : subCases) {
					if (cCase != null && cCase.getImage3D() != null){
						int image3dId = cCase.getImage3D().getImageID();
						LinkedList<Overlay> overlays = m_ImagingProxy.getOverlays(image3dId);
						if (overlays != null) {
							for (Overlay o : overlays) {
								if (o.getType() == OVERLAY_TYPE_PROFACE && o.getEnabled()==1) {
									profaceIDs.add(o.getPfImageID());
								}
							}
						}
					}
				}
				for (CCloudCase cCase : subCases) {
					CadCamCaseObj cadcamCaseObj = cCase.getTransientCadCamCase();
					if (cadcamCaseObj != null ) {
						LinkedList<CImage> cadcamModels = cadcamCaseObj.getSurfaceModels();
						if (cadcamModels != null && !cadcamModels.isEmpty()) {
							for (CImage cadcamModel : cadcamModels) {
								modelIDs.add(cadcamModel.getImageID());
							}
						}
					}
				}
				for (CCloudCase cCase : subCases) {

					if (cCase.getSurfaceModels()!=null && !cCase.getSurfaceModels().isEmpty()) {
						Iterator<CImage> surfModelIterator = cCase.getSurfaceModels().iterator();
						while (surfModelIterator.hasNext()) {
							CImage surfModelCim= surfModelIterator.next();
							int surfModelImageId = surfModelCim.getImageID();
							if (profaceIDs.contains(surfModelImageId)) {
								System.out.println("Removing redundant Proface from Multi Case, pro image id:" + surfModelCim.getImageID());
								surfModelIterator.remove();
							} else if (modelIDs.contains(surfModelImageId)) {
								System.out.println("Removing redundant Dental Model from Multi Case, pro image id:" + surfModelCim.getImageID());
								surfModelIterator.remove();
							}
						}
					}
				}
			} catch (Exception e) {
				// An exception ends pruning midway; it is only logged, and the caller goes on
				// sending.
				RxLogWriter.writeLogMsg("Error (removeRedundantSurfaceModels): " + e.getMessage());
			}
		} else {
			RxLogWriter.writeLogMsg("removeRedundantSurfaceModels: no active multicase");
		}
	}
	
	
	/**
	 * Goes through and removes redundant sub-cases from the multicase. This function removes
	 * sub cases, which do not have images or references, if sub cases with images exist.
	 * 
	 */
	public void removeRedundantEmptySubCases() {
		
		if (m_activeCloudMultiCase != null) {
			// Example: [empty, 2D with images, empty] keeps only the 2D sub-case, while [empty,
			// empty] keeps the first; the result replaces the multicase's cases through
			// resetCasesToMapAndLUT.
			ArrayList<CCloudCase> subCases = m_activeCloudMultiCase.getOrderedCaseList(false);
			
			ArrayList<CCloudCase> subCasesFinal = new ArrayList<CCloudCase>();
			
			if (subCases != null) {
				boolean multiCaseHasImages = false;
				for (CCloudCase subCase : subCases) {
					multiCaseHasImages = multiCaseHasImages || subCase.hasDataOrReferences();
				}
				if (multiCaseHasImages) {
					for (CCloudCase subCase : subCases) {
						boolean hasImages = subCase.hasDataOrReferences();
						if (hasImages) {
							subCasesFinal.add(subCase);
						}
					}
				} else if (subCases.size()>0){
					subCasesFinal.add(subCases.get(0));
				}
				m_activeCloudMultiCase.resetCasesToMapAndLUT(subCasesFinal);
			}
		} else {
			RxLogWriter.writeLogMsg("removeRedundantEmptySubCases: no active multicase");
		}
	}
	
	
	/**
	 * Checks in Steward-class if the user has permission to export case (based on DICOM images).
	 * 
	 * Based on setting might prompt the user for login.
	 */
	public boolean checkUserPermissionToExportImages() {
		
		// No current user denies export, while permission 73 on the current user allows it
		// directly.
		CUser currentUser = m_App.getCurrentUser();
		if (currentUser == null) {
			return false;
		}
		CUser approvedUser = null;
		         	
		// Without permission 73, the 2D steward (or the 3D one when there is no 2D steward) asks
		// for an approving user, who also needs permission 73; setting 7 equal to 1 asks without a
		// password.
		if(!currentUser.hasPermission(73)) {
			boolean pwdRequired = true;
			if (RxSettings.getGN(7, -1) == 1) {
				pwdRequired = false;
			}
			CUser cuser = null;
			if (m_CloudSteward2d != null) {
				cuser = m_CloudSteward2d.getCUserApprovalForExport(pwdRequired);
			} else if (m_CloudSteward3d != null) {
				cuser = m_CloudSteward3d.getCUserApprovalForExport(pwdRequired);	
			}
			if (cuser != null && cuser.hasPermission(73)) {
				approvedUser = cuser;
			} else {
				// With no steward there is no approver, so the request ends in this denial.
				m_caseView.showNoApprovalToExport();
				return false;
			}
		} else {
			approvedUser = currentUser;
		}
		return true;
	}
	
	
	/**
	 * Creates the export file and initiates the export in a separate thread.
	 * 
	 * After the package is created (or creation fails) the assembly folder is removed from local storage.
	 * 
	 * @param caseObj
	 * @param zipFilename
	 * @param includeViewer
	 * @param sendAsEmailLink
	 * @param caseAssemblyPath
	 */
	synchronized void processCloudUpload(CCloudCase caseObj, String zipFilename, boolean includeViewer, boolean sendAsEmailLink, String caseAssemblyPath) {

		// Builds the zip synchronously and then uploads it on its own thread; synchronized keeps
		// two calls on one manager from building zips at the same time.
		File assemblyDir = new File(caseAssemblyPath);
		// Resolved from the same case id that generateCloudCaseZip uses for its viewer folder, so
		// the cleanup hits that folder.
		File viewerAssemblyDir = includeViewer ? new File(CloudTools.getViewerZipAssemblyFolder(caseObj.getCaseId())) : null;
		try {
			CImage image3d = caseObj.getImage3D();
			ImageAttrib surgeryTypeAttrib = image3d != null ? image3d.getAttrib(1802) : null; 
			// Grouped content covers CBoneSegment volumes, volumes carrying attribute 1802 and the
			// ORTHO_CASE modality, and selects the renamed-folder branch of generateCloudCaseZip.
			boolean isGroupedCaseContent = (image3d instanceof CBoneSegment) || surgeryTypeAttrib!=null;
			if (caseObj.getModalityType() == CCloudCaseBase.ModalityType.ORTHO_CASE) {
				isGroupedCaseContent = true;
			}
			String zipFilePath = generateCloudCaseZip(caseObj, includeViewer, sendAsEmailLink, viewerAssemblyDir, zipFilename, caseAssemblyPath, isGroupedCaseContent);
			
			RxLogWriter.writeLogMsg("Cloud: Exporting file: " + zipFilePath);

			File sendFile = new File(zipFilePath);
			// Progress 5 and internal status 22 are set before the upload thread starts; the
			// thread then sets progress 100 and status 23 on HTTP 200, or shows the error and sets
			// status 35.
			caseObj.setPackageSizeBytes(sendFile.length());
			caseObj.setNonCloudProgress(5);
			caseObj.setInternalStatus(22);
			Thread sendThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The two flags together are true for any e-mail link package, with or
						// without the viewer.
						int nRes = m_CloudServices.exportFileWS(caseObj, zipFilePath, (includeViewer || sendAsEmailLink));
						if (nRes == 200){
							caseObj.setNonCloudProgress(100);
							m_CloudServices.updateInternalStatus(caseObj, 23);
						} else {
							if (m_caseView != null) {
								m_caseView.showCloudError(nRes);	
							}
							m_CloudServices.updateInternalStatus(caseObj, 35);
						}
					} catch (Exception e) {
						e.printStackTrace(System.out);
					} 
				}
			});
			sendThread.start();
		} catch (Exception e) {
			e.printStackTrace(System.out);
		} finally {
			// Runs once the upload thread has started, not when the upload ends; the assembly and
			// viewer folders are removed while the upload of zipFilePath may still be running.
			RxLogWriter.writeLogMsg("Cloud package creation finished (uploading now). Removing temp files... " + caseAssemblyPath);
			RxLogWriter.writeLogMsg("Cloud: Deleting folder: ");
			if (!FileTools.deleteAllFiles(assemblyDir)) {
				RxLogWriter.writeLogMsg("Cloud: N Deleting FAILED");
			}
			if (assemblyDir.exists()) {
				assemblyDir.delete();
			}
			if (viewerAssemblyDir != null && viewerAssemblyDir.exists()) {
				if (!FileTools.deleteAllFiles(viewerAssemblyDir)) {
					RxLogWriter.writeLogMsg("Cloud: W Deleting FAILED");
				}
				if (viewerAssemblyDir.exists()) {
					viewerAssemblyDir.delete();
				}
			}
		}
	}


	private String generateCloudCaseZip(CCloudCase caseObj, boolean includeViewer, boolean sendAsEmailLink,
			File viewerAssemblyDir, String zipFilename, String assemblyFolder, boolean isSurgeryCase) {
		
		// The zip name is appended straight to the upload folder, and a log file named after the
		// zip plus ".log" is opened before building.
		String zipFilePath = CloudTools.getUploadFolder() + zipFilename;
		
		File zipFile = new File(zipFilePath);

		String logFile = zipFile.getAbsolutePath() + ".log";
		RxLogWriter.openLogFile(logFile, false);
		
		caseObj.setNonCloudProgress(2);
		
		// The viewer is exported only when its executable is not already in the folder; the
		// encrypted case zip goes under data/images inside it, and the whole viewer folder is then
		// zipped unencrypted to zipFilePath.
		if (includeViewer) {
			boolean sendAsViewerImageBool = true;
			String viewerAssemblyFolder = CloudTools.getViewerZipAssemblyFolder(caseObj.getCaseId());
			viewerAssemblyDir = new File(viewerAssemblyFolder);
			if (!viewerAssemblyDir.exists() || !viewerAssemblyDir.isDirectory()) {
				viewerAssemblyDir.mkdirs();
			}
			
			File prv = new File(viewerAssemblyFolder + FileTools.getFileSeparator() + "Romexis_Viewer.exe");
			if (!prv.exists()) {
			
				RxLogWriter.writeLogMsg("Cloud: Exporting viewer");
				ExportTools.exportWithViewer(null, viewerAssemblyFolder, m_App, null, 0, 1, 5, true, "en", false);
			}
			
			String imagesPathBase = viewerAssemblyFolder + FileTools.getFileSeparator() + "data" + FileTools.getFileSeparator() + "images"; 
			
			File targetImagesDir = new File(imagesPathBase);
			
			File targetImagesFolderZip = new File(imagesPathBase + FileTools.getFileSeparator() + zipFile.getName());
			
			if (!targetImagesDir.exists()) {
				targetImagesDir.mkdirs();
			}
			
			CloudTools.createZipFile(caseObj.getCaseId(), targetImagesFolderZip.getAbsolutePath(), false,	sendAsViewerImageBool, caseObj.getTrasientCasePwd(), caseObj.getCaseParams(), assemblyFolder);
			
			caseObj.setNonCloudProgress(3);
			RxLogWriter.writeLogMsg("Cloud: Creating w zip file " + zipFilePath);
			
			CloudTools.createUncryptedZip(zipFilePath, viewerAssemblyDir);
		} else if (isSurgeryCase) {
			
			//Uses a different folder structure: xml files are copied into the images folder, which is renamed after the assembly folder

			File assemplyDir = new File(assemblyFolder);
			// Assembly paths are joined without a separator, so assemblyFolder ends with one; for
			// example "/tmp/C1/" gives images "/tmp/C1/images", renamed to "/tmp/C1/C1".
			String origTargetFolder = assemblyFolder + "images";
			String newTargetFolder = assemblyFolder + assemplyDir.getName();
			LinkedList<File> xmlFiles = FileTools.findFilesFromFolder(assemplyDir, "xml");
			//-------------------------------------------------------------
			for (File xmlFile : xmlFiles) {
				File newFileTarget = new File(origTargetFolder + FileTools.getFileSeparator() + xmlFile.getName());
				try {
					FileTools.copyFile(xmlFile, newFileTarget);
				} catch (Exception e) {
					RxLogWriter.writeLogMsg("ERROR renaming file: " + e.getMessage());
				}
				System.out.println("DEBUG: File moved to " + newFileTarget.getAbsolutePath());
			}
			//-------------------------------------------------------------
			File origTargetDir = new File(origTargetFolder);
			origTargetDir.renameTo(new File(newTargetFolder));
			RxLogWriter.writeLogMsg("Cloud: Creating s zip file '" + zipFilePath);
			// Only the renamed folder, not the whole assembly folder, is zipped in this branch.
			CloudTools.createZipFile(caseObj.getCaseId(), zipFilePath, true,	sendAsEmailLink, caseObj.getTrasientCasePwd(), caseObj.getCaseParams(), newTargetFolder);
			
		} else {
			// Plain branch: the whole assembly folder is zipped with the case password and
			// parameters.
			caseObj.setNonCloudProgress(4);
			
			RxLogWriter.writeLogMsg("Cloud: Creating n zip file '" + zipFilePath);
			CloudTools.createZipFile(caseObj.getCaseId(), zipFilePath, false,	sendAsEmailLink, caseObj.getTrasientCasePwd(), caseObj.getCaseParams(), assemblyFolder);
		}

		return zipFilePath;
	}
	
	
	/**
	 * A validation method for image panel usage.
	 * 
	 * Checks if an image is contained in any sub-case of the active multicase.
	 * 
	 * @param imageID
	 * @return
	 */
	public boolean isImageInCase(int imageID) {
		
		// Looks only at sub-cases of the active multicase, not at finished multicases of the
		// chain.
		if (m_activeCloudMultiCase!=null && m_activeCloudMultiCase.getSubCases()!=null) {
			for(CCloudCase caseObj : m_activeCloudMultiCase.getSubCases()) {
				if (caseObj.isImageIDinCase(imageID)) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * A validation method for image panel usage.
	 * 
	 * Removes an image from all sub-cases of the active multicase.
	 * 
	 * @param imageID
	 * @return
	 */
	public boolean removeImageFromCase(int imageID) {
		
		boolean removed = false;
		if (m_activeCloudMultiCase!=null && m_activeCloudMultiCase.getSubCases()!=null) {
			// Every sub-case is tried, so an image held by several sub-cases is removed from all
			// of them; true if any removal happened.
			for(CCloudCase caseObj : m_activeCloudMultiCase.getSubCases()) {
				if (caseObj.removeImageFromCase(imageID)) {
					removed = true;
				}
			}
		}
		return removed;
	}
	
	
	/**
	 * Returns the main {@link CloudPackageInputHandler} instance, so that it can be orchestrated 
	 * from other places in the code (via this interface).
	 * 
	 * @return {@link CloudPackageInputHandler} instance
	 */
	public CloudPackageInputHandler getInputHandler() {
		
		return m_cloudInputHandler;
	}
	
	public CCloudMultiCase getActiveMultiCase() {
		
		return m_activeCloudMultiCase;
	}
	
	
	/**
	 * Receives a specific case chain and loads it, unless it is the currently loaded one.
	 */
	public void loadCaseChainIfNotOpen(CloudMultiCaseChain selectedCaseChain, boolean initingExportCase, boolean tearDownExistingCase) {

		if (selectedCaseChain == null) {
			System.out.println("no existing case selected (or available)");
			return;
		} 
		
		System.out.println("selected case: " + (selectedCaseChain.getLatestSubCase()!=null ? selectedCaseChain.getLatestSubCase().getDecDescription() : "null/empty"));
		
		// The same chain is only shown again, which needs a case view; for a new chain every
		// sub-case's contents are prepared for viewing first, then the old chain is released and
		// the new one loaded.
		if (isSameAsCurrentCaseChain(selectedCaseChain)) {
			System.out.println("Same case chain was already selected");
			m_caseView.populateCaseToView(selectedCaseChain, false);
		} else {
			for (CCloudCase caseObj : selectedCaseChain.getAllSubCases()) {
				populateCaseContentsForViewing(caseObj);
			}
			resetExistingCloudCaseChain(tearDownExistingCase);
			loadExistingCaseChain(selectedCaseChain, initingExportCase);
		}
	}
	
	/**
	 * Calls methods needed to tear down or reset references to existing export data.
	 */
	public void tearDownCurrentExportData() {
		
		// Unfinished cases are torn down with the chain, the active multicase is unmarked before
		// being dropped, and the cloud services lose their active chain.
		resetExistingCloudCaseChain(true);
		if (m_activeCloudMultiCase != null) {
			m_activeCloudMultiCase.setBeingBuilt(false);
			m_activeCloudMultiCase = null;
		}
		m_CloudServices.setActiveCloudCaseChain(null);
	}
	
	/**
	 * Check if the active multicase is signalled by the boolean flag "isBeingBuilt".
	 */
	public boolean isGeneratingExport() {

		return (m_activeCloudMultiCase != null && m_activeCloudMultiCase.isBeingBuilt());
	}

	public CloudMultiCaseChain getCurrentCaseChain() {
		
		return m_multiCaseChain;
	}
	
	//------------------------------------

	public void setReplyMode(boolean val) {
		isReplyMode = val;
		// Requires a case view; the value is pushed to the view's receiver selection at once.
		m_caseView.setReceiverSelectionEnabled(val);
	}

	public boolean isReplyMode() {
		return isReplyMode;
	}

	public void openCaseView(CloudMultiCaseChain cloudCaseChain, boolean onlyIfStillSelected) {
		
		if (m_cloudManagementPanel!=null) {
			m_cloudManagementPanel.openCaseView(cloudCaseChain, onlyIfStillSelected);
		}
	}
	
	private ArrayList<String> getAllPreviousCloudIDsForImage(CImage cimage) {
		
		// Returns lower-cased distinct case ids from attribute 105 in statuses 1, 2 and 5; for
		// example the values "AB", "ab" and "" give ["ab"], and an exception leaves the list as
		// gathered so far.
		ArrayList<String> cloudIds = new ArrayList<String>();
		
		try {
			if (cimage!= null) {

				//attribute type 105 holds the cloud case id of the image
				LinkedList<ImageAttrib> attributes = getImageAttribsOfTypeAndImageId(105, cimage.getImageID(), true, true);
				for (ImageAttrib imAttrib : attributes) {

					String cloudId = imAttrib.getStringValue();
					if (cloudId != null && !cloudId.isEmpty() && !cloudIds.contains(cloudId.toLowerCase())) {
						cloudIds.add(cloudId.toLowerCase());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return cloudIds;
	}
	
	private LinkedList<ImageAttrib> getImageAttribsOfTypeAndImageId(int attribType, int imageId, boolean findAlsoUpdated, boolean findAlsoInactivated) {
		
		// The same query object is reused with status 1, then 2 and 5 as requested, and each
		// result is appended; ids below 1 are warned about but still queried.
		LinkedList<ImageAttrib> imageAttribList = new LinkedList<ImageAttrib>();

		try {
			if (imageId < 1) {
				System.out.println("WARNING fetching attribs for image with ID: " + imageId);
			}
			ImageAttrib attrib = new ImageAttrib();
			attrib.setStatus(1);
			attrib.setAttribType(attribType);
			attrib.setImageID(imageId);

			imageAttribList.addAll(selectImageAttrib(attrib));
			if (findAlsoUpdated) {
				attrib.setStatus(2);
				imageAttribList.addAll(selectImageAttrib(attrib));
			}
			if (findAlsoInactivated) {
				attrib.setStatus(5);
				imageAttribList.addAll(selectImageAttrib(attrib));
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Cloud imageAttrib select failed: " + e.getMessage());
		}
		return imageAttribList;
	}
	
	private LinkedList<ImageAttrib> selectImageAttrib(ImageAttrib attrib) {
		
		// Never returns null: a failed or null query gives an empty list.
		LinkedList<ImageAttrib> list = null; 
		try {
			list = m_ImagingProxy.selectImageAttrib(attrib);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		if (list != null) {
			return list;
		}
		return new LinkedList<ImageAttrib>();
	}
	
	
	/**
	 * Fetches the receivers of the case from the cloud and stores them in the case object.
	 * 
	 * @param latestCase
	 */
	public void fetchCaseReceiversFromCloud(CCloudCase latestCase) {

		// Maps each receiver's alternative e-mail to its id as a string, so a later contact with
		// the same e-mail overwrites an earlier one; a null list leaves the case's receivers
		// unchanged.
		List<CloudContact> receivers = m_CloudServices.getCaseReceiversList(latestCase.getCaseId());
		
		if (receivers != null) {
			
			HashMap<String, String> caseReceivers = new HashMap<String, String>();
			for (CloudContact contact : receivers) {
				String contactId = "" + contact.getId();
				caseReceivers.put(contact.getAltEmail(), contactId);
			}
			latestCase.setCaseReceivers(caseReceivers);
		} else {
			System.out.println("No receivers found for case " + (latestCase!= null ? latestCase.getCaseId() : " null"));
		}
	}
	
	
	public void defineUpdateCasesUnderActiveMultiCase() {
	
		// Re-runs update marking for all sub-cases of the active multicase without moving images;
		// does nothing when no multicase is active.
		if (m_activeCloudMultiCase != null) {
			ArrayList<CCloudCase> caseObjs = m_activeCloudMultiCase.getOrderedCaseList(false);
			defineUpdateCases(caseObjs, false);
		}
	}
}
