package quavero.sendfilesandapps;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.Socket;

/**
 * Answers one download request of WifiFileServer: streams the Uri on the socket with
 * UriFileServer's response (file: or content:, sized or chunked), then closes the socket.
 */
class FileSender extends Thread {

	Context context;
	Socket socket;
	Uri uri;

	FileSender(Context context, Socket socket, Uri uri) {
		this.context = context;
		this.socket = socket;
		this.uri = uri;
	}

	public void run() {
		try {
			UriFileServer uriFileServer = new UriFileServer(context, null, uri);
			// No progress notifications: id 17 and its dialog belong to the single-file service.
			uriFileServer.cancelled = true;
			uriFileServer.sendUri(socket);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
