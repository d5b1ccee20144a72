package belsatec.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Scanner;
import java.util.regex.Pattern;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.RxProgressMonitor;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.CloudTools;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import ralradex.typesg.LaunchTarget;

import valroro.pmdicom.PMDcmTools;
import valroro.types.CWorklistEntry;

import sellemex.cadcam.ExistingStlFile;
import sellemex.iclient.ICadCamServices;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

/**
 * Utility class to combine and manage CADCAM source files - and basic models (STL, PLY) for each CADCAM case.
 */

public class CadCamImporter {
	final static String INVENTORY_TXT_PATH = "\\inventory.txt";
	
	/**
	 * Of these, only RUN_MODE_EXISTING changes behaviour in this class, in import3DModel.
	 * RUN_MODE_NEW_FROM_FILE is what the disk import passes.
	 */
	public static final int RUN_MODE_NEW					= 1;
	public static final int RUN_MODE_NEW_FROM_LIST			= 2;
	public static final int RUN_MODE_NEW_FROM_FILE			= 3;
	public static final int RUN_MODE_EXISTING				= 4;
	public static final int RUN_MODE_SETTINGS    			= 5;
	public static final int RUN_MODE_MILLING                = 6;

	/**
	 * Keys of the caseinfo.txt lines. Each ends with the '|' that separates key and value.
	 */
	public static final String INFO_TIMESTAMP               = "timestamp|";
	public static final String INFO_CASE_OPEN_TIME          = "caseopen_time|";
	public static final String INFO_SCAN_ID                 = "scan_id|";
	public static final String INFO_CASE_IMAGE_ID           = "case_image_id|";
	public static final String INFO_FIRSTNAME               = "first_name|";
	public static final String INFO_LASTNAME                = "last_name|";
	public static final String INFO_PATIENT_ID              = "patient_id|";

	public static final String RESTORATIONS					= "restorations";
	public static final String PINFOPATH					= "pinfopath";
	public static final String STL_FOLDER					= "stl";
	public static final String SNAPSHOTS_FOLDER				= "snapshots";
	public static final String EXP_3SHAPE_FOLDER            = "export_3shape";
	public static final String STL_SUFFIX					= "stl";
	public static final String PLY_SUFFIX					= "ply";
	public static final String PTS_SUFFIX					= "pts";
	public static final String OXZ_SUFFIX					= "3oxz";
	
	public static final String SUMMARY_FILE                 = "summary.xml";

	public static final String CADCAM_TEMP 					= "CadCamTemp";

	private static final String FOLDER_TALTALOR = "Taltalor";
	private static final String FOLDER_ROMEXIS = "Romexis";
	
	protected RxProgressMonitor m_saveProgressMonitor;
	protected int m_progressCounter = 0;
	protected static final int progressIncrement = 5;

    static final String L_TARGET_NAME = "PRESET_PLANCAD";
	
	// Worklist entry whose info is written into the imported case image.
	protected final CWorklistEntry m_worklistEntry;
	
	/**
	 * Shared by all instances and filled by getCadCamLaunchTarget.
	 */
	protected static LaunchTarget m_cadcamLaunchTarget;

	/**
	 * Constructor
	 */
	public CadCamImporter(CWorklistEntry worklistEntry) {
		m_worklistEntry = worklistEntry;
	}
	
	/**
	 * Get the windows base directory
	 * @return
	 */
	public static String getWinBaseDirCADCAM() {
		// Fallback order: the application data folder, then the ProgramData environment variable,
		// then a root-level ProgramData folder.
		String folderProgramData = FileTools.getAppDataFolder();
		if (folderProgramData == null || folderProgramData.isEmpty()) {
			folderProgramData = System.getenv("ProgramData");
		}
		if (folderProgramData == null || folderProgramData.isEmpty()) {
			folderProgramData = File.separator + "ProgramData";
		}

		// CADCAM cases need now to be stored here
		String fileSeparator = FileTools.getFileSeparator();
		if (!folderProgramData.endsWith(fileSeparator)) {
			folderProgramData = folderProgramData + fileSeparator;
		}
		// The result always ends with a separator, so callers append names such as "importing"
		// directly.
		String winBaseDirCADCAM = folderProgramData + FOLDER_TALTALOR + fileSeparator + FOLDER_ROMEXIS + fileSeparator + CADCAM_TEMP + fileSeparator;

		return winBaseDirCADCAM;
	}

	

	/**
	 * Import all case related files (and summary.xml, snapshots) to server.
	 * Import the STL and PLY models also from the STL folder if found and not imported before.
	 * This handles the common case files - different cad/cam types need to use this as well as their own implementations,
	 * locally located there.
	 * @param app
	 * @param cpatient
	 * @param importedSTLs
	 * @param fpathpar
	 * @param scanId 
	 * @param runningMode How are we running inventory? Do we replace the existing files specifically?
	 * @param origStlFiles When we run a "force" import, this list helps to know which files were previously imported
	 * @param patientName 
	 */
	public CImage importCadcamContents(IRxApplication app, CImage caseCimage, CPatient cpatient, LinkedList<CImage> importedSTLs, 
			String fpathpar, String baseCasePath, String patientName, String scanId, String zipFileStr, int runningMode, HashMap<String, ExistingStlFile> origStlFiles,
			long serverTimestamp, boolean importFileBytes, boolean isStlTransactionEnabled){
		
		updateProgressMonitor();
		
		String inventory_filename = fpathpar + INVENTORY_TXT_PATH;
		File inventory_file = new File(inventory_filename);

		File pinfoTxtSrc = null;
		
		// If the patientName exists then the pinfo.txt file also should be found from it
		if(baseCasePath != null && patientName !=null){
			String pinfoPathSrc = baseCasePath + FileTools.getFileSeparator() + patientName + FileTools.getFileSeparator() + "pinfo.txt" ;
			pinfoTxtSrc = new File(pinfoPathSrc);
		}

		// The case info is stored in the pinfopath also
		String pinfoPathTrgt = fpathpar + FileTools.getFileSeparator() + PINFOPATH + FileTools.getFileSeparator() + "pinfo.txt" ;
		File pinfoTxtTrgt = new File(pinfoPathTrgt);
		File pinfoSavePath = new File(pinfoTxtTrgt.getParent());
		if (!pinfoSavePath.isDirectory()){
			pinfoSavePath.mkdirs();
		}

		// pinfo.txt is copied only when baseCasePath and patientName are both given and the file
		// exists. A copy failure is printed and the import goes on.
		if (pinfoTxtSrc != null && pinfoTxtSrc.isFile()){
			try {
				FileTools.copyFile(pinfoTxtSrc, pinfoTxtTrgt);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		
		// Store the case image ID in the caseinfo txt file for easy access later on.
		int caseImageId = (caseCimage != null)?caseCimage.getImageID():0;
		
		// caseinfo.txt is written before zipping so the zip carries it. The -1 keeps the stored
		// open time, and a case not yet in the database writes ID 0.
		updateCaseInfoFile(fpathpar, scanId, caseImageId, serverTimestamp, -1, cpatient);
		String caseName = parseCaseName(inventory_file, scanId);
		
		if(importFileBytes){
			// The zip has to exist before importOrUpdateCase, which reads its bytes when
			// importFileBytes is set. A failed zip stores nothing and gives null.
			if(!zipDirectoryInFile(fpathpar, zipFileStr)) return null;
		}
		caseCimage = importOrUpdateCase(app, m_worklistEntry, caseCimage, cpatient, zipFileStr, fpathpar, caseName, serverTimestamp, scanId, importFileBytes, true, CASETYPE_PLANCAD5);
		
		updateProgressMonitor();

		// The STL and snapshot steps link their images to the case ID returned by
		// importOrUpdateCase.
		if(importFileBytes && isStlTransactionEnabled){
			importSTLdir(app, cpatient, caseCimage, app.getCurrentUser(), importedSTLs, fpathpar, scanId, runningMode, origStlFiles);
		}
		
		updateProgressMonitor();
		
		if(importFileBytes){
			importSNAPSHOTSdir(app.getImagingProxy(), cpatient, caseCimage, fpathpar, app.getCurrentUser(), getClientWorkstationDeviceId(app));
		}
		
		updateProgressMonitor();
		
		return caseCimage;
	}
	
	

	public CImage importCadcamContentsFromDiskForPatient(IRxApplication app, CPatient cpatient, LinkedList<CImage> importedSTLs, 
			String fpathpar, String scanId, boolean isStlTransactionEnabled){
		
		CImage newCadCamCase = null;

		// Copy case data from source to temporary local folder before import
		String targetFolder = null;
		File target = null;
		File source = null;

		// The import works on a copy under the CADCAM base folder, "importing", and the scan ID.
		// The source stays intact until the import has run.
		targetFolder = getWinBaseDirCADCAM() +"importing"+FileTools.getFileSeparator()+ scanId + FileTools.getFileSeparator();
		source = new File(fpathpar);
		target = new File(targetFolder);


		try {
			FileTools.copyDirectory(source, target);
		} catch (IOException e) {
			RxLogWriter.writeLogMsg("importCadcamContentsFromDiskForPatient: failed copying case folder", e);
			RxLogWriter.writeStackTrace(e);
			return null;
		}

		// Before importing delete the caseinfo.txt file which holds the timestamps.
		File caseInfoFile = new File(targetFolder+PINFOPATH+FileTools.getFileSeparator()+"caseinfo.txt");
		// Stale caseinfo.txt and pinfo.txt from the source must not go into the new case. If
		// either cannot be deleted, the method stops before anything reaches the database.
		if (caseInfoFile.exists()){
			RxLogWriter.writeLogMsg("importCadcamContentsFromDiskForPatient: deleting caseinfo.txt before import");

			if (!caseInfoFile.delete()){
				RxLogWriter.writeLogMsg("importCadcamContentsFromDiskForPatient: caseinfo.txt could not be deleted before import, import cannot be done");
				return null;
			}
		}

		// Also if the pinfo file exists delete it
		File pinfoFile = new File(targetFolder+PINFOPATH+FileTools.getFileSeparator()+"pinfo.txt");
		if (pinfoFile.exists()){
			RxLogWriter.writeLogMsg("importCadcamContentsFromDiskForPatient: deleting pinfo.txt before import");

			if (!pinfoFile.delete()){
				RxLogWriter.writeLogMsg("importCadcamContentsFromDiskForPatient: pinfo.txt could not be deleted before import, import cannot be done");
				return null;
			}
		}

		// Get the files in the folder to all files of importing
		String zipFileStr = getWinBaseDirCADCAM() +"importing"+FileTools.getFileSeparator()+ scanId + ".zip";
		// The zip path sits next to the copied folder, not inside it, so the zip is not packed
		// into itself. A failed server time request gives 0 here.
		long serverTimestamp = getServerTime(app);

		// Please import the whole folder before deleting
		newCadCamCase = importCadcamContents(app, null, cpatient, importedSTLs, targetFolder, null, null, scanId, zipFileStr, RUN_MODE_NEW_FROM_FILE, null, serverTimestamp, true, isStlTransactionEnabled);

		// Delete the temporary zip file
		File zipFile = new File(zipFileStr);
		// The zip and the working copy are removed whatever the import result was. A null result
		// means the case did not reach the database.
		zipFile.delete();
		
		// Then delete the backup folder
		FileTools.deleteFolderAndContents(target);
		
		// Check if we imported from the cache folder of the case, if we did, also delete the source.
		String localCacheFolderPath = getLocalCacheFolderPathForCadCam(app.getBaseProxy());
		// The source folder itself is removed only when the import returned a case, the folder lies
		// under the configured cache folder and one more test holds: the status detector found no case info (including when the
		// folder's parent is not named restorations), the case records an open time, or both
		// timestamps are zero.
		if (newCadCamCase != null && localCacheFolderPath!=null && fpathpar.startsWith(localCacheFolderPath)){
			CadCamCaseStatusDetector cadCamCaseStatus = new CadCamCaseStatusDetector(fpathpar);
			if (cadCamCaseStatus.m_caseFile == null || cadCamCaseStatus.m_caseFile.caseOpenTimestamp > 0 ||
					(cadCamCaseStatus.m_caseFile.caseOpenTimestamp == 0L && cadCamCaseStatus.m_caseFile.caseTimestamp == 0L))
			{
				RxLogWriter.writeLogMsg("importCadcamContentsFromDiskForPatient: deleting import data source at " +fpathpar);
				FileTools.deleteFolderAndContents(source);
			}
		}
		return newCadCamCase;
	}



	/**
	 * 
	 * @param fpathpar
	 * @param zipFileStr
	 * @return
	 */
	public static boolean zipDirectoryInFile(String fpathpar, String zipFileStr) {
		boolean success = false;

		File zippablePath = new File(fpathpar);

		Long startTime = new Date().getTime();
		success = CloudTools.createUncryptedZip(zipFileStr, zippablePath);
		Long endTime = new Date().getTime();

		System.out.println("Zipped content in " + (endTime-startTime) +"ms");

		return success;
	}

	/**
	 * Import the stl files into the database - check that the ply files are found and imported from the database
	 * @param caseCimage 
	 * @param cpatient 
	 * @param fpathpar
	 * @param runningMode 
	 * @param origModelFiles 
	 */
	public int importSTLdir(IRxApplication app, CPatient cpatient, CImage caseCimage, CUser user, LinkedList<CImage> importedSTLs, 
			String fpathpar, String scanId, int runningMode, HashMap<String, ExistingStlFile> origModelFiles) {

		int amountModelsFound = 0;

		File stlFolder = new File(fpathpar + FileTools.getFileSeparator() + STL_FOLDER );
		File exp3ShapeFolder = new File(fpathpar + FileTools.getFileSeparator() + EXP_3SHAPE_FOLDER );

		RxLogWriter.writeLogMsg("Looking for STLs in "+stlFolder);

		if(stlFolder.isDirectory()){
			List<File> stlFiles = FileTools.findFilesFromFolder(stlFolder, STL_SUFFIX);
			List<File> plyFiles = FileTools.findFilesFromFolder(stlFolder, PLY_SUFFIX);
			List<File> ptsFiles = FileTools.findFilesFromFolder(stlFolder, PTS_SUFFIX);
			// .3oxz files come from export_3shape, but they are looked at only when the stl folder
			// exists.
			List<File> oxzFiles = FileTools.findFilesFromFolder(exp3ShapeFolder, OXZ_SUFFIX);

			// Only import PLY if found, STL otherwise
			List<File> modelFiles = plyFiles;
			// Example: with upper.ply and upper.stl in the folder, only upper.ply is imported. STL
			// files are used only when no PLY is present.
			if (modelFiles == null || modelFiles.isEmpty()) {
				modelFiles = stlFiles;
			}

			// Import models as 3D model CImages to DB
			if(modelFiles != null && !modelFiles.isEmpty()) {
				for (File modelFile : modelFiles) {
					RxLogWriter.writeLogMsg("Found CAD/CAM 3D Model File: "+modelFile.getAbsolutePath());
					try {
						String stlFileName = modelFile.getName();
						boolean newStl = false;
						CImage imported3DModelCimage = null;
						ExistingStlFile extModelFile = null;
						if(origModelFiles != null && !origModelFiles.isEmpty()) {
							// Known models are keyed by lower-case file name, so "Upper.STL" and
							// "upper.stl" match the same entry.
							extModelFile = origModelFiles.get(stlFileName.toLowerCase());
						}	
						int stlType = getFiletypeByName(stlFileName);
						
						// Override single model only if it exists
						if(extModelFile != null){			
							RxLogWriter.writeLogMsg("Existing 3D Model entry found, import and replace original");
							imported3DModelCimage = import3DModel(app, cpatient, caseCimage, extModelFile.getOrigStlCimage(), extModelFile.getOrigStlMd5(), 
									modelFile, stlFileName, stlType, scanId, runningMode);

							if(imported3DModelCimage != null) {
								extModelFile.setOrigStlCimage(imported3DModelCimage);
								// The new MD5 is stored so a later run in existing mode can skip
								// an unchanged file.
								extModelFile.setOrigStlMd5(getMd5ForFile(modelFile));
								if(origModelFiles != null) {
									origModelFiles.put(stlFileName.toLowerCase(), extModelFile);
								}
								RxLogWriter.writeLogMsg("Updated CAD/CAM 3D Model entry in orig files list (updated or not).");
							}
						} else {
							RxLogWriter.writeLogMsg("ExistingStlFile entry NOT found, import new Model");
							imported3DModelCimage = import3DModel(app, cpatient, caseCimage, null, null, 
									modelFile, stlFileName, stlType, scanId, runningMode);
							newStl = true;
						}
						
						RxLogWriter.writeLogMsg("Successfully handled CAD/CAM Model: "+stlFileName);
						// Only newly added models go into importedSTLs. Replaced ones are tracked
						// through origModelFiles.
						if(imported3DModelCimage != null && newStl) {
							importedSTLs.add(imported3DModelCimage);
							RxLogWriter.writeLogMsg("Added new CAD/CAM Model to list...");
						}
						// Counts every file handled without an exception, even when nothing was
						// imported.
						amountModelsFound++;

					} catch (Exception e) {
						RxLogWriter.writeLogMsg("FAILED to import CAD/CAM 3D Model '"+modelFile.getAbsolutePath() +"' : " + e.getMessage());
						e.printStackTrace(System.out);
					}
					
					updateProgressMonitor();
				}
			} else {
				RxLogWriter.writeLogMsg("No .stl or .ply files found from dir " + stlFolder);
			}

			// Process .pts files and save them to DB
			if(ptsFiles != null && !ptsFiles.isEmpty()) {
				for (File ptsFile : ptsFiles) {
					RxLogWriter.writeLogMsg("Found CAD/CAM .PTS file: "+ptsFile.getAbsolutePath());

					try {
						String ptsFileName = ptsFile.getName();
						// The case keeps its .pts files in numbered attribute slots. Attribute
						// 1200 holds the count, and the file at index i stores its bytes in 1201+i
						// and its name in 1251+i. The data slots 1201..1250 give room for 50
						// files.
						int ptsRangeIndex = 0;
						ImageAttrib ptsRangeAttrib = caseCimage.getAttrib(1200);
						if(ptsRangeAttrib != null) {
							ptsRangeIndex = ptsRangeAttrib.getIntValue();
						}
						boolean newPtsFile = true;

						// Range means how many .pts files DB case has, 0 means no file.
						for (int i = 0; i < ptsRangeIndex; i++) {
							int attribRangeIndex = 1251 + i;
							String ptsNameAtIndex = caseCimage.getStringAttrib(attribRangeIndex);
							if(ptsNameAtIndex != null && ptsNameAtIndex.equalsIgnoreCase(ptsFileName)) {
								newPtsFile = false;
								// A stored name that matches ignoring case reuses that slot
								// instead of taking a new one.
								ptsRangeIndex = i;
							}
						}
						// Example: with two files stored and a new third one, the index stays 2,
						// so the data goes to 1203 and the name to 1253.
						int actualRangeIndex = ptsRangeIndex + 1201;
						int actualNameIndex = ptsRangeIndex + 1251;
						// An index of 50 or more would reach the name slots from 1251 on, so the
						// file is not saved.
						boolean newPtsSaved = false;
						if(actualRangeIndex > 1250) {
							RxLogWriter.writeLogMsg("ERROR: Failed to save CAD/CAM case specific .PTS file. Attrib range full.");
						} else {
							boolean needsUpdateOrSave = true;
							// If file is same as existing file, don't continue.
							if(!newPtsFile) {
								// A file already stored is written again only when its MD5 differs
								// from the stored copy.
								needsUpdateOrSave = !isFileUptodate(app.getImagingProxy(), caseCimage, ptsFile, actualRangeIndex);
							}
							if(needsUpdateOrSave) {
								RxLogWriter.writeLogMsg("Saving new or updated pts file to db " + ptsFile);
								try {
									ImageAttrib savedDataAttrib = saveOrUpdateBinaryAttributeForCimage(app.getImagingProxy(), user, caseCimage, ptsFile, actualRangeIndex);
									if(newPtsFile && savedDataAttrib != null) {
										ImageAttrib newNameAttrib = new ImageAttrib();
										newNameAttrib.setImageID(caseCimage.getImageID());
										newNameAttrib.setAttribType(actualNameIndex);
										newNameAttrib.setStringValue(ptsFileName);
										newNameAttrib = app.getImagingProxy().updateImageAttrib(null, newNameAttrib);
										caseCimage.replaceAttribute(newNameAttrib);
										newPtsSaved = true;
									}
								} catch (Exception e) {
									RxLogWriter.writeLogMsg("Failed to save .pts for cad/cam case file: " + e.getMessage());
								}
							}
						}

						// Attrib for the amount of files
						if(newPtsFile && newPtsSaved) {
							// The count grows only for a new name that was saved. The ID of the old count
							// attribute is reused so the same attribute is updated rather than a
							// second one added.
							ptsRangeIndex++;
							ImageAttrib newRangeAttrib = new ImageAttrib();
							if(ptsRangeAttrib != null) {
								newRangeAttrib.setAttribID(ptsRangeAttrib.getAttribID());
							}
							newRangeAttrib.setImageID(caseCimage.getImageID());
							newRangeAttrib.setAttribType(1200);
							newRangeAttrib.setIntValue(ptsRangeIndex);
							newRangeAttrib = app.getImagingProxy().updateImageAttrib(ptsRangeAttrib, newRangeAttrib);
							caseCimage.replaceAttribute(newRangeAttrib);
						}
					} catch (Exception e) {
						e.printStackTrace(System.out);
					}
				}
			}



			// Process .3oxz files and save them to DB
			if(oxzFiles != null && !oxzFiles.isEmpty()) {
				for (File oxzFile : oxzFiles) {
					RxLogWriter.writeLogMsg("Found CAD/CAM .3OXZ file: "+oxzFile.getAbsolutePath());
					try {
						int ptsRangeIndex = 0;
						// Every .3oxz file is stored in the single case attribute 1122. Unchanged
						// content is not saved again.
						ImageAttrib existingOxzAttrib = caseCimage.getAttrib(1122);
						boolean needsUpdateOrSave = true;
						if(existingOxzAttrib != null) {
							// If file is same as existing file, don't continue.
							needsUpdateOrSave = !isFileUptodate(app.getImagingProxy(), caseCimage, oxzFile, 1122);
						}
						if(needsUpdateOrSave) {
							RxLogWriter.writeLogMsg("Saving new or updated 3oxz file to db " + oxzFile);
							try {
								saveOrUpdateBinaryAttributeForCimage(app.getImagingProxy(), user, caseCimage, oxzFile, 1122);
							} catch (Exception e) {
								RxLogWriter.writeLogMsg("Failed to save .3oxz for cad/cam case file: " + e.getMessage());
							}
						}

						// No need for range
					} catch (Exception e) {
						e.printStackTrace(System.out);
					}
				}				
			}

		} else {
			RxLogWriter.writeLogMsg("STL directory not readable " + stlFolder);
		}
		
		return amountModelsFound;
	}

	/**
	 * Import the snapshots into the database
	 * @param fpathpar
	 * @param user 
	 * @param clientWorkstationID 
	 */
	public static void importSNAPSHOTSdir(IImagingProxy imagingProxy, CPatient cpatient, CImage caseCimage, String fpathpar, CUser user, int clientWorkstationID) {
		File snapshotsFolder = new File(fpathpar + FileTools.getFileSeparator() + SNAPSHOTS_FOLDER );

		RxLogWriter.writeLogMsg("Looking for snapshots in "+snapshotsFolder);

		if(snapshotsFolder.isDirectory()){
			File[] snapshotFiles = snapshotsFolder.listFiles();
			if(snapshotFiles != null && snapshotFiles.length > 0) {
				for (File snapshotFile : snapshotFiles) {
					RxLogWriter.writeLogMsg("Found CAD/CAM Snapshot: "+snapshotFile.getAbsolutePath());
					// listFiles may also return folders, and only regular files are imported.
					if(snapshotFile != null && snapshotFile.isFile()) {
						try {
							snapshotFile.getName();
							byte[] attributeFileArr = FileTools.readAsBytes(snapshotFile);

							ImageInfo attImageInfo = new ImageInfo();
							attImageInfo.setPatientID(cpatient.getPersonID());
							attImageInfo.setUpdatedBy(user.getPersonID());
							attImageInfo.setUpdatedDate(0);
							attImageInfo.setUpdatedTime(0);
							attImageInfo.setImageType(4);
							attImageInfo.setImageSize(attributeFileArr.length);

							String suffix = "png";
							try {
								suffix = FileTools.getExtension(snapshotFile).toLowerCase();
							}catch(Exception e) {
								e.printStackTrace(System.out);
							}

							System.out.println("Suffix for CAD/CAM snapshot: "+suffix);

							attImageInfo.setImageFormat(suffix);
							attImageInfo.setOperatorID(user.getPersonID());
							CImage attCimage = new CImage(attImageInfo, attributeFileArr);
							// Each snapshot becomes its own image, linked to the case through
							// attribute 625 and carrying the case's worklist info.
							attCimage.replaceAttribute(624, suffix);
							attCimage.replaceAttribute(623, snapshotFile.getAbsolutePath());
							attCimage.replaceAttribute(625, caseCimage.getImageID());
							attCimage.replaceAttribute(23, user.getPersonID());
							PMDcmTools.copyWorklistInfo(caseCimage, attCimage);
							PMDcmTools.addWorkstationInfo(attCimage);
							attCimage = ImageTools.insertImage(imagingProxy, cpatient, null, attCimage, attributeFileArr, clientWorkstationID, 
									false);
						} catch (Exception e) {
							RxLogWriter.writeLogMsg("FAILED to import CAD/CAM Snapshot '"+snapshotFile.getAbsolutePath() +"' : " + e.getMessage());
							e.printStackTrace(System.out);
						}
						// The snapshot file is deleted after each attempt, whether the insert
						// succeeded or not.
						if (snapshotFile.delete()){
							System.out.println("Deleted snapshot file after import: " +snapshotFile.getName());
						}else{
							System.out.println("Failed to delete snapshot file after import: " +snapshotFile.getAbsolutePath());
						}
					}
				}
			} else {
				RxLogWriter.writeLogMsg("No snapshot files found from dir " + snapshotsFolder);
			}
		} else {
			RxLogWriter.writeLogMsg("Snapshots directory not readable " + snapshotsFolder);
		}
	}
	

	/**
	 * 
	 */
	protected void updateProgressMonitor() {
		// Each call adds 5 with no upper bound. Without a monitor nothing is counted.
		if(m_saveProgressMonitor != null) {
			m_progressCounter += progressIncrement;
			m_saveProgressMonitor.setProgress(m_progressCounter);
		}
	}

	/**
	 * Check whether the stored binary file has the same MD5 checksum as the new file
	 * @param imagingProxy
	 * @param caseCimage
	 * @param newFile
	 * @param attribType
	 * @return
	 */
	private static boolean isFileUptodate(IImagingProxy imagingProxy, CImage caseCimage, File newFile, int attribType) {
		// Any error or missing stored copy returns false, which makes the caller save the file
		// again.
		boolean isFileUptodate = false;

		byte[] attribFileByteArr = null;
		try {
			attribFileByteArr = imagingProxy.getImageSpecificBinaryFile(caseCimage, attribType);
			if(attribFileByteArr != null && FileTools.getMD5Checksum(attribFileByteArr).equalsIgnoreCase(FileTools.getMD5Checksum(newFile))) {
				isFileUptodate = true;				
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.out);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return isFileUptodate;
	}

	/**
	 * Add an attachment or update existing
	 * @param imagingProxy
	 * @param user
	 * @param parentCimage
	 * @param file
	 * @param attributeType
	 */
	public static ImageAttrib saveOrUpdateBinaryAttributeForCimage(IImagingProxy imagingProxy, CUser user, CImage parentCimage, File file, int attributeType) {
		ImageAttrib attachmentAttrib = null;

		byte[] attributeFileArr = null;
		try {
			attributeFileArr = FileTools.readAsBytes(file);
		} catch (IOException e1) {
			e1.printStackTrace(System.out);
		}
		// An unreadable or empty file saves nothing and returns null.
		if( attributeFileArr != null && attributeFileArr.length > 0){
			try {
				// Image info and attribute data both needs to be set for the reference image for which this is attached
				CImage parentCimageCopy = new CImage(parentCimage.getImageInfo(), parentCimage.getImageParams(), parentCimage.getAttributes());
				attachmentAttrib = imagingProxy.saveImageSpecificBinaryFile(user.getPersonID(), 
						parentCimageCopy, attributeType, attributeFileArr);

				// If attached binary file attribute exists, update it instead of creating an new one
				ImageAttrib oldAttrib = (parentCimage != null)?parentCimage.getAttrib(attributeType):null;

				// Passing the old attribute keeps a single attribute of this type on the parent.
				// The local copy is then replaced with the stored one.
				if(parentCimage != null && attachmentAttrib != null) {
					attachmentAttrib = imagingProxy.updateImageAttrib(oldAttrib, attachmentAttrib);
					parentCimage.replaceAttribute(attachmentAttrib);
					if(oldAttrib == null) {
						RxLogWriter.writeLogMsg("New binaryAttribute created", true);
					} else {
						RxLogWriter.writeLogMsg("Old binaryAttribute updated", true);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace(System.out);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		return attachmentAttrib;
	}

	/**
	 * Summary: Store the server timestamp and the case open time along with the case and patient info
	 * in the caseinfo file, replacing the old file.
	 */
	public static void updateCaseInfoFile(String fpathpar, String scanId, int caseImageId, long serverTimestamp, long caseOpenTimestamp, 
			CPatient cpatient) {
		File caseinfoTxt = null;
		String caseinfoTxtPath = fpathpar + FileTools.getFileSeparator() + PINFOPATH + FileTools.getFileSeparator() + "caseinfo.txt" ;
		File caseInfoTxt = new File(caseinfoTxtPath);

		// Let's make it as a directory structure
		File pinfoSavePath = new File(caseInfoTxt.getParent());
		if (!pinfoSavePath.isDirectory()){
			pinfoSavePath.mkdirs();
		}

		boolean canWriteCaseInfo = false;
		if(caseInfoTxt != null && caseInfoTxt.isFile()) {

			// A serverTimestamp below 1, as getServerTime returns on failure, keeps the timestamp
			// already in the file.
			if(serverTimestamp < 1) {
				LinkedList<String> lines = readLinesFromFile(caseInfoTxt);
				String timestampStr = readValueFromLines(lines, INFO_TIMESTAMP);
				if (timestampStr != null && !timestampStr.isEmpty()){
					try {
						serverTimestamp =  Long.parseLong(timestampStr);
					} catch(Exception e) {
						System.out.println("parse error: " + e.getMessage());
					}
				}
			}
			// A negative caseOpenTimestamp means keep the stored open time. When none is stored or
			// it does not parse, 1 is written. A caller passing 0 drops the open time line
			// entirely.
			if(caseOpenTimestamp < 0) {
				caseOpenTimestamp = 1;
				LinkedList<String> lines = readLinesFromFile(caseInfoTxt);
				String caseopenStr = readValueFromLines(lines, INFO_CASE_OPEN_TIME);
				if (caseopenStr != null && !caseopenStr.isEmpty()){
					try {
						caseOpenTimestamp =  Long.parseLong(caseopenStr);
					} catch(Exception e) {
						System.out.println("parse error: " + e.getMessage());
					}
				}
			}

			// Delete existing file and create a new one
			try{    				
				// The file is deleted and written again as a whole. If deletion fails, nothing is
				// written and the old contents stay.
				if(caseInfoTxt.delete()){
					canWriteCaseInfo = true;
				}else{
					RxLogWriter.writeLogMsg("FAILED to delete case info file, cannot replace old info");
				}
			} catch(Exception e){
				RxLogWriter.writeLogMsg("FAILED to delete case info file, cannot replace old info: " + e.getMessage());
			}
		} else {
			canWriteCaseInfo = true;
			// With no existing file, a negative open time also becomes 1, so a fresh file always
			// gets an open time line unless 0 was passed.
			if(caseOpenTimestamp < 0) {
				caseOpenTimestamp = 1;
			}
		}

		if(canWriteCaseInfo) {
			BufferedWriter writer = null;
			try
			{
				writer = new BufferedWriter( new FileWriter(caseInfoTxt));
				// Each line is a key followed by its value. The keys end in the '|' that
				// readValueFromLines and CadCamCaseStatusDetector split on.
				writer.write(INFO_TIMESTAMP+serverTimestamp);
				writer.newLine();
				if(caseOpenTimestamp > 0) {
					writer.write(INFO_CASE_OPEN_TIME+caseOpenTimestamp);
					writer.newLine();
				}

				writer.write(INFO_SCAN_ID+scanId);
				writer.newLine();

				writer.write(INFO_CASE_IMAGE_ID+caseImageId);
				writer.newLine();

				// Patient lines are written only when a patient is given, and a null first or last
				// name leaves out that line.
				if(cpatient != null)
				{
					if (cpatient.getFirstName() != null)
					{
						writer.write(INFO_FIRSTNAME+cpatient.getFirstName());
						writer.newLine();
					}
					if (cpatient.getLastName() != null)
					{
						writer.write(INFO_LASTNAME+cpatient.getLastName());
						writer.newLine();
					}
					String dispId = Integer.toString(cpatient.getPersonID());
					if (dispId != null)
					{
						writer.write(INFO_PATIENT_ID+dispId);
						writer.newLine();
					}

				}
			} catch (IOException e) {
				RxLogWriter.writeLogMsg("FAILED to write in caseInfoTxt: " + e.getMessage());
			}
			finally
			{
				if(writer != null) {
					try {
						writer.flush();
						writer.close();
					} catch (IOException e) {
						RxLogWriter.writeLogMsg("FAILED to finalize caseInfoTxt: " + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Read the type of the STL file by analyzing filename
	 * @param fileName
	 * @return
	 */
	public static int getFiletypeByName(final String fileName) {
		// Matching ignores case and the extension. Example: "Pre-Op.stl" gives 5,
		// "bite_trimmed.ply" gives 1, and any other name gives 0.
		String plainName = "Modelfile";
		if(fileName != null && !fileName.isEmpty()) {
			int dot = fileName.lastIndexOf('.');
			plainName = (dot >= 0)?fileName.substring(0, dot):fileName;
		}
		plainName = plainName.toLowerCase();

		if(plainName.equals("prep")){
			return 6;
		} else 	if(plainName.equals("opposing")){
			return 4;
		} else { 
			// Support for both writings of the pre operational model file type:
			//    preop
			//    pre-op
			if(plainName.equals("preop") || plainName.equals("pre-op")){
				return 5;
			} else	if(plainName.equals("buccal")){
				return 3;
			} else{
				if(plainName.equals("bite")){
					return 1;
				} else {
					if(plainName.equals("bite_trimmed")){
						return 1;
					}else if(plainName.equals("upper")){
						return 7; 
					}else if(plainName.equals("lower")){ 
						return 8; 
					}
				}
			}
		}
		return 0;
	}

	
	/**
	 * Utility method to read the lines - no need to create file 
	 * @param file
	 * @return
	 */
	public static LinkedList<String> readLinesFromFile(File file) {
		LinkedList<String> lines = new LinkedList<String>();
		try {
			lines = FileTools.readTextFile(file, false);
		} catch (Exception e1) {
			RxLogWriter.writeLogMsg("Failed to read caseinfo txt file: " +e1.getMessage());
		}
		return lines;
	}	

	/**
	 * Read value from key
	 * @param lines
	 * @param key
	 * @return
	 */
	public static String readValueFromLines(LinkedList<String> lines, String key) {
		// Returns "" when no line contains the key. When several lines do, the last one wins. The
		// value is the text after the last '|'.
		String value = "";
		if(lines != null && lines.size() > 0 && key != null && key.length() > 0) {
			for (String line : lines) {
				if(line.contains(key)) {
					String[] parts = line.split("\\|");
					try {
						if(parts.length > 0) {
							value = parts[parts.length-1];
						}
					} catch (Exception e) {
						System.out.println("failed to parse file: " + e.getMessage());
					}
				}
			}
		}
		return value;
	}

	/**
	 * Returns the new created model cImage.
	 * Models not found from the original files are imported as new, in existing mode models that differ by md5
	 * are imported again and the old CImage is deleted.
	 * @param app
	 * @param cpatient
	 * @param caseImage
	 * @param orig3DModelCImage
	 * @param orig3DModelMd5
	 * @param modelFile
	 * @param modelFileName
	 * @param stlType
	 * @param scanId
	 * @param runningMode 
	 * @return
	 */
	public static CImage import3DModel(IRxApplication app, CPatient cpatient, CImage caseImage, 
			CImage orig3DModelCImage, final String orig3DModelMd5, File modelFile, final String modelFileName, 
			final int stlType, final String scanId, int runningMode) {
		CImage importedModel = null;
		try {
			// Files of 10 bytes or less are treated as missing, and nothing is imported.
			if(modelFile.exists() && (modelFile.length() > 10)) {
				String modelFileComment = "Modelfile";
				if(modelFileName != null && !modelFileName.isEmpty()) {
					int dot = modelFileName.lastIndexOf('.');
					modelFileComment = (dot >= 0)?modelFileName.substring(0, dot):modelFileName;	
				}
				// Tooth numbers in the comment are converted unless the value from getGN(100, 0)
				// is 1. Example: "prep.stl" gives the comment "Prep".
				int defaultToothNumbering = RxSettings.getGN(100,0);
				modelFileComment = (defaultToothNumbering == 1 )?modelFileComment:replaceAdaNumbersWithFdi(modelFileComment);

				// Capitalize the first letter of the comment
				modelFileComment = firstLetterToCapital(modelFileComment);

				// In existing mode, skip the import when the model file is unchanged
				if(runningMode == RUN_MODE_EXISTING && (orig3DModelCImage != null) 
						&& ((orig3DModelCImage == null) || (getMd5ForFile(modelFile).equalsIgnoreCase(orig3DModelMd5)))) {
					RxLogWriter.writeLogMsg("No update done for STL file...");
				} else {
					RxLogWriter.writeLogMsg("Importing, Model file comment: "+modelFileComment);
					importedModel = ImportTools.import3dModel(app, cpatient, modelFile, 
							4, 
							create3dModelParams(), 
							create3dModelAttributes(caseImage, modelFileComment, scanId, stlType, app.getCurrentUser()),
							Optional.of(Integer.valueOf(10))
					);

					// delete the old 3d modelCimage if a new one is successfully created
					if(importedModel != null && runningMode == RUN_MODE_EXISTING && orig3DModelCImage != null) {
						deleteOriginal3DModelFromDB(app.getImagingProxy(), orig3DModelCImage);
					}
				}
			} else {
				RxLogWriter.writeLogMsg("FAILED to import requested stl '"+modelFileName+"' : file was NOT found.");
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("FAILED to import requested stl '"+modelFileName+"' : " + e.getMessage());
			e.printStackTrace(System.out);
		}
		return importedModel;
	}

	/**
	 * Construct a list of image attributes for an imported 3D model. Autostorage                
	 * @param cadCamCaseCImage 
	 * @param name 
	 * @param scanId 
	 * @param stlType 
	 * @param user 
	 * @return list of image attributes
	 */
	private static LinkedList<ImageAttrib> create3dModelAttributes(CImage cadCamCaseCImage, String name, String scanId,
			int stlType, CUser user) {
		CImage tempCImage = new CImage(new ImageInfo(), null);
		if(name != null){
			tempCImage.replaceAttribute(2, name);
		}
		if(scanId != null){
			tempCImage.replaceAttribute(740, scanId);
		}
		if (cadCamCaseCImage.getImageID() > 0){
			tempCImage.replaceAttribute(625, cadCamCaseCImage.getImageID());
		}
		tempCImage.replaceAttribute(1100, stlType);
		PMDcmTools.addAutostorageAttrib(tempCImage, (user != null)?user.getPersonID():0);
		PMDcmTools.copyWorklistInfo(cadCamCaseCImage, tempCImage);
		PMDcmTools.addWorkstationInfo(tempCImage);

		return tempCImage.getAttributes();
	}

	/**
	 * Returns null - models have no parameters
	 * @return
	 */
	private static LinkedList<ImageParam> create3dModelParams() {
		return null;
	}

	/**
	 * Change the first letter to capital without changing other letters
	 * @param input
	 * @return
	 */
	private static String firstLetterToCapital(final String input) {
		// Strings of one character are returned unchanged.
		if(input != null && input.length() > 1) {
			return input.substring(0, 1).toUpperCase() + input.substring(1);
		}
		return input;
	}

	/**
	 * Read the inventory file and parse the case name
	 * @param inventory_file
	 * @param scanId 
	 * @return
	 */
	private static String parseCaseName(File inventory_file, String scanId) {
		// Without an inventory file the scan ID is the case name.
		String caseName = scanId;
		BufferedReader input = null;
		if(!inventory_file.isFile()) {
			return caseName;
		} else {
			try {  
				FileInputStream inStream = new FileInputStream(inventory_file); 
				input = new BufferedReader( new InputStreamReader(inStream));
				String line;
				// Only the first line containing tracking_name is used.
				while(( line = input.readLine())!= null) {
					// Get the tracking name - this includes the case name
					// Tracking name: [date time] - CaseName
					if (line.contains("tracking_name")) {
						String caseNameBase = "";
						// Example: "tracking_name [x] - Bridge" gives "Bridge". A line without ']'
						// gives an empty name, and the scan ID is used instead.
						if(line.indexOf("]") > 0) {
							caseNameBase = line.substring(line.indexOf("]") + 1, line.length()).trim();
						}
						if(caseNameBase.length() > 1 && caseNameBase.startsWith("-")) {
							caseNameBase = caseNameBase.substring(1, caseNameBase.length()).trim();
						}
						caseName = caseNameBase;
						int defaultToothNumbering = RxSettings.getGN(100,0);
						caseName = (defaultToothNumbering == 1 )?caseName:replaceAdaNumbersWithFdi(caseName);
						
						break;
					}
				}
			}   
			catch(Exception e) {
				e.printStackTrace(System.out);
			} finally {
				try {
					if(input != null) {
						input.close();
					}
				} catch(IOException e) {
					e.printStackTrace(System.out);
				}
			}

		}
		// If caseName is null or empty, set it to scan id as default
		if(caseName == null || caseName.isEmpty()) {
			caseName = scanId;
		}

		System.out.println("caseName: "+caseName);

		return caseName;
	}
	
	public static void main__(String[] test) {
		String result = replaceAdaNumbersWithFdi("koke1lu32, ja fd 12 case");
		System.out.println("result: "+result);
	}

	/**
	 * Replace the tooth numbers in ADA format with FDI format
	 * @param original
	 * @return
	 */
	private static String replaceAdaNumbersWithFdi(final String original) {
		// Any failure, such as a number outside the ADA2FDI table or one too long for an int, is
		// caught, and the text is returned unchanged.
		String result = new String(original);
		
		try {
			Scanner sc = new Scanner(original);

			Pattern pattern = Pattern.compile("\\d+");
			String token = null;
			ArrayList<String> tokens = new ArrayList<String>();
			// Collects every run of digits in order of appearance. Text without digits yields no
			// tokens and comes back as is.
			while ((token = sc.findInLine(pattern)) != null) {
				tokens.add(token);
			}
			String remainingResult = original;
			int prevIndex = tokens.size()-1;

			// This storage is for iterating in reverse order to handle the strings the correct way
			String nameParts[] = new String[tokens.size()];

			// Tokens are handled from last to first. Each time, the remaining text is cut at the
			// last occurrence of the number. Every cut piece starts at its number and runs to the
			// end of what is left, so each number is replaced exactly once. A replacement that
			// itself contains digits is never matched again. Example: "Crown 3 and 14" gives
			// tokens 3 and 14, the pieces "14" and "3 and ", and the untouched remainder "Crown ".
			for (int i = (tokens.size()-1); i >=0; i--) {

				String numStr = tokens.get(i);

				String part = remainingResult.substring(remainingResult.lastIndexOf(numStr), remainingResult.length());

				remainingResult.lastIndexOf(numStr);

				remainingResult = remainingResult.substring(0, remainingResult.lastIndexOf(numStr));
				String newPart = part.replace(numStr, ICadCamServices.TOOTH_ADA2FDI[Integer.parseInt(numStr)]);			

				nameParts[i] = newPart;
			}

			// Text before the first number stays as it is, and the converted pieces are appended
			// in their original order.
			result = remainingResult;
			for (String namePart : nameParts) {
				result += namePart;
			}
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
		}

		return result;
	}

	
	/**
	 * Delete the original 3D model image from the DB
	 * @param imagingProxy
	 * @param cimage
	 */
	private static void deleteOriginal3DModelFromDB(IImagingProxy imagingProxy, CImage cimage) {
		try {
			imagingProxy.deleteImage(cimage);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	public static int CASETYPE_PLANCAD5 = 1;
	public static int CASETYPE_PLANCAD6 = 2;
	
	/**
	 * Combine common case data from case - the case is imported from the root folder 
	 * and not based on inventory file
	 * @param app
	 * @param caseCimage
	 * @param cpatient
	 * @return Combined CImage for the case
	 * @param serverTimestamp 
	 * @param scanId 
	 * @param importSummaryFiles true if summary files are imported, false if skipping (handled by caller)
	 */
	protected static CImage importOrUpdateCase(IRxApplication app, CWorklistEntry worklistEntry, CImage caseCimage, CPatient cpatient, 
			String zipFilename, String fpathpar, final String caseName, long serverTimestamp, final String scanId, 
			boolean importFileBytes, boolean importSummaryFiles, int caseType) {
		// If the zip cannot be read, the case is still stored, with an empty byte array.
		byte[] caseFileBytes = new byte[0];
		try {
			// Read the content file as byte array
			if(importFileBytes){
				caseFileBytes = FileTools.readAsBytes(zipFilename);
				RxLogWriter.writeLogMsg("CAD/CAM case zip bytes: "+caseFileBytes.length);
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("CAD/CAM case zip import FAILED: "+e.getMessage());
			e.printStackTrace(System.out);
		}
		
		ImageInfo caseImageInfo = new ImageInfo();
		ImageInfo oldImageInfo = null;
		try {
			if(caseCimage != null) {
				// oldImageInfo stays null only for a new case, and it selects insert or update
				// below.
				oldImageInfo = new ImageInfo(caseCimage.getImageInfo());
				caseImageInfo = new ImageInfo(caseCimage.getImageInfo());
			} else {
				caseImageInfo = new ImageInfo(); 
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		caseImageInfo.setPatientID(cpatient.getPersonID());
		caseImageInfo.setUpdatedBy(app.getCurrentUser().getPersonID());
		caseImageInfo.setUpdatedDate(0);
		caseImageInfo.setUpdatedTime(0);
		caseImageInfo.setImageType(9);
		caseImageInfo.setImageSubType(130);

		// Get the suffix of the file and add it to db
		int dot = zipFilename.lastIndexOf('.');
		// Example: a zip named "1234.zip" gives "zip". A name without a dot gives "-".
		String extension =  (dot >= 0)?zipFilename.substring(dot+1):"-";
		caseImageInfo.setImageFormat(extension);
		caseImageInfo.setImageSize( (caseFileBytes != null)?caseFileBytes.length:0 );
		caseImageInfo.setOperatorID(getCurrentUserPersionId(app));
		if(caseCimage == null) {
			caseCimage = new CImage(caseImageInfo, caseFileBytes);
		} else {
			caseCimage.setImageInfo(caseImageInfo);
			caseCimage.setImageArr(caseFileBytes);
		}
		caseCimage.replaceAttribute(624, 		extension);
		caseCimage.replaceAttribute(623, 	new File(zipFilename).getName());
		caseCimage.replaceAttribute(23, 			getCurrentUserPersionId(app));
		caseCimage.replaceAttribute(1101, caseName);
		caseCimage.replaceAttribute(1106, caseType);
		// Scan id and timestamp
		caseCimage.replaceAttribute(1103, scanId);
		caseCimage.replaceAttribute(1104, Long.toString(serverTimestamp));
		String filePath = null;
		try {
			filePath = app.getImagingProxy().getImagePath(caseCimage.getImageInfo());
		} catch (Exception e1) {
			RxLogWriter.writeStackTrace(e1);
		}
		boolean isLocalSavePath = false;
		// The image is sent without data at first. The real bytes are put back on it after the
		// database work.
		byte[] dummyBytes = new byte[0];
		caseCimage.setArrImage(dummyBytes);
		
		// When the server image path exists and is writable from this client, the record is
		// inserted without data. The zip is then written straight to the path in attribute 1, so
		// the bytes are not sent through the proxy. The RMI property forces the proxy path.
		boolean isAlwaysRmiMode = RxProperties.getBoolProperty(RxProperties.KEY_B_CADCAM_USE_RMI );
		if(!isAlwaysRmiMode && filePath != null){
			File p = new File(filePath);
			if(p.exists() && p.canWrite()) {
				isLocalSavePath = true;
			}
		}
		
		boolean caseInDb = false;
		try {
			if(oldImageInfo == null) {
				RxLogWriter.writeLogMsg("Image case is new, importing...");
				// Add worklist info to image cImage
				 if (worklistEntry != null)
				 {
					 PMDcmTools.addWorklistInfo(caseCimage, worklistEntry);
				 }
				
				PMDcmTools.addWorkstationInfo(caseCimage);
				
				if(isLocalSavePath) {
					caseCimage = ImageTools.insertImage(app.getImagingProxy(), cpatient, null, caseCimage, dummyBytes, getClientWorkstationDeviceId(app), false);
					String strFileName = caseCimage.getStringAttrib(1);
					FileTools.writeByteArr(strFileName, caseFileBytes, false);
				} else {
					caseCimage = ImageTools.insertImage(app.getImagingProxy(), cpatient, null, caseCimage, caseFileBytes, getClientWorkstationDeviceId(app), false);
				}
				caseInDb = true;
				RxLogWriter.writeLogMsg("Imported image id: "+caseCimage.getImageID());
				
				IImagingServices imagingServices = (IImagingServices) app.getServiceProvider(IImagingServices.class);
				if(imagingServices != null) {
					// Use a new CImage instance without image data
					ImageInfo tmpImageInfo = new ImageInfo(caseCimage.getImageInfo());
					CImage tmpCImage = new CImage(tmpImageInfo, null, null);
					imagingServices.addImage(
							new CDecodedImage(tmpCImage));
				}
			} else {
				boolean isSanityCheckOk = doSanityCheck(app.getImagingProxy(), caseCimage);
				if(isSanityCheckOk) {
					RxLogWriter.writeLogMsg("Image case is existing, updating...");
					
					// With no bytes, as when importFileBytes is false, only the record's info and
					// attributes are updated.
					if(caseFileBytes != null && caseFileBytes.length > 0) {
						if(isLocalSavePath) {
							String strFileName = caseCimage.getStringAttrib(1);
							FileTools.writeByteArr(strFileName, caseFileBytes, false);
						} else {
							caseCimage = app.getImagingProxy().updateExistingImage(caseCimage, caseFileBytes, null);
						}
					}
					caseCimage = app.getImagingProxy().updateImage(caseCimage);
					caseInDb = true;
					RxLogWriter.writeLogMsg("Updated image id: "+caseCimage.getImageID());
				} else {
					// A stored record that does not match this case is left alone, and the case is
					// inserted as a new image.
					RxLogWriter.writeLogMsg("UNEXPECTED: Sanity check result "+caseCimage.getImageID()+" not expected... Import as new image");					
					// Reset the id so that the case is inserted as a new image
					caseCimage.getImageInfo().setImageID(0);
					if(isLocalSavePath) {
						caseCimage = ImageTools.insertImage(app.getImagingProxy(), cpatient, null, caseCimage, dummyBytes, getClientWorkstationDeviceId(app), false);
						String strFileName = caseCimage.getStringAttrib(1);
						FileTools.writeByteArr(strFileName, caseFileBytes, false);
					} else {
						caseCimage = ImageTools.insertImage(app.getImagingProxy(), cpatient, null, caseCimage, caseFileBytes, getClientWorkstationDeviceId(app), false);
					}
					caseInDb = true;
					RxLogWriter.writeLogMsg("Imported image id: "+caseCimage.getImageID());
				}
			}
			// Puts the zip bytes back on the returned image.
			caseCimage.setArrImage(caseFileBytes);
		} catch (RemoteException e) {
			e.printStackTrace(System.out);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

		// Summaries are attached only once the case is in the database. Otherwise null is
		// returned.
		if(caseInDb && caseCimage != null) {
			// Get summary name and import it as an attachment
			// also get 3shape summary file and add it to db	            	                	
			if(importSummaryFiles){
				String summaryFilename = fpathpar + FileTools.getFileSeparator() + 
						STL_FOLDER + FileTools.getFileSeparator() + SUMMARY_FILE;
				// The two summary.xml files go to separate case attributes: 1102 from the stl
				// folder and 1105 from export_3shape. A missing or empty file is skipped.
				importSummaryFileAsAttachment(app, caseCimage, cpatient, summaryFilename, 1102, "Restoration Plans");

				String summaryFilename3shape = fpathpar + FileTools.getFileSeparator() + 
						EXP_3SHAPE_FOLDER + FileTools.getFileSeparator() + SUMMARY_FILE;
				importSummaryFileAsAttachment(app, caseCimage, cpatient, summaryFilename3shape, 1105, "Restoration Plans 3Shape");
			}
			return caseCimage;
		} else {
			RxLogWriter.writeLogMsg("CAD/CAM Case import to db not successful... Skipping the attributes.");
		}
		return null;
	}


	/**
	 * Check that the content of the imported case and db case match
	 * @param caseCimage
	 * @return
	 */
	public static boolean doSanityCheck(IImagingProxy imagingProxy, CImage caseCimage) {
		// The stored record with the same ID must match patient, type, subtype and format. For
		// subtype 130, the scan ID attribute 1103 must also match, or, when that is absent, the
		// file name attribute 623. A case image with neither attribute, or any error, fails the
		// check.
		boolean sanityCheckOk = true;
		try {
			boolean isCaseImage = false;
			ImageInfo checkImage = new ImageInfo();
			checkImage.setImageID(caseCimage.getImageID());
			LinkedList<ImageInfo> checkImages = imagingProxy.getImageInfos(checkImage);
			for (ImageInfo imInfo : checkImages) {
				if(imInfo.getPatientID() != caseCimage.getImageInfo().getPatientID()) {
					sanityCheckOk = false;
					RxLogWriter.writeLogMsg("Unexpected san check result p: "+imInfo.getPatientID() + " / " +caseCimage.getImageInfo().getPatientID());
				}
				if(imInfo.getImageType() != caseCimage.getImageInfo().getImageType()) {
					sanityCheckOk = false;
					RxLogWriter.writeLogMsg("Unexpected san check result it: "+imInfo.getImageType() + " / " +caseCimage.getImageInfo().getImageType());
				}
				if(imInfo.getImageSubType() != caseCimage.getImageInfo().getImageSubType()) {
					sanityCheckOk = false;
					RxLogWriter.writeLogMsg("Unexpected san check result ist: "+imInfo.getImageSubType() + " / " +caseCimage.getImageInfo().getImageSubType());
				}
				if(!imInfo.getImageFormat().equalsIgnoreCase(caseCimage.getImageInfo().getImageFormat())) {
					sanityCheckOk = false;
					RxLogWriter.writeLogMsg("Unexpected san check result if: "+imInfo.getImageFormat() + " / " +caseCimage.getImageInfo().getImageFormat());
				}
				if(imInfo.getImageSubType() == 130) {
					isCaseImage = true;
				}
			}
			if(isCaseImage) {

				boolean scanIdOrFilenameAttribFound = false;
				ImageAttrib checkAttrib = new ImageAttrib();
				checkAttrib.setImageID(caseCimage.getImageID());
				LinkedList<ImageAttrib> checkAttribs = imagingProxy.selectImageAttrib(checkAttrib);

				// First try to find the scan id from the attributes
				for (ImageAttrib imAttrib : checkAttribs) {
					if(imAttrib != null && imAttrib.getAttribType() == 1103) {
						ImageAttrib caseAttrib = caseCimage.getAttrib(1103);
						scanIdOrFilenameAttribFound = true;
						if(caseAttrib != null) {
							String checkScanId = imAttrib.getStringValue();
							String caseScanId = caseAttrib.getStringValue();
							// An empty stored scan ID counts as a mismatch.
							if(checkScanId != null && caseScanId != null && !checkScanId.isEmpty() && checkScanId.equalsIgnoreCase(caseScanId)) {
								// All ok, nothing to do
							} else {
								RxLogWriter.writeLogMsg("Unexpected san check result at_si: "+checkScanId + " / " +caseScanId);
								sanityCheckOk = false;
							}
						} else {
							RxLogWriter.writeLogMsg("Unexpected san check result at_si: NA");
							sanityCheckOk = false;

						}

					}
				}
				// Otherwise compare the original filename
				if(!scanIdOrFilenameAttribFound) {
					for (ImageAttrib imAttrib : checkAttribs) {
						if(imAttrib != null && imAttrib.getAttribType() == 623) {
							ImageAttrib caseAttrib = caseCimage.getAttrib(623);
							scanIdOrFilenameAttribFound = true;
							if(caseAttrib != null) {
								String checkAttachmentName = imAttrib.getStringValue();
								String caseAttachmentName = caseAttrib.getStringValue();
								if(checkAttachmentName != null && caseAttachmentName != null && 
										!checkAttachmentName.isEmpty() && checkAttachmentName.equalsIgnoreCase(caseAttachmentName)) {
									// All ok, nothing to do
								} else {
									RxLogWriter.writeLogMsg("Unexpected san check result at_on: "+checkAttachmentName + " / " +caseAttachmentName);
									sanityCheckOk = false;
								}
							} else {
								RxLogWriter.writeLogMsg("Unexpected san check result at_on: NA");
								sanityCheckOk = false;

							}

						}
					}					
				}
				if(!scanIdOrFilenameAttribFound) {
					// Not identifiable, error!
					sanityCheckOk = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			// To be on the safe side
			sanityCheckOk = false;
		}
		return sanityCheckOk;
	}

	/**
	 * Add the summary file as an attachment for the CAD/CAM case
	 * @param caseCimage 
	 * @param summaryFilename 
	 * @param attribType 
	 * @param fileComment 
	 */
	private static void importSummaryFileAsAttachment(IRxApplication app, CImage caseCimage, CPatient cpatient, String summaryFilename, 
			int attribType, String fileComment) {
		// The case attribute attribType holds the attachment's image ID. When it points to an
		// existing image, that image is updated instead of a new one being inserted.
		File summaryFile = new File(summaryFilename);
		byte[] xmlFileBytes = null;
		try {
			if(summaryFile.isFile()) {
				xmlFileBytes = FileTools.readAsBytes(summaryFile);
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		if(xmlFileBytes != null && xmlFileBytes.length > 0) {
			try {
				ImageAttrib oldAttrib = (caseCimage != null)?caseCimage.getAttrib(attribType):null;
				CImage attCimage = null;
				boolean oldAttCimageFound = false;
				ImageInfo attImageInfo = new ImageInfo();
				attImageInfo.setPatientID(cpatient.getPersonID());
				attImageInfo.setImageType(9);
				// If we already have imported the attachment before, get it from db
				if(oldAttrib != null) {
					attImageInfo.setImageID(oldAttrib.getIntValue());
					attCimage = app.getImagingProxy().getCImage(attImageInfo, false, false);
					if(attCimage != null) {
						oldAttCimageFound = true;
					}
				}									

				// The attachment is dated by the summary file's last modification time.
				long filedate = summaryFile.lastModified();
				Calendar ca = Calendar.getInstance();
				ca.setTimeInMillis(filedate);
				int dateint = RxTimeTools.getDateInt(ca);
				int timeint = RxTimeTools.getTimeInt(ca);
				attImageInfo.setImageDate(dateint);
				attImageInfo.setImageTime(timeint);
				attImageInfo.setUpdatedDate(0);
				attImageInfo.setUpdatedTime(0);
				attImageInfo.setImageSize( (xmlFileBytes != null)?xmlFileBytes.length:0 );
				int dot = summaryFilename.lastIndexOf('.');
				String extension =  (dot >= 0)?summaryFilename.substring(dot+1):"-";
				attImageInfo.setImageFormat(extension);
				attImageInfo.setOperatorID(getCurrentUserPersionId(app));
				if(attCimage == null) {
					attCimage = new CImage(attImageInfo, xmlFileBytes);
				}
				attCimage.replaceAttribute(2, fileComment);
				attCimage.replaceAttribute(624, 		extension);
				attCimage.replaceAttribute(623, 	summaryFile.getName());
				attCimage.replaceAttribute(625, 			caseCimage.getImageID());
				attCimage.replaceAttribute(23, 			getCurrentUserPersionId(app));
				if(!oldAttCimageFound) {				
					attCimage = ImageTools.insertImage(app.getImagingProxy(), cpatient, null, attCimage, xmlFileBytes, getClientWorkstationDeviceId(app), false);
				} else {
					boolean isSanityCheckOk = doSanityCheck(app.getImagingProxy(), attCimage);
					if(isSanityCheckOk) {
						attCimage = app.getImagingProxy().updateExistingImage(attCimage, xmlFileBytes, null);
						attCimage = app.getImagingProxy().updateImage(attCimage);
					} else {
						RxLogWriter.writeLogMsg("UNEXPECTED: Attachment: Sanity check result "+attCimage.getImageID()+" not expected... Import as new image");					
						// Reset the id so that the attachment is inserted as a new image
						attCimage.getImageInfo().setImageID(0);
						attCimage = ImageTools.insertImage(app.getImagingProxy(), cpatient, null, attCimage, xmlFileBytes, getClientWorkstationDeviceId(app), false);
					}
				}

				ImageAttrib attachmentAttrib = new ImageAttrib();
				attachmentAttrib.setAttribType(attribType);
				attachmentAttrib.setImageID(caseCimage.getImageID());
				attachmentAttrib.setIntValue(attCimage.getImageID());
				
				if(attachmentAttrib != null) {
					if(oldAttrib == null && caseCimage != null) {
						attachmentAttrib = app.getImagingProxy().updateImageAttrib(null, attachmentAttrib);
						caseCimage.replaceAttribute(attachmentAttrib);
						RxLogWriter.writeLogMsg("New attachmentAttribute created", true);
					} else if(caseCimage != null) {
						// Reusing the old attribute ID updates the existing link instead of adding
						// a second one.
						if(oldAttrib != null) {
							attachmentAttrib.setAttribID(oldAttrib.getAttribID());
						}
						attachmentAttrib = app.getImagingProxy().updateImageAttrib(oldAttrib, attachmentAttrib);
						caseCimage.replaceAttribute(attachmentAttrib);
						RxLogWriter.writeLogMsg("Old attachmentAttribute updated", true);
					}
				}

			} catch (RemoteException e) {
				e.printStackTrace(System.out);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
	}

	/**
	 * Get the md5 for a file
	 * @param file
	 * @return
	 */
	protected static String getMd5ForFile(final File file) {
		String fileMD5 = "";
		try {
			if(file != null && file.isFile()) {
				fileMD5 = FileTools.getMD5Checksum(file);
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return fileMD5;
	}	

	/**
	 * Get server time
	 * @param app
	 * @return
	 */
	public static long getServerTime(IRxApplication app) {
		// Returns 0 on failure, which updateCaseInfoFile treats as keeping the stored timestamp.
		long serverTimestamp = 0;
		try {
			serverTimestamp = app.getBaseProxy().getServerTime().m_Millis;
		} catch (RemoteException re) {
			RxLogWriter.writeLogMsg("Failed to get server time: "+re.getMessage());
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Failed to get server time: "+e.getMessage());
		}
		return serverTimestamp;
	}

	/**
	 * Get client workstation id
	 * @return
	 */
	private static int getClientWorkstationDeviceId(IRxApplication app) {
		// -1 stands for no client workstation.
		if(app.getClientWorkstation() == null) {
			return -1;
		} else {
			return app.getClientWorkstation().getDeviceID();				
		}	
	}

	/**
	 * Get current user id
	 * @return
	 */
	private static int getCurrentUserPersionId(IRxApplication app) {
		CUser user = app.getCurrentUser();
		// -1 stands for no current user.
		return (user == null)?-1:user.getPersonID();
	}	

	/**
	 * Get cad cam launch target configuration
	 * @param baseProxy
	 * @return
	 */
	public static LaunchTarget getCadCamLaunchTarget(IBaseProxy baseProxy) {
		// The launch target is looked up once and kept in a static field shared by all instances.
		// When no target named L_TARGET_NAME exists, the field stays null and the lookup is
		// repeated on every call.
		if(m_cadcamLaunchTarget == null && baseProxy != null) {
			LinkedList<LaunchTarget> targets = DbTools.getLaunchTargets(baseProxy, 0);
			for (LaunchTarget t : targets) {
				if(L_TARGET_NAME.equals(t.getName())) {
					m_cadcamLaunchTarget = t;
					break;
				}
			}
		}
		return m_cadcamLaunchTarget;
	}
	
	/**
	 * @param baseProxy
	 * @return generated local cache folder path
	 */
	public static String getLocalCacheFolderPathForCadCam(IBaseProxy baseProxy) {
		return getLocalCacheFolderPath(getCadCamLaunchTarget(baseProxy));
	}

	/**
	 * Get the folder path of the case folder structure
	 * @param launchTarget
	 * @return generated local cache folder path
	 */
	public static String getLocalCacheFolderPath(final LaunchTarget launchTarget) {
		String cmdLine = null;
		if(launchTarget != null) {
			cmdLine = launchTarget.getCommandLine();
		}
		String configuredLocalCacheFolderPath = null;
		if(cmdLine != null) {
			Scanner sc = new Scanner(cmdLine);

			// A token is either a quoted string or a run of non-space characters. The last token
			// containing "-pdpath" in any case wins, and the text after its first '=' becomes the
			// path. Example: -pdpath=D:\cases yields "D:\cases" plus a trailing separator.
			Pattern pattern = Pattern.compile("\"([^\"]*)\"|(\\S+)");
			String token = null;
			while ((token = sc.findInLine(pattern)) != null) {
				if(token.toLowerCase().contains("-pdpath")) {
					String[] tokenParts = token.split("=");
					if(tokenParts != null && tokenParts.length > 1) {
						configuredLocalCacheFolderPath = tokenParts[1];
					}
				}
			}
			if(configuredLocalCacheFolderPath != null) {
				if(configuredLocalCacheFolderPath.startsWith("\"")) {
					configuredLocalCacheFolderPath = configuredLocalCacheFolderPath.substring(1, configuredLocalCacheFolderPath.length());
				}
				if(configuredLocalCacheFolderPath.endsWith("\"")) {
					configuredLocalCacheFolderPath = configuredLocalCacheFolderPath.substring(0, configuredLocalCacheFolderPath.length()-1);
				}
				// An option that is present but empty gives null, meaning no cache folder. A
				// missing option or launch target falls back to the default folder instead.
				if(configuredLocalCacheFolderPath.length() == 0) {
					return null;
				}
			}
		}

		// If this is missing, use this as default location
		StringBuilder sb = new StringBuilder(256);
		if(configuredLocalCacheFolderPath == null) {
			sb.append(getDefaultLocalCacheFolderPath());
		} else {
			sb.append(configuredLocalCacheFolderPath);
			if(!configuredLocalCacheFolderPath.endsWith(FileTools.getFileSeparator())) {
				sb.append(FileTools.getFileSeparator());
			}
		}

		return sb.toString();
	}

	public static String getDefaultLocalCacheFolderPath() {
		StringBuilder sb = new StringBuilder(256);
		sb.append(getWinBaseDirCADCAM());
		sb.append("patients");
		sb.append(FileTools.getFileSeparator());
		return sb.toString();
	}
	

    
    
    public class CadCamCaseStatusDetector {

        private final File m_file;
		
		public class CaseInfoFile
		{
			/**
			 * Zero and "" stand for values missing from the file.
			 */
			public Long caseTimestamp = 0L;
			public Long caseOpenTimestamp = 0L;
	
			public Integer caseImageId = 0;
			public String firstName = "";
			public String lastName = "";
			public String patientId = "";
			public Boolean skipCrashAndExpiryTest = false;		
		}
		
		private CaseInfoFile m_caseFile = null;
		
		public CaseInfoFile getCaseInfoFile()
		{
			return m_caseFile;
		}
		
        /**
         * Constructor
         * @throws IllegalArgumentException if casePath is null
         */
        public CadCamCaseStatusDetector(final String casePath) {
            if (casePath == null) 
                throw new IllegalArgumentException();
            m_file = new File(casePath);
            
            process();
        }
        
        /**
         * Constructor
         */
        public CadCamCaseStatusDetector(final File caseFolder) {
            m_file = caseFolder;
            
            process();
        }
        
		private void process()
		{
			
			System.out.println(m_file.isDirectory());
			System.out.println(m_file.getParentFile());
			
			// Only a folder whose parent path ends with "restorations" is read. Otherwise, or
			// without caseinfo.txt, getCaseInfoFile returns null.
			if (m_file.isDirectory() && m_file.getParent().endsWith(RESTORATIONS))
			{
				String caseinfoTxtPath = m_file.getAbsolutePath() + FileTools.getFileSeparator() + PINFOPATH + FileTools.getFileSeparator() + "caseinfo.txt" ;
				File caseinfo = new File(caseinfoTxtPath);
				
				if (caseinfo != null && caseinfo.isFile())
				{
					m_caseFile = new CaseInfoFile();
					LinkedList<String> caseInfoLines = null;
					try {
						caseInfoLines = FileTools.readTextFile(caseinfo, false);
					} catch (Exception e1) {
						System.out.println("Failed to read caseinfo txt file: " +e1.getMessage());
					}
					if (caseInfoLines != null && caseInfoLines.size() > 0)
					{
						for (String line : caseInfoLines) {
							// Each line is parsed on its own, and a bad value is reported while
							// the field keeps its default.
							try {
								if(line.contains(INFO_TIMESTAMP)) {
									String parts[] = line.split("\\|");
									if(parts.length > 0) {
										m_caseFile.caseTimestamp =  Long.parseLong(parts[parts.length-1]);
									}
								}
								
								if(line.contains(INFO_CASE_OPEN_TIME)) {
									String parts[] = line.split("\\|");
									if(parts.length > 0) {
										m_caseFile.caseOpenTimestamp = Long.parseLong(parts[parts.length-1]);
									}
								}
								if(line.contains(INFO_CASE_IMAGE_ID)) {
									String parts[] = line.split("\\|");
									if(parts.length > 0) {
										m_caseFile.caseImageId = Integer.parseInt(parts[parts.length-1]);
									}
								}
								// skipcleanandrescue is read here but never written by
								// updateCaseInfoFile.
								if(line.contains("skipcleanandrescue|")) {
									String parts[] = line.split("\\|");
									if(parts.length > 0) {
										m_caseFile.skipCrashAndExpiryTest= Boolean.parseBoolean(parts[parts.length-1]);
									}
								}
								if(line.contains(INFO_FIRSTNAME)) {
									String parts[] = line.split("\\|");
									if(parts.length > 0) {
										m_caseFile.firstName= parts[parts.length-1];
									}
								}
								if(line.contains(INFO_LASTNAME)) {
									String parts[] = line.split("\\|");
									if(parts.length > 0) {
										m_caseFile.lastName= parts[parts.length-1];
									}
								}
								if(line.contains(INFO_PATIENT_ID)) {
									String parts[] = line.split("\\|");
									if(parts.length > 0) {
										m_caseFile.patientId= parts[parts.length-1];
									}
								}
							} catch (Exception e) {
								System.out.println("failed to parse param: " + e.getMessage());
							}
						}
					}
				}
			}
		}
    }
}
