/*
 * Binds the six effect sliders and their labels into static arrays, sets each slider's range and
 * then calls updateFx to load positions from MainActivity's Param and Param2. Stored values and
 * slider positions differ by fixed offsets: echo delay is shifted by 1 ms and reverb decay by 500
 * ms, while the other four are used as they are. The shared listener undoes those offsets when the
 * user moves a slider, keeps the top bit of the two byte-array levels intact, writes the new value
 * and calls DoTx with the echo or reverb command. OldSliderVol remembers each slider's last
 * position so that repeated events are dropped.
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
import static com.VelsaNix.k500s.MainActivity.PARAMINDEX;
import static com.VelsaNix.k500s.MainActivity.Param;
import static com.VelsaNix.k500s.MainActivity.Param2;

/**
 * Six effect sliders: echo volume, delay and repeat, then reverb mix, decay and pre-delay. Volume,
 * repeat and mix live in the byte array Param, and the others in the short array Param2. Echo
 * changes send UARTCMD_FX_ECHO and reverb changes send UARTCMD_FX_REV.
 */
public class FxFragment extends Fragment {
    /**
     * Loop counter for onCreateView only; the listener shadows it with a local.
     */
    int i;

    /**
     * Last position of each slider, zeroed on every onCreateView and set by updateFx before each
     * setProgress; the listener returns early when a new position equals it.
     */
    public static int[] OldSliderVol = new int[6];
    public static TextView[] VolText = new TextView[6];
    /**
     * Static and overwritten on every onCreateView. The index order is echo volume, delay, repeat,
     * reverb mix, decay, pre-delay, and the listener's switch depends on that order.
     */
    public static SeekBar[] SliderVol = new SeekBar[6];

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 将fx_layout.xml资源指定的视图实例化
        View view = inflater.inflate(R.layout.fx_layout, container, false);

        Log.i("lct_tag", "-----------fxpage onCreateView");

        for (i = 0; i < 6; i++) {
            OldSliderVol[i] = 0;
        }

        SliderVol[0] = (SeekBar) view.findViewById(R.id.seekBar_echo_vol);
        SliderVol[1] = (SeekBar) view.findViewById(R.id.seekBar_echo_delay);
        SliderVol[2] = (SeekBar) view.findViewById(R.id.seekBar_echo_repeat);
        SliderVol[3] = (SeekBar) view.findViewById(R.id.seekBar_rev_vol);
        SliderVol[4] = (SeekBar) view.findViewById(R.id.seekBar_rev_decay);
        SliderVol[5] = (SeekBar) view.findViewById(R.id.seekBar_rev_predelay);

        VolText[0] = (TextView) view.findViewById(R.id.EchoVol);
        VolText[1] = (TextView) view.findViewById(R.id.EchoDelay);
        VolText[2] = (TextView) view.findViewById(R.id.EchoRpt);
        VolText[3] = (TextView) view.findViewById(R.id.RevVol);
        VolText[4] = (TextView) view.findViewById(R.id.RevDecay);
        VolText[5] = (TextView) view.findViewById(R.id.RevPredelay);

        for (i = 0; i < 6; i++) {
            SliderVol[i].setOnSeekBarChangeListener(seekListener);
        }
        // Ranges: levels 0 to 100, echo delay positions 0 to 499 for 1 to 500 ms, repeat 0 to 90,
        // decay positions 0 to 4500 for 500 to 5000 ms, and pre-delay 0 to 100 ms.
        SliderVol[0].setMax(100);
        SliderVol[1].setMax(499);
        SliderVol[2].setMax(90);
        SliderVol[3].setMax(100);
        SliderVol[4].setMax(4500);
        SliderVol[5].setMax(100);

        // Runs after all six sliders and labels are bound, because updateFx writes to each of
        // them.
        updateFx();

        return view;
    }

    // 用Param/Param2[]中的数据更新UI
    void updateFx() {
        byte val =  MainActivity.Param[PARAMINDEX.PARAM_FX_ECHO_VOL.ordinal()];    // 去掉BYPASS位
        // The compound assignment on a byte keeps only bits 0 to 6, so a stored 0xB2 (top bit set,
        // level 50) is shown and positioned as 50.
        val &= 0x7f;
        String str = String.format(Locale.ENGLISH, "%d", val);
        VolText[0].setText(str);
        OldSliderVol[0] = val;
        SliderVol[0].setProgress(val);

        short par = Param2[PARAM2INDEX.PARAM2_FX_ECHO_DELAY.ordinal()];
        str = String.format(Locale.ENGLISH, "%dms", par);
        VolText[1].setText(str);
        // Stored delay is in milliseconds starting at 1, so 1 ms sits at position 0 and 500 ms at
        // the max of 499.
        par -= 1;
        OldSliderVol[1] = par;
        SliderVol[1].setProgress(par);

        // The repeat count has no flag bit and is used without masking.
        val = MainActivity.Param[PARAMINDEX.PARAM_FX_ECHO_RPT.ordinal()];
        str = String.format(Locale.ENGLISH, "%d", val);
        VolText[2].setText(str);
        OldSliderVol[2] = val;
        SliderVol[2].setProgress(val);

        val =  MainActivity.Param[PARAMINDEX.PARAM_FX_REV_MIX.ordinal()];    // 去掉BYPASS位
        val &= 0x7f;
        str = String.format(Locale.ENGLISH, "%d", val);
        VolText[3].setText(str);
        OldSliderVol[3] = val;
        SliderVol[3].setProgress(val);

        par = Param2[PARAM2INDEX.PARAM2_FX_REV_DECAY.ordinal()];
        str = String.format(Locale.ENGLISH, "%dms", par);
        VolText[4].setText(str);
        // Decay is stored as 500 to 5000 ms and shifted down by 500 for the slider; for example,
        // 1200 ms becomes position 700.
        par -= 500;
        OldSliderVol[4] = par;
        SliderVol[4].setProgress(par);

        // Pre-delay needs no offset: the stored milliseconds equal the position.
        par = Param2[PARAM2INDEX.PARAM2_FX_REV_PREDELAY.ordinal()];
        str = String.format(Locale.ENGLISH, "%dms", par);
        VolText[5].setText(str);
        OldSliderVol[5] = par;
        SliderVol[5].setProgress(par);
    }

    /**
     * Each case rejects an unchanged position, updates the label, converts back to the stored form
     * and returns if the stored value already matches; otherwise it stores the value and picks the
     * command for DoTx.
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
            int by;
            int cmd;
            // Moves made by setProgress in updateFx arrive with fromUser false and are not sent.
            if (!fromUser)
                return;
            // Identity match against the bound sliders. Each branch of the switch either returns
            // early or sets cmd, so DoTx runs only after a stored value has actually changed.
            for (i = 0; i < 6; i++) {
                if (seekBar.equals(SliderVol[i])) {
                    switch (i) {
                        case 0:
                            index = PARAMINDEX.PARAM_FX_ECHO_VOL.ordinal();
                            if (progress == OldSliderVol[i])
                                return;
                            OldSliderVol[i] = progress;   // 防止来回抽动时重复读写
                            str = String.format(Locale.ENGLISH, "%d", progress);
                            VolText[i].setText(str);
                            // Param is a byte array, so Param[index] is sign-extended when
                            // promoted to int; masking with 0x7f leaves a level of 0 to 127 to
                            // compare against.
                            int p_val =  Param[index] & 0x7f;    // 去掉BYPASS位
                            if (progress == p_val)  // 控制数据根本没有变化
                                return;
                            // 要保存并维护BYPASS位！
                            by = Param[index] & 0x80;
                            // The new level goes into bits 0 to 6 and the saved top bit is ORed
                            // back in; progress is at most 100 and never reaches bit 7. For
                            // example, with a stored 0xB2 and progress 60, by = 0x80 and the byte
                            // written is 0xBC.
                            p_val =  progress;
                            p_val |= by;
                            Param[index] = (byte) p_val;   // 控制消息发回的值
                            // All three echo sliders send this same command with both further
                            // arguments 0, so DoTx is not told which of them moved.
                            cmd = MainActivity.UARTCMD_FX_ECHO;
                            break;
                        case 1:
                            index = PARAM2INDEX.PARAM2_FX_ECHO_DELAY.ordinal();
                            if (progress == OldSliderVol[i])
                                return;
                            OldSliderVol[i] = progress;   // 防止来回抽动时重复读写
                            // Positions 0 to 499 become 1 to 500 ms, undoing the -1 in updateFx;
                            // position 99 becomes 100 ms.
                            value = progress + 1;
                            str = String.format(Locale.ENGLISH, "%dms", value);
                            VolText[i].setText(str);
                            if (value == Param2[index])  // 控制消息发回的值
                                return;
                            Param2[index] = (short) value;
                            cmd = MainActivity.UARTCMD_FX_ECHO;
                            break;
                        case 2:
                            index = PARAMINDEX.PARAM_FX_ECHO_RPT.ordinal();
                            if (progress == OldSliderVol[i])
                                return;
                            OldSliderVol[i] = progress;   // 防止来回抽动时重复读写
                            value = progress;
                            str = String.format(Locale.ENGLISH, "%d", value);
                            VolText[i].setText(str);
                            // Param[index] is sign-extended for this compare; slider values 0 to
                            // 90 are positive, so a match means the stored byte holds exactly that
                            // count.
                            if (value == Param[index])  // 控制消息发回的值
                                return;
                            Param[index] = (byte) value;
                            cmd = MainActivity.UARTCMD_FX_ECHO;
                            break;
                        case 3:
                            index = PARAMINDEX.PARAM_FX_REV_MIX.ordinal();
                            if (progress == OldSliderVol[i])
                                return;
                            OldSliderVol[i] = progress;   // 防止来回抽动时重复读写
                            str = String.format(Locale.ENGLISH, "%d", progress);
                            VolText[i].setText(str);
                            // Same top-bit handling as echo volume: only bits 0 to 6 are compared,
                            // and the new level is then written with the stored top bit kept.
                            p_val =  Param[index] & 0x7f;    // 去掉BYPASS位
                            if (progress == p_val)  // 控制数据根本没有变化
                                return;
                            // 要保存并维护BYPASS位！
                            by = Param[index] & 0x80;
                            p_val =  progress;
                            p_val |= by;
                            Param[index] = (byte) p_val;   // 控制消息发回的值
                            // Mix, decay and pre-delay all send the reverb command.
                            cmd = MainActivity.UARTCMD_FX_REV;
                            break;
                        case 4:
                            index = PARAM2INDEX.PARAM2_FX_REV_DECAY.ordinal();
                            if (progress == OldSliderVol[i])
                                return;
                            OldSliderVol[i] = progress;   // 防止来回抽动时重复读写
                            // Positions 0 to 4500 become 500 to 5000 ms; position 700 gives 1200
                            // ms, and every result fits in the short.
                            value = progress + 500;
                            str = String.format(Locale.ENGLISH, "%dms", value);
                            VolText[i].setText(str);
                            if (value == Param2[index])  // 控制消息发回的值
                                return;
                            Param2[index] = (short) value;
                            cmd = MainActivity.UARTCMD_FX_REV;
                            break;
                        case 5:
                            index = PARAM2INDEX.PARAM2_FX_REV_PREDELAY.ordinal();
                            if (progress == OldSliderVol[i])
                                return;
                            OldSliderVol[i] = progress;   // 防止来回抽动时重复读写
                            value = progress;
                            str = String.format(Locale.ENGLISH, "%dms", value);
                            VolText[i].setText(str);
                            if (value == Param2[index])  // 控制消息发回的值
                                return;
                            Param2[index] = (short) value;
                            cmd = MainActivity.UARTCMD_FX_REV;
                            break;
                        default:
                            return;
                    }

                    ((MainActivity) getActivity()).DoTx(cmd, 0, 0);
                    return;
                }
            }
        }
    };
}
