package com.dalvalio.constant;

/**
 * The data privacy levels of the call-home settings
 */
public enum CallHomeDataPrivacyLevel {
	CH_DATA_PRIVACY_LEVEL_NORMAL,
	CH_DATA_PRIVACY_LEVEL_HIGH,
	CH_DATA_PRIVACY_LEVEL_HOSTNAME,
	CH_DATA_PRIVACY_LEVEL_MAX
}
