package com.dalvalio.service.entity;

import com.dalvalio.entity.TimeSpec;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * The message counts of one event type/subtype, subscribe type and transport
 */
@Getter
@Setter
@RequiredArgsConstructor
public class StatisticEntity {
	private final String type;
	private final String subtype;
	private final int subscribe_type;
	private final int transportMethod;
	private int success_cnt;
	private int inqueue_cnt;
	private int failed_cnt;
	private int drop_cnt;
	private TimeSpec last_send_time;
}
