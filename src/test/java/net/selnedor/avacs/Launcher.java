package net.selnedor.avacs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Runs LiveChat under Robolectric, the app's host here, against the chat server at server_port:
 * draws the view every 100 ms of looper time for -Dseconds and saves the last frame to -Dpng.
 * Left out of the test run; README.md says how to start it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h600dp")
public class Launcher {
	@Test
	public void run() throws Exception {
		ActivityController<LiveChat> controller = Robolectric.buildActivity(LiveChat.class).setup();
		View view = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		Bitmap frame = null;
		// 10 frames a second; 30 seconds unless -Dseconds is set.
		for (int i = 0; i < Integer.getInteger("seconds", 30) * 10; i++) {
			// Real time for the socket threads, then 100 ms of looper time so the posted frame and
			// lines run.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(frame));
		}
		try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "target/livechat.png"))) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		controller.pause().stop().destroy();
	}
}
