/*
 * Keeps a fixed table of eight slave entries and serialises them back to back into a 32-byte
 * block. Each entry has four single-byte fields: type, network address, protocol and reserve. The
 * outer FromBuffer, ToBuffer and CopyFrom loop over the table and sum the per-entry counts, so
 * each returns 32. Entries are created once in the constructor and later reset in place by Clear.
 * Because of this, the array returned by getSlaves keeps the same entries across Clear, FromBuffer
 * and CopyFrom.
 */
package ru.vellevik.ast.astdata;

public class ModemDevice_Settings_Slaves {

    protected static final int MAX_SLAVES_CNT = 8;

    ModemDevice_Slave[] _slaves = new ModemDevice_Slave[MAX_SLAVES_CNT];

    /**
     * Returns the live array, so a caller's changes affect what ToBuffer writes.
     */
    public ModemDevice_Slave[] getSlaves() {
        return _slaves;
    }

    /**
     * An inner, non-static class, so entries can only be created through an outer instance, as the
     * outer constructor does.
     */
    public class ModemDevice_Slave {

        public static final int none_slave              = 0x00; // ведомый на линии отсутствует
        public static final int other_slave             = 0x01; // ведомый на линии не поддерживается
        public static final int piterflow_slave         = 0x02; // Питерфлоу
        public static final int tv7_slave               = 0x03; // тв7
        public static final int adi_slave               = 0x04;

        public static final int none_slaveprot          = 0x00;             // протокол не опрделен
        public static final int modbus_rtu_slaveprot    = 0x01;             // ModbusRTU
        public static final int modbus_ascii_slaveprot  = 0x02;             // ModbusASCII
        public static final int modbus_pf_slaveprot     = 0x03;             // протокол питерфлоу
        public static final int size_slaveprot          = 0x04;

        /**
         * Counts the slave type codes 0x00..0x04.
         */
        public static final int size_slave              = 0x05;

        public int Type; // 1
        public int NetAddr; // 1
        public int Prot; // 1
        public int Res0; // 1
        // total size = 4

        protected void Clear() {
            Type = none_slave;
            NetAddr = 0x00;
            Prot = none_slaveprot;
            Res0 = 0x00;
        }

        protected int FromBuffer(byte[] buffer, int offsetBuf) {

            int pos = 0;

            // Bytes are signed in Java, so an address of 128..255 reads back as a negative int;
            // ToBuffer's (byte) cast restores the same byte.
            Type = (int) buffer[offsetBuf];     pos += 1;
            NetAddr = (int) buffer[offsetBuf + 1];     pos += 1;
            Prot = (int) buffer[offsetBuf + 2];     pos += 1;
            Res0 = (int) buffer[offsetBuf + 3];     pos += 1;
            return pos;
        }

        protected int ToBuffer(byte[] buffer, int offsetBuf) {

            int pos = 0;

            buffer[offsetBuf] = (byte)Type;                                 pos += 1;
            buffer[offsetBuf + 1] = (byte)NetAddr;                          pos += 1;
            buffer[offsetBuf + 2] = (byte)Prot;                             pos += 1;
            buffer[offsetBuf + 3] = (byte)Res0;                             pos += 1;
            return pos;
        }

        protected ModemDevice_Slave() {

            Clear();
        }

        protected int CopyFrom(ModemDevice_Slave from) {

            Type = from.Type;
            NetAddr = from.NetAddr;
            Prot = from.Prot;
            Res0 = from.Res0;

            // Returns the fixed entry size whatever is copied, so the outer CopyFrom sums to 32.
            return Size;
        }

        protected static final int Size = 4;
    };

    protected ModemDevice_Settings_Slaves() {

        // Entries must exist before Clear runs, since Clear calls Clear on each element and would
        // throw on null slots.
        for(int i = 0; i < _slaves.length; ++i) {
            _slaves[i] = new ModemDevice_Slave();
        }
        Clear();
    }

    protected void Clear() {

        for(int i = 0; i < _slaves.length; ++i) {
            _slaves[i].Clear();
        }
    }

    protected int FromBuffer(byte[] buffer, int offsetBuf) {

        int pos = 0;

        for(int i = 0; i < _slaves.length; ++i) {
            pos += _slaves[i].FromBuffer(buffer, offsetBuf + pos);
        }

        return pos;
    }

    protected int ToBuffer(byte[] buffer, int offsetBuf) {

        int pos = 0;

        for(int i = 0; i < _slaves.length; ++i) {
            pos += _slaves[i].ToBuffer(buffer, offsetBuf + pos);
        }

        return pos;
    }

    protected int CopyFrom(ModemDevice_Settings_Slaves from) {

        int pos = 0;

        for(int i = 0; i < _slaves.length; ++i) {
            // Expects from to hold the same eight entries; both tables are built by this class, so
            // the lengths match.
            pos += _slaves[i].CopyFrom(from.getSlaves()[i]);
        }

        return pos;
    }

    /**
     * Must stay in step with the loops above, which always process all MAX_SLAVES_CNT entries.
     */
    protected static final int Size = MAX_SLAVES_CNT * ModemDevice_Slave.Size; // 8 * 4
}
