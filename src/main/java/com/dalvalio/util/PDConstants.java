/*
 * Integer codes: subscribe types equal their index in CallHome's SUBSCRIBE_TYPES, transports key
 * statistics entries, and report-data values are bits tested with &.
 */
package com.dalvalio.util;

/**
 * The codes of event subscriptions, transports and report data
 */
public class PDConstants {
	public static final int CH_EVENT_SUBSCRIBE_NORMAL = 0;
	public static final int CH_EVENT_SUBSCRIBE_PATTERN = 1;
	public static final int CH_EVENT_SUBSCRIBE_PERIODIC = 2;
	public static final int CH_EVENT_SUBSCRIBE_ONDEMAND = 3;

	public static final int CH_TRANSPORT_EMAIL = 1;
	public static final int CH_TRANSPORT_HTTP = 2;

	public static final int CH_REPORT_DATA_CALLHOME = 1;
	public static final int CH_REPORT_DATA_SL = 2;
}
