/*
 * Maps a 20-byte authorization block: 16 raw bytes copied as they are, then a 4-byte timestamp.
 * FromBuffer and ToBuffer use the same order and return the number of bytes handled.
 */
package ru.vellevik.ast.astdata;

import ru.vellevik.ast.common.Service;
import ru.vellevik.ast.helper.Tracer;

public class ModemDevice_Authorization {
    protected static final String TAG = ModemDevice_Authorization.class.getSimpleName();

    public static final int Addr = 0x0780;       // адрес в памяти ASTDevice

    /**
     * Matches AUTORIZATION_STRUCT_SIZE, 16 + 4.
     */
    public static final int Size=20;
    public static final int AUTORIZATION_ARRAY_SIZE = 16;
    public static final int AUTORIZATION_TIME_SIZE = 4;  // UINT32
    public static final int AUTORIZATION_STRUCT_SIZE=AUTORIZATION_ARRAY_SIZE+AUTORIZATION_TIME_SIZE;

    public byte[] _array;
    public long _timestamp;

    public ModemDevice_Authorization(){
        _array = new byte[AUTORIZATION_ARRAY_SIZE];
        _timestamp=0;
        Clear();
    }

    public void Clear() {

    }

    /**
     * If Buf lacks 16 bytes from IndBuf, arraycopy throws before copying anything, the error is
     * traced and 0 is returned; if only the timestamp read fails, 16 is returned.
     */
    public int FromBuffer(byte[] Buf, int IndBuf) {
        int pos = 0;
        try {
            // Скопировать _array
            System.arraycopy(Buf, IndBuf + pos, _array, 0, _array.length); pos += _array.length;

            _timestamp = (long) Service.byteArrayToInt(Buf, IndBuf + pos, AUTORIZATION_TIME_SIZE);
            pos += AUTORIZATION_TIME_SIZE;
        }
        catch (Exception ex){
            Tracer.get().traceException(TAG,"FromBuffer",ex);
        }
        return pos;
    }

    /**
     * Writes into a caller-supplied buffer that must hold 20 bytes from IndBuf; the return value
     * counts only the parts written before any failure.
     */
    public int ToBuffer(byte[] Buf, int IndBuf){
        int pos = 0;
        try {
            // Скопировать _array
            System.arraycopy(_array, 0, Buf, IndBuf + pos, _array.length); pos += _array.length;

            Service.intToByteArray(_timestamp, AUTORIZATION_TIME_SIZE, Buf, IndBuf+pos);
            pos += AUTORIZATION_TIME_SIZE;
        }
        catch (Exception ex){
            Tracer.get().traceException(TAG,"ToBuffer",ex);
        }
        return pos;
    }


}
