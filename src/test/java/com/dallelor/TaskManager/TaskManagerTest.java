/*
 * Starts the scheduler with a schedule of time events written as registry keys, then watches
 * outputs, registry keys, log files and console output while the events run. The -c option and a
 * planted file under /www/logs check that old logs are cleared at start. After the first events it
 * enables one event and reloads the schedule, waits out a recurring event and quits through a
 * registry key. The finally block removes only the /www folders that the test itself created.
 */
package com.dallelor.TaskManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import testsupport.ProgramRun;

/**
 * The scheduler run as a user runs it: time events and every action, reload and quit.
 */
class TaskManagerTest
{
	/** the registry keys of one event; fields are "Key=value" */
	static List<String> event(String name, String... fields)
	{
		// Every event gets a name, is enabled and runs on all seven days (127); the given fields
		// follow, and Off, NotToday and Later each add one of these keys again further down the
		// list with another value.
		List<String> keys = new ArrayList<>(List.of("Schedule/Events/" + name + "/Name=" + name,
			"Schedule/Events/" + name + "/Enabled=true", "Schedule/Events/" + name + "/DaysOfWeek=127"));
		for (String f : fields) keys.add("Schedule/Events/" + name + "/" + f);
		return keys;
	}

	private static String in(int seconds)
	{
		// Wall-clock time of day that many seconds ahead, in the HH:mm:ss form the schedule's Time
		// keys use.
		return LocalTime.now().plusSeconds(seconds).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
	}

	private static List<String> lines(Path file) throws Exception
	{
		// A log not yet written counts as empty instead of failing the read.
		return Files.exists(file) ? Files.readAllLines(file) : List.of();
	}

	@Test
	void runsTimeEventsAndTheirActionsThenReloadsAndQuits() throws Exception
	{
		Path dir = Files.createTempDirectory("program");
		// An existing line of 1100 characters; with -max 1 the log is expected to move this file
		// to full.csv.bak and start a new one with its header.
		Files.writeString(dir.resolve("full.csv"), "x".repeat(1100) + "\r\n");
		File www = new File("/www"), wwwLogs = new File(www, "logs");
		// Recorded before the folders are made so finally deletes only what this test created.
		boolean madeWww = !www.exists(), madeWwwLogs = wwwLogs.mkdirs();
		File oldLog = File.createTempFile("old", ".log", wwwLogs);
		// Sunday, value 7, gives bit 0 and Monday bit 1; on a Wednesday (3) today is 8, and 127 &
		// ~8 = 119 removes just today.
		int today = 1 << (LocalDate.now().getDayOfWeek().getValue() % 7);

		// a 4-20 mA module reading 12.1 mA on its input 1
		List<String> keys = new ArrayList<>(List.of("$Model=310", "io.in1=1", "io.count1=3", "io.count2=9", "io.usage3=77",
			"Externals/DeviceOrder/TypeFE_1=10000000000001FE", "io.devices=10000000000001FE",
			"io.block.10000000000001FE=81920000000000000000"));
		keys.addAll(event("Outputs", "Time=" + in(4), "Action=close rout 1;;toggle rout 3;;close -mask rout 48;;"
			+ "open rout 5;;count -mask rout 3;;pulse hi rout 8 -time 500"));
		keys.addAll(event("Delay", "Time=" + in(4), "Action=close rout 9;;open rout 9 -delay 2"));
		keys.addAll(event("Log", "Time=" + in(4), "Action=close rout 16;;log -file " + dir + "/m%minute%.csv -max 1 "
			+ "-format %timestamp%,%din1%,%rout16%,%cin1%;;log -file " + dir + "/full.csv -max 1 -format %din1%,%cin1%;;"
			+ "log -file " + dir + "/analog.csv -format %extia1%"));
		keys.addAll(event("Misc", "Time=" + in(4), "Action=reset -opts counter din 2;;reset -opts usage din 3;;"
			+ "email -profile Alarm;;other -action 'touch " + dir + "/touched';;analog -dev mA -chan 1 -val 12000;;"
			+ "analog -dev V -chan 2 -val 5000"));
		// more than 50 words in all
		keys.addAll(event("Many", "Time=" + in(4), "Action=" + "open rout 10;;".repeat(25) + "close rout 10"));
		// a channel that is no number is not run on every output; a missing one ends the event
		keys.addAll(event("Bad", "Time=" + in(9), "Action=bogus rout 1;;close rout x;;close rout"));
		keys.addAll(event("Broken", "Type=Logical", "LogicalExpression=din1 and", "Action=close rout 11"));
		keys.addAll(event("After", "Time=" + in(6), "Action=close rout 14"));
		// Kept so the test can wait until the recurring window from +7 s to +17 s is over.
		LocalTime recEnd = LocalTime.now().plusSeconds(17);
		keys.addAll(event("Rec", "Time=" + in(7), "EndTime=" + in(17), "Recurring=true", "Interval=3 seconds",
			"Action=log -file " + dir + "/rec.csv -format %din1%"));
		keys.addAll(event("Off", "Time=" + in(4), "Action=close rout 15"));
		keys.add("Schedule/Events/Off/Enabled=false");
		keys.addAll(event("NotToday", "Time=" + in(4), "Action=close rout 13"));
		keys.add("Schedule/Events/NotToday/DaysOfWeek=" + (127 & ~today));
		keys.addAll(event("Later", "Time=" + in(12), "Action=close rout 12"));
		keys.add("Schedule/Events/Later/Enabled=false");

		try (ProgramRun run = new ProgramRun(dir, "com.dallelor.TaskManager.TaskManager", List.of("-c"), keys.toArray(new String[0]))) {
			run.awaitOutput("Run Schedule", 15000);
			assertTrue(run.output().contains("Clearing logs."));
			assertFalse(oldLog.exists());
			// $Active lists the scheduled event names joined by ", ".
			List<String> active = Arrays.asList(run.key("Schedule/$Active").split(", "));
			assertTrue(active.containsAll(List.of("Outputs", "Delay", "Log", "Misc", "Many", "Bad", "After", "Rec")), active.toString());
			assertFalse(active.contains("Off") || active.contains("NotToday") || active.contains("Later"));

			// the pulse on output 8 and the delay before output 9 opens
			long pulseOn = 0, pulseOff = 0, delayOn = 0, delayOff = 0, end = System.currentTimeMillis() + 15000;
			// Polls the registry every 20 ms for up to 15 s until both outputs have been seen to
			// rise and fall.
			while ((pulseOff == 0 || delayOff == 0) && System.currentTimeMillis() < end) {
				long now = System.currentTimeMillis();
				if (pulseOn == 0 && "1".equals(run.key("io.out8"))) pulseOn = now;
				if (pulseOn != 0 && pulseOff == 0 && "0".equals(run.key("io.out8"))) pulseOff = now;
				if (delayOn == 0 && "1".equals(run.key("io.out9"))) delayOn = now;
				if (delayOn != 0 && delayOff == 0 && "0".equals(run.key("io.out9"))) delayOff = now;
				ProgramRun.sleep(20);
			}
			// The pulse asks for 500 ms; the range allows for the polling step and key reads.
			assertTrue(pulseOff - pulseOn >= 300 && pulseOff - pulseOn < 2000, "pulse " + (pulseOff - pulseOn));
			// The delayed open waits 2 s after the close, so at least 1500 ms is required.
			assertTrue(delayOff - delayOn >= 1500, "delay " + (delayOff - delayOn));
			// close 1, toggle 3, close 5 and 6, open 5, count on 1-2 (0x25 + 1), pulse 8
			for (int i = 1; i <= 8; i++) assertEquals(i == 2 || i == 3 || i == 6, "1".equals(run.key("io.out" + i)), "out" + i);

			File[] minuteLogs = dir.toFile().listFiles((d, n) -> n.matches("m\\d\\d\\.csv"));
			// m%minute%.csv names the file by the minute, so one file means the event logged once.
			assertEquals(1, minuteLogs.length);
			List<String> log = lines(minuteLogs[0].toPath());
			assertEquals(2, log.size(), log.toString());
			assertEquals("DateTime,InputState1,OutputState16,Counter1", log.get(0));
			// Timestamp, din1 set to 1, rout16 just closed by the same event, and counter 1 preset
			// to 3.
			assertTrue(log.get(1).matches("\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d,1,1,3"), log.get(1));
			assertEquals(List.of("InputState1,Counter1", "1,3"), lines(dir.resolve("full.csv")));
			assertEquals(1100, lines(dir.resolve("full.csv.bak")).get(0).length());
			assertEquals(List.of("External_4-20mA_In1", "12.1"), lines(dir.resolve("analog.csv")));
			assertEquals("1", run.key("io.out10"));

			// The reset actions set counter 2 from 9 and usage 3 from 77 back to 0.
			assertEquals("0", run.key("io.count2"));
			assertEquals("0", run.key("io.usage3"));
			assertTrue(run.output().contains("[mail] profile=Alarm subject=Scheduler"));
			assertTrue(Files.exists(dir.resolve("touched")));
			assertEquals("12.0", run.key("io.420out1"));
			assertEquals("5.0", run.key("io.10vout2"));

			run.awaitKey("io.out14", "1", 8000);
			run.awaitOutput("Error triggering event: Bad", 8000);
			// A key never written stays null, so disabled Off and NotToday never touched outputs
			// 15 and 13.
			assertNull(run.key("io.out15"));
			assertNull(run.key("io.out13"));
			// the failed event is no longer running: an input change does not check it for abort;
			// the broken expression's error shows where it was thrown
			run.set("io.in1=0");
			ProgramRun.sleep(1500);
			assertNull(run.key("Schedule/Events/Bad/AbortIoPoint"));
			run.awaitOutput("Exception: (0)", 5000);
			assertFalse(run.output().contains("ExceptionHandler.getRelevantStackTrace"));

			// Both keys are set together; the program sets $ReloadSchedule back to false once the
			// reload is done.
			run.set("Schedule/Events/Later/Enabled=true", "Schedule/$ReloadSchedule=true");
			run.awaitKey("Schedule/$ReloadSchedule", "false", 8000);
			run.await("Later in $Active", 5000, () -> String.valueOf(run.key("Schedule/$Active")).contains("Later"));
			// Later fires at +12 s, after the reload, closing output 12.
			run.awaitKey("io.out12", "1", 15000);

			run.await("the end of the recurring event", 30000, () -> LocalTime.now().isAfter(recEnd.plusSeconds(3)));
			// Minus the header line; a 3 s interval from +7 s to +17 s allows runs at about 7, 10,
			// 13 and 16 s.
			int runs = lines(dir.resolve("rec.csv")).size() - 1;
			assertTrue(runs >= 3 && runs <= 4, "recurring runs: " + runs);

			run.set("AppData/Task/$Quit=true");
			assertTrue(run.awaitExit(20000), run.output());
			assertTrue(run.output().contains("Task Done"));
			// Quitting removes $Active and the $Quit key itself.
			assertNull(run.key("Schedule/$Active"));
			assertNull(run.key("AppData/Task/$Quit"));
		} finally {
			if (madeWwwLogs) wwwLogs.delete();
			if (madeWww) www.delete();
		}
	}
}
