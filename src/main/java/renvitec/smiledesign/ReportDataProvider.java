package renvitec.smiledesign;

import sellemex.smiledesign.SmileDesignReportData;

/** Builds the report's content when the report dialog needs it. */
public interface ReportDataProvider {

	SmileDesignReportData getReportData();
}
