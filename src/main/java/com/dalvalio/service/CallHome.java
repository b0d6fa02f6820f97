/*
 * Reads key=value settings once at construction and answers every getter from them, trimming
 * values and using defaults for blank ones; profile getters build "profile.<name>.<key>" keys
 * after checking the name. ch_em_publish_event walks the active profiles, takes each one's first
 * matching subscription, builds one message and calls addTask once per enabled transport. Under
 * the lock on this, addTask counts the message in the per-profile and global statistics and
 * applies a one-minute rate limit. It then queues a task on the single EventManager thread, which
 * runs sendHttp or sendEmail and records success or failure. The statistics getters copy their
 * lists under the same lock.
 */
package com.dalvalio.service;

import com.dalvalio.constant.CallHomeDataPrivacyLevel;
import com.dalvalio.constant.CallHomeMsgFormat;
import com.dalvalio.constant.EventSeverity;
import com.dalvalio.entity.PublishEventInfo;
import com.dalvalio.entity.TimeSpec;
import com.dalvalio.exception.CallHomeException;
import com.dalvalio.interfaces.CallHomeInterface;
import com.dalvalio.module.event_processor.EventManager;
import com.dalvalio.service.entity.MailServerInfo;
import com.dalvalio.service.entity.RegisterEventInfo;
import com.dalvalio.service.entity.StatisticEntity;
import com.dalvalio.util.PDConstants;
import com.dalvalio.util.XMLInvalidCharUtil;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The call-home service: reads its settings file, matches published events against the profiles'
 * subscriptions, sends the messages by HTTP and e-mail through EventManager and keeps the statistics
 */
public class CallHome implements CallHomeInterface {
	/**
	 * Logs each HTTP answer code at info and each failed address or mail server at error.
	 */
	final static Logger commonLogger = LoggerFactory.getLogger("common_log");

	// The subscribe types of the settings file, indexed by their PDConstants code
	private static final List<String> SUBSCRIBE_TYPES = List.of("normal", "pattern", "periodic", "ondemand");

	/**
	 * Loaded only by the constructor, so every getter sees the settings as they were at
	 * construction.
	 */
	private final Properties settings = new Properties();
	/**
	 * One entry per type, subtype, subscribe type and transport; guarded by the lock on this,
	 * together with profileStatis and queueTimes.
	 */
	private final List<StatisticEntity> globalStatis = new ArrayList<>();
	/**
	 * A profile gets its list with its first queued or dropped message.
	 */
	private final Map<String, List<StatisticEntity>> profileStatis = new HashMap<>();
	// When each message of the last minute was queued, for the rate limit
	private final Deque<Long> queueTimes = new ArrayDeque<>();

	/**
	 * Loads callhome.properties from the classpath
	 */
	public CallHome() {
		this(CallHome.class.getResourceAsStream("/callhome.properties"));
	}

	public CallHome(String settingsFile) throws IOException {
		this(new FileInputStream(settingsFile));
	}

	private CallHome(InputStream in) {
		// try-with-resources closes the stream after loading; an IOException becomes
		// UncheckedIOException, so the no-argument constructor needs no throws clause.
		try (in) {
			settings.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Missing, empty and whitespace-only values all give defaultValue; for example, "rate-limit=
	 * " yields "20".
	 */
	private String get(String key, String defaultValue) {
		String value = settings.getProperty(key, "").trim();
		return value.isEmpty() ? defaultValue : value;
	}

	private String get(String key) {
		return get(key, "");
	}

	private List<String> getList(String key) {
		String value = get(key);
		// "a , b,c" gives [a, b, c]; a blank value gives an empty list rather than one empty
		// element, and the result is immutable.
		return value.isEmpty() ? List.of() : List.of(value.split("\\s*,\\s*"));
	}

	private void checkProfile(String profileNm) throws CallHomeException {
		if( !getProfileNames().contains(profileNm) ) {
			throw new CallHomeException("No such profile: " + profileNm);
		}
	}

	/**
	 * profileKey("p1", "active") gives "profile.p1.active"; an unlisted name throws first.
	 */
	private String profileKey(String profileNm, String key) throws CallHomeException {
		checkProfile(profileNm);
		return "profile." + profileNm + "." + key;
	}

	public boolean getServiceStatus() {
		// Only "enabled", in any case, turns the service on; a missing or other value means
		// disabled.
		return "enabled".equalsIgnoreCase(get("status"));
	}

	public int getRateLimit() {
		// Messages allowed per 60-second window in addTask, default 20; a non-numeric value throws
		// NumberFormatException on each call.
		return Integer.parseInt(get("rate-limit", "20"));
	}

	public CallHomeDataPrivacyLevel getDataPrivacy() {
		// The value is upper-cased and prefixed, so "hostname" gives
		// CH_DATA_PRIVACY_LEVEL_HOSTNAME; an unknown value throws IllegalArgumentException.
		return CallHomeDataPrivacyLevel.valueOf("CH_DATA_PRIVACY_LEVEL_" + get("data-privacy", "normal").toUpperCase());
	}

	public String getHttpProxyHost() {
		return get("http-proxy-host");
	}

	public String getHttpProxyPort() {
		return get("http-proxy-port");
	}

	public String getHttpsProxyHost() {
		return get("https-proxy-host");
	}

	public String getHttpsProxyPort() {
		return get("https-proxy-port");
	}

	public String getContactEmail() {
		return get("contact-email");
	}

	public String getFromAddr() {
		return get("from-addr");
	}

	public String getReplyToAddr() {
		return get("reply-to-addr");
	}

	public String getPhoneNumber() {
		return get("phone-number");
	}

	public String getStreetAddr() {
		return get("street-addr");
	}

	public String getCustomerId() {
		return get("customer-id");
	}

	public String getContractId() {
		return get("contract-id");
	}

	public String getSiteId() {
		return get("site-id");
	}

	public String getSLProfileName() {
		return get("sl-profile");
	}

	/**
	 * mail-servers holds "address priority" pairs separated by commas
	 */
	public List<MailServerInfo> getEmailServerList() {
		// A fresh mutable list each call, which sendEmail sorts in place.
		List<MailServerInfo> mailServers = new ArrayList<>();
		for (String mailServer : getList("mail-servers")) {
			// "mail2.example.com 1" gives address mail2.example.com and priority 1; an entry
			// without a priority throws ArrayIndexOutOfBoundsException.
			String[] fields = mailServer.split("\\s+");
			mailServers.add(new MailServerInfo(fields[0], Integer.parseInt(fields[1])));
		}
		return mailServers;
	}

	public List<String> getProfileNames() {
		// Settings order, which is the order ch_em_publish_event visits profiles.
		return getList("profiles");
	}

	public boolean getProfileStatus(String profileNm) throws CallHomeException {
		// parseBoolean is true only for "true" in any case, so an unset key reads as false, as in
		// the other boolean profile getters.
		return Boolean.parseBoolean(get(profileKey(profileNm, "active")));
	}

	public boolean isProfileTAC(String profileNm) throws CallHomeException {
		return Boolean.parseBoolean(get(profileKey(profileNm, "tac")));
	}

	public boolean getProfileAnonymous(String profileNm) throws CallHomeException {
		return Boolean.parseBoolean(get(profileKey(profileNm, "anonymous")));
	}

	public CallHomeMsgFormat getProfileMsgFormat(String profileNm) throws CallHomeException {
		// Upper-cased, so "text" gives TEXT; any other value throws IllegalArgumentException.
		return CallHomeMsgFormat.valueOf(get(profileKey(profileNm, "msg-format"), "XML").toUpperCase());
	}

	public int getProfileMsgSizeLimit(String profileNm) throws CallHomeException {
		// buildMessage cuts each message to this many characters.
		return Integer.parseInt(get(profileKey(profileNm, "msg-size-limit"), "3145728"));
	}

	public int getProfileReportData(String profileNm) throws CallHomeException {
		// The default 1 equals PDConstants.CH_REPORT_DATA_CALLHOME.
		return Integer.parseInt(get(profileKey(profileNm, "report-data"), "1"));
	}

	public boolean getProfileHttpTransFlg(String profileNm) throws CallHomeException {
		return Boolean.parseBoolean(get(profileKey(profileNm, "http")));
	}

	public boolean getProfileEmailTransportFlag(String profileNm) throws CallHomeException {
		return Boolean.parseBoolean(get(profileKey(profileNm, "email")));
	}

	public List<String> getProfileHttpAddrs(String profileNm) throws CallHomeException {
		return getList(profileKey(profileNm, "http-addrs"));
	}

	public List<String> getProfileEmailAddrs(String profileNm) throws CallHomeException {
		return getList(profileKey(profileNm, "email-addrs"));
	}

	/**
	 * events holds subscriptions separated by ";", each as type|subtype|severity|subscribe type|param|expand part
	 */
	public List<RegisterEventInfo> getProfileSubEventList(String profileNm) throws CallHomeException {
		List<RegisterEventInfo> subEvents = new ArrayList<>();
		for (String subEvent : get(profileKey(profileNm, "events")).split("\\s*;\\s*")) {
			// Skips the single empty piece that an unset key yields, and the empty piece between
			// ";;".
			if( !subEvent.isEmpty() ) {
				// The limit -1 keeps trailing empty fields:
				// "SYSLOG|DISK|Warning|pattern|disk.*full|" gives six fields, where the default
				// split would drop the last one and fields[5] would throw.
				String[] fields = subEvent.split("\\|", -1);
				// "pattern" becomes index 1, CH_EVENT_SUBSCRIBE_PATTERN; an unknown name gives -1,
				// which isMatch treats like a normal subscription.
				subEvents.add(new RegisterEventInfo(fields[0], fields[1], EventSeverity.valueOf(fields[2].toUpperCase()),
						SUBSCRIBE_TYPES.indexOf(fields[3].toLowerCase()), fields[4], fields[5]));
			}
		}
		return subEvents;
	}

	/**
	 * Each active profile's first matching subscription gives one message per enabled transport
	 */
	public void ch_em_publish_event(PublishEventInfo event) throws CallHomeException {
		// Checked first, so a disabled service throws before anything is counted.
		if( !getServiceStatus() ) {
			throw new CallHomeException("Call-home is disabled");
		}

		for (String profileNm : getProfileNames()) {
			if( !getProfileStatus(profileNm) ) {
				continue;
			}
			for (RegisterEventInfo subEvent : getProfileSubEventList(profileNm)) {
				if( isMatch(subEvent, event) ) {
					// Built once, so both transports carry the same text.
					String msg = buildMessage(profileNm, event);
					// Read before the lambdas, which capture these fixed lists.
					List<String> httpAddrs = getProfileHttpAddrs(profileNm);
					List<String> emailAddrs = getProfileEmailAddrs(profileNm);
					if( getProfileHttpTransFlg(profileNm) ) {
						addTask(profileNm, event, subEvent.getSubscribed_type(), PDConstants.CH_TRANSPORT_HTTP, () -> sendHttp(httpAddrs, msg));
					}
					if( getProfileEmailTransportFlag(profileNm) ) {
						addTask(profileNm, event, subEvent.getSubscribed_type(), PDConstants.CH_TRANSPORT_EMAIL, () -> sendEmail(emailAddrs, event, msg));
					}
					// Later subscriptions are not tried, so a profile queues at most one message
					// per transport for each event.
					break;
				}
			}
		}
	}

	private static boolean isMatch(RegisterEventInfo subEvent, PublishEventInfo event) {
		// ALL is a wildcard for type and subtype, and severity passes at or above the subscribed
		// ordinal (MAJOR 5 meets WARNING 3). Only pattern subscriptions also need event_param to
		// be found somewhere in the message; find() does not need a whole-string match.
		return ( "ALL".equals(subEvent.getSpec_type()) || subEvent.getSpec_type().equals(event.getSpec_type()) )
				&& ( "ALL".equals(subEvent.getSpec_subtype()) || subEvent.getSpec_subtype().equals(event.getSpec_subtype()) )
				&& event.getSeverity().getValue() >= subEvent.getSeverity().getValue()
				&& ( subEvent.getSubscribed_type() != PDConstants.CH_EVENT_SUBSCRIBE_PATTERN
						|| Pattern.compile(subEvent.getEvent_param()).matcher(event.getEvent_msg()).find() );
	}

	/**
	 * XML or text lines, cut to the profile's message size limit; the contact data is left out when the profile is anonymous
	 */
	private String buildMessage(String profileNm, PublishEventInfo event) throws CallHomeException {
		// Insertion order is the order the fields appear in the message.
		Map<String, String> fields = new LinkedHashMap<>();
		fields.put("Type", event.getSpec_type());
		fields.put("SubType", event.getSpec_subtype());
		fields.put("Severity", event.getSeverity().toString());
		fields.put("Message", event.getEvent_msg());
		if( !getProfileAnonymous(profileNm) ) {
			fields.put("ContactEmail", getContactEmail());
			fields.put("PhoneNumber", getPhoneNumber());
			fields.put("StreetAddr", getStreetAddr());
			fields.put("CustomerId", getCustomerId());
			fields.put("ContractId", getContractId());
			fields.put("SiteId", getSiteId());
		}

		boolean xml = getProfileMsgFormat(profileNm) == CallHomeMsgFormat.XML;
		StringBuilder sb = new StringBuilder(xml ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CallHome>\n" : "");
		// XML values go through XMLInvalidCharUtil.removeValidChars and then escapeXml10; text
		// lines keep the raw value, as in "Message: disk full".
		fields.forEach((name, value) -> sb.append(xml
				? String.format("<%s>%s</%s>\n", name, StringEscapeUtils.escapeXml10(XMLInvalidCharUtil.removeValidChars(value)), name)
				: name + ": " + value + "\n"));
		if( xml ) {
			sb.append("</CallHome>\n");
		}
		// Counts characters: with a limit of 100 the first 100 are kept, and a shorter message is
		// returned whole.
		return StringUtils.left(sb.toString(), getProfileMsgSizeLimit(profileNm));
	}

	/**
	 * Counts the message in the profile's and the global statistics and hands it to EventManager,
	 * or drops it when the rate limit of the last minute is reached
	 */
	private void addTask(String profileNm, PublishEventInfo event, int subscribeType, int transport, BooleanSupplier send) {
		List<StatisticEntity> entries;
		synchronized( this ) {
			// Entries are found or created before the rate decision, so a dropped message still
			// gets its rows.
			entries = List.of(getEntry(profileStatis.computeIfAbsent(profileNm, name -> new ArrayList<>()), event, subscribeType, transport),
					getEntry(globalStatis, event, subscribeType, transport));
			long now = System.currentTimeMillis();
			// Drops times at least 60000 ms old from the head, which holds the oldest because
			// times are appended in order.
			while( !queueTimes.isEmpty() && now - queueTimes.peek() >= 60000 ) {
				queueTimes.poll();
			}
			// One window for all profiles and transports. With rate-limit=1, the first message
			// finds it empty and is queued; a second within a minute sees size 1 >= 1 and is
			// dropped.
			if( queueTimes.size() >= getRateLimit() ) {
				entries.forEach(entry -> entry.setDrop_cnt(entry.getDrop_cnt() + 1));
				return;
			}
			queueTimes.add(now);
			entries.forEach(entry -> entry.setInqueue_cnt(entry.getInqueue_cnt() + 1));
		}

		// The send runs on EventManager's one thread after the lock is released, so network and
		// mail waits never hold it.
		EventManager.getInstance().addTask(() -> {
			boolean sent = send.getAsBoolean();
			// Updates the entry objects picked above; after clearGCHStatisticsData those objects
			// are no longer in the lists, so the getters don't show this result.
			synchronized( this ) {
				for (StatisticEntity entry : entries) {
					entry.setInqueue_cnt(entry.getInqueue_cnt() - 1);
					if( sent ) {
						entry.setSuccess_cnt(entry.getSuccess_cnt() + 1);
						entry.setLast_send_time(new TimeSpec(System.currentTimeMillis()));
					} else {
						entry.setFailed_cnt(entry.getFailed_cnt() + 1);
					}
				}
			}
		});
	}

	/**
	 * Linear search on type, subtype, subscribe type and transport; a new combination appends a
	 * zeroed entry with last_send_time null.
	 */
	private static StatisticEntity getEntry(List<StatisticEntity> statis, PublishEventInfo event, int subscribeType, int transport) {
		for (StatisticEntity entry : statis) {
			if( entry.getType().equals(event.getSpec_type()) && entry.getSubtype().equals(event.getSpec_subtype())
					&& entry.getSubscribe_type() == subscribeType && entry.getTransportMethod() == transport ) {
				return entry;
			}
		}
		StatisticEntity entry = new StatisticEntity(event.getSpec_type(), event.getSpec_subtype(), subscribeType, transport);
		statis.add(entry);
		return entry;
	}

	/**
	 * POSTs to every HTTP address, through the proxy when one is set; sent when any answers 2xx
	 */
	private boolean sendHttp(List<String> httpAddrs, String msg) {
		boolean sent = false;
		for (String addr : httpAddrs) {
			try {
				URL url = new URL(addr);
				// https addresses use the https-proxy keys and every other scheme uses the
				// http-proxy ones.
				boolean https = "https".equalsIgnoreCase(url.getProtocol());
				String proxyHost = https ? getHttpsProxyHost() : getHttpProxyHost();
				String proxyPort = https ? getHttpsProxyPort() : getHttpProxyPort();
				// An empty proxy host means a direct connection; with a host set, a port that
				// doesn't parse fails this address, which is then logged.
				HttpURLConnection conn = (HttpURLConnection) url.openConnection(proxyHost.isEmpty() ? Proxy.NO_PROXY
						: new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort))));
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				// Closing the stream ends the body before getResponseCode waits for the answer.
				try (OutputStream out = conn.getOutputStream()) {
					out.write(msg.getBytes(StandardCharsets.UTF_8));
				}
				int code = conn.getResponseCode();
				commonLogger.info(String.format("Call-home message to %s answered %d", addr, code));
				// Integer division gives 2 for 204 and 5 for 500, so only 2xx counts, and one
				// success among the addresses is enough.
				sent |= code / 100 == 2;
			} catch (Exception e) {
				commonLogger.error("Fail to send the call-home message to " + addr, e);
			}
		}
		return sent;
	}

	/**
	 * Tries the mail servers in priority order, lowest number first, until one takes the mail
	 */
	private boolean sendEmail(List<String> emailAddrs, PublishEventInfo event, String msg) {
		List<MailServerInfo> mailServers = getEmailServerList();
		// Lowest priority number first: in "localhost:1 1, localhost:N 2" the port-1 server is
		// tried first.
		mailServers.sort(Comparator.comparingInt(MailServerInfo::getPriority));
		for (MailServerInfo mailServer : mailServers) {
			// Without a ":port" the SMTP port is 25.
			String[] hostPort = mailServer.getMailServerAddr().split(":");
			Properties props = new Properties();
			props.put("mail.smtp.host", hostPort[0]);
			props.put("mail.smtp.port", hostPort.length > 1 ? hostPort[1] : "25");
			try {
				MimeMessage mail = new MimeMessage(Session.getInstance(props));
				mail.setFrom(getFromAddr());
				mail.setReplyTo(InternetAddress.parse(getReplyToAddr()));
				mail.setRecipients(Message.RecipientType.TO, String.join(",", emailAddrs));
				mail.setSubject(String.format("Call-Home %s/%s %s", event.getSpec_type(), event.getSpec_subtype(), event.getSeverity()));
				mail.setText(msg, "UTF-8");
				Transport.send(mail);
				// Stops at the first server that accepts; a failure is logged and the next one is
				// tried, and no server gives false.
				return true;
			} catch (Exception e) {
				commonLogger.error("Fail to send the call-home mail through " + mailServer.getMailServerAddr(), e);
			}
		}
		return false;
	}

	/**
	 * Leaves the rate-limit window and the queued tasks untouched.
	 */
	public synchronized void clearGCHStatisticsData() {
		globalStatis.clear();
		profileStatis.clear();
	}

	public synchronized List<StatisticEntity> getProfileStatisData(String profileNm) throws CallHomeException {
		checkProfile(profileNm);
		// Copied under the lock so callers can iterate while tasks add entries; the
		// StatisticEntity objects themselves are shared.
		return new ArrayList<>(profileStatis.getOrDefault(profileNm, List.of()));
	}

	public synchronized List<StatisticEntity> getGlobalStatisData() {
		return new ArrayList<>(globalStatis);
	}

	public synchronized List<StatisticEntity> getSLStatisData() {
		// No profile check: an unset sl-profile, or one with no messages, gives an empty list.
		return new ArrayList<>(profileStatis.getOrDefault(getSLProfileName(), List.of()));
	}
}
