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

import ru.vellevik.ast.common.CheckSum;
import ru.vellevik.ast.driver.ISERIALDATAServiceBle;
import ru.vellevik.ast.driver.SERIALDATAService;
import ru.vellevik.ast.driver.SERIALDATAServiceBle;
import ru.vellevik.ast.helper.Tracer;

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
        byte[] bad = frame(1, 2);
        bad[3] ^= 0x01;   // a bit error in the payload
        byte[] first = frame(1, 2);
        byte[] second = frame(3);

        notify(link, bad);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        joined.write(first, 0, first.length);
        joined.write(second, 0, 3);
        notify(link, joined.toByteArray());
        notify(link, Arrays.copyOfRange(second, 3, second.length));

        assertEquals(Arrays.asList("[1, 2]", "[3]"), received);
    }

    /** 7A, the big-endian length, the payload, the CRC low byte first, 7C (no byte needs escaping). */
    private static byte[] frame(int... payload) {
        byte[] f = new byte[payload.length + 4];
        f[1] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            f[2 + i] = (byte) payload[i];
        }
        int crc = CheckSum.crc16(f, 0, payload.length + 2);
        f[payload.length + 2] = (byte) crc;
        f[payload.length + 3] = (byte) (crc >> 8);
        byte[] link = new byte[f.length + 2];
        link[0] = 0x7A;
        System.arraycopy(f, 0, link, 1, f.length);
        link[link.length - 1] = 0x7C;
        return link;
    }

    private static void notify(SERIALDATAServiceBle link, byte[] bytes) {
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(SERIALDATAService.TX_CHAR_UUID, 0, 0);
        tx.setValue(bytes);
        link.onRead(true, tx);
    }
}
