/*
 * Streams a JSON-lines data file to a proxy server over TCP and logs each record locally. run
 * skips the first line, parses each remaining line for its user id and timestamp, writes the raw
 * line to the socket and queues a Logger task. The single-thread executor runs Logger tasks one at
 * a time in queue order, each appending one record to clogs.txt with the socket's remote address.
 */
package client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Client {

	private Socket socket;
	private final String proxyHostname = System.getProperty("proxy.host", "proxyserver.com");
	private final InetAddress proxyAddress;
	private final int serverPort = 1234;
	private final String dataPath = System.getProperty("data.path", "/data/top-1000");
	private final String logPath = System.getProperty("log.path", "/data/logs/");

	public static void main(String[] args) throws IOException, InterruptedException, ParseException {
		new Client().run();
	}

	public Client() throws UnknownHostException {
		proxyAddress = InetAddress.getByName(proxyHostname);
	}

	void run() throws IOException, InterruptedException, ParseException {
		System.out.println("Local Address: " + InetAddress.getLocalHost());
		// Fixed expected line count, used only for the progress percentage.
		int lineTotal = 2814;
		FileReader fr = new FileReader(dataPath + "/526261010.txt");
		BufferedReader br = new BufferedReader(fr);
		String line;
		int readCount = 0;
		int readProgress = 0;
		ExecutorService executor = Executors.newSingleThreadExecutor(); // 单一工作线程

		socket = new Socket(proxyAddress, serverPort);
		System.out.println("Connected to " + socket.getInetAddress().getHostAddress() + ":" + serverPort);
		PrintWriter out = new PrintWriter(socket.getOutputStream(), true); // true表示自动刷新缓存

		try {
			// Discards the first line without parsing it.
			br.readLine();
			while ((line = br.readLine()) != null) {
				readCount++;
				JSONParser parser = new JSONParser();
				JSONObject obj = (JSONObject)parser.parse(line);
				// Both fields must be JSON strings; a number would fail the cast and leave the
				// loop through finally.
				long timestamp = Long.parseLong((String) obj.get("timestamp"));
				long user_id = Long.parseLong((String) obj.get("user_id"));
				int percent = (int)((double)readCount / lineTotal * 100.0);
				if (readProgress != percent) {
					readProgress = percent;
					System.out.println(readProgress + "% read");
				}

				out.write(line + "\n");
				out.flush(); // 刷新缓存
				// 每读一行生成一个Logger
				executor.execute(new Logger(user_id, timestamp));
				System.out.println("Client " + InetAddress.getLocalHost() + " sends: " + line);
			}
		} finally {
			// shutdown still lets queued Logger tasks run, possibly after the socket below is
			// closed.
			executor.shutdown();
			br.close();
			fr.close();
			socket.close();
		}
	}

	class Logger implements Runnable {

		private Object lock = new Object();
		private long id;
		private long timestamp;

		Logger(long id, long timestamp) {
			this.id = id;
			this.timestamp = timestamp;
		}
		
		public void run() {
			this.log();
		}

		void log() {
			try {
				File file =new File(logPath + "/clogs.txt");
				// Checked before creation so a new file gets no leading blank line.
				boolean existed = file.exists();
				if (!existed)
					file.createNewFile();
				FileWriter fw = new FileWriter(file, true); //true代表追加写进clogs.txt文件
				BufferedWriter bw = new BufferedWriter(fw);
				// 各个客户端Logger上锁
				synchronized (lock) {
					if (existed)
						bw.newLine();
					// Each record reads "From <user id> To <remote host> Time <timestamp>".
					bw.write("From " + this.id + " To " + socket.getInetAddress().getHostAddress() + " Time " + this.timestamp);
					bw.close();
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

}
