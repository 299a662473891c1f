/*
 * Stores a 6-byte user/password text plus two spare bytes, and moves them to and from a byte
 * buffer at a given offset. FromBuffer and ToBuffer use the same 8-byte layout, with the text
 * first, so a record written by one reads back with the other.
 */
package ru.vellevik.ast.astdata;

import ru.vellevik.ast.common.Common;
import ru.vellevik.ast.helper.Tracer;

/*Class for storage user&pass for modem*/
public class ModemDevice_UserPass {
    protected static final String TAG = ModemDevice_UserPass.class.getSimpleName();
    public static int Size = 8;                 //Size = 8 bytes
    public static final int AddrOp = 0x07A0;
    public static final int AddrSe = 0x07C0;
    public static final int USER_PASSWORD_SIZE = 6; // 6 length of user & password

    public String _strpass;
    public int[] _res0;

    public ModemDevice_UserPass() {
        _strpass = "";
        _res0 = new int[2];
        Clear();
    }

    /**
     * Resets only the text; _res0 keeps whatever bytes it already held.
     */
    public void Clear() {
        _strpass = "";
    }

    public int FromBuffer(byte[] Buffer, int StartBufferIdx) {
        int i, j;
        i = 0;  // index after last copyed item
        try {
            j = 0 + StartBufferIdx;
            _strpass = Common.GetStringFromByteArray(Buffer, j, USER_PASSWORD_SIZE);
            i += USER_PASSWORD_SIZE;  //6
            j = j + USER_PASSWORD_SIZE;
            for (int q = 0; q < _res0.length; q++) {  //2
                // Each byte is sign-extended when widened to int, so 0xFF is stored as -1; the
                // (byte) cast in ToBuffer turns it back into 0xFF.
                _res0[q] = Buffer[j + q];
                i++;
            }
            // A normal pass gives 6 + 2 = 8; a mismatch is only traced, and the count is still
            // returned.
            if (i != ModemDevice_UserPass.Size) {
                Tracer.get().traceException(TAG, "FromBuffer - unexpected length", null);
            }
        } catch (Exception ex) {
            // After a failure the method returns the count reached so far, so a caller can detect
            // a short read.
            Tracer.get().traceException(TAG, "FromBuffer", ex);
        }
        return i;
    }

    public int ToBuffer(byte[] dstsrc, int StartBufferIdx) {
        int i;
        i = 0;
        try {
            Common.PutStringToByteArray(_strpass, dstsrc, StartBufferIdx + i, USER_PASSWORD_SIZE);
            i += USER_PASSWORD_SIZE;
            for (int q = 0; q < _res0.length; q++) {
                dstsrc[StartBufferIdx + i] = (byte) _res0[q];
                i++;
            }
            if (i != ModemDevice_UserPass.Size) {
                Tracer.get().traceException(TAG, "ToBuffer - unexpected length", null);
            }
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, "ToBuffer", ex);
        }
        return i;
    }
}
