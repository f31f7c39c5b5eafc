/*
 * Shows eight equalizer sliders, six for gain and two for mid-band frequency, and keeps them in
 * step with MainActivity's shared short array Param2. onCreateView binds the sliders and labels
 * into static arrays, sets their ranges and then calls updateEq, which turns Param2 values into
 * slider positions and labels, so updateEq needs those arrays filled first. When the user drags a
 * slider, the listener turns its position back into a Param2 value, stores it and calls
 * MainActivity.DoTx with UARTCMD_3BAND_EQ. OldSliderVol keeps the last position of each slider so
 * that repeated events at the same position are dropped.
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

import java.util.Locale;

import static com.VelsaNix.k500s.MainActivity.PARAM2INDEX;
import static com.VelsaNix.k500s.MainActivity.Param2;

public class EqFragment extends Fragment {
    /**
     * Loop counter for onCreateView only; the listener declares its own local i, which shadows
     * this field.
     */
    int i;

    /**
     * Log10 of 20, about 1.301; a frequency of 20 Hz maps to position 0 on the two frequency
     * sliders.
     */
    public final double log_min = Math.log10(20);
    /**
     * Slider steps per decade of frequency, 2^28 = 268,435,456, so the log mapping has fine
     * resolution while the full 20 to 20000 Hz span still fits in an int.
     */
    public final double log_scale = Math.pow(2, 28);

    /**
     * Last position seen for each slider, reset to 0 on every onCreateView; the listener compares
     * against it to ignore repeats, and updateEq sets it to match each position it loads.
     */
    public static int[] OldSliderVol = new int[8];
    public static TextView[] VolText = new TextView[8];
    /**
     * Static, so each onCreateView overwrites these references with views from the newly inflated
     * layout; indexes 0 to 5 are gains and 6 to 7 are frequencies, matching the listener's switch.
     */
    public static SeekBar[] SliderVol = new SeekBar[8];

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.eq_layout, container, false);
        Log.i("lct_tag", "-----------eq onCreateView");
        for (i = 0; i < 8; i++) {
            OldSliderVol[i] = 0;
        }

        SliderVol[0] = (SeekBar) view.findViewById(R.id.seekBar_eq0);
        SliderVol[1] = (SeekBar) view.findViewById(R.id.seekBar_eq1);
        SliderVol[2] = (SeekBar) view.findViewById(R.id.seekBar_eq2);
        SliderVol[3] = (SeekBar) view.findViewById(R.id.seekBar_eq3);
        SliderVol[4] = (SeekBar) view.findViewById(R.id.seekBar_eq4);
        SliderVol[5] = (SeekBar) view.findViewById(R.id.seekBar_eq5);
        SliderVol[6] = (SeekBar) view.findViewById(R.id.seekBar_eq6);
        SliderVol[7] = (SeekBar) view.findViewById(R.id.seekBar_eq7);

        VolText[0] = (TextView) view.findViewById(R.id.value_eq0);
        VolText[1] = (TextView) view.findViewById(R.id.value_eq1);
        VolText[2] = (TextView) view.findViewById(R.id.value_eq2);
        VolText[3] = (TextView) view.findViewById(R.id.value_eq3);
        VolText[4] = (TextView) view.findViewById(R.id.value_eq4);
        VolText[5] = (TextView) view.findViewById(R.id.value_eq5);
        VolText[6] = (TextView) view.findViewById(R.id.value_eq6);
        VolText[7] = (TextView) view.findViewById(R.id.value_eq7);

        // Gain sliders span 0 to 480, which (progress - 240) * 0.1 maps to -24.0 to +24.0 dB in
        // 0.1 dB steps, with 240 meaning 0.0 dB.
        for (i = 0; i < 6; i++) {
            SliderVol[i].setOnSeekBarChangeListener(seekListener);
            SliderVol[i].setMax(480);
        }
        for (i = 6; i < 8; i++) {
            SliderVol[i].setOnSeekBarChangeListener(seekListener);
            // The max is round((log10(20000) - log10(20)) * 2^28), three decades times 2^28, about
            // 805,306,368; position 0 means 20 Hz and the max means 20000 Hz.
            SliderVol[i].setMax((int)(Math.round((Math.log10(20000) - log_min) * log_scale)));
        }


        // Runs only after every slider and label above has been found, because updateEq
        // dereferences all of them.
        updateEq();

        return view;
    }

    // 用Param2[]中的数据更新UI
    void updateEq() {
        // Each gain entry is used directly as the slider position and shown as (par - 240) * 0.1
        // dB; for example, par = 300 gives position 300 and the label 6.0dB.
        int index = PARAM2INDEX.PARAM2_MIC_BASS.ordinal();
        short par = Param2[index];
        String eq = String.format(Locale.ENGLISH, "%1.1fdB", (par - 240) * 0.1f);
        VolText[0].setText(eq);
        OldSliderVol[0] = par;
        SliderVol[0].setProgress(par);

        index = PARAM2INDEX.PARAM2_MIC_MID_G.ordinal();
        par = Param2[index];
        eq = String.format(Locale.ENGLISH, "%1.1fdB", (par - 240) * 0.1f);
        VolText[1].setText(eq);
        OldSliderVol[1] = par;
        SliderVol[1].setProgress(par);

        index = PARAM2INDEX.PARAM2_MIC_TREBLE.ordinal();
        par = Param2[index];
        eq = String.format(Locale.ENGLISH, "%1.1fdB", (par - 240) * 0.1f);
        VolText[2].setText(eq);
        OldSliderVol[2] = par;
        SliderVol[2].setProgress(par);

        index = PARAM2INDEX.PARAM2_MUSIC_BASS.ordinal();
        par = Param2[index];
        eq = String.format(Locale.ENGLISH, "%1.1fdB", (par - 240) * 0.1f);
        VolText[3].setText(eq);
        OldSliderVol[3] = par;
        SliderVol[3].setProgress(par);

        index = PARAM2INDEX.PARAM2_MUSIC_MID_G.ordinal();
        par = Param2[index];
        eq = String.format(Locale.ENGLISH, "%1.1fdB", (par - 240) * 0.1f);
        VolText[4].setText(eq);
        OldSliderVol[4] = par;
        SliderVol[4].setProgress(par);

        index = PARAM2INDEX.PARAM2_MUSIC_TREBLE.ordinal();
        par = Param2[index];
        eq = String.format(Locale.ENGLISH, "%1.1fdB", (par - 240) * 0.1f);
        VolText[5].setText(eq);
        OldSliderVol[5] = par;
        SliderVol[5].setProgress(par);

        // Frequency entries are stored in hertz, so the label shows par as it is while the
        // position is its log mapping: par = 1000 gives (3 - 1.301) * 2^28, about 456 million. par
        // must be positive for log10 to be finite.
        index = PARAM2INDEX.PARAM2_MIC_MID_F.ordinal();
        par = Param2[index];
        eq = String.format(Locale.ENGLISH, "%dHz", par);
        VolText[6].setText(eq);
        int pos = (int)(Math.round((Math.log10(par) - log_min) * log_scale));
        OldSliderVol[6] = pos;
        SliderVol[6].setProgress(pos);

        index = PARAM2INDEX.PARAM2_MUSIC_MID_F.ordinal();
        par = Param2[index];
        eq = String.format(Locale.ENGLISH, "%dHz", par);
        VolText[7].setText(eq);
        pos = (int)(Math.round((Math.log10(par) - log_min) * log_scale));
        OldSliderVol[7] = pos;
        SliderVol[7].setProgress(pos);
    }

    /**
     * One listener shared by all eight sliders; it finds which one moved by comparing against
     * SliderVol, then turns the position into the Param2 value for that slider.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { // progress: 当前进度
            String str;
            int index;
            int i;
            int value;
            // The switch sets addr per slider, and it goes to DoTx with UARTCMD_3BAND_EQ once
            // Param2 holds the new value.
            int addr = 0;
            // Moves made through setProgress, such as those in updateEq, arrive with fromUser
            // false and are not passed to DoTx.
            if (!fromUser)
                return;
            for (i = 0; i < 8; i++) {
                // SeekBar inherits equals from Object, so this is an identity match against the
                // views bound in the latest onCreateView.
                if (seekBar.equals(SliderVol[i])) {
                    switch (i) {
                        case 0:
                            index = PARAM2INDEX.PARAM2_MIC_BASS.ordinal();
                            addr = 0;
                            break;
                        case 1:
                            index = PARAM2INDEX.PARAM2_MIC_MID_G.ordinal();
                            addr = 256;
                            break;
                        case 2:
                            index = PARAM2INDEX.PARAM2_MIC_TREBLE.ordinal();
                            addr = 768;
                            break;
                        case 3:
                            index = PARAM2INDEX.PARAM2_MUSIC_BASS.ordinal();
                            addr = 2;
                            break;
                        case 4:
                            index = PARAM2INDEX.PARAM2_MUSIC_MID_G.ordinal();
                            addr = 258;
                            break;
                        case 5:
                            index = PARAM2INDEX.PARAM2_MUSIC_TREBLE.ordinal();
                            addr = 770;
                            break;
                        case 6:
                            index = PARAM2INDEX.PARAM2_MIC_MID_F.ordinal();
                            addr = 512;
                            break;
                        case 7:
                            index = PARAM2INDEX.PARAM2_MUSIC_MID_F.ordinal();
                            addr = 514;
                            break;
                        default:
                            return;
                    }
                    // A position equal to the last one seen means nothing changed, so the label
                    // and Param2 are left alone.
                    if (progress == OldSliderVol[i])
                        return;
                    OldSliderVol[i] = progress;   // 防止来回抽动时重复读写
                    // Sliders 0 to 5 carry gain positions that are stored unchanged; sliders 6 and
                    // 7 carry log positions that are turned into hertz before they are stored.
                    if( i < 6 ) {   //eq gain
                        float eq_val = (float)((progress - 240) * 0.1);
                        str = String.format(Locale.ENGLISH, "%1.1fdB", eq_val);
                        VolText[i].setText(str);
                        // When Param2 already holds this value, nothing is stored or sent.
                        if (progress == Param2[index])  // 控制消息发回的值
                            return;
                        Param2[index] = (short) progress;
                    } else {
                        // This reverses the mapping in updateEq: a position of about 456 million
                        // gives log_val of about 3.0, so value = 1000 Hz. The result is rounded to
                        // whole hertz, so many neighbouring positions yield the same value, and
                        // the Param2 check below then skips sending.
                        double log_val = progress / log_scale + log_min;
                        value = (int) Math.round(Math.pow(10, log_val));
                        str = String.format(Locale.ENGLISH, "%dHz", value);
                        VolText[i].setText(str);
                        if (value == Param2[index])  // 控制消息发回的值
                            return;
                        // At most 20000 Hz, which fits in a short.
                        Param2[index] = (short) value;
                    }

                    ((MainActivity) getActivity()).DoTx(MainActivity.UARTCMD_3BAND_EQ, 0, addr);
                    return;
                }
            }
        }
    };
}
