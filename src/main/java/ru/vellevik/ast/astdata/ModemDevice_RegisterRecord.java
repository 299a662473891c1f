/*
 * Decodes one 64-byte event record from a modem device's register log and turns it into display
 * text. FromBuffer fills the fields in a fixed order: time stamp, event code, archive counter,
 * status bits, voltage, battery capacity, momentary consumption, then a 40-byte payload. CopyFrom
 * duplicates a record that has already been decoded. Description_ToString picks a formatter by
 * event code, and each formatter reads the payload in its own byte layout. Extra_ToString formats
 * the status fields that every record carries. Both entry points can report a text color through
 * an IntWraper, and both return the exception message instead of text when formatting fails.
 */
package ru.vellevik.ast.astdata;

import android.content.Context;
import android.content.res.Resources;

import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.Locale;

import ru.vellevik.ast.R;
import ru.vellevik.ast.common.Common;
import ru.vellevik.ast.common.IntWraper;
import ru.vellevik.ast.common.Service;
import ru.vellevik.ast.helper.Tracer;

public class ModemDevice_RegisterRecord {
    protected static final String TAG = ModemDevice_RegisterRecord.class.getSimpleName();

    /**
     * Operation result codes stored in payload byte 1 of clock-sync, TCP and SMS records;
     * GetStringResult maps them to text and labels any other value as unexpected.
     */
    public static final int pending_opResult = 0;
    public static final int success_opResult = 1;
    public static final int failure_opResult = 2;

    /**
     * Discrete input indexes as stored in payload byte 1 of a dpChange record; the text shows them
     * one-based, so dp1 (0) prints as 1.
     */
    public static final int dp1_dpNumber = 0;
    public static final int dp2_dpNumber = 1;

    public static final int onOff_transition = 0;
    public static final int offOn_transition = 1;
    public static final int onOn_transition = 2;

    /**
     * Payload length in bytes; every payload offset read by the formatters below must stay inside
     * 0..39.
     */
    public static final int DATA_LENGTH = 40;
    /**
     * Byte length of the text fields in the payload (URL or phone number); the SMS phone field at
     * offset 16 ends exactly at DATA_LENGTH (16 + 24 = 40).
     */
    public static final int URL_LENGTH = 24;
    /**
     * Expected total record length; FromBuffer reads 58 bytes of its own after the time stamp, so
     * a record totals 64 only when the time stamp part reads 6 bytes.
     */
    public static final int Size = 64;
    public static final int Addr = 2210;

    /**
     * Event kinds, where each constant's ordinal is the raw _event code; code 0 is restart, code
     * 21 is psensorThreshold. New kinds must be added before size_regtype, because the formatters
     * use its ordinal as the count of valid codes.
     */
    public enum tRegisterRecType {
        restart_regtype,            // перезапуск
        dpChange_regtype,           // дискретный вход
        openClose_regtype,          // вскрытие корпуса
        magnetKey_regtype,          // магнитный ключ
        voltage_regtype,            // напряжение питания
        resource_regtype,           // ресурс батареи
        defaultSettings_regtype,    // установка настроек по умолчанию
        setSettings_regtype,        // установка настроек
        defaultManufData_regtype,   // установка данных произвоителя по умолчанию
        setManufData_regtype,       // установка данных произвоителя
        defaultUserPass_regtype,    // установка пароля пользователя по умолчанию
        setUserPass_regtype,        // установка пароля пользователя
        gsm_regtype,                // GSM модуль
        clockSync_regtype,          // синхронизация времени
        tcp_regtype,                // доступ по TCP
        sms_regtype,                // отправка SMS
        hardware_error_regtype,     // наличие аппоратной неисправности
        firststart_regtype,         // первый запуск
        firmwareupdate_regtype,     // обновление ПО
        consumption_test_regtype,   // тест потребления
        gsmmodule_restarted_regtype,// перезапуск GSM-модема
        psensorThreshold_regtype,   // порог устойчивого показания ДД
        size_regtype,
        ;

        /**
         * Cached once, because values() builds a new array on each call.
         */
        private static tRegisterRecType[] allValues = values();

        /**
         * Returns null for any index outside 0..size_regtype, so callers must check the range or
         * handle null; for example 22 returns size_regtype itself and 23 returns null.
         */
        public static tRegisterRecType fromOrdinal(int n) {
            if ((n >= 0) && (n < allValues.length))
                return allValues[n];
            else
                return null;
        }
    }

    /**
     * Message kinds for SMS records, read from payload byte 4; size_smstext is the count of known
     * kinds and separates the unexpected cases in the SMS formatter.
     */
    public static final int opened_smstext = 0;         // пришло сообщение о вскрытии корпуса
    public static final int dp_smstext = 1;             // пришло сообщение по дискретному входу
    public static final int voltage_smstext = 2;        // пришло сообщение о изменении напряжения ПОС
    public static final int resource_smstext = 3;       // пришло сообщение о разряде батареи
    public static final int test1_smstext = 4;          // пришло сообщение-заготовка
    public static final int test2_smstext = 5;          // пришло сообщение-заготовка
    public static final int pressure_low_smstext = 6;   // пришло сообщение о достижении устойчивого минимума давления в магистрали
    public static final int pressure_high_smstext = 7;  // пришло сообщение о достижении устойчивого максимума давления в магистрали
    public static final int size_smstext = 8;

    /**
     * Archive counter read as a 4-byte value into a long.
     */
    public long _archCounter;
    public ModemDevice_Chrono _chrono;
    /**
     * Raw event code; it matches the tRegisterRecType ordinals and is not checked when decoded.
     */
    public int _event;
    /**
     * Packed status: bits 0-3 active battery, bits 4-5 active SIM, bits 6-9 link quality, unpacked
     * in GetStringDescription_Extra_ToString.
     */
    public int _bits;
    /**
     * Supply voltage in thousandths of the volt unit; 3600 is shown as 3.600.
     */
    public int _voltage;
    /**
     * Remaining battery capacity in millionths of an amp-hour; 1500000 is shown as 1.5000000.
     */
    public long _batCapLeft;
    public float _consumptionMom;
    /**
     * Event-specific payload whose layout depends on _event; the array is allocated once and its
     * content is overwritten in place, never replaced.
     */
    public byte[] _data;

    public static String[] StrEventType = new String[]{
            "Рестарт",                                      // restart_regtype
            "Дискр.вход",                                   // dpChange_regtype
            "Вскрытие корпуса",                             // openClose_regtype
            "Магнитный ключ",                               // magnetKey_regtype
            "Напряжение питания",                           // voltage_regtype
            "Ресурс батареи",                               // resource_regtype
            "Установка настроек по умолчанию",              // defaultSettings_regtype
            "Установка настроек",                           // setSettings_regtype
            "Установка данных производителя по умолчанию",  // defaultManufData_regtype
            "Установка данных производителя",               // setManufData_regtype
            "Установка пароля пользователя по умолчанию",   // defaultUserPass_regtype
            "Установка пароля пользователя",                // setUserPass_regtype
            "GSM модуль",                                   // gsm_regtype
            "Синхронизация времени",                        // clockSync_regtype
            "TCP",                                          // tcp_regtype
            "SMS",                                          // sms_regtype
            "Аппаратная неисправность",                     // hardware_error_regtype
            "Первый запуск",                                // firststart_regtype
            "Обновление ПО",                                // firmwareupdate_regtype
    };

    /**
     * Indexed by the pending/success/failure result codes 0..2.
     */
    public static String[] StrOpResult = new String[]{"pending", "success", "failure"};
    public static String[] Strtransition = new String[]{"start", "stop", "restart"};

    /**
     * _chrono and _data must exist before Clear runs, because Clear resets both.
     */
    public ModemDevice_RegisterRecord() {
        _chrono = new ModemDevice_Chrono();
        _data = new byte[DATA_LENGTH];
        Clear();
    }

    /**
     * Resets only the time stamp, event code, counter and payload bytes; _bits, _voltage,
     * _batCapLeft and _consumptionMom keep their current values until the next FromBuffer or
     * CopyFrom.
     */
    public void Clear() {
        _chrono.Clear();
        _event = 0;
        _archCounter = 0;
        Arrays.fill(_data, (byte)0);
    }

    /**
     * Reads the record starting at offset and returns how many bytes it consumed. Each step adds
     * its width to size, so the next field is read at offset + size. Fields are assigned as they
     * are read, so a failure part way leaves the earlier fields updated and the rest unchanged.
     * The returned size then counts only the bytes read before the exception. A wrong total is
     * traced but still returned, so a caller walking a buffer of records advances by the count
     * actually read.
     */
    public int FromBuffer(byte[] buffer, int offset) {
        int size = 0;
        try{
            // The time stamp comes first, and its own reader reports its width.
            size += _chrono.FromBuffer(buffer, offset + size);

            _event = Service.byteArrayToInt(buffer, offset + size, 2);
            size += 2;

            _archCounter = Service.byteArrayToInt(buffer, offset + size, 4);
            size += 4;

            _bits = Service.byteArrayToInt(buffer, offset + size, 2);
            size += 2;

            _voltage = Service.byteArrayToInt(buffer, offset + size, 2);
            size += 2;

            // The 4-byte value passes through an int before being widened to the long field.
            _batCapLeft = Service.byteArrayToInt(buffer, offset + size, 4);
            size += 4;

            _consumptionMom = Service.byteArrayToFloat(buffer, offset + size);
            size += 4;

            // Throws, and so reaches the catch below, if fewer than 40 bytes remain after the
            // fixed fields.
            System.arraycopy(buffer, offset + size, _data, 0, DATA_LENGTH);
            size += DATA_LENGTH;

            if (size != Size) {
                Tracer.get().traceException(TAG,"Unexpected size",null);
            }
        } catch (Exception e){
            Tracer.get().traceException(TAG,e.getMessage(),e);
        }
        return size;
    }

    /**
     * Deep-copies into this record's own time stamp and payload array instead of sharing rr's, so
     * later changes to rr do not reach this record. Both payloads are DATA_LENGTH bytes when built
     * by the constructor.
     */
    public void CopyFrom(ModemDevice_RegisterRecord rr){
        _chrono.CopyFrom(rr._chrono);
        _event = rr._event;
        _archCounter = rr._archCounter;
        _bits = rr._bits;
        _voltage = rr._voltage;
        _batCapLeft = rr._batCapLeft;
        _consumptionMom = rr._consumptionMom;
        System.arraycopy(rr._data, 0, _data, 0, _data.length);
    }

    /**
     * Maps an operation result code to localized text; an unknown code such as 5 gives
     * "<unexpected text> [5]". If a resource lookup throws, the error is traced and an empty
     * string is returned.
     */
    public static String GetStringResult(Resources resources, int result)
    {
        String str = "";
        try {
            switch (result) {
                case success_opResult:  str = resources.getString(R.string.register_result_success);    break;
                case failure_opResult:  str = resources.getString(R.string.register_result_failure);    break;
                case pending_opResult:  str = resources.getString(R.string.register_result_pending);    break;
                default:                str = String.format(Locale.getDefault(), "%s [%d]",
                        resources.getString(R.string.register_result_unexpected), result);
                                        break;
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG,e.getMessage(),e);
        }
        return str;
    }

    /**
     * Builds the event description shown for rr. color, when given, is first set to dark gray;
     * restart records and hardware-error records with a non-zero error mask turn it red. Codes at
     * or above size_regtype give "<unexpected text> [code]", for example 40 gives "... [40]". On
     * any exception the returned text is the exception message.
     */
    public static String Description_ToString(Context context, ModemDevice_RegisterRecord rr, IntWraper color){
        String str = "";
        try {
            Resources resources = context.getResources();
            if (color != null) {
                color.setValue(ContextCompat.getColor(context, R.color.colorDarkDarkGray));
            }
            // Only codes below size_regtype (22) reach the switch; the check is on the upper bound
            // alone.
            if (rr._event < tRegisterRecType.size_regtype.ordinal()){
                tRegisterRecType regtype = tRegisterRecType.fromOrdinal(rr._event);
                switch (regtype) {
                    case restart_regtype:               str = GetStringDescription_Restart_ToString(resources, rr);         // перезапуск
                                                        if (color != null) {
                                                            color.setValue(ContextCompat.getColor(context, R.color.colorRed));
                                                        }
                                                        break;
                    case dpChange_regtype:              str = GetStringDescription_DpChange_ToString(resources, rr);        // дискретный вход
                                                        break;
                    case openClose_regtype:             str = GetStringDescription_OpenClose_ToString(resources, rr);       // вскрытие корпуса
                                                        break;
                    case magnetKey_regtype:             str = GetStringDescription_Magnet_ToString(resources, rr);          // магнитный ключ
                                                        break;
                    case voltage_regtype:               str = GetStringDescription_Voltage_ToString(resources, rr);         // напряжение питания
                                                        break;
                    case resource_regtype:              str = GetStringDescription_Resource_ToString(resources, rr);        // ресурс батареи
                                                        // The six settings and password event kinds have no
                                                        // case here and fall to default, which gives their
                                                        // text through GetStringDescription_Common_ToString.
                                                        break;
                                                        // установка настроек по умолчанию
                                                        // установка настроек
                                                        // установка данных производителя по умолчанию
                                                        // установка данных производителя
                                                        // установка пароля пользователя по умолчанию
                                                        // установка пароля пользователя
                    case gsm_regtype:                   str = GetStringDescription_Gsm_ToString(resources, rr);             // GSM модуль
                                                        break;
                    case clockSync_regtype:             str = GetStringDescription_ClockSync_ToString(resources, rr);       // синхронизация времени
                                                        break;
                    case tcp_regtype:                   str = GetStringDescription_Tcp_ToString(resources, rr);             // доступ по TCP
                                                        break;
                    case sms_regtype:                   str = GetStringDescription_Sms_ToString(resources, rr);             // отправка SMS
                                                        break;
                    case hardware_error_regtype:        str = GetStringDescription_HwrError_ToString(resources, rr);         // аппаратная неисправность
                                                        if (color != null) {
                                                            // Red is chosen only when the first four payload
                                                            // bytes are non-zero, matching the "clean" branch of
                                                            // the hardware-error formatter.
                                                            long hwrErrors = Service.byteArrayToInt(rr._data, 0, 4);
                                                            hwrErrors &= ~0;
                                                            if (hwrErrors != 0) {
                                                                color.setValue(ContextCompat.getColor(context, R.color.colorRed));
                                                            }
                                                        }
                                                        break;
                    case firststart_regtype:            str = GetStringDescription_FirstStart_ToString(resources, rr);      // первый запуск
                                                        break;
                    case firmwareupdate_regtype:        str = GetStringDescription_FirmwareUpdate_ToString(resources, rr);  // обновление ПО
                                                        break;
                    case consumption_test_regtype:      str = GetStringDescription_ConsumTest_ToString(resources, rr);      // тест потребления
                                                        break;
                    case gsmmodule_restarted_regtype:   str = GetStringDescription_GSMRestart_ToString(resources, rr);      // перекзапуск GSM-модема
                                                        break;
                    case psensorThreshold_regtype:      str = GetStringDescription_PSensor_ToString(resources, rr);         // порог устойчивого показания ДД
                                                        break;
                    // Reached by the settings and password kinds, and by size_regtype itself is
                    // excluded by the range check above.
                    default:                            str = GetStringDescription_Common_ToString(resources, rr);
                                                        break;
                }
            } else {
                str = String.format(Locale.getDefault(),"%s [%d]", resources.getString(R.string.register_events_unexpected), rr._event);
            }
        } catch (Exception e){
            Tracer.get().traceException(TAG,e.getMessage(),e);
            str = e.getMessage();
        }
        return str;
    }

    /**
     * Formats the status fields every record carries, with color set to dark gray; on an exception
     * it returns the exception message.
     */
    public static String Extra_ToString(Context context, ModemDevice_RegisterRecord rr, IntWraper color){
        String str = "";
        try {
            Resources resources = context.getResources();
            if (color != null) {
                color.setValue(ContextCompat.getColor(context, R.color.colorDarkDarkGray));
            }
            str = GetStringDescription_Extra_ToString(resources, rr);
        } catch (Exception e){
            Tracer.get().traceException(TAG,e.getMessage(),e);
            str = e.getMessage();
        }
        return str;
    }

    // перезапуск
    public static String GetStringDescription_Restart_ToString(Resources resources, ModemDevice_RegisterRecord rr){
        // The first four payload bytes are shown as an 8-digit hex mask; the & with 0xFFFFFFFFL
        // drops any sign-extended high bits, so a mask of 0x80000001 prints as 0x80000001 instead
        // of a negative 64-bit value.
        long hwrmask = Service.byteArrayToInt(rr._data, 0, 4);
        hwrmask &= 0xFFFFFFFFL;
        return String.format(Locale.getDefault()
                ,"%s [0x%08X]"
                , resources.getString(R.string.register_events_restart)
                , hwrmask);
    }
    // дискретный вход
    public static String GetStringDescription_DpChange_ToString(Resources resources, ModemDevice_RegisterRecord rr){
        String result = "";
        // Payload byte 1 selects the input. 0 and 1 print as inputs 1 and 2. Any other value is
        // shown plus one, so 5 prints as "[6]". Java bytes are signed, so a stored 0xFF prints as
        // "[0]".
        if (rr._data[1] == 0) {
            result += String.format(Locale.getDefault(), "%s %d "
                    , resources.getString(R.string.register_events_discrete_input), 1);
        } else if (rr._data[1] == 1) {
            result += String.format(Locale.getDefault(), "%s %d "
                    , resources.getString(R.string.register_events_discrete_input), 2);
        } else {
            result += String.format(Locale.getDefault(), "%s [%d] "
                    , resources.getString(R.string.register_events_unexpected_discrete_input)
                    , rr._data[1] + 1);
        }
        // Payload byte 0 is the transition: 0 off and 1 on, with other values shown plus one as in
        // the input branch.
        if (rr._data[0] == 0) {
            result += String.format(Locale.getDefault(), "%s"
                    , resources.getString(R.string.register_events_discrete_input_off));
        } else if (rr._data[0] == 1) {
            result += String.format(Locale.getDefault(), "%s"
                    , resources.getString(R.string.register_events_discrete_input_on));
        } else {
            result += String.format(Locale.getDefault(), "%s [%d]"
                    , resources.getString(R.string.register_events_discrete_input_unexpected_transition)
                    , rr._data[0] + 1);
        }
        return result;
    }
    // вскрытие корпуса
    public static String GetStringDescription_OpenClose_ToString(Resources resources, ModemDevice_RegisterRecord rr){
        String result = "";
        // Payload byte 0: 0 means closed and 1 means opened; other values print plus one after the
        // unexpected text.
        if (rr._data[0] == 0) {
            result += String.format(Locale.getDefault(), "%s"
                    , resources.getString(R.string.register_events_openclose_close));
        } else if (rr._data[0] == 1) {
            result += String.format(Locale.getDefault(), "%s"
                    , resources.getString(R.string.register_events_openclose_open));
        } else {
            result += String.format(Locale.getDefault(), "%s [%d]"
                    , resources.getString(R.string.register_events_openclose_unexpected)
                    , rr._data[0] + 1);
        }
        return result;
    }
    // магнитный ключ
    public static String GetStringDescription_Magnet_ToString(Resources resources, ModemDevice_RegisterRecord rr){
        String result = "";
        // Payload byte 0: 0 means deactivated and 1 means activated; other values print plus one
        // after the unexpected text.
        if (rr._data[0] == 0) {
            result += String.format(Locale.getDefault(), "%s"
                    , resources.getString(R.string.register_events_magnetkey_deactivated));
        } else if (rr._data[0] == 1)  {
            result += String.format(Locale.getDefault(), "%s"
                    , resources.getString(R.string.register_events_magnetkey_activated));
        } else {
            result += String.format(Locale.getDefault(), "%s [%d]"
                    , resources.getString(R.string.register_events_magnetkey_unexpected)
                    , rr._data[0] + 1);
        }
        return result;
    }
    // напряжение питания
    public static String GetStringDescription_Voltage_ToString(Resources resources, ModemDevice_RegisterRecord rr){
        // Payload byte 0 gives the direction, 0 raise and 1 drop. Floats at payload offsets 4 and
        // 8 hold the current and threshold voltage. For an unknown direction the float values are
        // left out.
        boolean bExtraInfo = true;
        String result = "";
        if (rr._data[0] == 0) {
            result += String.format(Locale.getDefault(), "%s"
                    , resources.getString(R.string.register_events_voltage_raise));
        } else if (rr._data[0] == 1) {
            result += String.format(Locale.getDefault(), "%s"
                    , resources.getString(R.string.register_events_voltage_drop));
        } else {
            result += String.format(Locale.getDefault(), "%s [%d]"
                    , resources.getString(R.string.register_events_voltage_unexpected)
                    , rr._data[0] + 1);
            bExtraInfo = false;
        }
        if (bExtraInfo) {
            float curVoltage = Service.byteArrayToFloat(rr._data, 4);
            float thresholdVoltage = Service.byteArrayToFloat(rr._data, 8);
            // Three decimals in the default locale, for example " 3.600V (3.300V)"; the decimal
            // separator follows the device locale.
            result += String.format(Locale.getDefault(), " %.3fV (%.3fV)", curVoltage, thresholdVoltage);
        }
        return result;
    }
    // ресурс батареи
    public static String GetStringDescription_Resource_ToString(Resources resources, ModemDevice_RegisterRecord rr) {
        boolean bExtraInfo = true;
        String result = "";
        if (rr._data[0] == 0) {
            result += String.format(Locale.getDefault(), "%s"
                    , resources.getString(R.string.register_events_resource_raise));
        } else if (rr._data[0] == 1) {
            result += String.format(Locale.getDefault(), "%s"
                    , resources.getString(R.string.register_events_resource_drop));
        } else {
            result += String.format(Locale.getDefault(), "%s [%d]"
                    , resources.getString(R.string.register_events_resource_enexpected)
                    , rr._data[0] + 1);
            bExtraInfo = false;
        }
        if (bExtraInfo) {
            float curResource = Service.byteArrayToFloat(rr._data, 4);
            float thresholdResource = Service.byteArrayToFloat(rr._data, 8);
            // The percent sign is passed as an argument, because a bare % inside the pattern would
            // be read as a format specifier; 42.5 and 20 give " 42.5% (20.0%)".
            result += String.format(Locale.getDefault(),
                    " %.1f%s (%.1f%s)", curResource, "%", thresholdResource, "%");
        }
        return result;
    }
    // GSM модуль
    public static String GetStringDescription_Gsm_ToString(Resources resources, ModemDevice_RegisterRecord rr){
        String result = "";
        // Payload byte 0: 0 means deactivated and 1 means activated; other values print plus one
        // after the unexpected text.
        if (rr._data[0] == 0) {
            result += String.format(Locale.getDefault(), "%s"
                    , resources.getString(R.string.register_events_gsm_deactivated));
        } else if (rr._data[0] == 1) {
            result += String.format(Locale.getDefault(), "%s"
                    , resources.getString(R.string.register_events_gsm_activated));
        } else {
            result += String.format(Locale.getDefault(), "%s [%d]"
                    , resources.getString(R.string.register_events_gsm_unexpected)
                    , rr._data[0] + 1);
        }
        return result;
    }
    // синхронизация времени
    public static String GetStringDescription_ClockSync_ToString(Resources resources, ModemDevice_RegisterRecord rr){
        // Payload layout: byte 0 operation flag, byte 1 result code, byte 2 SIM index, byte 3
        // attempt index, bytes 4..27 URL text. SIM and attempt are shown one-based, so bytes 0 and
        // 2 print as SIM1 and attempt 3.
        boolean bExtraInfo = true;
        String result = "";
        int operationflag = rr._data[0];
        int operationresult = rr._data[1];
        int simNumber = rr._data[2] + 1;
        int attemptNumber = rr._data[3] + 1;
        String urlStr = Common.GetStringFromByteArray(rr._data, 4, URL_LENGTH);
        String resultStr = "";
        // Flag 0 is a finished operation whose result text comes from GetStringResult. Flags 1 and
        // 2 mark a start or a restart, and the result byte is ignored. Any other flag prints only
        // the unexpected text with the flag plus one.
        switch (operationflag) {
            case 0:     resultStr = GetStringResult(resources, operationresult);
                        break;
            case 1:     resultStr = String.format(Locale.getDefault(), "%s", resources.getString(R.string.register_result_start));
                        break;
            case 2:     resultStr = String.format(Locale.getDefault(), "%s", resources.getString(R.string.register_result_restart));
                        break;
            default:    result += String.format(Locale.getDefault(), "%s [%d] "
                                    , resources.getString(R.string.register_events_clock_sync_unexpected)
                                    , rr._data[0] + 1);
                        bExtraInfo = false;
                        break;
        }
        if (bExtraInfo) {
            // The SIM label and its number are joined with no space (for example "SIM1"), while
            // the attempt number is separated by a space.
            result += String.format(Locale.getDefault(), "%s %s%d, %s %d URL '%s' %s"
                    , resources.getString(R.string.register_events_clock_sync_header)
                    , resources.getString(R.string.register_events_sim)
                    , simNumber
                    , resources.getString(R.string.register_events_attempt)
                    , attemptNumber
                    , urlStr
                    , resultStr);
        }
        return result;
    }
    // доступ по TCP
    public static String GetStringDescription_Tcp_ToString(Resources resources, ModemDevice_RegisterRecord rr){
        // Payload layout: byte 0 operation flag, byte 1 result code, bytes 2..5 SIM, subscriber,
        // server and attempt indexes (all shown one-based), and bytes 8..31 URL text. Bytes 6 and
        // 7 are not read here.
        boolean bExtraInfo = true;
        String result = "";
        int operationflag = rr._data[0];
        int operationresult = rr._data[1];
        int simNumber = rr._data[2] + 1;
        int abonentNumber = rr._data[3] + 1;
        int serverNumber = rr._data[4] + 1;
        int attemptNumber = rr._data[5] + 1;
        String urlStr = Common.GetStringFromByteArray(rr._data, 8, URL_LENGTH);
        String resultStr = "";
        // Flag handling is the same as for clock sync: 0 finished with a result, 1 start, 2
        // restart, anything else unexpected with no details.
        switch (operationflag) {
            case 0:     resultStr = GetStringResult(resources, operationresult);
                        break;
            case 1:     resultStr = String.format(Locale.getDefault(), "%s", resources.getString(R.string.register_result_start));
                        break;
            case 2:     resultStr = String.format(Locale.getDefault(), "%s", resources.getString(R.string.register_result_restart));
                        break;
            default:    result += String.format(Locale.getDefault(), "%s [%d] "
                                    , resources.getString(R.string.register_events_tcp_connection_unexpected)
                                    , rr._data[0] + 1);
                        bExtraInfo = false;
                        break;
        }
        if (bExtraInfo) {
            result += String.format(Locale.getDefault(), "%s %s%d %s %d %s %d %s %d URL '%s' %s"
                    , resources.getString(R.string.register_events_tcp_connection_header)
                    , resources.getString(R.string.register_events_sim)
                    , simNumber
                    , resources.getString(R.string.register_events_abonent)
                    , abonentNumber
                    , resources.getString(R.string.register_events_server)
                    , serverNumber
                    , resources.getString(R.string.register_events_attempt)
                    , attemptNumber
                    , urlStr
                    , resultStr);
        }
        return result;
    }
    // отправка SMS
    public static String GetStringDescription_Sms_ToString(Resources resources, ModemDevice_RegisterRecord rr){
        // Payload layout: bytes 0..6 are the flag, result, SIM, attempt, message kind, input index
        // and on/off flag. Floats at offsets 8 and 12 hold a measured value and its threshold.
        // Bytes 16..39 hold the phone number. The SIM, attempt and input numbers are shown
        // one-based; the message kind is used as stored.
        boolean bExtraInfo = true;
        String result = "";
        int operationflag = rr._data[0];
        int operationresult = rr._data[1];
        int simNumber = rr._data[2] + 1;
        int attemptNumber = rr._data[3] + 1;
        int messagenumber = rr._data[4];
        int dpnumber = rr._data[5] + 1;
        int flag = rr._data[6];
        // The float at offset 8 is the measured value for every message kind, so it is also
        // printed as a percentage for resource messages and as pressure for pressure messages.
        float voltage = Service.byteArrayToFloat(rr._data, 8);
        float threshold = Service.byteArrayToFloat(rr._data, 12);
        String tel = Common.GetStringFromByteArray(rr._data, 16, URL_LENGTH);

        String resultStr = "";
        switch (operationflag) {
            case 0:     resultStr = GetStringResult(resources, operationresult);
                        break;
            case 1:     resultStr = String.format(Locale.getDefault(), "%s", resources.getString(R.string.register_result_start));
                        break;
            case 2:     resultStr = String.format(Locale.getDefault(), "%s", resources.getString(R.string.register_result_restart));
                        break;
            default:    result += String.format(Locale.getDefault(), "%s [%d] "
                                    , resources.getString(R.string.register_events_send_sms_unexpected)
                                    , rr._data[0] + 1);
                        bExtraInfo = false;
                        break;
        }
        if (bExtraInfo) {
            String messageStr = "";
            // The on/off flag byte picks the wording: 1 means opened, on or drop, and any other
            // value means closed, off or raise.
            switch (messagenumber) {
                case opened_smstext:    messageStr = (flag == 1 ? resources.getString(R.string.register_events_openclose_open) : resources.getString(R.string.register_events_openclose_close));    break;
                case dp_smstext:        messageStr = String.format(Locale.getDefault(),"%s %d %s"
                                                    , resources.getString(R.string.register_events_discrete_input), dpnumber
                                                    , (flag == 1 ? resources.getString(R.string.register_events_discrete_input_on) : resources.getString(R.string.register_events_discrete_input_off)));
                                                    break;
                case voltage_smstext:   messageStr = String.format(Locale.getDefault(),"%s %.2fV (%.2fV)"
                                                    , (flag == 1 ? resources.getString(R.string.register_events_voltage_drop) : resources.getString(R.string.register_events_voltage_raise))
                                                    , voltage, threshold);
                                                    break;
                case resource_smstext:  messageStr = String.format(Locale.getDefault(),"%s %.2f%s (%.2f%s)"
                                                    , (flag == 1 ? resources.getString(R.string.register_events_resource_drop) : resources.getString(R.string.register_events_resource_raise))
                                                    , voltage, "%", threshold, "%");
                                                    break;
                case test1_smstext:     messageStr = "Test message 1!";
                                                    break;
                case test2_smstext:     messageStr = "Test message 2!";
                                                    break;
                // The threshold is printed first, for example threshold 1.5 and value 1.2 give
                // "P<1.50 (P=1.20)".
                case pressure_low_smstext: messageStr = String.format(Locale.getDefault(),"P<%.2f (P=%.2f)", threshold, voltage);
                                                    break;
                case pressure_high_smstext: messageStr = String.format(Locale.getDefault(),"P>%.2f (P=%.2f)", threshold, voltage);
                                                    break;
                // negative numbers get no trailing space, numbers past the known range do
                default:                messageStr = String.format(Locale.getDefault()
                                                    , messagenumber < size_smstext ? "%s [%d]" : "%s [%d] "
                                                    , resources.getString(R.string.register_events_send_sms_unexpected_message)
                                                    , messagenumber + 1);
                                                    break;
            }
            // The message text and the phone number are each wrapped in single quotes, and the
            // result or start/restart text comes last.
            result += String.format(Locale.getDefault(), "%s %s%d, %s %d '%s' '%s' %s"
                    , resources.getString(R.string.register_events_send_sms_header)
                    , resources.getString(R.string.register_events_sim)
                    , simNumber
                    , resources.getString(R.string.register_events_attempt)
                    , attemptNumber
                    , messageStr
                    , tel
                    , resultStr);
        }
        return result;
    }
    // наличие апп неисправности
    public static String GetStringDescription_HwrError_ToString(Resources resources, ModemDevice_RegisterRecord rr){
        // The first four payload bytes form the error mask. Zero prints the "clean" text; any
        // other value is expanded by ModemDevice_Status.GetStrHardwareErrors after the header.
        String result = "";
        long hwrErrors = Service.byteArrayToInt(rr._data, 0, 4);
        hwrErrors &= ~0;
        result += String.format(Locale.getDefault(),"%s: "
                , resources.getString(R.string.register_events_hardware_errors_header));
        if (hwrErrors != 0) {
            result += ModemDevice_Status.GetStrHardwareErrors(hwrErrors);
        } else {
            result += String.format(Locale.getDefault(),"%s"
                    , resources.getString(R.string.register_events_hardware_errors_clean));
        }
        return result;
    }
    // первый запуск
    public static String GetStringDescription_FirstStart_ToString(Resources resources, ModemDevice_RegisterRecord rr){
        String result = "";
        // Payload bytes 0..1 hold the software version. Masking with 0xFFFF keeps the low 16 bits
        // so it always prints as four hex digits, for example 0x0123 prints as "SW 0123".
        int swVersion = Service.byteArrayToInt(rr._data, 0, 2);
        result += String.format(Locale.getDefault(),"%s [SW %04X]"
                , resources.getString(R.string.register_events_first_start)
                , swVersion & 0xFFFF);
        return result;
    }
    // обновление ПО
    public static String GetStringDescription_FirmwareUpdate_ToString(Resources resources, ModemDevice_RegisterRecord rr){
        String result = "";
        // Bytes 0..1 hold the old version and bytes 2..3 the new one, printed as "SW 0123->0124".
        int swVersionOld = Service.byteArrayToInt(rr._data, 0, 2);
        int swVersionNew = Service.byteArrayToInt(rr._data, 2, 2);
        result +=  String.format(Locale.getDefault(),"%s [SW %04X->%04X]"
                , resources.getString(R.string.register_events_firmware_update)
                , swVersionOld & 0xFFFF, swVersionNew & 0xFFFF);
        return result;
    }
    // тест потребления
    public static String GetStringDescription_ConsumTest_ToString(Resources resources, ModemDevice_RegisterRecord rr){
        String result = "";
        // Bytes 0..1 are shown as a zero-padded decimal of at least three digits, so 7 prints as
        // "[007]".
        int consumPercentage = Service.byteArrayToInt(rr._data, 0, 2);
        result +=  String.format(Locale.getDefault(),"%s [%03d]"
                , resources.getString(R.string.register_events_consum_test)
                , consumPercentage & 0xFFFF);
        return result;
    }
    // перезапуск GSM-модема
    public static String GetStringDescription_GSMRestart_ToString(Resources resources, ModemDevice_RegisterRecord rr){
        String result = "";
        // Nothing from the payload is used; the text is the same for every record of this kind.
        result +=  String.format(Locale.getDefault(),"%s"
                , resources.getString(R.string.register_events_gsmrestart));
        return result;
    }
    // порог устойчивого показания ДД
    public static String GetStringDescription_PSensor_ToString(Resources resources, ModemDevice_RegisterRecord rr){
        String result = "";
        // Byte 0 selects the comparison: 0 prints "<" and any other value prints ">". The float at
        // offset 8 is the threshold and the float at offset 4 is the current reading, so 0, 1.2
        // and 1.5 give "P<1.50 (P=1.20)".
        int falseset = rr._data[0];
        float ptemp = Service.byteArrayToFloat(rr._data, 4);
        float pthreshold = Service.byteArrayToFloat(rr._data, 8);
        result += String.format(Locale.getDefault(),"P%s%.2f (P=%.2f)"
                , (rr._data[0] == 0 ? "<" : ">")
                , pthreshold
                , ptemp);
        return result;
    }
    // общий вид
    public static String GetStringDescription_Common_ToString(Resources resources, ModemDevice_RegisterRecord rr){
        String result = "";
        if (rr._event < tRegisterRecType.size_regtype.ordinal()) {
            tRegisterRecType regtype = tRegisterRecType.fromOrdinal(rr._event);
            switch (regtype) {
                case defaultSettings_regtype:   result = resources.getString(R.string.register_events_set_default_settings);
                                                break;
                case setSettings_regtype:       result = resources.getString(R.string.register_events_set_settings);
                                                break;
                case defaultManufData_regtype:  result = resources.getString(R.string.register_events_set_default_manufdata);
                                                break;
                case setManufData_regtype:      result = resources.getString(R.string.register_events_set_manufdata);
                                                break;
                case defaultUserPass_regtype:   result = resources.getString(R.string.register_events_set_default_userpassword);
                                                break;
                case setUserPass_regtype:       result = resources.getString(R.string.register_events_set_userpassword);
                                                break;
                default:                        result += String.format(Locale.getDefault(),"%s [%d]"
                                                    , resources.getString(R.string.register_events_unexpected)
                                                    , rr._event);
                                                break;
            }
        }
        return result;
    }
    
    // extra
    public static String GetStringDescription_Extra_ToString(Resources resources, ModemDevice_RegisterRecord rr) {
        String result = "";
        // Usable data
        int activeBat = (rr._bits >> 0) & (1 << 4) - 1;
        int activeSim = (rr._bits >> 4) & (1 << 2) - 1;
        int activeLq = (rr._bits >> 6) & (1 << 4) - 1;
        float voltage = (rr._voltage / 1000.0f);
        long batCap = rr._batCapLeft;
        float momentCons = rr._consumptionMom;
        String voltageStr = String.format(Locale.getDefault(), "U=%.3f(%s)", voltage, resources.getString(R.string.volt));
        String activeBatStr = String.format(Locale.getDefault(), "%s=%d", resources.getString(R.string.activeBat), activeBat + 1);
        String activeSimStr = String.format(Locale.getDefault(), "%s%d", "SIM", activeSim + 1);
        // Link quality indexes into ModemDevice_Status.StrGSMSignal, and an index past its end
        // prints "=---" instead of throwing.
        String activeLqStr = String.format(Locale.getDefault(), "%s%s", "L", activeLq < ModemDevice_Status.StrGSMSignal.length ? ModemDevice_Status.StrGSMSignal[activeLq] : "=---");
        // Capacity is divided by one million and shown with seven decimals, so 1500000 prints as
        // C=1.5000000 followed by the amp-hour label.
        String batCapStr = String.format(Locale.getDefault(), "%s=%.7f(%s)", "C", batCap / 1000000.0, resources.getString(R.string.amperHour));
        String consStr = String.format(Locale.getDefault(), "%s=%.3f(%s)", "I", momentCons, resources.getString(R.string.milliAmper));
        // format all
        result = String.format(Locale.getDefault(), "%s, %s, %s, %s, %s, %s"
                , voltageStr
                , activeBatStr
                , activeSimStr
                , activeLqStr
                , batCapStr
                , consStr
        );
        return result;

    }
}
