package com.selsaro.FoodBeverage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.selsaro.btprint.BlueToothPrintManagerThread;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class PrinterTest extends AppTestBase {
    private static final String ADDRESS = "00:02:0A:11:22:33";

    /** The printer's end of the Bluetooth socket the app opens (the shadow hands out one socket). */
    private static BluetoothSocket printerSocket() throws IOException {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    private static byte[] bytes(Object... parts) {
        StringBuilder s = new StringBuilder();
        for (Object part : parts) {
            s.append(part instanceof Integer ? String.valueOf((char) (int) (Integer) part) : part);
        }
        return s.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    @Test
    public void connectPrintDisconnectReconnectAndQuit() throws Exception {
        MainActivity main = startMain(false);
        BlueToothPrintManagerThread thread = BlueToothPrintManagerThread.getInstance();

        printerSocket().close();
        page(main).connectPrinter("MPT-II", ADDRESS);
        awaitPageCall("onPrinterResult(16,\"MPT-II\",\"" + ADDRESS + "\")");

        ShadowBluetoothDevice.reset();
        page(main).connectPrinter("MPT-II", ADDRESS);
        awaitPageCall("onPrinterResult(5,\"MPT-II\",\"" + ADDRESS + "\")");
        assertEquals("MPT蓝牙打印机", thread.getConnectedDeviceName());

        // Seven dividing lines outgrow the text's own length by far, and all of them are printed.
        page(main).printText("<dividing/>".repeat(7) + "<dh>T</dh><bold>B</bold><tr><td20>ABCDEFG<td30>12</tr>");
        byte[] expected = bytes(0x1b, 0x40, 0x1c, 0x26, "-".repeat(224), 0x1d, 0x21, 1, "T", 0x1d, 0x21, 0, 0x1b, 0x45, 1, "B",
                0x1b, 0x45, 0, 0x1b, 0x61, 0, "ABC\r\nDEF", 0x1b, 0x24, 0x72, 0, "12\r\nG\r\n\r\n\r\n\r\n");
        awaitPageCall("getStypeTrue(true)");
        InputStream printer = shadowOf(printerSocket()).getOutputStreamSink();
        assertArrayEquals(expected, printer.readNBytes(printer.available()));

        // The printer goes off during a job: the failure is reported and the printer counts as
        // disconnected, so an implicit connect connects again.
        printer.close();
        page(main).printText("<br/>");
        awaitPageCall("getStypeTrue(false)");
        await(() -> !BlueToothPrintManagerThread.isConnected());
        ShadowBluetoothDevice.reset();
        page(main).autoConnectPrinter(ADDRESS);
        await(BlueToothPrintManagerThread::isConnected);

        page(main).disconnectPrinter();
        Page.calls.clear();
        page(main).printText("<br/>");
        awaitPageCall("getStypeTrue(false)");

        ShadowBluetoothDevice.reset();
        page(main).reconnectPrinter("MPT-II", ADDRESS);
        awaitPageCall("onPrinterResult(5,\"MPT-II\",\"" + ADDRESS + "\")");
        BlueToothPrintManagerThread.quitThread();
        thread.join(5000);
        assertFalse(thread.isAlive());

        // The page connects and prints before a new printer thread has its handler (getDefaultAdapter
        // is held): both requests are handled, in order.
        ShadowBluetoothDevice.reset();
        Page.calls.clear();
        synchronized (BluetoothAdapter.class) {
            page(main).connectPrinter("MPT-II", ADDRESS);
            page(main).printText("<br/>");
        }
        awaitPageCall("onPrinterResult(5,\"MPT-II\",\"" + ADDRESS + "\")");
        awaitPageCall("getStypeTrue(true)");
        BlueToothPrintManagerThread second = BlueToothPrintManagerThread.getInstance();
        tearDownHost();
        second.join(5000);
        assertFalse(second.isAlive());
    }
}
