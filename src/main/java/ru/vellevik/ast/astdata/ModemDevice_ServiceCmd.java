package ru.vellevik.ast.astdata;

import ru.vellevik.ast.common.Service;

/**
 * Fixed 32-byte service command: 2 + 2 + 4 + 4 + 6 (Chrono) + 2 + 6 * 2. FromBuffer and ToBuffer
 * must keep the same field order.
 */
public class ModemDevice_ServiceCmd {

    protected static final String TAG = ModemDevice_ServiceCmd.class.getSimpleName();

    /**
     * Carries a tServiceCmdCode ordinal, so the enum order is the command code on the wire.
     */
    public int                _cmd;
    public int                _ushort;
    /**
     * Kept as long in memory, but it occupies 4 bytes in the record.
     */
    public long               _uint;
    public float              _float;
    public ModemDevice_Chrono Chrono      = new ModemDevice_Chrono();
    public int                _res0;
    /**
     * Six 2-byte reserve words, held as int.
     */
    public int[]              _res1       = new int[6];         // 6 * 2

    // total size = 32 байт

    public ModemDevice_ServiceCmd() {

        Clear();
    }

    public void Clear() {

        _cmd = 0;
        _ushort = 0;
        _uint = 0;
        _float = 0;
        Chrono.Clear();
        _res0 = 0;
        // The byte loop index limits _res1 to 127 entries.
        for(byte i = 0; i < _res1.length; ++i) {
            _res1[i] = 0;
        }

    }

    /**
     * There is no try/catch here: a buffer shorter than offsetBuf + 32 throws to the caller.
     * Returns the bytes consumed.
     */
    public int FromBuffer(byte[] buffer, int offsetBuf) {

        int pos = 0;

        _cmd = Service.byteArrayToInt(buffer, offsetBuf + pos, 2);         pos += 2;
        _ushort = Service.byteArrayToInt(buffer, offsetBuf + pos, 2);         pos += 2;
        _uint = Service.byteArrayToInt(buffer, offsetBuf + pos, 4);         pos += 4;
        _float = Service.byteArrayToFloat(buffer, offsetBuf + pos);pos += 4;

        pos += Chrono.FromBuffer(buffer, offsetBuf + pos);

        _res0 = Service.byteArrayToInt(buffer, offsetBuf + pos, 2);         pos += 2;
        for(byte i = 0; i < _res1.length; ++i) {
            _res1[i] = Service.byteArrayToInt(buffer, offsetBuf + pos, 2);         pos += 2;
        }
        return pos;
    }

    /**
     * Same layout and order as FromBuffer. Any exception propagates to the caller.
     */
    public int ToBuffer(byte[] buffer, int offsetBuf) {

        int pos = 0;

        Service.intToByteArray(_cmd, 2, buffer, offsetBuf + pos);         pos += 2;
        Service.intToByteArray(_ushort, 2, buffer, offsetBuf + pos);         pos += 2;
        Service.intToByteArray(_uint, 4, buffer, offsetBuf + pos);         pos += 4;
        Service.floatToByteArray(_float, buffer, offsetBuf + pos);pos += 4;

        pos += Chrono.ToBuffer(buffer, offsetBuf + pos);

        Service.intToByteArray(_res0, 2, buffer, offsetBuf + pos);         pos += 2;
        for(byte i = 0; i < _res1.length; ++i) {
            Service.intToByteArray(_res1[i], 2, buffer, offsetBuf + pos);         pos += 2;
        }
        return pos;
    }

    /**
     * Copies the reserve values element by element, so the two objects never share one _res1
     * array.
     */
    public void CopyFrom(ModemDevice_ServiceCmd from) {
        _cmd = from._cmd;
        _ushort = from._ushort;
        _uint = from._uint;
        _float = from._float;
        Chrono.CopyFrom(from.Chrono);
        _res0 = from._res0;
        for(byte i = 0; i < _res1.length; ++i) {
            _res1[i] = from._res1[i];
        }
    }

    /**
     * Each constant's position is its numeric code. Insert new codes only directly before
     * size_service_cmd, or existing codes shift.
     */
    public enum tServiceCmdCode {                 // parameter:

        reset_access_level_service_cmd,
        set_date_time_service_cmd,                // (int) время в секундах с начала эпохи
        connect_abonent1_service_cmd,             // (bool)
        connect_abonent2_service_cmd,             // (bool)
        send_sms_text1_service_cmd,               // (bool)
        send_sms_text2_service_cmd,               // (bool)
        sync_clock_service_cmd,                   // (10000 * float) rtc_mmc_timer_error - коэффициент коррекции в %. Значение параметра 0x8000 - отвечает за старт таймера random

        default_settings_service_cmd,
        default_user_password_service_cmd,
        default_manufacture_service_cmd,

        terminate_tcp_session_service_cmd,
        reconnect_tcp_timeout_service_cmd,        // (int) таймер задержки переподключения по TCP при разрыве соединения.
                                                  // Параметр содержит задержку в секундах. Можно задавать бесконечное количество раз

        set_battery_service_cmd,                  // (1..3) battery_period_service_cmd период записи в архив,
                                                  // В параметре передается константа f_periodic_timer_100
        set_rs485_modbus_slave_service_cmd,         // (1|2|3) параметр modem_rs485_mode_tx.
                                                  // В зависимости от комманды соответствует одному из режимов:
                                                  // modem_poll_rs485_mode_tx,
                                                  // modem_modbus_master_rs485_mode_tx,
                                                  // modem_modbus_slave_rs485_mode_tx

        acknowledge_hardware_errors_service_cmd,    // подтверждение программных ошибок от аппаратной подсистемы

        ble_rs485_transit_enable_service_cmd,       // разрешить уже открытую конфигурация ModbusMaster
        ble_rs485_transit_disable_service_cmd,      // запретить прозрачность ModbusMaster, закрыть единожды открытую конфигурация ModbusMaster

        erase_async_arch_service_cmd,               // стереть архив на внешной flash памяти
        force_firmware_update_service_cmd,          // принудительное обновление прошивки

        goto_rtu_protocol_service_cmd,              // переключение протокола в понижающем режиме на ModbusRTU
        goto_ascii_protocol_service_cmd,            // переключение протокола в понижающем режиме на ModbusASCII
        goto_tcp_protocol_service_cmd,              // переключение протокола в понижающем режиме на ModbusTCP
        goto_rs_protocol_service_cmd,               // переключение протокола в понижающем режиме на SI протокол при работе по RS
        goto_transparent_protocol_service_cmd,      // переключение протокола в понижающем режиме на прозрачный режим

        goto_default_protocol_service_cmd,          // переключение протокола в понижающем режиме по умолчанию,
                                                    // т. е. на SI протокол при работе по RS, или на ModbusTCP при работе по GSM

        switch_active_sim_service_cmd,             // переключение активной SIM карты. Параметр не передается.

        switch_active_battery_service_cmd,         // переключение активной батареи. Параметр не передается.

        start_write_settings_service_cmd,           // запуск записи настроечных данных во временную область
        stop_write_settings_service_cmd,            // остановка записи настроечных данных во временную область

        update_pressure_service_cmd,            // обновить данные атмосферного давления по GSM даннным (если ACIKIT подключен)

        set_active_server_service_cmd,            // разрешить соединение с указанным номером сервера

        /**
         * Count marker that closes the list. fromOrdinal still maps the last index to it.
         */
        size_service_cmd;

        /**
         * Cached once because values() builds a new array on every call.
         */
        private static tServiceCmdCode[] allValues = values();

        /**
         * Returns null for negative or too-large codes, so callers must check before use.
         */
        public static tServiceCmdCode fromOrdinal(int n) {
            if (n >= 0 && n < allValues.length) {
                return allValues[n];
            }
            return null;
        }
    };

    public enum tProtocol {
        modbus_RTU_protocol,
        modbus_ASCII_protocol,
        modbus_TCP_protocol,
        modbus_PF_protocol,
        transparent_protocol,
        size_protocol
    };

    public static final int Size = 32;
    public static final int Addr = 0x200;
}
