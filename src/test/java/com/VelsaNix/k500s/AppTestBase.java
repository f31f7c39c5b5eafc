package com.VelsaNix.k500s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import com.VelsaNix.k500s.stubs.Mixer;
import com.VelsaNix.k500s.stubs.Start;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as the host does, beside the mixer stand-in, and acts on it as a user would; views draw and lay out as on a device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
	protected Mixer mixer;
	protected ActivityController<MainActivity> controller;
	protected MainActivity app;

	@Before
	public void mixerInRange() {
		mixer = new Mixer();
	}

	/** Destroys the app, then gives its tick thread time to see IsRunning cleared and stop. */
	@After
	public void close() throws InterruptedException {
		if (controller != null) controller.pause().stop().destroy();
		Thread.sleep(150);
	}

	protected void open() {
		controller = Start.launch(true);
		app = controller.get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's real-time 50 ms ticks run until done holds; false if ms pass first. */
	protected static boolean waitFor(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			idle();
			if (done.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Connect, wait for the mixer on the scan page, pick it: the handshake runs. */
	protected void connect() {
		if (app == null) open();
		MainActivity.BtnConnect.performClick();
		idle();
		mixer.advertise();
		ListView list = (ListView) app.findViewById(R.id.dev_list);
		assertTrue("mixer listed", waitFor(() -> list.getCount() > 0, 3000));
		shadowOf(list).performItemClick(0);
		idle();
	}

	protected void click(int id) {
		app.findViewById(id).performClick();
		idle();
	}

	/** A tap at a fraction of the slider's track, as a finger would. */
	protected static void slide(SeekBar bar, double at) {
		float x = (float) (bar.getPaddingLeft() + at * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()));
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
		idle();
	}

	/** The command and payload of the last frame the mixer received, once its framing is checked: AA n cmd payload chk, n..chk summing to 0. */
	protected byte[] last() {
		byte[] f = mixer.frames.get(mixer.frames.size() - 1);
		int sum = 0;
		for (int i = 1; i < f.length; i++) sum += f[i];
		assertEquals(0xAA, f[0] & 0xff);
		assertEquals(f[1] + 3, f.length);
		assertEquals(0, sum & 0xff);
		return Arrays.copyOfRange(f, 2, f.length - 1);
	}
}
