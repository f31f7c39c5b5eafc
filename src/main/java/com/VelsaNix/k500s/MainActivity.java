/*
 * Controls a BLE-connected audio processor: it scans for devices, binds BluetoothLeService, runs a
 * framed request/reply protocol and keeps local copies of the device's parameters, which four tab
 * fragments display. A connection advances through service broadcasts to a CONNECT exchange. Then
 * PREREAD fetches system bytes, the data length and a checksum, and repeated READ_DATA requests
 * fill m_userdata_buf in chunks until UpdateParam can unpack it into Param, Param2 and the EQ
 * arrays. DoTx builds each outgoing command in Com_Qbuf, and WriteTxCmd frames and writes it. Only
 * one command is outstanding at a time, because ComStatus stays at S_COM_RX until DoRx assembles a
 * valid reply and ProcessRx dispatches it. A background thread posts a tick every 50 ms to
 * Rxhandler on the main thread; that handler drives the reply timeouts, connection timeouts,
 * heartbeat and scan-list refresh.
 */
package com.VelsaNix.k500s;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener{

	public static final String TAG = "lct_tag";

	/**
	 * Compared with the third byte of a CONNECT reply (rx_buf0[2]); on a mismatch the link is
	 * dropped with a device-version toast.
	 */
	public static final int CONNECT_VER = 4;
	/**
	 * PRODUCT_NO and PRODUCT_VER must equal m_sysdata_buf[1] and m_sysdata_buf[2] of the PREREAD
	 * reply, or the link is dropped.
	 */
	public static final int PRODUCT_VER = 1;
	public static final int PRODUCT_NO = 24;

	/**
	 * Set to 1 by ConnectDevice so that GATT disconnects trigger reconnects; cleared by service
	 * discovery, the fifth disconnect, the connection timeout and onDestroy.
	 */
	public int connect_can_retry;
	/**
	 * Incremented on each disconnect while retry is allowed; a reconnect is made only while it
	 * stays below 5, so ConnectDevice's reset to 0 allows at most four reconnects.
	 */
	public int connect_retry;
	/**
	 * When nonzero, each 50 ms tick counts it up; at 25 it is cleared and service discovery runs
	 * again. Disconnects and reply timeouts reset it to 0.
	 */
	public int connect_tm;
	public static final int S_DISCONNECT=0;
	public static final int S_BLE_CONNECT=1;
	public static final int S_CONNECT=2;
	/**
	 * Moves from S_DISCONNECT to S_BLE_CONNECT on the GATT connect broadcast, and to S_CONNECT
	 * only after the full parameter read passes its checksum. DoTx refuses to send only in
	 * S_DISCONNECT, so the handshake commands go out while in S_BLE_CONNECT.
	 */
	public int connect_status;

	//通信状态
	public static final int S_COM_IDLE=0;
	/**
	 * ComStatus values: IDLE lets DoTx write immediately, TX is set just before WriteTxCmd, and RX
	 * means a reply is awaited. ProcessRx ignores frames that arrive outside RX.
	 */
	public static final int S_COM_TX=1;
	public static final int S_COM_RX=2;		//接收状态

	public int connect_getparam_tm;
	public int connect_getparam_flag;

	/**
	 * When true, onCreate builds progressdialog and the connection steps show it or hide it;
	 * init_t sets it back to true.
	 */
	public static boolean use_progressdlg=true;

	BluetoothLeService mBluetoothLeService;

	ProgressDialog progressdialog;
	/**
	 * Countdown in 50 ms ticks: 100 is 5 s and 200 is 10 s. When it reaches 0, the handler treats
	 * the connection attempt as timed out and disconnects.
	 */
	public static int connect_progress_dlg_tm;
	public static int testflag;

	/**
	 * Reply deadline in 50 ms ticks, set by DoTx: 20 (1 s) for most commands, 40 for USERMODE, 60
	 * for CONNECT. DoRx zeroes it on a valid frame; if it counts down to 0 while in S_COM_RX, the
	 * link is dropped.
	 */
	public int ComTimeout;
	int ble_rx_enbale;
	int ble_rx_enbale_tmcnt;
	int ble_timecnt;

	byte rx_databuf[];

	/**
	 * Unit is one Rxhandler tick of 50 ms, so 20 ticks is 1 s.
	 */
	public static final int COMM_TMOUT=20;
	/**
	 * Command ids go in Com_Qbuf[1]. The device answers with a first payload byte equal to the id
	 * XOR 0xFF; for example, READ_DATA 64 comes back as 0xBF.
	 */
	public static final int UARTCMD_READ_DATA=64;
	public static final int UARTCMD_PRESAVE=65;
	public static final int UARTCMD_SAVE_DATA=66;
	public static final int UARTCMD_SAVE_END=67;
	public static final int UARTCMD_NULL=0;
	public static final int UARTCMD_USERMODE=1;
	public static final int UARTCMD_MUSIC=2;
	public static final int UARTCMD_MUSIC_EQ=3;
	public static final int UARTCMD_EQ_RESET=4;
	public static final int UARTCMD_MIC=5;
	public static final int UARTCMD_PLAY=6;
	public static final int UARTCMD_MIC_EQ=7;
	public static final int UARTCMD_IR_CONFIG=8;
	public static final int UARTCMD_FX_VOL=9;
	public static final int UARTCMD_FX_DEFVOL=10;
	public static final int UARTCMD_FX_REV=11;
	public static final int UARTCMD_3BAND_EQ=12;
	public static final int UARTCMD_FX_ECHO=13;
	public static final int UARTCMD_MAINOUT_L=14;
	public static final int UARTCMD_BITS=15;
	public static final int UARTCMD_MAINOUT_LEQ=16;
	public static final int UARTCMD_MAINOUT_LXOVER=17;
	public static final int UARTCMD_FX_MICDIR=18;
	public static final int UARTCMD_FX_WET=19;
	public static final int UARTCMD_SETDEFAULT=20;
	public static final int UARTCMD_MUTE=21;
	public static final int UARTCMD_SAVE=22;
	public static final int UARTCMD_SETLOGO=23;
	public static final int UARTCMD_GETID=24;			//获取产品id
	public static final int UARTCMD_SETACTIVE=25;
	public static final int UARTCMD_GETACTIVE=26;
	public static final int UARTCMD_PINK=27;
	public static final int UARTCMD_CONNECT=28;
	public static final int UARTCMD_READ=29;
	public static final int UARTCMD_SAVE1=30;
	public static final int UARTCMD_UPDATEFW=31;
	public static final int UARTCMD_KEY=32;				//手机模拟按键
	public static final int UARTCMD_UIMODE=33;
	public static final int UARTCMD_SWMODE=34;
	public static final int UARTCMD_BACKLIGHT=35;
	public static final int UARTCMD_SET_PSW=36;
	public static final int UARTCMD_SET_ACTIVECNT=37;
	public static final int UARTCMD_SET_AUTH=38;
	public static final int UARTCMD_RESET_PSW=39;
	public static final int UARTCMD_RESET_ACTIVE=40;
	public static final int UARTCMD_CLR_AUTH=41;
	public static final int UARTCMD_VERIFY_PSW=42;
	public static final int UARTCMD_LOCKKEY_MODE=43;
	public static final int UARTCMD_LOCKKEY_NEWPSW=44;
	public static final int UARTCMD_ADMIN_MODE=45;
	public static final int UARTCMD_ADMIN_NEWPSW=46;
	public static final int UARTCMD_GETBOOSTSW=47;
	public static final int UARTCMD_SETBOOSTSW=48;
	public static final int UARTCMD_BOOSTEQ=49;
	public static final int UARTCMD_GETBOOSTEQ=50;
	public static final int UARTCMD_SAVEBOOSTEQ=51;
	public static final int UARTCMD_GETCUSTOM=52;
	public static final int UARTCMD_SETCUSTOM=53;
	public static final int UARTCMD_LEARN_BAUDRATE=54;
	public static final int UARTCMD_WIFI_RESET=55;			//wifi复位
	public static final int UARTCMD_MUTE3=56;
	public static final int UARTCMD_REC=57;			//录音
	public static final int UARTCMD_ECHOTYPE=58;			//回声
	public static final int UARTCMD_POWERMODE=59;			//电源管理
	public static final int UARTCMD_EQLINK=60;			//麦克EQ链接
	public static final int UARTCMD_WORMODE=61;			//工作模式
	public static final int UARTCMD_SPKXOVER=62;			//扬声器分频
	public static final int UARTCMD_PREREAD=63;
	public static final int UARTCMD_LEARN_START=68;
	public static final int UARTCMD_GETCUSTOM2=69;
	public static final int UARTCMD_SETCUSTOM2=70;
	public static final int UARTCMD_LEARN_SAVE=71;
	public static final int UARTCMD_MIC_DENOISECNT=72;		//麦克去躁次数
	public static final int UARTCMD_BT_UPDATE=73;
	public static final int UARTCMD_BT_UPDATE_DATA=74;


	static final int scan_reqestcode = 1501;
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	String mDeviceName;
	String mDeviceAddress;

	/**
	 * Holds one of the S_COM_* values and serialises commands, so that only one is on the link.
	 */
	int ComStatus;
	/**
	 * Id of a command built while another was outstanding. Every build writes the same Com_Qbuf,
	 * so only the newest pending command survives.
	 */
	int Com_Qcmd;
	/**
	 * Com_Qbuf[0] counts the bytes that follow (the command id plus its payload), and Com_Qbuf[1]
	 * is the id; WriteTxCmd relies on this layout.
	 */
	public byte Com_Qbuf[]=new byte[512];
	int Com_QbufLen;
	int m_LastTxCmd;

	private BluetoothGattCharacteristic mNotifyCharacteristic;
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics =
			new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

	/**
	 * Four bytes read little-endian from the end of the device's user block by UpdateParam.
	 */
	public static int ParamSW;
	/**
	 * 256 slots each, but only the first PEQCOFTLEN (81) are exchanged; a band's slot is the
	 * PEQCOFINDEX_* of its group plus the band number. On the wire, the type takes 3 bits, Q takes
	 * 12 bits and the gain is a sign bit plus a one-byte magnitude.
	 */
	public static short []ParamEQG=new short[256];
	public static short []ParamEQF=new short[256];
	public static short []ParamEQQ=new short[256];
	public static short []ParamEQT=new short[256];

	public static int m_mute_flag;
	public static int Param_usermode;
	public static int swmode;
	/**
	 * bt_new_status is the status byte from a CONNECT reply received while connected (rx_buf0[3]).
	 * UpdatePP copies it into bt_status when the two differ.
	 */
	public static int bt_status;
	public static int bt_new_status;

	public static int current_ch;
	public static int current_page;
	public static int[] m_tag_fresh_flag=new int[4];

	public static final int EQTYPE_PEQ=0;
	public static final int EQTYPE_LS=1;
	public static final int EQTYPE_HS=2;
	public static final int EQTYPE_LP=3;
	public static final int EQTYPE_HP=4;

	public static final int LHTYPE_FLAT=0;
	public static final int LHTYPE_BS6=1;
	public static final int LHTYPE_BS12=2;
	public static final int LHTYPE_BS18=3;
	public static final int LHTYPE_BS24=4;
	public static final int LHTYPE_BW6=5;
	public static final int LHTYPE_BW12=6;
	public static final int LHTYPE_BW18=7;
	public static final int LHTYPE_BW24=8;
	public static final int LHTYPE_LK24=9;
	public static final int LHTYPE_LAST=10;

	public static final int N_SENDPARAM=30;

	//---MVOL
	public static final int DEF_MIC_DEFVOL=35;
	public static final int MIN_MIC_DEFVOL=0;
	public static final int MAX_MIC_DEFVOL=84;
	//---MAXVOL
	public static final int DEF_MIC_MAXVOL=84;
	public static final int MIN_MIC_MAXVOL=0;
	public static final int MAX_MIC_MAXVOL=84;
	//---降噪
	public static final int DEF_MIC_DENOISE=15;
	public static final int MIN_MIC_DENOISE=0;
	public static final int MAX_MIC_DENOISE=41;
	//---回音
	public static final int DEF_FBX_LEVEL=2;
	public static final int MIN_FBX_LEVEL=0;
	public static final int MAX_FBX_LEVEL=4;
	//---选通
	public static final int DEF_MIC_EXC=0;
	public static final int MIN_MIC_EXC=0;
	public static final int MAX_MIC_EXC=6;
	//---MIC VOL
	public static final int DEF_MIC_VOL=35;
	public static final int MIN_MIC_VOL=0;
	public static final int MAX_MIC_VOL=80;

	public static final int DEF_MIC_HPTYPE=0;
	public static final int MIN_MIC_HPTYPE=0;
	public static final int MAX_MIC_HPTYPE=1;
	public static final int DEF_MIC_LPTYPE=0;
	public static final int MIN_MIC_LPTYPE=0;
	public static final int MAX_MIC_LPTYPE=1;
	public static final int DEF_MICHPFREQ=51;
	public static final int MIN_MICHPFREQ=20;
	public static final int MAX_MICHPFREQ=250;
	public static final int DEF_MICLPFREQ=20000;
	public static final int MIN_MICLPFREQ=4000;
	public static final int MAX_MICLPFREQ=20000;
	public static final int DEF_MICDENOISECNT=2;
	public static final int MIN_MICDENOISECNT=0;
	public static final int MAX_MICDENOISECNT=5;
	public static final int DEF_MICEQLINK=1;
	public static final int MIN_MICEQLINK=0;
	public static final int MAX_MICEQLINK=1;
	public static final int DEF_MIC_IN_LEVEL=100;

	public static final int DEF_EQ_G=0;
	public static final int DEF_EQ_ADJ_Q=10;
	public static final int MIN_EQ_G=(-240);
	public static final int MAX_EQ_G=240;
	public static final int MIN_EQ_FREQ=20;
	public static final int MAX_EQ_FREQ=20000;
	public static final int DEF_PEQ_Q=10;
	public static final int MIN_PEQ_Q=4;
	public static final int MAX_PEQ_Q=999;
	public static final int DEF_LSEQ_Q=7;
	public static final int MIN_LSEQ_Q=4;
	public static final int MAX_LSEQ_Q=20;
	public static final int K_EQ=2;

	//---COMP
	public static final int DEF_COMP_LV=10;
	public static final int MIN_COMP_LV=0;
	public static final int MAX_COMP_LV=50;
	public static final int DEF_COMP_RA=4;
	public static final int MIN_COMP_RA=2;
	public static final int MAX_COMP_RA=100;
	public static final int DEF_COMP_AT=1;
	public static final int MIN_COMP_AT=1;
	public static final int MAX_COMP_AT=90;
	public static final int DEF_COMP_RT=1;
	public static final int MIN_COMP_RT=1;
	public static final int MAX_COMP_RT=25;

	//---MIXER
	public static final int DEF_MIXER_LEVEL=50;
	public static final int DEF_MIXER_LEVEL_2=50;
	public static final int DEF_MIXER_LEVEL_REV=50;
	public static final int MIN_MIXER_LEVEL=0;
	public static final int MAX_MIXER_LEVEL=100;
	public static final int DEF_MIXOUT_VOL=99;
	public static final int MIN_MIXOUT_VOL=0;
	public static final int MAX_MIXOUT_VOL=99;
	public static final int DEF_MIXOUT_MIC=80;
	public static final int MIN_MIXOUT_MIC=0;
	public static final int MAX_MIXOUT_MIC=80;
	public static final int DEF_MIXOUT_MUSIC=80;
	public static final int MIN_MIXOUT_MUSIC=0;
	public static final int MAX_MIXOUT_MUSIC=80;
	public static final int DEF_MIXOUT_DELAY=0;
	public static final int MIN_MIXOUT_DELAY=0;
	public static final int MAX_MIXOUT_DELAY=50;

	//---OUTPUT FREQ
	public static final int DEF_MAINHPFREQ=20;
	public static final int MIN_MAINHPFREQ=20;
	public static final int MAX_MAINHPFREQ=20000;
	public static final int DEF_MAINLPFREQ=20000;
	public static final int MIN_MAINLPFREQ=20;
	public static final int MAX_MAINLPFREQ=20000;
	public static final int DEF_SWHPFREQ=20;
	public static final int MIN_SWHPFREQ=20;
	public static final int MAX_SWHPFREQ=300;
	public static final int DEF_SWFREQ=125;
	public static final int MIN_SWFREQ=50;
	public static final int MAX_SWFREQ=300;
	public static final int DEF_SWMODE=1;
	public static final int MIN_SWMODE=0;
	public static final int MAX_SWMODE=2;
	public static final int DEF_DANCE_MICTH=10;
	public static final int MIN_DANCE_MICTH=0;
	public static final int MAX_DANCE_MICTH=60;
	public static final int DEF_DANCE_MICTM=5;
	public static final int MIN_DANCE_MICTM=1;
	public static final int MAX_DANCE_MICTM=30;

	//---REV
	public static final int DEF_REV_LEVEL=100;
	public static final int MIN_REV_LEVEL=0;
	public static final int MAX_REV_LEVEL=100;
	public static final int DEF_REV_SIZE=1;
	public static final int MIN_REV_SIZE=0;
	public static final int MAX_REV_SIZE=2;
	public static final int DEF_REV_DIRLEVEL=0;
	public static final int MIN_REV_DIRLEVEL=0;
	public static final int MAX_REV_DIRLEVEL=100;
	public static final int DEF_REV_DIF=0;
	public static final int MIN_REV_DIF=0;
	public static final int MAX_REV_DIF=100;
	public static final int DEF_REV_EARLY=80;
	public static final int MIN_REV_EARLY=0;
	public static final int MAX_REV_EARLY=100;
	public static final int DEF_REV_DUMP=85;
	public static final int MIN_REV_DUMP=20;
	public static final int MAX_REV_DUMP=99;
	public static final int DEF_REV_BW=90;
	public static final int MIN_REV_BW=20;
	public static final int MAX_REV_BW=99;
	public static final int DEF_REV_OUTHP=150;
	public static final int MIN_REV_OUTHP=20;
	public static final int MAX_REV_OUTHP=1000;
	public static final int DEF_REV_OUTLP=12500;
	public static final int MIN_REV_OUTLP=4000;
	public static final int MAX_REV_OUTLP=16000;
	public static final int DEF_REV_DECAY=2450;
	public static final int MIN_REV_DECAY=500;
	public static final int MAX_REV_DECAY=5000;
	public static final int DEF_REV_PREDELAY=20;
	public static final int MIN_REV_PREDELAY=0;
	public static final int MAX_REV_PREDELAY=100;

	//---ECHO
	public static final int DEF_ECHO_LEVEL=100;
	public static final int MIN_ECHO_LEVEL=0;
	public static final int MAX_ECHO_LEVEL=100;
	public static final int DEF_ECHO_REPEAT=58;
	public static final int MIN_ECHO_REPEAT=0;
	public static final int MAX_ECHO_REPEAT=90;
	public static final int DEF_ECHO_RDELAY=50;
	public static final int MIN_ECHO_RDELAY=0;
	public static final int MAX_ECHO_RDELAY=100;
	public static final int DEF_ECHO_DIRLEVEL=15;
	public static final int MIN_ECHO_DIRLEVEL=0;
	public static final int MAX_ECHO_DIRLEVEL=100;
	public static final int DEF_ECHO_DELAY=215;
	public static final int MIN_ECHO_DELAY=1;
	public static final int MAX_ECHO_DELAY=500;
	public static final int DEF_ECHO_DUMP=64;
	public static final int DEF_ECHO_PREDELAY=20;
	public static final int DEF_ECHO_OUTHP=61;
	public static final int DEF_ECHO_OUTLP=7700;

	//---REC,BASS
	public static final int DEF_REC_VOL=0;
	public static final int MIN_REC_VOL=0;
	public static final int MAX_REC_VOL=3;
	public static final int DEF_BASS_F=52;
	public static final int MIN_BASS_F=40;
	public static final int MAX_BASS_F=125;
	public static final int DEF_BASS_G=0;
	public static final int MIN_BASS_G=0;
	public static final int MAX_BASS_G=10;

	public static final int PEQCOFLEN_MIC=10;
	public static final int PEQCOFLEN_MUSIC=7;
	public static final int PEQCOFLEN_MAINOUT=14;
	public static final int PEQCOFLEN_SUROUT=10;
	public static final int PEQCOFLEN_COUT=10;
	public static final int PEQCOFLEN_SWOUT=10;
	public static final int PEQCOFLEN_REV=5;
	public static final int PEQCOFLEN_ECHO=5;

	/**
	 * Each group's start is the previous start plus that group's length: MIC 0, MIC1 10, MUSIC 20,
	 * MAINOUT 27, SUROUT 41, COUT 51, SWOUT 61, REV 71, ECHO 76, giving PEQCOFTLEN = 81.
	 */
	public static final int PEQCOFINDEX_MIC=0;
	public static final int PEQCOFINDEX_MIC1=(PEQCOFINDEX_MIC+PEQCOFLEN_MIC);
	public static final int PEQCOFINDEX_MUSIC=(PEQCOFINDEX_MIC1+PEQCOFLEN_MIC);
	public static final int PEQCOFINDEX_MAINOUT=(PEQCOFINDEX_MUSIC+PEQCOFLEN_MUSIC);
	public static final int PEQCOFINDEX_SUROUT=(PEQCOFINDEX_MAINOUT+PEQCOFLEN_MAINOUT);
	public static final int PEQCOFINDEX_COUT=(PEQCOFINDEX_SUROUT+PEQCOFLEN_SUROUT);
	public static final int PEQCOFINDEX_SWOUT=(PEQCOFINDEX_COUT+PEQCOFLEN_COUT);
	public static final int PEQCOFINDEX_REV=(PEQCOFINDEX_SWOUT+PEQCOFLEN_SWOUT);
	public static final int PEQCOFINDEX_ECHO=(PEQCOFINDEX_REV+PEQCOFLEN_REV);
	public static final int PEQCOFTLEN=(PEQCOFINDEX_ECHO+PEQCOFLEN_ECHO);

	/**
	 * Each ordinal indexes Param2 and also fixes the order of the 16-bit little-endian values that
	 * follow the Param bytes in the user block; there are 44 entries before PARAM2_LASTITEM. DoTx
	 * reads neighbours by ordinal arithmetic, for example LDELAY + group, so reordering entries
	 * changes what is sent.
	 */
	public enum PARAM2INDEX {
		PARAM2_MIC_HP,
		PARAM2_MIC_LP,
		PARAM2_MUSIC_HP,
		PARAM2_MUSIC_LP,
		PARAM2_MAINOUT_LHP,
		PARAM2_MAINOUT_LHP1,
		PARAM2_MAINOUT_LLP,
		PARAM2_MAINOUT_LLP1,
		PARAM2_SUROUT_LHP,
		PARAM2_SUROUT_LHP1,
		PARAM2_SUROUT_LLP,
		PARAM2_SUROUT_LLP1,
		PARAM2_COUT_HP,
		PARAM2_COUT_HP1,
		PARAM2_COUT_LP,
		PARAM2_COUT_LP1,
		PARAM2_SWOUT_HP,
		PARAM2_SWOUT_HP1,
		PARAM2_SWOUT_LP,
		PARAM2_SWOUT_LP1,
		PARAM2_REV_OUTHP,
		PARAM2_REV_OUTLP,
		PARAM2_ECHO_OUTHP,
		PARAM2_ECHO_OUTLP,
		PARAM2_FX_REV_DECAY,
		PARAM2_FX_REV_PREDELAY,
		PARAM2_FX_ECHO_DELAY,
		PARAM2_FX_ECHO_PREDELAY,
		PARAM2_FX_ECHO_RDELAY,
		PARAM2_FX_ECHO_RPREDELAY,
		PARAM2_MAINOUT_LDELAY,
		PARAM2_MAINOUT_RDELAY,
		PARAM2_SUROUT_LDELAY,
		PARAM2_SUROUT_RDELAY,
		PARAM2_COUT_DELAY,
		PARAM2_SWOUT_DELAY,
		PARAM2_MIC_BASS,
		PARAM2_MIC_MID_G,
		PARAM2_MIC_MID_F,
		PARAM2_MIC_TREBLE,
		PARAM2_MUSIC_BASS,
		PARAM2_MUSIC_MID_G,
		PARAM2_MUSIC_MID_F,
		PARAM2_MUSIC_TREBLE,
		PARAM2_LASTITEM
	}

	/**
	 * Each ordinal is both an index into Param and a byte offset in the device's user block, with
	 * 141 entries before PARAM_LASTITEM. The four output groups start 20 apart (MAINOUT at 28,
	 * SUROUT 48, COUT 68, SWOUT 88), and MAINOUT_L copies a same-shaped run from any of them.
	 */
	public enum PARAMINDEX {
		PARAM_MUSIC_VOL,
		PARAM_MIC_VOL,
		PARAM_FX_VOL,
		PARAM_MUSIC_DEF,
		PARAM_MUSIC_MAX,
		PARAM_MUSIC_DENOISE,
		PARAM_MUSIC_INPUT,
		PARAM_MUSIC_HPTYPE,
		PARAM_MUSIC_LPTYPE,
		PARAM_MUSIC_PITCH,
		//---10

		PARAM_MIC_DEF,
		PARAM_MIC_MAX,
		PARAM_MIC0_VOL,
		PARAM_MIC1_VOL,
		PARAM_MIC_DENOISE,
		PARAM_MIC_COMP_LV,
		PARAM_MIC_COMP_RA,
		PARAM_MIC_COMP_AT,
		PARAM_MIC_COMP_RT,
		PARAM_MIC_HPTYPE,
		//20

		PARAM_MIC_LPTYPE,
		PARAM_FX_DEF,
		PARAM_VOD_PREGAIN,
		PARAM_AUX_PREGAIN,
		PARAM_BT_PREGAIN,
		PARAM_UDISK_PREGAIN,
		PARAM_OPTI_PREGAIN,
		PARAM_FBX_LEVEL,

		PARAM_MAINOUT_LVOL,
		PARAM_MAINOUT_LVOL1,
		PARAM_MAINOUT_RVOL,
		PARAM_MAINOUT_RVOL1,
		PARAM_MAINOUT_LMIC0,
		PARAM_MAINOUT_LMIC1,
		PARAM_MAINOUT_LMUSICL,
		PARAM_MAINOUT_LMUSICL1,
		PARAM_MAINOUT_LREVL,
		PARAM_MAINOUT_LREVL1,
		PARAM_MAINOUT_LECHOL,
		PARAM_MAINOUT_LECHOL1,
		PARAM_MAINOUT_LCOMP_LV,
		PARAM_MAINOUT_LCOMP_RA,
		PARAM_MAINOUT_LCOMP_AT,
		PARAM_MAINOUT_LCOMP_RT,
		PARAM_MAINOUT_LHPTYPE,
		PARAM_MAINOUT_LHPTYPE1,
		PARAM_MAINOUT_LLPTYPE,
		PARAM_MAINOUT_LLPTYPE1,

		PARAM_SUROUT_LVOL,
		PARAM_SUROUT_LVOL1,
		PARAM_SUROUT_RVOL,
		PARAM_SUROUT_RVOL1,
		PARAM_SUROUT_LMIC0,
		PARAM_SUROUT_LMIC1,
		PARAM_SUROUT_LMUSICL,
		PARAM_SUROUT_LMUSICL1,
		PARAM_SUROUT_LREVL,
		PARAM_SUROUT_LREVL1,
		PARAM_SUROUT_LECHOL,
		PARAM_SUROUT_LECHOL1,
		PARAM_SUROUT_LCOMP_LV,
		PARAM_SUROUT_LCOMP_RA,
		PARAM_SUROUT_LCOMP_AT,
		PARAM_SUROUT_LCOMP_RT,
		PARAM_SUROUT_LHPTYPE,
		PARAM_SUROUT_LHPTYPE1,
		PARAM_SUROUT_LLPTYPE,
		PARAM_SUROUT_LLPTYPE1,

		PARAM_COUT_VOL,
		PARAM_COUT_VOL1,
		PARAM_COUT_RVOL,
		PARAM_COUT_RVOL1,
		PARAM_COUT_MIC0,
		PARAM_COUT_MIC1,
		PARAM_COUT_MUSICL,
		PARAM_COUT_MUSICL1,
		PARAM_COUT_REVL,
		PARAM_COUT_REVL1,
		PARAM_COUT_ECHOL,
		PARAM_COUT_ECHOL1,
		PARAM_COUT_COMP_LV,
		PARAM_COUT_COMP_RA,
		PARAM_COUT_COMP_AT,
		PARAM_COUT_COMP_RT,
		PARAM_COUT_HPTYPE,
		PARAM_COUT_HPTYPE1,
		PARAM_COUT_LPTYPE,
		PARAM_COUT_LPTYPE1,

		PARAM_SWOUT_VOL,
		PARAM_SWOUT_VOL1,
		PARAM_SWOUT_RVOL,
		PARAM_SWOUT_RVOL1,
		PARAM_SWOUT_MIC0,
		PARAM_SWOUT_MIC1,
		PARAM_SWOUT_MUSICL,
		PARAM_SWOUT_MUSICL1,
		PARAM_SWOUT_REVL,
		PARAM_SWOUT_REVL1,
		PARAM_SWOUT_ECHOL,
		PARAM_SWOUT_ECHOL1,
		PARAM_SWOUT_COMP_LV,
		PARAM_SWOUT_COMP_RA,
		PARAM_SWOUT_COMP_AT,
		PARAM_SWOUT_COMP_RT,
		PARAM_SWOUT_HPTYPE,
		PARAM_SWOUT_HPTYPE1,
		PARAM_SWOUT_LPTYPE,
		PARAM_SWOUT_LPTYPE1,

		PARAM_FX_REV_MIX,
		PARAM_FX_REV_TYPE,
		PARAM_FX_REV_DIR,
		PARAM_FX_REV_DIF,
		PARAM_FX_REV_ER,
		PARAM_FX_REV_DUMP,

		PARAM_FX_ECHO_TYPE,
		PARAM_FX_ECHO_VOL,
		PARAM_FX_ECHO_RPT,
		PARAM_FX_ECHO_RVOL,
		PARAM_FX_ECHO_RRPT,
		PARAM_FX_ECHO_DUMP,
		PARAM_FX_ECHO_DIR,

		PARAM_FX_ECHO_RDELAY,
		PARAM_FX_ECHO_RPREDELAY,
		PARAM_FX_MICDIR,
		PARAM_FX_WET,
		PARAM_SWMODE,
		PARAM_DANCE_MIC,
		PARAM_DANCE_MICTM,
		PARAM_MUSIC_ATT_TH,
		PARAM_MIC_EXC,
		PARAM_MIC_DENOISECNT,
		PARAM_REC_VOL,
		PARAM_REC_MUSIC,
		PARAM_REC_MIC,
		PARAM_REC_FX,
		PARAM_WORKMODE,
		PARAM_BASS_F,
		PARAM_BASS_G,
		PARAM_MICLINK,
		PARAM_KTV_VOL,
		PARAM_EDIT_MANNER,
		PARAM_LASTITEM
	}

	public static final int DEF_MUSIC_VOL=35;
	public static final int DEF_FX_VOL=35;
	public static final int DEF_C_VOL=64;
	public static final int DEF_SW_VOL=64;
	public static final int MIN_MUSIC_VOL=0;
	public static final int MIN_FX_VOL=0;
	public static final int MIN_C_VOL=0;
	public static final int MIN_SW_VOL=0;
	public static final int MAX_MUSIC_VOL=84;
	public static final int MAX_FX_VOL=84;
	public static final int MAX_C_VOL=80;
	public static final int MAX_SW_VOL=80;
	public static final int DEF_MUSIC_DEFVOL=35;
	public static final int MIN_MUSIC_DEFVOL=0;
	public static final int MAX_MUSIC_DEFVOL=84;
	public static final int DEF_MUSIC_MAXVOL=84;
	public static final int MIN_MUSIC_MAXVOL=0;
	public static final int MAX_MUSIC_MAXVOL=84;
	public static final int DEF_MUSIC_DENOISE=11;
	public static final int DEF_XOVER_TYPE=0;
	public static final int MIN_XOVER_TYPE=0;
	public static final int MAX_XOVER_TYPE=9;
	public static final int DEF_BACKLIGHT=0;
	public static final int MIN_BACKLIGHT=0;
	public static final int MAX_BACKLIGHT=10;
	public static final int DEF_INPUT_USERCH=0;
	public static final int MIN_INPUT_USERCH=0;
	public static final int MAX_INPUT_USERCH=1;
	public static final int DEF_MUSIC_PITCH=7;
	public static final int MIN_MUSIC_PITCH=0;
	public static final int MAX_MUSIC_PITCH=14;
	public static final int MIN_EFFECT_MODE=0;
	public static final int MAX_EFFECT_MODE=4;
	public static final int DEF_EFFECT_MODE=0;
	public static final int DEF_EFFECT_DEF_LEVEL=35;
	public static final int MIN_EFFECT_DEF_LEVEL=0;
	public static final int MAX_EFFECT_DEF_LEVEL=84;
	public static final int DEF_VOD_PREGAIN=12;
	public static final int MIN_VOD_PREGAIN=0;
	public static final int MAX_VOD_PREGAIN=12;
	public static final int DEF_AUX_PREGAIN=12;
	public static final int MIN_AUX_PREGAIN=0;
	public static final int MAX_AUX_PREGAIN=12;
	public static final int DEF_BGM_PREGAIN=12;
	public static final int MIN_BGM_PREGAIN=0;
	public static final int MAX_BGM_PREGAIN=12;
	public static final int DEF_BGM_VOL=64;
	public static final int MIN_BGM_VOL=0;
	public static final int MAX_BGM_VOL=80;

	public static final int DEF_USERMOD=0;
	public static final int MIN_USERMOD=0;
	public static final int MAX_USERMOD=9;

	public static final int MUSIC_CH_VOD=0;
	public static final int MUSIC_CH_AUX=1;
	public static final int MUSIC_CH_BT=2;
	public static final int MUSIC_CH_UDISK=3;
	public static final int MUSIC_CH_OPTI=4;
	public static final int MUSIC_CH_HDMI1=5;
	public static final int MUSIC_CH_HDMI2=6;
	public static final int MUSIC_CH_HDMI3=7;
	public static final int MUSIC_CH_HDMI4=8;
	public static final int MUSIC_CH_ARC=9;

	public static final int DEF_REV_100=10;
	public static final int MIN_REV_100=0;
	public static final int MAX_REV_100=100;

	public static final int SHOW_LOGO_TM=50;
	public static final int BEAT_TM=40;
	public static final int CUSTOMCODE=0x0205;			//当前定制码,两个字节
	public static final int CUSTOMCODE_SUB=0;			//当前定制码modify count
	/**
	 * PREREAD fills indices 0–16 and 17–22. Index 0 becomes the user mode, bit 1 of index 7
	 * becomes the mute state, and index 22 becomes m_input_flag.
	 */
	public static byte m_sysdata_buf[]=new byte[512];
	/**
	 * Receives the device's user block chunk by chunk; PREREAD rejects totals larger than this
	 * buffer.
	 */
	public static byte m_userdata_buf[]=new byte[2048];
	/**
	 * m_userdata_len is the size of the chunk just requested, m_userdata_tlen is the total
	 * announced by PREREAD, and m_userdata_ptr is the offset of the next chunk.
	 */
	public static int m_userdata_len;
	public static int m_userdata_tlen;
	public static int m_userdata_ptr;
	/**
	 * Bit set named by BIT_INP_FLAG_*, saying which optional inputs the device has. init_t
	 * defaults it to bits 1–4 (0x1E), and UpdateParam replaces it with m_sysdata_buf[22].
	 */
	public static int m_input_flag;
	/**
	 * Maps an input-dialog row to a MUSIC_CH_* value, with m_InputStr holding that row's label;
	 * BuildInputListIndex fills both and sets m_InputListCnt.
	 */
	public static short m_InputIndexlist[]=new short[16];
	public static int m_InputListCnt;
	public String[] m_InputStr=new String[16];

	public boolean IsRunning=true;

	int firstshow;
	int firstshow_tm;
	int create_child_flag;

	public static int[] input_tab0={
			MUSIC_CH_VOD,
			MUSIC_CH_AUX,
	};
	public static int[] input_tab1={
			MUSIC_CH_VOD,
			MUSIC_CH_AUX,
			MUSIC_CH_BT,
			MUSIC_CH_UDISK,
			MUSIC_CH_OPTI,
	};
	public static int[] input_tab2={
			MUSIC_CH_VOD,
			MUSIC_CH_AUX,
			MUSIC_CH_BT,
			MUSIC_CH_UDISK,
			MUSIC_CH_OPTI,
			MUSIC_CH_HDMI1,
			MUSIC_CH_HDMI2,
			MUSIC_CH_HDMI3,
			MUSIC_CH_HDMI4,
			MUSIC_CH_ARC,
	};

	/**
	 * Indexed by the MAINOUT_L group number 0–5, giving the first Param index copied: rows 0 and 1
	 * start at MAINOUT_LVOL, rows 2 and 3 at SUROUT_LVOL, row 4 at COUT_VOL and row 5 at
	 * SWOUT_VOL.
	 */
	public static int param_mixer_tab[]={
			PARAMINDEX.PARAM_MAINOUT_LVOL.ordinal(),
			PARAMINDEX.PARAM_MAINOUT_LVOL.ordinal(),
			PARAMINDEX.PARAM_SUROUT_LVOL.ordinal(),
			PARAMINDEX.PARAM_SUROUT_LVOL.ordinal(),
			PARAMINDEX.PARAM_COUT_VOL.ordinal(),
			PARAMINDEX.PARAM_SWOUT_VOL.ordinal(),
	};

	/**
	 * Values 0–5 match the rows of param_mixer_tab and the group numbers MAINOUT_L accepts; DoTx
	 * rejects 6 for that command.
	 */
	public static final int MIXER_MAINOUTL=0;
	public static final int MIXER_MAINOUTR=1;
	public static final int MIXER_SUROUTL=2;
	public static final int MIXER_SUROUTR=3;
	public static final int MIXER_COUT=4;
	public static final int MIXER_SWOUT=5;
	public static final int MIXER_REC=6;

	public static final int BIT_MUTE=31;

	public static final int BIT_MUTE0=0;
	public static final int BIT_COMP0=8;
	public static final int BIT_EQ0=16;
	public static final int BIT_LK=24;

	public static final int BIT_INP_FLAG_DMIC=0;
	public static final int BIT_INP_FLAG_BT=1;
	public static final int BIT_INP_FLAG_UDISK=2;
	public static final int BIT_INP_FLAG_OPTI=3;
	public static final int BIT_INP_FLAG_HDMI=4;

	/**
	 * One byte per PARAMINDEX entry, in the same order; onCreate copies the first PARAM_LASTITEM
	 * (141) bytes into Param until the device's own values arrive.
	 */
	public static byte param_default[]={
			35, 35, 35, 35, 84, 11, 0, 0, 0, 7,
			35, 84, 100, 100, 15, 10, 4, 1, 1, 8,
			0, 35, 12, 12, 6, 6, 6, 2,
			99, 99, 99, 99, 50, 50, 50, 50, 50, 50, 50, 50, 10, 4, 1, 1, 0, 0, 0, 0,
			99, 99, 99, 99, 50, 50, 50, 50, 50, 50, 50, 50, 10, 4, 1, 1, 0, 0, 0, 0,
			99, 99, 99, 99, 50, 50, 50, 50, 50, 50, 50, 50, 10, 4, 1, 1, 0, 0, 0, 0,
			75, 75, 75, 75, 50, 50, 50, 50, 50, 50, 50, 50, 10, 4, 1, 1, 0, 0, 8, 8,
			100, 0, 0, 0, 100, 85,
			0, 100, 58, 100, 58, 64, 15,
			50, 50, 50, 50,
			1, 10, 5, 0, 0, 2,
			99, 50, 50, 50,
			0, 52, 0, 1, 35, 0, 0,
	};

	/**
	 * One default per PARAM2INDEX entry, 44 in all, copied into Param2 by onCreate.
	 */
	public static short param2_default[]={
			51, 20000, 20, 20000,
			20, 20, 20000, 20000,
			20, 20, 20000, 20000,
			20, 20, 20000, 20000,
			20, 20, 125, 125,
			150, 12500, 61, 7700,
			2450, 20, 215, 20, 215, 20,
			0, 0, 0, 0, 0, 0,
			240, 240, 1000, 240,
			240, 240, 1000, 240,
	};

	/**
	 * Local copies of the device settings. DoTx packs outgoing commands from them, and UpdateParam
	 * overwrites them from the user block.
	 */
	public static byte[] Param=new byte[256];
	public static short[] Param2=new short[256];

	private View TopLayout;
	private View BarLayout;

	TextView TitleText;
	public static TextView TextVInput;
	ImageView logo_img;

	public static ToggleButton BtnConnect;
	public static Button BtnInput;

	public static Button BtnPP;
	public static Button BtnPrev;
	public static Button BtnNext;
	public static ToggleButton BtnMute;

	/**
	 * Order matches the setTabSelection indices 0–3: main, EQ, FX, output.
	 */
	public static ToggleButton []BtnTab=new ToggleButton[4];

	private FragmentManager fragmentManager;
	public MainFragment mainFragment;
	public EqFragment eqFragment;
	public FxFragment fxFragment;
	public OutputFragment outputFragment;

	private static final int REQUEST_ENABLE_BT = 1;
	public final static int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;
	public BluetoothAdapter mBluetoothAdapter;
	public ScanFragment scanFragment;

	/**
	 * Sets up the views and fragments, binds the BLE service, starts the tick thread, loads
	 * default parameters and builds the dialogs. The service reference stays null until
	 * onServiceConnected, which is why many later calls check it first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Log.i(TAG,"--------------Main onCreateView");
		setContentView(R.layout.activity_main);
		initViews();
		fragmentManager = getFragmentManager();

		// Runs before create_child and the dialog setup because it nulls progressdialog and resets
		// the protocol state that those steps and later ticks depend on.
		init_t();

		m_connect_cnt=0;

		firstshow=0;
		firstshow_tm=SHOW_LOGO_TM;

		create_child_flag=0;
		create_child();
		setTabSelection(0);

		Intent gattServiceIntent =new Intent(this, BluetoothLeService.class);

		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		IsRunning=true;
		// Starts the 50 ms tick thread; it keeps posting until onDestroy clears IsRunning.
		new Thread(new ThreadProcessRx()).start();

		for(int i=0;i<PARAMINDEX.PARAM_LASTITEM.ordinal();i++) Param[i]=param_default[i];
		for(int i=0;i<PARAM2INDEX.PARAM2_LASTITEM.ordinal();i++) Param2[i]=param2_default[i];
		ParamSW=0;
		// Every EQ slot starts at 1000 for frequency, 0 for gain and 10 for Q, until UpdateParam
		// loads the device values.
		for(int i=0;i<256;i++) {
			ParamEQF[i] = 1000;
			ParamEQG[i] = 0;
			ParamEQQ[i] = 10;
		}

		if(use_progressdlg){
			progressdialog =new ProgressDialog(this);
			progressdialog.setMessage(getString(R.string.connectting));
			progressdialog.setCanceledOnTouchOutside(false);
			progressdialog.setCancelable(false);//点击屏幕或按物理返回键，dialog不消失
		}
		waitdialog =new ProgressDialog(this);
		waitdialog.setMessage(getString(R.string.waitting));
		waitdialog.setCanceledOnTouchOutside(false);
		waitdialog.setCancelable(false);

		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			finish();
		}

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// Turns the adapter on without asking the user; ShowScanFrame still checks isEnabled,
		// because enabling completes asynchronously.
		if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
		}

		dev_cnt=0;

		// On Android 6 and later, BLE scan results require location permission, so it is requested
		// here if not yet granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(
						MainActivity.this,
						new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
						REQUEST_CODE_ACCESS_COARSE_LOCATION
				);
			}
		}
	}

	/**
	 * Resets every connection, protocol and parameter-tracking field to its idle value, then
	 * rebuilds the input list from the default input flags.
	 */
	void init_t(){
		testflag=0;
		connect_can_retry=0;
		connect_retry=0;
		connect_tm=0;
		connect_status=S_DISCONNECT;

		connect_getparam_tm=0;
		connect_getparam_flag=0;
		use_progressdlg=true;

		mBluetoothLeService=null;

		progressdialog=null;
		connect_progress_dlg_tm=0;

		ComTimeout=0;
		ble_rx_enbale=0;
		ble_rx_enbale_tmcnt=0;
		ble_timecnt=0;

		rx_chksum=0;
		rx_len=0;
		send_parambuf_ptr=0;
		send_parambuf_len=0;
		send_parambuf_chksum=0;

		ComStatus=S_COM_IDLE;
		Com_Qcmd=0;
		Com_QbufLen=0;
		m_LastTxCmd=0;

		rx_byte0=0;
		rx_byte1=0;
		rx_byte2=0;
		rx_state=0;
		rx_wprx=0;
		rx_packflag=0;
		testcnt=0;
		okcnt=0;
		txtmcnt=0;

		ParamSW=0;
		Param_usermode=0;
		m_mute_flag=0;
		ParamSize=0;
		ParamOfs=0;
		Paramok=0;
		ParamChksum=0;

		current_ch=0;
		current_page=0;

		IsRunning=true;

		delay_to_connect_tm=0;
		delay_to_connect_flag=0;

		firstshow=0;
		firstshow_tm=0;
		create_child_flag=0;
		m_test=0;

		for(int i=0;i<4;i++) m_tag_fresh_flag[i]=0;
		// (1<<1)|(1<<2)|(1<<3)|(1<<4) = 0x1E, so BuildInputListIndex produces all 10 rows: both
		// fixed inputs, BT, U-disk, optical, the four HDMI inputs and ARC.
		m_input_flag=((1<<BIT_INP_FLAG_BT)|(1<<BIT_INP_FLAG_UDISK)|(1<<BIT_INP_FLAG_OPTI)|(1<<BIT_INP_FLAG_HDMI));
		BuildInputListIndex();
	}

	int m_test;

	/**
	 * rx_chksum is a byte, so the running sum wraps modulo 256; a frame is accepted only when it
	 * ends at 0.
	 */
	byte rx_chksum;
	byte rx_len;
	/**
	 * rx_buf0 holds the payload of the frame being assembled; ProcessRx reads the command from
	 * index 0.
	 */
	byte rx_buf1[]=new byte[2048];
	byte rx_buf0[]=new byte[2048];
	byte send_parambuf[]=new byte[2048];
    int send_parambuf_ptr;
	int send_parambuf_len;
	int send_parambuf_chksum;

	byte tx_buf0[]=new byte[512];
	byte txtmpbuf[]=new byte[128];
	int txtmcnt;

	/**
	 * DoRx parser state: 0 waits for the header, 1 reads the length, 2 expects a zero byte, 3
	 * collects the payload and then the checksum.
	 */
	int rx_state;
	int rx_wprx;
	int rx_packflag;

	int testcnt,okcnt;
	int m_connect_cnt;

	ProgressDialog waitdialog;



	/**
	 * Stops any running scan, restores the top and bottom controls and returns to the last main or
	 * EQ page recorded in current_page.
	 */
	public void HideScanFrame(){
		if(mScanning){
			scanLeDevice(false);
		}
		enableTopBottom(true);
		setTabSelection(current_page);
	}
	/**
	 * Scans only when the adapter is on. It dims and disables the top and bottom controls, then
	 * shows page 4, the scan fragment.
	 */
	public void ShowScanFrame(){
		if(mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled()) {
			enableTopBottom(false);
			setTabSelection(4);
			scanLeDevice(true);
		}else{
			Log.i(TAG,"--------------no blue");
		}
	}

	/**
	 * Alpha 0.7 marks the controls as disabled while the scan page is up.
	 */
	void enableTopBottom(boolean b){
		if(b){
			TopLayout.setAlpha(1.0f);
			BarLayout.setAlpha(1.0f);
		}else{
			TopLayout.setAlpha(0.7f);
			BarLayout.setAlpha(0.7f);
		}
		BtnConnect.setEnabled(b);
		BtnInput.setEnabled(b);
		BtnMute.setEnabled(b);

		for(int i=0;i<4;i++){
			BtnTab[i].setEnabled(b);
		}
	}

	private void initViews() {
		TopLayout = findViewById(R.id.top_layout);
		BarLayout = findViewById(R.id.bar_bg);
		BtnConnect = (ToggleButton) findViewById(R.id.btn_connect);
		BtnConnect.setOnClickListener(ConnectBtnListener);

		BtnMute=(ToggleButton)findViewById(R.id.btn_mute);
		BtnMute.setOnClickListener(MuteBtnListener);

		BtnInput=(Button)findViewById(R.id.btn_input);
		BtnInput.setOnClickListener(InputBtnListener);

		BtnTab[0] = (ToggleButton) findViewById(R.id.btn_main);
		BtnTab[1] = (ToggleButton) findViewById(R.id.btn_eq);
		BtnTab[2] = (ToggleButton) findViewById(R.id.btn_fx);
		BtnTab[3] = (ToggleButton) findViewById(R.id.btn_output);

		for(int i=0;i<4;i++){
			BtnTab[i].setOnClickListener(TabBtnListener);
		}
	}

	/**
	 * Adds all five fragments once in one transaction, so that setTabSelection finds each of them
	 * non-null and only shows or hides it. The flag stops a second call from adding duplicates.
	 */
	public void create_child(){
		if(create_child_flag==0){
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			hideFragments(transaction);
			{
				mainFragment = new MainFragment();
				transaction.add(R.id.content, mainFragment);
			}

			{
				eqFragment = new EqFragment();
				transaction.add(R.id.content, eqFragment);
			}

			{
				fxFragment = new FxFragment();
				transaction.add(R.id.content, fxFragment);
			}

			{
				outputFragment = new OutputFragment();
				transaction.add(R.id.content, outputFragment);
			}

			{
				scanFragment = new ScanFragment();
				transaction.add(R.id.content, scanFragment);
			}

			transaction.commit();
			hideFragments(transaction);
			create_child_flag=1;
		}
	}

	/**
	 * Only indices 0 and 1 are stored in current_page, so opening the scan page (4) does not lose
	 * the page that HideScanFrame returns to. Each call hides all fragments first, so exactly the
	 * chosen one is visible.
	 */
	private void setTabSelection(int index) {
		if(index<=1){
			MainActivity.current_page=index;
		}

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		hideFragments(transaction);

		switch (index) {
			case 0:
				if (mainFragment == null) {
					mainFragment = new MainFragment();
					transaction.add(R.id.content, mainFragment);
				} else {
					transaction.show(mainFragment);
				}
				break;
			case 1:
				if (eqFragment == null) {
					eqFragment = new EqFragment();
					transaction.add(R.id.content, eqFragment);
				} else {
					transaction.show(eqFragment);
				}
				break;
			case 2:
				if (fxFragment == null) {
					fxFragment = new FxFragment();
					transaction.add(R.id.content, fxFragment);
				} else {
					transaction.show(fxFragment);
				}
				break;
			case 3:
				if (outputFragment == null) {
					outputFragment = new OutputFragment();
					transaction.add(R.id.content, outputFragment);
				} else {
					transaction.show(outputFragment);
				}
				break;
			case 4:
				if (scanFragment == null) {
					scanFragment = new ScanFragment();
					transaction.add(R.id.content, scanFragment);
				} else {
					transaction.show(scanFragment);
				}
				break;
		}
		transaction.commit();
	}

	private void clearSelection() {
	}

	/**
	 * Null checks let this run before the fragments exist, as in create_child's first transaction.
	 */
	private void hideFragments(FragmentTransaction transaction) {
		if (mainFragment != null) {
			transaction.hide(mainFragment);
		}
		if (eqFragment != null) {
			transaction.hide(eqFragment);
		}
		if (fxFragment != null) {
			transaction.hide(fxFragment);
		}
		if (outputFragment != null) {
			transaction.hide(outputFragment);
		}
		if (scanFragment != null) {
			transaction.hide(scanFragment);
		}
	}

	/**
	 * Tests resultCode, not requestCode, against scan_reqestcode (1501). It takes the chosen
	 * address from the extras and starts the 100-tick (5 s) progress timeout.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { // request请求码 result结果码
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == scan_reqestcode) {
			Bundle bundle = data.getExtras();
			mDeviceAddress=bundle.getString(EXTRAS_DEVICE_ADDRESS);
			Log.i(TAG,"scan return to main="+mDeviceAddress);

			delay_to_connect_tm=4;
			delay_to_connect_flag=1;

			if(use_progressdlg) {
				Log.i(TAG, "about to SHOW progress dlg");
				Log.i(TAG, "-----can SHOW progress dlg");
				progressdialog.show();
				connect_progress_dlg_tm = 100;
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart~~~");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(TAG, "onRestart~~~");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop~~~");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered only between onResume and onPause, so service broadcasts,
		// including data frames, are not handled while the activity is paused.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		Log.i(TAG,"onResume");
	}
	@Override
	protected void onPause() {
		Log.i(TAG,"onPause~~~");
		super.onPause();
		unregisterReceiver(mGattUpdateReceiver);
		delay_to_connect_flag=0;
	}
	/**
	 * Clearing IsRunning ends the tick thread after its current sleep. The scan is stopped before
	 * unbinding so that no callback runs afterwards.
	 */
	@Override
	protected void onDestroy(){
		Log.i(TAG,"onDestroy~~~");
		IsRunning=false;
		super.onDestroy();

		connect_can_retry=0;

		if(mScanning){
			mScanning=false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}

		unbindService(mServiceConnection);

		mBluetoothLeService=null;
		if(use_progressdlg) {
			progressdialog.dismiss();
		}
		waitdialog.dismiss();
	}

	/**
	 * Takes the service from the local binder and initialises it. Connect, write and disconnect
	 * calls elsewhere depend on this reference being set.
	 */
	private final ServiceConnection mServiceConnection=new ServiceConnection(){
		public void onServiceConnected(ComponentName componentName,IBinder service){
			Log.i(TAG,"about to initialize Bluetooth");
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
			}
		}
		public void onServiceDisconnected(ComponentName componentName){
			Log.i(TAG,"----onServiceDisconnected");
			mBluetoothLeService=null;
		}
	};
	/**
	 * Registered without a handler, so onReceive runs on the main thread, the same thread as
	 * Rxhandler; the shared protocol fields are therefore touched from one thread.
	 */
	private final BroadcastReceiver mGattUpdateReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			String action=intent.getAction();
			if ("com.bletest.ACTION_GATT_CONNECTED".equals(action)) {
				Log.i(TAG,"===========connect="+connect_status);
				m_connect_cnt++;
				// Only the first connect event after a disconnect starts service discovery and the
				// 200-tick (10 s) timeout; repeated events only bump m_connect_cnt.
				if(connect_status==S_DISCONNECT){
					connect_status=S_BLE_CONNECT;
					ble_rx_enbale=0;
					ble_rx_enbale_tmcnt=0;
					txtmcnt=0;
					okcnt=0;

					if(mBluetoothLeService!=null) {
						mBluetoothLeService.lct_get_service_discovery();
						connect_progress_dlg_tm=200;
					}
				}

			} else if ("com.bletest.ACTION_GATT_DISCONNECTED".equals(action)) {
				// Every disconnect closes the GATT, clears the receive counters and shows the
				// toggle as off; a reconnect follows only while ConnectDevice's retry window is
				// open.
				Log.i(TAG,"===========disconnect");
				mBluetoothLeService.close();
				m_connect_cnt--;
				connect_tm=0;
				connect_status=S_DISCONNECT;
				updateConnectionState(0);

				ble_rx_enbale=0;
				ble_rx_enbale_tmcnt=0;
				txtmcnt=0;
				okcnt=0;

				if(connect_can_retry==1){
					connect_retry++;
					// connect_retry reaches 5 on the fifth disconnect, which ends retrying and
					// removes the progress dialog.
					if(connect_retry<5){
						if(mBluetoothLeService!=null) {
							if (mDeviceAddress!= null){
								Log.d(TAG,"=====================================retry to connect="+connect_retry);
								mBluetoothLeService.connect(mDeviceAddress);
							}
						}
					}else{
						connect_can_retry=0;
						if(use_progressdlg) {
							if (progressdialog.isShowing()) {
								progressdialog.hide();
							}
							connect_progress_dlg_tm=0;
						}
					}
				}
			} else if ("com.bletest.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				// Discovery ends the retry window. Enabling notifications leads to the
				// WriteDescriptor broadcast, which continues the handshake.
				connect_can_retry=0;
				if(connect_status>S_DISCONNECT){
					Log.i(TAG,"ACTION_GATT_SERVICES_DISCOVERED=====about to enable rx");
					mBluetoothLeService.enable_ble_rx(true);
					connect_progress_dlg_tm=100;
				}
			} else if ("com.bletest.ACTION_DATA_AVAILABLE".equals(action)) {
				// Raw notification bytes can hold part of a frame or several frames; DoRx carries
				// its parser state across calls.
				rx_databuf=intent.getByteArrayExtra("com.bletest.EXTRA_DATA");

				DoRx(rx_databuf);
			} else if ("com.bletest.WriteDescriptor".equals(action)) {
				// On API 21 and later the MTU is changed first and CONNECT waits for the ChangeMTU
				// broadcast; older versions send CONNECT right after the descriptor write.
				if (android.os.Build.VERSION.SDK_INT >= 21) {
					mBluetoothLeService.lct_set_mtu();	//21==sdk21=5.0
				}else{
					if(connect_status>S_DISCONNECT){
						DoTx(UARTCMD_CONNECT,0,0);
					}
				}
			}else if ("com.bletest.ChangeMTU".equals(action)) {
				Log.i(TAG,"------BluetoothLeService.ACTION_GATT_CHANGE_MTU");
				if(connect_status>S_DISCONNECT){
					DoTx(UARTCMD_CONNECT,0,0);
				}
			}
		}
	};

	byte rx_byte0;
	byte rx_byte1;
	byte rx_byte2;

	/**
	 * Broadcasts and ticks both call this; posting through runOnUiThread keeps the toggle update
	 * on the UI thread.
	 */
	private void updateConnectionState(final int flag){
		MainActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(flag!=0) {
					BtnConnect.setChecked(true);
				}else{
					BtnConnect.setChecked(false);
				}
			}
		});
	}

	/**
	 * Dispatches one checksummed frame from rx_buf0. It drives the handshake (CONNECT, then
	 * PREREAD, then the READ_DATA chunks) and releases the channel lock for any other reply.
	 */
	private void ProcessRx(){
		int i,ptr,cmd;
		ptr=0;
		cmd= (rx_buf0[ptr]&0x000000ff);
		// The device answers with the complement of the command id; for example, 0xE3 XOR 0xFF =
		// 28, which is UARTCMD_CONNECT.
		cmd^=0x000000ff;
		if(ComStatus!=S_COM_RX)return;
		switch (cmd) {
			// After a mode change the whole parameter set is read again, starting with PREREAD.
			case UARTCMD_USERMODE:
				ComStatus = S_COM_IDLE;
				DoTx(UARTCMD_PREREAD, 0, 0);
				break;
			case UARTCMD_PREREAD:
				// Reply layout after the command byte: 17 system bytes, a 2-byte little-endian
				// total length, one checksum byte, then 6 more system bytes stored at 17–22.
				i=ptr+1;
				for(int j=0;j<17;j++){
					m_sysdata_buf[j]=rx_buf0[i++];
				}
				m_userdata_tlen = (rx_buf0[i++]&0x000000ff);
				m_userdata_tlen |= ((rx_buf0[i++]<<8)&0x0000ff00);
				ParamChksum=rx_buf0[i++];
				for(int j=0;j<6;j++){
					m_sysdata_buf[j+17]=rx_buf0[i++];
				}
				for(int j=0;j<10;j++){
					Log.i(TAG,"--ack UARTCMD_PREREAD="+m_sysdata_buf[j]);
				}

				// Accepts only a device whose identity bytes match these fixed values and whose
				// user block fits m_userdata_buf; anything else is dropped as a product-version
				// error.
				if(m_sysdata_buf[1]==PRODUCT_NO&&m_sysdata_buf[2]==PRODUCT_VER&&m_sysdata_buf[4]==5&&m_sysdata_buf[3]==2&&m_sysdata_buf[18]==0&&m_sysdata_buf[17]==0&&m_userdata_tlen<=m_userdata_buf.length){
					Log.i(TAG,"ack--UARTCMD_PREREAD tlen="+m_userdata_tlen);
					Paramok=0;
					// Restarts the block read at offset 0; the channel is set idle first so that
					// DoTx sends at once instead of queueing.
					m_userdata_ptr=0;
					ComStatus=S_COM_IDLE;
					DoTx(UARTCMD_READ_DATA,0,0);
				}else{
					Toast.makeText(MainActivity.this, R.string.product_ver_err, Toast.LENGTH_SHORT).show();
					connect_status=S_DISCONNECT;
					updateConnectionState(0);
					if(mBluetoothLeService!=null) {
						mBluetoothLeService.disconnect();
					}
					Paramok=0;
					connect_progress_dlg_tm=0;
					if(use_progressdlg) {
						if (progressdialog.isShowing()) {
							progressdialog.hide();
						}
					}
					if(waitdialog.isShowing()){
						waitdialog.hide();
					}
					ComStatus=S_COM_IDLE;
				}
				break;
			case UARTCMD_CONNECT:                        //连接
				Log.i(TAG, "ack--connect"+"connect_status="+connect_status+" Paramok="+Paramok);
				// rx_buf0[1+1] is the third payload byte, the protocol version.
				if(CONNECT_VER==rx_buf0[1+1]){

					ComStatus = S_COM_IDLE;

					// During the handshake, the CONNECT reply starts the parameter read. Once
					// connected with parameters loaded, the same reply is a heartbeat answer
					// carrying the playback status in rx_buf0[3].
					if(connect_status!=S_CONNECT&&Paramok==0) {
						DoTx(UARTCMD_PREREAD, 0, 0);
					}

					if(connect_status==S_CONNECT&&Paramok!=0){
						bt_new_status=rx_buf0[1+2];
						Log.i(TAG, "ack--connect"+"bt_new_status="+bt_new_status);
						UpdatePP(0);
					}
				}else{
					Toast.makeText(MainActivity.this, R.string.device_ver_err, Toast.LENGTH_SHORT).show();
					connect_status=S_DISCONNECT;
					updateConnectionState(0);
					if(mBluetoothLeService!=null) {
						mBluetoothLeService.disconnect();
					}
					Paramok=0;
					connect_progress_dlg_tm=0;
					if(use_progressdlg) {
						if (progressdialog.isShowing()) {
							progressdialog.hide();
						}
					}
					ComStatus=S_COM_IDLE;
				}
				break;
			case UARTCMD_READ_DATA:
				Log.i(TAG, "ack--UARTCMD_READ_DATA");
				i=ptr+1;
				// Copies exactly the chunk size DoTx requested, stopping at the end of the buffer
				// if the chunk would run past it.
				for(int j=0;j<m_userdata_len&&m_userdata_ptr+j<m_userdata_buf.length;j++){
					m_userdata_buf[m_userdata_ptr+j]=rx_buf0[i++];
				}

				m_userdata_ptr+=m_userdata_len;
				// Requests chunks until the pointer reaches the total. For example, a total of 638
				// takes twelve 52-byte chunks and one of 14.
				if(m_userdata_ptr<m_userdata_tlen){
					ComStatus=S_COM_IDLE;
					DoTx(UARTCMD_READ_DATA,0,0);
				}else{
					ComStatus=S_COM_IDLE;
					// Byte arithmetic wraps modulo 256: the block sum plus ParamChksum must be 0.
					// For example, a block sum of 0x3C needs a ParamChksum of 0xC4.
					byte chksum=0;
					for(int k=0;k<m_userdata_tlen;k++){
						chksum+=m_userdata_buf[k];
					}
					Log.i(TAG, "ack--UARTCMD_READ_DATA,chksum="+chksum+","+ParamChksum);
					chksum+=ParamChksum;
					if(chksum==0) {
						// A re-read while connected (after USERMODE) only refreshes the data. A
						// first read also switches to S_CONNECT and turns the toggle on.
						Param_usermode= m_sysdata_buf[0];
						Paramok=1;
						if(connect_status==S_CONNECT) {
							UpdateParam();

							if(waitdialog.isShowing()){
								waitdialog.hide();
							}
						}else{
							connect_status=S_CONNECT;
							UpdateParam();

							updateConnectionState(1);

							Log.i(TAG, "ack--UARTCMD_READ_DATA ALL ok");
							if(use_progressdlg){
								if(progressdialog.isShowing()){
									progressdialog.hide();
									connect_progress_dlg_tm=0;
									Log.i(TAG,"--------------progressdialog TO Hide()");
								}
							}
							if(waitdialog.isShowing()){
								waitdialog.hide();
							}
						}
					}else{
						// A checksum failure drops the link and clears Paramok, so the next
						// connection reads the whole block again.
						connect_status=S_DISCONNECT;
						updateConnectionState(0);
						if(mBluetoothLeService!=null) {
							mBluetoothLeService.disconnect();
						}
						Paramok=0;
						if(use_progressdlg){
							if(progressdialog.isShowing()){
								progressdialog.hide();
								connect_progress_dlg_tm=0;
							}
						}
						if(waitdialog.isShowing()){
							waitdialog.hide();
						}
						Log.i(TAG, "ack--UARTCMD_READ_DATA ERR");
					}
				}
				break;
			default:
				Log.i(TAG, "ack--unknown");
				ComStatus = S_COM_IDLE;
				// Only replies handled by this branch send the pending command; the saved frame is
				// still in Com_Qbuf from the DoTx call that queued it.
				if (Com_Qcmd != 0) {
					Com_Qcmd = 0;
					m_LastTxCmd = Com_Qcmd;
					WriteTxCmd(Com_Qbuf);
				}
				break;
		}
	}

	/**
	 * Frames Com_Qbuf as 0xAA, the length byte, the id and payload, then one byte that makes the
	 * framed bytes sum to 0 modulo 256 (the 0xAA is not counted). For example, CONNECT {1, 28}
	 * sums to 29 and goes out as AA 01 1C E3, four bytes. It marks the channel busy and reloads
	 * the 40-tick heartbeat.
	 */
	void WriteTxCmd(byte buf[]){
		int len,i,chksum,i0;
		i=buf[0];
		len=i+1;
		m_TxBuffer[0]= (byte) 0xAA;
		chksum=0;
		for(i0=0;i0<len;i0++){
			m_TxBuffer[i0+1]=buf[i0];
			chksum+=buf[i0];
		}
		i=0-chksum;
		m_TxBuffer[i0+1]= (byte) (i&0xff);
		mBluetoothLeService.write_ble_tx(m_TxBuffer,i0+2);
		ComStatus=S_COM_RX;
		m_BeatTimeout=BEAT_TM;
	}

	/**
	 * Static send buffer reused for every frame; the service's write call is given the byte count.
	 */
	static byte[] m_TxBuffer=new byte[512];

	/**
	 * Builds the command's bytes in Com_Qbuf from the parameter arrays and sends it, or leaves it
	 * pending if a reply is still awaited. param2 carries a command-specific selector; param1 is
	 * not read by any case.
	 */
	public void DoTx(int cmd, int param1, int param2){
		int i,i0;
		int test;
		if(connect_status==S_DISCONNECT)return;
		switch(cmd){
			case UARTCMD_USERMODE:
				// Out-of-range modes return before anything is built, leaving Com_Qbuf and the
				// channel untouched.
				if(param2<0||param2>11)return;
				i=0;
				Com_Qbuf[i++]=1+1;					//2
				Com_Qbuf[i++]=(byte)cmd;
				Com_Qbuf[i++]=(byte)param2;
				ComTimeout=COMM_TMOUT*2;
				break;
			case UARTCMD_MUSIC:
				i=0;
				// 12 = the id plus 11 parameter bytes.
				Com_Qbuf[i++]=12;
				Com_Qbuf[i++]=(byte)cmd;
				Com_Qbuf[i++]=Param[PARAMINDEX.PARAM_MUSIC_VOL.ordinal()];
				Com_Qbuf[i++]=Param[PARAMINDEX.PARAM_MUSIC_DEF.ordinal()];
				Com_Qbuf[i++]=Param[PARAMINDEX.PARAM_MUSIC_MAX.ordinal()];
				Com_Qbuf[i++]=Param[PARAMINDEX.PARAM_MUSIC_INPUT.ordinal()];
				Com_Qbuf[i++]=Param[PARAMINDEX.PARAM_VOD_PREGAIN.ordinal()];
				Com_Qbuf[i++]=Param[PARAMINDEX.PARAM_AUX_PREGAIN.ordinal()];
				Com_Qbuf[i++]=Param[PARAMINDEX.PARAM_BT_PREGAIN.ordinal()];
				Com_Qbuf[i++]=Param[PARAMINDEX.PARAM_UDISK_PREGAIN.ordinal()];
				Com_Qbuf[i++]=Param[PARAMINDEX.PARAM_OPTI_PREGAIN.ordinal()];
				Com_Qbuf[i++]=Param[PARAMINDEX.PARAM_MUSIC_PITCH.ordinal()];
				Com_Qbuf[i++]=Param[PARAMINDEX.PARAM_MUSIC_DENOISE.ordinal()];
				ComTimeout=COMM_TMOUT;
				break;
			case UARTCMD_MUSIC_EQ:
				i=0;
				// param2's low byte selects the group (0 = MIC, 1 = MIC1, 2 = MUSIC) and its high
				// byte selects the band. For example, 0x0302 addresses MUSIC band 3, slot 20 + 3 =
				// 23; any other group returns without sending.
				Com_Qbuf[i++]=8;
				Com_Qbuf[i++]=(byte)cmd;
				Com_Qbuf[i++]=(byte)(param2&0xff);				//组
				Com_Qbuf[i++]=(byte)((param2>>8)&0xff);		//组内的BAND
				switch(Com_Qbuf[2]){
					case 0:
						i0=PEQCOFINDEX_MIC;
						break;
					case 1:
						i0=PEQCOFINDEX_MIC1;
						break;
					case 2:
						i0=PEQCOFINDEX_MUSIC;
						break;
					default:
						return;
				}
				i0+=(param2>>8)&0xff;			//该组的第几个band
				Com_Qbuf[i++]=(byte)(ParamEQF[i0]&0x00ff);
				Com_Qbuf[i++]=(byte)((ParamEQF[i0]>>8)&0x00ff);
				// Packs the type into bits 12–14 and Q into bits 0–11, and sets bit 15 for a
				// negative gain. For example, type 1, Q 7 and gain -30 give 0x9007, sent as 07 90
				// followed by 1E for the magnitude 30.
				test=ParamEQT[i0];
				test<<=12;
				test|=ParamEQQ[i0]&0xfff;
				if(ParamEQG[i0]<0){
					test|=0x8000;		//bit15=gsn
				}
				Com_Qbuf[i++]=(byte)(test&0x000000ff);
				Com_Qbuf[i++]=(byte)((test>>8)&0x000000ff);				//6:q
				Com_Qbuf[i++]=(byte)(Math.abs(ParamEQG[i0])&0x000000ff);	//8:eqg的绝对值
				ComTimeout=COMM_TMOUT;
				break;
			case UARTCMD_MIC:			/*mic vol,def,max,denoise,fbx,exc,vod_vol,aux_vol,comp_lv,comp_ra,comp_at,comp_rt,//13*/
				i=0;
				// 13 = the id plus 12 mic parameters.
				Com_Qbuf[i++]=5+7+1;
				Com_Qbuf[i++]=(byte)cmd;
				Com_Qbuf[i++]=Param[PARAMINDEX.PARAM_MIC_VOL.ordinal()];
				Com_Qbuf[i++]=Param[PARAMINDEX.PARAM_MIC_DEF.ordinal()];
				Com_Qbuf[i++]=Param[PARAMINDEX.PARAM_MIC_MAX.ordinal()];
				Com_Qbuf[i++]=Param[PARAMINDEX.PARAM_MIC_DENOISE.ordinal()];
				Com_Qbuf[i++]=Param[PARAMINDEX.PARAM_FBX_LEVEL.ordinal()];
				Com_Qbuf[i++]=Param[PARAMINDEX.PARAM_MIC_EXC.ordinal()];
				Com_Qbuf[i++]=Param[PARAMINDEX.PARAM_MIC0_VOL.ordinal()];
				Com_Qbuf[i++]=Param[PARAMINDEX.PARAM_MIC1_VOL.ordinal()];
				Com_Qbuf[i++]=Param[PARAMINDEX.PARAM_MIC_COMP_LV.ordinal()];
				Com_Qbuf[i++]=Param[PARAMINDEX.PARAM_MIC_COMP_RA.ordinal()];
				Com_Qbuf[i++]=Param[PARAMINDEX.PARAM_MIC_COMP_AT.ordinal()];
				Com_Qbuf[i++]=Param[PARAMINDEX.PARAM_MIC_COMP_RT.ordinal()];
				ComTimeout=COMM_TMOUT;
				break;
			case UARTCMD_MUTE:			/*0:非静,1:静音*/
				Log.i(TAG,"--tx UARTCMD_MUTE="+param2);
				i=0;
				Com_Qbuf[i++]=1+1;
				Com_Qbuf[i++]=(byte)cmd;
				Com_Qbuf[i++]=(byte)param2;			//静音开关
				ComTimeout=COMM_TMOUT;
				break;
			case UARTCMD_PLAY:
				Com_Qbuf[0]=1+1;
				Com_Qbuf[1]=(byte)cmd;
				Com_Qbuf[2]=(byte)param2;
				Log.i(TAG,"--tx UARTCMD_PLAY="+param2);
				ComTimeout=COMM_TMOUT;
				break;
			case UARTCMD_MAINOUT_L:		//main_out_l
				// Groups outside 0–5 are rejected before param_mixer_tab is indexed.
				if(param2<0)return;
				if(param2>5)return;
				i=0;
				Com_Qbuf[i++]=(4+4+8+2+2)+1;
				Com_Qbuf[i++]=(byte)cmd;
				Com_Qbuf[i++]=(byte)param2;				//组号
				i0=param_mixer_tab[param2];
				// Copies the 16 bytes from the group's volume through its compressor release time;
				// the group layouts match, so the MAINOUT ordinals give the span for every group.
				for(int j=0;j<=(PARAMINDEX.PARAM_MAINOUT_LCOMP_RT.ordinal()-PARAMINDEX.PARAM_MAINOUT_LVOL.ordinal());j++) {
					Com_Qbuf[i++]=Param[i0 + j];
				}
				// The first delay is PARAM2_MAINOUT_LDELAY + group: slots 30–35 for groups 0–5.
				// The second is the right-channel delay, sent only for groups 0 and 2, with 0 sent
				// otherwise.
				Com_Qbuf[i++]=(byte)(Param2[PARAM2INDEX.PARAM2_MAINOUT_LDELAY.ordinal()+param2] & 0x000000ff);
				Com_Qbuf[i++]=(byte)((Param2[PARAM2INDEX.PARAM2_MAINOUT_LDELAY.ordinal()+param2] >> 8) & 0x000000ff);
				if(param2==0)test=Param2[PARAM2INDEX.PARAM2_MAINOUT_RDELAY.ordinal()];
				else if(param2==2)test=Param2[PARAM2INDEX.PARAM2_SUROUT_RDELAY.ordinal()];
				else test=0;
				Com_Qbuf[i++]=(byte)(test & 0x000000ff);
				Com_Qbuf[i++]=(byte)((test >> 8) & 0x000000ff);
				// The real length replaces the placeholder: 3 + 16 + 2 + 2 = 23 bytes written, so
				// the length byte is 22.
				Com_Qbuf[0]=(byte)(i-1);
				ComTimeout=COMM_TMOUT;
				Log.i(TAG,"tx UARTCMD_MAINOUT_L="+Com_Qbuf[2]);
				break;
			case UARTCMD_FX_VOL:			//FX VOL
				Com_Qbuf[0]=2;
				Com_Qbuf[1]=(byte)cmd;
				Com_Qbuf[2]=Param[PARAMINDEX.PARAM_FX_VOL.ordinal()];		//fx vol
				ComTimeout=COMM_TMOUT;
				break;
			case UARTCMD_FX_ECHO:
				// The length byte is filled in at the end: 9 echo bytes, 2 filter words and 4
				// delay words give 2 + 9 + 4 + 8 = 23 bytes, so the length byte is 22.
				Com_Qbuf[1]=(byte)cmd;
				i=2;
				for(int j=0;j<9;j++){
					Com_Qbuf[i++]=Param[PARAMINDEX.PARAM_FX_ECHO_TYPE.ordinal()+j];
				}
				i0=PARAM2INDEX.PARAM2_ECHO_OUTHP.ordinal();
				for(int j=0;j<2;j++) {
					Com_Qbuf[i++] = (byte) (Param2[i0 + j] & 0xff);
					Com_Qbuf[i++] = (byte) ((Param2[i0 + j] >> 8) & 0xff);
				}
				i0=PARAM2INDEX.PARAM2_FX_ECHO_DELAY.ordinal();
				for(int j=0;j<4;j++) {
					Com_Qbuf[i++] = (byte) (Param2[i0 + j] & 0xff);
					Com_Qbuf[i++] = (byte) ((Param2[i0 + j] >> 8) & 0xff);
				}

				Com_Qbuf[0]=(byte)(i-1);

				ComTimeout=COMM_TMOUT;
				break;
			case UARTCMD_FX_REV:			//FX,REV
				// 15 = the id, six reverb bytes (mix through dump) and four 16-bit words.
				Com_Qbuf[0]=15;
				Com_Qbuf[1]=(byte)cmd;
				i=2;
				i0=PARAMINDEX.PARAM_FX_REV_MIX.ordinal();			//mix,type,dir,dif,er,dump
				for(int j=0;j<(PARAMINDEX.PARAM_FX_REV_DUMP.ordinal()-PARAMINDEX.PARAM_FX_REV_MIX.ordinal()+1);j++){
					Com_Qbuf[i++]=Param[i0+j];
				}
				Com_Qbuf[6]=50;			//er固定值
				i0=PARAM2INDEX.PARAM2_REV_OUTHP.ordinal();			//outhp,outlp
				Com_Qbuf[i++]=(byte)(Param2[i0]&0x00ff);
				Com_Qbuf[i++]=(byte)((Param2[i0]>>8)&0x00ff);
				Com_Qbuf[i++]=(byte)(Param2[i0+1]&0x00ff);
				Com_Qbuf[i++]=(byte)((Param2[i0+1]>>8)&0x00ff);
				i0=PARAM2INDEX.PARAM2_FX_REV_DECAY.ordinal();			//decay,predelay
				Com_Qbuf[i++]=(byte)(Param2[i0]&0x00ff);
				Com_Qbuf[i++]=(byte)((Param2[i0]>>8)&0x00ff);
				Com_Qbuf[i++]=(byte)(Param2[i0+1]&0x00ff);
				Com_Qbuf[i++]=(byte)((Param2[i0+1]>>8)&0x00ff);
				ComTimeout=COMM_TMOUT;
				break;
			case UARTCMD_3BAND_EQ:			//EQ
				// param2's low byte picks the channel: 0 is the mic, any other value the music.
				// Its high byte is the offset from the BASS slot: 0 bass, 1 mid gain, 2 mid
				// frequency, 3 treble.
				Com_Qbuf[0]=5;
				Com_Qbuf[1]=(byte)cmd;
				Com_Qbuf[2]=(byte)(param2&0x000000ff);//ch:mic,music
				Com_Qbuf[3]=(byte)((param2>>8)&0x000000ff);//band:bass,mid,treble
				i=4;
				if((param2&0x000000ff)==0){ i0=PARAM2INDEX.PARAM2_MIC_BASS.ordinal()+((param2>>8)&0x000000ff);}
				else{i0=PARAM2INDEX.PARAM2_MUSIC_BASS.ordinal()+((param2>>8)&0x000000ff);}
				Com_Qbuf[i++]=(byte)(Param2[i0]&0x000000ff);
				Com_Qbuf[i++]=(byte)(Param2[i0]>>8&0x000000ff);
				ComTimeout=COMM_TMOUT;
				break;
			case UARTCMD_CONNECT:		//连接
				Log.i(TAG,"dotx--connect");
				Com_Qbuf[0]=1;
				Com_Qbuf[1]=(byte)cmd;
				// The longer 3 s deadline also covers the heartbeat, which uses the same command.
				ComTimeout=COMM_TMOUT*3;
				break;
			case UARTCMD_READ_DATA:
				// Requests at most 52 bytes from the current pointer and records the size for
				// ProcessRx. For example, pointer 624 with total 638 sends offset 70 02 and length
				// 0E 00.
				i0 = m_userdata_tlen-m_userdata_ptr;
				if(i0>52)i0=52;
				m_userdata_len = i0;
				Log.i(TAG,"--tx UARTCMD_READ_DATA("+m_userdata_ptr+","+i0+")");
				Com_Qbuf[0] = 5;            //1+ptr+len == 1+2+2
				Com_Qbuf[1] = (byte) cmd;
				Com_Qbuf[2] = (byte) (m_userdata_ptr & 0x000000ff);        //read ptr
				Com_Qbuf[3] = (byte) ((m_userdata_ptr >> 8) & 0x000000ff);
				Com_Qbuf[4] = (byte) (i0 & 0x000000ff);                    //read length
				Com_Qbuf[5] = (byte) ((i0 >> 8) & 0x000000ff);
				ComTimeout = COMM_TMOUT;
				break;
			case UARTCMD_PREREAD:
				Com_Qbuf[0]=1;
				Com_Qbuf[1]=(byte)cmd;
				ComTimeout=COMM_TMOUT;
				break;
			case UARTCMD_SWMODE:
				// Sends the SW mode followed by the two dance-mic values.
				Com_Qbuf[0]=4;
				Com_Qbuf[1]=(byte)cmd;
				Com_Qbuf[2]=(byte)(Param[PARAMINDEX.PARAM_SWMODE.ordinal()]&0x000000ff);
				Com_Qbuf[3]=(byte)(Param[PARAMINDEX.PARAM_DANCE_MIC.ordinal()]&0x000000ff);
				Com_Qbuf[4]=(byte)(Param[PARAMINDEX.PARAM_DANCE_MICTM.ordinal()]&0x000000ff);
				ComTimeout=COMM_TMOUT;
				break;
			case UARTCMD_EQLINK:
				// Passes param2's two low bytes through unchanged.
				Com_Qbuf[0]=3;
				Com_Qbuf[1]=(byte)cmd;
				Com_Qbuf[2]=(byte)(param2&0x000000ff);
				Com_Qbuf[3]=(byte)((param2>>8)&0x000000ff);
				ComTimeout=COMM_TMOUT;
				break;
			default:
				Log.i(TAG,"dotx--unknown");
				return;
		}
		// While a reply is awaited the frame stays in Com_Qbuf and only its id is recorded; a
		// later call overwrites both.
		if(ComStatus!=S_COM_IDLE){
			Log.i(TAG,"dotx--busy="+cmd);
			Com_Qcmd=cmd;		//cover
			return;
		}
		ComStatus = S_COM_TX;
		Com_Qcmd=0;
		m_LastTxCmd=Com_Qcmd;
		Log.i(TAG,"dotx-----="+cmd);
		WriteTxCmd(Com_Qbuf);
		// Mode changes show the wait dialog until the re-read finishes or the command times out.
		if(cmd==UARTCMD_USERMODE) {
			waitdialog.show();
		}
	}

    /**
     * Byte-wise state machine for frames of the form 55, length (1–79), 00, payload of that
     * length, checksum. The length, the zero, the payload and the checksum must sum to 0 modulo
     * 256. State lives in fields, so a frame may span several notifications.
     */
    private void DoRx(byte data[]) {
		int rx_data;
		if(data==null)return;
		for(int i=0;i<data.length;i++){
			rx_data=(data[i]&0x000000ff);
			// Added before the state check, so the header byte is also added but is wiped by the
			// reset below, while the final checksum byte is counted before the test in state 3.
			rx_chksum+=rx_data;
			switch(rx_state){
				case 0:
					if(rx_data==0x55){
						rx_chksum=0;
						rx_state=1;		//get head
					}else{
						rx_state=0;
					}
					break;
				case 1:
					// Lengths of 0 or 80 and above are treated as noise and send the parser back
					// to hunting for 0x55; a 52-byte data chunk plus its command byte (53) fits.
					if(rx_data>0&&rx_data<80){
						rx_len=(byte)rx_data;
						rx_state=2;
						rx_wprx=0;
					}else{
						rx_state=0;
					}
					break;
				case 2:
					if(rx_data==0){
						rx_state=3;
					}else{
						rx_state=0;
					}
					break;
				case 3:
					if(rx_wprx<rx_len){
						rx_buf0[rx_wprx++]=(byte)rx_data;
					}else{
						// The byte after the payload is the checksum. A bad sum discards the frame
						// silently, leaving the reply timeout to handle the loss.
						if(rx_chksum==0){
							rx_packflag=1;
							ComTimeout=0;
							ProcessRx();
						}
						rx_state=0;
					}
					break;
			}//end of switch
			rx_byte2=rx_byte1;
			rx_byte1=rx_byte0;
			rx_byte0=data[i];
		}
	}

	/**
	 * Unpacks the user block in fixed order: 141 Param bytes, 44 little-endian Param2 words
	 * (offset 141), 81 five-byte EQ entries (offset 229) and the 4-byte ParamSW (offset 634), 638
	 * bytes in all. It then corrects the input choice against the device flags and refreshes the
	 * buttons and all four fragments.
	 */
	void UpdateParam(){
		int i,i0;
		String[] Input_str;
		Input_str = new String[]{
				getString(R.string.input_1),
				getString(R.string.input_2),
				getString(R.string.input_bt),
				getString(R.string.input_udisk),
				getString(R.string.input_opti),
				getString(R.string.input_hdmi1),
				getString(R.string.input_hdmi2),
				getString(R.string.input_hdmi3),
				getString(R.string.input_hdmi4),
				getString(R.string.input_arc),
		};
		i=PARAMINDEX.PARAM_LASTITEM.ordinal();
		Log.i(TAG, "k="+i);
		i0=0;
		for(int j=0;j<i;j++){
			Param[j]=m_userdata_buf[i0++];
		}
		i=PARAM2INDEX.PARAM2_LASTITEM.ordinal();
		for(int j=0;j<i;j++){
			Param2[j]=(short) ((m_userdata_buf[i0++] & 0xff));
			Param2[j]|=(short)((m_userdata_buf[i0++]&0x00ff)<<8);
		}
		short test;
		short gain;
		for(int j=0;j<PEQCOFTLEN;j++){
			ParamEQF[j]=(short) (m_userdata_buf[i0++] & 0xff);
			ParamEQF[j]|=(short)((m_userdata_buf[i0++]&0x00ff)<<8);
			test=(short)(m_userdata_buf[i0++]&0x00ff);
			test|=(short)((m_userdata_buf[i0++]&0x00ff)<<8);
			// Inverse of DoTx's packing: 0x9007 gives type 1, Q 7, and a negative gain. The & 0x07
			// drops the sign extension that the shift leaves on a negative short.
			ParamEQT[j] = (short)((test>>12)&0x07);
			ParamEQQ[j] = (short)(test&0x0fff);
			gain=(short)(m_userdata_buf[i0++]&0x00ff);
			if((test&0x8000)!=0)gain=(short)(0-gain);			//b15=gsn bit,负数值
			ParamEQG[j] = gain;
		}

		//---SW 参数
		ParamSW=(m_userdata_buf[i0++]&0x000000ff);
		ParamSW|=((m_userdata_buf[i0++]<<8)&0x0000ff00);
		ParamSW|=((m_userdata_buf[i0++]<<16)&0x00ff0000);
		ParamSW|=((m_userdata_buf[i0++]<<24)&0xff000000);
		m_input_flag=m_sysdata_buf[22];

		byte input;

		input=Param[PARAMINDEX.PARAM_MUSIC_INPUT.ordinal()];
		// An input the device does not offer, according to m_input_flag, falls back to input 0
		// before the button label and the play controls are chosen.
		if((m_input_flag&(1<<BIT_INP_FLAG_HDMI))==0&&(input>=5&&input<=9)){
			Param[PARAMINDEX.PARAM_MUSIC_INPUT.ordinal()]=0;	//第一路
		}
		input=Param[PARAMINDEX.PARAM_MUSIC_INPUT.ordinal()];
		if((m_input_flag&(1<<BIT_INP_FLAG_BT))==0&&(input==2)){
			Param[PARAMINDEX.PARAM_MUSIC_INPUT.ordinal()]=0;	//第一路
		}
		input=Param[PARAMINDEX.PARAM_MUSIC_INPUT.ordinal()];
		if((m_input_flag&(1<<BIT_INP_FLAG_UDISK))==0&&(input==3)){
			Param[PARAMINDEX.PARAM_MUSIC_INPUT.ordinal()]=0;	//第一路
		}
		input=Param[PARAMINDEX.PARAM_MUSIC_INPUT.ordinal()];
		if((m_input_flag&(1<<BIT_INP_FLAG_OPTI))==0&&(input==4)){
			Param[PARAMINDEX.PARAM_MUSIC_INPUT.ordinal()]=0;	//第一路
		}
		BuildInputListIndex();
		// Input_str is indexed directly by the MUSIC_CH_* value (0–9), not by dialog row.
		BtnInput.setText(Input_str[Param[PARAMINDEX.PARAM_MUSIC_INPUT.ordinal()]]);
		ShowPlayBtn();
		UpdatePP(1);
		// Bit 1 of system byte 7 holds the device's mute state.
		if((m_sysdata_buf[7]&0x02) != 0){
			m_mute_flag=1;
		}else{
			m_mute_flag=0;
		}
		if(m_mute_flag!=0){
			BtnMute.setChecked(true);
		}else{
			BtnMute.setChecked(false);
		}
		updateMainFragment();
		updateEqFragment();
		updateFxFragment();
		updateOutputFragment();
	}

	/**
	 * These forwards assume create_child has already built the fragments.
	 */
	void updateMainFragment(){
		mainFragment.updateMain();
	}
	void updateEqFragment(){
		eqFragment.updateEq();
	}
	void updateFxFragment(){
		fxFragment.updateFx();
	}
	void updateOutputFragment(){
		outputFragment.updateOutput();
	}
	void updateMainVol(){
		mainFragment.updateMainVol0();
	}

	public static int[] resid_pp_btn={R.drawable.play_btn, R.drawable.pause_btn};

	/**
	 * The previous, play/pause and next buttons are shown only when the selected input is BT or
	 * U-disk and the device flags at least one of those inputs.
	 */
	void ShowPlayBtn(){
		int m;
		int b_bt_udisk_ret=0;
		byte input=Param[PARAMINDEX.PARAM_MUSIC_INPUT.ordinal()];
		if(input==MUSIC_CH_BT||input==MUSIC_CH_UDISK){
			b_bt_udisk_ret=1;
		}
		m=0;
		if(((m_input_flag&(1<<BIT_INP_FLAG_BT))!=0||(m_input_flag&(1<<BIT_INP_FLAG_UDISK))!=0)){
			m=b_bt_udisk_ret;
		}
		if(m!=0){
			MainFragment.BtnNext.setVisibility(Button.VISIBLE);
			MainFragment.BtnPP.setVisibility(Button.VISIBLE);
			MainFragment.BtnPrev.setVisibility(Button.VISIBLE);
		}else{
			MainFragment.BtnNext.setVisibility(Button.INVISIBLE);
			MainFragment.BtnPP.setVisibility(Button.INVISIBLE);
			MainFragment.BtnPrev.setVisibility(Button.INVISIBLE);
		}
	}

	/**
	 * Does nothing unless the device has BT or U-disk. It acts on a status change or when forced
	 * with uflag 1, reading bit 1 (0x02) for U-disk input and bit 2 (0x04) otherwise; a set bit
	 * passes 1 to update_pp.
	 */
	void UpdatePP(int uflag){			//更新bt_status和播放按键
		int index=0;
		int m;

		if((m_input_flag&(1<<BIT_INP_FLAG_BT))==0&&(m_input_flag&(1<<BIT_INP_FLAG_UDISK))==0)return;
		if(bt_new_status!=bt_status||uflag==1){
			Log.i(TAG,"---Change bt_status="+bt_new_status);
			bt_status =bt_new_status;
			if(Param[PARAMINDEX.PARAM_MUSIC_INPUT.ordinal()]==MUSIC_CH_UDISK){
				m=(bt_status&0x02);
			}else{
				m=(bt_status&0x04);
			}
			if(m!=0)index=1;
			mainFragment.update_pp(index);
		}
	}

	/**
	 * Clears Paramok so that the next connection re-reads every parameter, and unlocks the channel
	 * so that DoTx is not left waiting for a reply that will never come.
	 */
	void SetDisconnect(int flag,int device, boolean fuckdozen){
		Paramok=0;
		connect_status=S_DISCONNECT;
		ComStatus=S_COM_IDLE;				//解锁
		BtnConnect.setChecked(false);
		if(mBluetoothLeService!=null) {
			Log.i(TAG, "--------------link .disconnect()");
			mBluetoothLeService.disconnect();		//disconnect
		}
	}

	/**
	 * Action strings must match what BluetoothLeService broadcasts, or onReceive never sees them.
	 */
	private static IntentFilter makeGattUpdateIntentFilter(){
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bletest.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.bletest.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.bletest.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.bletest.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.bletest.WriteDescriptor");
		intentFilter.addAction("com.bletest.ChangeMTU");
		return intentFilter;
	}

	public int delay_to_connect_tm;
	public int delay_to_connect_flag;

	/**
	 * Only produces the 50 ms tick; all work happens in Rxhandler on the main thread.
	 */
	class ThreadProcessRx implements Runnable{
		@Override
		public void run() {
			while (IsRunning) {
				try {
					Thread.sleep(50);
					Message message = new Message();
					message.what = 1;
					Rxhandler.sendMessage(message);
				}catch (Exception e) {
					e.printStackTrace();
					System.out.println("thread error...");
				}
			}
		}
	}

	int m_BeatTimeout;
	int m_update_device_list;
	int m_update_device_list_tm;

	/**
	 * Created during construction on the main thread, so it runs on the main looper alongside the
	 * broadcast receiver. Each message is one 50 ms tick.
	 */
	Handler Rxhandler = new Handler(){
		@Override
		public void handleMessage(final Message msg) {
			if(msg.what==1) {
				if(connect_tm>0){
					connect_tm++;
					if(connect_tm==25){
						connect_tm=0;
						if(mBluetoothLeService!=null) {
							mBluetoothLeService.lct_get_service_discovery();
							connect_progress_dlg_tm=200;
						}
					}
				}

				// Counting down from 1 to 0 means the handshake did not finish in time, so retries
				// stop and the link is closed.
				if(connect_progress_dlg_tm>0){
					connect_progress_dlg_tm--;
					if(connect_progress_dlg_tm==0){
						Log.i(TAG,"----------connect timout");
						Paramok=0;
						connect_can_retry=0;
						if(use_progressdlg) {
							if (progressdialog.isShowing()) {
								progressdialog.hide();
							}
						}

						if(mBluetoothLeService!=null) {
							mBluetoothLeService.disconnect();
						}
					}
				}

				// Only an awaited reply is timed. On expiry the parser restarts and, if connected,
				// the link is dropped, which forces a full reconnect.
				if(ComStatus==S_COM_RX) {
					if (ComTimeout > 0) {
						ComTimeout--;
						if (ComTimeout == 0) {		//---cmd timout
							Log.i(TAG, "----------com cmd timout");
							ComStatus = S_COM_IDLE;
							rx_state = 0;

							if(use_progressdlg) {
								if (progressdialog.isShowing()) {
									progressdialog.hide();
									connect_progress_dlg_tm=0;
								}
							}

							if(waitdialog.isShowing()){
								waitdialog.hide();
							}
							if (connect_status !=S_DISCONNECT) {
								Log.i(TAG, "----------cmd timout & disconnect");
								connect_tm=0;
								connect_status=S_DISCONNECT;
								updateConnectionState(0);

								Paramok=0;
								if(mBluetoothLeService!=null) {
									mBluetoothLeService.disconnect();		//disconnect
								}
							}
						}
					}
				}

				// Heartbeat: after 40 idle ticks (2 s) a CONNECT is sent, and WriteTxCmd
				// reloads the counter.
				if(connect_status==S_CONNECT&&ComStatus==S_COM_IDLE){
					if(m_BeatTimeout>0){
						m_BeatTimeout--;
						if(m_BeatTimeout<=0){
							DoTx(UARTCMD_CONNECT,0,0);		//beat
						}
					}
				}

				// While scanning, the adapter is given the whole device list every 20 ticks (1 s)
				// rather than on each scan callback.
				if(m_update_device_list!=0&&m_update_device_list_tm>0){
					m_update_device_list_tm--;
					if(m_update_device_list_tm==0){
						m_update_device_list_tm=20;				//1秒
						int cnt=m_DeviceArray.size();
						for(int i=0;i<cnt;i++){
							scanFragment.mDevListAdapter.addDevice(m_DeviceArray.get(i));
						}
						scanFragment.mDevListAdapter.notifyDataSetChanged();
					}
				}
			}
		}//end of handleMessage
	};

	public int dev_cnt=0;


	public boolean mScanning=false;
	/**
	 * dev_cnt counts every advertisement, including repeats, while the list keeps each device only
	 * once.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback=new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			dev_cnt++;
			if(!m_DeviceArray.contains(device)) {
				m_DeviceArray.add(device);
			}
		}
	};

	private List<BluetoothDevice> m_DeviceArray = new ArrayList<BluetoothDevice>();

	/**
	 * Starting clears the old results and begins the 1 s list refresh; stopping ends the refresh
	 * and clears the list. The mScanning checks make repeated calls harmless.
	 */
	public void scanLeDevice(final boolean enable) {
		if(enable) {
			Log.i(TAG,"-------------- scanLeDevice start");
			if(!mScanning) {
				scanFragment.mDevListAdapter.clear();
				m_DeviceArray.clear();
				mScanning = true;
				mBluetoothAdapter.startLeScan(mLeScanCallback);
				m_update_device_list = 1;
				m_update_device_list_tm = 20;
			}
		}
		else {
			Log.i(TAG,"-------------- scanLeDevice stop");
			if(mScanning) {
				m_update_device_list=0;
				m_DeviceArray.clear();
				dev_cnt=0;
				mScanning = false;
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}
	}

	/**
	 * Opens the 4-reconnect window and the 100-tick (5 s) progress timeout; nothing happens if the
	 * service is not yet bound.
	 */
	void ConnectDevice(String sc){
		mDeviceAddress=sc;
		Log.i(TAG,"===========ConnectDevice, connect state="+connect_status);
		Log.i(TAG, "ConnectDevice addr="+mDeviceAddress);
		if(mBluetoothLeService!=null) {
			connect_retry=0;
			connect_can_retry=1;
			mBluetoothLeService.connect(mDeviceAddress);

			Log.i(TAG, "about to SHOW progress dlg");
			Log.i(TAG, "-----can SHOW progress dlg");
			progressdialog.show();
			connect_progress_dlg_tm = 100;
		}
	}

	/**
	 * The toggle is turned back off here because only a completed handshake
	 * (updateConnectionState(1)) shows it as connected.
	 */
	private View.OnClickListener ConnectBtnListener=new View.OnClickListener(){
		public void onClick(View view){
			if(connect_status>S_DISCONNECT){
				SetDisconnect(0,0,true);
			}
			else{
				ShowScanFrame();
				BtnConnect.setChecked(false);
			}
		}
	};

	private View.OnClickListener InputBtnListener=new View.OnClickListener(){
		public void onClick(View view){

			ShowInput1();
		}
	};

	/**
	 * Sends a MUTE command only when the toggle and m_mute_flag disagree, so repeated clicks do
	 * not resend the same state.
	 */
	private View.OnClickListener MuteBtnListener=new View.OnClickListener(){
		public void onClick(View view){
			if(BtnMute.isChecked()) {
				if(m_mute_flag==0) {
					mainFragment.update_pp(1);	//静音
					m_mute_flag=1;
					DoTx(UARTCMD_MUTE, 0, m_mute_flag);
				}
			}else{
				if(m_mute_flag!=0){
					mainFragment.update_pp(0);	//播放
					m_mute_flag=0;
					DoTx(UARTCMD_MUTE, 0, m_mute_flag);
				}
			}
		}
	};

	/**
	 * Checks only the tapped tab, stores its index as the current page and shows that fragment.
	 */
	private View.OnClickListener TabBtnListener=new View.OnClickListener(){
		int j;
		public void onClick(View view){
			for(j=0;j<4;j++) {
				if (view.equals(BtnTab[j])) {
					current_page = j;
					BtnTab[j].setChecked(true);
				}
				else{
					BtnTab[j].setChecked(false);
				}
			}
			setTabSelection(current_page);
		}
	};

	@Override
	public void onClick(View view) {

	}

	/**
	 * Set to 1 only after the whole user block passes its checksum; the CONNECT reply reads it to
	 * decide between starting the read and treating the reply as a heartbeat.
	 */
	public static int Paramok;		//控制数据是否已传送完毕
	/**
	 * Checksum byte from the PREREAD reply; the block's byte sum plus this value must be 0 modulo
	 * 256.
	 */
	public static byte ParamChksum;
	public static int ParamSize;	//所有参数的个数
	public static int ParamOfs;

	/**
	 * Rows 0 and 1 are always the two fixed inputs; BT, U-disk and optical are added one each if
	 * flagged, and the HDMI flag adds five rows. For example, a flag of 0x02 gives three rows: 0,
	 * 1, 2.
	 */
	void BuildInputListIndex(){
		int i=0;
		Log.i(TAG,"m_input_flag="+m_input_flag);

		for(i=0;i<16;i++){
			m_InputIndexlist[i]=0;
			m_InputStr[i]=null;
		}
		m_InputIndexlist[0]=0;
		m_InputStr[0]=getString(R.string.input_1);
		m_InputIndexlist[1]=1;
		m_InputStr[1]=getString(R.string.input_2);
		i=2;

		if((m_input_flag&(1<<BIT_INP_FLAG_BT))!=0){
			m_InputIndexlist[i]=MUSIC_CH_BT;
			m_InputStr[i]=getString(R.string.input_bt);
			i++;
		}

		if((m_input_flag&(1<<BIT_INP_FLAG_UDISK))!=0){
			m_InputIndexlist[i]=MUSIC_CH_UDISK;
			m_InputStr[i]=getString(R.string.input_udisk);
			i++;
		}

		if((m_input_flag&(1<<BIT_INP_FLAG_OPTI))!=0){
			m_InputIndexlist[i]=MUSIC_CH_OPTI;
			m_InputStr[i]=getString(R.string.input_opti);
			i++;
		}

		if((m_input_flag&(1<<BIT_INP_FLAG_HDMI))!=0){
			m_InputIndexlist[i]=MUSIC_CH_HDMI1;
			m_InputStr[i++]=getString(R.string.input_hdmi1);
			m_InputIndexlist[i]=MUSIC_CH_HDMI2;
			m_InputStr[i++]=getString(R.string.input_hdmi2);
			m_InputIndexlist[i]=MUSIC_CH_HDMI3;
			m_InputStr[i++]=getString(R.string.input_hdmi3);
			m_InputIndexlist[i]=MUSIC_CH_HDMI4;
			m_InputStr[i++]=getString(R.string.input_hdmi4);
			m_InputIndexlist[i]=MUSIC_CH_ARC;
			m_InputStr[i++]=getString(R.string.input_arc);
		}
		m_InputListCnt=i;
	}

	/**
	 * Maps the chosen row back to a MUSIC_CH_* value, and sends the music block only when the
	 * input actually changes. A row index of -1, meaning nothing chosen, does nothing.
	 */
	void DoInputDlgSel(){
		byte inputch,i0;
		String Input_str[];
		Input_str=new String[]{
				getString(R.string.input_1),
				getString(R.string.input_2),
				getString(R.string.input_bt),
				getString(R.string.input_udisk),
				getString(R.string.input_opti),
				getString(R.string.input_hdmi1),
				getString(R.string.input_hdmi2),
				getString(R.string.input_hdmi3),
				getString(R.string.input_hdmi4),
				getString(R.string.input_arc),
		};
		if(InputIndex<0)return;
		inputch=Param[PARAMINDEX.PARAM_MUSIC_INPUT.ordinal()];
	 	i0=(byte)m_InputIndexlist[InputIndex];
	 	if(i0==inputch)return;
	 	Param[PARAMINDEX.PARAM_MUSIC_INPUT.ordinal()]=i0;
	 	BtnInput.setText(Input_str[i0]);
		ShowPlayBtn();
	 	DoTx(UARTCMD_MUSIC,0,0);
	}

	public static int InputIndex = 0; // 默认选中第一个
	/**
	 * Pre-selects the row holding the current input, or none (-1) if that input is not listed. The
	 * dialog updates InputIndex as rows are tapped, and only OK applies the choice.
	 */
	void ShowInput1() {
		int i;
		byte inputch;
		inputch=Param[PARAMINDEX.PARAM_MUSIC_INPUT.ordinal()];			//当前输入源
		i=-1;
		for(int j=0;j<m_InputListCnt;j++) {
			if(inputch==m_InputIndexlist[j]) {
				i=j;
				break;
			}
		}
		InputIndex=i;

		String[] items = new String[m_InputListCnt];
		for(i=0;i<m_InputListCnt;i++) {
			items[i] = m_InputStr[i];
		}

		new AlertDialog.Builder(this)
				.setTitle(R.string.input_src)
				.setSingleChoiceItems(items, InputIndex, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						InputIndex=which;
					}
				})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						DoInputDlgSel();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.i(TAG,"---input source cancel");
					}
				})
				.show();
	}
}
