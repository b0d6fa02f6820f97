package com.dalvalio.util;

/**
 * Helpers to describe call-home data
 */
public class PDUtils {
	/**
	 * The names of the report-data bits that are set, joined with ", ", or "None"
	 */
	public static String getReportDataString(int reportData) {
		String names = ((reportData & PDConstants.CH_REPORT_DATA_CALLHOME) != 0 ? ", Call-Home data" : "")
				+ ((reportData & PDConstants.CH_REPORT_DATA_SL) != 0 ? ", Smart License data" : "");
		return names.isEmpty() ? "None" : names.substring(2);
	}
}
