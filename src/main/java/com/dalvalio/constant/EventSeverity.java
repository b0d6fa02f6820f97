package com.dalvalio.constant;

/**
 * The severity of an event, from Debug (0) to Catastrophic (9)
 */
public enum EventSeverity {
	DEBUG,
	NORMAL,
	NOTIFICATION,
	WARNING,
	MINOR,
	MAJOR,
	CRITICAL,
	FATAL,
	DISASTER,
	CATASTROPHIC;

	public int getValue() {
		return ordinal();
	}
}
