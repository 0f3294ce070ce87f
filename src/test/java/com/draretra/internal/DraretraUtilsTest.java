package com.draretra.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DraretraUtilsTest {
    @Test
    public void doNetworkCallAnswersBadURLsAndRefusedConnections() throws Exception {
        assertEquals(256, DraretraUtils.DoNetworkCall("no url", "POST", null, null, null, null, 0).getStatusCode());
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        assertNull(DraretraUtils.DoNetworkCall("http://127.0.0.1:" + port + "/x", "POST", null, null, null, null, 0));
    }
}
