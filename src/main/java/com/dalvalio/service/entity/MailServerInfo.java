package com.dalvalio.service.entity;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A mail server of the call-home settings; the lowest priority number is tried first
 */
@Getter
@AllArgsConstructor
public class MailServerInfo {
	private String mailServerAddr;
	private int priority;
}
