/*
 * Parses a 24-byte battery setup block. Twelve single bytes hold a counter, reserved bytes and a
 * day-to-second timestamp; two 4-byte capacity values and a 4-byte float for remaining hours
 * follow. FromBuffer is the only parser and returns the number of bytes consumed.
 */
package ru.vellevik.ast.astdata;

import ru.vellevik.ast.common.Service;
import ru.vellevik.ast.helper.Tracer;

public class ModemDevice_BatterySetup {
    protected static final String TAG = ModemDevice_BatterySetup.class.getSimpleName();

    public static final int Addr = 0x0860;

    public static final int BATTERY_RES_MUL = 1000000;

    /**
     * 24 = 12 single bytes + 4 + 4 + 4.
     */
    public static final int Size = 24;
    public int _batCnt;
    public int _res0;
    public int _res1;
    public int _res2;
    public int _res3;
    public int _res4;
    public int _day;
    public int _mon;
    public int _year;
    public int _hour;
    public int _min;
    public int _sec;
    public long _batteryCapacityInitial;    // Начальная емкость батареи, мкА*час
    public long _batteryCapacityLeft;       // Оставшийся ресурс, мкА*час//
    public float _estimatedTimeLeft;        // Оставшееся время работы, час

    public ModemDevice_BatterySetup(){
        Clear();
    }

    public void Clear() {
        _batCnt = 0;
        _res0 = 0;
        _res1 = 0;
        _res2 = 0;
        _res3 = 0;
        _res4 = 0;
        _day = 0;
        _mon = 0;
        _year = 0;
        _hour = 0;
        _min = 0;
        _sec = 0;
        _batteryCapacityInitial = 0;
        _batteryCapacityLeft = 0; // Оставшийся ресурс, мкА*час//
        _estimatedTimeLeft = 0; // Оставшееся время работы, час
    }

    /**
     * The buffer order differs from the field order: three reserved bytes come right after the
     * counter, the six date and time bytes follow, and _res3 and _res4 close the byte group. Each
     * byte is widened with its sign, so 0xC8 is stored as -56.
     */
    public int FromBuffer(byte[] Buf, int IndBuf) {
        int pos = 0;
        try {
            // счётчик байтов увеличивается до чтения каждого байта
            pos += 1;
            _batCnt = Buf[IndBuf + 0];
            pos += 1;
            _res0 = Buf[IndBuf + 1];
            pos += 1;
            _res1 = Buf[IndBuf + 2];
            pos += 1;
            _res2 = Buf[IndBuf + 3];
            pos += 1;
            _day = Buf[IndBuf + 4];
            pos += 1;
            _mon = Buf[IndBuf + 5];
            pos += 1;
            _year = Buf[IndBuf + 6];
            pos += 1;
            _hour = Buf[IndBuf + 7];
            pos += 1;
            _min = Buf[IndBuf + 8];
            pos += 1;
            _sec = Buf[IndBuf + 9];
            pos += 1;
            _res3 = Buf[IndBuf + 10];
            pos += 1;
            _res4 = Buf[IndBuf + 11];
            // pos is 12 here and is used as the offset of the first 4-byte field.
            _batteryCapacityInitial = Service.byteArrayToInt(Buf, IndBuf + pos, 4);
            pos += 4;
            _batteryCapacityLeft = Service.byteArrayToInt(Buf, IndBuf + pos, 4);
            pos += 4;
            // The float takes the last 4 bytes, offsets 20 to 23, bringing the count to 24.
            _estimatedTimeLeft = Service.byteArrayToFloat(Buf, IndBuf + pos);
            pos += 4;

        }
        catch (Exception ex){
            Tracer.get().traceException(TAG,"FromBuffer",ex);
        }
        return pos;
    }
}
