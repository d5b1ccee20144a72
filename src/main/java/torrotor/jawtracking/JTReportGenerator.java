/*
 * Assembles the data for a jaw-tracking PDF report and hands it to the inherited generatePDF.
 * Setters store the patient details, selected records, selected surface measurements, coordinate
 * system, calibration flag and snapshot, and generateReportPdf reads all of them, so they must be
 * set first. For each record it builds one JTReportRecording filled with statistic rows and plot
 * images from its own JTReportPlotGenerator. It then collects the main-page values in a map and
 * passes both to generatePDF, along with a flag telling whether any record comment holds CJK text.
 */
package torrotor.jawtracking;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;

import ralradex.iserver.IBaseProxy;

import sellemex.tools.PdfGenerator;
import sellemex.tools.StringUtils;
import sellemex.types.Record;

/**
 * 
 *  PDF implementation for JawTracking reports
 *
 */
public class JTReportGenerator extends PdfGenerator {

	/**
	 * Read by generateReportPdf as the list of recordings to print; if it was never set, the loop
	 * throws, the exception is caught there and the method returns null.
	 */
	ArrayList<Record> selectedRecords;
	/**
	 * Passed unchanged to every JTReportPlotGenerator, one per record, together with the
	 * coordinate system and calibration flag.
	 */
	ArrayList<SurfaceMeasurement> selectedAnnotations;

	String m_patName;
	String m_patId;
	String m_patAge;
	String m_patGender;
	
	/**
	 * Put into the main-page map as is, so it stays null there if setJtSnapShot is never called.
	 */
	Image m_snapShot = null;
	Matrix4d m_UserCoordinateSystem = null;
	
	private boolean m_UseCalibration;

	/**
	 * Text of the one JTReportRecording added when no record was selected, so the report still has
	 * a recording section.
	 */
	String restorationEmptyIndicator = "No recordings defined";
	/**
	 * Forwarded untouched to every plot generator.
	 */
	int m_lowerGroupId = 0;
	
	public JTReportGenerator(IBaseProxy baseProxy, int lowerTeethGroupId) {
		super(baseProxy);
		m_lowerGroupId = lowerTeethGroupId;
	}

	public void setSelectedRecords(ArrayList<Record> records) {
		selectedRecords = records;
	}

	public void setSelectedAnnotations(ArrayList<SurfaceMeasurement> selectedAnnotations) {
		this.selectedAnnotations = selectedAnnotations;
	}

	public void setCurrentPatient(String patName, String patId, String patAge, String patGender){
		m_patName = patName;
		m_patId = patId;
		m_patAge = patAge;
		m_patGender = patGender;
	} 
	
	public void setMainPageLabels() {
	}

	public void setRestorationLabels() {
	}

	/**
	 * Returns the generated file, or null when anything inside throws, because the exception is
	 * only printed to standard output. Null clinic, email, contact and patient strings become
	 * empty strings, while the description and snapshot are stored as given.
	 */
	public File generateReportPdf(String description,String referringClinic, String contactEmail, String contactName) {

		File pdfFile = null;

		try {

			Map<String, Object> paramsMain = new HashMap<String, Object>();
			List<Object> subRecords = new ArrayList<Object>();

			boolean containJapaneseChars = false;

			// Each record gets its own plot generator, so its statistics and plots cover only that
			// record.
			for (Record record : selectedRecords) {
				JTReportRecording reportRecord = new JTReportRecording(record);
				
				JTReportPlotGenerator xyPlotGenerator = new JTReportPlotGenerator(selectedAnnotations, record,m_lowerGroupId,m_UserCoordinateSystem,m_UseCalibration);

				ArrayList<String> surfPoiStatRows = xyPlotGenerator.getSurfacePoiStats();
				for (String statRow : surfPoiStatRows) {
					reportRecord.addPointStatistic(statRow);
				}

				ArrayList<String> surfDistStatRows = xyPlotGenerator.getSurfaceDistanceStats();
				for (String statRow : surfDistStatRows) {
					reportRecord.addDistanceStatistic(statRow);
				}

				ArrayList<String> surfAngleStatRows = xyPlotGenerator.getSurfaceAngleStats();
				for (String statRow : surfAngleStatRows) {
					reportRecord.addAngularStatistic(statRow);
				}
				// Time plots are 1000 by 420 pixels and the three equal-axes plots 500 by 500;
				// each plot group is added only when the generator reports having that kind of
				// plot.
				if (xyPlotGenerator.hasPoiPlot()){
					reportRecord.setXtPlot(xyPlotGenerator.getChartXImage(1000, 420));
					reportRecord.setYtPlot(xyPlotGenerator.getChartYImage(1000, 420));
					reportRecord.setZtPlot(xyPlotGenerator.getChartZImage(1000, 420));
					
					reportRecord.setXyPlot(xyPlotGenerator.getEqualAxesChartXImage(500,500));
					reportRecord.setYzPlot(xyPlotGenerator.getEqualAxesChartYImage(500,500));
					reportRecord.setZxPlot(xyPlotGenerator.getEqualAxesChartZImage(500,500));
				}
				if (xyPlotGenerator.hasDistancePlot()){
					reportRecord.setLengthTimePlot(xyPlotGenerator.getDistancePlotImage(1000, 420));
				}
				if (xyPlotGenerator.hasAnglePlot()){
					reportRecord.setAngleTimePlot(xyPlotGenerator.getAnglePlotImage((1000), 420));
				}
				reportRecord.setRecordingComment(record.getComment());

				// Once one comment holds CJK text the flag stays true: plain comments on records 1
				// and 3 and a CJK comment on record 2 still give true.
				containJapaneseChars = containJapaneseChars || StringUtils.isAnyStringCJK(record.getComment());

				subRecords.add(reportRecord);
			}

			// if no recordings are selected to be printed
			if (subRecords.size() == 0) {
				subRecords.add(new JTReportRecording(restorationEmptyIndicator));
			}
							
			// -- set data to be shown on the main page to paramsMain
			paramsMain.put("referringClinic", referringClinic != null ? referringClinic : "");
			paramsMain.put("contactEmail", contactEmail != null ? contactEmail: "");
			paramsMain.put("contactName", contactName != null ? contactName : ""); 
			Date date = new Date(Calendar.getInstance().getTimeInMillis());
			// The timestamp is the Date string form of the current time.
			paramsMain.put("timestamp", ""+date);
			
			paramsMain.put("patientName", m_patName != null ? m_patName : "");
			paramsMain.put("patientId", m_patId != null ? m_patId : "");
			paramsMain.put("patientAge", m_patAge != null ? m_patAge : "");
			paramsMain.put("patientGender", m_patGender != null ? m_patGender : "");
			
			paramsMain.put("snapShot", m_snapShot);
			paramsMain.put("description", description);

			pdfFile = generatePDF(paramsMain, subRecords, "JTReportRecording", null, containJapaneseChars);
		} catch (Exception e) {
			System.out.println("Order pdf generation may have failed: " + e.getMessage());
			e.printStackTrace(System.out);
		}
		return pdfFile;
	}
	
	public void setJtSnapShot(BufferedImage snapShot) {

		this.m_snapShot = snapShot;		
	}

	public void setUserCoordinateSystem(Matrix4d userCoordinateSystem) {
				
		m_UserCoordinateSystem = userCoordinateSystem;
	}
	
	public void setUseCalibration(boolean useCalibration){
		m_UseCalibration = useCalibration;
	}
}
