/*
 * Holds one subscription parsed from a profile's events setting; CallHome matches type, subtype,
 * minimum severity and, for pattern subscriptions, event_param.
 */
package com.dalvalio.service.entity;

import com.dalvalio.constant.EventSeverity;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An event that a profile subscribes to
 */
@Getter
@AllArgsConstructor
public class RegisterEventInfo {
	private String spec_type;
	private String spec_subtype;
	private EventSeverity severity;
	private int subscribed_type;
	private String event_param;
	private String expand_part;
}
