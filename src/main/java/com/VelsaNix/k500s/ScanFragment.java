/*
 * Shows the devices that MainActivity's LE scan reports as a tappable list, and hands a tap back
 * to MainActivity. The adapter's device list is the only state. MainActivity adds to it and clears
 * it, and a tap reads the device at that position and passes its address to ConnectDevice before
 * HideScanFrame closes the page.
 */
package com.VelsaNix.k500s;

import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Scan page: MainActivity fills mDevListAdapter from its LE scan once a second. A tap on a device
 * connects to it and returns to the last tab; the back button returns without connecting.
 */
public class ScanFragment extends Fragment {

	/**
	 * Public and created with the fragment, so MainActivity can fill it whether or not the list
	 * view exists yet; the view shows whatever it holds once attached.
	 */
	public DevListAdapter mDevListAdapter = new DevListAdapter();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.scan_layout, container, false);
		Log.i("lct_tag", "-----------scanpage onCreateView");

		ListView devList = (ListView) rootView.findViewById(R.id.dev_list);
		devList.setAdapter(mDevListAdapter);
		devList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MainActivity main = (MainActivity) getActivity();
				// The position indexes mDevices directly because the list has no header rows.
				main.ConnectDevice(mDevListAdapter.getItem(position).getAddress());
				main.HideScanFrame();
			}
		});

		rootView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).HideScanFrame();
			}
		});
		return rootView;
	}

	/** The devices found, each listed once with its name and address. */
	public class DevListAdapter extends BaseAdapter {
		private final ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();

		public void addDevice(BluetoothDevice device) {
			// BluetoothDevice equality goes by address, so repeated advertisements add the device
			// once. Unlike clear, this does not notify the list, so new rows show only when the
			// adapter is next notified.
			if (!mDevices.contains(device)) {
				mDevices.add(device);
			}
		}

		public void clear() {
			mDevices.clear();
			// Notifying at once shows the emptied list immediately, so a new scan starts with no
			// rows.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mDevices.size();
		}

		@Override
		public BluetoothDevice getItem(int position) {
			return mDevices.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids, so after clear an id can name a different device.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
			}
			BluetoothDevice device = mDevices.get(position);
			String name = device.getName();
			// A device with no advertised name still gets a row, with a placeholder name above its
			// address.
			if (name == null || name.isEmpty()) {
				name = parent.getContext().getString(R.string.unknown_device);
			}
			((TextView) row.findViewById(android.R.id.text1)).setText(name);
			((TextView) row.findViewById(android.R.id.text2)).setText(device.getAddress());
			return row;
		}
	}
}
