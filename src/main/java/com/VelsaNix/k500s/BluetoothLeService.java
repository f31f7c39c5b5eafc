/*
 * Keeps one GATT client connection for a bound activity and turns each GATT callback into a
 * broadcast intent, so the activity drives the link by calling methods and reacts to the
 * broadcasts. The GATT handle and the two characteristics found by enable_ble_rx are the shared
 * state. enable_ble_rx finds nothing until a service discovery has finished, and write_ble_tx does
 * nothing until a write characteristic has been found.
 */
package com.VelsaNix.k500s;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

/**
 * The GATT link to the mixer. MainActivity binds it, calls it and hears back through the
 * com.bletest broadcasts. The mixer's serial service is the discovered service that holds both a
 * notify and a write characteristic.
 */
public class BluetoothLeService extends Service {

	public static final String TAG = MainActivity.TAG;
	/** The Client Characteristic Configuration descriptor that switches notifications on. */
	static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** Notifications carry at most MTU - 3 bytes; the default MTU of 23 would split most replies. */
	static final int MTU = 247;

	/**
	 * Null before connect and after close; every method that uses it checks for null first, so
	 * calls made with no link are ignored.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Set by enable_ble_rx and kept until it picks again; close does not clear them.
	 */
	private BluetoothGattCharacteristic mNotifyCharacteristic;
	private BluetoothGattCharacteristic mWriteCharacteristic;
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Lets a client in the same process get this service object from onBind and call its methods
	 * directly.
	 */
	public class LocalBinder extends Binder {
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Releasing the GATT client when the activity unbinds keeps the connection from outliving
		// its listener.
		close();
		return super.onUnbind(intent);
	}

	public boolean initialize() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}
		return mBluetoothAdapter != null;
	}

	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		Log.i(TAG, "connect " + address);
		// autoConnect false asks for a direct connection now; a non-null result only means the
		// attempt started, and the outcome arrives later as a connected or disconnected broadcast.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		return mBluetoothGatt != null;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			// Keeps the GATT object so the disconnected state change still arrives; close is what
			// releases it.
			mBluetoothGatt.disconnect();
		}
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	public void lct_get_service_discovery() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.discoverServices();
		}
	}

	/** Finds the serial service, then sets notifications on its notify characteristic. */
	public void enable_ble_rx(boolean enable) {
		if (mBluetoothGatt == null) return;
		for (BluetoothGattService service : mBluetoothGatt.getServices()) {
			// Within one service the last notify and the last write characteristic win, and one
			// characteristic with both properties fills both roles; the first service that has
			// both is used.
			BluetoothGattCharacteristic notify = null, write = null;
			for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
				int p = c.getProperties();
				if ((p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) notify = c;
				if ((p & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) write = c;
			}
			if (notify != null && write != null) {
				mNotifyCharacteristic = notify;
				mWriteCharacteristic = write;
				break;
			}
		}
		if (mNotifyCharacteristic == null) {
			Log.e(TAG, "no serial service");
			return;
		}
		// Notifications need both this local registration and the CCC descriptor write to the
		// device; the write's completion comes back as the WriteDescriptor broadcast.
		mBluetoothGatt.setCharacteristicNotification(mNotifyCharacteristic, enable);
		BluetoothGattDescriptor descriptor = mNotifyCharacteristic.getDescriptor(CCC_DESCRIPTOR);
		if (descriptor != null) {
			descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	public void lct_set_mtu() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.requestMtu(MTU);
		}
	}

	/** Writes the first len bytes of buf to the mixer. */
	public void write_ble_tx(byte[] buf, int len) {
		if (mBluetoothGatt == null || mWriteCharacteristic == null) return;
		// copyOf trims buf to len bytes, so buf may be a larger reused buffer: a 64-byte buffer
		// with len 7 sends 7 bytes.
		mWriteCharacteristic.setValue(Arrays.copyOf(buf, len));
		mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
	}

	private void broadcast(String action) {
		sendBroadcast(new Intent(action));
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.i(TAG, "gatt state=" + newState + " status=" + status);
			// Status is only logged, so a failed attempt that ends in STATE_DISCONNECTED is
			// reported the same way as a lost link.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcast("com.bletest.ACTION_GATT_CONNECTED");
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcast("com.bletest.ACTION_GATT_DISCONNECTED");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcast("com.bletest.ACTION_GATT_SERVICES_DISCOVERED");
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Intent intent = new Intent("com.bletest.ACTION_DATA_AVAILABLE");
			// Each intent carries one notification's bytes, which may be only part of a mixer
			// reply.
			intent.putExtra("com.bletest.EXTRA_DATA", characteristic.getValue());
			sendBroadcast(intent);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			broadcast("com.bletest.WriteDescriptor");
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			broadcast("com.bletest.ChangeMTU");
		}
	};
}
