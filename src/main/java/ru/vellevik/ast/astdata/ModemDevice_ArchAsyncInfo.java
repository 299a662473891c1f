/*
 * Holds the asynchronous archive information block read from the device: a 4-byte total counter
 * followed by one 12-byte record per archive. FromBuffer parses the counter and then each record
 * in array order, advancing by the count each record returns. CopyFrom copies values field by
 * field into the records the constructor created.
 */
package ru.vellevik.ast.astdata;

import ru.vellevik.ast.common.Service;
import ru.vellevik.ast.helper.Tracer;

// Информация об асинхронных архивах
public class ModemDevice_ArchAsyncInfo {
    protected static final String TAG = ModemDevice_ArchAsyncInfo.class.getSimpleName();

    public static final int Addr = 0x0882;

    /**
     * Size_Bits must stay last; its ordinal, 1 here, is the number of flags before it.
     */
    public enum tBits
    {
        IsLoop_Bits,
        Size_Bits       // всегда последний
    }

    public class ModemDevice_ArchAsyncInfoOne {
        public int _maxCount;
        public int _indexToWrite;
        public int _bits;
        public int _res0;
        public long _archCounter;

        public ModemDevice_ArchAsyncInfoOne(){
            Clear();
        }

        public void Clear() {
            _maxCount = 0;
            _indexToWrite = 0;
            _bits = 0;  // IsLoop
            _res0 = 0;
            _archCounter = 0;
        }

        /**
         * Reads at fixed offsets and always returns 12, the record length: max count and write
         * index at 0 and 2, flags at 4, reserved at 6, and the 4-byte counter at 8.
         */
        public int FromBuffer(byte[] Buf, int IndBuf) {
            _maxCount = Service.byteArrayToInt(Buf, IndBuf + 0, 2);
            _indexToWrite = Service.byteArrayToInt(Buf, IndBuf + 2, 2);
            _bits = Service.byteArrayToInt(Buf, IndBuf + 4, 2);
            _res0 = Service.byteArrayToInt(Buf, IndBuf + 6, 2);
            _archCounter = Service.byteArrayToInt(Buf, IndBuf + 8, 4);
            return 12;
        }

        public void CopyFrom(ModemDevice_ArchAsyncInfoOne pOther){
            _maxCount = pOther._maxCount;
            _indexToWrite = pOther._indexToWrite;
            _bits = pOther._bits;
            _res0 = pOther._res0;
            _archCounter = pOther._archCounter;
        }

    }

    /**
     * The ordinal of Size_AsyncArchive sizes the record array, so with one archive before it there
     * is exactly one record.
     */
    public enum tAsyncArchive
    {
        Register_AsyncArchive,
        Size_AsyncArchive   // всегда последний
    }

    /**
     * 16 bytes: the 4-byte total counter plus one 12-byte record.
     */
    public static final int Size = 16;

    public long _totalCounter;
    public ModemDevice_ArchAsyncInfoOne[] _archInfo;

    public ModemDevice_ArchAsyncInfo(){
        _archInfo = new ModemDevice_ArchAsyncInfoOne[tAsyncArchive.Size_AsyncArchive.ordinal()];
        int i;
        for (i=0; i<_archInfo.length; i++) {
            _archInfo[i] = new ModemDevice_ArchAsyncInfoOne();
        }
        Clear();
    }

    public void Clear() {
        int i;
        _totalCounter = 0;
        for (i=0; i<_archInfo.length; i++) {
            _archInfo[i].Clear();
        }
    }

    /**
     * Returns the number of bytes consumed. If the buffer is too short, the exception is traced
     * and the count reached so far is returned, for example 4 when the record read fails.
     */
    public int FromBuffer(byte[] Buf, int IndBuf) {
        int pos = 0;
        try{
            _totalCounter = Service.byteArrayToInt(Buf, IndBuf + pos, 4); pos+=4;
            for (int i=0; i<_archInfo.length; ++i){
                pos += _archInfo[i].FromBuffer(Buf, IndBuf + pos);
            }
        }
        catch (Exception ex){
            Tracer.get().traceException(TAG,"FromBuffer",ex);
        }
        return pos;
    }

    public void CopyFrom(ModemDevice_ArchAsyncInfo pOther){
        try {
            _totalCounter = pOther._totalCounter;
            for (int i=0; i<_archInfo.length; ++i){
                _archInfo[i].CopyFrom(pOther._archInfo[i]);
            }
        }
        catch (Exception ex){
            Tracer.get().traceException(TAG,"CopyFrom",ex);
        }
    }

}
