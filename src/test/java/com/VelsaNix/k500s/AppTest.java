/*
 * Robolectric tests of what the user sees at launch and on the tab bar, plus two lifecycle rules.
 * An app without BLE support says so and finishes, and destroying one running app leaves another
 * app's tick thread alive. The base class's @After destroys whichever app the controller holds.
 */
package com.VelsaNix.k500s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import com.VelsaNix.k500s.stubs.Start;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Start and tabs. */
public class AppTest extends AppTestBase {

	@Test
	public void opensOnTheMainPageWithItsBarsAndBindsTheService() {
		open();
		assertTrue(app.mainFragment.isVisible());
		assertTrue(app.findViewById(R.id.top_layout).isShown());
		assertTrue(MainActivity.BtnConnect.isShown() && MainActivity.BtnInput.isShown() && MainActivity.BtnMute.isShown());
		// At launch only the first of the four tabs is checked.
		for (int t = 0; t < 4; t++) {
			assertTrue(MainActivity.BtnTab[t].isShown());
			assertEquals(t == 0, MainActivity.BtnTab[t].isChecked());
		}
		assertNotNull(app.mBluetoothLeService);
		assertFalse(app.isFinishing());
	}

	@Test
	public void withoutBleItSaysSoAndCloses() {
		controller = Start.launch(false);
		assertEquals(controller.get().getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
		assertTrue(controller.get().isFinishing());
	}

	/** Each app stops only its own tick thread: destroying one of two running apps, as a rotation does, leaves the other's ticking. */
	@Test
	public void destroyingOneAppLeavesTheOthersTickThreadRunning() throws InterruptedException {
		open();
		ActivityController<MainActivity> second = Start.launch(true);
		controller.pause().stop().destroy();
		controller = second;
		// The 200 ms sleep gives the destroyed app's thread time to stop. The count then looks for
		// threads with any stack frame in a class ending in $ThreadProcessRx and expects only the
		// second app's thread.
		Thread.sleep(200);
		long ticking = Thread.getAllStackTraces().values().stream()
				.filter(s -> Arrays.stream(s).anyMatch(e -> e.getClassName().endsWith("$ThreadProcessRx")))
				.count();
		assertEquals(1, ticking);
	}

	@Test
	public void eachTabShowsItsPageWithOneTabChecked() {
		open();
		Fragment[] pages = {app.mainFragment, app.eqFragment, app.fxFragment, app.outputFragment};
		// Starting from tab 0, the order 3, 1, 2, 0 makes every click a real change of page and
		// ends back on the main page.
		for (int t : new int[] {3, 1, 2, 0}) {
			MainActivity.BtnTab[t].performClick();
			idle();
			for (int p = 0; p < 4; p++) {
				assertEquals(p == t, pages[p].isVisible());
				assertEquals(p == t, MainActivity.BtnTab[p].isChecked());
			}
		}
	}
}
