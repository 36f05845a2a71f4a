package com.dallelor.janoslib.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * A log kept in memory up to its size, oldest lines dropped first, and written to its file by
 * RollingMemoryLogService. One instance per file name.
 */
public class RollingMemoryLog implements Log
{
	/**
	 * Keyed by file name. Only the synchronized getLog reads or writes it.
	 */
	private static final Hashtable LOGS = new Hashtable();

	private final File _file;
	private final int _size;
	private final StringBuilder _content = new StringBuilder();
	private boolean _echo = true;

	private RollingMemoryLog(String fileName, int size)
	{
		_file = new File(fileName);
		_size = size;
		try {
			if (_file.exists()) {
				// Lines from the existing file are kept, then cut down to the size.
				_content.append(new String(Files.readAllBytes(_file.toPath()), StandardCharsets.UTF_8));
				trim();
			}
		}
		catch (IOException ex) {
			// A read error still yields a log, starting empty.
			ex.printStackTrace();
		}
	}

	public static synchronized RollingMemoryLog getLog(String fileName, int size)
	{
		RollingMemoryLog log = (RollingMemoryLog)LOGS.get(fileName);
		if (null == log) {
			log = new RollingMemoryLog(fileName, size);
			LOGS.put(fileName, log);
		}
		return log;
	}

	/**
	 * Whether each line is also printed to the console.
	 */
	public void setEcho(boolean echo)
	{
		_echo = echo;
	}

	public void info(String message)
	{
		// A new formatter is built for each call, as SimpleDateFormat is not thread-safe and info
		// is called from many threads.
		String line = new SimpleDateFormat("MM/dd/yy HH:mm:ss.SSS").format(new Date()) + ", " + message;
		if (_echo) {
			System.out.println(line);
		}
		// logEntry takes the same lock, so its snapshot never holds half an appended line.
		synchronized (_content) {
			_content.append(line).append("\r\n");
			trim();
		}
		// Queued after the lock is released. The file itself is written later by the service.
		RollingMemoryLogService.addWaitingLog(this);
	}

	private void trim()
	{
		// drop whole lines from the front until the log fits its size
		int excess = _content.toString().getBytes(StandardCharsets.UTF_8).length - _size;
		while (excess > 0) {
			int eol = _content.indexOf("\n");
			// A last line with no line break is removed whole.
			int end = eol < 0 ? _content.length() : eol + 1;
			excess -= _content.substring(0, end).getBytes(StandardCharsets.UTF_8).length;
			_content.delete(0, end);
		}
	}

	public void logEntry()
	{
		String text;
		synchronized (_content) {
			// Copied under the lock and written outside it, so info never waits on file I/O.
			text = _content.toString();
		}
		try {
			// written beside the log, then moved over it, so a reader never sees a half-written log
			File temp = new File(_file.getPath() + ".tmp");
			Files.write(temp.toPath(), text.getBytes(StandardCharsets.UTF_8));
			// If the move fails, the IOException is printed and the old file stays as it was.
			Files.move(temp.toPath(), _file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
