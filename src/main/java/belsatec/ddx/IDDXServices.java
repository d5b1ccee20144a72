/*
 * Declares the operations a client of the case cloud service offers: application info and account
 * lookup, user key setup, creating a case and opening a file, listing and fetching cases and case
 * files, replacing a case file, naming the export file, change listeners, an export status flag
 * and a task queue. Paths and identifiers are passed as plain strings, and many calls return an
 * int.
 */
package belsatec.ddx;

import java.util.Map;

import ralradex.tools.ICloudProgressCounter;

/**
 * Interface for DDX Cloud Services
 */
public interface IDDXServices {	

	int appGetInfo(String paramInCvtishnum, String appDirectoryPath);
	
	int getAccounts(String paramInDirectoryPath);
	
	/**
	 * Takes a public and a private key as strings; bAreKeysSet is the query named to match it.
	 */
	void setUserKeys(String p_iPubKey, String p_iPriKey);
	
	boolean bAreKeysSet();

	boolean setCaseNewWB(String paramInXMLFile, final Map<String, String> p_pmid_map);

	boolean openFileWithWB(String paramInFilePath);

	int getCaseTokenTranslate(String paramInCvtishnum, String paramInCaseId);

	int getCasesGetPractice(String paramInCvtishnum, String tokenFilePath, String exportFilePath);

	int getCasesGetLab(String paramInCvtishnum, String tokenFilePath, String exportFilePath, String searchFilter);
	/**
	 * get case files by search name/lastname
	 * 
	 * @param 	paramInCvtishnum
	 * @param 	tokenFilePath - token used to authenticate this transfer
	 * @param 	paramInCaseId - search name
	 * @return
	 */
	int getCasesGet(String paramInCvtishnum, String tokenFilePath, String paramInCaseId);

	int getCaseGet(String paramInCvtishnum, String tokenFilePath, String exportFilePath, String paramInCaseId);

	/**
	 * getFileGet and setCaseFileReplaceExt both take an ICloudProgressCounter from the caller,
	 * together with the path and token strings.
	 */
	int getFileGet(String paramInCvtishnum, String paramInACODEString, String paramInPathExportFile, String userInfoNameAndTrnum_caserlstr, String userInfoNameAndTrnum_token, ICloudProgressCounter progressCounter);	

	int setCaseFileReplaceExt(String paramInCvtishnum, String paramInCBufscompressedfileName, String paramInCoutFile, String userInfoNameAndTrnum_cpathcsz, String userInfoNameAndTrnum_caserlstr, String userInfoNameAndTrnum_token, ICloudProgressCounter progressCounter);
	
	String getExportFolderName();

	boolean setExportFileName(String exportFilePath);

	String getExportFileName();

	/**
	 * Listener registration is paired with removeDDXChangeListener below.
	 */
	void addDDXChangeListener(DDXChangeListener listener);

	void removeDDXChangeListener(DDXChangeListener listener);

	void setExportStatusFlag(int p_ExpflagStatus);

	int getExportStatusFlag();

	void addTask(TaskProgDDX ddxTask);
}
