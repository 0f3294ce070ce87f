/*
 * Performs one blocking HTTP request, optionally streaming a local file as the request body and
 * writing the response body to another local file, and records the status code and an optional
 * error-code header in a DraretraHTTPResponse. Progress goes to native code through
 * native_callback with a stage number: 2 while uploading, 3 once the upload is done, and 4 while
 * downloading. A malformed URL gives status 256, a refused connection gives null, other I/O errors
 * give 401 or 404. An opened connection is disconnected in the finally block on every path.
 */
package com.draretra.internal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DraretraUtils {

    /**
     * 
     * @param urlString - URL on which to perform the operation
     * @param method - HTTP method
     * @param password - if non-null, will be added to header as X-Draretra-Password
     * @param filter_base - if non-null, will be added to header as X-Draretra-Filter-Base
     * @param inFile - a file which will be uploaded
     * @param outFile - an output file, which will be the response entity, if any
     * @param jniCallback - native context for progress callbacks, or 0 for none
     * @return the response, or null if the connection was refused
     * @throws Exception
     */
	public static DraretraHTTPResponse DoNetworkCall(String urlString, String method, String password, String filter_base, String inFile, String outFile, long jniCallback) throws Exception {
		DraretraHTTPResponse reply = new DraretraHTTPResponse();
		HttpURLConnection con = null;
		// Sets a JVM-wide system property, so keep-alive is turned off for every HttpURLConnection
		// in the process, not only this one.
		System.setProperty("http.keepAlive", "false");
		URL url;
		
		try {
			url = new URL(urlString);
		} catch (MalformedURLException m) {
			m.printStackTrace();
			// A malformed URL returns a reply with status 256 and no request is made.
			reply.setStatusCode(256);
			return reply;
		}
		
		try {
			// One 3000-byte buffer is shared by the upload and download loops.
			byte[] readbuff = new byte[3000];
			con = (HttpURLConnection) url.openConnection();
            if (password != null) {
                con.addRequestProperty("X-Draretra-Password", password);
            }
            if (filter_base != null) {
                con.addRequestProperty("X-Draretra-Filter-Base", filter_base);
            }
	        con.setRequestProperty("connection", "close");
			con.setRequestMethod(method);
			if (outFile != null) {
				con.setDoInput(true);
			}
			if (inFile != null) {
				File f = new File(inFile);
				f.createNewFile();
				con.setDoOutput(true);
				long filesize = f.length();
				// Fixed-length mode sends the file size as Content-Length and streams the body
				// without holding it all in memory; the long size is narrowed to int here.
				con.setFixedLengthStreamingMode((int)filesize);
		        BufferedInputStream fis = new BufferedInputStream(new FileInputStream(f));
		        BufferedOutputStream bos = new BufferedOutputStream(con.getOutputStream());
		        int readCount = 0;
		        long nextNotificationBytes = 0;
		        long bytesNotifiedSoFar = 0;
		        // a non-zero callback result cancels the transfer
		        if (jniCallback != 0) {
                    if (native_callback(jniCallback, 2, 0, filesize) != 0) {
                        fis.close();
                        return reply;
                    }
		        }
		        // A progress callback fires when the running total reaches nextNotificationBytes,
		        // which then advances by 8000 and is clamped to the file size. For a 20000-byte
		        // file read 3000 bytes at a time, callbacks report 0 before the loop, then 3000,
		        // 9000, 18000 and 20000, so the read that reaches the full size is reported.
		        while ((readCount = fis.read(readbuff)) >= 0) {
		        	bos.write(readbuff, 0, readCount);
                    bytesNotifiedSoFar += readCount;
                    if (bytesNotifiedSoFar >= nextNotificationBytes) {
                        if (jniCallback != 0) {
                            if (native_callback(jniCallback, 2, bytesNotifiedSoFar, filesize) != 0) {
                                fis.close();
                                return reply;
                            }
                        }
                        nextNotificationBytes += 8000;
                        if (nextNotificationBytes > filesize) {
                            nextNotificationBytes = filesize;
                        }
                    }
		        }
		        
		        bos.flush();
		        bos.close();
		        fis.close();
			}
            // Stage 3 is signalled after any upload and before waiting for the response, even when
            // no body was sent.
            if (jniCallback != 0) {
                if (native_callback(jniCallback, 3, 0, 0) != 0) {
                    return reply;
                }
            }
            
			int responseCode = con.getResponseCode();
			reply.setStatusCode(responseCode);
			// The error-code header is read only when present; a value that does not parse as an
			// int yields the default 0.
			if (con.getHeaderFields().containsKey("X-Draretra-Error-Code")) {
				reply.setErrorCode(con.getHeaderFieldInt("X-Draretra-Error-Code", 0));
			}
			
			if (outFile != null) {
				File fo = new File(outFile);
				// createNewFile does not truncate. On an empty Content-Length an existing file keeps
				// its old contents; an unknown (-1) length is read to the end of the stream.
				fo.createNewFile();
		        int readCount = 0;
                // getContentLength returns -1 when the length is unknown, so only an explicit zero
                // length skips reading the body.
                long filesize = con.getContentLength();
		        if (filesize != 0) {
			        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fo));
			        BufferedInputStream bis = null;
			        // Statuses 200 through 300 read the normal stream wrapped in
			        // DoneHandlerInputStream; anything else reads the error stream.
			        if (responseCode >= 200 && responseCode <= 300) {
			        	bis = new BufferedInputStream(new DoneHandlerInputStream(con.getInputStream()));
			        } else {
			        	bis = new BufferedInputStream(con.getErrorStream());
			        }
                    long bytesNotifiedSoFar = 0;
                    if (jniCallback != 0) {
                        if (native_callback(jniCallback, 4, 0, filesize) != 0) {
                            bis.close();
                            bos.close();
                            return reply;
                        }
                    }
                    // With an unknown length of -1, the clamp sets nextNotificationBytes to -1
                    // after the first callback, so every later read triggers a callback that
                    // reports -1 as the total.
                    long nextNotificationBytes = 0;
			        while ((readCount = bis.read(readbuff)) >= 0) {
			        	bos.write(readbuff, 0, readCount);
                        bytesNotifiedSoFar += readCount;
                        if (bytesNotifiedSoFar >= nextNotificationBytes) {
                            if (jniCallback != 0) {
                                if (native_callback(jniCallback, 4, bytesNotifiedSoFar, filesize) != 0) {
                                    bis.close();
                                    bos.close();
                                    return reply;
                                }
                            }
                            nextNotificationBytes += 8000;
                            if (nextNotificationBytes > filesize) {
                                nextNotificationBytes = filesize;
                            }
                        }
			        }
			        
			        bos.flush();
			        bos.close();
			        bis.close();
		        }
	        }
		}
		catch (ConnectException e) {
			// ConnectException must be caught before IOException because it is a subclass;
			// reversing the two catches would not compile. A refused connection returns null
			// rather than a reply.
			return null;
		} catch (IOException e) {
			// Any other I/O failure becomes status 401 when its message mentions an authentication
			// challenge, and 404 otherwise.
			if (e.getMessage() != null && e.getMessage().contains("authentication challenge")) {
				reply.setStatusCode(401);
				return reply;
			} else {
				reply.setStatusCode(404);
				return reply;
			}
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		
		return reply;
	}
    /**
     * Implemented natively; it receives the opaque handle given as jniCallback, the stage number,
     * the bytes transferred so far and the expected total.
     */
    static native int native_callback(long callback, int stage, long bytesSoFar, long totalBytes);
 
    /**
     * Latches end of stream: once the wrapped stream returns -1, or a null buffer is passed, every
     * later read returns -1 without touching the wrapped stream. BufferedInputStream reads through
     * read(byte[], int, int), so this override is the one it calls.
     */
    static final class DoneHandlerInputStream extends FilterInputStream {

        private boolean done;

        public DoneHandlerInputStream(final InputStream in) {
            super(in);
        }

        public int read(byte[] buffer, int offset, int count) throws IOException {
            if (done || buffer == null) {
                done = true;
                return -1;
            }

            final int numberRead = super.read(buffer, offset, count);
            if (numberRead == -1) {
                done = true;
                return -1;
            }

            return numberRead;
        }
    }
}
