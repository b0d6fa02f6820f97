/*
 * Carries one published event (type, subtype, severity and message), set through the all-args
 * constructor in field order and read-only afterwards.
 */
package com.dalvalio.entity;

import com.dalvalio.constant.EventSeverity;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * An event published to the call-home service
 */
@Getter
@ToString
@AllArgsConstructor
public class PublishEventInfo {
	private String spec_type;
	private String spec_subtype;
	private EventSeverity severity;
	private String event_msg;
}
