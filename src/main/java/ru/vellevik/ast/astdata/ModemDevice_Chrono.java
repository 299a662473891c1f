/*
 * Holds a six-byte date and time, one byte each for day, month, year, hour, minute and second. Its
 * members are protected, so only this package and subclasses can create, parse, write or copy it.
 */
package ru.vellevik.ast.astdata;

import ru.vellevik.ast.helper.Tracer;

public class ModemDevice_Chrono {
    protected static final String TAG = ModemDevice_Chrono.class.getSimpleName();

    protected static final int Size = 6;

    public int Day;
    public int Mon;
    public int Year;
    public int Hour;
    public int Min;
    public int Sec;

    protected  ModemDevice_Chrono(){
        Clear();
    }

    protected void Clear(){
        Day = 0;
        Mon = 0;
        Year = 0;
        Hour = 0;
        Min = 0;
        Sec = 0;
    }

    /**
     * Bytes are read as signed values, so anything above 127 comes back negative; returns 6, or
     * fewer if the buffer ends early.
     */
    protected int FromBuffer(byte[] Buf, int IndBuf) {
        int pos = 0;
        try {
            Day = Buf[IndBuf + 0];
            pos += 1;
            Mon = Buf[IndBuf + 1];
            pos += 1;
            Year = Buf[IndBuf + 2];
            pos += 1;
            Hour = Buf[IndBuf + 3];
            pos += 1;
            Min = Buf[IndBuf + 4];
            pos += 1;
            Sec = Buf[IndBuf + 5];
            pos += 1;
        }
        catch (Exception ex){
            Tracer.get().traceException(TAG,"FromBuffer",ex);
        }
        return pos;
    }

    /**
     * Casting to byte keeps only the low 8 bits: an Hour of 200 is written as 0xC8, and FromBuffer
     * later reads it as -56.
     */
    protected int ToBuffer(byte[] Buf, int IndBuf) {
        int pos = 0;
        try {
            Buf[IndBuf + 0] = (byte) Day;
            pos += 1;
            Buf[IndBuf + 1] = (byte) Mon;
            pos += 1;
            Buf[IndBuf + 2] = (byte) Year;
            pos += 1;
            Buf[IndBuf + 3] = (byte) Hour;
            pos += 1;
            Buf[IndBuf + 4] = (byte) Min;
            pos += 1;
            Buf[IndBuf + 5] = (byte) Sec;
            pos += 1;
        }
        catch (Exception ex){
            Tracer.get().traceException(TAG,"ToBuffer",ex);
        }
        return pos;
    }

    /**
     * Unlike the buffer methods, it has no try block, so a null pOther throws to the caller.
     */
    protected void CopyFrom(ModemDevice_Chrono pOther){
        Day = pOther.Day;
        Mon = pOther.Mon;
        Year = pOther.Year;
        Hour = pOther.Hour;
        Min = pOther.Min;
        Sec = pOther.Sec;
    }

}
