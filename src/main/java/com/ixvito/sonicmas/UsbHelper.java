/*
 * Wraps Android's USB host API to find an attached HID device, open it, claim its HID interface
 * and read raw input reports as hex text. connectToFirstHid has to succeed first, because it sets
 * the shared connection and inputEndpoint fields. readData, waitForData and startContinuousReading
 * all check those fields before reading. Reads happen one at a time on the caller's thread, or on
 * a background thread that hands each formatted report to the registered DataCallback. cleanup
 * stops that thread and closes the connection, and it also runs before each new connection.
 */
package com.ixvito.sonicmas;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;

public class UsbHelper
{
	/**
	 * Log tag used by every log call in this class.
	 */
	private static final String TAG = "QtUsbHID";

	private UsbManager usbManager;
	private UsbDeviceConnection connection;
	private UsbEndpoint inputEndpoint;
	private Context context;
	private Thread continuousReadThread;
	/**
	 * Volatile because the reader thread polls it while another thread clears it in
	 * stopContinuousReading; clearing it is the only way the loop is asked to end.
	 */
	private volatile boolean keepReading = false;
	/**
	 * Invoked on the background reader thread, not on the thread that registered it.
	 */
	private DataCallback dataCallback;

	public interface DataCallback {
		void onDataReceived(String data);
	}

	/**
	 * The reader checks the field before each delivery, so a null callback makes it drop reports
	 * instead of failing.
	 */
	public void setDataCallback(DataCallback callback) {
		this.dataCallback = callback;
	}

	public UsbHelper(Context context) {
		this.context = context;
		this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	/**
	 * Numbers each attached device from 1 and prints its name with VID and PID in lowercase hex
	 * without padding; for example, vendor id 1133 prints as "0x46d".
	 */
	public String discoverDevices() {
		try {
			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			StringBuilder result = new StringBuilder();

			if (deviceList.isEmpty()) {
				return "No USB devices found";
			}

			result.append("Found ").append(deviceList.size()).append(" device(s):\n");

			int count = 1;
			for (UsbDevice device : deviceList.values()) {
				result.append(count++).append(". ")
					.append(device.getDeviceName()).append("\n")
					.append("  VID: 0x").append(Integer.toHexString(device.getVendorId()))
					.append("  PID: 0x").append(Integer.toHexString(device.getProductId()))
					.append("\n");
			}

			return result.toString();

		} catch (Exception e) {
			Log.e(TAG, "Error discovering devices", e);
			return "Error: " + e.getMessage();
		}
	}

	/**
	 * Only the first device in map iteration order that has an HID-class interface is tried. Every
	 * outcome for it returns, so if it lacks permission or has no claimable interface, other
	 * devices are not tried. Permission is only checked here, never requested.
	 */
	public String connectToFirstHid() {
		try {
			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

			for (UsbDevice device : deviceList.values()) {
				if (isHidDevice(device)) {
					if (!usbManager.hasPermission(device)) {
						return "No permission for device: " + device.getDeviceName();
					}

					// A connection already open is stopped and closed before it is replaced.
					cleanup();
					connection = usbManager.openDevice(device);
					if (connection == null) {
						return "Failed to open device";
					}

					for (int i = 0; i < device.getInterfaceCount(); i++) {
						UsbInterface intf = device.getInterface(i);
						if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
							// Passing true as force detaches any kernel driver bound to the
							// interface so that reads reach this connection.
							if (connection.claimInterface(intf, true)) {
								String interfaceClass = String.valueOf(intf.getInterfaceClass());
								// The result can be null when the interface has no IN endpoint;
								// connecting still reports success, and the read methods then
								// refuse with their own messages.
								inputEndpoint = findInputEndpoint(intf);
								return "Connected to HID device: " + device.getDeviceName() + " = " + interfaceClass;
							}
						}
					}

					// No HID interface could be claimed, so the open connection is closed and
					// cleared; the read methods then treat the helper as disconnected.
					connection.close();
					connection = null;
					return "Found device but failed to claim HID interface";
				}
			}

			return "No HID devices found";

		} catch (Exception e) {
			Log.e(TAG, "Error connecting to device", e);
			return "Error: " + e.getMessage();
		}
	}

	/**
	 * Returns the first IN endpoint in descriptor order, or null when the interface has none.
	 */
	private UsbEndpoint findInputEndpoint(UsbInterface intf) {
		for (int i = 0; i < intf.getEndpointCount(); i++) {
			UsbEndpoint endpoint = intf.getEndpoint(i);
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
				Log.d(TAG, "Found input endpoint: #" + endpoint.getEndpointNumber());
				return endpoint;
			}
		}
		return null;
	}

	/**
	 * Makes one blocking read of up to 64 bytes. For example, received bytes 0x01 and 0xFF come
	 * back as "01 FF"; a negative length is passed through as the error code.
	 */
	public String readData() {
		if (connection == null) {
			return "Not connected to any device";
		}

		if (inputEndpoint == null) {
			return "No input endpoint found";
		}

		try {
			byte[] buffer = new byte[64];
			// 超时时间设为1000ms
			int length = connection.bulkTransfer(inputEndpoint, buffer, buffer.length, 1000);

			if (length > 0) {
				StringBuilder hexData = new StringBuilder();
				for (int i = 0; i < length; i++) {
					hexData.append(String.format("%02X ", buffer[i]));
				}
				return hexData.toString().trim();
			} else if (length == 0) {
				return "No data available (timeout)";
			} else {
				return "Read error, code: " + length;
			}

		} catch (Exception e) {
			Log.e(TAG, "Error reading data", e);
			return "Read error: " + e.getMessage();
		}
	}

	/**
	 * Only logs and returns if the helper is not connected or a reader is already running. Each
	 * loop polls with a 100 ms timeout and then sleeps 10 ms, so keepReading is rechecked about
	 * every 110 ms; any exception ends the loop.
	 */
	public void startContinuousReading() {
		if (connection == null || inputEndpoint == null) {
			Log.e(TAG, "Cannot start continuous reading: not connected");
			return;
		}

		if (keepReading) {
			Log.w(TAG, "Continuous reading is already running");
			return;
		}

		keepReading = true;
		continuousReadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "Continuous reading thread started");
				byte[] buffer = new byte[64];
				// The loop also stops once cleanup has nulled the connection.
				while (keepReading && connection != null) {
					try {
						// 超时时间设为100ms
						int length = connection.bulkTransfer(inputEndpoint, buffer, buffer.length, 100);
						if (length > 0) {
							String data = formatData(buffer, length);
							Log.d(TAG, "Continuous read: " + length + " bytes");

							if (dataCallback != null) {
								dataCallback.onDataReceived(data);
							}
						}
						Thread.sleep(10);
					} catch (Exception e) {
						Log.e(TAG, "Error in continuous reading thread", e);
						break;
					}
				}
				Log.i(TAG, "Continuous reading thread stopped");
			}
		});
		continuousReadThread.start();
	}

	/**
	 * Clears the flag and waits at most 1 s for the reader to exit. It is harmless when no reader
	 * exists, and an interrupt during the wait is re-flagged on the current thread.
	 */
	public void stopContinuousReading() {
		keepReading = false;
		if (continuousReadThread != null) {
			try {
				continuousReadThread.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			continuousReadThread = null;
		}
		Log.i(TAG, "Continuous reading stopped");
	}

	/**
	 * For example, two bytes 0x0A and 0x1B give "USB HID Data received\nBytes: 2\nHex: 0A 1B";
	 * trim drops the trailing space.
	 */
	private String formatData(byte[] buffer, int length) {
		StringBuilder result = new StringBuilder();
		result.append("USB HID Data received\n");
		result.append("Bytes: ").append(length).append("\n");
		result.append("Hex: ");

		for (int i = 0; i < length; i++) {
			result.append(String.format("%02X ", buffer[i]));
		}

		return result.toString().trim();
	}

	/**
	 * Blocks the calling thread for as long as no data arrives, because zero and negative results
	 * just poll again. Only an exception, such as an interrupt during the sleep, ends it early.
	 * Unlike readData, the result keeps its trailing space.
	 */
	public String waitForData() {
		if (connection == null || inputEndpoint == null) {
			return "Not connected";
		}

		byte[] buffer = new byte[64];
		try {
			while (true) {
				int length = connection.bulkTransfer(inputEndpoint, buffer, buffer.length, 100);
				if (length > 0) {
					StringBuilder result = new StringBuilder();
					result.append("Received ").append(length).append(" bytes\n");
					result.append("Data: ");
					for (int i = 0; i < length; i++) {
						result.append(String.format("%02X ", buffer[i]));
					}
					return result.toString();
				}
				Thread.sleep(10);
			}
		} catch (Exception e) {
			return "Error: " + e.getMessage();
		}
	}

	/**
	 * True as soon as any interface reports the HID class; connectToFirstHid uses it to choose a
	 * device.
	 */
	private boolean isHidDevice(UsbDevice device) {
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface intf = device.getInterface(i);
			if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The reader is asked to stop and given up to 1 s to exit before the connection it uses is
	 * closed.
	 */
	public void cleanup() {
		stopContinuousReading();
		if (connection != null) {
			connection.close();
			connection = null;
		}
		inputEndpoint = null;
		Log.i(TAG, "Cleanup completed");
	}
}
