/*
 * Holds the values one smile design report prints, as plain fields set one by one before the
 * report is built. These are text values with their captions, seven optional pictures, the
 * document date, a golden ratio switch and a collection of tooth measurements. Nothing is computed
 * or checked here: each getter hands back what the last setter stored. Two test methods fill a
 * subset of the fields with Russian or Japanese text and six sample teeth, and leave the rest as
 * they were.
 */
package sellemex.smiledesign;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

/** What the smile design report shows: document, patient, clinic, labels, pictures (PNG) and tooth measurements. */
public class SmileDesignReportData {

	/**
	 * Text fields start as empty strings, so a report built before any setter runs prints blanks.
	 * Setters store null as given, so the non-null start lasts only until a null is set.
	 */
	private String m_DocumentTitle = "";
	private String m_DocumentComments = "";
	private String m_PatientName = "";
	private String m_PatientId = "";
	private String m_PatientAge = "";
	private String m_PatientGender = "";
	private String m_ReferringClinic = "";
	private String m_ContactName = "";
	private String m_ContactEmail = "";
	private String m_LabelAnnotations = "";
	private String m_LabelBeforeAfter = "";
	private String m_LabelClinicInformation = "";
	private String m_LabelComments = "";
	private String m_LabelContactEmail = "";
	private String m_LabelContactName = "";
	private String m_LabelPatientAge = "";
	private String m_LabelPatientGender = "";
	private String m_LabelPatientId = "";
	private String m_LabelPatientInformation = "";
	private String m_LabelPatientName = "";
	private String m_LabelRefferingClinic = "";
	private String m_LabelSmileDesign = "";
	private String m_LabelToothLength = "";
	private String m_LabelToothMeasurements = "";
	private String m_LabelToothNumber = "";
	private String m_LabelToothRatio = "";
	private String m_LabelToothShade = "";
	private String m_LabelToothWidth = "";
	/**
	 * Pictures start null, meaning not given; each holds encoded image bytes, not a decoded image.
	 */
	private byte[] m_LogoImage = null;
	private byte[] m_SmileImage = null;
	private byte[] m_TeethImage = null;
	private byte[] m_IntraOralImage = null;
	private byte[] m_BeforeImage = null;
	private byte[] m_AfterImage = null;
	private byte[] m_AnnotationsImage = null;
	/**
	 * Set to the moment this object is made, in the default time zone and locale. The getter
	 * returns this same mutable Calendar, so changing what it returns changes the report's date.
	 */
	private Calendar m_DocumentDate = Calendar.getInstance();
	private boolean m_GoldenRatioOn = false;
	/**
	 * Starts as an empty ArrayList. getToothMeasurements hands out this live collection, so a
	 * caller can add rows to it directly.
	 */
	private Collection<ToothMeasurements> m_ToothMeasurements = new ArrayList<>();

	/**
	 * Each getter returns the stored reference and each setter stores what it gets, null included,
	 * with no copy and no check.
	 */
	public String getDocumentTitle() {
		return m_DocumentTitle;
	}

	public void setDocumentTitle(String value) {
		m_DocumentTitle = value;
	}

	public String getDocumentComments() {
		return m_DocumentComments;
	}

	public void setDocumentComments(String value) {
		m_DocumentComments = value;
	}

	public String getPatientName() {
		return m_PatientName;
	}

	public void setPatientName(String value) {
		m_PatientName = value;
	}

	public String getPatientId() {
		return m_PatientId;
	}

	public void setPatientId(String value) {
		m_PatientId = value;
	}

	public String getPatientAge() {
		return m_PatientAge;
	}

	public void setPatientAge(String value) {
		m_PatientAge = value;
	}

	public String getPatientGender() {
		return m_PatientGender;
	}

	public void setPatientGender(String value) {
		m_PatientGender = value;
	}

	public String getReferringClinic() {
		return m_ReferringClinic;
	}

	public void setReferringClinic(String value) {
		m_ReferringClinic = value;
	}

	public String getContactName() {
		return m_ContactName;
	}

	public void setContactName(String value) {
		m_ContactName = value;
	}

	public String getContactEmail() {
		return m_ContactEmail;
	}

	public void setContactEmail(String value) {
		m_ContactEmail = value;
	}

	public String getLabelAnnotations() {
		return m_LabelAnnotations;
	}

	public void setLabelAnnotations(String value) {
		m_LabelAnnotations = value;
	}

	public String getLabelBeforeAfter() {
		return m_LabelBeforeAfter;
	}

	public void setLabelBeforeAfter(String value) {
		m_LabelBeforeAfter = value;
	}

	public String getLabelClinicInformation() {
		return m_LabelClinicInformation;
	}

	public void setLabelClinicInformation(String value) {
		m_LabelClinicInformation = value;
	}

	public String getLabelComments() {
		return m_LabelComments;
	}

	public void setLabelComments(String value) {
		m_LabelComments = value;
	}

	public String getLabelContactEmail() {
		return m_LabelContactEmail;
	}

	public void setLabelContactEmail(String value) {
		m_LabelContactEmail = value;
	}

	public String getLabelContactName() {
		return m_LabelContactName;
	}

	public void setLabelContactName(String value) {
		m_LabelContactName = value;
	}

	public String getLabelPatientAge() {
		return m_LabelPatientAge;
	}

	public void setLabelPatientAge(String value) {
		m_LabelPatientAge = value;
	}

	public String getLabelPatientGender() {
		return m_LabelPatientGender;
	}

	public void setLabelPatientGender(String value) {
		m_LabelPatientGender = value;
	}

	public String getLabelPatientId() {
		return m_LabelPatientId;
	}

	public void setLabelPatientId(String value) {
		m_LabelPatientId = value;
	}

	public String getLabelPatientInformation() {
		return m_LabelPatientInformation;
	}

	public void setLabelPatientInformation(String value) {
		m_LabelPatientInformation = value;
	}

	public String getLabelPatientName() {
		return m_LabelPatientName;
	}

	public void setLabelPatientName(String value) {
		m_LabelPatientName = value;
	}

	public String getLabelRefferingClinic() {
		return m_LabelRefferingClinic;
	}

	public void setLabelRefferingClinic(String value) {
		m_LabelRefferingClinic = value;
	}

	public String getLabelSmileDesign() {
		return m_LabelSmileDesign;
	}

	public void setLabelSmileDesign(String value) {
		m_LabelSmileDesign = value;
	}

	public String getLabelToothLength() {
		return m_LabelToothLength;
	}

	public void setLabelToothLength(String value) {
		m_LabelToothLength = value;
	}

	public String getLabelToothMeasurements() {
		return m_LabelToothMeasurements;
	}

	public void setLabelToothMeasurements(String value) {
		m_LabelToothMeasurements = value;
	}

	public String getLabelToothNumber() {
		return m_LabelToothNumber;
	}

	public void setLabelToothNumber(String value) {
		m_LabelToothNumber = value;
	}

	public String getLabelToothRatio() {
		return m_LabelToothRatio;
	}

	public void setLabelToothRatio(String value) {
		m_LabelToothRatio = value;
	}

	public String getLabelToothShade() {
		return m_LabelToothShade;
	}

	public void setLabelToothShade(String value) {
		m_LabelToothShade = value;
	}

	public String getLabelToothWidth() {
		return m_LabelToothWidth;
	}

	public void setLabelToothWidth(String value) {
		m_LabelToothWidth = value;
	}

	/**
	 * The array is shared, not copied: changing its bytes after setLogoImage changes the picture
	 * the report gets, and the same holds for the other pictures.
	 */
	public byte[] getLogoImage() {
		return m_LogoImage;
	}

	public void setLogoImage(byte[] value) {
		m_LogoImage = value;
	}

	public byte[] getSmileImage() {
		return m_SmileImage;
	}

	public void setSmileImage(byte[] value) {
		m_SmileImage = value;
	}

	public byte[] getTeethImage() {
		return m_TeethImage;
	}

	public void setTeethImage(byte[] value) {
		m_TeethImage = value;
	}

	public byte[] getIntraOralImage() {
		return m_IntraOralImage;
	}

	public void setIntraOralImage(byte[] value) {
		m_IntraOralImage = value;
	}

	public byte[] getBeforeImage() {
		return m_BeforeImage;
	}

	public void setBeforeImage(byte[] value) {
		m_BeforeImage = value;
	}

	public byte[] getAfterImage() {
		return m_AfterImage;
	}

	public void setAfterImage(byte[] value) {
		m_AfterImage = value;
	}

	public byte[] getAnnotationsImage() {
		return m_AnnotationsImage;
	}

	public void setAnnotationsImage(byte[] value) {
		m_AnnotationsImage = value;
	}

	public Calendar getDocumentDate() {
		return m_DocumentDate;
	}

	public void setDocumentDate(Calendar value) {
		m_DocumentDate = value;
	}

	public boolean isGoldenRatioOn() {
		return m_GoldenRatioOn;
	}

	public void setGoldenRatioOn(boolean value) {
		m_GoldenRatioOn = value;
	}

	public Collection<ToothMeasurements> getToothMeasurements() {
		return m_ToothMeasurements;
	}

	/**
	 * Replaces the collection reference. A later change to the passed collection shows in the
	 * report, and null makes getToothMeasurements return null.
	 */
	public void setToothMeasurements(Collection<ToothMeasurements> value) {
		m_ToothMeasurements = value;
	}
	/** Labels and a patient in Russian, to try the report's fonts. */
	public void setTestDataRus() {
		// The two test methods differ only in the five texts they pass to setTestData; the patient
		// ID, age, gender and tooth rows are the same.
		setTestData("Отчёт Smile Design", "Иванов Иван", "Пациент", "Ширина зуба", "Клиника");
	}

	/** Labels and a patient in Japanese, to try the report's fonts. */
	public void setTestDataJapan() {
		setTestData("スマイルデザイン報告書", "山田 太郎", "患者", "歯の幅", "医院");
	}

	/**
	 * Overwrites only the fields named below; comments, clinic, contact, most labels, the pictures
	 * and the golden ratio switch keep their values. The title also becomes the smile design
	 * caption, and the patient label also becomes the patient information caption.
	 */
	private void setTestData(String title, String patient, String patientLabel, String widthLabel, String clinicLabel) {
		m_DocumentTitle = title;
		m_LabelSmileDesign = title;
		m_PatientName = patient;
		m_LabelPatientName = patientLabel;
		m_LabelPatientInformation = patientLabel;
		m_LabelToothWidth = widthLabel;
		m_LabelClinicInformation = clinicLabel;
		m_PatientId = "12345";
		m_PatientAge = "40";
		m_PatientGender = "U";
		// Resets the date to now, replacing any Calendar set earlier.
		m_DocumentDate = Calendar.getInstance();
		ArrayList<ToothMeasurements> list = new ArrayList<>();
		// In FDI numbering these are the six upper front teeth, from the right canine across to
		// the left canine.
		for (int n : new int[] { 13, 12, 11, 21, 22, 23 }) {
			ToothMeasurements t = new ToothMeasurements();
			t.setToothNumber(String.valueOf(n));
			// Values are finished strings with units. The ratio matches width over height: 8.50 /
			// 10.50 = 0.8095, shown rounded as 81 %.
			t.setToothWidth("8.50 mm");
			t.setToothHeight("10.50 mm");
			t.setToothRatio("81 %");
			t.setToothShade("A2");
			list.add(t);
		}
		// Replaces the list rather than adding to it, so earlier rows are dropped, and a
		// collection fetched earlier through the getter is no longer the report's.
		m_ToothMeasurements = list;
	}
}
