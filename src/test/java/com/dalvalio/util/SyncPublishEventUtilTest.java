/*
 * Tests SyncPublishEventUtil and CallHome end to end against a loopback HTTP server and a
 * GreenMail SMTP server. It checks result codes, received bodies and mail, and statistics; each
 * test builds its settings from a base profile p1 plus extra lines.
 */
package com.dalvalio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvalio.constant.EventSeverity;
import com.dalvalio.entity.PublishEventInfo;
import com.dalvalio.service.CallHome;
import com.dalvalio.util.SyncPublishEventUtil.SyncEventPubRlt;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class SyncPublishEventUtilTest {
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@TempDir
	Path dir;

	/**
	 * Answer code and received request bodies of the handler; a test may change status before
	 * publishing.
	 */
	HttpServer server;
	int status = 200;
	List<String> bodies = new ArrayList<>();

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 lets the system choose a free loopback port.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	/**
	 * Extra lines come last, and Properties keeps the last value of a repeated key, so
	 * profile.p1.http=false overrides the base.
	 */
	CallHome callHome(String settings) throws Exception {
		// ALL|ALL|Debug matches any event; p1 is also the sl-profile.
		return ShowDataUtilTest.callHome(dir, """
				status=enabled
				profiles=p1
				sl-profile=p1
				profile.p1.active=true
				profile.p1.http=true
				profile.p1.events=ALL|ALL|Debug|normal||
				profile.p1.http-addrs=http://localhost:""" + server.getAddress().getPort() + "/\n" + settings);
	}

	static PublishEventInfo event(String type, EventSeverity severity, String msg) {
		return new PublishEventInfo(type, "DISK", severity, msg);
	}

	SyncEventPubRlt publish(CallHome callHome) {
		ShowDataUtil.callHome = callHome;
		return SyncPublishEventUtil.syncPublishEvent(callHome, "p1", event("SYSLOG", EventSeverity.MAJOR, "disk full"), 10);
	}

	@Test
	void httpMessageIsSentAndCounted() throws Throwable {
		assertEquals(SyncEventPubRlt.HANDLE_OK, publish(callHome("")));
		assertTrue(bodies.get(0).contains("<Message>disk full</Message>"), bodies.get(0));

		// The same row shows in the profile, global and SL views because p1 is also the
		// sl-profile.
		String row = "\nSYSLOG/DISK        Normal    Http      1       0       0      0     2";
		assertTrue(ShowDataUtilTest.output(() -> ShowDataUtil.showProfileStatics("p1")).contains(row));
		assertTrue(ShowDataUtilTest.output(ShowDataUtil::showCallHomeStatics).contains(row));
		assertTrue(ShowDataUtilTest.output(ShowDataUtil::showSLStatics).contains(row));
	}

	@Test
	void refusedMessageFails() throws Exception {
		status = 500;
		// 500 / 100 is 5, not 2, so sendHttp reports failure.
		assertEquals(SyncEventPubRlt.HANDLE_FAIL, publish(callHome("")));
	}

	@Test
	void mailIsSentToTheMailServer() throws Exception {
		// localhost:1 has priority 1, so it is tried first and fails; GreenMail, with priority 2,
		// takes the mail, and TEXT format gives "Message: disk full".
		assertEquals(SyncEventPubRlt.HANDLE_OK, publish(callHome("""
				from-addr=ch@example.com
				profile.p1.http=false
				profile.p1.email=true
				profile.p1.email-addrs=ops@example.com
				profile.p1.msg-format=TEXT
				mail-servers=localhost:1 1, localhost:""" + greenMail.getSmtp().getPort() + " 2")));
		assertTrue(GreenMailUtil.getBody(greenMail.getReceivedMessages()[0]).contains("Message: disk full"));
	}

	@Test
	void disabledCallHomeGivesError() throws Exception {
		// status=disabled replaces enabled, so ch_em_publish_event throws.
		assertEquals(SyncEventPubRlt.ERROR, publish(callHome("status=disabled")));
	}

	@Test
	void messagesOverTheRateLimitAreDropped() throws Exception {
		CallHome callHome = callHome("rate-limit=1");
		callHome.ch_em_publish_event(event("SYSLOG", EventSeverity.MAJOR, "one"));
		callHome.ch_em_publish_event(event("SYSLOG", EventSeverity.MAJOR, "two"));
		// Within one minute the second message finds the window of 1 full; both share one global
		// entry.
		assertEquals(1, callHome.getGlobalStatisData().get(0).getDrop_cnt());
	}

	@Test
	void onlyMatchingSubscriptionsQueueMessages() throws Exception {
		// MINOR is below Major, "cpu hot" has no disk.*full, and ENV isn't SYSLOG, so nothing is
		// counted; CRITICAL "the disk is full" passes through find().
		CallHome callHome = callHome("profile.p1.events=SYSLOG|ALL|Major|pattern|disk.*full|");
		callHome.ch_em_publish_event(event("SYSLOG", EventSeverity.MINOR, "disk full"));
		callHome.ch_em_publish_event(event("SYSLOG", EventSeverity.MAJOR, "cpu hot"));
		callHome.ch_em_publish_event(event("ENV", EventSeverity.MAJOR, "disk full"));
		assertTrue(callHome.getGlobalStatisData().isEmpty());
		callHome.ch_em_publish_event(event("SYSLOG", EventSeverity.CRITICAL, "the disk is full"));
		assertEquals(1, callHome.getGlobalStatisData().size());
	}
}
