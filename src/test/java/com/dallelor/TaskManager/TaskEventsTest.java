package com.dallelor.TaskManager;

import static com.dallelor.TaskManager.TaskManagerTest.event;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import testsupport.ProgramRun;

/**
 * The scheduler's I/O, logical and analog events and abort, run as a user runs it, before and
 * after a schedule reload. Each event writes a line to a log file of its own when it runs.
 */
class TaskEventsTest
{
	private static final String MODULE = "10000000000001FE";
	private ProgramRun run;
	private Path dir;

	private int runs(String name) throws Exception
	{
		Path file = dir.resolve(name + ".csv");
		// The first line of each log is its header, so runs is the line count minus one, and 0
		// when the file does not exist.
		return Files.exists(file) ? Files.readAllLines(file).size() - 1 : 0;
	}

	/** sets the keys, then checks how often the event has run, again after settle ms */
	private void step(String name, int expectedRuns, long settle, String... keys) throws Exception
	{
		run.set(keys);
		run.await(name + " run " + expectedRuns + " times", 5000, () -> {
			try {
				return runs(name) == expectedRuns;
			} catch (Exception ex) {
				return false;
			}
		});
		// Waiting again after the count is reached catches an event that runs more often than
		// expected.
		ProgramRun.sleep(settle);
		assertEquals(expectedRuns, runs(name), name);
	}

	private void step(String name, int expectedRuns, String... keys) throws Exception
	{
		step(name, expectedRuns, 500, keys);
	}

	/** a 4-20 mA reading for the module's input 1 */
	private static String milliAmps(double mA)
	{
		// Maps 4 to 20 mA onto 0 to 65520 as four hex digits, for example 12 mA gives 32760, 7FF8;
		// the rest of the block is zeros.
		return "io.block." + MODULE + "=" + String.format("%04X", (int) Math.round((mA - 4) / 16 * 65520)) + "0000000000000000";
	}

	private List<String> logged(String name, String... fields)
	{
		List<String> keys = new ArrayList<>(List.of(fields));
		// The log action is joined to the last field with ;; so it runs after the event's other
		// actions.
		keys.set(keys.size() - 1, keys.get(keys.size() - 1) + ";;log -file " + dir + "/" + name + ".csv -format %din1%");
		return event(name, keys.toArray(new String[0]));
	}

	@Test
	void ioLogicalAndAnalogEventsAndAbortFireAlsoAfterAReload() throws Exception
	{
		dir = Files.createTempDirectory("program");
		List<String> keys = new ArrayList<>(List.of("Externals/DeviceOrder/TypeFE_1=" + MODULE, "io.devices=" + MODULE, milliAmps(5)));
		keys.addAll(logged("Rise", "Type=Event", "EventBasedType=Transition:1:1", "Action=close rout 5"));
		keys.addAll(logged("Fall", "Type=Event", "EventBasedType=Transition:2:2", "Action=close rout 5"));
		keys.addAll(logged("Either", "Type=Event", "EventBasedType=Transition:3:3", "Action=close rout 5"));
		keys.addAll(event("Abort", "Type=Event", "EventBasedType=Transition:1:4", "AbortIoPoint=din6",
			"Action=pulse hi rout 1 -time 300;;close rout 11 -delay 3"));
		keys.addAll(logged("OutRise", "Type=Event", "EventBasedType=Transition:1:9", "Action=close rout 5"));
		keys.addAll(logged("Cnt", "Type=Event", "EventBasedType=Counter:5:5", "Action=close rout 5"));
		keys.addAll(logged("Use", "Type=Event", "EventBasedType=Usage:100:6", "Action=close rout 5"));
		keys.addAll(logged("Cond", "Type=Event", "EventBasedType=Transition:1:8", "LogicalExpression=din6", "Action=close rout 5"));
		keys.addAll(logged("Lg", "Type=Logical", "LogicalExpression=(din7 xor rout4) and not rout3", "Action=close rout 5"));
		keys.addAll(logged("Ana", "Type=Event", "EventBasedType=AnalogUp:12000:65", "Misc=8000", "Action=close rout 5"));

		try (ProgramRun started = new ProgramRun(dir, "com.dallelor.TaskManager.TaskManager", List.of(), keys.toArray(new String[0]))) {
			run = started;
			run.awaitOutput("Run Schedule", 15000);
			ProgramRun.sleep(1000);
			checkEvents(0);

			// abort: the event's second action waits 3 s; din6 turning on in that time stops it
			step("OutRise", 1, "io.in4=1");
			run.set("io.in6=1");
			ProgramRun.sleep(4000);
			assertNotEquals("1", run.key("io.out11"));
			run.awaitOutput("Abort has been aborted.", 1000);
			run.set("io.in6=0", "io.in4=0");

			run.set("Schedule/$ReloadSchedule=true");
			// More than two parts means Loading Schedule, has been printed at least twice, once
			// for the first load and once for the reload.
			run.await("the reload", 8000, () -> run.output().split("Loading Schedule,", -1).length > 2);
			ProgramRun.sleep(1500);
			checkEvents(1);
			step("OutRise", 2, "io.in4=1");

			// high, and between two scans it fell, rose once more and fell: two falls
			step("Fall", 2, "io.in2=1");
			// The count rising by one while the state goes from high to low means one fall at the
			// first scan and one more in between.
			step("Fall", 4, "io.count2=" + (Integer.parseInt(run.key("io.count2")) + 1), "io.in2=0");
		}
	}

	/** drives every event once more; before is how often each ran already */
	private void checkEvents(int before) throws Exception
	{
		step("Rise", before + 1, "io.in1=1");
		step("Rise", before + 1, "io.in1=0");
		step("Fall", before, "io.in2=1");
		step("Fall", before + 1, "io.in2=0");
		// Either runs on both edges, so it has run twice for each earlier pass.
		step("Either", 2 * before + 1, "io.in3=1");
		step("Either", 2 * before + 2, "io.in3=0");

		// Cnt runs once when the count reaches 5; staying above 5 or going back to 0 does not run
		// it again.
		step("Cnt", before, "io.count5=4");
		step("Cnt", before + 1, "io.count5=5");
		step("Cnt", before + 1, "io.count5=6");
		step("Cnt", before + 1, "io.count5=0");
		// Use runs once when usage passes 100; 50 does not run it, and going back to 0 does not
		// run it.
		step("Use", before, "io.usage6=50");
		step("Use", before + 1, "io.usage6=150");
		step("Use", before + 1, "io.usage6=0");

		// (din7 xor rout4) and not rout3 follows din7: it runs when din7 turns on
		step("Lg", before + 1, "io.in7=1");
		step("Lg", before + 1, "io.in7=0");

		// a rise of din8, run only while din6 is on
		step("Cond", before, "io.in8=1");
		step("Cond", before, "io.in8=0", "io.in6=1");
		step("Cond", before + 1, "io.in8=1");
		step("Cond", before + 1, "io.in8=0", "io.in6=0");

		// the first reading after a (re)load only sets the state; then alarm at 12 mA, reset below 8 mA
		long poll = 1300;
		// Ana runs twice per pass, at 14 and 15 mA; the other readings are ignored because they
		// fall between 8 and 12 mA, or because no alarm has been raised since the last reset.
		step("Ana", 2 * before, poll, milliAmps(6));
		step("Ana", 2 * before + 1, poll, milliAmps(14));
		step("Ana", 2 * before + 1, poll, milliAmps(13));
		step("Ana", 2 * before + 1, poll, milliAmps(16));
		step("Ana", 2 * before + 1, poll, milliAmps(5));
		step("Ana", 2 * before + 2, poll, milliAmps(15));
		step("Ana", 2 * before + 2, poll, milliAmps(5));
	}
}
