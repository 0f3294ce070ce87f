/*
 * Wraps native routines that sync a local database file with a server and manage quarantines,
 * checking required arguments in Java before each native call. The public sync overloads all
 * funnel into the eleven-argument form, which alone calls native_sync3. Every operation except
 * cancel and deleteQuarantine passes the app's cache directory, taken from the Context, as
 * cachePath. The native libraries load once when the class initializes, so no method can reach
 * native code before they are present.
 */
package com.draretra;

import android.content.Context;

public class DraretraClient {
    static {
        System.loadLibrary("draretra_sqlite_functions");
        System.loadLibrary("draretra_client_api");
        System.loadLibrary("draretra_jni");
    }
	/**
	 * Shortest form: delegates with no progress listener.
	 */
	public static void sync(Context context, String db_path, String encr_key, String serverURL, String sid, String authtype, String username, String password) {
		sync(context, db_path, encr_key, serverURL, sid, authtype, username, password, null);
	}
	/**
	 * Passes null for js_options and details, so neither carries anything to native code.
	 */
	public static void sync(Context context, String db_path, String encr_key, String serverURL, String sid, String authtype, String username, String password, SyncProgressListener listener) {
        sync(context, db_path, encr_key, serverURL, sid, authtype, username, password, null, null, listener);
	}
	/**
	 * Only context, db_path, serverURL and sid are required; encr_key, authtype, username,
	 * password, js_options, details and listener may be null and go through unchanged. Each check
	 * throws NullPointerException before any native work starts.
	 */
	public static void sync(Context context, String db_path, String encr_key, String serverURL, String sid, String authtype, String username, String password, String js_options, SyncDetails details, SyncProgressListener listener) {
		if (context == null) {
			throw new NullPointerException("A context must be provided to DraretraClient.Sync");
		}
		if (db_path == null) {
			throw new NullPointerException("A databasePath must be provided to DraretraClient.Sync");
		}
		if (serverURL == null) {
			throw new NullPointerException("A serverURL must be provided to DraretraClient.Sync");
		}
		if (sid == null) {
			throw new NullPointerException("A dbFile must be provided to DraretraClient.Sync");
		}
        // The context is used only to derive the absolute cache directory path handed over as
        // cachePath.
        native_sync3(db_path, encr_key, serverURL, sid, authtype, username, password, context.getCacheDir().getAbsolutePath(), js_options, details, listener);
	}	
	/**
	 * Returns the long from the native routine as is; unlike syncQuarantine, it needs no server or
	 * credential arguments.
	 */
	public static long quarantineSinceLastSync(Context context, String db_path, String encr_key) {
		if (context == null) {
			throw new NullPointerException("A context must be provided to DraretraClient.QuarantineSinceLastSync");
		}
		if (db_path == null) {
			throw new NullPointerException("A databasePath must be provided to DraretraClient.QuarantineSinceLastSync");
		}
		return native_quarantine_since_last_sync(db_path, encr_key, context.getCacheDir().getAbsolutePath());
	}
	/**
	 * Same required arguments as sync, plus a quarantine id qid that is passed through without any
	 * Java-side check.
	 */
	public static void syncQuarantine(Context context, String db_path, String encr_key, long qid, String serverURL, String sid, String authtype, String username, String password) {
		if (context == null) {
			throw new NullPointerException("A context must be provided to DraretraClient.SyncQuarantine");
		}
		if (db_path == null) {
			throw new NullPointerException("A databasePath must be provided to DraretraClient.SyncQuarantine");
		}
		if (serverURL == null) {
			throw new NullPointerException("A serverURL must be provided to DraretraClient.SyncQuarantine");
		}
		if (sid == null) {
			throw new NullPointerException("A dbFile must be provided to DraretraClient.SyncQuarantine");
		}
        native_sync_quarantine(db_path, encr_key, qid, serverURL, sid, authtype, username, password, context.getCacheDir().getAbsolutePath());
	}	
	/**
	 * Needs no server or cache path: only the database path, key and qid reach native code.
	 */
	public static void deleteQuarantine(Context context, String db_path, String encr_key, long qid) {
		if (context == null) {
			throw new NullPointerException("A context must be provided to DraretraClient.DeleteQuarantine");
		}
		if (db_path == null) {
			throw new NullPointerException("A databasePath must be provided to DraretraClient.DeleteQuarantine");
		}
		native_delete_quarantine(db_path, encr_key, qid);
	}
    /**
     * Forwards the token unchanged; its value is not checked on the Java side.
     */
    public static void cancel(int cancelToken) {
        native_cancel(cancelToken);
    }

    static native void native_sync(String db_path, String encr_key, String serverURL, String sid, String authtype, String username, String password, String cachePath);
    static native void native_sync2(String db_path, String encr_key, String serverURL, String sid, String authtype, String username, String password, String cachePath, SyncProgressListener listener);
    static native void native_sync3(String db_path, String encr_key, String serverURL, String sid, String authtype, String username, String password, String cachePath, String jsOptions, SyncDetails details, SyncProgressListener listener);
    static native long native_quarantine_since_last_sync(String db_path, String encr_key, String cachePath);
    static native void native_sync_quarantine(String db_path, String encr_key, long quarantineID, String serverURL, String sid, String authtype, String username, String password, String cachePath);
    static native void native_delete_quarantine(String db_path, String encr_key, long quarantineID);
    static native void native_cancel(int cancelToken);

    /**
     * Mutable holder passed to native_sync3 alongside the listener; it has a single public int
     * field.
     */
    public static class SyncDetails {
        public int syncId;
    }
}
