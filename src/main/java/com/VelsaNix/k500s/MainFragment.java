/*
 * Builds the main control page: five sliders, twelve mode toggles that act as one choice, and
 * previous, play/pause and next buttons, all held in static fields. User input flows from the
 * listeners into the shared MainActivity.Param byte array and out through MainActivity.DoTx with a
 * command code. updateMain and updateMainVol0 go the other way, pushing Param back into the
 * widgets. onCreateView must run before either update method, because they dereference the static
 * widgets it fills. The slider listener transmits only when a value differs from Param, so a
 * refresh taken from Param updates labels without sending anything.
 */
package com.VelsaNix.k500s;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

public class MainFragment extends Fragment {

	/**
	 * Static, so other code can reach the widgets; they are reassigned on every onCreateView and
	 * refer to the latest inflated view.
	 */
	public static SeekBar       SliderMusicVol;
	public static SeekBar       SliderMicVol;
	public static SeekBar       SliderFbx; 
	public static SeekBar       SliderFxVol;
	public static SeekBar       SliderPitch;

	public static TextView      MusicVolText;
	public static TextView      MicVolText;
	public static TextView      FxVolText;
	public static TextView      FbxText; 
	public static TextView      PitchText;

	public static Button     BtnPrev;
	public static Button     BtnPP;
	public static Button     BtnNext;

	/**
	 * Array position doubles as the user mode number sent to the device and stored in
	 * Param_usermode.
	 */
	public static ToggleButton [] BtnMode = new ToggleButton[12];

	/**
	 * Last value shown per slider, used as a change filter so labels are rewritten only when the
	 * value moves.
	 */
	public static int OldSlider_musicvol, OldSlider_micvol, OldSlider_fxvol, OldSliderFbx, OldSliderPitch;
	int index;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment framework attaches the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.main_layout, container, false);
		Log.i("lct_tag", "-----------Mainpage onCreateView");
		MusicVolText = (TextView)rootView.findViewById(R.id.MusicVol);
		MicVolText = (TextView)rootView.findViewById(R.id.MicVol);
		FxVolText = (TextView)rootView.findViewById(R.id.FxVol);
		FbxText = (TextView)rootView.findViewById(R.id.fbx);
		PitchText = (TextView)rootView.findViewById(R.id.pitch);

		SliderMusicVol = (SeekBar) rootView.findViewById(R.id.seekBar_musicvol);
		SliderMicVol = (SeekBar) rootView.findViewById(R.id.seekBar_micvol);
		SliderFxVol = (SeekBar) rootView.findViewById(R.id.seekBar_fxvol);
		SliderFbx = (SeekBar) rootView.findViewById(R.id.seekBar_fbx);
		SliderPitch = (SeekBar) rootView.findViewById(R.id.seekBar_pitch);

		// Volumes run 0..84, the fbx level 0..4 and pitch 0..14, where 7 is the centre shown as
		// "0".
		SliderMusicVol.setMax(84);
		SliderMicVol.setMax(84);
		SliderFxVol.setMax(84);
		SliderFbx.setMax(4);
		SliderPitch.setMax(14);

		// Reset so that the first nonzero progress, for example from updateMain, counts as a
		// change and sets its label; a progress of 0 leaves the label untouched.
		OldSlider_musicvol = OldSlider_micvol = OldSlider_fxvol = OldSliderFbx = OldSliderPitch = 0;

		SliderMusicVol.setOnSeekBarChangeListener(seekListener);
		SliderMicVol.setOnSeekBarChangeListener(seekListener);
		SliderFxVol.setOnSeekBarChangeListener(seekListener);
		SliderFbx.setOnSeekBarChangeListener(seekListener);
		SliderPitch.setOnSeekBarChangeListener(seekListener);

		BtnMode[0] = (ToggleButton)rootView.findViewById(R.id.btn_mode0);
		BtnMode[1] = (ToggleButton)rootView.findViewById(R.id.btn_mode1);
		BtnMode[2] = (ToggleButton)rootView.findViewById(R.id.btn_mode2);
		BtnMode[3] = (ToggleButton)rootView.findViewById(R.id.btn_mode3);
		BtnMode[4] = (ToggleButton)rootView.findViewById(R.id.btn_mode4);
		BtnMode[5] = (ToggleButton)rootView.findViewById(R.id.btn_mode5);
		BtnMode[6] = (ToggleButton)rootView.findViewById(R.id.btn_mode6);
		BtnMode[7] = (ToggleButton)rootView.findViewById(R.id.btn_mode7);
		BtnMode[8] = (ToggleButton)rootView.findViewById(R.id.btn_mode8);
		BtnMode[9] = (ToggleButton)rootView.findViewById(R.id.btn_mode9);
		BtnMode[10] = (ToggleButton)rootView.findViewById(R.id.btn_mode10);
		BtnMode[11] = (ToggleButton)rootView.findViewById(R.id.btn_mode11);

		// Listeners are attached only after all twelve slots are filled, since ModeBtnListener
		// scans the whole array on each click.
		for (index = 0; index < 12; index++) {
			BtnMode[index].setOnClickListener(ModeBtnListener);
		}

		BtnPrev = (Button)rootView.findViewById(R.id.btn_prev);
		BtnPrev.setOnClickListener(PrevBtnListener);
		BtnPP = (Button)rootView.findViewById(R.id.btn_pp);
		BtnPP.setOnClickListener(PPBtnListener);
		BtnNext = (Button)rootView.findViewById(R.id.btn_next);
		BtnNext.setOnClickListener(NextBtnListener);
		
		// The tag holds the play/pause state as an Integer (0 or 1); update_pp and PPBtnListener
		// cast it, so it must be set before either runs.
		BtnPP.setTag(0);

		return rootView;
	}

	//mode button onclick
	private View.OnClickListener ModeBtnListener = new View.OnClickListener() {
		int index, mode;

		@Override
		public void onClick(View v) {
			// Makes the toggles behave as a radio group: a click can toggle the pressed button
			// off, so it is forced back on and every other button is cleared. mode stays 0 if v
			// matches none. Example: tapping btn_mode3 gives mode 3 and DoTx(UARTCMD_USERMODE, 0,
			// 3).
			for (index = mode = 0; index < 12; index++) {
				if (v.equals(BtnMode[index])) {
					if (!BtnMode[index].isChecked()) {
						BtnMode[index].setChecked(true);
					}
					mode = index;
				} else if (BtnMode[index].isChecked()) {
					BtnMode[index].setChecked(false);
				}
			}
			// Stored before transmitting so a later updateMain shows the same selection.
			MainActivity.Param_usermode = mode;
			((MainActivity)getActivity()).DoTx(MainActivity.UARTCMD_USERMODE, 0, mode);
		}
	};

	/**
	 * Previous uses the same play command with argument 0.
	 */
	private View.OnClickListener PrevBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((MainActivity)getActivity()).DoTx(MainActivity.UARTCMD_PLAY, 0, 0);
		}
	};
	
	private View.OnClickListener PPBtnListener = new View.OnClickListener() {
		int ppstate;

		@Override
		public void onClick(View v) {
			// Flips the tag state locally, then sends UARTCMD_PLAY with 2. Prev and next use the
			// same command with 0 and 1.
			ppstate =  (Integer)BtnPP.getTag();
			if (ppstate == 0) {
				ppstate = 1;
			} else {
				ppstate = 0;
			}
			// The button image switches at once, before anything comes back from the device.
			update_pp(ppstate);
			((MainActivity)getActivity()).DoTx(MainActivity.UARTCMD_PLAY, 0, 2);
		}
	};

	private View.OnClickListener NextBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((MainActivity)getActivity()).DoTx(MainActivity.UARTCMD_PLAY, 0, 1);
		}
	};

	/**
	 * One listener serves all five sliders and dispatches on slider identity; each branch filters
	 * on its OldSlider value, sets the label, stores the value as a byte in Param and transmits
	 * only if Param changed.
	 */
	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		//writes the slider value into Param[] and sends it to the device when it changed
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			int param_index, value, valuemax ;
			if (seekBar.equals(SliderMusicVol)) {
				param_index = MainActivity.PARAMINDEX.PARAM_MUSIC_VOL.ordinal();
				// Only user drags are capped by the Param maximum. Example: with a maximum of 60,
				// a drag to 70 calls setProgress(60), which re-enters this method with fromUser
				// false, stores 60 and transmits once; the outer call then finds 60 equal to
				// OldSlider_musicvol and does nothing more.
				if (fromUser) {
					valuemax = MainActivity.Param[MainActivity.PARAMINDEX.PARAM_MUSIC_MAX.ordinal()];
					if (progress > valuemax) {
						SliderMusicVol.setProgress(valuemax);
						progress = valuemax;
					}
				}
				value = progress;
				if (value != OldSlider_musicvol) {
					OldSlider_musicvol = value;
					MusicVolText.setText(String.valueOf(value));
					// The byte cast keeps these values intact because volume sliders top out at
					// 84.
					if (value != MainActivity.Param[param_index]) {
						MainActivity.Param[param_index] = (byte)value;
						((MainActivity)getActivity()).DoTx(MainActivity.UARTCMD_MUSIC, 0, 0);
					}
				}
			} else if (seekBar.equals(SliderMicVol)) {
				param_index = MainActivity.PARAMINDEX.PARAM_MIC_VOL.ordinal();
				if (fromUser) {
					valuemax = MainActivity.Param[MainActivity.PARAMINDEX.PARAM_MIC_MAX.ordinal()];
					if (progress > valuemax) {
						SliderMicVol.setProgress(valuemax);
						progress = valuemax;
					}
				}
				value = progress;
				if (value != OldSlider_micvol) {
					OldSlider_micvol = value;
					MicVolText.setText(String.valueOf(value));
					if (value != MainActivity.Param[param_index]) {
						MainActivity.Param[param_index] = (byte)value;
						((MainActivity)getActivity()).DoTx(MainActivity.UARTCMD_MIC, 0, 0);
					}
				}
			} else if (seekBar.equals(SliderFxVol)) {
				param_index = MainActivity.PARAMINDEX.PARAM_FX_VOL.ordinal();
				value = progress;
				if (value != OldSlider_fxvol) {
					OldSlider_fxvol = value;
					FxVolText.setText(String.valueOf(value));
					if (value != MainActivity.Param[param_index]) {
						MainActivity.Param[param_index] = (byte)value;
						((MainActivity)getActivity()).DoTx(MainActivity.UARTCMD_FX_VOL, 0, 0);
					}
				}
			} else if (seekBar.equals(SliderFbx)) {
				param_index = MainActivity.PARAMINDEX.PARAM_FBX_LEVEL.ordinal();
				value = progress;
				if (value != OldSliderFbx) {
					OldSliderFbx = value;
					FbxText.setText(String.valueOf(value));
					if (value != MainActivity.Param[param_index]) {
						MainActivity.Param[param_index] = (byte)value;
						((MainActivity)getActivity()).DoTx(MainActivity.UARTCMD_MIC, 0, 0);
					}
				}
			} else if (seekBar.equals(SliderPitch)) {
				param_index = MainActivity.PARAMINDEX.PARAM_MUSIC_PITCH.ordinal();
				value = progress;
				if (value != OldSliderPitch) {
					OldSliderPitch = value;
					String intToStr;
					// Pitch label counts steps from the centre value 7: value 4 shows "b3", 7
					// shows "0" and 10 shows "#3", so the range is b7..#7.
					if (value < 7) {
						intToStr = String.format("b%d", 7-value);
					} else if (value == 7) {
						intToStr = "0";
					} else {
						intToStr = String.format("#%d", value-7);
					}
					PitchText.setText(intToStr);
					if (value != MainActivity.Param[param_index]) {
						MainActivity.Param[param_index] = (byte)value;
						((MainActivity)getActivity()).DoTx(MainActivity.UARTCMD_MUSIC, 0, 0);
					}
				}
			}
		}
	};

	//更新播放/暂停按键状态
	public void update_pp(int state) {
		// state indexes resid_pp_btn, so only 0 and 1 are valid; the background is set only when
		// the state really changes.
		int  ppstate =(Integer)BtnPP.getTag();
		if (ppstate != state) {
			BtnPP.setTag(state);
			BtnPP.setBackgroundResource(MainActivity.resid_pp_btn[state]);
		}
	}

	//音乐、麦克风音量滑条更新
	public void updateMainVol0() {
		// Refreshes just the music and mic sliders from Param. setProgress fires onProgressChanged
		// with fromUser false, so no cap is applied and nothing is sent because the value already
		// equals Param.
		int param_index, value;
		param_index = MainActivity.PARAMINDEX.PARAM_MUSIC_VOL.ordinal();
		value = MainActivity.Param[param_index];
		SliderMusicVol.setProgress(value);
		param_index = MainActivity.PARAMINDEX.PARAM_MIC_VOL.ordinal();
		value = MainActivity.Param[param_index];
		SliderMicVol.setProgress(value);
	}

	//main界面更新
	public void updateMain() {
		// Full refresh of the page from Param and Param_usermode; as in updateMainVol0, the slider
		// callbacks update labels without transmitting.
		int param_index, value;

		param_index = MainActivity.PARAMINDEX.PARAM_MUSIC_VOL.ordinal();
		value = MainActivity.Param[param_index];
		SliderMusicVol.setProgress(value);
		param_index = MainActivity.PARAMINDEX.PARAM_MIC_VOL.ordinal();
		value = MainActivity.Param[param_index];
		SliderMicVol.setProgress(value);
		param_index = MainActivity.PARAMINDEX.PARAM_FX_VOL.ordinal();
		value = MainActivity.Param[param_index];
		SliderFxVol.setProgress(value);

		// A Param_usermode outside 0..11 leaves every mode button unchecked.
		for (int index = 0; index < 12; index++) {
			if (MainActivity.Param_usermode == index) {
				if (!BtnMode[index].isChecked()) {
					BtnMode[index].setChecked(true);
				}
			} else if (BtnMode[index].isChecked()) {
				BtnMode[index].setChecked(false);
			}
		}

		param_index = MainActivity.PARAMINDEX.PARAM_FBX_LEVEL.ordinal();
		value = MainActivity.Param[param_index];
		SliderFbx.setProgress(value);

		param_index = MainActivity.PARAMINDEX.PARAM_MUSIC_PITCH.ordinal();
		value = MainActivity.Param[param_index];
		SliderPitch.setProgress(value);
	}
}
