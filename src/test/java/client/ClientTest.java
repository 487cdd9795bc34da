/*
 * Checks a client that reads a trace file and sends its lines to a proxy, by writing a header plus
 * 29 JSON records to a temporary folder and pointing the client at it through system properties.
 * run() listens on port 1234 before starting the client, then gathers every line the client sends.
 * log() polls the log file because its lines arrive later. The tests compare the lines sent, the
 * progress printed to the console, and the log after one and two runs.
 */
package client;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	List<String> trace() {
		List<String> lines = new ArrayList<String>();
		// Builds 29 records: for i = 3 the timestamp is 1300000003 and the user_id is 3.
		for (int i = 1; i <= 29; i++)
			lines.add("{\"timestamp\": \"" + (1300000000 + i) + "\", \"user_id\": \"" + i + "\"}");
		return lines;
	}

	// Runs the client on a header and trace(), with a ServerSocket as the proxy; returns what it received.
	List<String> run() throws Exception {
		List<String> lines = new ArrayList<String>(trace());
		// The header is written but must not be sent, as sendsEachLineButTheHeader expects exactly
		// trace().
		lines.add(0, "header");
		Files.write(new File(folder.getRoot(), "526261010.txt").toPath(), lines);
		System.setProperty("proxy.host", "localhost");
		System.setProperty("data.path", folder.getRoot().getPath());
		System.setProperty("log.path", folder.getRoot().getPath());
		List<String> received = new ArrayList<String>();
		// The socket is opened before Client.run(), so the client's connection waits in the
		// backlog until accept().
		try (ServerSocket server = new ServerSocket(1234)) {
			new Client().run();
			try (Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				String line;
				// readLine returns null only once the client closes its end.
				while ((line = in.readLine()) != null)
					received.add(line);
			}
		}
		log(received.size()); // so no Logger writes after the folder is deleted
		return received;
	}

	// The Logger tasks finish after run() returns: waits up to 5 seconds for the log to hold count lines.
	List<String> log(int count) throws Exception {
		File file = new File(folder.getRoot(), "clogs.txt");
		// At most 100 tries of 50 ms, which is 5 seconds.
		for (int i = 0; i < 100 && (!file.exists() || Files.readAllLines(file.toPath()).size() < count); i++)
			Thread.sleep(50);
		return Files.readAllLines(file.toPath());
	}

	@Test
	public void sendsEachLineButTheHeader() throws Exception {
		assertEquals(trace(), run());
	}

	@Test
	public void printsProgressWhenThePercentChanges() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush pushes each printed line into the buffer.
		System.setOut(new PrintStream(printed, true));
		try {
			run();
		} finally {
			System.setOut(console);
		}
		List<String> progress = new ArrayList<String>();
		for (String line : printed.toString().split("\n"))
			if (line.endsWith("% read"))
				progress.add(line);
		assertEquals(Arrays.asList("1% read"), progress);
	}

	@Test
	public void logsEachRequestAndAppends() throws Exception {
		List<String> expected = new ArrayList<String>();
		for (int i = 1; i <= 29; i++)
			expected.add("From " + i + " To 127.0.0.1 Time " + (1300000000 + i));
		run();
		assertEquals(expected, log(29));
		run();
		// The second run appends to the log, so the 29 lines must appear twice, 58 in all.
		expected.addAll(new ArrayList<String>(expected));
		assertEquals(expected, log(58));
	}

}
