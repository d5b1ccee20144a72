/*
 * Runs one MPPS message, N-CREATE or N-SET, against a DICOM peer on a background thread.
 * startThread stores the imaging proxy and starts run, which builds the message attributes, sends
 * them through DcmMppsScu and writes the outcome to the DICOM log. The caller's AttributeList
 * m_Step is shared state. A create merges its attributes in before sending, so the SOP instance
 * UID it generates is there for a later N-SET on the same list, while a set merges in only after
 * the peer accepts. getCreateOK joins the thread; called before startThread, it returns false at
 * once.
 */
package valroro.pmdicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeFactory;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.TagFromName;

import com.lansazo.utils.RxDBLogWriter;

import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import valroro.service.DcmMppsScu;
import valroro.types.CWorklistEntry;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.types.CDicomAe;
import sellemex.types.CSeries;
import sellemex.types.CStudy;

import romexis_lib_resource.types.CPatient;

/**
 * Sends a modality performed procedure step of a capture to the peer on a thread of its own:
 * N_CREATE starts the step (IN PROGRESS) and keeps its attributes, with its instance UID, in the
 * step list given; N_SET ends it, COMPLETED, or DISCONTINUED when a discontinuation code is given.
 * The outcome goes to the DICOM log.
 */
public class MppsSenderThread implements Runnable {

	private static final AttributeTag SCHEDULED_STEP_ATTRIBUTES_SEQUENCE = new AttributeTag(0x0040, 0x0270);
	private static final AttributeTag PERFORMED_STATION_AE_TITLE = new AttributeTag(0x0040, 0x0241);
	private static final AttributeTag PERFORMED_PROCEDURE_STEP_STATUS = new AttributeTag(0x0040, 0x0252);
	private static final AttributeTag DISCONTINUATION_REASON_CODE_SEQUENCE = new AttributeTag(0x0040, 0x0281);

	private static final AttributeTag END_DATE = new AttributeTag(0x0040, 0x0250);
	private static final AttributeTag END_TIME = new AttributeTag(0x0040, 0x0251);
	private static final AttributeTag PERFORMED_SERIES_SEQUENCE = new AttributeTag(0x0040, 0x0340);

	/** Our AE title towards the peer. */
	public static final String CALLING_AE_TITLE = "RXCAPTURE";

	private final int m_Command;
	private final String m_DiscontinuationCode;
	private final AttributeList m_Step;
	private final CPatient m_CPatient;
	private final CWorklistEntry m_WorklistEntry;
	private final CStudy m_CStudy;
	private final CSeries m_CSeries;
	private final int m_ClientWsID;
	private final CDicomAe m_CAe;

	private IImagingProxy m_ImagingProxy;
	private Thread m_Thread;
	/**
	 * Written by the sender thread and read by getCreateOK after the join; it stays false for an
	 * N-SET and for any refused or failed send.
	 */
	private volatile boolean m_CreateOK = false;

	public MppsSenderThread(int command, String discontinuationCode, AttributeList performedProcedureStep, CPatient cpatient, CWorklistEntry worklistEntry,
			CStudy cstudy, CSeries cseries, int clientWsID, CDicomAe cae) {
		m_Command = command;
		m_DiscontinuationCode = discontinuationCode;
		m_Step = performedProcedureStep;
		m_CPatient = cpatient;
		m_WorklistEntry = worklistEntry;
		m_CStudy = cstudy;
		m_CSeries = cseries;
		m_ClientWsID = clientWsID;
		m_CAe = cae;
	}

	/** Starts sending; the proxy takes the DICOM log rows. */
	public void startThread(IImagingProxy imagingProxy) {
		m_ImagingProxy = imagingProxy;
		m_Thread = new Thread(this, "MppsSenderThread");
		m_Thread.start();
	}

	public void interruptThread() {
		if (m_Thread != null)
			m_Thread.interrupt();
	}

	/** True once the peer has accepted the step's N-CREATE, waiting for this sender to end. */
	public boolean getCreateOK() {
		try {
			if (m_Thread != null)
				m_Thread.join();
		} catch (InterruptedException e) {
			// An interrupted wait restores the caller's interrupt flag and returns the value so
			// far, which may be false while sending goes on.
			Thread.currentThread().interrupt();
		}
		return m_CreateOK;
	}

	@Override
	public void run() {
		String what = m_Command == DcmMppsScu.N_CREATE ? "N-CREATE" : "N-SET";
		String studyUID = null;
		try {
			AttributeList data;
			if (m_Command == DcmMppsScu.N_CREATE) {
				data = createAttributes();
				// Merged before sending, so the step list holds the new SOP instance UID and study
				// UID even if the peer refuses.
				m_Step.putAll(data);
			} else {
				data = setAttributes();
			}
			studyUID = Attribute.getSingleStringValueOrNull(m_Step, TagFromName.StudyInstanceUID);
			// For an N-SET the UID comes from the earlier N-CREATE's attributes in m_Step; a list
			// without one sends an empty UID.
			String uid = Attribute.getSingleStringValueOrEmptyString(m_Step, TagFromName.SOPInstanceUID);
			int status = DcmMppsScu.send(m_Command, m_CAe, CALLING_AE_TITLE, uid, data);
			// Only status 0 counts as accepted. Any other status is logged in hex at level 2
			// instead of 0, e.g. 272 appears as 0x110.
			if (status == 0) {
				m_CreateOK = m_Command == DcmMppsScu.N_CREATE;
				if (m_Command == DcmMppsScu.N_SET)
					m_Step.putAll(data);
				RxDBLogWriter.writeLogMsg(m_ImagingProxy, "MPPS " + what + " of " + uid + " accepted by " + m_CAe.getAe().getAeTitle(), 0, 0, studyUID);
			} else {
				RxDBLogWriter.writeLogMsg(m_ImagingProxy, "MPPS " + what + " of " + uid + " refused, status 0x" + Integer.toHexString(status), 2, 0, studyUID);
			}
		} catch (Exception e) {
			// Exceptions end here, including a missing patient in createAttributes. They are
			// logged both locally and to the DICOM log, with the study UID found so far, which may
			// be null.
			RxLogWriter.writeLogMsg("MppsSenderThread: " + what + " failed", e);
			RxDBLogWriter.writeLogMsg(m_ImagingProxy, "MPPS " + what + " failed: " + e.getMessage(), 2, 0, studyUID);
		}
	}

	/** The step as it starts: patient, scheduled step, performed step in progress. */
	private AttributeList createAttributes() throws Exception {
		AttributeList list = new AttributeList();
		RxDateTime now = RxTimeTools.getRxDateTime();
		// The worklist entry's patient is preferred; with neither that nor m_CPatient set, the
		// next line throws.
		CPatient patient = m_WorklistEntry != null && m_WorklistEntry.getCPatient() != null ? m_WorklistEntry.getCPatient() : m_CPatient;
		put(list, TagFromName.SOPInstanceUID, DicomTools.generateUID(m_ClientWsID));
		put(list, TagFromName.PatientName, patient.getLastName() + "^" + patient.getFirstName());
		put(list, TagFromName.PatientID, patient.getExternalID());
		// A birth date of zero or less is sent as an empty value rather than "0".
		put(list, TagFromName.PatientBirthDate, patient.getPerson().getDateOfBirth() > 0 ? Integer.toString(patient.getPerson().getDateOfBirth()) : "");
		put(list, TagFromName.PatientSex, patient.getGender());
		// The same generated UID goes into the scheduled step item and into the top-level study
		// instance UID.
		String studyUID = DicomTools.generateUID(m_CStudy != null && m_CStudy.getStudy() != null ? m_CStudy.getStudy().getStudyID() : 0);
		AttributeList scheduled = new AttributeList();
		put(scheduled, TagFromName.StudyInstanceUID, studyUID);
		SequenceAttribute scheduledSeq = new SequenceAttribute(SCHEDULED_STEP_ATTRIBUTES_SEQUENCE);
		scheduledSeq.addItem(scheduled);
		list.put(scheduledSeq);
		put(list, TagFromName.StudyInstanceUID, studyUID);
		// The step ID is the time value as unpadded decimal text, while the start time below is
		// padded to six digits, e.g. 93005 gives "93005" and "093005".
		put(list, TagFromName.PerformedProcedureStepID, Integer.toString(now.m_Time));
		put(list, PERFORMED_STATION_AE_TITLE, CALLING_AE_TITLE);
		put(list, TagFromName.PerformedProcedureStepStartDate, String.format("%08d", now.m_Date));
		put(list, TagFromName.PerformedProcedureStepStartTime, String.format("%06d", now.m_Time));
		put(list, PERFORMED_PROCEDURE_STEP_STATUS, "IN PROGRESS");
		put(list, TagFromName.Modality, modality());
		return list;
	}

	/** The end of the step: its status, end time and the series performed. */
	private AttributeList setAttributes() throws Exception {
		AttributeList list = new AttributeList();
		RxDateTime now = RxTimeTools.getRxDateTime();
		// Any non-null discontinuation code, even an empty one, marks the step DISCONTINUED and
		// adds a one-item reason sequence coded in the DCM scheme.
		put(list, PERFORMED_PROCEDURE_STEP_STATUS, m_DiscontinuationCode == null ? "COMPLETED" : "DISCONTINUED");
		if (m_DiscontinuationCode != null) {
			AttributeList reason = new AttributeList();
			put(reason, TagFromName.CodeValue, m_DiscontinuationCode);
			put(reason, TagFromName.CodingSchemeDesignator, "DCM");
			SequenceAttribute reasonSeq = new SequenceAttribute(DISCONTINUATION_REASON_CODE_SEQUENCE);
			reasonSeq.addItem(reason);
			list.put(reasonSeq);
		}
		put(list, END_DATE, String.format("%08d", now.m_Date));
		put(list, END_TIME, String.format("%06d", now.m_Time));
		// The performed series sequence is always sent, and is empty when there is no series.
		SequenceAttribute seriesSeq = new SequenceAttribute(PERFORMED_SERIES_SEQUENCE);
		if (m_CSeries != null) {
			AttributeList series = new AttributeList();
			put(series, TagFromName.SeriesInstanceUID, m_CSeries.getSeries().getSeriesInstanceUID());
			put(series, TagFromName.Modality, modality());
			seriesSeq.addItem(series);
		}
		list.put(seriesSeq);
		return list;
	}

	private String modality() {
		// OT when there is no series or the series has no modality.
		return m_CSeries != null && m_CSeries.getSeries().getModality() != null ? m_CSeries.getSeries().getModality() : "OT";
	}

	/**
	 * A null value still adds the attribute, with no value, so the tag is present in the message.
	 */
	private static void put(AttributeList list, AttributeTag tag, String value) throws Exception {
		Attribute a = AttributeFactory.newAttribute(tag);
		if (value != null)
			a.addValue(value);
		list.put(a);
	}
}
