package net.selnedor.avacs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import net.selnedor.avacs.screen.ChatView;
import net.selnedor.avacs.screen.MenuPanel;

/**
 * Plays the chat server for a test: LiveChat, started as the program starts, connects to a
 * ServerSocket on loopback at server_port; the test sends it lines and reads what it answers.
 */
public class ChatHarness implements AutoCloseable {
	public final ActivityController<LiveChat> controller;
	public final LiveChat chat;
	public final ChatView view;
	private final ServerSocket server;
	private final Socket client;
	private final BufferedReader in;
	private final PrintWriter out;

	public ChatHarness() throws Exception {
		int port = Integer.parseInt(RuntimeEnvironment.getApplication().getString(R.string.server_port));
		server = new ServerSocket();
		// Lets the fixed port be bound again right after the previous test closed it.
		server.setReuseAddress(true);
		// Bound before the activity is built, since LiveChat connects as soon as onCreate runs.
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		// accept gives up after 5 s with SocketTimeoutException rather than hanging the test.
		server.setSoTimeout(5000);
		controller = Robolectric.buildActivity(LiveChat.class).setup();
		chat = controller.get();
		// setContentView makes the ChatView the only child of the content frame.
		view = (ChatView) ((ViewGroup) chat.findViewById(android.R.id.content)).getChildAt(0);
		client = server.accept();
		client.setSoTimeout(5000);
		in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
		out = new PrintWriter(client.getOutputStream(), true);
	}

	/** The fields of one protocol line, joined by tabs. */
	public static String line(Object... fields) {
		StringBuilder line = new StringBuilder();
		for (Object field : fields) {
			// A tab only between fields. Each field goes in through its toString.
			line.append(line.length() > 0 ? "\t" : "").append(field);
		}
		return line.toString();
	}

	/** Shows a panel as the server does and draws until it is fully expanded. */
	public MenuPanel show(Object... fields) {
		// fields[1] must be an Integer, the itemId of the P line.
		int itemId = (Integer) fields[1];
		serve(line(fields), () -> view.findPanel(itemId) != null);
		// Four frames, 400 ms of looper time, for the panel to finish expanding.
		frames(4);
		return view.findPanel(itemId);
	}

	/** A 30 by 20 PNG of one colour. */
	public static byte[] png(int color) {
		Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Bytes in the form of the protocol's picture fields ("~137~80..."). */
	public static String encode(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			// & 0xFF writes bytes above 127 as 128 to 255 rather than negative numbers.
			text.append('~').append(b & 0xFF);
		}
		return text.toString();
	}

	/** Whether the frame holds a pixel of exactly that 0xRRGGBB colour. */
	public static boolean hasColor(Bitmap bitmap, int rgb) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		for (int pixel : pixels) {
			// Alpha is ignored.
			if ((pixel & 0xFFFFFF) == rgb) {
				return true;
			}
		}
		return false;
	}

	/** Sends the line and runs the main looper until the client has handled it. */
	public void serve(String line, BooleanSupplier handled) {
		out.println(line);
		until(handled);
	}

	public void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			// Runs what the reader thread posted, such as handleLine. The sleep gives the socket
			// threads time to work.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			sleep(10);
		}
		fail("timed out");
	}

	/** The next line the client sent, or null when none came within the timeout. */
	public String receive(int timeoutMs) throws Exception {
		// Set on every call, so each read gets its own timeout.
		client.setSoTimeout(timeoutMs);
		try {
			return in.readLine();
		} catch (SocketTimeoutException e) {
			return null;
		}
	}

	public String receive() throws Exception {
		return receive(5000);
	}

	/** Lets 100 ms of looper time pass and draws the view, as a frame on the device. */
	public Bitmap frame() {
		// Moves the looper clock on, so the 100 ms frame that onDraw posted comes due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	public Bitmap frames(int count) {
		Bitmap bitmap = null;
		for (int i = 0; i < count; i++) {
			bitmap = frame();
		}
		return bitmap;
	}

	public void key(int keyCode) {
		// Sent through the activity so it reaches the focused ChatView.
		chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	public void touch(int x, int y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void close() throws Exception {
		// The activity goes first, so LiveChat closes its socket before the harness side does.
		controller.pause().stop().destroy();
		client.close();
		server.close();
	}
}
