/*
 * Runs DraretraClient.sync once as a JUnit test under Robolectric, which supplies the application
 * context, then prints the size of the local database file.
 */
package com.draretra;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's example: syncs -Ddb with -Dserver under -Dsid, printing each progress report. */
@RunWith(RobolectricTestRunner.class)
public class SyncExample {
    @Test
    public void sync() {
        // -Ddb has no default, so when it is unset db is null and new File(db) below throws
        // NullPointerException.
        String db = System.getProperty("db");
        DraretraClient.SyncDetails details = new DraretraClient.SyncDetails();
        // Server and sid fall back to defaults but the password does not, so it is passed as null
        // when unset; the lambda reads details.syncId at each report, showing whatever sync has
        // set by then.
        DraretraClient.sync(RuntimeEnvironment.getApplication(), db, null, System.getProperty("server", "http://127.0.0.1:8080"),
                System.getProperty("sid", "example"), null, null, System.getProperty("password"), null, details,
                (stage, bytesSoFar, totalBytes) -> System.out.println("sync " + details.syncId + " stage " + stage + ": " + bytesSoFar + " of " + totalBytes + " bytes"));
        System.out.println(db + ": " + new File(db).length() + " bytes");
    }
}
