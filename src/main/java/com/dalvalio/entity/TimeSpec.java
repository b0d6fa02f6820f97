package com.dalvalio.entity;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A point in time, in milliseconds since the epoch
 */
@Getter
@AllArgsConstructor
public class TimeSpec {
	private long timeMillis;
}
