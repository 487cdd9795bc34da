// Stand-in for the proxy server, another program that is not part of this project.
// It listens on port 1234, takes one connection after another and prints each line it receives.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class ProxyServer {

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(1234);
		System.out.println("Proxy stand-in listening on port 1234");
		while (true) {
			try (Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				String line;
				while ((line = in.readLine()) != null)
					System.out.println("Received: " + line);
			}
		}
	}

}
