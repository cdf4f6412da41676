/*
 * Drives UsbHelper against devices built by the UsbProbe shadow and registered with Robolectric's
 * UsbManager shadow, with or without permission. Each test builds a helper on the application
 * context; connected() attaches a vendor-plus-HID device and checks the connect message before
 * handing the helper on. UsbProbe.send queues bytes that the helper's reads then take from the
 * probe's IN endpoint.
 */
package com.ixvito.sonicmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import probe.UsbProbe;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbProbe.class)
public class UsbHelperTest {
    /**
     * The same name is used when attaching and in the expected messages, and re-attaching it
     * replaces the earlier device.
     */
    private static final String PROBE = "/dev/bus/usb/001/002";
    /**
     * Printed as "0A FF": two uppercase hex digits per byte, with 0xFF masked rather than
     * sign-extended to FFFFFFFF.
     */
    private static final byte[] CHUNK = {0x0A, (byte) 0xFF};
    private final Context app = RuntimeEnvironment.getApplication();

    private void attach(UsbDevice device, boolean permission) {
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
    }

    private UsbHelper connected() {
        // The HID interface sits at index 1, so connecting has to look past the first interface.
        attach(UsbProbe.device(PROBE, 0x4d2, 0x162e, UsbConstants.USB_CLASS_VENDOR_SPEC, UsbConstants.USB_CLASS_HID), true);
        UsbHelper helper = new UsbHelper(app);
        assertEquals("Connected to HID device: " + PROBE + " = 3", helper.connectToFirstHid());
        return helper;
    }

    @Test
    public void discoverListsEachDevice() {
        UsbHelper helper = new UsbHelper(app);
        assertEquals("No USB devices found", helper.discoverDevices());
        attach(UsbProbe.device(PROBE, 0x4d2, 0x162e, UsbConstants.USB_CLASS_HID), true);
        // Attached without permission yet still listed: discovery needs no permission.
        attach(UsbProbe.device("/dev/bus/usb/001/003", 0x1, 0xabc, UsbConstants.USB_CLASS_MASS_STORAGE), false);
        String list = helper.discoverDevices();
        assertTrue(list, list.startsWith("Found 2 device(s):\n"));
        // VID and PID print as lowercase hex without padding: 1234 as 0x4d2, 5678 as 0x162e.
        assertTrue(list, list.contains(". " + PROBE + "\n  VID: 0x4d2  PID: 0x162e\n"));
        assertTrue(list, list.contains(". /dev/bus/usb/001/003\n  VID: 0x1  PID: 0xabc\n"));
    }

    @Test
    public void connectNeedsAHidDeviceAndPermission() {
        UsbHelper helper = new UsbHelper(app);
        attach(UsbProbe.device("/dev/bus/usb/001/003", 0x1, 0x2, UsbConstants.USB_CLASS_MASS_STORAGE), true);
        assertEquals("No HID devices found", helper.connectToFirstHid());
        // A HID device without permission gets its own message and leaves the helper unconnected,
        // as the next read shows.
        attach(UsbProbe.device(PROBE, 0x4d2, 0x162e, UsbConstants.USB_CLASS_HID, UsbConstants.USB_CLASS_VENDOR_SPEC), false);
        assertEquals("No permission for device: " + PROBE, helper.connectToFirstHid());
        assertEquals("Not connected to any device", helper.readData());
        // Same name with permission replaces the denied entry, so the retry succeeds.
        attach(UsbProbe.device(PROBE, 0x4d2, 0x162e, UsbConstants.USB_CLASS_HID), true);
        assertEquals("Connected to HID device: " + PROBE + " = 3", helper.connectToFirstHid());
    }

    @Test
    public void readDataGivesHexOrTimeoutAndCleanupDisconnects() {
        assertEquals("Not connected to any device", new UsbHelper(app).readData());
        UsbHelper helper = connected();
        UsbProbe.send(CHUNK);
        assertEquals("0A FF", helper.readData());
        // Nothing queued, so the probe's read waits its timeout and returns 0, which the helper
        // reports as a timeout.
        assertEquals("No data available (timeout)", helper.readData());
        helper.cleanup();
        assertEquals("Not connected to any device", helper.readData());
    }

    @Test
    public void continuousReadingHandsChunksToTheCallback() throws Exception {
        UsbHelper helper = connected();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        helper.setDataCallback(data -> received.add(Thread.currentThread().getName() + ": " + data));
        helper.startContinuousReading();
        // Reads the private reader thread so the test can show that a second start reuses the
        // running thread instead of creating another.
        Field field = UsbHelper.class.getDeclaredField("continuousReadThread");
        field.setAccessible(true);
        Thread reader = (Thread) field.get(helper);
        helper.startContinuousReading();
        assertSame(reader, field.get(helper));

        UsbProbe.send(CHUNK);
        // The callback runs on the reader thread, named in the message, with a byte count header
        // before the hex.
        assertEquals(reader.getName() + ": USB HID Data received\nBytes: 2\nHex: 0A FF", received.poll(5, TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), reader);
        helper.stopContinuousReading();
        // stopContinuousReading must wait for the reader to end, since the thread is already dead
        // when it returns.
        assertFalse(reader.isAlive());
        helper.cleanup();
    }

    @Test
    public void waitForDataBlocksUntilBytesCome() throws Exception {
        UsbHelper helper = connected();
        // The sender waits 300 ms before queueing, so waitForData has to block across at least one
        // empty read.
        Thread probe = new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            UsbProbe.send(CHUNK);
        });
        long start = System.nanoTime();
        probe.start();
        // This format keeps a trailing space after the last hex byte.
        assertEquals("Received 2 bytes\nData: 0A FF ", helper.waitForData());
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(300));
        probe.join();
    }
}
