/*
 * Robolectric tests that drive each page's controls as a user would, through slides, clicks and
 * dialog taps. Each test then reads the mixer's last received frame with last() to check the
 * command byte and the payload offsets each control writes, with the label text checked beside it.
 * The last test bypasses the mixer and feeds notification bytes straight to the app's receiver, to
 * pin down which replies end a wait for an ack.
 */
package com.VelsaNix.k500s;

import static com.VelsaNix.k500s.MainActivity.PARAMINDEX.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.SeekBar;
import java.util.Arrays;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The pages' controls reach the mixer, and the reply rules they rest on. */
public class PagesTest extends AppTestBase {

	private static String text(android.widget.TextView view) {
		return view.getText().toString();
	}

	@Test
	public void mainSlidersSendAndRelabelAndMusicAndMicStopAtTheDeviceMaximum() {
		mixer.user[PARAM_MUSIC_MAX.ordinal()] = 60;
		mixer.user[PARAM_MIC_MAX.ordinal()] = 50;
		connect();
		// The device maxima 60 and 50 cap the sliders, so a slide to the far end sends and shows
		// the maximum.
		slide(MainFragment.SliderMusicVol, 1);
		assertEquals(60, MainFragment.SliderMusicVol.getProgress());
		assertEquals("60", text(MainFragment.MusicVolText));
		assertEquals(MainActivity.UARTCMD_MUSIC, last()[0]);
		assertEquals(60, last()[1]);
		slide(MainFragment.SliderMicVol, 1);
		assertEquals("50", text(MainFragment.MicVolText));
		assertArrayEquals(new byte[] {MainActivity.UARTCMD_MIC, 50}, Arrays.copyOf(last(), 2));
		slide(MainFragment.SliderFxVol, 0.5);
		int fx = MainFragment.SliderFxVol.getProgress();
		assertEquals(String.valueOf(fx), text(MainFragment.FxVolText));
		assertArrayEquals(new byte[] {MainActivity.UARTCMD_FX_VOL, (byte) fx}, last());
		// The feedback level travels in the MIC frame at index 5 of last(), counting the command
		// as index 0.
		slide(MainFragment.SliderFbx, 1);
		assertEquals("4", text(MainFragment.FbxText));
		assertEquals(MainActivity.UARTCMD_MIC, last()[0]);
		assertEquals(4, last()[5]);
		// Pitch 0..14 is labelled b7 at the bottom and #7 at the top, and travels in the MUSIC
		// frame at index 10.
		slide(MainFragment.SliderPitch, 0);
		assertEquals("b7", text(MainFragment.PitchText));
		assertEquals(MainActivity.UARTCMD_MUSIC, last()[0]);
		assertEquals(0, last()[10]);
		slide(MainFragment.SliderPitch, 1);
		assertEquals("#7", text(MainFragment.PitchText));
		assertEquals(14, last()[10]);
	}

	@Test
	public void aModeButtonSendsUsermodeAndTheRereadRefreshesThePages() {
		connect();
		mixer.user[PARAM_MUSIC_VOL.ordinal()] = 70;
		mixer.frames.clear();
		MainFragment.BtnMode[5].performClick();
		// The wait dialog is up before the looper runs. After it runs, USERMODE 5, PREREAD and
		// READ_DATA frames have gone out and the dialog is gone.
		assertTrue(app.waitdialog.isShowing());
		idle();
		assertArrayEquals(new byte[] {MainActivity.UARTCMD_USERMODE, 5}, Arrays.copyOfRange(mixer.frames.get(0), 2, 4));
		assertEquals(MainActivity.UARTCMD_PREREAD, mixer.frames.get(1)[2]);
		assertEquals(MainActivity.UARTCMD_READ_DATA, last()[0]);
		assertFalse(app.waitdialog.isShowing());
		// 70 was set in the mixer after connecting, so seeing it proves the pages were read again.
		assertEquals("70", text(MainFragment.MusicVolText));
		for (int m = 0; m < 12; m++) assertEquals(m == 5, MainFragment.BtnMode[m].isChecked());
	}

	@Test
	public void transportButtonsSendPlayAndMuteToggles() {
		mixer.user[PARAM_MUSIC_INPUT.ordinal()] = MainActivity.MUSIC_CH_UDISK;
		connect();
		assertTrue(MainFragment.BtnPrev.isShown() && MainFragment.BtnPP.isShown() && MainFragment.BtnNext.isShown());
		// Prev, play/pause and next send PLAY with 0, 2 and 1, and each mute click flips the value
		// sent.
		click(R.id.btn_prev);
		assertArrayEquals(new byte[] {MainActivity.UARTCMD_PLAY, 0}, last());
		click(R.id.btn_pp);
		assertArrayEquals(new byte[] {MainActivity.UARTCMD_PLAY, 2}, last());
		assertEquals(R.drawable.pause_btn, shadowOf(MainFragment.BtnPP.getBackground()).getCreatedFromResId());
		click(R.id.btn_next);
		assertArrayEquals(new byte[] {MainActivity.UARTCMD_PLAY, 1}, last());
		click(R.id.btn_mute);
		assertArrayEquals(new byte[] {MainActivity.UARTCMD_MUTE, 1}, last());
		click(R.id.btn_mute);
		assertArrayEquals(new byte[] {MainActivity.UARTCMD_MUTE, 0}, last());
	}

	/**
	 * Opens the input dialog and picks a row without confirming; the caller presses OK or Cancel
	 * on the returned dialog.
	 */
	private AlertDialog chooseInput(int row) {
		click(R.id.btn_input);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(row);
		return dialog;
	}

	@Test
	public void theInputListHoldsTheFittedSourcesAndANewChoiceIsSent() {
		// Only the BT and optical bits are set in the fitted-sources byte, so the list is the two
		// fixed inputs plus Bluetooth and Optical, and row 2 is Bluetooth.
		mixer.sys[22] = (1 << MainActivity.BIT_INP_FLAG_BT) | (1 << MainActivity.BIT_INP_FLAG_OPTI);
		connect();
		assertFalse(MainFragment.BtnPP.isShown());
		AlertDialog dialog = chooseInput(2);
		CharSequence[] items = shadowOf(dialog).getItems();
		assertArrayEquals(new String[] {"Input 1", "Input 2", "Bluetooth", "Optical"}, Arrays.stream(items).map(CharSequence::toString).toArray());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(MainActivity.UARTCMD_MUSIC, last()[0]);
		assertEquals(MainActivity.MUSIC_CH_BT, last()[4]);
		assertEquals("Bluetooth", text(MainActivity.BtnInput));
		assertTrue(MainFragment.BtnPP.isShown());

		// Picking the current input again with OK, and picking another one then Cancel, must both
		// send nothing and keep the label.
		mixer.frames.clear();
		chooseInput(2).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		chooseInput(3).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(mixer.frames.isEmpty());
		assertEquals("Bluetooth", text(MainActivity.BtnInput));
		chooseInput(3).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(MainActivity.MUSIC_CH_OPTI, last()[4]);
		assertFalse(MainFragment.BtnPP.isShown());
	}

	@Test
	public void eqGainsAndMidFrequenciesSendThreeBandEq() {
		connect();
		click(R.id.btn_eq);
		SeekBar gain = EqFragment.SliderVol[0];
		slide(gain, 0.75);
		int g = gain.getProgress();
		// Gain labels use (g - 240) × 0.1 dB, so g = 300 reads 6.0dB and g = 240 reads 0.0dB. The
		// frame carries g low byte first after two zero bytes.
		assertEquals(String.format(Locale.ENGLISH, "%1.1fdB", (g - 240) * 0.1f), text(EqFragment.VolText[0]));
		assertArrayEquals(new byte[] {MainActivity.UARTCMD_3BAND_EQ, 0, 0, (byte) g, (byte) (g >> 8)}, last());
		SeekBar freq = EqFragment.SliderVol[7];
		slide(freq, 0.25);
		// Frequency sliders are logarithmic: Hz = 10^(progress / 2^28 + log10 20). Progress 0 is
		// 20 Hz, and each 2^28 steps multiplies it by ten; the rounded Hz is sent low byte first
		// after the bytes 2, 2.
		int hz = (int) Math.round(Math.pow(10, freq.getProgress() / Math.pow(2, 28) + Math.log10(20)));
		assertEquals(hz + "Hz", text(EqFragment.VolText[7]));
		assertArrayEquals(new byte[] {MainActivity.UARTCMD_3BAND_EQ, 2, 2, (byte) hz, (byte) (hz >> 8)}, last());
	}

	@Test
	public void echoAndReverbSlidersSendTheirCommandsKeepingTheBypassBit() {
		// Bit 7 is set in both stored values, and each slider change must send its level ORed with
		// 0x80.
		mixer.user[PARAM_FX_ECHO_VOL.ordinal()] = (byte) 0x85;
		mixer.user[PARAM_FX_REV_MIX.ordinal()] = (byte) 0x90;
		connect();
		click(R.id.btn_fx);
		slide(FxFragment.SliderVol[0], 0.3);
		int echo = FxFragment.SliderVol[0].getProgress();
		assertEquals(String.valueOf(echo), text(FxFragment.VolText[0]));
		assertEquals(MainActivity.UARTCMD_FX_ECHO, last()[0]);
		assertEquals((byte) (0x80 | echo), last()[2]);
		slide(FxFragment.SliderVol[1], 0);
		// The delay slider's bottom reads 1ms and goes out as 1, 0 at indexes 14 and 15.
		assertEquals("1ms", text(FxFragment.VolText[1]));
		assertArrayEquals(new byte[] {1, 0}, Arrays.copyOfRange(last(), 14, 16));
		slide(FxFragment.SliderVol[3], 0.5);
		int mix = FxFragment.SliderVol[3].getProgress();
		assertEquals(MainActivity.UARTCMD_FX_REV, last()[0]);
		assertEquals((byte) (0x80 | mix), last()[1]);
		slide(FxFragment.SliderVol[4], 1);
		assertEquals("5000ms", text(FxFragment.VolText[4]));
		// 5000 is 0x1388, so the reverb time's top goes out as 0x88, 0x13 at indexes 11 and 12.
		assertArrayEquals(new byte[] {(byte) 5000, 5000 >> 8}, Arrays.copyOfRange(last(), 11, 13));
	}

	@Test
	public void outputVolumesSendMainoutAndSubWooferModesSwitchTheSliders() {
		mixer.user[PARAM_MAINOUT_RVOL1.ordinal()] = 40;
		connect();
		click(R.id.btn_output);
		slide(OutputFragment.SliderVol[1], 0);
		assertEquals("OFF", text(OutputFragment.VolText[1]));
		// Main-out slider 1 at its bottom shows OFF and sends 0 after the two unchanged 99 levels.
		assertArrayEquals(new byte[] {MainActivity.UARTCMD_MAINOUT_L, MainActivity.MIXER_MAINOUTL, 99, 99, 0}, Arrays.copyOf(last(), 5));
		slide(OutputFragment.SliderVol[5], 1);
		assertEquals("12.0dB", text(OutputFragment.VolText[5]));
		assertArrayEquals(new byte[] {MainActivity.UARTCMD_MAINOUT_L, MainActivity.MIXER_SWOUT, 99}, Arrays.copyOf(last(), 3));

		// Dance mode sends SWMODE 2 and loads slider 1 from PARAM_MAINOUT_RVOL1, which is 40; auto
		// sends 0 and disables every output slider.
		click(R.id.btn_dance);
		assertArrayEquals(new byte[] {MainActivity.UARTCMD_SWMODE, 2}, Arrays.copyOf(last(), 2));
		assertEquals(40, OutputFragment.SliderVol[1].getProgress());
		assertTrue(OutputFragment.SWModeBtn[2].isChecked() && !OutputFragment.SWModeBtn[1].isChecked());
		click(R.id.btn_auto);
		assertArrayEquals(new byte[] {MainActivity.UARTCMD_SWMODE, 0}, Arrays.copyOf(last(), 2));
		for (SeekBar bar : OutputFragment.SliderVol) assertFalse(bar.isEnabled());
	}

	private void notify(int... bytes) {
		// The (byte) cast lets checksums be written as negative ints such as -1 - ack.
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
		// The action and extra match BluetoothLeService's notification broadcast, so the app
		// parses these bytes as mixer data.
		app.sendBroadcast(new Intent("com.bletest.ACTION_DATA_AVAILABLE").putExtra("com.bletest.EXTRA_DATA", data));
		idle();
	}

	@Test
	public void onlyAWellFramedReplyWithAGoodChecksumEndsTheWait() {
		connect();
		mixer.silent = true;
		mixer.frames.clear();
		// With the mixer silent, prev leaves a PLAY frame waiting for its ack, and the DoTx call
		// is queued behind it.
		click(R.id.btn_prev);
		app.DoTx(MainActivity.UARTCMD_PLAY, 0, 1);
		// A reply acks a command with the command byte XOR 0xff.
		int ack = MainActivity.UARTCMD_PLAY ^ 0xff;
		// Replies are 55 n 00 data chk, with n, 00, data and chk summing to 0 mod 256; for n = 1,
		// chk = -1 - ack balances the sum. Each bad frame below breaks one rule, and the queued
		// command must stay unsent.
		notify(0x55, 1, 0, ack, 0);                 // bad checksum
		notify(0x55, 0, 0, ack, -1 - ack);          // length 0
		// A declared length of 80 is rejected outright rather than waited for, since the good
		// reply sent later is still accepted.
		notify(0x55, 80, 0, ack);                   // length 80
		notify(0x55, 1, 1, ack, -2 - ack);          // no zero byte
		assertEquals(1, mixer.frames.size());
		notify(0x12, 0x55, 1);                      // noise, then a reply split over two notifications
		// The 0x12 before the header is skipped and the header and length carry over, so the reply
		// completes here and releases the queued PLAY 1.
		notify(0, ack, -1 - ack);
		assertEquals(2, mixer.frames.size());
		assertArrayEquals(new byte[] {MainActivity.UARTCMD_PLAY, 1}, last());
	}
}
