/*
 * Runs ttcp in child processes inside a fresh temporary directory, each one's output going to a
 * file there, and checks the printed stats, the record files and the files the conversion options
 * write. Each receiver is started first and given 1500 ms to bind before a transmitter runs, and
 * its -c count is set to the number of runs it will get, so that it exits by itself and finish can
 * wait for it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs ttcp as its users do, "java -cp target/classes ttcp ...", in child processes on loopback.
 * The multicast and overlay tests need the private network namespace of the README's test command.
 */
class TtcpTest
{
	@TempDir
	Path dir;

	Process start(String name, String... args) throws Exception
	{
		// The class path is absolute because the child's working directory is the temporary
		// directory.
		List<String> command = new ArrayList<>(Arrays.asList("java", "-cp", new File("target/classes").getAbsolutePath(), "ttcp"));
		command.addAll(Arrays.asList(args));
		// Stderr is merged so that error messages land in the same file, and relative file names
		// given to ttcp resolve inside the temporary directory.
		return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
			.redirectOutput(dir.resolve(name).toFile()).start();
	}

	/** Waits for the process to end by itself and returns what it printed. */
	String finish(Process p, String name) throws Exception
	{
		// A receiver that misses a run would wait forever; the 60 s bound turns that into a
		// failure.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), name + " did not end");
		return Files.readString(dir.resolve(name));
	}

	String run(String... args) throws Exception
	{
		return finish(start("out.txt", args), "out.txt");
	}

	List<String> lines(String file) throws Exception
	{
		return Files.readAllLines(dir.resolve(file));
	}

	void write(String file, String... lines) throws Exception
	{
		Files.write(dir.resolve(file), Arrays.asList(lines));
	}

	String overlayConfig() throws Exception
	{
		// The config is copied because -prop is resolved in the child's directory; a.txt and b.txt
		// are -or overrides that, with -fk, fix the logical addresses at 7 and 9.
		Files.copy(Path.of("RunServerSocket.prop.txt"), dir.resolve("RunServerSocket.prop.txt"));
		write("a.txt", "LogicalAddress=7");
		write("b.txt", "LogicalAddress=9");
		return "RunServerSocket.prop.txt";
	}

	@Test
	void helpAndWrongOptions() throws Exception
	{
		Process p = start("h.txt", "-h");
		assertTrue(finish(p, "h.txt").contains("Usage: java ttcp <options>"));
		assertEquals(1, p.exitValue());
		assertTrue(run().contains("Usage"));
		assertTrue(run("-x").contains("Invalid argument: -x"));
		assertTrue(run("-t").contains("-t requires a hostname or address"));
		assertTrue(run("-t", "localhost", "-n").contains("-n requires a number of buffers"));
		assertTrue(run("-r", "-d", "x").contains("only transmitter can record delays"));
	}

	@Test
	void tcpTransferWithLog() throws Exception
	{
		Process r = start("r.txt", "-r", "-p", "5101", "-c", "2", "-f", "r.log");
		Thread.sleep(1500);
		for (int i = 0; i < 2; i++)
			assertTrue(run("-t", "localhost", "-p", "5101", "-n", "100", "-l", "256", "-c", "1")
				.contains("100 Packets, 25600 Bytes"));
		String out = finish(r, "r.txt");
		assertTrue(out.contains("run 2: 100 Packets, 25600 Bytes, 0 Lost"), out);
		List<String> log = lines("r.log");
		// The log holds the date and header lines written once by run(), then one stats line for
		// each of the two runs.
		assertEquals(4, log.size());
		assertEquals("Packets\tBytes\tLost\tSeconds\tKBps\tkbps", log.get(1));
		assertTrue(log.get(3).startsWith("100\t25600\t0\t"));
		// One "start" event, then a "run start" and a "run end" for each of the two runs, give 5
		// lines.
		assertEquals(5, lines("EVENT_r.log").size());
	}

	static List<Float> seconds(String out)
	{
		List<Float> s = new ArrayList<>();
		// The exponent characters cover floats printed in scientific notation, such as 1.0E-4.
		Matcher m = Pattern.compile("([0-9.E-]+) Seconds").matcher(out);
		while (m.find())
			s.add(Float.valueOf(m.group(1)));
		return s;
	}

	@Test
	void udpRateLoop() throws Exception
	{
		// The transmitter's 2 rounds at 2 rates give 4 runs, so -c 4 lets the receiver end after
		// the last one.
		Process r = start("r.txt", "-u", "-r", "-p", "5102", "-c", "4");
		Thread.sleep(1500);
		String t = run("-u", "-t", "localhost", "-p", "5102", "-n", "25", "-R", "400", "800", "400", "-c", "2");
		String out = finish(r, "r.txt");
		assertTrue(t.contains("run 3: 25 Packets, 12800 Bytes") && t.contains("kbps, 400 Rate(kbps)") && t.contains("kbps, 800 Rate(kbps)"), t);
		assertFalse(t.contains("run 5"));
		assertTrue(out.contains("run 4: 25 Packets, 12800 Bytes, 0 Lost"), out);
		// 25 x 512 x 8 / rate ms: 256 ms at 400, 128 ms at 800
		List<Float> s = seconds(t);
		// Seconds appear in the order the runs were sent, first at 400 and then at 800, since the
		// rate loop steps upward.
		assertEquals(0.256, s.get(0), 0.03);
		assertEquals(0.128, s.get(1), 0.03);
	}

	@Test
	void multicastTransfer() throws Exception
	{
		Process r = start("r.txt", "-m", "-r", "-p", "5103", "-c", "1");
		Thread.sleep(1500);
		assertTrue(run("-m", "-t", "-p", "5103", "-n", "100", "-c", "1").contains("100 Packets"));
		String out = finish(r, "r.txt");
		// 100 buffers of the default 512 bytes give 51200 bytes.
		assertTrue(out.contains("run 1: 100 Packets, 51200 Bytes, 0 Lost"), out);
	}

	@Test
	void recordFilesReadByTheConversions() throws Exception
	{
		// A 200 ms period over a run of about 768 ms gives about three bandwidth lines, so the
		// count below allows a difference of one.
		Process r = start("r.txt", "-u", "-r", "-p", "5104", "-c", "1", "-s", "seq.txt", "-bw", "200", "bw.txt");
		Thread.sleep(1500);
		run("-u", "-t", "localhost", "-p", "5104", "-n", "150", "-R", "800", "-c", "1", "-d", "dl.txt");
		finish(r, "r.txt");

		// 150 x 512 x 8 / 800 = 768 ms
		List<String> bw = lines("bw.txt");
		assertEquals("Time(s)\tBW(kbps)\tBW(KBps)", bw.get(0));
		assertEquals(3, bw.size() - 1, 1);
		// The second line covers a full period: at 800 kbps, 200 ms moves 20000 bytes, 20000 / 200
		// = 100 KBps, times 8 = 800 kbps.
		assertEquals(800, Float.parseFloat(bw.get(2).split("\t")[1]), 100);

		// The receiver writes one seq line for each DATA buffer.
		assertEquals(150, lines("seq.txt").size());
		run("-s2gap", "seq.txt", "gap.txt");
		assertTrue(lines("gap.txt").subList(1, 151).stream().allMatch(l -> l.endsWith("\t0")));
		run("-s2bwt", "500", "250", "seq.txt", "bwt.txt");
		assertEquals(800, Float.parseFloat(lines("bwt.txt").get(1).split("\t")[1]), 100);

		List<String> dl = lines("dl.txt");
		assertEquals(150, dl.size());
		String receiver = dl.get(0).split("\t")[0];
		// Each delay line is the echoing receiver's ID, seq, buffer size, then four times in ms,
		// the last one being the round trip.
		assertTrue(dl.get(149).matches(receiver + "\t149\t512\t\\d+\t\\d+\t\\d+\t\\d+"), dl.get(149));
		run("-d2sw", "10", receiver, "dl.txt", "sw.txt");
		// A header line plus one line for each of the 150 seqs.
		assertEquals(151, lines("sw.txt").size());
		run("-smd", "50", receiver, "dl.txt", "sm.txt");
		// With an interval of 50 the first two rows start at seq 0 and seq 50.
		assertEquals(List.of("0", "50"), lines("sm.txt").subList(1, 3).stream().map(l -> l.split("\t")[1]).toList());
	}

	@Test
	void overlayTransfer() throws Exception
	{
		String config = overlayConfig();
		// Node 7 gets both the run addressed to it and the run to all, so it waits for 2 runs;
		// node 9 gets only the run to all, and records in i.txt the 40 DATA buffers addressed to
		// 7.
		Process seven = start("7.txt", "-o", "-r", "-c", "2", "-fk", "-or", "a.txt", "-prop", config, "-s", "s.txt");
		Process nine = start("9.txt", "-o", "-r", "-c", "1", "-fk", "-or", "b.txt", "-prop", config, "-int", "i.txt");
		Thread.sleep(1500);
		run("-o", "-prop", config, "-t", "7", "-n", "40", "-c", "1", "-d", "d.txt");
		// With no address after -t the transmitter sends to every member.
		run("-o", "-prop", config, "-t", "-n", "20", "-c", "1");
		String out7 = finish(seven, "7.txt");
		assertTrue(out7.contains("run 1: 40 Packets") && out7.contains("run 2: 20 Packets"), out7);
		String out9 = finish(nine, "9.txt");
		assertTrue(out9.contains("run 1: 20 Packets") && !out9.contains("run 2"), out9);
		// Node 7 saw 40 plus 20 buffers.
		assertEquals(60, lines("s.txt").size());
		assertEquals(40, lines("i.txt").size());
		assertTrue(lines("i.txt").get(39).startsWith("39\t"));
		// Only the run sent to 7 records delays, so every echo in d.txt comes from node 7.
		assertTrue(lines("d.txt").stream().allMatch(l -> l.startsWith("7\t")));
		assertEquals(40, lines("d.txt").size());
	}

	@Test
	void monitorModeIntercepts() throws Exception
	{
		String config = overlayConfig();
		Process seven = start("7.txt", "-o", "-r", "-c", "1", "-fk", "-or", "a.txt", "-prop", config);
		Process monitor = start("m.txt", "-monitor", config, "-o", "-t", "-f", "m.log", "-int", "mi.txt");
		try
		{
			Thread.sleep(1500);
			run("-o", "-prop", config, "-t", "7", "-n", "30", "-c", "1");
			finish(seven, "7.txt");
			assertEquals("Packets\tBytes\tSeconds\tKBps\tkbps\tRate(kbps)", lines("m.log").get(1));
			assertEquals(30, lines("mi.txt").size());
			// An intercept line is the seq, the sender's ID, the destination 7, and the ms since
			// the run started.
			assertTrue(lines("mi.txt").get(0).matches("0\t\\d+\t7\t\\d+"));
		}
		finally
		{
			// The monitor is stopped with destroy rather than waited for, inside finally so that
			// it is killed even when an assertion fails.
			monitor.destroy();
		}
	}

	@Test
	void s2gap() throws Exception
	{
		write("seq.txt", "0\t1\t2\t0", "1\t1\t2\t100", "4\t1\t2\t200");
		run("-s2gap", "seq.txt", "gap.txt");
		// Seqs 2 and 3 are missing between 1 and 4, so the gap starting at seq 2 has length 2.
		assertEquals(List.of("Start Seq\tGap Length", "0\t0", "1\t0", "2\t2", "3\t0", "4\t0"), lines("gap.txt"));
	}

	@Test
	void s2d() throws Exception
	{
		write("seq.txt", "0\t1\t2\t0", "1\t1\t2\t100", "4\t1\t2\t200", "5\t1\t2\t300");
		run("-s2d", "4", "seq.txt", "ds.txt");
		assertEquals(List.of("Seq\tDelivery Rate\tLoss Rate", "-1\t1.0\t0.0", "0\t1.0\t0.0", "1\t0.4\t0.6",
			"2\t0.5\t0.5", "3\t0.5\t0.5", "4\t0.5\t0.5"), lines("ds.txt"));
	}

	@Test
	void s2bw() throws Exception
	{
		write("seq.txt", "0\t1\t2\t0", "1\t1\t2\t100", "4\t1\t2\t200", "5\t1\t2\t300");
		run("-s2bw", "2", "seq.txt", "bw.txt", "100");
		assertEquals(List.of("Seq\tBW(kbps)\tBW(KBps)", "0\t8.0\t1.0", "1\t4.0\t0.5", "2\t0.0\t0.0", "3\t8.0\t1.0",
			"4\t8.0\t1.0"), lines("bw.txt"));
	}

	@Test
	void s2bwt() throws Exception
	{
		write("seq.txt", "0\t1\t2\t0", "1\t1\t2\t100", "4\t1\t2\t200", "5\t1\t2\t300", "8\t1\t2\t1000");
		run("-s2bwt", "500", "250", "seq.txt", "bwt.txt", "100");
		// The first 500 ms window holds the records at 0, 100, 200 and 300 ms, 4 × 100 bytes = 400
		// bytes, and 400 / 500 = 0.8 KBps, times 8 = 6.4 kbps.
		assertEquals(List.of("Time(s)\tBW(kbps)\tBW(KBps)", "0.0\t6.4\t0.8"), lines("bwt.txt"));
	}

	@Test
	void d2swSkipsZeroDelaysInTheWindow() throws Exception
	{
		write("dl.txt", "1\t0\t512\t0\t0\t0\t0", "1\t1\t512\t0\t0\t0\t0", "1\t2\t512\t0\t0\t0\t0",
			"1\t3\t512\t0\t0\t10\t10", "1\t4\t512\t0\t0\t10\t10", "2\t5\t512\t0\t0\t90\t90");
		run("-d2sw", "2", "1", "dl.txt", "sw.txt");
		// Only the five lines of receiver 1 appear; the line of receiver 2 at seq 5 is left out.
		assertEquals(List.of("Seq\tRTT(ms)", "0\t0.0", "1\t0.0", "2\t0.0", "3\t10.0", "4\t10.0"), lines("sw.txt"));
	}

	@Test
	void d2tswFiltersReceiversAndNeedsTwoValues() throws Exception
	{
		write("dl.txt", "1\t0\t512\t100\t0\t5\t10", "2\t0\t512\t200\t0\t50\t100", "1\t1\t512\t600\t0\t5\t30",
			"2\t1\t512\t700\t0\t50\t300", "1\t2\t512\t1200\t0\t5\t50");
		run("-d2tsw", "500", "500", "1", "dl.txt", "tsw.txt");
		// For receiver 1 the windows starting at 0 and at 500 ms hold the round trips 10 and 30.
		assertEquals(List.of("Time(s)\tRTT(ms)", "0.0\t10.0", "0.5\t30.0"), lines("tsw.txt"));
		run("-d2tsw", "500", "500", "none", "dl.txt", "all.txt");
		// With "none" every receiver counts, so the first window averages 10 and 100 to 55.
		assertEquals("0.0\t55.0", lines("all.txt").get(1));
		String out = run("-d2tsw", "10000", "1000");
		// Missing arguments must give the usage message and no exception.
		assertTrue(out.contains("-d2tsw requires a time step") && !out.contains("Exception"), out);
	}

	@Test
	void smd() throws Exception
	{
		write("dl.txt", "1\t0\t512\t100\t0\t5\t10", "2\t0\t512\t200\t0\t50\t100", "2\t1\t512\t700\t0\t70\t300",
			"2\t2\t512\t900\t0\t20\t300");
		run("-smd", "2", "2", "dl.txt", "sm.txt");
		// Receiver 2's first two records have delays of 50 and 70 ms, which average to 60.
		assertEquals(List.of("Receiver\tSeq\tAvgDelay", "2\t0\t60.0"), lines("sm.txt"));
		assertTrue(run("-smd").contains("-smd requires a interval number"));
	}
}
