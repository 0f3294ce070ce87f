/*
 * Starts one SyncServer process for the whole class, which binds a free port, stores copies in a
 * fresh temporary folder and requires the password "secret", then drives DraretraClient's sync,
 * cancel and quarantine calls against it. Each test writes a database into a JUnit temporary
 * folder, calls the client and compares bytes on both sides, reading the server's stored copy
 * straight from serverDir. The tests share the server and its folder, so each uses its own sid;
 * "shared" is reused only by a sync that is refused before anything is stored.
 */
package com.draretra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DraretraClient's jobs against the server stand-in, stubs/SyncServer.java, run as a process. */
@RunWith(RobolectricTestRunner.class)
public class DraretraClientTest {
    static Process server;
    static File serverDir;
    static String url;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        serverDir = Files.createTempDirectory("sync-server").toFile();
        // Port 0 lets SyncServer bind any free port. The source path is relative, so the tests
        // must run from the project root, and the child's stderr goes to the test output.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SyncServer.java", "0",
                serverDir.getPath(), "secret").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        url = line.substring(line.indexOf("http://"));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size makes equal sizes give equal bytes, which lets the quarantine test
        // rebuild its expected 4000 bytes by calling this again.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    byte[] serverCopy(String sid) throws Exception {
        // SyncServer keeps each sid's copy as a file named after the sid.
        return Files.readAllBytes(new File(serverDir, sid).toPath());
    }

    @Test
    public void syncSendsTheDatabaseAndBringsItToAnotherDevice() throws Exception {
        byte[] data = randomBytes(20000);
        File db = temp.newFile("a.db");
        Files.write(db.toPath(), data);
        List<String> reports = new ArrayList<>();
        DraretraClient.SyncDetails details = new DraretraClient.SyncDetails();
        DraretraClient.sync(context, db.getPath(), null, url, "shared", null, null, "secret", null, details,
                (stage, bytesSoFar, totalBytes) -> reports.add(stage + ":" + bytesSoFar + "/" + totalBytes));
        assertArrayEquals(data, serverCopy("shared"));
        assertTrue(details.syncId > 0);
        // Uploading the 20000 bytes reports 2:0 and 2:20000, waiting for the reply reports 3:0/0,
        // and downloading the echoed copy reports 4:20000; containsAll ignores the order and any
        // reports in between.
        assertTrue(reports.toString(), reports.containsAll(List.of("2:0/20000", "2:20000/20000", "3:0/0", "4:20000/20000")));

        File other = new File(temp.getRoot(), "b.db");
        // b.db does not exist yet. SyncServer keeps its stored copy when a request body is empty
        // and replies with that copy, so the second device should end with the first device's
        // bytes.
        DraretraClient.sync(context, other.getPath(), null, url, "shared", null, null, "secret");
        assertArrayEquals(data, Files.readAllBytes(other.toPath()));
    }

    @Test
    public void syncRefusesAWrongPasswordAndMissingArguments() throws Exception {
        String db = temp.newFile("a.db").getPath();
        RuntimeException refused = assertThrows(RuntimeException.class,
                () -> DraretraClient.sync(context, db, null, url, "shared", null, null, "wrong"));
        // SyncServer answers a wrong password with status 403 and error code header 1, and both
        // must appear in the client's message.
        assertTrue(refused.getMessage(), refused.getMessage().contains("403") && refused.getMessage().contains("error code 1"));
        NullPointerException missing = assertThrows(NullPointerException.class,
                () -> DraretraClient.sync(context, db, null, null, "shared", null, null, "secret"));
        assertEquals("A serverURL must be provided to DraretraClient.Sync", missing.getMessage());
    }

    @Test
    public void cancelFromTheListenerStopsTheSync() throws Exception {
        File db = temp.newFile("a.db");
        byte[] before = randomBytes(100);
        Files.write(db.toPath(), before);
        // Stores 100 bytes under "cancelled", so the test can show that a cancelled upload leaves
        // that copy in place.
        DraretraClient.sync(context, db.getPath(), null, url, "cancelled", null, null, "secret");
        byte[] data = randomBytes(100000);
        Files.write(db.toPath(), data);
        DraretraClient.SyncDetails details = new DraretraClient.SyncDetails();
        RuntimeException cancelled = assertThrows(RuntimeException.class, () -> DraretraClient.sync(context,
                db.getPath(), null, url, "cancelled", null, null, "secret", null, details, (stage, bytesSoFar, totalBytes) -> {
                    // Cancels once the upload has passed zero bytes, which needs details.syncId to
                    // be set before the first progress report.
                    if (stage == 2 && bytesSoFar > 0) {
                        DraretraClient.cancel(details.syncId);
                    }
                }));
        assertEquals("sync cancelled", cancelled.getMessage());
        // SyncServer stores a body only after reading all of it, so the cut-short upload leaves
        // the earlier 100 bytes, and the local file keeps its new data.
        assertArrayEquals(before, serverCopy("cancelled"));
        assertArrayEquals(data, Files.readAllBytes(db.toPath()));
    }

    @Test
    public void quarantinesAreTakenSyncedAndDeleted() throws Exception {
        File db = temp.newFile("a.db");
        byte[] first = randomBytes(3000);
        Files.write(db.toPath(), first);
        assertEquals(1, DraretraClient.quarantineSinceLastSync(context, db.getPath(), null));
        Files.write(db.toPath(), randomBytes(4000));
        // Each call returns the next number and copies the database as it stands to
        // <path>-quarantine-N, so copy 1 holds the 3000 bytes and copy 2 holds the 4000.
        assertEquals(2, DraretraClient.quarantineSinceLastSync(context, db.getPath(), null));
        File quarantine1 = new File(db.getPath() + "-quarantine-1");
        assertArrayEquals(first, Files.readAllBytes(quarantine1.toPath()));
        assertArrayEquals(randomBytes(4000), Files.readAllBytes(new File(db.getPath() + "-quarantine-2").toPath()));

        DraretraClient.syncQuarantine(context, db.getPath(), null, 1, url, "quarantined", null, null, "secret");
        assertArrayEquals(first, serverCopy("quarantined"));
        DraretraClient.deleteQuarantine(context, db.getPath(), null, 1);
        assertFalse(quarantine1.exists());
        // Once deleted, quarantine 1 can be neither synced nor deleted again.
        assertThrows(RuntimeException.class,
                () -> DraretraClient.syncQuarantine(context, db.getPath(), null, 1, url, "quarantined", null, null, "secret"));
        assertThrows(RuntimeException.class, () -> DraretraClient.deleteQuarantine(context, db.getPath(), null, 1));
    }

    @Test
    public void quarantineRefusesAMissingDatabase() {
        String missing = new File(temp.getRoot(), "missing.db").getPath();
        assertThrows(RuntimeException.class, () -> DraretraClient.quarantineSinceLastSync(context, missing, null));
        NullPointerException noPath = assertThrows(NullPointerException.class,
                () -> DraretraClient.deleteQuarantine(context, null, null, 1));
        assertEquals("A databasePath must be provided to DraretraClient.DeleteQuarantine", noPath.getMessage());
    }
}
