/*
 * Declares the call-home operations that CallHome implements: settings getters, per-profile
 * getters, event publishing and statistics. The profile getters take a profile name and declare
 * CallHomeException, which CallHome throws when the name is not among getProfileNames. Statistics
 * grow as ch_em_publish_event queues messages; they are read back as lists and reset by
 * clearGCHStatisticsData.
 */
package com.dalvalio.interfaces;

import com.dalvalio.constant.CallHomeDataPrivacyLevel;
import com.dalvalio.constant.CallHomeMsgFormat;
import com.dalvalio.entity.PublishEventInfo;
import com.dalvalio.exception.CallHomeException;
import com.dalvalio.service.entity.MailServerInfo;
import com.dalvalio.service.entity.RegisterEventInfo;
import com.dalvalio.service.entity.StatisticEntity;

import java.util.List;

/**
 * The call-home service: its settings, profiles, event publishing and statistics
 */
public interface CallHomeInterface {
	/**
	 * True only when the service is enabled, which publishing requires.
	 */
	boolean getServiceStatus();
	int getRateLimit();
	CallHomeDataPrivacyLevel getDataPrivacy();
	String getHttpProxyHost();
	String getHttpProxyPort();
	String getHttpsProxyHost();
	String getHttpsProxyPort();
	String getContactEmail();
	String getFromAddr();
	String getReplyToAddr();
	String getPhoneNumber();
	String getStreetAddr();
	String getCustomerId();
	String getContractId();
	String getSiteId();
	String getSLProfileName();
	List<MailServerInfo> getEmailServerList();
	List<String> getProfileNames();
	boolean getProfileStatus(String profileNm) throws CallHomeException;
	boolean isProfileTAC(String profileNm) throws CallHomeException;
	boolean getProfileAnonymous(String profileNm) throws CallHomeException;
	CallHomeMsgFormat getProfileMsgFormat(String profileNm) throws CallHomeException;
	int getProfileMsgSizeLimit(String profileNm) throws CallHomeException;
	int getProfileReportData(String profileNm) throws CallHomeException;
	boolean getProfileHttpTransFlg(String profileNm) throws CallHomeException;
	boolean getProfileEmailTransportFlag(String profileNm) throws CallHomeException;
	List<String> getProfileHttpAddrs(String profileNm) throws CallHomeException;
	List<RegisterEventInfo> getProfileSubEventList(String profileNm) throws CallHomeException;
	/**
	 * In CallHome this queues the messages and returns before they are sent, and it throws when
	 * the service is disabled.
	 */
	void ch_em_publish_event(PublishEventInfo event) throws CallHomeException;
	void clearGCHStatisticsData();
	List<StatisticEntity> getProfileStatisData(String profileNm) throws CallHomeException;
	List<StatisticEntity> getGlobalStatisData();
	/**
	 * Statistics of the profile named by getSLProfileName.
	 */
	List<StatisticEntity> getSLStatisData();
}
