// Stand-in for Bluetooth printers on Robolectric's radio: each RFCOMM socket that the app opens is
// new; a device declared a printer takes what the app writes and reports it when the socket closes,
// any other device refuses the connection. Registered in robolectric.properties.
package stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class ShadowPrinterDevice extends ShadowBluetoothDevice {
    /** Bytes received by each printer, by address, over all its connections. */
    public static final Map<String, ByteArrayOutputStream> printers = new ConcurrentHashMap<>();
    /** Told of each connection's bytes when it closes: address, bytes. */
    public static volatile BiConsumer<String, byte[]> onReceived = (address, bytes) -> { };

    @RealObject BluetoothDevice realDevice;

    /**
     * The UUID is ignored, unlike Android, where it picks the service to connect to; here only
     * whether the address is in printers decides the outcome.
     */
    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        String address = realDevice.getAddress();
        ByteArrayOutputStream total = printers.get(address);
        if (total == null) {
            shadow.setConnectException(new IOException("connexion refusée par " + address));
            socket.close(); // the socket throws that exception on connect once closed
            return socket;
        }
        InputStream sink = shadow.getOutputStreamSink();
        Thread printer = new Thread(() -> {
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try {
                for (int n; (n = sink.read(buffer)) > 0; ) {
                    received.write(buffer, 0, n);
                }
            } catch (IOException ignored) {
                // The socket closed.
            }
            synchronized (total) {
                total.write(received.toByteArray(), 0, received.size());
            }
            onReceived.accept(address, received.toByteArray());
        }, "imprimante " + address);
        printer.setDaemon(true);
        printer.start();
        return socket;
    }

    /**
     * Gives the same socket as the secure call, whereas Android opens an unauthenticated,
     * unencrypted link.
     */
    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return createRfcommSocketToServiceRecord(uuid);
    }
}
