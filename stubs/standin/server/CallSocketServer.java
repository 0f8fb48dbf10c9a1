/*
 * Stand-in for the call socket server (part of the stand-in server, see StandInServer): a plain TCP server that
 * reads and writes UTF-8 text lines, as the app's MINA text-line codec does. It keeps every line a host sends
 * (REC, ALW, DEC, MSG, MCL, END, BUZ ...) and can send a line to every connected host, as the real server does
 * when a visitor ends a call (END:<vk>).
 */
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallSocketServer {
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    void start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName(StandInServer.IP));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    clients.add(client);
                    Thread reader = new Thread(() -> read(client), "stand-in socket reader");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stand-in socket");
        accept.setDaemon(true);
        accept.start();
    }

    private void read(Socket client) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                received.add(line);
            }
        } catch (IOException e) {
            // the host went away
        } finally {
            clients.remove(client);
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    public int connectedHosts() {
        return clients.size();
    }

    /** Sends one line to every connected host. */
    public void send(String line) {
        for (Socket client : clients) {
            try {
                OutputStream out = client.getOutputStream();
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                clients.remove(client);
            }
        }
    }

    /** Closes every host's connection (a new start of the app has none open). */
    public void dropHosts() {
        for (Socket client : clients) {
            try {
                client.close();
            } catch (IOException e) {
                // already closed
            }
        }
        clients.clear();
    }

    void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
