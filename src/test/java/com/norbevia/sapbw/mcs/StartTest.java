/*
 * Starts MCServer as a child process through TestServer. One test checks that the provider
 * settings show in the log: the port, the parallel trip count and the MDX for [0MATERIAL]. The
 * other test makes a key pair with keytool and turns on MCSEncryptTraffic. It then checks that a
 * TLS client trusting that key gets a Status reply, while a plain client does not.
 */
package com.norbevia.sapbw.mcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

public class StartTest
{
	@Test
	public void providerSettingsTakeEffect() throws Exception
	{
		TestServer server = new TestServer();
		server.logLevel = "10000";
		server.start();
		try
		{
			// Flushing before any Config message finds no query cache file.
			assertTrue(server.flush().contains("<Error msg=\"Error Flushing Cache: Missing or empty Query Cache file\"/>"));
			server.loadSample();
			String log = server.log();
			assertTrue(log.contains("Listening on port " + server.port));
			// Threshold 3 and batch size 2: the six members of [0CUSTOMER].[LEVEL02] take four trips
			assertTrue(log.contains("Starting Trip: 3"));
			assertFalse(log.contains("Starting Trip: 4"));
			// UseMDXToRetrieveMembersFor sends [0MATERIAL] through MDX
			assertTrue(log.contains("SELECT  NON EMPTY [0MATERIAL].[LEVEL02].MEMBERS"));
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void encryptTrafficListensWithSsl() throws Exception
	{
		TestServer server = new TestServer();
		File keystore = new File(server.root, "mcs.p12");
		// The JDK's keytool writes a self-signed RSA key pair into a PKCS12 file; the same file is
		// the server's key store and the client's trust store.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "mcs", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
				"-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit")
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		server.settings.put("MCSEncryptTraffic", "true");
		server.start("-Djavax.net.ssl.keyStore=" + keystore.getPath(), "-Djavax.net.ssl.keyStorePassword=changeit");
		try
		{
			KeyStore trusted = KeyStore.getInstance("PKCS12");
			trusted.load(new FileInputStream(keystore), "changeit".toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trusted);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, tmf.getTrustManagers(), null);
			// With nothing loaded, Status returns an empty MCSResponse.
			assertEquals("<MCSResponse version=\"1.0\">\n</MCSResponse>\n", TestServer.exchange(
					ssl.getSocketFactory().createSocket("localhost", server.port), TestServer.message("Status", "")));

			String plain;
			try
			{
				// A plain client talking to the TLS listener either fails with an IOException or
				// gets bytes without an MCSResponse; the test passes in both cases.
				plain = server.status();
			}
			catch (IOException refused)
			{
				plain = "";
			}
			assertFalse(plain.contains("MCSResponse"));
		}
		finally
		{
			server.stop();
		}
	}
}
