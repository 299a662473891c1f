/*
 * Holds a device description made of type, software and hardware versions, a serial, a 24-byte
 * version text, two 4-byte MCU id halves, nested manufacturing and slave-settings records, and
 * Bluetooth and GSM module strings. It moves this description to and from a byte buffer.
 * FromBuffer and ToBuffer walk the fields in one fixed order, with each step adding its width to a
 * running offset i. The nested Manuf and Slaves objects report their own widths. CopyFrom copies
 * the same fields between objects, and HasPressure tests the manufacturing modification.
 */
package ru.vellevik.ast.astdata;

import ru.vellevik.ast.common.Common;
import ru.vellevik.ast.common.Service;
import ru.vellevik.ast.helper.Tracer;

public class ModemDevice_Version {
    protected static final String TAG = ModemDevice_Version.class.getSimpleName();
    public static final int Addr = 0x0000;
    /**
     * Nothing in FromBuffer checks against this. The fixed-width fields here total 44 + 112 + 144
     * = 300 bytes, so a full read equals Size only when Manuf and Slaves together return 136.
     */
    public static final int Size = 436;
    public static final int DTM_MODEM = 5900;
    public static final int HYDROTERM = 5892;
    public static final int KP7 = 5894;
    public static final int IKARUSPLUS = 5893;
    public static final int PITERFLOW_K = 5895;
    public static final int PITERFLOW_M = 5897;
    public static final int PITERFLOW_RS = 5889;
    public static final int PITERFLOW_SV = 5896;
    public static final int RTP = 5891;
    public static final int TEXT_FIELD_LENGTH_16 = 16;
    public static final int TEXT_FIELD_LENGTH_32 = 32;
    public static final int TEXT_VERSION_LENGTH = 24;
    public static final int TV7 = 5890;
    public static final int TV7MBOTTOMTESTER = 5899;
    public static final int TV7MTOPTESTER = 5898;

    public int DeviceType;           //Тип устройства
    public int SoftwareVersion;
    public int HardwareVersion;
    public int Res0;
    public long Serial;
    public byte[] TextVersion = new byte[TEXT_VERSION_LENGTH];
    public String StrTextVers;
    public long McuIDLl;
    public long McuIDLh;
    public ModemDevice_ManufDataInt Manuf = new ModemDevice_ManufDataInt();
    public ModemDevice_Settings_Slaves Slaves = new ModemDevice_Settings_Slaves();
    public String BleManufacturer;
    public String BleModel;
    public String BleLocalAddress;
    public String BleSoftware;
    public String GsmManufacturer;
    public String GsmModel;
    public String GsmSoftware;
    public String GsmImei;
    public String GsmImsi;

    public ModemDevice_Version() {
        Clear();
    }

    public void Clear() {
        DeviceType = 0;
        SoftwareVersion = 0;
        HardwareVersion = 0;
        Res0 = 0;
        Serial = 0;
        McuIDLl = 0;
        McuIDLh = 0;
        for (int i = 0; i<TextVersion.length; i++) {
            TextVersion[i] = 0;
        }
        StrTextVers = "";
        Manuf.Clear();
        Slaves.Clear();
        BleManufacturer = "";
        BleModel = "";
        BleLocalAddress = "";
        BleSoftware = "";
        GsmManufacturer = "";
        GsmModel = "";
        GsmSoftware = "";
        GsmImei = "";
        GsmImsi = "";
    }

    /*Read buffer to local fields. Return read index.
     * Buffer: Source array of data. StartBufferIdx start position of copy*/
    public int FromBuffer(byte[] SrcBuf, int StartBufferIdx) {
        int i = 0;
        try {
            // Each number is read at StartBufferIdx + i with the given width, and then i moves by
            // that same width; the trailing comments show the running offset.
            DeviceType = Service.byteArrayToInt(SrcBuf, StartBufferIdx+i, 2);
            i += 2;  //2
            SoftwareVersion = Service.byteArrayToInt(SrcBuf, StartBufferIdx+i, 2);
            i += 2;  //4
            HardwareVersion = Service.byteArrayToInt(SrcBuf, StartBufferIdx+i, 2);
            i += 2;  //6
            Res0 = Service.byteArrayToInt(SrcBuf, StartBufferIdx+i, 2);
            i += 2;  //8
            Serial = Service.byteArrayToInt(SrcBuf, StartBufferIdx+i, 4);
            i += 4;  //12

            // The version text always takes a 24-byte slot, whatever the string's length.
            StrTextVers = Common.GetStringFromByteArray(SrcBuf, StartBufferIdx+i, TEXT_VERSION_LENGTH);
            i += TEXT_VERSION_LENGTH;  //36
            McuIDLl = Service.byteArrayToLong(SrcBuf, StartBufferIdx+i, 4);
            i += 4;  //40
            McuIDLh = Service.byteArrayToLong(SrcBuf, StartBufferIdx+i, 4);
            i += 4;  //44
            // Manuf starts at offset 44. Its returned length, and then Slaves', decide where the
            // Bluetooth strings begin, so a size change in either nested layout shifts every field
            // after it.
            i += this.Manuf.FromBuffer(SrcBuf, StartBufferIdx + i);
            i += this.Slaves.FromBuffer(SrcBuf, StartBufferIdx + i);

            // The Bluetooth strings take 32 + 32 + 32 + 16 = 112 bytes.
            this.BleManufacturer = Common.GetStringFromByteArray(SrcBuf, StartBufferIdx+i, TEXT_FIELD_LENGTH_32);
            i += TEXT_FIELD_LENGTH_32;
            this.BleModel = Common.GetStringFromByteArray(SrcBuf, StartBufferIdx+i, TEXT_FIELD_LENGTH_32);
            i += TEXT_FIELD_LENGTH_32;
            this.BleLocalAddress = Common.GetStringFromByteArray(SrcBuf, StartBufferIdx+i, TEXT_FIELD_LENGTH_32);
            i += TEXT_FIELD_LENGTH_32;
            this.BleSoftware = Common.GetStringFromByteArray(SrcBuf, StartBufferIdx+i, TEXT_FIELD_LENGTH_16);
            i += TEXT_FIELD_LENGTH_16;

            // The GSM strings take 32 + 32 + 16 + 32 + 32 = 144 bytes.
            this.GsmManufacturer = Common.GetStringFromByteArray(SrcBuf, StartBufferIdx+i, TEXT_FIELD_LENGTH_32);
            i += TEXT_FIELD_LENGTH_32;
            this.GsmModel = Common.GetStringFromByteArray(SrcBuf, StartBufferIdx+i, TEXT_FIELD_LENGTH_32);
            i += TEXT_FIELD_LENGTH_32;
            this.GsmSoftware = Common.GetStringFromByteArray(SrcBuf, StartBufferIdx+i, TEXT_FIELD_LENGTH_16);
            i += TEXT_FIELD_LENGTH_16;
            this.GsmImei = Common.GetStringFromByteArray(SrcBuf, StartBufferIdx+i, TEXT_FIELD_LENGTH_32);
            i += TEXT_FIELD_LENGTH_32;
            this.GsmImsi = Common.GetStringFromByteArray(SrcBuf, StartBufferIdx+i, TEXT_FIELD_LENGTH_32);
            i += TEXT_FIELD_LENGTH_32;
        } catch (Exception ex) {
            // On failure, fields read before the fault hold new values, later ones keep old ones,
            // and the returned i is the offset reached.
            Tracer.get().traceException(TAG, "FromBuffer", ex);
        }
        return i;
    }

    /*Write local fields to Buffer. Return size of copyed data.*/
    public int ToBuffer(byte[] DstBuf, int StartBufferIdx) {
        int i=0; //index of position starting from zero
        try {
            // The field order and widths must match FromBuffer exactly; reordering or resizing a
            // step here shifts every later field for the reader.
            Service.intToByteArray(DeviceType, 2, DstBuf,StartBufferIdx+i);
            i += 2;  //2
            Service.intToByteArray(SoftwareVersion, 2, DstBuf,StartBufferIdx+i);
            i += 2;  //4
            Service.intToByteArray(HardwareVersion, 2, DstBuf,StartBufferIdx+i);
            i += 2;  //6
            Service.intToByteArray(Res0, 2, DstBuf,StartBufferIdx+i);
            i += 2;  //8
            Service.intToByteArray(Serial, 4, DstBuf,StartBufferIdx+i);
            i += 4;  //12

            // Each string goes into a slot of fixed length, so i advances by the slot width and
            // not by the string length.
            Common.PutStringToByteArray(StrTextVers, DstBuf, StartBufferIdx+i, TEXT_VERSION_LENGTH);
            i += TEXT_VERSION_LENGTH;  //36
            Service.intToByteArray(McuIDLl, 4, DstBuf,StartBufferIdx+i);
            i += 4;  //40
            Service.intToByteArray(McuIDLh, 4, DstBuf,StartBufferIdx+i);
            i += 4;  //44
            // The nested records write themselves at the current offset and return their widths,
            // keeping i aligned with FromBuffer.
            i += this.Manuf.ToBuffer(DstBuf, StartBufferIdx + i);
            i += this.Slaves.ToBuffer(DstBuf, StartBufferIdx + i);

            Common.PutStringToByteArray(this.BleManufacturer, DstBuf, StartBufferIdx+i, TEXT_FIELD_LENGTH_32);
            i += TEXT_FIELD_LENGTH_32;
            Common.PutStringToByteArray(this.BleModel, DstBuf, StartBufferIdx+i, TEXT_FIELD_LENGTH_32);
            i += TEXT_FIELD_LENGTH_32;
            Common.PutStringToByteArray(this.BleLocalAddress, DstBuf, StartBufferIdx+i, TEXT_FIELD_LENGTH_32);
            i += TEXT_FIELD_LENGTH_32;
            Common.PutStringToByteArray(this.BleSoftware, DstBuf, StartBufferIdx+i, TEXT_FIELD_LENGTH_16);
            i += TEXT_FIELD_LENGTH_16;

            Common.PutStringToByteArray(this.GsmManufacturer, DstBuf, StartBufferIdx+i, TEXT_FIELD_LENGTH_32);
            i += TEXT_FIELD_LENGTH_32;
            Common.PutStringToByteArray(this.GsmModel, DstBuf, StartBufferIdx+i, TEXT_FIELD_LENGTH_32);
            i += TEXT_FIELD_LENGTH_32;
            Common.PutStringToByteArray(this.GsmSoftware, DstBuf, StartBufferIdx+i, TEXT_FIELD_LENGTH_16);
            i += TEXT_FIELD_LENGTH_16;
            Common.PutStringToByteArray(this.GsmImei, DstBuf, StartBufferIdx+i, TEXT_FIELD_LENGTH_32);
            i += TEXT_FIELD_LENGTH_32;
            Common.PutStringToByteArray(this.GsmImsi, DstBuf, StartBufferIdx+i, TEXT_FIELD_LENGTH_32);
            i += TEXT_FIELD_LENGTH_32;

        } catch (Exception ex) {
            Tracer.get().traceException(TAG, "FromBuffer", ex);
        }
        return i;
    }

    public static boolean HasPressure(ModemDevice_Version tv){
        // Compares against the ordinal of the enum constant, so reordering the tModification
        // constants changes the result. A null tv throws, because nothing here catches it.
        return tv.Manuf.Modification == ModemDevice_ManufDataInt.tModification._11SV_modification.ordinal();
    }

    /*Copy fields. Return size of copyied base data.*/
    public int CopyFrom(ModemDevice_Version src) {
        int i = 0;
        try {
            DeviceType = src.DeviceType;
            i += 2;  //2
            SoftwareVersion = src.SoftwareVersion;
            i += 2;  //4
            HardwareVersion = src.HardwareVersion;
            i += 2;  //6
            Res0 = src.Res0;
            i += 2;  //8
            Serial = src.Serial;
            // The count adds 2 + 2 + 2 + 2 + 4 for these numbers, and then 4 + 4 for the MCU
            // halves, for 20 in all. The version text and the module strings add nothing.
            i += 4;  //12

            StrTextVers = src.StrTextVers;
            McuIDLl = src.McuIDLl;
            i += 4;  //16
            McuIDLh = src.McuIDLh;
            i += 4;  //20

            // Manuf and Slaves are copied into this object's own instances, and their counts are
            // added. The strings are shared as references, which cannot change under either object
            // because Java strings are immutable.
            i += this.Manuf.CopyFrom(src.Manuf);
            i += this.Slaves.CopyFrom(src.Slaves);
            this.BleManufacturer = src.BleManufacturer;
            this.BleModel = src.BleModel;
            this.BleLocalAddress = src.BleLocalAddress;
            this.BleSoftware = src.BleSoftware;
            this.GsmManufacturer = src.GsmManufacturer;
            this.GsmModel = src.GsmModel;
            this.GsmSoftware = src.GsmSoftware;
            this.GsmImei = src.GsmImei;
            this.GsmImsi = src.GsmImsi;
        } catch (Exception ex) {
            // A null src throws at its first read, before any field changes, so 0 is returned. A
            // later fault leaves a partial copy.
            Tracer.get().traceException(TAG, "CopyFrom", ex);
        }
        return i;
    }
}
