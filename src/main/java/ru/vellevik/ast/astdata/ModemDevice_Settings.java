/*
 * Mirrors a 756-byte (0x02F4) modem settings block as a tree of objects and converts it to and
 * from a raw byte array. The outer class owns two abonent entries, two SIM card entries and one
 * instance of each other section. FromBuffer, ToBuffer and CopyFrom visit these in one fixed
 * order; each child reads or writes where the previous one stopped and returns how many bytes it
 * covered. The sums are compared with the declared Size constants and a mismatch is reported
 * through Tracer rather than thrown. Constructors build every child before calling Clear, and all
 * nested types are inner classes, so each instance is tied to an enclosing object.
 */
package ru.vellevik.ast.astdata;

import ru.vellevik.ast.common.Common;
import ru.vellevik.ast.common.Service;
import ru.vellevik.ast.helper.Tracer;

public class ModemDevice_Settings {
    /**
     * Inner classes that declare no TAG of their own, such as SIMCard, RS485Settings, SNTPServer,
     * SysSettings, SMS, DPInformer, FtpServer, Permissions, Inputs and Descr, resolve TAG to this
     * static field, so their traces carry the outer class name.
     */
    protected static final String TAG = ModemDevice_Settings.class.getSimpleName();

    /**
     * These counts fix the array lengths and so the serialized size: each abonent entry takes 124
     * bytes and each SIM card entry 52, so changing a count changes the total and Size has to
     * follow.
     */
    public static final int SETTINGS_ABONENT_CNT = 2;
    public static final int SETTINGS_SIM_CARD_CNT = 2;

    /**
     * Static and not final, so assigning it changes the value seen through every instance.
     */
    public static int Addr = 0x0280;
    /**
     * 0x02F4 is 756 bytes. The blocks with sizes declared in this class add up to 724 (2 × 124
     * abonents, 2 × 52 SIM cards, then 4, 36, 8, 188, 52, 16, 20 and 48), so the totals checked
     * below match only when _slaves covers the remaining 32 bytes.
     */
    public static final int Size = 0x02F4;

    /**
     * The array is allocated here but its entries are filled in the constructor; until then each
     * slot is null.
     */
    public ModemDevice_Settings_Abonent[] _abonent = new ModemDevice_Settings_Abonent[SETTINGS_ABONENT_CNT];
    /**
     * Allocated and filled in the constructor, not at declaration.
     */
    public ModemDevice_Settings_SIMCard[]  _sim;
    public ModemDevice_Settings_RS485Settings _rs485;
    public ModemDevice_Settings_SNTPServer _sntpServer;
    public ModemDevice_Settings_SysSettings _system;
    public ModemDevice_Settings_SMS _sms;
    public ModemDevice_Settings_FtpServer _ftp;
    public ModemDevice_Settings_Permissions _permissions;
    public ModemDevice_Settings_Slaves _slaves;
    public ModemDevice_Settings_Inputs _inputs;
    public ModemDevice_Settings_Descr _descr;

    // Transport message conversions
    public static final int transparent_conversion          = 0; //отсутствует преобразование
    public static final int tcp_rtu_conversion              = 1;
    public static final int tcp_ascii_conversion            = 2;
    public static final int tcp_pf_conversion               = 3;
    public static final int ascii_rtu_conversion            = 4;
    public static final int ascii_pf_conversion             = 5;
    public static final int rtu_ascii_conversion            = 6;
    public static final int rtu_pf_conversion               = 7;
    /**
     * Codes 0 to 7 are the values kept in a server's one-byte conversion field; size_conversion
     * (8) is one past the last code and is the default that Server.Clear assigns.
     */
    public static final int size_conversion                 = 8; //по умолчанию

    /**
     * Every child is created first and only then is Clear called, because Clear dereferences each
     * child and would throw NullPointerException on an unset one.
     */
    public ModemDevice_Settings() {

        // A byte index is enough for a count of 2; at 128 or more it would wrap to -128 and the
        // loop would never end.
        for (byte i = 0; i < _abonent.length; i++) {
            _abonent[i] = new ModemDevice_Settings_Abonent();
        }

        _sim = new ModemDevice_Settings_SIMCard[SETTINGS_SIM_CARD_CNT]; // Sim[]
        for (byte i = 0; i < _sim.length; i++) {
            _sim[i] = new ModemDevice_Settings_SIMCard();
        }

        _rs485 = new ModemDevice_Settings_RS485Settings();
        _sntpServer = new ModemDevice_Settings_SNTPServer();
        _system = new ModemDevice_Settings_SysSettings();
        _sms = new ModemDevice_Settings_SMS();
        _ftp = new ModemDevice_Settings_FtpServer();
        _permissions = new ModemDevice_Settings_Permissions();
        _slaves = new ModemDevice_Settings_Slaves();
        _inputs = new ModemDevice_Settings_Inputs();
        _descr = new ModemDevice_Settings_Descr();

        // Most children already cleared themselves in their constructors; Permissions and Inputs
        // have no constructor, so this call is the first time their Clear runs.
        Clear();
    }

    /**
     * Delegates to each child's Clear in serialization order. Values end at zero or empty, except
     * server entries, whose _protConversion becomes size_conversion.
     */
    public void Clear(){

        for (byte i = 0; i < _abonent.length; i++) {
            _abonent[i].Clear();
        }

        for (byte i = 0; i < _sim.length; i++) {
            _sim[i].Clear();
        }

        _rs485.Clear();
        _sntpServer.Clear();
        _system.Clear();
        _sms.Clear();
        _ftp.Clear();
        _permissions.Clear();
        _slaves.Clear();
        _inputs.Clear();
        _descr.Clear();
    }

    /**
     * Parses Size bytes starting at offset. l serves as both the running total and the relative
     * position: each child reads at offset + l and its return value advances l, so the call order
     * here is the wire order and must match ToBuffer. Example: the first SIM card starts at offset
     * + 248, after two 124-byte abonents.
     */
    public int FromBuffer(byte[] b, int offset){
        int l = 0;

        // Any child that catches an exception returns only the bytes it counted before the
        // failure, which leaves l below Size.
        for (int i = 0; i < _abonent.length; i++) {
            l += _abonent[i].FromBuffer(b, offset + l);
        }

        for (int i = 0; i < _sim.length; i++) {
            l += _sim[i].FromBuffer(b, offset + l);
        }

        l += _rs485.FromBuffer(b, offset + l);
        l += _sntpServer.FromBuffer(b, offset + l);
        l += _system.FromBuffer(b, offset + l);
        l += _sms.FromBuffer(b, offset + l);
        l += _ftp.FromBuffer(b, offset + l);
        l += _permissions.FromBuffer(b, offset + l);
        l += _slaves.FromBuffer(b, offset + l);
        l += _inputs.FromBuffer(b, offset + l);
        l += _descr.FromBuffer(b, offset + l);

        // A mismatch is only traced and l is still returned, so a caller that needs a complete
        // parse has to compare the result with Size itself.
        if (l != Size) Tracer.get().traceException(TAG, "FromBuffer - unexpected length", null);

        return l;
    }

    /**
     * Writes the children in the same order that FromBuffer reads them, so a buffer produced here
     * parses back field for field. The array must hold at least offset + Size bytes; the children
     * shown catch their own index errors and return a short count instead of throwing.
     */
    public int ToBuffer(byte[] b, int offset){
        int l = 0;

        for (int i = 0; i < _abonent.length; i++) {
            l += _abonent[i].ToBuffer(b, offset + l);
        }

        for (int i = 0; i < _sim.length; i++) {
            l += _sim[i].ToBuffer(b, offset + l);
        }

        l += _rs485.ToBuffer(b, offset + l);
        l += _sntpServer.ToBuffer(b, offset + l);
        l += _system.ToBuffer(b, offset + l);
        l += _sms.ToBuffer(b, offset + l);
        l += _ftp.ToBuffer(b, offset + l);
        l += _permissions.ToBuffer(b, offset + l);
        l += _slaves.ToBuffer(b, offset + l);
        l += _inputs.ToBuffer(b, offset + l);
        l += _descr.ToBuffer(b, offset + l);

        if (l != Size) Tracer.get().traceException(TAG, "ToBuffer - unexpected length", null);

        return l;
    }

    /**
     * Copies values child by child from another instance. Each child counts the serialized width
     * of the fields it copied, so the same Size check applies as in the buffer methods. If from is
     * null, reading from._abonent throws inside the try, the exception is traced and 0 is returned
     * with nothing changed.
     */
    public int CopyFrom(ModemDevice_Settings from) {
        int l = 0;

        try {
            for (int i = 0; i < _abonent.length; i++)
                l += _abonent[i].CopyFrom(from._abonent[i]);

            for (int i = 0; i < _sim.length; i++)
                l += _sim[i].CopyFrom(from._sim[i]);

            l += _rs485.CopyFrom(from._rs485);
            l += _sntpServer.CopyFrom(from._sntpServer);
            l += _system.CopyFrom(from._system);
            l += _sms.CopyFrom(from._sms);
            l += _ftp.CopyFrom(from._ftp);
            l += _permissions.CopyFrom(from._permissions);
            l += _slaves.CopyFrom(from._slaves);
            l += _inputs.CopyFrom(from._inputs);
            l += _descr.CopyFrom(from._descr);

            if (l != Size) Tracer.get().traceException(TAG, "CopyFrom - unexpected length", null);
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "CopyFrom", e);
        }

        return l;
    }

    /**
     * Структура параметров абонентов
     */
    public class ModemDevice_Settings_Abonent{
        /**
         * An instance field; the nested Schedule class declares no TAG, so its traces use this
         * one.
         */
        protected final String TAG = ModemDevice_Settings_Abonent.class.getSimpleName();

        /**
         * 0x7C is 124: three servers of 36 bytes (108), then one byte each for the active flag and
         * the try count, two reserved bytes, a 4-byte silence timeout and the 8-byte schedule.
         */
        public static final int Size = 0x007C;

        public static final int SETTINGS_SERVERS_CNT = 3;

        /**
         * Two reserved bytes kept as ints; on the wire they sit between _maxtry and
         * _silenceTimeout.
         */
        public int[] _res0 = new int[2];
        public boolean _active;                                                      // Активен
        public int _maxtry;                                                          // Количество попыток при неудачной авторизации

        /**
         * Held in a long but written and read as 4 bytes.
         */
        public long _silenceTimeout;                                                 // период тишины на канале (для всех серверов) в [mc]
        public ModemDevice_Settings_Server[] _server = new ModemDevice_Settings_Server[SETTINGS_SERVERS_CNT];
        public ModemDevice_Settings_Abonent_Schedule _schedule;



        /**
         * The servers and the schedule must exist before Clear runs, because Clear calls into each
         * of them.
         */
        public ModemDevice_Settings_Abonent(){

            for (byte i = 0; i < _server.length; i++)
                _server[i] = new ModemDevice_Settings_Server();

            _schedule = new ModemDevice_Settings_Abonent_Schedule();

            Clear();
        }

        public void Clear(){

            for (byte i = 0; i < _server.length; i++)
                _server[i].Clear();

            _active = false;
            _maxtry = 0;

            for (int i = 0; i < _res0.length; i++) _res0[i] = 0;

            _silenceTimeout = 0;
            _schedule.Clear();

        }

        /**
         * Reads the three servers first, then the flag and counter bytes, the two reserved bytes,
         * the 4-byte timeout and the schedule, which is exactly the layout ToBuffer writes. c is
         * the position relative to i and is also the return value.
         */
        public int FromBuffer(byte[] b, int i){
            int c = 0;
            try {
                for (int n = 0; n < _server.length; n++)
                    c += _server[n].FromBuffer(b, i+c);

                // Any nonzero byte counts as active; ToBuffer writes it back as exactly 1, so a
                // stored 0x05 is normalized to 0x01 on the next write.
                _active = b[i+c++] != 0;
                // Java bytes are signed, so a stored count above 127 reads back negative: 0xC8
                // gives -56. The (byte) cast in ToBuffer turns -56 back into 0xC8, so a round trip
                // keeps the byte.
                _maxtry = b[i+c++];

                for (int n = 0; n < _res0.length; n++)
                    _res0[n] = b[i+c++];

                // The 4-byte value starts right after the 108 server bytes and 4 single bytes, at
                // i + 112.
                _silenceTimeout = Service.byteArrayToInt(b, i+c, 4);
                c += 4;

                c += _schedule.FromBuffer(b, i+c);

                // An exception from the reads above jumps past this check to the catch, so a
                // truncated buffer is reported there with a count below 124.
                if (c != ModemDevice_Settings_Abonent.Size) Tracer.get().traceException(TAG, "FromBuffer - unexpected length", null);

            } catch (Exception e){
                Tracer.get().traceException(TAG, "FromBuffer", e);
            }

            return c;
        }

        /**
         * Mirrors FromBuffer field for field; the single-byte fields are truncated by their casts,
         * so only the low 8 bits of _maxtry and each _res0 entry reach the buffer.
         */
        public int ToBuffer(byte[] b, int i){
            int c = 0;

            try{
                for (int n = 0; n < _server.length; n++)
                    c += _server[n].ToBuffer(b, i+c);

                b[i+c++] = (byte) (_active ? 1 : 0);
                b[i+c++] = (byte) _maxtry;

                for (int n = 0; n < _res0.length; n++)
                    b[i+c++] = (byte) _res0[n];

                // The long is written as 4 bytes, so only values that fit in 32 bits round-trip.
                Service.intToByteArray(_silenceTimeout, 4, b, i+c);
                c += 4;

                c += _schedule.ToBuffer(b, i+c);

                if (c != ModemDevice_Settings_Abonent.Size) Tracer.get().traceException(TAG, "ToBuffer - unexpected length", null);
            } catch (Exception e){
                Tracer.get().traceException(TAG, "ToBuffer", e);
            }


            return c;
        }

        /**
         * c adds each field's buffer width rather than a count of assignments: 108 for the
         * servers, 1 + 1 for the flag and count, 2 for the reserved bytes, 4 for the timeout and 8
         * from the schedule, which totals 124.
         */
        public int CopyFrom(ModemDevice_Settings_Abonent from){
            int c = 0;

            try {
                for (int i = 0; i < _server.length; i++)
                    c += _server[i].CopyFrom(from._server[i]);

                _active = from._active;c++;
                _maxtry = from._maxtry;c++;

                for (int n = 0; n < _res0.length; n++) {
                    _res0[n] = from._res0[n];
                    c++;
                }

                _silenceTimeout = from._silenceTimeout;c += 4;

                c += _schedule.CopyFrom(from._schedule);

                if (c != ModemDevice_Settings_Abonent.Size) Tracer.get().traceException(TAG, "CopyFrom - unexpected length", null);


            } catch (Exception e) {
                Tracer.get().traceException(TAG, "CopyFrom", e);
            }

            return c;
        }

        /**
         * Структура параметров обмена с сервером абонента
         */
        public class ModemDevice_Settings_Server{
            /**
             * Server entries trace under their own class name rather than the abonent's.
             */
            protected final String TAG = ModemDevice_Settings_Server.class.getSimpleName();

            /**
             * 0x24 is 36: a 32-byte URL, a 2-byte port, a conversion byte and a flags byte.
             */
            public static final int Size = 0x0024;

            /**
             * The URL always takes 32 bytes in the buffer, whatever the string's length.
             */
            public static final int SETTINGS_URL_LENGTH = 32;

            public String _url;  //32;                                                            // адрес сервера
            public int _port;                                                                      // номер порта
            /**
             * Holds one of the conversion codes declared on the outer class; Clear sets
             * size_conversion.
             */
            public int _protConversion;                                                            // конвертирование передаваемого сообщения
            /**
             * Only bit 0x01 (useServer_Server_Flags) is interpreted in this class.
             */
            public int _flags;
            public static final int useServer_Server_Flags = 0x01;

            public ModemDevice_Settings_Server(){
                Clear();
            }

            public void Clear(){
                _url = "";
                _port = 0;
                _protConversion = size_conversion;
                _flags = 0;
            }

            /**
             * Tests bit 0x01 alone and ignores the other bits, so flag values 0x01 and 0x03 both
             * count as active and 0x02 does not.
             */
            public boolean isServerActive(){
                return (_flags & useServer_Server_Flags) != 0;
            }

            /**
             * i is advanced locally past each field while c counts the bytes, so the caller's
             * offset is not affected.
             */
            public int FromBuffer(byte[] b, int i){
                int c = 0;
                try {
                    _url = Common.GetStringFromByteArray(b, i, SETTINGS_URL_LENGTH);
                    i+=SETTINGS_URL_LENGTH;
                    c+=SETTINGS_URL_LENGTH;

                    _port = Service.byteArrayToInt(b, i, 2);
                    i+=2;
                    c+=2;

                    try {
                        _protConversion = b[i++];
                        c++;
                    }catch (Exception ignored) {}

                    // _flags is the last byte of the entry, so i is not advanced after it; c still
                    // counts it.
                    _flags = b[i];
                    c++;

                    if (c != Size) Tracer.get().traceException(TAG, "FromBuffer - unexpected length", null);

                } catch (Exception e){
                    Tracer.get().traceException(TAG, "FromBuffer", e);
                }


                return c;
            }
            /**
             * The first loop zeroes all 36 bytes, so any bytes that PutStringToByteArray leaves
             * untouched hold zero instead of data from an earlier write. Unlike FromBuffer, no
             * Size check runs here; when nothing throws, c ends at 32 + 2 + 1 + 1 = 36.
             */
            public int ToBuffer(byte[] b, int i){
                int c = 0;

                try {
                    for (int m = 0; m < Size; m++) b[i+m] = 0;

                    Common.PutStringToByteArray(_url, b, i, SETTINGS_URL_LENGTH);
                    i+=SETTINGS_URL_LENGTH;
                    c+=SETTINGS_URL_LENGTH;

                    // The port is written as 2 bytes, so only values up to 65535 fit.
                    Service.intToByteArray(_port, 2, b, i);
                    i+=2;
                    c+=2;

                    // The cast keeps the low 8 bits, which covers every code from 0 to 8.
                    b[i++] = (byte) _protConversion;
                    c++;

                    b[i++] = (byte) _flags;
                    c++;
                } catch (Exception e){
                    Tracer.get().traceException(TAG, "ToBuffer", e);
                }


                return c;
            }

            /**
             * The URL counts as 32 bytes whatever its length, so the result equals the width that
             * the buffer methods use.
             */
            public int CopyFrom(ModemDevice_Settings_Server from){
                int c = 0;

                try {
                    _url = from._url;
                    c+=SETTINGS_URL_LENGTH;

                    _port = from._port;
                    c+=2;

                    _protConversion = from._protConversion;
                    c++;

                    _flags = from._flags;
                    c++;

                } catch (Exception e) {
                    Tracer.get().traceException(TAG, "CopyFrom", e);
                }

                return c;
            }

        }

        /**
         * Настройки расписания
         */
        public class ModemDevice_Settings_Abonent_Schedule{

            /**
             * 8 bytes: mode, hour, day and weekdays take one byte each, followed by a 2-byte
             * period and a 2-byte maximum duration.
             */
            public static final int Size = 0x0008;

            /**
             * Modes are numbered 0 to 4; size_tSchedule (5) is one past the last mode.
             */
            public static final int off_tSchedule = 0;
            public static final int periodic_tSchedule = 1;
            public static final int dailyMode_tSchedule = 2; //общий для всех,
            public static final int weeklyMode_tSchedule = 3; //общий для всех,
            public static final int monthlyMode_tSchedule = 4; //общий для всех,
            public static final int size_tSchedule = 5;

            public int _mode;                                                           // 0 - off, 1 - периодически
            public int _hour;                                                           // час ежедневной отправки сообщений
            public int _day;                                                            // день ежемесячной отправки сообщений
            /**
             * A weekday bitfield in one signed byte: with bit 7 set, 0x80 reads back as -128, and
             * the (byte) cast in ToBuffer restores 0x80.
             */
            public int _weekdays;                                                       // битовое поле по дням недели
            public int _period;                                                         // период отправки сообщений в [ч]
            public int _maxDuration;

            public ModemDevice_Settings_Abonent_Schedule(){
                Clear();
            }

            public void Clear(){
                _mode = 0;
                _hour = 0;
                _day = 0;
                _weekdays = 0;
                _period = 0;
                _maxDuration = 0;
            }

            /**
             * No Size check runs at this level; a short read shows up as a mismatch in the abonent
             * total, which includes these 8 bytes.
             */
            public int FromBuffer(byte[] b, int i){
                int c = 0;
                try {
                    _mode = b[i++];
                    c++;
                    _hour = b[i++];
                    c++;
                    _day = b[i++];
                    c++;
                    _weekdays = b[i++];
                    c++;
                    // Both 2-byte values go through the same helper and width that ToBuffer uses,
                    // which keeps the byte order symmetric.
                    _period = Service.byteArrayToInt(b, i, 2);
                    i+=2;
                    c+=2;
                    _maxDuration = Service.byteArrayToInt(b, i, 2);
                    i+=2;
                    c+=2;

                } catch (Exception e){
                    Tracer.get().traceException(TAG, "FromBuffer", e);
                }

                return c;
            }
            /**
             * Every one of the 8 bytes is written, so no zero-fill is needed before writing.
             */
            public int ToBuffer(byte[] b, int i){
                int c = 0;

                try {
                    b[i++] = (byte) _mode;
                    c++;
                    b[i++] = (byte) _hour;
                    c++;
                    b[i++] = (byte) _day;
                    c++;
                    b[i++] = (byte) _weekdays;
                    c++;
                    Service.intToByteArray(_period, 2, b, i);
                    i+=2;
                    c+=2;
                    Service.intToByteArray(_maxDuration, 2, b, i);
                    i+=2;
                    c+=2;

                } catch (Exception e){
                    Tracer.get().traceException(TAG, "ToBuffer", e);
                }

                return c;
            }

            /**
             * Counts 1 + 1 + 1 + 1 + 2 + 2 = 8 to match the buffer width.
             */
            public int CopyFrom(ModemDevice_Settings_Abonent_Schedule from){
                int c = 0;

                try {
                    _mode = from._mode;
                    c++;
                    _hour = from._hour;
                    c++;
                    _day = from._day;
                    c++;
                    _weekdays = from._weekdays;
                    c++;
                    _period = from._period;
                    c+=2;
                    _maxDuration = from._maxDuration;
                    c+=2;
                } catch (Exception e) {
                    Tracer.get().traceException(TAG, "CopyFrom", e);
                }

                return c;
            }
        }
    }

    /**
     * Структура параметров SIM-карт телематического устройства
     */
    public class ModemDevice_Settings_SIMCard{

        /**
         * 0x34 is 52: a 24-byte APN, a 12-byte login, a 12-byte password, an active byte and three
         * reserved bytes.
         */
        public static final int Size = 0x0034;

        public static final int SETTINGS_SIM_APN_LENGTH = 24;
        public static final int SETTINGS_SIM_LOGIN_LENGTH = 12;
        public static final int SETTINGS_SIM_PASS_LENGTH = 12;

        public String _apn;                                              // точка доступа
        public String _login;                                                    // имя пользователя
        public String _password;                                                 // пароль доступа

        /**
         * One byte in the buffer, read signed; the same value is written back through a (byte)
         * cast.
         */
        public int _active;                                                      // 1 - активна, 0 - нет
        public int[] _res = new int[3];                                          // резерв

        public ModemDevice_Settings_SIMCard(){
            Clear();
        }

        public void Clear(){
            int i;

            _apn = "";
            _login = "";
            _password = "";
            _active = 0;

            for (i = 0; i < _res.length; i++) _res[i] = 0;

        }

        /**
         * Reads the three fixed-width strings in order (APN, login, password) and then the four
         * single bytes, keeping c equal to the bytes consumed. Example: the active byte sits at i
         * + 48.
         */
        public int FromBuffer(byte[] b, int i) {
            int n;
            int c = 0;

                try {
                    _apn = Common.GetStringFromByteArray(b, i, SETTINGS_SIM_APN_LENGTH);
                    i += SETTINGS_SIM_APN_LENGTH;
                    c += SETTINGS_SIM_APN_LENGTH;

                    _login = Common.GetStringFromByteArray(b, i, SETTINGS_SIM_LOGIN_LENGTH);
                    i += SETTINGS_SIM_LOGIN_LENGTH;
                    c += SETTINGS_SIM_LOGIN_LENGTH;

                    _password = Common.GetStringFromByteArray(b, i, SETTINGS_SIM_PASS_LENGTH);
                    i += SETTINGS_SIM_PASS_LENGTH;
                    c += SETTINGS_SIM_PASS_LENGTH;

                    // After the strings, i already points 48 bytes in, at the active byte.
                    _active = b[i++];
                    c++;

                    for (n = 0; n < _res.length; n++) {
                        _res[n] = b[i++];
                        c++;
                    }

                    // Reached only if no read threw; otherwise the catch below traces the
                    // exception instead.
                    if (c != ModemDevice_Settings_SIMCard.Size) Tracer.get().traceException(TAG, "FromBuffer - unexpected length", null);

                } catch (Exception e) {
                    Tracer.get().traceException(TAG, "FromBuffer", e);
                }

            return c;
        }

        /**
         * Zeroes all 52 bytes first, so a string shorter than its field leaves zeros rather than
         * earlier data in any bytes that PutStringToByteArray does not write.
         */
        public int ToBuffer(byte[] b, int i) {
            int n;
            int c = 0;

                try {
                    for (n = 0; n < Size; n++) b[i + n] = 0;

                    Common.PutStringToByteArray(_apn, b, i, SETTINGS_SIM_APN_LENGTH);
                    i += SETTINGS_SIM_APN_LENGTH;
                    c += SETTINGS_SIM_APN_LENGTH;

                    Common.PutStringToByteArray(_login, b, i, SETTINGS_SIM_LOGIN_LENGTH);
                    i += SETTINGS_SIM_LOGIN_LENGTH;
                    c += SETTINGS_SIM_LOGIN_LENGTH;

                    Common.PutStringToByteArray(_password, b, i, SETTINGS_SIM_PASS_LENGTH);
                    i += SETTINGS_SIM_PASS_LENGTH;
                    c += SETTINGS_SIM_PASS_LENGTH;

                    b[i++] = (byte) _active;
                    c++;

                    for (n = 0; n < _res.length; n++) {
                        b[i++] = (byte) _res[n];
                        c++;
                    }

                    if (c != ModemDevice_Settings_SIMCard.Size) Tracer.get().traceException(TAG, "ToBuffer - unexpected length", null);

                }  catch (Exception e) {
                    Tracer.get().traceException(TAG, "ToBuffer", e);
                }

            return c;
        }

        /**
         * String references are assigned directly; because String is immutable, neither object can
         * change the other's text. _res is copied element by element, so each object keeps its own
         * array.
         */
        public int CopyFrom(ModemDevice_Settings_SIMCard from) {
            int n;
            int c = 0;

            try {
                _apn = from._apn;
                c += SETTINGS_SIM_APN_LENGTH;

                _login = from._login;
                c += SETTINGS_SIM_LOGIN_LENGTH;

                _password = from._password;
                c += SETTINGS_SIM_PASS_LENGTH;

                _active = from._active;
                c++;

                for (n = 0; n < _res.length; n++) {
                    _res[n] = from._res[n];
                    c++;
                }

                if (c != ModemDevice_Settings_SIMCard.Size) Tracer.get().traceException(TAG, "CopyFrom - unexpected length", null);

            } catch (Exception e) {
                Tracer.get().traceException(TAG, "CopyFrom", e);
            }

            return c;

        }
    }

    /**
     *Структура параметров RS485
     */
    public class ModemDevice_Settings_RS485Settings{

        /**
         * One baud-rate byte plus three reserved bytes.
         */
        public static final int Size = 4;

        /**
         * Stored as a single byte; 0 to 7 are the values that GetBaudRateValue maps.
         */
        public int _baudRate;                   //1
        /**
         * Kept as raw bytes, so unlike the int-based reserved fields elsewhere no sign conversion
         * happens on read or write.
         */
        public byte[] _res = new byte[3];       //3

        public ModemDevice_Settings_RS485Settings() {
            Clear();
        }

        public void Clear() {
            int i;

            _baudRate = 0;

            for (i = 0; i < _res.length; i++) _res[i] = 0;
        }

        /**
         * Reads the rate byte and the three reserved bytes; c ends at 4 unless a read throws.
         */
        public int FromBuffer(byte[] b, int i) {
            int c = 0;
            int n;

            try {
                _baudRate =b[i++];
                c++;

                for (n = 0; n < _res.length; n++) {
                    _res[n] = b[i++];
                    c++;
                }

                if (c != ModemDevice_Settings_RS485Settings.Size) Tracer.get().traceException(TAG, "FromBuffer - unexpected length", null);

            } catch (Exception e) {
                Tracer.get().traceException(TAG, "FromBuffer", e);
            }

            return c;
        }

        /**
         * All four bytes are written, so no zero-fill is needed first.
         */
        public int ToBuffer(byte[] b, int i) {
            int c = 0;
            int n;

            try {
                b[i++] = (byte) _baudRate;
                c++;

                for (n = 0; n < _res.length; n++) {
                    b[i++] = _res[n];
                    c++;
                }

                if (c != ModemDevice_Settings_RS485Settings.Size) Tracer.get().traceException(TAG, "ToBuffer - unexpected length", null);

            } catch (Exception e) {
                Tracer.get().traceException(TAG, "ToBuffer", e);
            }

            return c;
        }

        public int CopyFrom(ModemDevice_Settings_RS485Settings from) {
            int c = 0;
            int n;

            try {
                _baudRate = from._baudRate;
                c++;

                for (n = 0; n < _res.length; n++) {
                    _res[n] = from._res[n];
                    c++;
                }

                if (c != ModemDevice_Settings_RS485Settings.Size) Tracer.get().traceException(TAG, "CopyFrom - unexpected length", null);

            } catch (Exception e) {
                Tracer.get().traceException(TAG, "CopyFrom", e);
            }

            return c;
        }

        /**
         * Maps a code to bits per second, using only its argument and not _baudRate. Codes 0 to 7
         * give 1200 through 115200: 3 gives 9600 and 7 gives 115200. Any other value, such as 8 or
         * -1, returns -1, so callers must check for -1 before using the result as a rate.
         */
        public int GetBaudRateValue(int Value) {
            switch (Value) {
                case 0:return 1200;
                case 1:return 2400;
                case 2:return 4800;
                case 3:return 9600;
                case 4:return 19200;
                case 5:return 38400;
                case 6:return 57600;
                case 7:return 115200;
                default:return -1;
            }
        }

    }

    /**
     * Структура параметров SNTP-сервера
     */
    public class ModemDevice_Settings_SNTPServer{

        /**
         * 0x24 is 36: a 32-byte URL, a 2-byte port and two reserved bytes.
         */
        public static final int Size = 0x0024;

        public static final int SETTINGS_URL_LENGTH = 32;

        public String _url;                                                     //32 адрес сервера
        public int _port;                                                       //2 номер порта
        /**
         * Two reserved bytes kept as ints and written back through (byte) casts.
         */
        public int[] _res = new int[2];                                         //2 порезервированная память для служебных нужд

        public ModemDevice_Settings_SNTPServer(){
            Clear();
        }

        public void Clear(){
            int i;

            _url = "";
            _port = 0;

            for (i = 0; i < _res.length; i++) _res[i] = 0;

        }

        /**
         * The parameter offset is advanced past each field while c counts the bytes, ending at 36.
         */
        public int FromBuffer(byte[] b, int offset){
            int c = 0;
            int n;
            try {
                _url = Common.GetStringFromByteArray(b, offset, SETTINGS_URL_LENGTH);
                offset += SETTINGS_URL_LENGTH;
                c += SETTINGS_URL_LENGTH;

                _port = Service.byteArrayToInt(b, offset, 2);
                offset += 2;
                c += 2;

                for (n = 0; n < _res.length; n++) {
                    _res[n] = b[offset++];
                    c++;
                }

                if (c != ModemDevice_Settings_SNTPServer.Size) Tracer.get().traceException(TAG, "FromBuffer - unexpected length", null);

            } catch (Exception e){
                Tracer.get().traceException(TAG, "FromBuffer", e);
            }

            return c;
        }

        /**
         * Zeroes all 36 bytes before writing, so a URL shorter than 32 characters cannot leave
         * earlier data behind in bytes the string helper skips.
         */
        public int ToBuffer(byte[] b, int offset){
            int c = 0;
            int n;

            try {
                for (n = 0; n < Size; n++) b[offset+n] = 0;

                Common.PutStringToByteArray(_url, b, offset, SETTINGS_URL_LENGTH);
                offset += SETTINGS_URL_LENGTH;
                c += SETTINGS_URL_LENGTH;

                Service.intToByteArray(_port, 2, b, offset);
                offset += 2;
                c += 2;

                for (n = 0; n < _res.length; n++) {
                    b[offset++] = (byte) _res[n];
                    c++;
                }

                if (c != ModemDevice_Settings_SNTPServer.Size) Tracer.get().traceException(TAG, "ToBuffer - unexpected length", null);

            } catch (Exception e){
                Tracer.get().traceException(TAG, "ToBuffer", e);
            }

            return c;
        }

        /**
         * Counts 32 + 2 + 1 + 1 = 36, the same widths the buffer methods use.
         */
        public int CopyFrom(ModemDevice_Settings_SNTPServer from){
            int c = 0;
            int n;

            try {
                _url = from._url;
                c += SETTINGS_URL_LENGTH;

                _port = from._port;
                c += 2;

                for (n = 0; n < _res.length; n++) {
                    _res[n] = from._res[n];
                    c++;
                }

                if (c != ModemDevice_Settings_SNTPServer.Size) Tracer.get().traceException(TAG, "CopyFrom - unexpected length", null);

            } catch (Exception e) {
                Tracer.get().traceException(TAG, "CopyFrom", e);
            }

            return c;
        }

    }

    /**
     * Структура системных настроек
     */
    public class ModemDevice_Settings_SysSettings{

        /**
         * 8 bytes: a 2-byte time zone, a 2-byte track length and four single reserved bytes.
         */
        public static final int Size = 0x0008;

        public static final int DP_INPUTS_CNT = 2;

        public int _timezone;       //2 смещение временной зоны относительно UTC
        public int _maxDuration;    //2 длина трека в [c]
        public int _res0;           //1
        public int _res1;           //1
        public int _res2;           //1
        public int _res3;           //1

        public ModemDevice_Settings_SysSettings(){
            Clear();
        }

        public void Clear(){
            _timezone = 0;
            _maxDuration = 0;
            _res0 = 0;
            _res1 = 0;
            _res2 = 0;
            _res3 = 0;

        }

        /**
         * No Size check here; the outer total catches a short read. The layout is time zone,
         * duration, then four reserved bytes.
         */
        public int FromBuffer(byte[] b, int offset){
            int c = 0;

            try {
                // Read with byteArrayToShort, while the next field uses the 2-byte form of
                // byteArrayToInt; ToBuffer writes both with the same 2-byte intToByteArray, and
                // each takes 2 bytes.
                _timezone = Service.byteArrayToShort(b, offset);
                offset += 2;
                c += 2;

                _maxDuration = Service.byteArrayToInt(b, offset, 2);
                offset += 2;
                c += 2;

                _res0 = b[offset++];
                c++;
                _res1 = b[offset++];
                c++;
                _res2 = b[offset++];
                c++;
                _res3 = b[offset++];
                c++;

            } catch (Exception e){
                Tracer.get().traceException(TAG, "FromBuffer", e);
            }

            return c;
        }

        /**
         * Writes all 8 bytes, so no zero-fill is needed.
         */
        public int ToBuffer(byte[] b, int offset){
            int c = 0;

            try {
                Service.intToByteArray(_timezone, 2, b, offset);
                offset += 2;
                c += 2;

                Service.intToByteArray(_maxDuration, 2, b, offset);
                offset += 2;
                c += 2;

                b[offset++] = (byte) _res0;
                c++;
                b[offset++] = (byte) _res1;
                c++;
                b[offset++] = (byte) _res2;
                c++;
                b[offset++] = (byte) _res3;
                c++;

            } catch (Exception e){
                Tracer.get().traceException(TAG, "ToBuffer", e);
            }

            return c;
        }

        /**
         * Counts 2 + 2 + 1 + 1 + 1 + 1 = 8.
         */
        public int CopyFrom(ModemDevice_Settings_SysSettings from){
            int c = 0;

            try {
                _timezone = from._timezone;
                c += 2;

                _maxDuration = from._maxDuration;
                c += 2;

                _res0 = from._res0;
                c++;

                _res1 = from._res1;
                c++;

                _res2 = from._res2;
                c++;

                _res3 = from._res3;
                c++;

            } catch (Exception e) {
                Tracer.get().traceException(TAG, "CopyFrom", e);
            }
            return c;
        }

    }

    /**
     * Структура параметров SMS
     */
    public class ModemDevice_Settings_SMS{

        /**
         * 0xBC is 188: a 24-byte phone number, a 32-byte identifier, two 64-byte informers (128)
         * and a 4-byte permissions value.
         */
        public static final int Size = 0x00BC;

        /**
         * Sets the informer array length; each informer adds 64 bytes, so changing it changes
         * Size.
         */
        public static final int DP_INFORMER_CNT = 2;
        public static final int PHONE_NUMBER_LENGTH = 24;
        public static final int STR_IDENTIFIER_LENGTH = 32;
        public String _phoneNumber;                                             //24 номер телефона
        public String _identifier;                                              //32 строка идентификации
        public ModemDevice_Settings_SMS_DPInformer[] _dpInformers;              //128
        /**
         * Held in a long but carried as 4 bytes on the wire.
         */
        public long _informerPermissions;                                                       //4

        /**
         * The informers are created before Clear, which calls Clear on each of them.
         */
        public ModemDevice_Settings_SMS(){

            _dpInformers = new ModemDevice_Settings_SMS_DPInformer[DP_INFORMER_CNT]; // [DP_INFORMER_CNT]
            for (byte i = 0; i < _dpInformers.length; i++) {
                _dpInformers[i] = new ModemDevice_Settings_SMS_DPInformer();
            }

            Clear();
        }

        public void Clear(){
            int i;

            _phoneNumber = "";
            _identifier = "";

            for (i = 0; i < _dpInformers.length; i++)
                _dpInformers[i].Clear();

            _informerPermissions = 0;
        }

        /**
         * Unlike most readers here, offset is not advanced: each field is read at offset + c.
         * Example: the first informer starts at offset + 56 and the permissions value at offset +
         * 184.
         */
        public int FromBuffer(byte[] b, int offset){
            int c = 0;
            int n;

            try {
                _phoneNumber = Common.GetStringFromByteArray(b, offset, PHONE_NUMBER_LENGTH);
                c += PHONE_NUMBER_LENGTH;

                _identifier = Common.GetStringFromByteArray(b, offset + c, STR_IDENTIFIER_LENGTH);
                c += STR_IDENTIFIER_LENGTH;

                for (n = 0; n < _dpInformers.length; n++) {
                    c += _dpInformers[n].FromBuffer(b, offset+c);
                }

                _informerPermissions = Service.byteArrayToInt(b, offset+c, 4);
                c += 4;

                if (c != ModemDevice_Settings_SMS.Size) Tracer.get().traceException(TAG, "FromBuffer - unexpected length", null);

            } catch (Exception e) {
                Tracer.get().traceException(TAG, "FromBuffer", e);
            }

            return c;
        }

        /**
         * Zeroes the whole 188-byte block; each informer then zeroes its own 64 bytes again before
         * writing, which gives the same result.
         */
        public int ToBuffer(byte[] b, int offset){
            int c = 0;
            int n;

            try {

                for (n = 0; n < Size; n++) b[offset + n] = 0;

                Common.PutStringToByteArray(_phoneNumber, b, offset, PHONE_NUMBER_LENGTH);
                c += PHONE_NUMBER_LENGTH;

                Common.PutStringToByteArray(_identifier, b, offset + c, STR_IDENTIFIER_LENGTH);
                c += STR_IDENTIFIER_LENGTH;

                for (n = 0; n < _dpInformers.length; n++) {
                    c += _dpInformers[n].ToBuffer(b, offset + c);
                }

                Service.intToByteArray(_informerPermissions, 4, b, offset+c);
                c += 4;

                if (c != ModemDevice_Settings_SMS.Size) Tracer.get().traceException(TAG, "ToBuffer - unexpected length", null);
            } catch (Exception e){
                Tracer.get().traceException(TAG, "ToBuffer", e);
            }


            return c;
        }

        /**
         * Counts 24 + 32 for the strings, 64 from each informer and 4 for the permissions value,
         * which totals 188.
         */
        public int CopyFrom(ModemDevice_Settings_SMS from){
            int c = 0;
            int n;

            try {

                _phoneNumber = from._phoneNumber;
                c += PHONE_NUMBER_LENGTH;

                _identifier = from._identifier;
                c += STR_IDENTIFIER_LENGTH;

                for (n = 0; n < _dpInformers.length; n++) {
                    c += _dpInformers[n].CopyFrom(from._dpInformers[n]);
                }

                _informerPermissions = from._informerPermissions;
                c += 4;

                if (c != ModemDevice_Settings_SMS.Size) Tracer.get().traceException(TAG, "CopyFrom - unexpected length", null);

            } catch (Exception e) {
                Tracer.get().traceException(TAG, "CopyFrom", e);
            }

            return c;
        }

        /**
         * Структура SMS-информирования о состоянии дискретных ыходов контролируемого объекта
         */
        public class ModemDevice_Settings_SMS_DPInformer{
            /**
             * 0x40 is 64: two 32-byte messages.
             */
            public static final int Size = 0x0040;

            public static final int STR_DP_INFORMER_LENGTH = 32;

            /**
             * Each message takes a fixed 32-byte slot; the on message comes first on the wire.
             */
            public String _onMessage;
            public String _offMessage;

            public ModemDevice_Settings_SMS_DPInformer(){
                Clear();
            }

            public void Clear(){
                _onMessage = "";
                _offMessage = "";
            }

            /**
             * No Size check at this level; the SMS total of 188 includes both informers and
             * reports any shortfall.
             */
            public int FromBuffer(byte[] b, int offset){
                int c = 0;

                try {
                    _onMessage = Common.GetStringFromByteArray(b, offset, STR_DP_INFORMER_LENGTH);
                    offset += STR_DP_INFORMER_LENGTH;
                    c += STR_DP_INFORMER_LENGTH;

                    _offMessage = Common.GetStringFromByteArray(b, offset, STR_DP_INFORMER_LENGTH);
                    offset += STR_DP_INFORMER_LENGTH;
                    c += STR_DP_INFORMER_LENGTH;

                } catch (Exception e){
                    Tracer.get().traceException(TAG, "FromBuffer", e);
                }

                return c;
            }

            /**
             * Zeroes its 64 bytes before writing both strings.
             */
            public int ToBuffer(byte[] b, int offset){
                int c = 0;
                int n;

                try {
                    for (n = 0; n < Size; n++) b[offset + n] = 0;

                    Common.PutStringToByteArray(_onMessage, b, offset, STR_DP_INFORMER_LENGTH);
                    offset += STR_DP_INFORMER_LENGTH;
                    c += STR_DP_INFORMER_LENGTH;

                    Common.PutStringToByteArray(_offMessage, b, offset, STR_DP_INFORMER_LENGTH);
                    offset += STR_DP_INFORMER_LENGTH;
                    c += STR_DP_INFORMER_LENGTH;

                } catch (Exception e) {
                    Tracer.get().traceException(TAG, "ToBuffer", e);
                }

                return c;
            }

            /**
             * Counts 32 per message, so the result is 64.
             */
            public int CopyFrom(ModemDevice_Settings_SMS_DPInformer from){
                int c = 0;

                try {
                    _onMessage = from._onMessage;
                    c += STR_DP_INFORMER_LENGTH;

                    _offMessage = from._offMessage;
                    c += STR_DP_INFORMER_LENGTH;
                } catch (Exception e) {
                    Tracer.get().traceException(TAG, "CopyFrom", e);
                }

                return c;
            }

        }

        //SMS informers
        public static final int dp1On_smsInformer = 0x00;
        public static final int dp1Off_smsInformer = 0x01;
        public static final int dp2On_smsInformer = 0x02;
        public static final int dp2Off_smsInformer = 0x03;
        public static final int uBat_smsInformer = 0x04;
        public static final int barRes_smsInformer = 0x05;
        public static final int plow_smsInformer = 0x06;
        public static final int phigh_smsInformer = 0x07;

    }

    /**
     * Структура параметров FTP-сервера
     */
    public class ModemDevice_Settings_FtpServer{

        /**
         * 0x34 is 52: a 24-byte URL, a 12-byte login, a 12-byte password, a passive byte and three
         * reserved bytes.
         */
        public static final int Size = 0x0034;

        public static final int SETTINGS_FTP_URL_LENGTH = 24;
        public static final int SETTINGS_FTP_LOGIN_LENGTH = 12;
        public static final int SETTINGS_FTP_PASS_LENGTH = 12;

        public String _url;     //24
        public String _login;   //12
        public String _password; //12
        /**
         * One byte in the buffer, read signed and written back through a (byte) cast.
         */
        public int _passive;    //1
        public int[] _res = new int[3]; //3

        public ModemDevice_Settings_FtpServer(){
            Clear();
        }

        public void Clear(){
            int i;

            _url = "";
            _login = "";
            _password = "";

            _passive = 0;

            for (i = 0; i < _res.length; i++) _res[i] = 0;
        }

        /**
         * Reads URL, login and password at fixed widths, then the passive byte at offset + 48 and
         * three reserved bytes, so c ends at 52.
         */
        public int FromBuffer(byte[] b, int offset){
            int c = 0;
            int n;

            try {
                _url = Common.GetStringFromByteArray(b, offset, SETTINGS_FTP_URL_LENGTH);
                offset += SETTINGS_FTP_URL_LENGTH;
                c += SETTINGS_FTP_URL_LENGTH;

                _login = Common.GetStringFromByteArray(b, offset, SETTINGS_FTP_LOGIN_LENGTH);
                offset += SETTINGS_FTP_LOGIN_LENGTH;
                c += SETTINGS_FTP_LOGIN_LENGTH;

                _password = Common.GetStringFromByteArray(b, offset, SETTINGS_FTP_PASS_LENGTH);
                offset += SETTINGS_FTP_PASS_LENGTH;
                c += SETTINGS_FTP_PASS_LENGTH;

                _passive = b[offset++];
                c++;

                for (n = 0; n < _res.length; n++) {
                    _res[n] = b[offset++];
                    c++;
                }

                if (c != ModemDevice_Settings_FtpServer.Size) Tracer.get().traceException(TAG, "FromBuffer - unexpected length", null);

            } catch (Exception e){
                Tracer.get().traceException(TAG, "FromBuffer", e);
            }

            return c;
        }

        /**
         * Zeroes all 52 bytes before writing, so short strings leave zeros behind them in any
         * bytes the string helper does not write.
         */
        public int ToBuffer(byte[] b, int offset){
            int c = 0;
            int n;

            try {
                for (n = 0; n < Size; n++) b[offset + n] = 0;

                Common.PutStringToByteArray(_url, b, offset, SETTINGS_FTP_URL_LENGTH);
                offset += SETTINGS_FTP_URL_LENGTH;
                c += SETTINGS_FTP_URL_LENGTH;

                Common.PutStringToByteArray(_login, b, offset, SETTINGS_FTP_LOGIN_LENGTH);
                offset += SETTINGS_FTP_LOGIN_LENGTH;
                c += SETTINGS_FTP_LOGIN_LENGTH;

                Common.PutStringToByteArray(_password, b, offset, SETTINGS_FTP_PASS_LENGTH);
                offset += SETTINGS_FTP_PASS_LENGTH;
                c += SETTINGS_FTP_PASS_LENGTH;

                b[offset++] = (byte) _passive;
                c++;

                for (n = 0; n < _res.length; n++) {
                    b[offset++] = (byte) _res[n];
                    c++;
                }

                if (c != ModemDevice_Settings_FtpServer.Size) Tracer.get().traceException(TAG, "ToBuffer - unexpected length", null);
            } catch (Exception e){
                Tracer.get().traceException(TAG, "ToBuffer", e);
            }

            return c;
        }

        /**
         * Counts 24 + 12 + 12 + 1 + 3 = 52.
         */
        public int CopyFrom(ModemDevice_Settings_FtpServer from){
            int c = 0;
            int n;

            try {
                _url = from._url;
                c += SETTINGS_FTP_URL_LENGTH;

                _login = from._login;
                c += SETTINGS_FTP_LOGIN_LENGTH;

                _password = from._password;
                c += SETTINGS_FTP_PASS_LENGTH;

                _passive = from._passive;
                c++;

                for (n = 0; n < _res.length; n++) {
                    _res[n] = from._res[n];
                    c++;
                }

                if (c !=  ModemDevice_Settings_FtpServer.Size) Tracer.get().traceException(TAG, "CopyFrom - unexpected length", null);

            } catch (Exception e) {
                Tracer.get().traceException(TAG, "CopyFrom", e);
            }

            return c;

        }

    }

    /**
     * Структура параметров, определяющих права на выполнение определенных действий телематическим устройством
     */
    public class ModemDevice_Settings_Permissions{

        /**
         * 16 bytes: a 4-byte flags value and ResLen (12) reserved bytes.
         */
        public static final int Size = 0x0010;
        public static final int ResLen = 12;

        /**
         * These are consecutive numbers 0 to 4, not single-bit values; size_permissions is one
         * past the last.
         */
        public static final int ble_const_work_permissions      = 0x00000000;
        public static final int firmware_update_rs485_permissions = 0x00000001;
        public static final int firmware_update_ble_permissions    = 0x00000002;
        public static final int firmware_update_gsm_permissions   = 0x00000003;
        public static final int size_permissions                  = 0x00000004;

        /**
         * Held in a long but written and read as 4 bytes.
         */
        public long _flags = 0;  //4  permissions mask
        public int[] _res0 = new int[ResLen];

        /**
         * There is no constructor; the field initializers already give zero, and the outer
         * constructor calls this as well.
         */
        public void Clear(){
            int i;
            _flags = 0;
            for (i = 0; i < _res0.length; i++) _res0[i] = 0;
        }

        /**
         * Reads the 4-byte flags and then the 12 reserved bytes as signed values, giving c = 16.
         */
        public int FromBuffer(byte[] b, int offset){
            int c = 0;
            int n;

            try{
                _flags = Service.byteArrayToInt(b, offset, 4);
                offset += 4;
                c += 4;

                for (n = 0; n < _res0.length; n++){
                    _res0[n] = b[offset++];
                    c++;
                }

                if (c != ModemDevice_Settings_Permissions.Size) Tracer.get().traceException(TAG, "FromBuffer - unexpected length", null);

            } catch (Exception e){
                Tracer.get().traceException(TAG, "FromBuffer", e);
            }


            return c;
        }

        /**
         * Writes all 16 bytes, so no zero-fill is needed.
         */
        public int ToBuffer(byte[] b, int offset){
            int c = 0;
            int n;

            try {
                Service.intToByteArray(_flags, 4, b, offset);
                offset += 4;
                c += 4;

                for (n = 0; n < _res0.length; n++){
                    b[offset++] = (byte) _res0[n];
                    c++;
                }

                if (c != ModemDevice_Settings_Permissions.Size) Tracer.get().traceException(TAG, "ToBuffer - unexpected length", null);
            } catch (Exception e){
                Tracer.get().traceException(TAG, "ToBuffer", e);
            }


            return c;
        }

        /**
         * Counts 4 + 12 = 16.
         */
        public int CopyFrom(ModemDevice_Settings_Permissions from){
            int c = 0;
            int n;

            try {
                _flags = from._flags;
                c += 4;

                for (n = 0; n < _res0.length; n++) {
                    _res0[n] = from._res0[n];
                    c++;
                }

                if (c != ModemDevice_Settings_Permissions.Size) Tracer.get().traceException(TAG, "CopyFrom - unexpected length", null);

            } catch (Exception e) {
                Tracer.get().traceException(TAG, "CopyFrom", e);
            }

            return c;
        }

    }

    /**
     * Input and pressure-measurement settings carried as one 20-byte block; it has no constructor,
     * so its fields start at Java's default of zero until Clear runs.
     */
    public class ModemDevice_Settings_Inputs{

        /**
         * 0x14 is 20: 1 + 1 + 2 for the two timeouts and the measurement interval, four single
         * bytes, then 1 + 1 + 2, then two 4-byte floats.
         */
        public static final int Size = 0x0014;

        public static final int DP1_PSENS_MODE = 0x00000001;

        public int _dp1ConfTout;            //1
        public int _dp2ConfTout;            //1
        public int _toutPMeas;              //2

        public int _dpLevels;               //1
        public int _dp1Conf;                //1
        public int _dpConnectOn;            //1
        public int _dpConnectOff;           //1

        public int _pMeasInformer;          //1
        public int _pSensType;              //1
        public int _pSensConfTime;          //2

        /**
         * The two floats take 4 bytes each and pass through Service's float helpers in both
         * directions.
         */
        public float _pMeasLowLevel;        //4
        public float _pMeasHighLevel;       //4

        /**
         * Each constant is a distinct bit, so they combine by OR: PMEAS_LOW_ABONENT1 |
         * PMEAS_HIGH_ABONENT2 gives 0x09.
         */
        public static final int PMEAS_LOW_ABONENT1 = 0x01;
        public static final int PMEAS_HIGH_ABONENT1 = 0x02;
        public static final int PMEAS_LOW_ABONENT2 = 0x04;
        public static final int PMEAS_HIGH_ABONENT2 = 0x08;

        public void Clear(){

            _dp1ConfTout = 0;   //1
            _dp2ConfTout = 0;   //1
            _toutPMeas = 0;     //2

            _dpLevels = 0;      //1
            _dp1Conf = 0;       //1
            _dpConnectOn = 0;   //1
            _dpConnectOff = 0;  //1

            _pMeasInformer = 0; //1
            _pSensType = 0;     //1
            _pSensConfTime = 0; //2

            _pMeasLowLevel = 0; //4
            _pMeasHighLevel = 0;//4

        }

        /**
         * No Size check at this level; fields are read in the exact order that ToBuffer writes
         * them, and the outer total reports a short count.
         */
        public int FromBuffer(byte[] b, int offset){
            int c = 0;

            try{

                _dp1ConfTout = b[offset++];
                c++;//1
                _dp2ConfTout = b[offset++];
                c++;//1
                // The 2-byte value sits at bytes 2 and 3 of the block, after the two single
                // timeout bytes.
                _toutPMeas = Service.byteArrayToInt(b, offset, 2);
                offset += 2;
                c += 2;//2

                _dpLevels = b[offset++];
                c++;//1
                _dp1Conf = b[offset++];
                c++;//1
                _dpConnectOn = b[offset++];
                c++;//1
                _dpConnectOff = b[offset++];
                c++;//1

                _pMeasInformer = b[offset++];
                c++;//1
                _pSensType = b[offset++];
                c++;
                _pSensConfTime = Service.byteArrayToInt(b, offset, 2);
                offset += 2;
                c += 2;

                // The two floats occupy the last 8 bytes, from offset + 12 to offset + 19 relative
                // to the block start.
                _pMeasLowLevel = Service.byteArrayToFloat(b, offset);
                offset += 4;
                c += 4;
                _pMeasHighLevel = Service.byteArrayToFloat(b, offset);
                offset += 4;
                c += 4;

            } catch (Exception e){
                Tracer.get().traceException(TAG, "FromBuffer", e);
            }


            return c;
        }

        /**
         * Writes all 20 bytes, so no zero-fill is needed.
         */
        public int ToBuffer(byte[] b, int offset){
            int c = 0;

            try{

                b[offset++] = (byte) _dp1ConfTout;
                c++;//1
                b[offset++] = (byte) _dp2ConfTout;
                c++;//1

                Service.intToByteArray(_toutPMeas, 2, b, offset);
                offset += 2;
                c += 2;//2

                b[offset++] = (byte) _dpLevels;
                c++;//1
                b[offset++] = (byte) _dp1Conf;
                c++;//1
                b[offset++] = (byte) _dpConnectOn;
                c++;//1
                b[offset++] = (byte) _dpConnectOff;
                c++;//1

                b[offset++] = (byte) _pMeasInformer;
                c++;//1
                b[offset++] = (byte) _pSensType;
                c++;//1

                Service.intToByteArray(_pSensConfTime, 2, b, offset);
                offset += 2;
                c += 2;

                Service.floatToByteArray(_pMeasLowLevel, b, offset);
                offset += 4;
                c += 4;
                Service.floatToByteArray(_pMeasHighLevel, b, offset);
                offset += 4;
                c += 4;

            } catch (Exception e){
                Tracer.get().traceException(TAG, "ToBuffer", e);
            }


            return c;
        }

        /**
         * Counts 1 + 1 + 2 + 1 + 1 + 1 + 1 + 1 + 1 + 2 + 4 + 4 = 20.
         */
        public int CopyFrom(ModemDevice_Settings_Inputs from){
            int c = 0;
            try{

                _dp1ConfTout = from._dp1ConfTout;
                c++;//1
                _dp2ConfTout = from._dp2ConfTout;
                c++;//1
                _toutPMeas   = from._toutPMeas;
                c += 2;//2

                _dpLevels   = from._dpLevels;
                c++;//1
                _dp1Conf    = from._dp1Conf;
                c++;//1
                _dpConnectOn = from._dpConnectOn;
                c++;//1
                _dpConnectOff = from._dpConnectOff;
                c++;//1

                _pMeasInformer = from._pMeasInformer;
                c++;//1
                _pSensType  = from._pSensType;
                c++;//1
                _pSensConfTime = from._pSensConfTime;
                c += 2;

                _pMeasLowLevel  = from._pMeasLowLevel;
                c += 4;
                _pMeasHighLevel = from._pMeasHighLevel;
                c += 4;

            } catch (Exception e){
                Tracer.get().traceException(TAG, "CopyFrom", e);
            }

            return c;
        }

    }

    /**
     * A single 48-byte description string.
     */
    public class ModemDevice_Settings_Descr
    {
        public static final int Size = 0x0030;

        public static final int OBJECT_DESCR_LENGTH = 48;

        public String _descr;

        public ModemDevice_Settings_Descr(){
            Clear();
        }

        public void Clear()
        {
            _descr = "";
        }

        /**
         * No Size check here; the single string read gives c = 48 unless it throws, in which case
         * 0 is returned.
         */
        public int FromBuffer(byte[] b, int offset)
        {
            int c = 0;

            try {

                _descr = Common.GetStringFromByteArray(b, offset, OBJECT_DESCR_LENGTH);
                offset += OBJECT_DESCR_LENGTH;
                c += OBJECT_DESCR_LENGTH;

            } catch (Exception e) {
                Tracer.get().traceException(TAG, "FromBuffer", e);
            }

            return c;
        }

        /**
         * Zeroes all 48 bytes before writing the string.
         */
        public int ToBuffer(byte[] b, int offset){
            int c = 0;
            int n;

            try {
                for (n = 0; n < Size; n++) b[offset + n] = 0;

                Common.PutStringToByteArray(_descr, b, offset, OBJECT_DESCR_LENGTH);
                offset += OBJECT_DESCR_LENGTH;
                c += OBJECT_DESCR_LENGTH;

            } catch (Exception e){
                Tracer.get().traceException(TAG, "ToBuffer", e);
            }

            return c;
        }

        /**
         * Counts the full 48-byte width regardless of the string's length.
         */
        public int CopyFrom(ModemDevice_Settings_Descr from){
            int c = 0;

            try {

                _descr = from._descr;
                c += OBJECT_DESCR_LENGTH;

            } catch (Exception e) {
                Tracer.get().traceException(TAG, "CopyFrom", e);
            }

            return c;
        }

    }

}
