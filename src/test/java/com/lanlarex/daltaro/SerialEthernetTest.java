package com.lanlarex.daltaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.ProgramRun.readFor;
import static testsupport.ProgramRun.readUntil;
import static testsupport.ProgramRun.send;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import testsupport.ProgramRun;

/**
 * TCP to Serial v5 run as a user runs it, on the janoslib classes: start-up, both bridge modes,
 * a wrong setting, and its log files.
 */
class SerialEthernetTest
{
	private static final String KEY = "AppData/TCP_to_Serial/";
	private static final String MAIN = "com.lanlarex.daltaro.SerialEthernetMain";

	private static String log(ProgramRun run, String name)
	{
		try {
			return Files.readString(run.dir.resolve(name), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			return "";
		}
	}

	@Test
	void startsThenBridgesTheNewestClientWithinBoundedLogs() throws Exception
	{
		int port = ProgramRun.freePort();
		Path dir = Files.createTempDirectory("program");
		StringBuilder old = new StringBuilder();
		for (int i = 0; i < 2500; i++) old.append(String.format("old line %05d\r\n", i));
		Files.writeString(dir.resolve("TCP_to_Serial.log"), old);
		try (ProgramRun run = new ProgramRun(dir, MAIN, List.of(), KEY + "Port=" + port, "$Model=410", "$SerialNumber=1234")) {
			run.awaitOutput("Listen for serial data...", 15000);
			assertEquals("5.3.41", run.key(KEY + "$Version"));
			assertEquals("3.12.1474", run.key(KEY + "$JanosLibVersion"));
			assertEquals("9/11/2018 11:54:17 AM", run.key(KEY + "$BuildTime"));
			assertEquals("none", run.key(KEY + "HostAddress"));
			assertEquals("AUX", run.key(KEY + "SerialPort"));
			assertTrue(run.output().contains("TCP_to_Serial v5.3.41"));
			assertTrue(run.output().contains("Configuration: {\"PortNumber\":" + port + ",\"HostAddress\":\"none\","
				+ "\"MaintainConnection\":\"true\",\"Serial\":{\"PortName\":\"AUX\",\"BaudRate\":9600,\"DataBits\":8,"
				+ "\"StopBits\":1,\"Parity\":0}}"), run.output());

			try (Socket wire = run.connect(run.aux); Socket first = run.connect(port)) {
				ProgramRun.sleep(300);
				send(first, "to serial\u0000\u00ff");
				readUntil(wire, "to serial\u0000\u00ff", 5000);
				send(wire, "from serial");
				readUntil(first, "from serial", 5000);
				try (Socket newer = run.connect(port)) {
					ProgramRun.sleep(300);
					send(wire, "to newer");
					readUntil(newer, "to newer", 5000);
					assertEquals("", readFor(first, 300));
					// the first client was let go; its leaving does not cut the newer one off
					assertEquals(-1, first.getInputStream().read());
					first.close();
					ProgramRun.sleep(300);
					send(newer, "from newer");
					readUntil(wire, "from newer", 5000);
					send(wire, "to newer again");
					readUntil(newer, "to newer again", 5000);
				}
			}

			run.await("the logs", 20000, () -> log(run, "TCP_to_Serial.log").contains("Serial Number: 1234, Model: 410")
				&& log(run, "TCP_to_Serial_boot.log").contains(" JANOS: "));
			String appLog = log(run, "TCP_to_Serial.log");
			assertTrue(appLog.getBytes(StandardCharsets.UTF_8).length <= 32768);
			assertFalse(appLog.contains("old line 00000"));
			assertTrue(appLog.contains("old line 02499"));
			assertTrue(log(run, "TCP_to_Serial_boot.log").contains("TCP_to_Serial v5.3.41"));
		}
	}

	@Test
	void activeModeConnectsForEachChunkWithoutMaintainConnection() throws Exception
	{
		try (ServerSocket host = new ServerSocket(0);
			ProgramRun run = new ProgramRun(MAIN, List.of(), KEY + "Port=" + host.getLocalPort(),
				KEY + "HostAddress=127.0.0.1", KEY + "MaintainConnection=false")) {
			run.awaitOutput("Listen for serial data...", 15000);
			host.setSoTimeout(10000);
			try (Socket wire = run.connect(run.aux)) {
				ProgramRun.sleep(300);
				for (String chunk : new String[] { "first chunk", "second chunk" }) {
					send(wire, chunk);
					try (Socket s = host.accept()) {
						s.setSoTimeout(5000);
						assertEquals(chunk, new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1));
					}
				}
			}
		}
	}

	@Test
	void activeModeBridgesTheHostsRepliesAndConnectsAgainAfterItCloses() throws Exception
	{
		try (ServerSocket host = new ServerSocket(0);
			ProgramRun run = new ProgramRun(MAIN, List.of(), KEY + "Port=" + host.getLocalPort(), KEY + "HostAddress=127.0.0.1")) {
			run.awaitOutput("Listen for serial data...", 15000);
			host.setSoTimeout(10000);
			try (Socket wire = run.connect(run.aux)) {
				ProgramRun.sleep(300);
				send(wire, "one\r\n");
				try (Socket s = host.accept()) {
					s.setSoTimeout(200);
					readUntil(s, "one\r\n", 5000);
					send(s, "reply-from-host\r\n");
					readUntil(wire, "reply-from-host\r\n", 5000);
				}
				ProgramRun.sleep(500);
				send(wire, "two\r\n");
				try (Socket s = host.accept()) {
					s.setSoTimeout(200);
					assertEquals("two\r\n", readUntil(s, "two\r\n", 5000));
				}
			}
		}
	}

	@Test
	void aWrongSerialPortIsLoggedAndTheTcpSideRuns() throws Exception
	{
		int port = ProgramRun.freePort();
		try (ProgramRun run = new ProgramRun(MAIN, List.of(), KEY + "Port=" + port, KEY + "SerialPort=COM9")) {
			run.awaitOutput("ERROR: Error listening to serial port: java.lang.Exception: Invalid Serial Port Name", 15000);
			run.connect(port).close();
			run.await("the error in the log", 20000, () -> log(run, "TCP_to_Serial.log").contains("Invalid Serial Port Name"));
		}
	}

	@Test
	void aFailedStartIsWrittenToTheLogBeforeTheProcessEnds() throws Exception
	{
		try (ServerSocket taken = new ServerSocket(0);
			ProgramRun run = new ProgramRun(MAIN, List.of(), KEY + "Port=" + taken.getLocalPort())) {
			assertTrue(run.awaitExit(30000), run.output());
			assertEquals(255, run.exitValue());
			assertTrue(log(run, "TCP_to_Serial.log").contains("ERROR: Unable to init"));
		}
	}
}
