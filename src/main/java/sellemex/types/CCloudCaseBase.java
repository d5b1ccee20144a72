/*
 * A serializable bean that holds one cloud case record, with getters and setters over private
 * fields. setValues overwrites every field of this record from another one. setPatient keeps the
 * numeric patient id in step with the patient object it is given. The packed int create date and
 * time are turned into display strings through RxTimeTools. Some fields, such as the update
 * timestamp, timezone and encryption method, can be set here but have no getter.
 */
package sellemex.types;

import java.io.Serializable;
import java.util.HashMap;

import ralradex.tools.RxTimeTools;
import romexis_lib_resource.typesg.Person;

/**
 * The record of one cloud case as the server keeps it in its case list: ids, the prior case link,
 * status, file, people, dates and the encrypted patient name and notes.
 */
public class CCloudCaseBase implements Serializable {

	/**
	 * Java serialization checks this value, so changing it makes records serialized with the old
	 * value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** What a case, or a piece of its content, carries. */
	public enum ModalityType {
		/**
		 * Serialized enum values are matched by constant name, so renaming a constant breaks
		 * reading stored values. Reordering the constants changes what ordinal() returns.
		 */
		FILE_2D, FILE_3D, SEPARATE_SM_FILE, BINARY_FILE, CADCAM_FILE, ORTHO_CASE, SMILEDESIGN_FILE
	}

	private String m_CaseId;
	private String m_PriorCaseId;
	private boolean m_MasterCase;
	private String m_FileName;
	private int m_FileType;
	private int m_FileStatus;
	private int m_InternalStatus;
	private int m_DataType;
	private boolean m_ReceivingCase;
	private String m_SenderEmail;
	private String m_ReceiverEmail;
	/**
	 * May be null. The getter and setter share the caller's map, while setValues gives the record
	 * its own copy.
	 */
	private HashMap<String, String> m_CaseReceivers;
	private Person m_Patient;
	/**
	 * This class has no direct setter for it; it changes only through setPatient with a non-null
	 * patient, or through setValues.
	 */
	private int m_PatientId;
	private String m_PatientUUID;
	// encrypted with the case password
	private String m_PatientName;
	private String m_CaseDescription;
	/**
	 * Packed date and time ints, with the formats given on their accessors; 0 means unset for the
	 * display strings.
	 */
	private int m_CreateDate;
	private int m_CreateTime;
	private long m_CreateTimestamp;
	private long m_UpdTimestamp;
	private String m_TimezoneId;
	private String m_Checksum;
	private long m_PackageSizeBytes;
	private String m_KonakartId;
	private String m_CloudTrailId;
	private int m_EncMethod;
	private boolean m_ShowOnList;
	private boolean m_BwCompatible;
	private boolean m_SmileDesignCase;
	private boolean m_ProcessedImages;
	private boolean m_LastCasePart;
	/** The case password as the server hands it to this receiver (decrypted with the receiver's private key); null for others. */
	private String m_CasePassword;

	public CCloudCaseBase() {
	}

	/** Takes over every field of the other record. */
	public void setValues(CCloudCaseBase other) {
		// Fields are assigned directly rather than through the setters. That means m_PatientId
		// comes from the other record as it is, and is not recomputed from m_Patient. It also lets
		// the protected receiving flag be copied.
		m_CaseId = other.m_CaseId;
		m_PriorCaseId = other.m_PriorCaseId;
		m_MasterCase = other.m_MasterCase;
		m_FileName = other.m_FileName;
		m_FileType = other.m_FileType;
		m_FileStatus = other.m_FileStatus;
		m_InternalStatus = other.m_InternalStatus;
		m_DataType = other.m_DataType;
		m_ReceivingCase = other.m_ReceivingCase;
		m_SenderEmail = other.m_SenderEmail;
		m_ReceiverEmail = other.m_ReceiverEmail;
		// A new map is made so that later puts or removes on either record do not show in the
		// other. A null map stays null.
		m_CaseReceivers = other.m_CaseReceivers != null ? new HashMap<String, String>(other.m_CaseReceivers) : null;
		// The Person object itself is shared, so changes made to it through one record are seen
		// through the other.
		m_Patient = other.m_Patient;
		m_PatientId = other.m_PatientId;
		m_PatientUUID = other.m_PatientUUID;
		m_PatientName = other.m_PatientName;
		m_CaseDescription = other.m_CaseDescription;
		m_CreateDate = other.m_CreateDate;
		m_CreateTime = other.m_CreateTime;
		m_CreateTimestamp = other.m_CreateTimestamp;
		m_UpdTimestamp = other.m_UpdTimestamp;
		m_TimezoneId = other.m_TimezoneId;
		m_Checksum = other.m_Checksum;
		m_PackageSizeBytes = other.m_PackageSizeBytes;
		m_KonakartId = other.m_KonakartId;
		m_CloudTrailId = other.m_CloudTrailId;
		m_EncMethod = other.m_EncMethod;
		m_ShowOnList = other.m_ShowOnList;
		m_BwCompatible = other.m_BwCompatible;
		m_SmileDesignCase = other.m_SmileDesignCase;
		m_ProcessedImages = other.m_ProcessedImages;
		m_LastCasePart = other.m_LastCasePart;
		// The copy also carries the decrypted case password, if the source record has one.
		m_CasePassword = other.m_CasePassword;
	}

	public String getCasePassword() {
		return m_CasePassword;
	}

	public void setCasePassword(String casePassword) {
		m_CasePassword = casePassword;
	}

	public String getCaseId() {
		return m_CaseId;
	}

	public void setCaseId(String caseId) {
		m_CaseId = caseId;
	}

	public String getPriorCaseId() {
		return m_PriorCaseId;
	}

	public void setPriorCaseId(String priorCaseId) {
		m_PriorCaseId = priorCaseId;
	}

	/** The first part of a multicase sent together. */
	public boolean isMasterCase() {
		return m_MasterCase;
	}

	public void setMasterCase(boolean masterCase) {
		m_MasterCase = masterCase;
	}

	public String getFileName() {
		return m_FileName;
	}

	public void setFileName(String fileName) {
		m_FileName = fileName;
	}

	public int getFileType() {
		return m_FileType;
	}

	public void setFileType(int fileType) {
		m_FileType = fileType;
	}

	public int getFileStatus() {
		return m_FileStatus;
	}

	public void setFileStatus(int fileStatus) {
		m_FileStatus = fileStatus;
	}

	/** 21-24, 35-37 while sending, 25-33 while receiving, 34 obsolete. */
	public int getInternalStatus() {
		return m_InternalStatus;
	}

	public void setInternalStatus(int internalStatus) {
		m_InternalStatus = internalStatus;
	}

	/** 1 when the content was made on this side. */
	public int getDataType() {
		return m_DataType;
	}

	public void setDataType(int dataType) {
		m_DataType = dataType;
	}

	/** True for a case sent to this user, false for one this user sent. */
	public boolean isReceivingCase() {
		return m_ReceivingCase;
	}

	public boolean isSentCase() {
		// Always the negation of m_ReceivingCase; there is no separate sent flag, so every case is
		// either sent or receiving.
		return !m_ReceivingCase;
	}

	/**
	 * Protected, so only subclasses and classes in this package can change the direction of a
	 * case.
	 */
	protected void setReceivingCase(boolean receivingCase) {
		m_ReceivingCase = receivingCase;
	}

	public String getSenderEmail() {
		return m_SenderEmail;
	}

	public void setSenderEmail(String senderEmail) {
		m_SenderEmail = senderEmail;
	}

	public String getReceiverEmail() {
		return m_ReceiverEmail;
	}

	public void setReceiverEmail(String receiverEmail) {
		m_ReceiverEmail = receiverEmail;
	}

	/** Receiver e-mail to its state, of every receiver of the case. */
	public HashMap<String, String> getCaseReceivers() {
		return m_CaseReceivers;
	}

	public void setCaseReceivers(HashMap<String, String> caseReceivers) {
		m_CaseReceivers = caseReceivers;
	}

	public Person getPatient() {
		return m_Patient;
	}

	public void setPatient(Person patient) {
		m_Patient = patient;
		// A null patient leaves the earlier id in place. For example, setPatient with a person of
		// id 42 and then setPatient(null) gives getPatient() null but getPatientId() still 42.
		if (patient != null) {
			m_PatientId = patient.getPersonID();
		}
	}

	public int getPatientId() {
		return m_PatientId;
	}

	public String getPatientUUID() {
		return m_PatientUUID;
	}

	public void setPatientUUID(String patientUUID) {
		m_PatientUUID = patientUUID;
	}

	public void setPatientName(String patientName) {
		m_PatientName = patientName;
	}

	public String getPatientName() {
		return m_PatientName;
	}

	public String getCaseDescription() {
		return m_CaseDescription;
	}

	public void setCaseDescription(String caseDescription) {
		m_CaseDescription = caseDescription;
	}

	/** yyyyMMdd */
	public int getCreateDate() {
		return m_CreateDate;
	}

	public void setCreateDate(int createDate) {
		m_CreateDate = createDate;
	}

	/** HHmmss */
	public void setCreateTime(int createTime) {
		m_CreateTime = createTime;
	}

	public String getCreateDateStr() {
		// A date of 0 or below counts as unset and yields null instead of a formatted string.
		return m_CreateDate > 0 ? RxTimeTools.formatDate(m_CreateDate) : null;
	}

	public String getCreateTimeStr() {
		return m_CreateDate > 0 ? RxTimeTools.formatTimeWithSecs(m_CreateTime) : null;
	}

	/** Milliseconds since 1970. */
	public long getCreateTimestamp() {
		return m_CreateTimestamp;
	}

	public void setCreateTimestamp(long createTimestamp) {
		m_CreateTimestamp = createTimestamp;
	}

	public void setUpdTimestamp(long updTimestamp) {
		m_UpdTimestamp = updTimestamp;
	}

	public void setTimezoneId(String timezoneId) {
		m_TimezoneId = timezoneId;
	}

	/** MD5 of the case file. */
	public String getChecksum() {
		return m_Checksum;
	}

	public long getPackageSizeBytes() {
		return m_PackageSizeBytes;
	}

	public void setPackageSizeBytes(long packageSizeBytes) {
		m_PackageSizeBytes = packageSizeBytes;
	}

	public void setKonakartId(String konakartId) {
		m_KonakartId = konakartId;
	}

	/** Trail id of the sender. */
	public String getCloudTrailId() {
		return m_CloudTrailId;
	}

	public void setEncMethod(int encMethod) {
		m_EncMethod = encMethod;
	}

	public boolean isShowOnList() {
		return m_ShowOnList;
	}

	public void setShowOnList(boolean showOnList) {
		m_ShowOnList = showOnList;
	}

	public boolean isBwCompatible() {
		return m_BwCompatible;
	}

	public void setBwCompatible(boolean bwCompatible) {
		m_BwCompatible = bwCompatible;
	}

	public boolean isSmileDesignCase() {
		return m_SmileDesignCase;
	}

	public void setSmileDesignCase(boolean smileDesignCase) {
		m_SmileDesignCase = smileDesignCase;
	}

	/** 2D images sent processed (png, DICOM) rather than as originals. */
	public boolean isProcessedImages() {
		return m_ProcessedImages;
	}

	/** The last part of a multicase being sent. */
	public boolean isLastCasePart() {
		return m_LastCasePart;
	}

	public void setLastCasePart(boolean lastCasePart) {
		m_LastCasePart = lastCasePart;
	}
}
