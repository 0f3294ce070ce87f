/*
 * Stand-in for the maker's native libraries libdraretra_client_api.so and
 * libdraretra_sqlite_functions.so: empty, so that DraretraClient's System.loadLibrary succeeds.
 */
