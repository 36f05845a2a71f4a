package DaltaRo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.ProgramRun.readFor;
import static testsupport.ProgramRun.readUntil;
import static testsupport.ProgramRun.send;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import testsupport.ProgramRun;

/**
 * TCP to Serial v3 run as a user runs it: one TCP client bridged to the AUX wire at a time.
 */
class DaltaRoTest
{
	private static final String KEY = "AppData/TCP_to_Serial/";

	@Test
	void bridgesOneClientAtATimeAndStopsOnQ() throws Exception
	{
		int port = ProgramRun.freePort();
		try (ProgramRun run = new ProgramRun("DaltaRo.DaltaRoMain", List.of(), KEY + "Port=" + port)) {
			run.awaitOutput("Listening for clients on port " + port, 15000);
			// settings written back, port checked once at start
			assertEquals("AUX", run.key(KEY + "SerialPort"));
			assertEquals("9600", run.key(KEY + "Baud"));
			assertEquals("1024", run.key(KEY + "PacketSize"));
			assertTrue(run.output().contains("TCP to Serial opening AUX port"));

			try (Socket wire = run.connect(run.aux); Socket client = run.connect(port)) {
				readUntil(client, "Connected.\r\n", 5000);
				ProgramRun.sleep(300);
				byte[] all = new byte[256];
				for (int i = 0; i < 256; i++) all[i] = (byte) i;
				client.getOutputStream().write(all);
				assertArrayEquals(all, readUntil(wire, "\u00ff", 5000).getBytes(StandardCharsets.ISO_8859_1));
				wire.getOutputStream().write(new byte[] { 0, (byte) 0x80, 'o', 'k' });
				assertEquals("\u0000\u0080ok", readUntil(client, "ok", 5000));

				try (Socket second = run.connect(port)) {
					assertEquals("/127.0.0.1 - Client already connected.\r\n", readUntil(second, "\r\n", 5000));
					assertEquals(-1, second.getInputStream().read());
				}
			}
			run.awaitOutput("Stats DONE", 5000);
			try (Socket wire = run.connect(run.aux); Socket next = run.connect(port)) {
				readUntil(next, "Connected.\r\n", 5000);
				ProgramRun.sleep(300);
				next.getOutputStream().write("again".getBytes());
				readUntil(wire, "again", 5000);

				run.type("z");
				run.type("q");
				assertTrue(run.awaitExit(15000), run.output());
				assertEquals("true", run.key(KEY + "$AppDone"));
				assertFalse(run.output().contains("configuration of the tcp server"), run.output());
			}
		}
	}

	@Test
	void aDisabledSerialPortLetsEachClientGoAndTheServerRuns() throws Exception
	{
		int port = ProgramRun.freePort();
		try (ProgramRun run = new ProgramRun("DaltaRo.DaltaRoMain", List.of(), KEY + "Port=" + port, KEY + "SerialPort=disabled")) {
			run.awaitOutput("Listening for clients on port " + port, 15000);
			for (int i = 0; i < 2; i++) {
				try (Socket client = run.connect(port)) {
					readUntil(client, "Connected.\r\n", 5000);
					assertEquals(-1, client.getInputStream().read());
				}
			}
		}
	}

	@Test
	void aTcpPortInUseStillStopsOnQ() throws Exception
	{
		try (ServerSocket taken = new ServerSocket(0);
			ProgramRun run = new ProgramRun("DaltaRo.DaltaRoMain", List.of(), KEY + "Port=" + taken.getLocalPort())) {
			run.awaitOutput("Press 'q' to exit.", 15000);
			run.type("q");
			assertTrue(run.awaitExit(15000), run.output());
			assertEquals("true", run.key(KEY + "$AppDone"));
		}
	}

	@Test
	void theLogGoesOnAfterItsFileCouldNotBeOpened() throws Exception
	{
		int port = ProgramRun.freePort();
		Path dir = Files.createTempDirectory("program");
		Files.createDirectory(dir.resolve("tcp_to_serial.log"));
		try (ProgramRun run = new ProgramRun(dir, "DaltaRo.DaltaRoMain", List.of(), KEY + "Port=" + port)) {
			run.awaitOutput("Listening for clients on port " + port, 15000);
			ProgramRun.sleep(3000);
			Files.delete(dir.resolve("tcp_to_serial.log"));
			try (Socket wire = run.connect(run.aux); Socket client = run.connect(port)) {
				readUntil(client, "Connected.\r\n", 5000);
			}
			run.await("the log file", 10000, () -> {
				try {
					return Files.readString(dir.resolve("tcp_to_serial.log")).contains("Open and Configure Port");
				} catch (IOException ex) {
					return false;
				}
			});
		}
	}

	@Test
	void softwareFlowControlHoldsTheClientsBytesFromXoffToXon() throws Exception
	{
		int port = ProgramRun.freePort();
		try (ProgramRun run = new ProgramRun("DaltaRo.DaltaRoMain", List.of(), KEY + "Port=" + port, KEY + "FlowControl=2")) {
			run.awaitOutput("Listening for clients on port " + port, 15000);
			try (Socket wire = run.connect(run.aux); Socket client = run.connect(port)) {
				readUntil(client, "Connected.\r\n", 5000);
				ProgramRun.sleep(300);
				send(wire, "before\r\n");
				readUntil(client, "before\r\n", 5000);
				send(wire, "\u0013");
				assertEquals("\u0013", readUntil(client, "\u0013", 5000));
				send(client, "held");
				assertEquals("", readFor(wire, 600));
				send(wire, "\u0011after\r\n");
				assertEquals("\u0011after\r\n", readUntil(client, "after\r\n", 5000));
				assertEquals("held", readUntil(wire, "held", 5000));
				send(client, "more");
				readUntil(wire, "more", 5000);
			}
		}
	}

	@Test
	void aPortInUseAtStartStartsNoServer() throws Exception
	{
		int port = ProgramRun.freePort();
		try (ProgramRun run = new ProgramRun("DaltaRo.DaltaRoMain", List.of(), KEY + "Port=" + port, KEY + "SerialPort=RS232");
			ServerSocket wireInUse = new ServerSocket(run.rs232, 1, InetAddress.getLoopbackAddress())) {
			// the RS232 port waits 30 s when the machine booted less than 90 s ago
			run.awaitOutput("There was a problem with the configuration of the serial port.", 45000);
			ProgramRun.sleep(500);
			assertFalse(run.output().contains("Start Server Listener"));
			assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
		}
	}
}
