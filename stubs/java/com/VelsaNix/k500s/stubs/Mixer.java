// STAND-IN for the mixer device (see the class comment and README.md).
package com.VelsaNix.k500s.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import com.VelsaNix.k500s.MainActivity;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * STAND-IN, not the real device: the karaoke mixer's Bluetooth LE side, built on Robolectric's
 * Bluetooth shadows for runs and tests on this machine. It is in range under {@link #NAME} and
 * {@link #ADDRESS}, takes the app's GATT connection with one service of a write and a notify
 * characteristic (random UUIDs: the app must find them by their properties), and answers each
 * frame the app writes as the wire protocol says. Whoever runs it sets {@link #sys} and
 * {@link #user}; {@link #frames} keeps every frame it received, in order.
 */
public class Mixer {
	public static final String NAME = "Karaoke mixer";
	public static final String ADDRESS = "00:11:22:AA:BB:CC";
	public static final int USER_LEN = 638;

	/** System bytes: 0 user mode, 1..4 product, version and custom code, 7 bit 1 mute, 22 fitted sources. */
	public final byte[] sys = new byte[23];
	/** User data: Param, Param2 (low byte first), 81 EQ bands of 5 bytes, ParamSW. */
	public final byte[] user = new byte[USER_LEN];
	/** Byte 2 of the CONNECT reply, and byte 3, the play status (bit 1 U-disk, bit 2 BT playing). */
	public int version = 4;
	public int playStatus;
	/** Faults: answer nothing, send a user-data checksum that does not match, fail this many connection attempts. */
	public boolean silent;
	public boolean wrongChecksum;
	public int refusals;
	public final List<byte[]> frames = new ArrayList<>();

	public final BluetoothDevice device;
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final BluetoothGattService service =
			new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattCharacteristic writeChar =
			new BluetoothGattCharacteristic(UUID.randomUUID(),
					BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
	private final BluetoothGattCharacteristic notifyChar =
			new BluetoothGattCharacteristic(UUID.randomUUID(),
					BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
	private final Handler air = new Handler(Looper.getMainLooper());
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private int mtu = 23;

	/** A mixer in range, identifying as product 24 version 1 with custom code 0x0205, all sources fitted, factory data. */
	public Mixer() {
		sys[1] = 24;
		sys[2] = 1;
		sys[3] = 2;
		sys[4] = 5;
		sys[22] = 0x1E;
		int i = 0;
		for (int j = 0; j < MainActivity.PARAMINDEX.PARAM_LASTITEM.ordinal(); j++) {
			user[i++] = MainActivity.param_default[j];
		}
		for (short v : MainActivity.param2_default) {
			user[i++] = (byte) v;
			user[i++] = (byte) (v >> 8);
		}
		for (int j = 0; j < MainActivity.PEQCOFTLEN; j++, i += 5) {
			user[i] = (byte) (1000 & 0xff); // 1000 Hz, Q 10, gain 0
			user[i + 1] = (byte) (1000 >> 8);
			user[i + 2] = 10;
		}
		notifyChar.addDescriptor(new BluetoothGattDescriptor(
				UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(writeChar);
		service.addCharacteristic(notifyChar);
		device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
	}

	/** One advertisement: every running LE scan sees the mixer. */
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			scan.onLeScan(device, -50, new byte[0]);
		}
	}

	private void accept(BluetoothGatt newGatt) {
		gatt = newGatt;
		ShadowBluetoothGatt shadow = shadowOf(newGatt);
		app = shadow.getGattCallback();
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notifyChar);
		Link link = new Link();
		shadow.setGattCallback(link);
		if (refusals > 0) {
			refusals--;
			air.post(() -> link.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED));
		} else {
			air.post(() -> shadow.notifyConnection(ADDRESS));
		}
	}

	/** Sits between the GATT client and the app's callback, so the mixer hears what is written. */
	private class Link extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			app.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
			mtu = newMtu;
			app.onMtuChanged(g, newMtu, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			app.onCharacteristicWrite(g, c, status);
			receive(c.getValue().clone());
		}
	}

	/** A frame AA n cmd payload chk, where n..chk sum to 0; a bad one is not answered. */
	private void receive(byte[] f) {
		frames.add(f);
		int sum = 0;
		for (int k = 1; k < f.length; k++) sum += f[k];
		if (silent || (f[0] & 0xff) != 0xAA || (sum & 0xff) != 0) return;
		int cmd = f[2] & 0xff;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(cmd ^ 0xff);
		switch (cmd) {
			case MainActivity.UARTCMD_CONNECT:
				data.write(0);
				data.write(version);
				data.write(playStatus);
				break;
			case MainActivity.UARTCMD_PREREAD:
				int chk = 0;
				for (byte b : user) chk -= b;
				data.write(sys, 0, 17);
				data.write(USER_LEN);
				data.write(USER_LEN >> 8);
				data.write(wrongChecksum ? chk + 1 : chk);
				data.write(sys, 17, 6);
				break;
			case MainActivity.UARTCMD_READ_DATA:
				int ptr = (f[3] & 0xff) | (f[4] & 0xff) << 8;
				int len = (f[5] & 0xff) | (f[6] & 0xff) << 8;
				data.write(user, ptr, len);
				break;
			case MainActivity.UARTCMD_USERMODE:
				sys[0] = f[3];
				break;
			default:
				break;
		}
		reply(data.toByteArray());
	}

	/** Sends 55 n 00 data chk, where n, 00, data and chk sum to 0, in notifications of MTU - 3 bytes. */
	private void reply(byte[] data) {
		byte[] frame = new byte[data.length + 4];
		frame[0] = 0x55;
		frame[1] = (byte) data.length;
		int sum = data.length;
		for (int k = 0; k < data.length; k++) {
			frame[3 + k] = data[k];
			sum += data[k];
		}
		frame[frame.length - 1] = (byte) -sum;
		BluetoothGatt link = gatt;
		air.post(() -> {
			for (int off = 0; off < frame.length; off += mtu - 3) {
				byte[] part = Arrays.copyOfRange(frame, off, Math.min(frame.length, off + mtu - 3));
				notifyChar.setValue(part);
				app.onCharacteristicChanged(link, notifyChar, part);
			}
		});
	}
}
