/*
 * Robolectric tests of the Bluetooth link as seen from the UI. Each test drives the app through
 * the AppTestBase helpers while the Mixer object answers over shadowed GATT, then checks the
 * connect button, the pages and the frames the mixer received. BtnConnect's checked state gives
 * the app's view of the link, and linked() tells whether the latest GATT connection is still up.
 */
package com.VelsaNix.k500s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.widget.ListView;
import android.widget.TextView;
import com.VelsaNix.k500s.stubs.Mixer;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Scan, connect, disconnect, heartbeat, and the busy and timeout rules. */
public class LinkTest extends AppTestBase {

	/** Whether the mixer holds the app's latest GATT connection. */
	private boolean linked() {
		// Each connection attempt adds a new BluetoothGatt to the shadow's list, so only the last
		// one tells whether the current link is up.
		List<BluetoothGatt> gatts = shadowOf(mixer.device).getBluetoothGatts();
		return !gatts.isEmpty() && shadowOf(gatts.get(gatts.size() - 1)).isConnected();
	}

	@Test
	public void scanListsTheMixerOnceAndPickingItConnectsAndReturns() {
		open();
		click(R.id.btn_fx);
		click(R.id.btn_connect);
		assertTrue(app.scanFragment.isVisible());
		// While the scan page is up, the top controls are disabled and the bar background is
		// dimmed to 0.7 alpha.
		assertFalse(MainActivity.BtnConnect.isEnabled() || MainActivity.BtnInput.isEnabled() || MainActivity.BtnTab[0].isEnabled());
		assertEquals(0.7f, app.findViewById(R.id.bar_bg).getAlpha(), 0.01);
		ListView list = (ListView) app.findViewById(R.id.dev_list);
		mixer.advertise();
		mixer.advertise();
		assertTrue(waitFor(() -> list.getCount() > 0, 3000));
		// Two advertisements before the wait and one after must still give one row. refreshed is
		// read right after the third, and the 1.1 s wait lets another once-a-second refresh run;
		// both counts of 1 show duplicates are dropped.
		mixer.advertise();
		int refreshed = list.getCount();
		waitFor(() -> false, 1100);
		assertEquals(1, refreshed);
		assertEquals(1, list.getCount());
		assertEquals(Mixer.NAME, ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
		assertEquals(Mixer.ADDRESS, ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());

		shadowOf(list).performItemClick(0);
		idle();
		assertTrue(MainActivity.BtnConnect.isChecked());
		// Picking the device returns to the fx tab that was open before the scan, not to the main
		// page.
		assertTrue(app.fxFragment.isVisible() && MainActivity.BtnTab[2].isEnabled());
		assertEquals(1f, app.findViewById(R.id.top_layout).getAlpha(), 0.01);
	}

	@Test
	public void backLeavesTheScanPageWithoutConnectingAndANewScanStartsEmpty() {
		open();
		click(R.id.btn_connect);
		ListView list = (ListView) app.findViewById(R.id.dev_list);
		mixer.advertise();
		assertTrue(waitFor(() -> list.getCount() > 0, 3000));
		click(R.id.btn_back);
		assertTrue(app.mainFragment.isVisible() && !app.scanFragment.isVisible());
		assertTrue(MainActivity.BtnConnect.isEnabled() && !MainActivity.BtnConnect.isChecked());
		assertFalse(app.mScanning);
		// No BluetoothGatt was ever created for the mixer, so back did not start a connection.
		assertTrue(shadowOf(mixer.device).getBluetoothGatts().isEmpty());
		click(R.id.btn_connect);
		assertEquals(0, list.getCount());
	}

	@Test
	public void connectingReadsTheMixerOntoEveryPage() {
		mixer.user[MainActivity.PARAMINDEX.PARAM_MUSIC_VOL.ordinal()] = 50;
		mixer.user[MainActivity.PARAMINDEX.PARAM_MUSIC_INPUT.ordinal()] = MainActivity.MUSIC_CH_BT;
		// Param bytes sit at their PARAMINDEX ordinals; 0x85 has bit 7 set, so the echo level read
		// back is 5.
		mixer.user[MainActivity.PARAMINDEX.PARAM_FX_ECHO_VOL.ordinal()] = (byte) 0x85;
		mixer.user[MainActivity.PARAMINDEX.PARAM_MAINOUT_LVOL.ordinal()] = 99;
		int param2 = MainActivity.PARAMINDEX.PARAM_LASTITEM.ordinal();
		// Param2 values follow the Param block as two bytes, low first: (byte) 300 is 0x2C, then
		// 1, and 0x2C + 256 = 300.
		mixer.user[param2 + 2 * MainActivity.PARAM2INDEX.PARAM2_MIC_BASS.ordinal()] = (byte) 300;
		mixer.user[param2 + 2 * MainActivity.PARAM2INDEX.PARAM2_MIC_BASS.ordinal() + 1] = 1;
		// EQ bands follow Param2 at five bytes each; band bytes 2 and 3 hold its Q, low byte
		// first, matching the Mixer's defaults that put Q at byte 2.
		int band0 = param2 + 2 * MainActivity.PARAM2INDEX.PARAM2_LASTITEM.ordinal();
		mixer.user[band0 + 2] = (byte) 300; // a Q of 300 takes 12 bits
		mixer.user[band0 + 3] = 1;
		// Bit 1 of sys byte 7 is the mute flag, so BtnMute must come up checked.
		mixer.sys[7] = 2;
		connect();

		assertTrue(MainActivity.BtnConnect.isChecked());
		// The handshake is fifteen frames: one 28, one 63, then thirteen 64 frames; the exact
		// count pins how the user data is fetched.
		int[] cmds = {28, 63, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64};
		assertEquals(cmds.length, mixer.frames.size());
		for (int i = 0; i < cmds.length; i++) assertEquals(cmds[i], mixer.frames.get(i)[2]);
		assertEquals("50", MainFragment.MusicVolText.getText().toString());
		assertEquals(50, MainFragment.SliderMusicVol.getProgress());
		assertEquals("Bluetooth", MainActivity.BtnInput.getText().toString());
		assertTrue(MainActivity.BtnMute.isChecked());
		assertTrue(MainFragment.BtnPP.isShown());
		// The Param2 value 300 shows as (300 - 240) × 0.1 = 6.0dB, the same rule PagesTest checks
		// for EQ gains.
		assertEquals("6.0dB", EqFragment.VolText[0].getText().toString());
		assertEquals("5", FxFragment.VolText[0].getText().toString());
		// Left main-out level 99, the slider's top, reads as 12.0dB.
		assertEquals("12.0dB", OutputFragment.VolText[0].getText().toString());
		assertEquals(300, MainActivity.ParamEQQ[0]);
	}

	@Test
	public void aWrongProductVersionOrChecksumDropsTheLink() {
		open();
		// The faults build on each other: product 23, then product 24 with version 3, then version
		// 4 with a wrong user-data checksum. Only the first two show a toast, and every case must
		// end disconnected with no live GATT.
		Runnable[] faults = {
			() -> mixer.sys[1] = 23,
			() -> { mixer.sys[1] = 24; mixer.version = 3; },
			() -> { mixer.version = 4; mixer.wrongChecksum = true; },
		};
		String[] toasts = {app.getString(R.string.product_ver_err), app.getString(R.string.device_ver_err), null};
		for (int i = 0; i < faults.length; i++) {
			// Resetting first makes the latest toast null when a case shows none.
			ShadowToast.reset();
			faults[i].run();
			connect();
			assertFalse(MainActivity.BtnConnect.isChecked());
			assertEquals(MainActivity.S_DISCONNECT, app.connect_status);
			assertFalse(linked());
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
		// With every fault cleared, the same app connects again, so failed handshakes leave
		// nothing stuck.
		mixer.wrongChecksum = false;
		connect();
		assertTrue(MainActivity.BtnConnect.isChecked());
	}

	@Test
	public void aLinkLostDuringSetupIsTriedUpToFourTimesMore() {
		// Four refusals cost four retries and the fifth attempt links, giving five GATT objects.
		// Five refusals use up the retries, adding five more objects, and the progress dialog must
		// then be gone.
		mixer.refusals = 4;
		connect();
		assertTrue(MainActivity.BtnConnect.isChecked());
		assertEquals(5, shadowOf(mixer.device).getBluetoothGatts().size());
		// Clicking connect while linked disconnects, which clears the way for the second run.
		click(R.id.btn_connect);
		mixer.refusals = 5;
		connect();
		assertFalse(MainActivity.BtnConnect.isChecked());
		assertEquals(10, shadowOf(mixer.device).getBluetoothGatts().size());
		assertFalse(app.progressdialog.isShowing());
	}

	@Test
	public void aMixerThatStopsAnsweringAMuteOrAnEqChangeIsDroppedAfterTheReplyTimeout() {
		for (Runnable change : new Runnable[] {() -> click(R.id.btn_mute), () -> slide(EqFragment.SliderVol[0], 0.2)}) {
			mixer.silent = false;
			connect();
			click(R.id.btn_eq);
			mixer.silent = true;
			change.run();
			assertTrue(MainActivity.BtnConnect.isChecked());
			// The silent mixer never acks the change, so the link must drop within the reply
			// timeout; the test allows 2 s.
			assertTrue(waitFor(() -> !MainActivity.BtnConnect.isChecked(), 2000));
			assertFalse(linked());
		}
	}

	@Test
	public void connectWhileConnectedDisconnects() {
		connect();
		assertTrue(linked());
		click(R.id.btn_connect);
		assertFalse(MainActivity.BtnConnect.isChecked());
		assertFalse(linked());
		assertFalse(app.scanFragment.isVisible());
	}

	@Test
	public void anIdleLinkSendsAHeartbeatWhoseStatusFlipsThePlayIcon() {
		mixer.user[MainActivity.PARAMINDEX.PARAM_MUSIC_INPUT.ordinal()] = MainActivity.MUSIC_CH_BT;
		connect();
		assertEquals(R.drawable.play_btn, shadowOf(MainFragment.BtnPP.getBackground()).getCreatedFromResId());
		mixer.playStatus = 4;
		mixer.frames.clear();
		// Clearing the frames and waiting shows that an idle link sends a CONNECT frame on its own
		// within 3 s. The reply's play status 4 sets bit 2, BT playing, which switches the icon to
		// pause.
		assertTrue(waitFor(() -> !mixer.frames.isEmpty(), 3000));
		assertEquals(MainActivity.UARTCMD_CONNECT, last()[0]);
		idle();
		assertEquals(R.drawable.pause_btn, shadowOf(MainFragment.BtnPP.getBackground()).getCreatedFromResId());
	}

	@Test
	public void aCommandSentWhileAReplyIsAwaitedGoesOutAfterTheAckAndTheLastWins() {
		connect();
		mixer.frames.clear();
		// Mute goes out at once, and the two PLAY calls made before its ack are held, so only one
		// frame has been sent. Running the looper delivers the ack, and then only PLAY 0 follows,
		// so the later call replaced the earlier one.
		MainActivity.BtnMute.performClick();
		app.DoTx(MainActivity.UARTCMD_PLAY, 0, 1);
		app.DoTx(MainActivity.UARTCMD_PLAY, 0, 0);
		assertEquals(1, mixer.frames.size());
		idle();
		assertEquals(2, mixer.frames.size());
		assertEquals(MainActivity.UARTCMD_MUTE, mixer.frames.get(0)[2]);
		assertEquals(MainActivity.UARTCMD_PLAY, last()[0]);
		assertEquals(0, last()[1]);
	}
}
