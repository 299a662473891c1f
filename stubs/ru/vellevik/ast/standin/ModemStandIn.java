/*
 * Stand-in for the AST GSM modem, a device that can't be had here. It is used under Robolectric
 * only: it shows up in the app's BLE scan, offers the UART GATT service, unpacks the app's link
 * frames and answers them as Modbus slave 245 (and slave 0, the flowmeter behind the modem's
 * transit) from its own register memory.
 */
package ru.vellevik.ast.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import ru.vellevik.ast.astdata.ModemDevice_Settings;
import ru.vellevik.ast.astdata.ModemDevice_Version;
import ru.vellevik.ast.driver.ASTDeviceReader;
import ru.vellevik.ast.driver.SERIALDATAService;

public class ModemStandIn {

    private static final int SLAVE = 245;
    private static final int REG_ACCESS_LEVEL = 1667;
    private static final int REG_PASSWORD = 1952;     // 6-byte CP1251 field, NUL-terminated
    private static final int REG_ARCH_MAX_COUNT = 2180;
    private static final int REG_RECORDS = 2210;      // window of 5 records, 32 registers each
    private static final int REG_REC_NUM = 2502;
    private static final int REG_FIRMWARE = 2626;     // id, 0, offset (2 regs), 0, 0, data

    /** 16-bit registers of the modem (slave 245). */
    public final int[] regs = new int[65536];
    /** 16-bit input registers of the flowmeter (slave 0). */
    public final int[] flowmeter = new int[65536];
    /** The archive: 64-byte records, served through the window at 2210 by the number at 2502. */
    public final List<byte[]> records = new ArrayList<>();
    /** Firmware bytes written at 2626.., placed by their offset. */
    public byte[] firmware = new byte[0];
    /** The operator password that raises the access level when written at 1952; null for none. */
    public String password = null;
    /** Whether the flowmeter behind the transit has stopped answering. */
    public volatile boolean flowmeterSilent = false;

    private final int[] refused = new int[3];         // first register, count, exception code
    /** Whether refuse() covers reads of the range as well as writes into it. */
    public volatile boolean refuseReads = true;
    private volatile boolean held = false;
    private volatile BooleanSupplier holdWhen = null;

    private final BluetoothDevice device;
    private final int rssi;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic tx;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "modem-stand-in");
        t.setDaemon(true);
        return t;
    });
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private Thread reader;

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean inFrame = false;
    private boolean escaped = false;

    public ModemStandIn(String name, String address, int rssi) {
        this.rssi = rssi;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);

        service = new BluetoothGattService(SERIALDATAService.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(SERIALDATAService.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        tx = new BluetoothGattCharacteristic(SERIALDATAService.TX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(SERIALDATAService.CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
    }

    // What a run seeds and asserts on

    /** Stores a little-endian struct image at a modem register: register k = b[2k] | b[2k+1] << 8. */
    public void put(int reg, byte[] image) {
        put(regs, reg, image);
    }

    public synchronized void put(int[] memory, int reg, byte[] image) {
        for (int i = 0; i < image.length; i += 2) {
            memory[reg + i / 2] = (image[i] & 0xFF) | ((i + 1 < image.length) ? (image[i + 1] & 0xFF) << 8 : 0);
        }
    }

    /** Seeds the version block at its registers. */
    public void put(ModemDevice_Version version) {
        byte[] image = new byte[ModemDevice_Version.Size];
        version.ToBuffer(image, 0);
        put(ModemDevice_Version.Addr, image);
    }

    /** Seeds the settings block at its registers. */
    public void put(ModemDevice_Settings settings) {
        byte[] image = new byte[ModemDevice_Settings.Size];
        settings.ToBuffer(image, 0);
        put(ModemDevice_Settings.Addr, image);
    }

    /** The little-endian image of a number of bytes from a modem register on. */
    public synchronized byte[] get(int reg, int bytes) {
        byte[] image = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            image[i] = (byte) (regs[reg + i / 2] >> ((i % 2) * 8));
        }
        return image;
    }

    /** Any 0x48 request touching count registers from reg is refused with code; code 0 lifts it. */
    public synchronized void refuse(int reg, int count, int code) {
        refused[0] = reg;
        refused[1] = count;
        refused[2] = code;
    }

    /** While held, the modem takes the app's frames but keeps its replies back. */
    public void hold(boolean on) {
        held = on;
    }

    /** Holds (as hold(true)) from the first request after whose write condition is true. */
    public void holdWhen(BooleanSupplier condition) {
        holdWhen = condition;
    }

    /** Whether the modem keeps its replies back. */
    public boolean holding() {
        return held;
    }

    /** Whether the app's reader thread is inside the method of that name. */
    public boolean readerIn(String method) {
        findReader();
        return reader != null && Arrays.stream(reader.getStackTrace()).anyMatch(e -> e.getMethodName().equals(method));
    }

    // BLE side

    /** Reports the modem to every scan the app is running, as one advertisement. */
    public void advertise() {
        ScanResult result = new ScanResult(device, null, rssi, 0L);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The modem takes the link the app asked for with connectGatt (call it after that returned). */
    public void acceptConnection() {
        gatt.connect();
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        app = shadow.getGattCallback();
        shadow.setGattCallback(linkSide);
        gatt = newGatt;
    }

    private final BluetoothGattCallback linkSide = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] chunk = c.getValue().clone();
            worker.execute(() -> onChunk(g, c, chunk));
        }
    };

    /** Runs on the worker: acknowledges a chunk and, when it ended a frame, answers it. */
    private void onChunk(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] chunk) {
        byte[] request = unpack(chunk);
        awaitReader(true);
        app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_SUCCESS);
        byte[] reply = (request == null) ? null : answer(request);
        if (reply == null) {
            return;
        }
        if (holdWhen != null && holdWhen.getAsBoolean()) {
            holdWhen = null;
            held = true;
        }
        while (held) {
            LockSupport.parkNanos(1000000);
        }
        awaitReader(false);
        byte[] link = pack(reply);
        for (int i = 0; i < link.length; i += 20) {
            tx.setValue(Arrays.copyOfRange(link, i, Math.min(link.length, i + 20)));
            app.onCharacteristicChanged(g, tx);
        }
    }

    /**
     * Waits (at most 200 ms) until the app's reader waits in EventWaiter.Wait: inside sendData for
     * a write acknowledgement, outside it for a reply. A signal sent earlier would cost the app its
     * whole timeout.
     */
    private void awaitReader(boolean sending) {
        long end = System.currentTimeMillis() + 200;
        while (System.currentTimeMillis() < end) {
            findReader();
            if (reader != null && reader.getState() == Thread.State.TIMED_WAITING) {
                boolean waiting = false;
                boolean inSend = false;
                for (StackTraceElement e : reader.getStackTrace()) {
                    waiting |= e.getClassName().endsWith(".EventWaiter") && e.getMethodName().equals("Wait");
                    inSend |= e.getMethodName().equals("sendData");
                }
                if (waiting && inSend == sending) {
                    return;
                }
            }
            LockSupport.parkNanos(1000000);
        }
    }

    private void findReader() {
        if (reader == null) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                reader = (t instanceof ASTDeviceReader) ? t : reader;
            }
        }
    }

    // Link layer: 7A stuff(LEN_hi LEN_lo | RTU | FCS_lo FCS_hi) 7C, 7A/7B/7C escaped as 7B, b ^ 0x20

    /** Feeds one written chunk; returns the RTU bytes of a frame it completed with a good link CRC. */
    private byte[] unpack(byte[] chunk) {
        byte[] rtu = null;
        for (byte b : chunk) {
            if (b == 0x7A) {
                frame.reset();
                inFrame = true;
                escaped = false;
            } else if (!inFrame) {
                continue;
            } else if (escaped) {
                frame.write(b ^ 0x20);
                escaped = false;
            } else if (b == 0x7B) {
                escaped = true;
            } else if (b == 0x7C) {
                inFrame = false;
                byte[] f = frame.toByteArray();
                int n = f.length;
                if (n >= 4 && be16(f, 0) == n - 4 && crc16(f, n - 2) == le16(f, n - 2)) {
                    rtu = Arrays.copyOfRange(f, 2, n - 2);
                }
            } else {
                frame.write(b);
            }
        }
        return rtu;
    }

    /** The link frame that carries these RTU bytes: 7A, the stuffed length, bytes and link CRC, 7C. */
    public static byte[] pack(byte[] rtu) {
        int n = rtu.length;
        byte[] f = Arrays.copyOf(new byte[] {(byte) (n >> 8), (byte) n}, n + 4);
        System.arraycopy(rtu, 0, f, 2, n);
        int fcs = crc16(f, n + 2);
        f[n + 2] = (byte) fcs;
        f[n + 3] = (byte) (fcs >> 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x7A);
        for (byte b : f) {
            if (b == 0x7A || b == 0x7B || b == 0x7C) {
                out.write(0x7B);
                b ^= 0x20;
            }
            out.write(b);
        }
        out.write(0x7C);
        return out.toByteArray();
    }

    /** CRC-16/MODBUS: reflected polynomial 0xA001, initial value 0xFFFF. */
    private static int crc16(byte[] b, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    private static int le16(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    private static int be16(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
    }

    // Modbus RTU slave

    /** The RTU reply (with its CRC) to an RTU request, or null when the request's CRC is bad. */
    private synchronized byte[] answer(byte[] rtu) {
        int n = rtu.length - 2;
        if (n < 2 || crc16(rtu, n) != le16(rtu, n)) {
            return null;
        }
        int slave = rtu[0] & 0xFF;
        int function = rtu[1] & 0xFF;
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(slave);
        pdu.write(function);
        if (slave == SLAVE && function == 0x48 && n >= 14) {
            // read reg, read count, write reg, write count, write byte count, transaction id, data
            int readReg = be16(rtu, 2);
            int readCount = be16(rtu, 4);
            int writeReg = be16(rtu, 6);
            int writeCount = be16(rtu, 8);
            if (be16(rtu, 10) != 2 * writeCount || n != 14 + 2 * writeCount) {
                return exception(slave, function, 3);
            }
            if (refused[2] != 0 && ((refuseReads && isRefused(readReg, readCount)) || isRefused(writeReg, writeCount))) {
                return exception(slave, function, refused[2]);
            }
            for (int i = 0; i < writeCount; i++) {
                regs[writeReg + i] = be16(rtu, 14 + 2 * i);
            }
            afterWrite(writeReg, writeCount);
            if (readReg < REG_RECORDS + 5 * 32 && REG_RECORDS < readReg + readCount) {
                fillArchiveWindow();
            }
            pdu.write((2 * readCount) >> 8);
            pdu.write(2 * readCount);
            pdu.write(rtu[12]);
            pdu.write(rtu[13]);
            writeRegisters(pdu, regs, readReg, readCount);
        } else if (slave == 0 && function == 0x04 && n == 6) {
            if (flowmeterSilent) {
                return null;
            }
            pdu.write(2 * be16(rtu, 4));
            writeRegisters(pdu, flowmeter, be16(rtu, 2), be16(rtu, 4));
        } else {
            return exception(slave, function, 1);
        }
        return withCrc(pdu.toByteArray());
    }

    private boolean isRefused(int reg, int count) {
        return count > 0 && reg < refused[0] + refused[1] && refused[0] < reg + count;
    }

    private static void writeRegisters(ByteArrayOutputStream pdu, int[] memory, int reg, int count) {
        for (int i = 0; i < count; i++) {
            pdu.write(memory[reg + i] >> 8);
            pdu.write(memory[reg + i]);
        }
    }

    private static byte[] exception(int slave, int function, int code) {
        return withCrc(new byte[] {(byte) slave, (byte) (function | 0x80), (byte) code});
    }

    private static byte[] withCrc(byte[] pdu) {
        byte[] rtu = Arrays.copyOf(pdu, pdu.length + 2);
        int crc = crc16(pdu, pdu.length);
        rtu[pdu.length] = (byte) crc;
        rtu[pdu.length + 1] = (byte) (crc >> 8);
        return rtu;
    }

    /** The password check and the firmware sink. */
    private void afterWrite(int reg, int count) {
        if (password != null && reg <= REG_PASSWORD && REG_PASSWORD + 3 <= reg + count) {
            byte[] field = get(REG_PASSWORD, 6);
            int length = 0;
            while (length < field.length && field[length] != 0) {
                length++;
            }
            if (password.equals(new String(field, 0, length, Charset.forName("windows-1251")))) {
                regs[REG_ACCESS_LEVEL] = 1;
            }
        }
        if (reg == REG_FIRMWARE && count > 6) {
            int offset = regs[REG_FIRMWARE + 2] | regs[REG_FIRMWARE + 3] << 16;
            byte[] data = get(REG_FIRMWARE + 6, 2 * (count - 6));
            firmware = Arrays.copyOf(firmware, Math.max(firmware.length, offset + data.length));
            System.arraycopy(data, 0, firmware, offset, data.length);
        }
    }

    /** Puts the records numbered from reg 2502 on (modulo the archive size at 2180) in the window. */
    private void fillArchiveWindow() {
        int maxCount = regs[REG_ARCH_MAX_COUNT];
        for (int k = 0; k < 5; k++) {
            int number = (maxCount > 0) ? (regs[REG_REC_NUM] + k) % maxCount : regs[REG_REC_NUM] + k;
            put(REG_RECORDS + 32 * k, (number < records.size()) ? records.get(number) : new byte[64]);
        }
    }
}
