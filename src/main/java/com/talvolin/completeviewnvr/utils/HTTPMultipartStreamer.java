/*
 * Streams a multipart HTTP response over a raw socket and passes each part to the callback
 * handler. connect() starts a worker thread that sends an HTTP/1.0 GET and parses the status line
 * and main headers. The thread then loops, reading each part's header block and exactly
 * Content-Length body bytes. A non-2xx status or any exception posts a delayed message to
 * m_restartHandler. That message leads to restart(), which closes the socket on an AsyncTask and
 * reconnects afterwards. m_running, m_restart, m_socket and m_connDelay are shared by the worker
 * thread, the handler and the shutdown task.
 */
package com.talvolin.completeviewnvr.utils;

import android.os.AsyncTask;
import android.os.Message;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;

import org.apache.http.StatusLine;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.util.CharArrayBuffer;

public class HTTPMultipartStreamer {

	public interface HTTPMultipartStreamerHandler {
		public void receivedMainResponseHeaders(HashMap<String, String> headers, HTTPMultipartStreamer stream);
		public void receivedMultipartHeaders(HashMap<String, String> headers, HTTPMultipartStreamer stream);
		public void receivedMultipartData(byte[] data, HTTPMultipartStreamer stream);
		public void encounteredError(String message, HTTPMultipartStreamer stream);
        public void reachedEndOfStream(HTTPMultipartStreamer stream);
	}
	
	/**
	 * Receives the delayed restart messages posted after a failure; the nested Handler forwards
	 * each one to doWorkFromHandler.
	 */
	final Handler m_restartHandler = new Handler(this);
	
	private final String m_request;
	private final CVServer m_server;
    private final HTTPMultipartStreamerHandler m_handler;
	private String m_authString;
	private String m_requestCookie;
	private Socket m_socket;
	private boolean m_running = false;
	private boolean m_restart = false;
	private int m_contentLength;
	private final BasicLineParser m_parser;
	/**
	 * Wait in milliseconds before a scheduled restart: it starts at 12000, is reset to 12000 after
	 * a 2xx status, and doubles on each restart up to 300000.
	 */
	private int m_connDelay;
    /**
     * Read once at the start of each connection, so setNoDataTimeout only affects the next
     * connect.
     */
    private boolean m_noDataTimeout;
	
	public HTTPMultipartStreamer(CVServer server, String request, HTTPMultipartStreamerHandler handler) {
		m_server = server;
		m_request = request;
		m_handler = handler;
        m_noDataTimeout = false;
		m_parser = new BasicLineParser();
		m_connDelay = 12000;
	}
	
	/**
	 * Resets the run flags and the part length, then does all network work on a new thread; the
	 * auth string, cookie and timeout flag must be set before this call to be sent.
	 */
	public void connect() {
		m_running = true;
		m_restart = false;
		m_contentLength = 0;
		new SocketWorker().start();
	}
	
	private class SocketWorker extends Thread {
		@Override
		public void run() {
			try {
				InetAddress ia = InetAddress.getByName(m_server.getHostAddress());
				m_socket = m_server.getSocket();
                if (!m_noDataTimeout) {
                    // A read that waits more than 6000 ms throws SocketTimeoutException, which
                    // takes the restart path in the catch below.
                    m_socket.setSoTimeout(6000);
                }
                SocketAddress sa = new InetSocketAddress(ia, Integer.parseInt(m_server.getHostPort()));
                m_socket.connect(sa, 6000);
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(m_socket.getOutputStream(), "UTF-8"));
				bw.write("GET " + m_request + " HTTP/1.0\r\n");
				bw.write("Host: " + m_server.getHostAddress() + ":" + m_server.getHostPort() + "\r\n");
				if (m_authString != null) {
					bw.write("Authorization: " + m_authString + "\r\n");
				}
				bw.write("Client: Android\r\n");
				bw.write("User-Agent: " + TouchViewMobile.getUserAgentHeaderValue() + "\r\n");
				if (m_requestCookie != null) {
					bw.write("Cookie: " + m_requestCookie + "\r\n");
				}
				bw.write("\r\n");
				bw.flush();
				DataInputStream dis = new DataInputStream(m_socket.getInputStream());
				StringBuilder sb = new StringBuilder();
				// Reads one byte at a time so nothing past the blank line is consumed; each byte
				// is taken as one char, and the whole buffer is searched again after every byte.
				while (m_running) {
					int b = dis.read();
					if (b < 0) {
						break;
					} else {
						sb.append((char)b);
						if (sb.toString().contains("\r\n\r\n")) {
							break;
						}
					}
				}
				String[] headerList = sb.toString().split("\r\n");
				HashMap<String, String> headers = new HashMap<String, String>();
				String[] header;
				int status;
				ParserCursor cursor;
				CharArrayBuffer buffer;
				for (int i = 0; i < headerList.length; i++) {
					if (i == 0) {
						cursor = new ParserCursor(0, headerList[i].length());
						buffer = new CharArrayBuffer(headerList[i].length());
						buffer.append(headerList[i]);
						// An empty or malformed status line makes the parser throw, which the
						// catch below turns into a restart.
						StatusLine line = m_parser.parseStatusLine(buffer, cursor);
						status = line.getStatusCode();
						// Any status outside 200–299, e.g. 401, schedules a restart after the
						// current delay and reports the reason phrase without reading further.
						if (status < 200 || status >= 300) {
							m_restartHandler.sendEmptyMessageDelayed(0, m_connDelay);
							m_handler.encounteredError(line.getReasonPhrase(), HTTPMultipartStreamer.this);
							return;
						} else {
							m_connDelay = 12000; // Reset if connection is successful
						}
					} else {
						// Only lines that split into exactly one name and one value are kept; a
						// value containing ": " is dropped, and a repeated name keeps its last
						// value.
						header = headerList[i].split(": ");
						if (header.length == 2) {
							headers.put(header[0], header[1]);
						}
					}
				}
				m_handler.receivedMainResponseHeaders(headers, HTTPMultipartStreamer.this);
				// Each pass reads one part: its header block, where lines without ": " such as a
				// boundary are skipped, then its body.
				while (m_running) {
					sb.delete(0, sb.length());
					while (m_running) {
						int b = dis.read();
						if (b < 0) {
							// The server closed the stream. While running, that fails like any
							// other read, so the reconnect path below takes it.
							if (m_running) {
								throw new EOFException();
							}
							break;
						} else {
							sb.append((char)b);
							if (sb.toString().contains("\r\n\r\n")) {
								break;
							}
						}
					}
					headerList = sb.toString().split("\r\n");
					headers.clear();
					for (int i = 0; i < headerList.length; i++) {
						header = headerList[i].split(": ");
						if (header.length == 2) {
							headers.put(header[0], header[1]);
						}
					}
					m_handler.receivedMultipartHeaders(headers, HTTPMultipartStreamer.this);
                    // End-of-Stream: yes is only reported; the loop keeps reading after it.
                    if (headers.containsKey("End-of-Stream") && headers.get("End-of-Stream").equals("yes")) {
                        m_handler.reachedEndOfStream(HTTPMultipartStreamer.this);
                    }
                    // A part without Content-Length counts as empty, so readContent returns at
                    // once and no data callback fires; a non-numeric value throws into the restart
                    // path.
                    m_contentLength = 0;
					if (headers.containsKey("Content-Length")) {
						m_contentLength = Integer.parseInt(headers.get("Content-Length"));
					}
					byte[] data = readContent(dis, m_contentLength);
					if (data.length > 0) {
						m_handler.receivedMultipartData(data, HTTPMultipartStreamer.this);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				m_restartHandler.sendEmptyMessageDelayed(0, m_connDelay);
				m_handler.encounteredError(e.getMessage(), HTTPMultipartStreamer.this);
			}
		}
	}
	
	/**
	 * Reads exactly length bytes in chunks of at most 8192, e.g. 20000 bytes as 8192, 8192 and
	 * 3616 when each read fills its request; a stream that ends early throws EOFException instead
	 * of returning partial data.
	 */
	private static byte[] readContent(DataInputStream dis, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid Content-Length: " + length);
		}
		byte[] chunk = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
		int remaining = length;
		while (remaining > 0) {
			int n = dis.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Restarts only while still running, so a disconnect() made before the delay expires cancels
	 * the pending restart.
	 */
	public void doWorkFromHandler(Message msg) {
		if (m_running) {
			restart();
		}
	}

	/**
	 * The doubling happens after the shutdown is queued, so it sets the delay for the next
	 * failure: 12000 becomes 24000, 48000, 96000, 192000, then 384000 is capped to 300000.
	 */
	public void restart() {
		disconnect(true);
		m_connDelay *= 2;
		if (m_connDelay >= 300000) {
			m_connDelay = 300000; // Maximum delay of 5 mins
		}
	}
	
	public void disconnect() {
		disconnect(false);
	}
	
	/**
	 * Clears m_running first so the worker's loops stop at their next check; m_restart tells the
	 * shutdown task whether to reconnect.
	 */
	private void disconnect(boolean restart) {
		m_restart = restart;
		m_running = false;
		new ShutdownSocketWorkerTask().execute();
	}
	
	/**
	 * Closes the socket off the calling thread; onPostExecute then runs on the main thread and
	 * reconnects only when a restart was requested.
	 */
	private class ShutdownSocketWorkerTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			if (m_socket != null) {
				try {
                    // Secure sockets are closed directly, without shutting down input first
                    if (!m_server.getSecure()) {
                        m_socket.shutdownInput();
                    }
					m_socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (m_restart) {
				connect();
			}
		}
	}
	
	public void setBasicAuthString(String authString) {
		m_authString = authString;
	}

    public void setNoDataTimeout(boolean noDataTimeout) {
        m_noDataTimeout = noDataTimeout;
    }
	
	public void setRequestCookie(String requestCookie) {
		m_requestCookie = requestCookie;
	}
	
	private static class Handler extends WeakHandler<HTTPMultipartStreamer> {
        public Handler(HTTPMultipartStreamer streamer) {
            super(streamer);
        }
        @Override
        public void handleMessage(HTTPMultipartStreamer streamer, Message msg) {
            streamer.doWorkFromHandler(msg);
        }
    }
}
