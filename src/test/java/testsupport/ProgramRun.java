/*
 * Runs the program under test as a child JVM in a folder of its own, and gives tests ways to wait
 * on it, edit its key file and talk to it over TCP. The constructor writes the keys to janos.txt
 * and hands that path and two freshly picked ports to the child through environment variables. A
 * daemon thread copies the child's merged stdout and stderr into a buffer, which awaitOutput and
 * every failure message read. The waiting helpers poll against wall-clock deadlines and fail the
 * test with what they saw so far. close kills the child and then deletes the whole folder,
 * including one passed in by the caller.
 */
package testsupport;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * One program started as a user starts it: a child JVM on the built classes, in a folder of its
 * own, with its own stand-in file (registry and I/O) and its own serial wire ports.
 */
public class ProgramRun implements AutoCloseable
{
	public final Path dir;
	public final Path file;
	/**
	 * Chosen once per run and passed to the child as JANOS_AUX_PORT and JANOS_RS232_PORT; tests
	 * connect to aux to play the equipment on that serial line.
	 */
	public final int aux = freePort(), rs232 = freePort();
	private final Process process;
	/**
	 * A StringBuffer, because the reader thread appends while the test thread reads; its methods
	 * are synchronized.
	 */
	private final StringBuffer output = new StringBuffer();

	public ProgramRun(String mainClass, List<String> args, String... keys) throws IOException
	{
		this(Files.createTempDirectory("program"), mainClass, args, keys);
	}

	/** runs the program in dir, which may hold files prepared for it */
	public ProgramRun(Path dir, String mainClass, List<String> args, String... keys) throws IOException
	{
		this.dir = dir;
		file = dir.resolve("janos.txt");
		// One key=value per line, written before the child starts so it finds them at its first
		// load.
		Files.write(file, List.of(keys));
		// The patch module path and the classpath come from the system properties program.patch
		// and program.classes, which the test JVM must be given.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"--patch-module", "java.base=" + System.getProperty("program.patch"),
			"-cp", System.getProperty("program.classes"), mainClass));
		cmd.addAll(args);
		// Merging stderr into stdout lets output() show errors as well.
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true);
		pb.environment().put("JANOS_FILE", file.toString());
		pb.environment().put("JANOS_AUX_PORT", String.valueOf(aux));
		pb.environment().put("JANOS_RS232_PORT", String.valueOf(rs232));
		process = pb.start();
		Thread reader = new Thread(() -> {
			try (InputStream in = process.getInputStream()) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0; ) output.append(new String(buf, 0, n, StandardCharsets.UTF_8));
			} catch (IOException ex) {
				// the process ended
			}
		});
		// Daemon, so a child that never closes its output cannot keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	public static int freePort() throws IOException
	{
		// Port 0 lets the OS pick a free port; the socket closes on return so the child can bind
		// it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** waits until the condition holds, or fails with the program's output */
	public void await(String what, long ms, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + ms;
		// The condition is checked before the deadline, so one that already holds passes even with
		// ms of 0; otherwise it is polled every 50 ms.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "\n--- program output ---\n" + output);
			sleep(50);
		}
	}

	public String output()
	{
		return output.toString();
	}

	public void awaitOutput(String text, long ms)
	{
		await("output \"" + text + "\"", ms, () -> output.indexOf(text) >= 0);
	}

	/** the stand-in file as key/value pairs */
	public Map<String, String> keys()
	{
		Map<String, String> map = new LinkedHashMap<>();
		try {
			for (String line : Files.readAllLines(file)) {
				int eq = line.indexOf('=');
				// Splits at the first '=', so "A=b=c" gives key A and value b=c; lines starting
				// with '#' or '=' or lacking '=' are skipped, and the later of two duplicates
				// wins. Keys are case-sensitive here.
				if (eq > 0 && !line.startsWith("#")) map.put(line.substring(0, eq), line.substring(eq + 1));
			}
		} catch (IOException ex) {
			// being replaced right now: read again later
		}
		// An unreadable file gives the pairs read so far, or an empty map.
		return map;
	}

	public String key(String name)
	{
		return keys().get(name);
	}

	public void awaitKey(String name, String value, long ms)
	{
		await(name + "=" + value, ms, () -> value.equals(key(name)));
	}

	/** sets keys in the stand-in file, as a user editing it does */
	public void set(String... keyValues) throws IOException
	{
		Map<String, String> map = keys();
		// Each argument must contain '=', else substring(0, -1) throws; a key not yet present is
		// appended at the end.
		for (String kv : keyValues) map.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		StringBuilder sb = new StringBuilder();
		// Comment lines are not kept, because keys() skips them.
		map.forEach((k, v) -> sb.append(k).append('=').append(v).append('\n'));
		Path tmp = dir.resolve("edit.tmp");
		Files.writeString(tmp, sb);
		// The file is written under another name and then moved in atomically, so the program
		// never reads half of it.
		Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		// Gives the program time to see the edit; the JANOS class rereads the file every 50 ms and
		// skips one modified less than 30 ms ago.
		sleep(150);
	}

	/** types on the program's console */
	public void type(String text) throws IOException
	{
		OutputStream in = process.getOutputStream();
		in.write(text.getBytes(StandardCharsets.UTF_8));
		in.flush();
	}

	public boolean awaitExit(long ms) throws InterruptedException
	{
		// False on timeout; only after true does exitValue() return instead of throwing
		// IllegalThreadStateException.
		return process.waitFor(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	public int exitValue()
	{
		return process.exitValue();
	}

	/** connects to a port of the program, waiting for it to listen */
	public Socket connect(int port)
	{
		long end = System.currentTimeMillis() + 10000;
		// A refused connection is retried every 100 ms for up to 10 s while the program starts
		// listening.
		while (true) {
			try {
				Socket s = new Socket("127.0.0.1", port);
				// The short read timeout lets readUntil and readFor wake up to check their
				// deadlines.
				s.setSoTimeout(200);
				return s;
			} catch (IOException ex) {
				if (System.currentTimeMillis() > end) fail("nothing listens on " + port + "\n" + output);
				sleep(100);
			}
		}
	}

	/** reads from the socket until what came contains text; returns all that came */
	public static String readUntil(Socket s, String text, long ms) throws IOException
	{
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		long end = System.currentTimeMillis() + ms;
		byte[] buf = new byte[4096];
		while (!got.toString(StandardCharsets.ISO_8859_1).contains(text)) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + text.replace("\r", "\\r").replace("\n", "\\n")
				+ ", got: " + got.toString(StandardCharsets.ISO_8859_1).replace("\r", "\\r").replace("\n", "\\n"));
			try {
				int n = s.getInputStream().read(buf);
				if (n < 0) fail("connection closed, got: " + got);
				got.write(buf, 0, n);
			} catch (java.net.SocketTimeoutException ex) {
				// wait on
			}
		}
		// May hold bytes that arrived after text.
		return got.toString(StandardCharsets.ISO_8859_1);
	}

	/** what arrives on the socket within ms */
	public static String readFor(Socket s, long ms) throws IOException
	{
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		long end = System.currentTimeMillis() + ms;
		byte[] buf = new byte[4096];
		// Collects until the time is up or the peer closes; "" means nothing came, which the tests
		// use to check that a socket stays silent.
		while (System.currentTimeMillis() < end) {
			try {
				int n = s.getInputStream().read(buf);
				if (n < 0) break;
				got.write(buf, 0, n);
			} catch (java.net.SocketTimeoutException ex) {
				// wait on
			}
		}
		return got.toString(StandardCharsets.ISO_8859_1);
	}

	public static void send(Socket s, String text) throws IOException
	{
		// One byte per char; a char above 0xFF is sent as '?'.
		s.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
		s.getOutputStream().flush();
	}

	public static void sleep(long ms)
	{
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}

	public void close() throws IOException
	{
		// Killing before waitFor keeps close from blocking on a child that would not end.
		process.destroyForcibly();
		try {
			process.waitFor();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		try (Stream<Path> files = Files.walk(dir)) {
			// Reverse order deletes each file before its folder, so the folders are empty when
			// deleted.
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}
}
