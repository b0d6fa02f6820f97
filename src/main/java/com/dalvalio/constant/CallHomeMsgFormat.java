package com.dalvalio.constant;

/**
 * The format of a profile's call-home messages
 */
public enum CallHomeMsgFormat {
	XML,
	TEXT
}
