/*
 * Calls DraretraUtils.DoNetworkCall directly to check how it reports failures and that it saves a
 * reply to a file.
 */
package com.draretra.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DraretraUtilsTest {
    @Test
    public void doNetworkCallAnswersBadURLsAndRefusedConnections() throws Exception {
        // An unparsable URL gives a response with status 256 instead of an exception.
        assertEquals(256, DraretraUtils.DoNetworkCall("no url", "POST", null, null, null, null, 0).getStatusCode());
        // Binding port 0 and closing the socket at once leaves a port with nothing listening, so
        // the call meets a refused connection and returns null.
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        assertNull(DraretraUtils.DoNetworkCall("http://127.0.0.1:" + port + "/x", "POST", null, null, null, null, 0));
    }

    @Test
    public void doNetworkCallWritesAChunkedReply() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // A response length of 0 makes HttpServer send the body chunked, with no
            // Content-Length.
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write("chunked".getBytes());
            x.close();
        });
        server.start();
        File out = File.createTempFile("reply", null);
        // The sixth argument names the file that the reply body is written to.
        DraretraUtils.DoNetworkCall("http://127.0.0.1:" + server.getAddress().getPort() + "/x", "GET", null, null, null, out.getPath(), 0);
        server.stop(0);
        assertEquals("chunked", new String(Files.readAllBytes(out.toPath())));
    }
}
