/*
 * Starts the chat client: onCreate shows a ChatView and, on the single sender thread, opens a
 * UTF-8 socket to server_host and server_port, then starts a reader thread. The reader hands each
 * received line to the main thread, where handleLine splits it on tabs and sends "P" and "C" lines
 * to the view and "O" lines to ObjectCache. Outgoing lines go through send on the same sender
 * thread. That thread runs its tasks in order and the connect is its first, so lines sent before
 * the socket is up still go out once it is.
 */
package net.selnedor.avacs;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.selnedor.avacs.cache.ObjectCache;
import net.selnedor.avacs.cache.TextUtil;
import net.selnedor.avacs.screen.ChatView;

/**
 * The start: shows the ChatView and joins it to the chat server, one tab-separated message a line.
 */
public class LiveChat extends Activity {
	/**
	 * Set in onCreate; until then getAppContext returns null and isGpsEnabled throws on the null
	 * context.
	 */
	private static Context appContext;

	private ChatView view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	// connects, then writes the lines in order, off the main thread
	private final ExecutorService sender = Executors.newSingleThreadExecutor();
	private Socket socket;
	private PrintWriter out;

	public static Context getAppContext() {
		return appContext;
	}

	public static boolean isGpsEnabled() {
		LocationManager manager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static void logEvent(String key, String text, int kind, Object data) {
		Log.i("LiveChat", key + " " + text + " " + kind + (data == null ? "" : " " + data));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();
		ObjectCache.open(this);
		view = new ChatView(this);
		setContentView(view);
		view.requestFocus();
		final String host = getString(R.string.server_host);
		final int port = Integer.parseInt(getString(R.string.server_port));
		sender.execute(() -> {
			try {
				socket = new Socket(host, port);
				// Autoflush is on, so each println in send reaches the socket at once instead of
				// waiting in the buffer.
				out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
				// The reader starts only after out is set, so a line it receives can already be
				// answered through send.
				new Thread(this::readLines).start();
			} catch (Exception e) {
				logEvent("connect", e.toString(), 0, null);
			}
		});
	}

	private void readLines() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				final String message = line;
				// handleLine runs on the main thread, the only one that may change the view.
				handler.post(() -> handleLine(message));
			}
		} catch (Exception e) {
			logEvent("read", e.toString(), 0, null);
		}
	}

	private void handleLine(String line) {
		// An empty line splits into one empty field and falls to default; "C" and "O" lines need a
		// second field.
		String[] f = TextUtil.split(line, '\t');
		switch (f[0]) {
		case "P":
			view.showPanel(f);
			break;
		case "C":
			view.collapsePanel(Integer.parseInt(f[1]));
			break;
		case "O":
			ObjectCache.storeEntries(f[1]);
			break;
		default:
			break;
		}
	}

	/**
	 * Sends one line to the server; lines are dropped while there is no connection.
	 */
	public void send(final String line) {
		sender.execute(() -> {
			if (out != null) {
				out.println(line);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// shutdownNow drops sends still queued, so they never reach the server.
		sender.shutdownNow();
		try {
			// Closing the socket makes the reader's blocked readLine throw, which ends that
			// thread; the empty catch also takes a socket that is still null because the connect
			// failed or has not run.
			socket.close();
		} catch (Exception e) {
		}
		ObjectCache.close();
		super.onDestroy();
	}
}
