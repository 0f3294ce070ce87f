/*
 * Stand-in for the sync server, which can't be had. Run: java stubs/SyncServer.java PORT DIR [PASSWORD]
 * POST /<sid>: a non-empty body becomes the stored copy DIR/<sid>; the reply is 200 with that copy.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class SyncServer {
    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args[1]);
        String password = args.length > 2 ? args[2] : null;
        Files.createDirectories(dir);
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("SyncServer listening on http://127.0.0.1:" + server.getLocalPort());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> {
                try (socket) {
                    handle(socket, dir, password);
                } catch (IOException e) {
                    System.err.println("SyncServer: " + e);
                }
            }).start();
        }
    }

    static void handle(Socket socket, Path dir, String password) throws IOException {
        InputStream in = socket.getInputStream();
        String requestLine = readLine(in);
        if (requestLine == null) {
            return;
        }
        String sid = requestLine.split(" ")[1].substring(1);
        int length = 0;
        String given = null;
        for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(value);
            } else if (name.equalsIgnoreCase("X-Draretra-Password")) {
                given = value;
            }
        }
        byte[] body = in.readNBytes(length);
        if (body.length < length) {
            return;
        }
        OutputStream out = socket.getOutputStream();
        if (password != null && !password.equals(given)) {
            reply(out, "403 Forbidden\r\nX-Draretra-Error-Code: 1", "wrong password\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path copy = dir.resolve(sid);
        byte[] stored;
        synchronized (SyncServer.class) {
            if (body.length > 0) {
                Files.write(copy, body);
            }
            stored = Files.exists(copy) ? Files.readAllBytes(copy) : new byte[0];
        }
        reply(out, "200 OK", stored);
    }

    static void reply(OutputStream out, String statusAndHeaders, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + statusAndHeaders + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    /** Reads one CRLF-ended line, or null at the end of the stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                return null;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
