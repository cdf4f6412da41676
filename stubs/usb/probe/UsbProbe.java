// Stand-in for the USB HID probe, a device that can't be had here. Robolectric's own USB shadows
// hold the device, its permission, opening and claiming; this one builds the probe's descriptors
// and, as a shadow of the connection, gives what the code reads: the bytes that the probe sends on
// its IN endpoint, which a run queues with send(). A read with none queued waits its timeout and
// returns 0. Runs apply it with @Config(shadows = UsbProbe.class).
package probe;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(UsbDeviceConnection.class)
public class UsbProbe extends ShadowUsbDeviceConnection {
    private static final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();

    /** A device with one interface of each given class, each with one IN endpoint. */
    public static UsbDevice device(String name, int vendorId, int productId, int... interfaceClasses) {
        UsbInterface[] interfaces = new UsbInterface[interfaceClasses.length];
        for (int i = 0; i < interfaces.length; i++) {
            interfaces[i] = new UsbInterface(i, 0, null, interfaceClasses[i], 0, 0);
            interfaces[i].setEndpoints(new UsbEndpoint[] {
                    new UsbEndpoint(UsbConstants.USB_DIR_IN | (i + 1), UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        }
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 50);
        configuration.setInterfaces(interfaces);
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return name;
                    }
                });
    }

    /** The probe sends these bytes on its IN endpoint. */
    public static void send(byte[] data) {
        sent.add(data);
    }

    @Resetter
    public static void reset() {
        sent.clear();
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
            return super.bulkTransfer(endpoint, buffer, length, timeout);
        }
        try {
            // A timeout of 0 makes poll return at once here, whereas Android treats 0 as no limit;
            // an empty wait returns 0 where Android reports a negative value.
            byte[] data = sent.poll(timeout, TimeUnit.MILLISECONDS);
            if (data == null) {
                return 0;
            }
            int count = Math.min(length, data.length);
            System.arraycopy(data, 0, buffer, 0, count);
            return count;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
