/*
 * Output page with six channel level sliders (0..99) and three mutually exclusive mode toggles.
 * Slider values are written into the low 7 bits of Param entries and sent with
 * DoTx(UARTCMD_MAINOUT_L, 0, channel). The stored mode picks one of two adjacent Param slots per
 * channel: modes 0 and 1 use the base slot, higher modes the next one. A mode click stores the
 * mode, calls updateOutput to reload the sliders from that slot set, then transmits. onCreateView
 * must run before updateOutput, which uses the widget arrays.
 */
package com.VelsaNix.k500s;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

public class OutputFragment extends Fragment {

	/**
	 * Last value shown per slider, reset in onCreateView; used to skip repeated callbacks for the
	 * same value.
	 */
	public static int[] OldSliderVol = new int[6];

	public static TextView[]      VolText = new TextView[6];
	public static SeekBar[]       SliderVol = new SeekBar[6];
	public static ToggleButton [] SWModeBtn = new ToggleButton[3];
	int index;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.output_layout, container, false);
		Log.i("lct_tag", "-----------outputpage onCreateView");

		for (index = 0; index < 6; index++) {
			OldSliderVol[index] = 0;
		}

		//output page controller initialize
		SliderVol[0] = (SeekBar) rootView.findViewById(R.id.seekBar_mainlvol);
		SliderVol[1] = (SeekBar) rootView.findViewById(R.id.seekBar_mainrvol);
		SliderVol[2] = (SeekBar) rootView.findViewById(R.id.seekBar_surlvol);
		SliderVol[3] = (SeekBar) rootView.findViewById(R.id.seekBar_surrvol);
		SliderVol[4] = (SeekBar) rootView.findViewById(R.id.seekBar_cvol);
		SliderVol[5] = (SeekBar) rootView.findViewById(R.id.seekBar_swvol);

		VolText[0] = (TextView)rootView.findViewById(R.id.mainlvol);
		VolText[1] = (TextView)rootView.findViewById(R.id.mainrvol);
		VolText[2] = (TextView)rootView.findViewById(R.id.surlvol);
		VolText[3] = (TextView)rootView.findViewById(R.id.surrvol);
		VolText[4] = (TextView)rootView.findViewById(R.id.cvol);
		VolText[5] = (TextView)rootView.findViewById(R.id.swvol);

		SWModeBtn[0] = (ToggleButton)rootView.findViewById(R.id.btn_auto);
		SWModeBtn[1] = (ToggleButton)rootView.findViewById(R.id.btn_sing);
		SWModeBtn[2] = (ToggleButton)rootView.findViewById(R.id.btn_dance);

		for (index = 0; index < 6; index++) {
			SliderVol[index].setOnSeekBarChangeListener(seekListener);
			// Range 0..99, where 75 is shown as 0.0dB.
			SliderVol[index].setMax(99);
		}
		for (index = 0; index < 3; index++) {
			SWModeBtn[index].setOnClickListener(SWModeBtnListener);
		}

		// The second button starts checked regardless of Param until updateOutput runs.
		SWModeBtn[0].setChecked(false);
		SWModeBtn[1].setChecked(true);
		SWModeBtn[2].setChecked(false);

		return rootView;
	}

	private View.OnClickListener SWModeBtnListener = new View.OnClickListener() {
		int index;

		@Override
		public void onClick(View v) {
			// The clicked button is forced on; the others are cleared only through updateOutput,
			// which runs only when the mode actually changes.
			for (index = 0; index < 3; index++) {
				if (v.equals(SWModeBtn[index])) {
					SWModeBtn[index].setChecked(true);
					if (index != MainActivity.Param[MainActivity.PARAMINDEX.PARAM_SWMODE.ordinal()])
					{
						MainActivity.Param[MainActivity.PARAMINDEX.PARAM_SWMODE.ordinal()] = (byte)index;
						// Param is updated before updateOutput, so the slider callbacks it
						// triggers compare against the new slot set and send nothing.
						updateOutput();
						((MainActivity)getActivity()).DoTx(MainActivity.UARTCMD_SWMODE, 0, index);
					}
					break;
				}
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		//output page change listener
		@Override
		public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
			int k, mode, param_index;
			double db;
			for (k=0; k<6; k++) {
				if (seekBar.equals(SliderVol[k])) {
					// Slot offset from the stored mode: 0 or 1 gives 0, anything higher gives 1.
					mode = (MainActivity.Param[MainActivity.PARAMINDEX.PARAM_SWMODE.ordinal()] <= 1) ? 0 : 1;
					switch (k) {				
					case 0: param_index = MainActivity.PARAMINDEX.PARAM_MAINOUT_LVOL.ordinal() + mode; break;
					case 1: param_index = MainActivity.PARAMINDEX.PARAM_MAINOUT_RVOL.ordinal() + mode; break;
					case 2: param_index = MainActivity.PARAMINDEX.PARAM_SUROUT_LVOL.ordinal() + mode; break;
					case 3: param_index = MainActivity.PARAMINDEX.PARAM_SUROUT_RVOL.ordinal() + mode; break;
					case 4: param_index = MainActivity.PARAMINDEX.PARAM_COUT_VOL.ordinal() + mode; break;
					case 5: param_index = MainActivity.PARAMINDEX.PARAM_SWOUT_VOL.ordinal() + mode; break;
					default:
						param_index = MainActivity.PARAMINDEX.PARAM_MAINOUT_LVOL.ordinal() + mode;break;
					}
					// An unchanged value returns early and leaves the label as it is.
					if (value == OldSliderVol[k]) {
						return;
					}
					OldSliderVol[k] = value;

					String intToStr = "OFF";
					if (value != 0) {
						// Half-dB steps around 75: value 99 shows "12.0dB", 75 shows "0.0dB", 1
						// shows "-37.0dB", and 0 shows "OFF".
						db = value-75; db *= 0.5;
						intToStr = String.format("%1.1fdB", db);
					}
					VolText[k].setText(intToStr);
					// Only the low 7 bits hold the level; the write keeps bit 0x80 of the stored
					// byte, and values up to 99 fit in 7 bits.
					if (value != (MainActivity.Param[param_index] & 0x07f)) {
						MainActivity.Param[param_index] = (byte)((MainActivity.Param[param_index] & 0x80) | value);
						// Right-hand sliders 1 and 3 are sent as channels 0 and 2, so each
						// left/right pair shares one argument; for example, surround right goes
						// out as DoTx(UARTCMD_MAINOUT_L, 0, 2). Changing k is harmless because the
						// loop ends with break.
						if (k == 1) {
							k = 0;
						} else if (k == 3) {
							k = 2;
						}
						((MainActivity)getActivity()).DoTx(MainActivity.UARTCMD_MAINOUT_L, 0, k);
					}
					break;
				}
			}
		}
	};

	void updateOutput() {
		byte swmode = MainActivity.Param[MainActivity.PARAMINDEX.PARAM_SWMODE.ordinal()];
		for (int index = 0; index < 3; index++) {
			if (index == swmode) {
				if (!SWModeBtn[index].isChecked()) {
					SWModeBtn[index].setChecked(true);
				}
			} else if (SWModeBtn[index].isChecked()){
				SWModeBtn[index].setChecked(false);
			}
		}

		int k, mode;
		mode = (swmode <= 1) ? 0 : 1;
		// All six sliders are disabled in mode 0 and enabled in every other mode.
		boolean checked = (swmode == 0) ? false:true;
		for (k=0; k<6; k++) {
			SliderVol[k].setEnabled(checked);
		}

		int value;

		// Reloads the low 7 bits from the active slot set; the change callbacks find these equal
		// to Param and transmit nothing.
		value = MainActivity.Param[MainActivity.PARAMINDEX.PARAM_MAINOUT_LVOL.ordinal()+mode] & 0x07f;
		SliderVol[0].setProgress(value);
		value = MainActivity.Param[MainActivity.PARAMINDEX.PARAM_MAINOUT_RVOL.ordinal()+mode] & 0x07f;
		SliderVol[1].setProgress(value);
		value = MainActivity.Param[MainActivity.PARAMINDEX.PARAM_SUROUT_LVOL.ordinal()+mode] & 0x07f;
		SliderVol[2].setProgress(value);
		value = MainActivity.Param[MainActivity.PARAMINDEX.PARAM_SUROUT_RVOL.ordinal()+mode] & 0x07f;
		SliderVol[3].setProgress(value);
		value = MainActivity.Param[MainActivity.PARAMINDEX.PARAM_COUT_VOL.ordinal()+mode] & 0x07f;
		SliderVol[4].setProgress(value);
		value = MainActivity.Param[MainActivity.PARAMINDEX.PARAM_SWOUT_VOL.ordinal()+mode] & 0x07f;
		SliderVol[5].setProgress(value);
	}
}
