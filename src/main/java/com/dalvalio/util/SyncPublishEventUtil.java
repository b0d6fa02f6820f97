/*
 * Publishes one event through a CallHomeInterface, then polls that profile's statistics until they
 * show the outcome. syncPublishEvent runs the fixed order: clear statistics, publish, then block
 * in blockCheckGCHEventFinish. Clearing first means the counters reflect only this publish. The
 * poll rereads the first statistics entry every 200 ms and maps what it finds to a
 * SyncEventPubRlt, which getResultDesc turns into a message.
 */
package com.dalvalio.util;

import com.dalvalio.entity.PublishEventInfo;
import com.dalvalio.interfaces.CallHomeInterface;
import com.dalvalio.module.event_processor.EventManager;
import com.dalvalio.service.entity.StatisticEntity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Function to send publish event and wait for specified time
 * for GCH to send out result data
 *
 */
public class SyncPublishEventUtil {
	final static Logger commonLogger =  LoggerFactory.getLogger("common_log");
	
	private static SyncEventPubRlt blockCheckGCHEventFinish(CallHomeInterface gchClient, String profileName, int maxWaitTime) throws Exception {
		List<StatisticEntity> profileStaticsData = null;
		StatisticEntity statisticEntity = null;
		long startTime = System.currentTimeMillis();
		// Set at the first non-empty statistics read and never reset. Before that, only the
		// 30-second no-entry limit applies; after it, only the maxWaitTime limit applies.
		boolean processFlg = false;
		
		while( true ) {
			profileStaticsData = gchClient.getProfileStatisData(profileName);
			if( profileStaticsData.size() > 0 ) {
				processFlg = true;
				statisticEntity = profileStaticsData.get(0);
				
				// The event is done once nothing is in the queue and at least one success or
				// failure has been counted. If both counts are positive, success wins and the
				// result is HANDLE_OK.
				if( statisticEntity.getInqueue_cnt() == 0 
						&& ( statisticEntity.getSuccess_cnt() > 0
						||  statisticEntity.getFailed_cnt() > 0) ) {
					commonLogger.info("Break due to publish event finish");
					if( statisticEntity.getSuccess_cnt() > 0 ) {
						return SyncEventPubRlt.HANDLE_OK;
					}else {
						return SyncEventPubRlt.HANDLE_FAIL;
					}
				}else if( System.currentTimeMillis() - startTime > (maxWaitTime * 1000) ){
					commonLogger.info(String.format("Break due to timeout exceed the max wait time %d secs", maxWaitTime));
					// Clear all pending tasks
					EventManager.getInstance().clearupAllTasks();
					return SyncEventPubRlt.HANDLE_TIMEOUT;
				}
			}
			
			if( processFlg == false ) {
				// Fail to match the event to publish event data
				if( System.currentTimeMillis() - startTime > 30000l ) {
					commonLogger.info("Break due to GCH doesn't put the event into queue in 30secs");
					return SyncEventPubRlt.NOT_MATCH_TIMEOUT;
				}
			}

			// A sleep interrupted here throws InterruptedException, which syncPublishEvent turns
			// into ERROR.
			TimeUnit.MILLISECONDS.sleep(200);
		}
	}
	
	public static enum SyncEventPubRlt {
		HANDLE_OK,
		HANDLE_FAIL,
		NOT_MATCH_TIMEOUT,
		HANDLE_TIMEOUT,
		ERROR
	}
	
	/**
	 * Publish the event and block until the profile statistics show it was
	 * handled, or the wait times out
	 */
	public static SyncEventPubRlt syncPublishEvent(CallHomeInterface gchClient, String profileName, PublishEventInfo publishEvent,
			int maxWaitTime) {
		commonLogger.info(String.format("Begin to publish event with sync mode for profile %s and event %s ", profileName, publishEvent));

		try {
			// Clear all the statistics then we can get the result
			commonLogger.info("Clear out the statistics data");
			gchClient.clearGCHStatisticsData();

			commonLogger.info("Publish event ");
			gchClient.ch_em_publish_event(publishEvent);
			
			commonLogger.info("Block waiting above event publish work finish");
			return blockCheckGCHEventFinish(gchClient, profileName, maxWaitTime);
		}
		catch(Exception e) {
			commonLogger.error("Fail to syncPublish Event", e);
			commonLogger.info("Finish publish event with sync mode");

			return SyncEventPubRlt.ERROR;
		}
	}
	
	/**
	 * Get result description according to the result enum
	 */
	public static String getResultDesc( SyncEventPubRlt result ) {
		// A null result throws NullPointerException at the switch. All five constants have a case,
		// so the final empty string is returned for none of them.
		switch ( result ) {
			case HANDLE_OK:
				return "Publish Event have been sent out successfully!";
			case HANDLE_FAIL:
				return "Fail to send out the publish event, please check the log";
			case NOT_MATCH_TIMEOUT:
				return "Cannot match the publish event with subscribed event at the specified time interval";
			case HANDLE_TIMEOUT:
				return "Timeout due to event build/send out time exceed the input Max Wait Time.";
			case ERROR:
				return "Get Exception error when handle the publish event, please check the log";
		}
		
		return "";
	}
}
