/*
 * Holds a nested ModemDevice_Chrono record followed by three 2-byte integers, and moves them to
 * and from a byte buffer in a 12-byte layout. FromBuffer and ToBuffer walk the same order, chrono
 * first, and each step adds its byte count to a running offset i. Reads and writes therefore stay
 * aligned only while both methods keep that order. CopyFrom copies the same fields between objects
 * without a buffer.
 */
package ru.vellevik.ast.astdata;

import ru.vellevik.ast.common.Service;
import ru.vellevik.ast.helper.Tracer;

public class ModemDevice_ValueType {
    protected static final String TAG = ModemDevice_ValueType.class.getSimpleName();
    public ModemDevice_Chrono mChrono;
    public int mDataType;
    public int mRecNum;
    public int mRes0;
    public static final int Size = 12;
    public static final int Addr = 0x09C2;  //2498

    public ModemDevice_ValueType() {
        mChrono = new ModemDevice_Chrono();
    }

    public void Clear() {
        mChrono.Clear();
        mDataType = 0;
        mRecNum = 0;
        mRes0 = 0;
    }

    /*Read buffer to mChrono and fields. Return size of copyed data.
     * Buffer: Source array of data. StartBufferIdx start position of copy*/
    public int FromBuffer(byte[] SrcBuf, int StartBufferIdx) {
        int i;
        i = 0;  // index after last copyed item
        try {
            // The chrono's returned length sets where the integers start; for the total to reach
            // Size 12 it must return 6, which puts the integers at offsets 6, 8 and 10.
            i += mChrono.FromBuffer(SrcBuf, StartBufferIdx + i);
            mDataType = Service.byteArrayToInt(SrcBuf, StartBufferIdx + i, 2);
            i += 2;
            mRecNum = Service.byteArrayToInt(SrcBuf, StartBufferIdx + i, 2);
            i += 2;
            mRes0 = Service.byteArrayToInt(SrcBuf, StartBufferIdx + i, 2);
            i+=2;
            // A mismatch is only traced; the actual count is still returned.
            if (i != Size) {
                Tracer.get().traceException(TAG, "Unexpected size", null);
            }
        } catch (Exception ex) {
            // On failure, fields read before the fault keep their new values, later ones keep
            // their old values, and i holds the offset reached.
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
        return i;
    }

    /*Write mChrono and fields to Buffer. Return size of copyed data.*/
    public int ToBuffer(byte[] DstBuf, int StartBufferIdx) {
        int i;
        i = 0;
        try {
            // Must mirror FromBuffer step for step, or data written here will not read back into
            // the same fields.
            i += mChrono.ToBuffer(DstBuf, StartBufferIdx + i);
            Service.intToByteArray(mDataType, 2, DstBuf, StartBufferIdx + i);
            i+=2;
            Service.intToByteArray(mRecNum, 2, DstBuf, StartBufferIdx + i);
            i+=2;
            Service.intToByteArray(mRes0, 2, DstBuf, StartBufferIdx + i);
            i+=2;
            if (i != Size) {
                Tracer.get().traceException(TAG, "Unexpected size", null);
            }
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
        return i;
    }
    public void CopyFrom(ModemDevice_ValueType src) {
        try {
            // The chrono is copied into this object's own instance rather than shared. A null src
            // throws before any field changes, and the exception is only traced.
            mChrono.CopyFrom(src.mChrono);
            mDataType = src.mDataType;
            mRecNum = src.mRecNum;
            mRes0 = src.mRes0;
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
    }
}
