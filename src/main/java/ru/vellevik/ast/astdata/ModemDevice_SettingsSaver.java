/*
 * Builds and parses a settings file made of a fixed 332-byte header, then a version block, then a
 * settings block. SaveToBinFile sizes one array for all three parts and writes the header. It then
 * passes the running offset to version and settings, so each writes directly after the previous
 * one. OpenFromBinFile reads the header and accepts the data only if its mark matches
 * DATA_FILE_MARK. It locates and copies out each block using the stored block lengths, not the
 * current class sizes, before handing it to FromBuffer. Failures are traced and reported as null
 * or false rather than thrown.
 */
package ru.vellevik.ast.astdata;

import ru.vellevik.ast.common.Common;
import ru.vellevik.ast.common.IntWraper;
import ru.vellevik.ast.common.Service;
import ru.vellevik.ast.helper.Tracer;

public class ModemDevice_SettingsSaver {

    public static final String TAG = ModemDevice_SettingsSaver.class.getSimpleName();

    /**
     * Header layout at fixed offsets: mark at 0..31, identifier at 32..63, three 4-byte numbers at
     * 64, 68 and 72, and the reserve from 76. 76 + 256 = 332, the value of Size.
     */
    static class ModemDevice_SettingsSaver_Header {
        public static final int DataFileMarkLength  = 32;
        public static final int SoftIdLength        = 32;
        public static final int ReserveLength       = 256;
        public static final int Size                = 332;

        public String           StrDataFileMark     = "";           // 32 (DataFileMarkLength)
        public String           StrSoftIdentifier   = "";           // 32 (SoftIdLength)
        public long             SoftVersion         = 0;            // 4
        public long             VersionLength       = 0;            // 4
        public long             SettingsLength      = 0;            // 4
        public byte[]           Reserve             = new byte[ReserveLength];
        // total size = 332 bytes

        public ModemDevice_SettingsSaver_Header() {
        }

        /**
         * Reads each field at a hard-coded offset rather than a running position, so Size and the
         * offsets must change together. retLen is set to 332 only on success.
         */
        public boolean FromBuffer(byte[] buffer, int offsetBuffer, IntWraper retLen) {

            try {
                StrDataFileMark = Common.GetStringFromByteArray(buffer, offsetBuffer + 0, DataFileMarkLength);
                StrSoftIdentifier = Common.GetStringFromByteArray(buffer, offsetBuffer + 32, SoftIdLength);
                SoftVersion = Service.byteArrayToInt(buffer, offsetBuffer + 64, 4);
                VersionLength = Service.byteArrayToInt(buffer, offsetBuffer + 68, 4);
                SettingsLength = Service.byteArrayToInt(buffer, offsetBuffer + 72, 4);
                // Throws if fewer than 332 bytes follow offsetBuffer, which makes the method
                // return false.
                System.arraycopy(buffer, offsetBuffer + 76, Reserve, 0, ReserveLength);

                retLen.setValue(Size);
                return true;
            } catch (Exception e) {
                Tracer.get().traceException(TAG, e.getMessage(), e);
                return false;
            }
        }

        public boolean ToBuffer(byte[] buffer, int offsetBuffer, IntWraper retLen) {

            try {
                Common.PutStringToByteArray(StrDataFileMark, buffer, offsetBuffer + 0, DataFileMarkLength);
                Common.PutStringToByteArray(StrSoftIdentifier, buffer, offsetBuffer + 32, SoftIdLength);
                Service.intToByteArray(SoftVersion, 4, buffer, offsetBuffer + 64);
                Service.intToByteArray(VersionLength, 4, buffer, offsetBuffer + 68);
                Service.intToByteArray(SettingsLength, 4, buffer, offsetBuffer + 72);
                for (int i = 0; i < ReserveLength; ++i) {
                    buffer[offsetBuffer + 76 + i] = Reserve[i];
                }

                // Equals Size (76 + 256 = 332), so the caller's next offset lands right after the
                // reserve.
                retLen.setValue(76 + ReserveLength);

                return true;
            } catch (Exception e) {
                Tracer.get().traceException(TAG, e.getMessage(), e);
                return false;
            }
        }

    };

    public static final long   SOFT_VERSION = 0x01000100L;
    public static final String SOFT_ID = "ASTCFGANDROID";
    public static final String DATA_FILE_MARK = "ASTBINSETTINGS";
    public static final String DATA_FILE_EXT = "astbin";

    final static public byte[] SaveToBinFile(ModemDevice_Version version,
                                             ModemDevice_Settings settings) {

        try {
            IntWraper retLen = new IntWraper();
            // заголовок + версия (436) + настройки (756)
            byte[] fileData = new byte[ModemDevice_SettingsSaver_Header.Size + ModemDevice_Version.Size + ModemDevice_Settings.Size];

            ModemDevice_SettingsSaver_Header header = new ModemDevice_SettingsSaver_Header();
            header.StrDataFileMark = DATA_FILE_MARK;
            header.StrSoftIdentifier = SOFT_ID;
            header.SoftVersion = SOFT_VERSION;
            header.VersionLength = ModemDevice_Version.Size;
            header.SettingsLength = ModemDevice_Settings.Size;
            for(int i = 0; i < header.Reserve.length; ++i) {
                header.Reserve[i] = 0;
            }

            // The header length returned here is the start of the version block, and the version's
            // own returned length moves the offset to the settings block. The settings' return
            // value is not needed because nothing follows it.
            if (true == header.ToBuffer(fileData, 0, retLen)) {
                int offset = retLen.getValue(); // размер заголовка
                offset += version.ToBuffer(fileData, offset); // размер версии
                settings.ToBuffer(fileData, offset);
                return fileData;
            }

        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }

        // Reached when the header cannot be written or any step throws; callers must treat null as
        // a failed save.
        return null;
    }

    final static public boolean OpenFromBinFile(byte[] fileData,
                                                ModemDevice_Version version,
                                                ModemDevice_Settings settings) {

        try {
            IntWraper retLen = new IntWraper();
            ModemDevice_SettingsSaver_Header header = new ModemDevice_SettingsSaver_Header();
            // Only the mark is compared. The identifier and SoftVersion are read but do not gate
            // loading.
            if (true == header.FromBuffer(fileData, 0, retLen) && DATA_FILE_MARK.equals(header.StrDataFileMark)) {
                int offset = retLen.getValue(); // размер заголовка

                // The buffer is at least 436 bytes, so a shorter stored block reaches FromBuffer
                // zero-padded. A longer one is passed on whole; a length past the file's own is
                // not allocated.
                int versionLenEnsured = (int)Math.max(Math.min(header.VersionLength, fileData.length), ModemDevice_Version.Size);
                byte[] version_binary   = new byte[versionLenEnsured];
                // Copies the stored length, not the buffer length. If that length runs past the
                // end of fileData, the copy throws and the method returns false.
                System.arraycopy(fileData, offset, version_binary, 0, (int)header.VersionLength);
                // Advancing by the stored length keeps the settings aligned with a file written
                // when the version block had a different size.
                offset += (int)header.VersionLength;
                // version is filled before settings are read, so a later exception returns false
                // with version already changed.
                version.FromBuffer(version_binary, 0);

                int settingsLenEnsured = (int)Math.max(Math.min(header.SettingsLength, fileData.length), ModemDevice_Settings.Size);
                byte[] settings_binary   = new byte[settingsLenEnsured];
                // Example: with SettingsLength 700 and a larger Settings.Size, the buffer is
                // Settings.Size long, 700 bytes are copied and the rest stay zero.
                System.arraycopy(fileData, offset, settings_binary, 0, (int)header.SettingsLength);
                settings.FromBuffer(settings_binary, 0);

                return true;
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
            return false;
        }
        // Returned when header parsing fails or the mark differs.
        return false;
    }

}
