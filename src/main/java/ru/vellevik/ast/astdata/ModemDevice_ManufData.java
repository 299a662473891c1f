/*
 * Maps the 112-byte manufacturing block: a 4-byte serial, a 2-byte device type and two single
 * reserved bytes, then a nested block parsed by ModemDevice_ManufDataInt. FromBuffer and ToBuffer
 * walk the same order and add the nested block's returned length to their count.
 */
package ru.vellevik.ast.astdata;

import ru.vellevik.ast.common.Service;
import ru.vellevik.ast.helper.Tracer;

public class ModemDevice_ManufData {
    protected static final String TAG = ModemDevice_ManufData.class.getSimpleName();

    public static final int Addr = 0x07E0;
    /**
     * After the 8-byte header, this leaves 104 bytes for the nested block.
     */
    public static final int Size = 112;

    public long Serial;
    public int DeviceType; // UINT16
    public int Res0; // UINT8
    public int Res1; // UINT8

    public ModemDevice_ManufDataInt Manuf;

    public ModemDevice_ManufData(){
        Manuf = new ModemDevice_ManufDataInt();
        Clear();
    }

    public void Clear() {
        Serial = 0;
        DeviceType = 0;
        Res0 = 0;
        Res1 = 0;
        Manuf.Clear();
    }

    public int FromBuffer(byte[] Buf, int IndBuf) {
        int pos = 0;
        try {
            Serial = Service.byteArrayToInt(Buf, IndBuf + pos, 4);
            pos += 4;
            DeviceType = Service.byteArrayToInt(Buf, IndBuf + pos, 2);
            pos += 2;
            // Single bytes are sign-extended, so 0xFF is stored as -1.
            Res0 = Buf[IndBuf + pos];
            pos += 1;
            Res1 = Buf[IndBuf + pos];
            pos += 1;
            pos += Manuf.FromBuffer(Buf, IndBuf + pos);
        }
        catch (Exception ex){
            Tracer.get().traceException(TAG,"FromBuffer",ex);
        }
        return pos;
    }

    public int ToBuffer(byte[] Buf, int IndBuf) {
        int pos = 0;
        try {
            Service.intToByteArray(Serial, 4, Buf, IndBuf + pos);
            pos += 4;
            Service.intToByteArray(DeviceType, 2, Buf, IndBuf + pos);
            pos += 2;
            Buf[IndBuf + pos] = (byte) Res0;
            pos += 1;
            Buf[IndBuf + pos] = (byte) Res1;
            pos += 1;
            pos += Manuf.ToBuffer(Buf, IndBuf + pos);
        }
        catch (Exception ex){
            Tracer.get().traceException(TAG,"ToBuffer",ex);
        }
        return pos;
    }

    /**
     * Starts from Clear so every field is zeroed, then marks the block as a modem by device type
     * and lets the nested block fill its own defaults.
     */
    public void SetDefaults(){
        Clear();
        Serial = 0;
        DeviceType = ModemDevice_Version.DTM_MODEM;
        Manuf.SetDefaults();
    }

}
