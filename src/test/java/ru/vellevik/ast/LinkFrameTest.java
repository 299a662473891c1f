package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.vellevik.ast.driver.ISERIALDATAServiceBle;
import ru.vellevik.ast.driver.SERIALDATAService;
import ru.vellevik.ast.driver.SERIALDATAServiceBle;
import ru.vellevik.ast.helper.Tracer;
import ru.vellevik.ast.standin.ModemStandIn;

/**
 * The BLE link hands on the payload of each whole frame with a good length and CRC, also when one
 * notification ends a frame and starts the next, and drops a frame with a bit error.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkFrameTest {

    @Test
    public void wholeGoodFramesArePassedOnAndABadOneIsDropped() {
        Tracer.create(RuntimeEnvironment.getApplication());   // as MainActivity does
        List<String> received = new ArrayList<>();
        SERIALDATAServiceBle link = new SERIALDATAServiceBle();
        link.setINotifier(new ISERIALDATAServiceBle() {
            public void onDisconnected() { }
            public void onConnecting() { }
            public void onConnected() { }
            public void onSending() { }
            public void onSent() { }
            public void onReceiving() { }
            public void onReceived(byte[] data, int offset, int count) {
                received.add(Arrays.toString(Arrays.copyOfRange(data, offset, offset + count)));
            }
        });
        byte[] bad = ModemStandIn.pack(new byte[] {1, 2});
        bad[3] ^= 0x01;   // a bit error in the payload (no byte of these frames is escaped)
        byte[] first = ModemStandIn.pack(new byte[] {1, 2});
        byte[] second = ModemStandIn.pack(new byte[] {3});

        notify(link, bad);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        joined.write(first, 0, first.length);
        joined.write(second, 0, 3);
        notify(link, joined.toByteArray());
        notify(link, Arrays.copyOfRange(second, 3, second.length));

        assertEquals(Arrays.asList("[1, 2]", "[3]"), received);
    }

    private static void notify(SERIALDATAServiceBle link, byte[] bytes) {
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(SERIALDATAService.TX_CHAR_UUID, 0, 0);
        tx.setValue(bytes);
        link.onRead(true, tx);
    }
}
