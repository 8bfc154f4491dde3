/*
 * Checks rules that a connection from the library's factory enforces on its sessions, messages and
 * client ID, and what its metadata reports, against the two embedded nodes that the support class
 * starts. Each test opens its connection through open, so the support class closes it after the
 * test.
 */
package com.miroro.axon.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionMetaData;
import javax.jms.InvalidClientIDException;
import javax.jms.Session;

import org.junit.jupiter.api.Test;

import com.miroro.axon.utils.AxonVersionUtil;

class SessionRulesTest extends TwoNodeTestSupport {

	@Test
	void refusesBytesMessagesLateClientIdsAndSessionsOfAClosedConnection() throws Exception {
		Connection connection = open(factory("ROUND_ROBIN"));
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// The refusal must carry exactly this message, not only the exception type.
		assertEquals("Bytes messages are currently not supported.",
				assertThrows(UnsupportedOperationException.class, session::createBytesMessage).getMessage());
		// open has already started the connection and a session exists, so a client ID set now is
		// refused.
		assertThrows(InvalidClientIDException.class, () -> connection.setClientID("too-late"));

		connection.close();
		assertThrows(javax.jms.IllegalStateException.class,
				() -> connection.createSession(false, Session.AUTO_ACKNOWLEDGE));
	}

	@Test
	void metaDataReportsTheJmsAndLibraryVersions() throws Exception {
		ConnectionMetaData metaData = open(factory("ROUND_ROBIN")).getMetaData();
		assertEquals("2.0", metaData.getJMSVersion());
		assertEquals(2, metaData.getJMSMajorVersion());
		assertEquals(0, metaData.getJMSMinorVersion());
		// The JMSX names are compared as an ordered list, so their order counts too.
		assertEquals(List.of("JMSXGroupID", "JMSXGroupSeq"), Collections.list(metaData.getJMSXPropertyNames()));
		Properties versionFile = new Properties();
		// version.properties is read from the test classpath; the utility and the provider version
		// must both agree with its version entry.
		versionFile.load(getClass().getClassLoader().getResourceAsStream("version.properties"));
		assertEquals(versionFile.getProperty("version"), AxonVersionUtil.getVersion());
		assertEquals(AxonVersionUtil.getVersion(), metaData.getProviderVersion());
		assertEquals(1, metaData.getProviderMajorVersion());
	}
}
