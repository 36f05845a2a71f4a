/*
 * Runs Serial Control as a separate program and talks to it over TCP clients and over the AUX wire
 * socket, checking the replies and the notifications it sends. One shared run, started once before
 * all tests and closed after them, serves most tests, so output and input states carry over from
 * one test to the next and each test sets what it reads. Tests that need other settings, a taken
 * port or a stop start a ProgramRun of their own and close it themselves. Replies are read with
 * readUntil up to an expected text, and readFor collects whatever arrives in a fixed time.
 */
package SerialControl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.ProgramRun.readFor;
import static testsupport.ProgramRun.readUntil;
import static testsupport.ProgramRun.send;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.ProgramRun;

/**
 * Serial Control run as a user runs it: commands over TCP and over the AUX wire, notifications
 * of output and input changes, and stopping it.
 */
class SerialControlTest
{
	private static final String KEY = "AppData/SERIAL_CONTROL/";
	private static ProgramRun run;
	private static int port;

	@BeforeAll
	static void start() throws IOException
	{
		port = ProgramRun.freePort();
		// SendCounts=true adds the input's count to each input notification, as in IN2=1,1; the 50
		// ms scan rate keeps input changes quick to show, and model 314 sets how many inputs are
		// watched.
		run = new ProgramRun("SerialControl.SCLMain", List.of(), KEY + "TcpPort=" + port,
			KEY + "IOMonitorScanRate=50", KEY + "SendCounts=true", "$Model=314");
		// No test may connect before the server is listening, so setup blocks here for up to 15 s.
		run.awaitOutput("Listening for clients on port " + port, 15000);
	}

	@AfterAll
	static void stop() throws IOException
	{
		run.close();
	}

	@Test
	void startsAndPublishesItsKeys()
	{
		assertTrue(run.output().contains("SERIAL CONTROL - v.5.0.122.1501"));
		assertEquals("5.0.122.1501", run.key(KEY + "Version"));
		assertNotNull(run.key(KEY + "$Started"));
		assertEquals("AUX", run.key(KEY + "SerialPort"));
		// The registry holds the two characters backslash and r, not a carriage return, hence the
		// escaped backslash.
		assertEquals("\\r", run.key(KEY + "IncomingTerminationString"));
	}

	@Test
	void outputCommandsOverTcpAreAnswered() throws IOException
	{
		try (Socket c = run.connect(port)) {
			send(c, "C1\r");
			readUntil(c, "OUT1=1\r", 5000);
			send(c, "O1\r");
			readUntil(c, "OUT1=0\r", 5000);
			send(c, "T3\r");
			readUntil(c, "OUT3=1\r", 5000);
			// Two commands in one line may be answered in either order, so whichever reply arrives
			// second is waited for only if it was not already read.
			send(c, "C1,C2\r");
			String got = readUntil(c, "OUT2=1\r", 5000);
			if (!got.contains("OUT1=1\r")) readUntil(c, "OUT1=1\r", 5000);
			// The test expects C+1 to act on output 9 and reads the registry to see the output
			// really changed.
			send(c, "C+1\r");
			readUntil(c, "OUT9=1\r", 5000);
			assertEquals("1", run.key("io.out9"));
			send(c, "O*\r");
			// O* answers with several lines; OUT9 need not be the last, so a further 300 ms is
			// collected before looking for outputs 1 to 3.
			got = readUntil(c, "OUT9=0\r", 5000);
			got += readFor(c, 300);
			for (String out : new String[] { "OUT1=0\r", "OUT2=0\r", "OUT3=0\r" }) assertTrue(got.contains(out), got);
			assertEquals("0", run.key("io.out1"));
		}
	}

	@Test
	void pulseClosesForItsTimeAndSetsTheDefault() throws IOException
	{
		try (Socket c = run.connect(port)) {
			// Lower bounds only, since the measured time also holds network and scan delay: 300 ms
			// asked, at least 200 ms accepted.
			send(c, "PC7=300\r");
			assertTrue(pulseLength(c) >= 200);
			// P=800 sets the length used by a plain PC7, so the next pulse must last at least 650
			// ms.
			send(c, "P=800\r");
			send(c, "PC7\r");
			assertTrue(pulseLength(c) >= 650);
			// Three commands in one send; after S=1500 and SP=100 a plain PC7 is expected to last
			// at least 1300 ms.
			send(c, "S=1500\rSP=100\rPC7\r");
			assertTrue(pulseLength(c) >= 1300);
			assertEquals("0", run.key("io.out7"));
		}
	}

	/**
	 * Measures from the OUT7=1 notification to OUT7=0 on the test's clock, so the result is the
	 * pulse plus any jitter in delivery.
	 */
	private static long pulseLength(Socket c) throws IOException
	{
		readUntil(c, "OUT7=1\r", 5000);
		long closed = System.currentTimeMillis();
		readUntil(c, "OUT7=0\r", 5000);
		return System.currentTimeMillis() - closed;
	}

	@Test
	void aMistakeChangesNothingAndTheConnectionGoesOn() throws IOException
	{
		try (Socket c = run.connect(port)) {
			// Four malformed lines, one of them empty; none may produce a reply within 600 ms.
			send(c, "=5\r\rC+\rO\r");
			assertEquals("", readFor(c, 600));
			send(c, "C4\r");
			// Appending 300 ms of further reading proves C4 got exactly one reply and no error
			// text followed it.
			assertEquals("OUT4=1\r", readUntil(c, "OUT4=1\r", 5000) + readFor(c, 300));
		}
	}

	@Test
	void inputChangesReachEveryClientWithTheirCount() throws IOException
	{
		try (Socket a = run.connect(port); Socket b = run.connect(port); Socket wire = run.connect(run.aux)) {
			// Gives the program time to register all three connections before the input changes.
			ProgramRun.sleep(300);
			run.set("io.in2=1");
			// Every TCP client and the wire get the same notification, count 1 after the first
			// rise.
			for (Socket s : new Socket[] { a, b, wire }) readUntil(s, "IN2=1,1\r", 5000);
			run.set("io.in2=0");
			for (Socket s : new Socket[] { a, b, wire }) readUntil(s, "IN2=0,1\r", 5000);
			send(a, "C8\r");
			// assertEquals checks that the reply comes directly, with no stray notification ahead
			// of it.
			assertEquals("OUT8=1\r", readUntil(a, "OUT8=1\r", 5000));
			run.set("io.count2=6", "io.in2=1");
			readUntil(a, "IN2=1,6\r", 5000);
			// high before and after one more rise: it fell, rose and fell again
			run.set("io.count2=7", "io.in2=0");
			// The count went from 6 to 7 while the state went from 1 to 0, so three notifications
			// are sent and each carries 7.
			readUntil(a, "IN2=0,7\rIN2=1,7\rIN2=0,7\r", 5000);
			// a model 314 has 12 inputs
			run.set("io.in10=1");
			readUntil(b, "IN10=1,1\r", 5000);
		}
	}

	@Test
	void theSerialWireTakesCommandsToo() throws IOException
	{
		// A command given on the wire is answered on the wire and also reported to the TCP client.
		try (Socket wire = run.connect(run.aux); Socket c = run.connect(port)) {
			ProgramRun.sleep(300);
			send(wire, "C5\r");
			readUntil(wire, "OUT5=1\r", 5000);
			readUntil(c, "OUT5=1\r", 5000);
		}
	}

	@Test
	void oneClientLeavingDoesNotDisturbTheOthers() throws IOException
	{
		try (Socket a = run.connect(port)) {
			// Opened outside the try so it can be closed mid-test while a stays open.
			Socket b = run.connect(port);
			send(b, "C6\r");
			readUntil(a, "OUT6=1\r", 5000);
			b.close();
			ProgramRun.sleep(300);
			send(a, "O6\r");
			readUntil(a, "OUT6=0\r", 5000);
		}
	}

	@Test
	void terminationStringsFromTheRegistryAndTcpOnlyThenQuitKey() throws Exception
	{
		int tcp = ProgramRun.freePort();
		// Separate run with the serial port disabled, "\r\n" as incoming terminator and "\n" as
		// outgoing.
		try (ProgramRun other = new ProgramRun("SerialControl.SCLMain", List.of(), KEY + "TcpPort=" + tcp,
			KEY + "IOMonitorScanRate=50", KEY + "SerialPort=disabled",
			KEY + "IncomingTerminationString=\\r\\n", KEY + "OutgoingTerminationString=\\n")) {
			try (Socket c = other.connect(tcp)) {
				send(c, "C1\r");
				// With "\r\n" expected, "C1\r" alone is not a complete command and gets no reply
				// until the "\n" arrives.
				assertEquals("", readFor(c, 600));
				send(c, "\n");
				assertEquals("OUT1=1\n", readUntil(c, "OUT1=1\n", 5000));
				other.set("io.in3=1");
				readUntil(c, "IN3=1\n", 5000);
				// A disabled serial port opens no AUX wire, so connecting to it is refused.
				assertThrows(IOException.class, () -> new Socket("127.0.0.1", other.aux).close());

				// Setting the $Quit key stops the program without console input, and it marks
				// $AppDone on the way out.
				other.set(KEY + "$Quit=true");
				assertTrue(other.awaitExit(25000), other.output());
				assertEquals("true", other.key(KEY + "$AppDone"));
			}
		}
	}

	@Test
	void aTcpPortInUseIsReportedAndQStillStopsIt() throws Exception
	{
		// Holding the port makes the TCP server fail to start; the program must still report it
		// and exit on q.
		try (ServerSocket taken = new ServerSocket(0);
			ProgramRun other = new ProgramRun("SerialControl.SCLMain", List.of(), KEY + "TcpPort=" + taken.getLocalPort())) {
			other.awaitOutput("There was a problem with the configuration of the tcp server.", 15000);
			other.awaitOutput("Press 'q' to exit.", 15000);
			other.type("q\n");
			assertTrue(other.awaitExit(15000), other.output());
			assertEquals("true", other.key(KEY + "$AppDone"));
		}
	}

	@Test
	void qOnTheConsoleStopsItWhileAClientIsConnected() throws Exception
	{
		int tcp = ProgramRun.freePort();
		// The client stays connected while q is typed, so an open connection must not hold up the
		// exit.
		try (ProgramRun other = new ProgramRun("SerialControl.SCLMain", List.of(), KEY + "TcpPort=" + tcp);
			Socket c = other.connect(tcp)) {
			other.type("q\n");
			assertTrue(other.awaitExit(15000), other.output());
			assertEquals("true", other.key(KEY + "$AppDone"));
		}
	}
}
