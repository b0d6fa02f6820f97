/*
 * Tests ShowDataUtil's printed views against a CallHome built from a temporary settings file,
 * capturing System.out for each call.
 */
package com.dalvalio.util;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvalio.exception.CallHomeException;
import com.dalvalio.service.CallHome;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class ShowDataUtilTest {
	@TempDir
	Path dir;

	/**
	 * Writes the settings as callhome.properties in the temp directory and loads them with the
	 * file constructor; SyncPublishEventUtilTest reuses it.
	 */
	static CallHome callHome(Path dir, String settings) throws Exception {
		return new CallHome(Files.writeString(dir.resolve("callhome.properties"), settings).toString());
	}

	static String output(Executable show) throws Throwable {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The finally restores System.out even when the call throws, so later output still reaches
		// the console.
		System.setOut(new PrintStream(out));
		try {
			show.execute();
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	@BeforeEach
	void setUp() throws Exception {
		// Resets the static ShowDataUtil.callHome before each test; the events line ends in "|" so
		// it has six fields.
		ShowDataUtil.callHome = callHome(dir, """
				status=enabled
				rate-limit=5
				contact-email=ops@example.com
				mail-servers=mail1.example.com:25 2, mail2.example.com 1
				profiles=p1
				profile.p1.active=true
				profile.p1.http=true
				profile.p1.http-addrs=http://localhost:1/
				profile.p1.events=SYSLOG|DISK|Warning|pattern|disk.*full|
				""");
	}

	@Test
	void showCallHomePrintsTheSettings() throws Throwable {
		String out = output(ShowDataUtil::showCallHome);
		assertTrue(out.contains("Call-Home Status: Enabled \nRate Limit      : 5\n"), out);
		// An unset from-addr prints as "<Not Set>".
		assertTrue(out.contains("Contact Email   : ops@example.com\nFrom Addr       : <Not Set>\n"), out);
		// Mail servers print in settings order, not sorted by priority.
		assertTrue(out.contains("Mail-server[0]:Address: mail1.example.com:25 Priority: 2\nMail-server[1]:Address: mail2.example.com Priority: 1\n"), out);
	}

	@Test
	void showProfiesPrintsEachProfile() throws Throwable {
		String out = output(ShowDataUtil::showProfies);
		assertTrue(out.contains("Profile Name : p1\n   Status           : Active\n"), out);
		assertTrue(out.contains("Http Addrs:\n      1. http://localhost:1/\n"), out);
		assertTrue(out.contains("Type        : SYSLOG\n      SubType     : DISK\n      Severity    : Warning\n      Subscribe   : Pattern\n"
				+ "      Param       : disk.*full\n"), out);
	}

	@Test
	void unknownProfileIsReported() throws Throwable {
		assertTrue(output(() -> ShowDataUtil.showOneProfile("nope")).contains("Cannot find the Profile:nope"));
		assertTrue(output(() -> ShowDataUtil.showProfileSubscribeEvents("nope")).contains("Cannot get the subscribe events"));
		// Unlike the two views above, which print a message, the statistics view lets
		// CallHomeException through for an unknown profile.
		assertThrows(CallHomeException.class, () -> ShowDataUtil.showProfileStatics("nope"));
	}
}
