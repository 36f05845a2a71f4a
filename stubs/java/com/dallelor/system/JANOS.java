/*
 * Stand-in for the device OS API (JANOS), so that the programs run on this machine. It is not
 * the device's code: only the members the programs call, on a plain model of the device.
 *
 * The registry and the I/O live in one text file, named by the environment variable JANOS_FILE
 * (default janos.txt in the working folder), one key=value a line. Registry keys are stored as
 * they are named (case is ignored, as the programs mix it). I/O keys start with "io.":
 *   io.in<N>=0|1         input N (1-16); a rise counts on io.count<N>
 *   io.count<N>=n        counter of input N
 *   io.usage<N>=n        usage meter N (1-based)
 *   io.devices=A,B       external module addresses (16 hex digits each)
 *   io.block.<ADDR>=hex  data block of that module
 *   io.out<N>=0|1        output N, written by the programs (edits of it are ignored)
 *   io.420out<C>, io.10vout<C>  analog outputs, written by the programs (C as the program names it)
 *   io.420in<C>, io.10vin<C>, io.temp<C>, io.rtd<C>  analog inputs
 * The file is loaded at start, written back on every change, and read again when it changes.
 */
package com.dallelor.system;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

public class JANOS
{
	private static final Path FILE = Path.of(System.getenv().getOrDefault("JANOS_FILE", "janos.txt"));
	private static final TreeMap<String, String> keys = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private static final Map<String, Long> modified = new HashMap<>();
	private static final Timer timer = new Timer("JANOS stand-in", true);
	private static final long startUptime = readUptime(), startNanos = System.nanoTime();
	private static String fileStamp = "";
	private static long ioSignature = 1;

	static {
		reload();
		timer.schedule(new TimerTask() { public void run() { reload(); } }, 50, 50);
	}

	// ------------------------------------------------------------------ the file

	private static synchronized void reload()
	{
		try {
			if (!Files.exists(FILE)) return;
			long mtime = Files.getLastModifiedTime(FILE).toMillis();
			String stamp = stamp();
			// a file still being written is read on a later pass
			if (stamp.equals(fileStamp) || System.currentTimeMillis() - mtime < 30) return;
			fileStamp = stamp;
			TreeMap<String, String> read = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (String line : Files.readAllLines(FILE, StandardCharsets.UTF_8)) {
				int eq = line.indexOf('=');
				if (eq > 0 && !line.startsWith("#")) read.put(line.substring(0, eq).trim(), line.substring(eq + 1));
			}
			TreeSet<String> changed = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
			changed.addAll(keys.keySet());
			changed.addAll(read.keySet());
			changed.removeIf(key -> isProgramOwned(key) || String.valueOf(read.get(key)).equals(String.valueOf(keys.get(key))));
			int inputs = getInputStates();
			for (String key : changed) put(key, read.get(key));
			int rising = getInputStates() & ~inputs;
			for (int i = 0; i < 16; i++)
				if ((rising >> i & 1) != 0 && !changed.contains("io.count" + (i + 1)))
					put("io.count" + (i + 1), String.valueOf(getInputCounter(i) + 1));
			if (changed.stream().anyMatch(key -> key.toLowerCase().startsWith("io."))) ioSignature++;
			if (rising != 0) save();
		} catch (IOException ex) {
			System.err.println("JANOS stand-in: cannot read " + FILE + ": " + ex);
		}
	}

	private static String stamp() throws IOException
	{
		return Files.getLastModifiedTime(FILE).toMillis() + "/" + Files.size(FILE);
	}

	private static boolean isProgramOwned(String key)
	{
		String k = key.toLowerCase();
		return k.startsWith("io.") && k.contains("out");
	}

	private static void put(String key, String value)
	{
		if (value == null || value.isEmpty()) keys.remove(key);
		else keys.put(key, value);
		modified.put(key.toLowerCase(), System.currentTimeMillis());
	}

	private static void save()
	{
		StringBuilder sb = new StringBuilder("# device stand-in: registry keys, and io.* for the I/O (see README)\n");
		for (Map.Entry<String, String> e : keys.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		try {
			Path tmp = FILE.toAbsolutePath().resolveSibling(FILE.getFileName() + ".tmp");
			Files.write(tmp, sb.toString().getBytes(StandardCharsets.UTF_8));
			Files.move(tmp, FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			fileStamp = stamp();
		} catch (IOException ex) {
			System.err.println("JANOS stand-in: cannot write " + FILE + ": " + ex);
		}
	}

	/** puts the value unless the key holds it already; true when it changed */
	private static boolean change(String key, String value)
	{
		if (value == null) value = "";
		if (String.valueOf(value.isEmpty() ? null : value).equals(String.valueOf(keys.get(key)))) return false;
		put(key, value);
		return true;
	}

	private static synchronized void set(String key, String value)
	{
		if (!change(key, value)) return;
		if (key.startsWith("io.")) ioSignature++;
		save();
	}

	private static synchronized String get(String key)
	{
		return keys.get(key);
	}

	// ------------------------------------------------------------------ registry

	public static String getRegistryString(String key, String def)
	{
		String value = get(key);
		return value == null ? def : value;
	}

	public static int getRegistryInt(String key, int def)
	{
		try {
			return Integer.parseInt(get(key).trim());
		} catch (RuntimeException ex) {
			return def;
		}
	}

	public static boolean getRegistryBoolean(String key, boolean def)
	{
		String value = String.valueOf(get(key)).trim();
		return value.equalsIgnoreCase("true") || (!value.equalsIgnoreCase("false") && def);
	}

	public static double getRegistryDouble(String key, double def)
	{
		try {
			return Double.parseDouble(get(key).trim());
		} catch (RuntimeException ex) {
			return def;
		}
	}

	/** null when the key is absent, else its value */
	public static String[] getRegistryKey(String key)
	{
		String value = get(key);
		return value == null ? null : new String[] { value };
	}

	/** the names directly below key; sub-folders end with '/' */
	public static synchronized String[] getRegistryList(String key)
	{
		String prefix = key.endsWith("/") ? key : key + "/";
		LinkedHashSet<String> names = new LinkedHashSet<>();
		for (String k : keys.keySet()) {
			if (!k.regionMatches(true, 0, prefix, 0, prefix.length())) continue;
			String rest = k.substring(prefix.length());
			int slash = rest.indexOf('/');
			names.add(slash < 0 ? rest : rest.substring(0, slash + 1));
		}
		return names.toArray(new String[0]);
	}

	public static synchronized long getRegistryLastModified(String key)
	{
		Long time = modified.get(key.toLowerCase());
		return time == null ? 0 : time;
	}

	public static boolean setRegistryString(String key, String value)
	{
		set(key, value);
		return true;
	}

	public static void setSystemKey(String key, String value)
	{
		set(key, value);
	}

	public static boolean setRegistryKey(String key, String[] values)
	{
		set(key, String.join(",", values));
		return true;
	}

	// ------------------------------------------------------------------ digital I/O

	private static int bits(String name)
	{
		int bits = 0;
		for (int i = 0; i < 16; i++)
			if (getRegistryInt("io." + name + (i + 1), 0) != 0) bits |= 1 << i;
		return bits;
	}

	public static synchronized long getIoSignature()
	{
		return ioSignature;
	}

	public static int getInputStates()
	{
		return bits("in");
	}

	public static int getOutputStates()
	{
		return bits("out");
	}

	public static boolean isInputSet(int chan)
	{
		return (getInputStates() >> chan & 1) != 0;
	}

	public static boolean isOutputSet(int chan)
	{
		return (getOutputStates() >> chan & 1) != 0;
	}

	public static boolean isLatching(int chan)
	{
		return false;
	}

	public static boolean isInputLatched(int chan)
	{
		return false;
	}

	public static void resetLatchedInput(int chan)
	{
	}

	public static synchronized void setOutputStates(int bits, int mask)
	{
		boolean changed = false;
		for (int i = 0; i < 16; i++)
			if ((mask >> i & 1) != 0) changed |= change("io.out" + (i + 1), String.valueOf(bits >> i & 1));
		if (!changed) return;
		ioSignature++;
		save();
	}

	public static void setOutputRelay(int chan, boolean state)
	{
		setOutputStates(state ? 1 << chan : 0, 1 << chan);
	}

	/** sets the outputs in mask to bits, and back to their former states after ms */
	public static synchronized boolean setOutputPulsed(int bits, int mask, int ms)
	{
		final int before = getOutputStates(), m = mask;
		setOutputStates(bits, mask);
		timer.schedule(new TimerTask() { public void run() { setOutputStates(before, m); } }, Math.max(ms, 0));
		return true;
	}

	public static int getInputCounter(int chan)
	{
		return getRegistryInt("io.count" + (chan + 1), 0);
	}

	public static void resetInputCounter(int chan)
	{
		setInputCounter(chan, 0);
	}

	public static void setInputCounter(int chan, int value)
	{
		set("io.count" + (chan + 1), String.valueOf(value));
	}

	public static long getUsageMeter(int chan)
	{
		return (long) getRegistryDouble("io.usage" + (chan + 1), 0);
	}

	public static void resetUsageMeter(int chan)
	{
		set("io.usage" + (chan + 1), "0");
	}

	// ------------------------------------------------------------------ analog I/O and external modules

	public static double getRtdIn(int chan) { return getRegistryDouble("io.rtd" + chan, 0); }
	public static double getTemp(int chan) { return getRegistryDouble("io.temp" + chan, 0); }
	public static double get10vIn(int chan) { return getRegistryDouble("io.10vin" + chan, 0); }
	public static double get10vOut(int chan) { return getRegistryDouble("io.10vout" + chan, 0); }
	public static void set10vOut(int chan, double value) { set("io.10vout" + chan, String.valueOf(value)); }
	public static double get420In(int chan) { return getRegistryDouble("io.420in" + chan, 0); }
	public static double get420Out(int chan) { return getRegistryDouble("io.420out" + chan, 0); }
	public static void set420Out(int chan, double value) { set("io.420out" + chan, String.valueOf(value)); }

	public static long[] getExternalDeviceList()
	{
		List<Long> list = new ArrayList<>();
		for (String addr : getRegistryString("io.devices", "").split(","))
			if (!addr.isBlank()) list.add(Long.parseUnsignedLong(addr.trim(), 16));
		return list.stream().mapToLong(Long::longValue).toArray();
	}

	public static long[] getAlarmingDeviceList()
	{
		return new long[0];
	}

	private static String address(long addr)
	{
		return String.format("%016X", addr);
	}

	public static byte[] readDeviceBlock(long addr)
	{
		String hex = getRegistryString("io.block." + address(addr), "").replaceAll("\\s", "");
		byte[] block = new byte[hex.length() / 2];
		for (int i = 0; i < block.length; i++) block[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return block;
	}

	public static void writeDeviceBlock(long addr, byte[] block)
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : block) hex.append(String.format("%02X", b & 0xFF));
		set("io.block." + address(addr), hex.toString());
	}

	/** the block read as big-endian 16-bit words */
	public static int[] readAnalogInputs(long addr)
	{
		byte[] block = readDeviceBlock(addr);
		int[] words = new int[block.length / 2];
		for (int i = 0; i < words.length; i++) words[i] = ArrayUtils.getShort(block, 2 * i) & 0xFFFF;
		return words;
	}

	public static void writeDigPotentiometer(long addr, int pos)
	{
		set("io.pot." + address(addr), String.valueOf(pos));
	}

	public static int readDigPotentiometer(long addr)
	{
		return getRegistryInt("io.pot." + address(addr), 0);
	}

	// ------------------------------------------------------------------ system

	public static String getVersion()
	{
		return "4.0 (stand-in)";
	}

	public static int[] getVersionNum()
	{
		return new int[] { 4, 0, 0, 0, 0, 0 };
	}

	public static int getSerialNumber()
	{
		return getRegistryInt("$SerialNumber", 0);
	}

	public static void syslog(String message)
	{
		System.out.println("[syslog] " + message);
	}

	public static void sendMail(String profile, String subject, String message)
	{
		System.out.println("[mail] profile=" + profile + " subject=" + subject + " body=" + message);
	}

	private static long readUptime()
	{
		try {
			return (long) (Double.parseDouble(Files.readString(Path.of("/proc/uptime")).split(" ")[0]) * 1000);
		} catch (Exception ex) {
			return ManagementFactory.getRuntimeMXBean().getUptime();
		}
	}

	/** this machine's uptime */
	public static long uptimeMillis()
	{
		return startUptime + (System.nanoTime() - startNanos) / 1000000;
	}

	public static String[] getTaskTable()
	{
		ProcessHandle me = ProcessHandle.current();
		return new String[] { me.pid() + " " + me.info().commandLine().orElse("java") };
	}

	public static int getProcessID()
	{
		return (int) ProcessHandle.current().pid();
	}

	public static int getFreeRAM()
	{
		return (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().freeMemory());
	}

	public static String getTimeZone()
	{
		return TimeZone.getDefault().getID();
	}

	public static Hashtable getCurrentEnvironment()
	{
		return new Hashtable<>(System.getenv());
	}
}
