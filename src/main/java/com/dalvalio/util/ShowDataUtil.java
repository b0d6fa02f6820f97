/*
 * Builds plain-text reports of call-home settings, profiles and statistics and prints each with
 * one System.out.println. All data comes from the shared static callHome field. showCallHome
 * reports the global settings and the mail-server list. showProfies calls showOneProfile for each
 * profile name, and each profile prints its summary, then its HTTP addresses, then its subscribed
 * events. The three statistics entry points each fetch a list and pass it to showStaticsData with
 * a StatisType that only picks the header line. getConfigData turns empty settings into "<Not
 * Set>" throughout.
 */
package com.dalvalio.util;

import com.dalvalio.constant.CallHomeDataPrivacyLevel;
import com.dalvalio.exception.CallHomeException;
import com.dalvalio.interfaces.CallHomeInterface;
import com.dalvalio.service.CallHome;
import com.dalvalio.service.entity.MailServerInfo;
import com.dalvalio.service.entity.RegisterEventInfo;
import com.dalvalio.service.entity.StatisticEntity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is a utility class to print the call-home settings, profiles and statistics
 * 
 *
 */
public class ShowDataUtil {
	/**
	 * Every report method reads through this one public static instance, so assigning a different
	 * CallHomeInterface here redirects all output without changing any method.
	 */
	public static CallHomeInterface callHome = new CallHome();

	public static String getConfigData(String value) {
		// StringUtils.isEmpty is true for both null and "", so both print as "<Not Set>". A value
		// of only spaces is not empty and is returned unchanged.
		if( StringUtils.isEmpty(value) ) {
			return "<Not Set>";
		}
		
		return value;
	}

	/**
	 * Every value is read before any text is built. A CallHomeException from any getter therefore
	 * leaves the method before anything is printed.
	 */
	static public void showCallHome() throws CallHomeException {
		boolean status = callHome.getServiceStatus();
		int rateLimit = callHome.getRateLimit();
		String contactEmail = callHome.getContactEmail();
		String httpProxyHost = callHome.getHttpProxyHost();
		String httpProxyPort = callHome.getHttpProxyPort();
		String httpsProxyHost = callHome.getHttpsProxyHost();
		String httpsProxyPort = callHome.getHttpsProxyPort();
		String fromAddr = callHome.getFromAddr();
		String replyToAddr = callHome.getReplyToAddr();
		String phoneNumber = callHome.getPhoneNumber();
		String streetAddr = callHome.getStreetAddr();
		String customerId = callHome.getCustomerId();
		String contractId = callHome.getContractId();
		String siteId = callHome.getSiteId();
		CallHomeDataPrivacyLevel dataPrivacyLevel  = callHome.getDataPrivacy();
		String slProfile = callHome.getSLProfileName();

		StringBuilder sb = new StringBuilder();

		// Empty string settings pass through getConfigData, while status and the rate limit are
		// printed directly. For example, a null HTTP proxy host with port "8080" prints "Server
		// <Not Set> Port 8080".
		sb.append("======Show call-home settings=====\n").append(String.format("Call-Home Status: %s \n", status ? "Enabled" : "Disabled"))
				.append(String.format("Rate Limit      : %d\n", rateLimit)).append(String.format("data privacy    : %s\n", getDataPrivacyStr(dataPrivacyLevel)))
				.append(String.format("Http Proxy      : Server %s Port %s\n", getConfigData(httpProxyHost), getConfigData(httpProxyPort)))
				.append(String.format("Https Proxy     : Server %s Port %s\n", getConfigData(httpsProxyHost), getConfigData(httpsProxyPort)))
				.append(String.format("Contact Email   : %s\n", getConfigData(contactEmail))).append(String.format("From Addr       : %s\n", getConfigData(fromAddr)))
				.append(String.format("Reply-To Addr   : %s\n", getConfigData(replyToAddr))).append(String.format("Phone Number    : %s\n", getConfigData(phoneNumber)))
				.append(String.format("Street Addr     : %s\n", getConfigData(streetAddr))).append(String.format("Customer Id     : %s\n", getConfigData(customerId)))
				.append(String.format("Contract Id     : %s\n", getConfigData(contractId))).append(String.format("Site Id         : %s\n", getConfigData(siteId)))
				.append(String.format("SL Profile      : %s\n", getConfigData(slProfile)));
		List<MailServerInfo> mailServerList = callHome.getEmailServerList();
		// A null list and an empty list both give the single "Not yet set up" line.
		if( mailServerList != null && mailServerList.size() != 0 ) {
			// Mail servers are numbered from 0 in list order, so the second entry prints as
			// "Mail-server[1]".
			int index = 0;
			for (MailServerInfo tmpMailServer : mailServerList) {
				sb.append(String.format("Mail-server[%d]:Address: %s Priority: %d\n", index, tmpMailServer.getMailServerAddr(), tmpMailServer.getPriority()));
				index++;
			}
		}
		else {
			sb.append("Mail-server:Not yet set up\n");
		}
		sb.append("======End of call-home settings=====\n");
		System.out.println(sb.toString());
		return;
	}

	static public void showProfies() {
		StringBuilder sb = new StringBuilder();
		try {
			// Catching Exception here also covers failures thrown out of the getter itself. A
			// failure of this kind prints a stack trace and the "Cannot get profile list" line.
			List<String> profileNames = callHome.getProfileNames();
			if( profileNames == null || profileNames.size() == 0 ) {
				sb.append("Empty Profile List");
			}
			else {
				// Each profile prints its own output, so this builder stays empty in this branch
				// and the final println emits a blank line.
				for (String tmpProfileNm : profileNames) {
					showOneProfile(tmpProfileNm);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			sb.append("Cannot get profile list");
		}

		System.out.println(sb.toString());
	}

	static public void showOneProfile(String profileNm) {
		StringBuilder sb = new StringBuilder();
		try {
			boolean status = callHome.getProfileStatus(profileNm);
			boolean isTac = callHome.isProfileTAC(profileNm);
			boolean anony = callHome.getProfileAnonymous(profileNm);
			String msgFormat = callHome.getProfileMsgFormat(profileNm).toString();
			int msgSizeLimit = callHome.getProfileMsgSizeLimit(profileNm);
			String reportData = PDUtils.getReportDataString(callHome.getProfileReportData(profileNm));
			// Joins the two transport flags around a single space. HTTP only gives "http ", both
			// give "http email", and neither gives a lone space.
			String transPortMethod = (callHome.getProfileHttpTransFlg(profileNm) ? "http" : "") + " " + (callHome.getProfileEmailTransportFlag(profileNm) ? "email" : "");
			
			sb.append(String.format("Profile Name : %s\n", profileNm))
				.append(String.format("   Status           : %s\n", status ? "Active" : "Inactive"))
				.append(String.format("   TAC Profile      : %s\n", isTac ? "Yes" : "No"))
				.append(String.format("   Mode             : %s\n", anony ? "Anonymous Reporting" : "Full Reporting"))
				.append(String.format("   Reporting Data   : %s\n", reportData))
				.append(String.format("   Msg Format       : %s\n", msgFormat))
				.append(String.format("   Msg Size limit   : %d\n",msgSizeLimit))
				.append(String.format("   Transport Method : %s\n", transPortMethod));

			// The summary is printed before the two helper calls, so their output follows it in
			// that order.
			System.out.println(sb.toString());
			
			// showProfileHttpAddrs declares Exception. Anything it throws is caught below, so
			// showSubscribeEvents does not run for that profile.
			showProfileHttpAddrs(profileNm);
			showProfileSubscribeEvents(profileNm);
		} catch (Exception e) {
			e.printStackTrace();
			sb.append("Cannot find the Profile:").append(profileNm);
			System.out.println(sb.toString());
		}
		
	}
	
	private static String getSubscribeStr( int subValue ) {
		// The value is checked against the four PDConstants values in this order. The first match
		// names it, and any other value gives "Unknown".
		if( subValue == PDConstants.CH_EVENT_SUBSCRIBE_NORMAL ) {
			return "Normal";
		}
		
		if( subValue == PDConstants.CH_EVENT_SUBSCRIBE_PATTERN ) {
			return "Pattern";
		}
		
		if( subValue == PDConstants.CH_EVENT_SUBSCRIBE_PERIODIC ) {
			return  "Periodic";
		}
		
		if( subValue == PDConstants.CH_EVENT_SUBSCRIBE_ONDEMAND ) {
			return "Ondemand";
		}
		
		 return "Unknown";
	}
	
	/**
	 * Indexed directly by the severity's getValue(), so only values 0 to 9 have a name. For
	 * example, 3 selects "Warning", and a value outside that range throws and is caught in
	 * showProfileSubscribeEvents.
	 */
	private static String[] severity_str = {
			"Debug", 
			"Normal",
			"Notification",
			"Warning",
			"Minor",
			"Major",
			"Critical",
			"Fatal",
			"Disater",
			"Catastrophic"
	};

	/**
	 * An exception prints its stack trace and a failure line after what was appended before it.
	 * Events are numbered from 1.
	 */
	public static void showProfileSubscribeEvents(String profileNm) {
		StringBuilder sb = new StringBuilder();
		
		try {
			List<RegisterEventInfo> subEvents = callHome.getProfileSubEventList(profileNm);
			sb.append("   Subscribe Events :\n");
			int num = 0;
			// Iterating a null list throws NullPointerException. That is caught below, after the
			// "Subscribe Events" heading has already been appended.
			for (RegisterEventInfo subEvent : subEvents) {
				++num;
				sb.append(String.format("   # %d Event\n", num))
					.append(String.format("      Type        : %s\n", subEvent.getSpec_type()))
					.append(String.format("      SubType     : %s\n", subEvent.getSpec_subtype()))
					.append(String.format("      Severity    : %s\n", severity_str[subEvent.getSeverity().getValue()]))
					.append(String.format("      Subscribe   : %s\n", getSubscribeStr(subEvent.getSubscribed_type())))
					.append(String.format("      Param       : %s\n",getConfigData(subEvent.getEvent_param())))
					.append(String.format("      Expand Part : %s\n",getConfigData(subEvent.getExpand_part())));
			}
		}catch( Exception e ) {
			e.printStackTrace();
			sb.append("Cannot get the subscribe events");
		}
		System.out.println(sb.toString());
	}

	/**
	 * Exceptions are not caught here and propagate to the caller, which is showOneProfile in this
	 * class.
	 */
	public static void showProfileHttpAddrs(String profileNm) throws Exception {
		List<String> profileHttps = callHome.getProfileHttpAddrs(profileNm);

		StringBuilder sb = new StringBuilder();
		sb.append("   Http Addrs:\n");

		// num both numbers the addresses from 1 and, when it is still 0 after the loop, detects an
		// empty list.
		int num = 0;
		for (String tmpHttp : profileHttps) {
			++num;
			sb.append(String.format("      %d. %s\n", num, tmpHttp));
		}
		
		if( num == 0 ) {
			sb.append("      <Not Set>");
		}

		System.out.println(sb.toString());
	}

	public static void showCallHomeStatics() {
		List<StatisticEntity> globalStatisData = callHome.getGlobalStatisData();
		showStaticsData( StatisType.global, globalStatisData );
	}

	private static void showStaticsData( StatisType type, List<StatisticEntity> slStatisDatas) {
		StringBuilder sb = new StringBuilder();
		
		// The type only selects the title line. The column layout and the row format are the same
		// for all three kinds.
		switch ( type ) {
			case global:
				sb.append("=====Show Call-Home Statistic Data=====\n");
				break;
			case profile:
				sb.append("=====Show Profile Statistic Data=====\n");
				break;
			case sl:
				sb.append("=====Show Smart License Statistic Data=====\n");
				break;
			default:
				break;
		}
		
		sb.append("                             Rate Limit                             Last Msg Sent\n");
		// The last-sent column is labelled with the JVM default time zone's display name, matching
		// the zone that SimpleDateFormat uses below.
		sb.append("Type/Subtype       Subscribe Transport Success Inqueue Failed Drop  ").append(TimeZone.getDefault().getDisplayName()).append("\n");
		sb.append("================   ========= ========= ======= ======= ====== ==== ===============================\n");
		
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
		
		for (StatisticEntity tmpEntry : slStatisDatas) {
			// The fixed left-justified widths line the rows up under the header. For example,
			// "config/full" (11 characters) is padded with 6 spaces to fill the 17-character
			// column.
			sb.append(String.format("%-17s", tmpEntry.getType() + "/" + tmpEntry.getSubtype()))
				.append(String.format("  %-9s", getSubscribeStr(tmpEntry.getSubscribe_type())))
				.append(String.format(" %-9s", tmpEntry.getTransportMethod() == PDConstants.CH_TRANSPORT_HTTP ? "Http" : "Email"))
				.append(String.format(" %-7d", tmpEntry.getSuccess_cnt()))
				.append(String.format(" %-7d", tmpEntry.getInqueue_cnt()))
				.append(String.format(" %-6d", tmpEntry.getFailed_cnt()))
				.append(String.format(" %-5d", tmpEntry.getDrop_cnt()));
			
			// A send time is shown only after at least one success. Rows with no successes print
			// "N/A" instead of reading the last-send time.
			if( tmpEntry.getSuccess_cnt() > 0 ) {
				sb.append(String.format(" %s\n", sf.format(new Date(tmpEntry.getLast_send_time().getTimeMillis()))));
			}else {
				sb.append(" N/A\n");
			}
		}
		
		sb.append("\n");

		System.out.println(sb.toString());
	}

	
	public static void showProfileStatics(String profileNm) throws CallHomeException {
		List<StatisticEntity> profileStatisData = callHome.getProfileStatisData(profileNm);
		showStaticsData(StatisType.profile, profileStatisData);
	}

	public static void showSLStatics() {
		List<StatisticEntity> slStatisDatas = callHome.getSLStatisData();
		showStaticsData(StatisType.sl, slStatisDatas);
	}
	
	private enum StatisType {global, profile,sl};
	
	private static String getDataPrivacyStr(CallHomeDataPrivacyLevel level) {
		// Each of the four levels maps to its own label. Any other level falls through to "normal"
		// after the switch.
		switch(level) {
			case CH_DATA_PRIVACY_LEVEL_MAX:
				return "high and hostname";
			case CH_DATA_PRIVACY_LEVEL_HOSTNAME:
				return "hostname";
			case CH_DATA_PRIVACY_LEVEL_HIGH:
				return "high";
			case CH_DATA_PRIVACY_LEVEL_NORMAL:
			    return "normal";
		}
		return "normal";
	}

}
