/*
 * Accept loop for a small HTTP server on a background thread, serving a fixed list of URIs to a
 * browser. A request for "/" gets an HTML page listing every pending URI as a link "file<i>". A
 * request for "/file<i>" hands the socket to a FileSender thread, unless maxConnections senders
 * are already alive, in which case a busy page is sent. The running flag is checked between
 * connections. Once the loop ends with running false, the thread closes the server socket, waits
 * for all senders to finish, and stops the service. With null uris, the constructor sets running
 * to false, so the loop never runs.
 */
package quavero.sendfilesandapps;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

class WifiFileServer extends Thread {

	ServerSocket serverSocket;
	Context context;
	/**
	 * The same prefix builds the link hrefs and is searched for when parsing requests, so the two
	 * must stay in step.
	 */
	final String filePrefix = "file";
	/**
	 * Guarded by synchronizing on the list itself. refresh prunes senders that have finished.
	 */
	final ArrayList<FileSender> clients = new ArrayList<FileSender>();
	final int maxConnections = 3;
	ArrayList<Uri> uris = null;
	/**
	 * A copy of uris. The listing's link numbers and request parsing both index this list, so
	 * position i must mean the same URI in both.
	 */
	LinkedList<Uri> pendingUris = null;
	/**
	 * Volatile because another thread can clear it while this one loops. It is checked only when
	 * accept returns.
	 */
	volatile boolean running = true;

	WifiFileServer(Context context, ServerSocket serverSocket, ArrayList<Uri> uris) {
		this.context = context;
		this.serverSocket = serverSocket;
		this.uris = uris;
		if (uris == null) {
			running = false;
			context.stopService(new Intent(context, WiFi_Send_files_to_browser_html_Service.class));
		} else {
			pendingUris = new LinkedList<Uri>(uris);
		}
	}

	private void sendListing(Socket socket) {

		Resources resources = context.getResources();
		StringBuilder bob = new StringBuilder();
		bob.append("<html><head>").append("<meta name=\"viewport\" content=\"width=device-width\">").append("<title>")
				.append(context.getResources().getString(R.string.app_name)).append("</title>").append("</head>").append("<body>")
				.append("<h>").append("<strong>").append(Build.MODEL).append(" ")
				.append(resources.getString(R.string.want_to_send_to_you)).append("</strong>").append("</h>").append("<p>")
				.append("<hr />");
		bob.append("<ul>").append(buildFileList()).append("</ul>");
		bob.append("</p>").append("</body>").append("</html>");

		String responseHeader = "HTTP/1.1 200 ok\r\n";
		String connectionHeader = "Connection: close\r\n";
		String contentTypeHeader = "Content-Type: text/html; charset=UTF-16\r\n";
		OutputStream output = null;
		try {

			// Java's "UTF-16" encoding writes a byte-order mark and then two bytes per character,
			// so 100 characters give a Content-Length of 202.
			byte[] contents = bob.toString().getBytes("UTF-16");
			output = socket.getOutputStream();
			output.write(responseHeader.getBytes());
			output.write(connectionHeader.getBytes());
			output.write(contentTypeHeader.getBytes());
			output.write(new String("Content-Length: " + Integer.toString(contents.length) + "\r\n").getBytes());
			output.write("\r\n".getBytes());
			output.flush();

			// write the response body
			output.write(contents);
			output.flush();
			try {
				// Keeps the connection open for three seconds before closing. This runs on the
				// accept thread, so no new connection is accepted during that time.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt flag so the run loop's isInterrupted check ends the
				// server.
				Thread.currentThread().interrupt();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}
	private String buildFileList() {
		StringBuilder bob = new StringBuilder();
		Resources resources = context.getResources();
		// The index i becomes the link number even when a URI is null and skipped, so each link
		// keeps its position in pendingUris.
		for (int i = 0; i < pendingUris.size(); i++) {
			String fileName = filePrefix + " " + Integer.toString(i);
			Uri uri = this.pendingUris.get(i);
			if (uri != null) {
				String size;
				String scheme = uri.getScheme();
				if (scheme != null && scheme.equals("file")) {
					String path = uri.getPath();
					final File file = new File(path);
					fileName = file.getName();
					if (file.exists() && file.isFile()) {
						long sizeInBytes = file.length();
						// Thresholds are 1024*1024*1000 bytes for GB and 1048576 for MB. Example:
						// 1572864 bytes shows as "1.5" MB. A missing file or a directory gets no
						// size line.
						if (sizeInBytes >= 1024 * 1024 * 1000) {

							size = new DecimalFormat("#.##").format(sizeInBytes / (float) (1024 * 1024 * 1000)) + " "
									+ resources.getString(R.string.gb);
						} else if (sizeInBytes >= 1024 * 1024) {
							size = new DecimalFormat("#.##").format(sizeInBytes / (double) (1024 * 1024)) + " "
									+ resources.getString(R.string.mb);
						} else if (sizeInBytes >= 1024) {
							size = Long.toString(sizeInBytes / 1024) + " " + resources.getString(R.string.kb);
						} else {
							size = Long.toString(sizeInBytes) + " " + resources.getString(R.string.b_yte);
						}
					} else {
						size = null;
					}
				} else {
					// Any non-file scheme is asked for its OpenableColumns. moveToNext moves onto
					// the first row.
					Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
					if (cursor != null && cursor.moveToNext()) {

						try {
							fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
						} catch (Exception e) {
							e.printStackTrace();
						}
						// A null DISPLAY_NAME falls back to "file <i>". If reading the column
						// throws, the earlier default is kept.
						if (fileName == null) {
							fileName = filePrefix + " " + Integer.toString(i);
						}

						try {
							String sizeString = cursor.getString(cursor.getColumnIndex(OpenableColumns.SIZE));
							// SIZE is read as a string and parsed. A missing or non-numeric value
							// throws, and the size line is then left out.
							Long sizeInBytes = Long.parseLong(sizeString);
							if (sizeInBytes >= 1024 * 1024 * 1000) {
								// Integer division here, so 2500000 bytes shows as "2MB".
								size = Long.toString(sizeInBytes / (1024 * 1024 * 1000)) + "GB";
							} else if (sizeInBytes >= 1024 * 1024) {
								size = Long.toString(sizeInBytes / (1024 * 1024)) + "MB";
							} else if (sizeInBytes >= 1024) {
								size = Long.toString(sizeInBytes / 1024) + "Kb";
							} else {
								size = Long.toString(sizeInBytes) + " byte";
							}
						} catch (Exception e) {
							e.printStackTrace();
							size = null;
						}
					} else {
						size = null;
					}
					if (cursor != null) {
						cursor.close();
					}

				}
				// The href is "file" plus the index, with no space, which is the form run parses.
				// The name is HTML-escaped.
				bob.append("<li>").append("<a href=\"").append(filePrefix).append(Integer.toString(i)).append("\">")
						.append(TextUtils.htmlEncode(String.valueOf(fileName))).append("</a>");
				if (size != null) {
					bob.append("<br />").append(" ").append(context.getResources().getString(R.string.size))
							.append(": ").append(size);
				}
				bob.append("</li>");
			}

		}

		return bob.toString();
	}

	/**
	 * Same response framing and three-second hold as sendListing.
	 */
	private void sendBusyPage(Socket socket) {
		StringBuilder bob = new StringBuilder();
		bob.append("<html><head>").append("<meta name=\"viewport\" content=\"width=device-width\">").append("<title>")
				.append(context.getResources().getString(R.string.app_name)).append("</title>").append("</head>").append("<body>")
				.append("<h>").append("<strong>").append(Build.MODEL).append(" ")
				.append(context.getResources().getString(R.string.server_busy)).append("</strong>").append("</h>").append("</body>")
				.append("</html>");

		String responseHeader = "HTTP/1.1 200 ok\r\n";
		String connectionHeader = "Connection: close\r\n";
		String contentTypeHeader = "Content-Type: text/html; charset=UTF-16\r\n";
		OutputStream output = null;
		try {

			byte[] contents = bob.toString().getBytes("UTF-16");
			output = socket.getOutputStream();
			output.write(responseHeader.getBytes());
			output.write(connectionHeader.getBytes());
			output.write(contentTypeHeader.getBytes());
			output.write(new String("Content-Length: " + Integer.toString(contents.length) + "\r\n").getBytes());
			output.write("\r\n".getBytes());
			output.flush();

			// write the response body
			output.write(contents);
			output.flush();
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	public synchronized int refresh() {
		synchronized (clients) {
			// Finished senders are collected first and removed afterwards, so clients is not
			// changed while it is being iterated.
			ArrayList<FileSender> toDelete = new ArrayList<FileSender>();
			for (FileSender each : clients) {
				if (!each.isAlive()) {
					toDelete.add(each);
				}
			}
			for (FileSender each : toDelete) {
				clients.remove(each);
			}
			toDelete.clear();
			return clients.size();
		}
	}

	public void run() {
		// accept blocks, so a stop request takes effect only after the next connection arrives or
		// the server socket is closed.
		while (!Thread.currentThread().isInterrupted() && running) {
			Socket socket = null;
			try {
				socket = serverSocket.accept();
				socket.setKeepAlive(true);
				BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				String request = null;
				// Reads up to ten lines, stopping at the first that contains "get" in any case. A
				// null line means the client closed the stream. If no line matches, the last line
				// read is parsed anyway.
				for (int i = 0; i < 10; i++) {
					request = bufferedreader.readLine();
					if (request != null && request.toLowerCase(Locale.ENGLISH).contains("get")) {
						break;
					}
				}
				if (request == null) {
					socket.close();
					bufferedreader.close();
					continue;
				}

				String requestLowerCase = request.trim().toLowerCase(Locale.ENGLISH);
				boolean fileRequest = false;
				// Takes the text between "get" and "http". Example: "GET /file2 HTTP/1.1" gives
				// filePart "/file2", and "GET / HTTP/1.1" gives "/".
				if (requestLowerCase.contains("get") && requestLowerCase.contains("http")) {
					int rangeLastIndex = requestLowerCase.indexOf("http");
					String requestRange = requestLowerCase.substring(0, rangeLastIndex);
					int getIndex = requestRange.indexOf("get");
					String filePart = requestRange.substring(getIndex + "get".length()).trim();
					String fileName = null;
					// A one-character path such as "/" is the index request.
					if (filePart.length() == 1) {
						// User is requesting index page
						sendListing(socket);

						// No close here: sendListing closes the socket's output stream, which also
						// closes the socket.
						continue;
					} else if (filePart.contains(filePrefix)) {
						fileName = filePart.trim();
					}

					int index = -1;
					boolean fileValid = false;
					try {
						if (fileName != null && fileName.contains(filePrefix)) {
							// "/file2/" leaves "2/", the slash is stripped, and index becomes 2. A
							// non-number or an out-of-range index leaves fileValid false, and the
							// socket is closed below.
							String correctedFilename = fileName.substring(fileName.indexOf(filePrefix)
									+ filePrefix.length());
							// remove the trailing slash if present
							if (correctedFilename.endsWith("/")) {
								correctedFilename = correctedFilename.substring(0,
										correctedFilename.length() - 1);
							}
							index = Integer.parseInt(correctedFilename.trim());

							if (index >= 0 && index < pendingUris.size()) {
								fileValid = true;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (fileValid && index != -1) {

						// refresh first drops finished senders, so only live transfers count
						// against the limit of three.
						if (refresh() < maxConnections) {
							FileSender client = new FileSender(context, socket, this.pendingUris.get(index));
							// running is checked again while holding the clients lock, the same
							// lock refresh takes, before the sender is started and recorded.
							synchronized (clients) {
								if (running && !Thread.currentThread().isInterrupted()) {
									client.start();
									clients.add(client);
								} else {
									try {
										socket.close();
										bufferedreader.close();
									} catch (Exception e) {
										e.printStackTrace();
									}

								}
							}

						} else {
							if (running) {
								sendBusyPage(socket);
							} else {
								try {
									socket.close();
									bufferedreader.close();
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						}
						// From here the socket belongs to a sender or has already been answered or
						// closed, so the close below is skipped.
						fileRequest = true;
					}
				}
				// Requests that were neither the index nor a valid file are closed without any
				// response.
				if (!fileRequest) {

					socket.close();
					bufferedreader.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
				// a request that fails while it is read leaves its socket here: close it
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		try {
			// Closing the server socket refuses any further connections.
			serverSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only a stop through running waits and stops the service. If the loop ends by interrupt
		// while running is still true, it does neither.
		if (!running) {
			while (true) {
				// Polls once a second until no FileSender is alive.
				if (refresh() == 0) {
					break;
				} else {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			try {
				context.stopService(new Intent(context, WiFi_Send_files_to_browser_html_Service.class));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
