/*
 * Holds a device's manufacturer block and moves it between this object and a byte buffer. The
 * block is a Chrono value, two single-byte fields and four fixed 24-byte text fields. FromBuffer
 * and ToBuffer walk the same field order with a running pos, so they are mirror images and must
 * change together. CopyFrom copies field by field and reports the same byte positions. Clear
 * resets to empty text and the _11SV modification; SetDefaults starts from Clear and then fills
 * fixed factory values. Errors are traced rather than thrown, so a caller learns of a short read
 * only through the returned count.
 */
package ru.vellevik.ast.astdata;

import ru.vellevik.ast.common.Common;
import ru.vellevik.ast.helper.Tracer;

public class ModemDevice_ManufDataInt {

    protected static final String TAG = ModemDevice_ManufDataInt.class.getSimpleName();

    public ModemDevice_Chrono Chrono         = new ModemDevice_Chrono();
    public int                Res0           = 0;                              // 1
    /**
     * Stored as the enum ordinal: the default _11SV_modification is 1 and _01SV_modification is 0,
     * and only the low byte survives ToBuffer.
     */
    public int                Modification   = tModification._11SV_modification.ordinal(); // 1
    public String             StrManuf       = "";                             // 24
    public String             StrDevice      = "";                             // 24
    public String             StrModel       = "";                             // 24
    public String             StrDescr       = "";                             // 24
    // total size = 104 (2 * 52)

    public ModemDevice_ManufDataInt() {
        Clear();
    }

    public void Clear() {
        Chrono.Clear();
        Res0 = 0;
        Modification = tModification._11SV_modification.ordinal();
        StrManuf = "";
        StrDevice = "";
        StrModel = "";
        StrDescr = "";
    }

    public int FromBuffer(byte[] buffer, int offset) {
        int pos = 0;

        try {
            pos += Chrono.FromBuffer(buffer, offset + pos);
            // A Java byte is signed, so stored values 128..255 come back as negative ints here and
            // in the next line.
            Res0 = (int) buffer[offset + pos];                              pos+=1;
            Modification = (int) buffer[offset + pos];                      pos+=1;
            StrManuf = Common.GetStringFromByteArray(buffer, offset + pos, MANUFACTURE_TEXT_SIZE);      pos+=MANUFACTURE_TEXT_SIZE;
            StrDevice = Common.GetStringFromByteArray(buffer, offset + pos, MANUFACTURE_TEXT_SIZE);     pos+=MANUFACTURE_TEXT_SIZE;
            StrModel = Common.GetStringFromByteArray(buffer, offset + pos, MANUFACTURE_TEXT_SIZE);      pos+=MANUFACTURE_TEXT_SIZE;
            StrDescr = Common.GetStringFromByteArray(buffer, offset + pos, MANUFACTURE_TEXT_SIZE);      pos+=MANUFACTURE_TEXT_SIZE;

            // Size 104 assumes Chrono takes 6 bytes (6 + 1 + 1 + 4 * 24 = 104). Any other total is
            // only traced, and pos is still returned.
            if(pos != Size) {
                Tracer.get().traceException(TAG, "FromBuffer - unexpected length", null);
            }

        } catch (Exception e) {
            // If any step throws, pos holds the bytes handled before that step, for example 0 when
            // Chrono itself throws.
            Tracer.get().traceException(TAG, "FromBuffer", e);
        }
        return pos;
    }

    public int ToBuffer(byte[] buffer, int offset) {
        int pos = 0;

        try {
            pos += Chrono.ToBuffer(buffer, offset + pos);
            buffer[offset + pos] = (byte) Res0;                             pos+=1;
            buffer[offset + pos] = (byte) Modification;                         pos+=1;
            Common.PutStringToByteArray(StrManuf, buffer, offset + pos, MANUFACTURE_TEXT_SIZE);     pos+=MANUFACTURE_TEXT_SIZE;
            Common.PutStringToByteArray(StrDevice, buffer, offset + pos, MANUFACTURE_TEXT_SIZE);    pos+=MANUFACTURE_TEXT_SIZE;
            Common.PutStringToByteArray(StrModel, buffer, offset + pos, MANUFACTURE_TEXT_SIZE);     pos+=MANUFACTURE_TEXT_SIZE;
            Common.PutStringToByteArray(StrDescr, buffer, offset + pos, MANUFACTURE_TEXT_SIZE);     pos+=MANUFACTURE_TEXT_SIZE;
            if(pos != Size) {
                Tracer.get().traceException(TAG, "ToBuffer - unexpected length", null);
            }

        } catch (Exception e) {
            Tracer.get().traceException(TAG, "ToBuffer", e);
        }
        return pos;
    }

    public void SetDefaults() {

        Clear();
        StrManuf = "ПРИБОРТЕХ";
        StrDevice = "АСТ";
        StrModel = "001";
        StrDescr = "hardware";
        // Set after Clear, which would otherwise leave the _11SV default; this gives ordinal 0.
        Modification = tModification._01SV_modification.ordinal();
    }

    public int CopyFrom(ModemDevice_ManufDataInt mdmdi) {
        int pos = 0;

        try {
            // Each pos value is the byte offset where that field ends in the buffer layout. A null
            // argument throws on the first line, so 0 is returned.
            Chrono.CopyFrom(mdmdi.Chrono);                                              pos = 6;
            Res0 = mdmdi.Res0;                                                          pos = 7;
            Modification = mdmdi.Modification;                                          pos = 8;
            StrManuf = mdmdi.StrManuf;                                                  pos = 32;
            StrDevice = mdmdi.StrDevice;                                                pos = 56;
            StrModel = mdmdi.StrModel;                                                  pos = 80;
            StrDescr = mdmdi.StrDescr;                                                  pos = 104;
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "CopyFrom", e);
        }

        return pos;
    }

    /**
     * Must equal the sum of the field widths read and written above, or every FromBuffer and
     * ToBuffer call logs an unexpected length.
     */
    public static final int Size = 104;
    public static final int MANUFACTURE_TEXT_SIZE = 24;
    public enum tModification {
        _01SV_modification,
        _11SV_modification,
        _size_modification
    };
}
