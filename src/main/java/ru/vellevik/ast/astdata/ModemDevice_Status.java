package ru.vellevik.ast.astdata;

import android.content.Context;
import android.content.res.Resources;

import ru.vellevik.ast.R;
import ru.vellevik.ast.common.Common;
import ru.vellevik.ast.common.Service;
import ru.vellevik.ast.helper.Tracer;

/**
 * Device status snapshot decoded from one 0x98-byte (152) block by FromBuffer; Clear puts every
 * field back to its idle value.
 */
public class ModemDevice_Status {

  //==============  Данные состояния устройства ===================================================
  public ModemDevice_Chrono Chrono = new ModemDevice_Chrono();
  public int AccessLevel = 0;         // AccessLevel - уровень доступа
  public int GsmOn = 0;               // GsmOn - признак включенности GSM
  public int GsmStatus = 0;           //GsmStatus - статус GSM
  public int GprsStatus = 0;          //GprsStatus - статус GPRS
  public int ActiveSim = 0;           // ActiveSim - номер активной СИМ-карты
  public int ActiveAbonent = 0;       // ActiveAbonent - номер активного абонента
  public int ActiveServer = 0;        // ActiveServer - номер активного сервера
  public int ActiveConnection = 0;    // ActiveConnection - номер активного соединения
  public int m_ActiveServerWait = 0;  // m_ActiveServerWait - индекс сервера, по которому сейчас ожидаем ответа
  public float Voltage = 0.0f;              //Voltage - напряжение питания
  public float ConsumptionCur = 0.0f;       //ConsumptionCur - текущее потребление
  public float Temperature = 0.0f;          //Temperature - температура корпуса
  public long ResourceLeft = 0;             //ResourceLeft - осталось ресурса
  public long BatCapacityLeft = 0;          //BatCapacityLeft - осталось емкости батареи
  public float ConsumptionAvr = 0.0f;       //ConsumptionAvr - среднее потребление
  public float EstimatedTimeLeft = 0.0f;    //EstimatedTimeLeft - расчетное оставшееся время
  public long HardwareErrors = 0;           //HardwareErrors - битовая маска аппаратных ошибок
  public int ServiceBits = 0;               //ServiceBits - сервисные биты
  public int BleStatus = 0;                 //BleStatus - статус модуля Bluetooth
  /**
   * These five have no initializer, but the constructor's call to Clear sets them to 0 before any
   * read.
   */
  public int ActiveBattery;  //ActiveBattery - источник питания, значения tDIState
  public int Di1Status;      //Di1Status - состояние входа, значения tDIState
  public int Di2Status;      //Di2Status - состояние входа, значения tDIState
  public int TamperStatus;   //TamperStatus - состояние тампера, значения tDIState
  public int MgKeyStatus;    //MgKeyStatus - состояние считывателя магнитных карт, tDIState
  public int SignalStrengthSIM1 = 0;  //SignalStrengthSIM1 - уровень сигнала СИМ1
  public int SignalStrengthSIM2 = 0;  //SignalStrengthSIM2 - уровень сигнала СИМ2
  public String OperatorNameSIM1 = ""; //OperatorNameSIM1 - название оператора для SIM1
  public String OperatorNameSIM2 = ""; //OperatorNameSIM2 - название оператора для SIM2

  //GsmCurStat - текущий статус GSM-команды
  public ModemDevice_Status.GsmCmdStatus GsmCurStat;
  //ServCmdStat - текущий статус сервисной команды
  public ModemDevice_Status.ServCmdStatus ServCmdStat[];

  /**
   * Holds NaN, not 0, after construction and after every Clear, so "no reading" differs from a
   * real zero pressure.
   */
  public float Pressure;                     //Pressure - текущее давление

  /**
   * Allocation must come before Clear, since Clear dereferences GsmCurStat and every ServCmdStat
   * element; reversed, it throws NullPointerException.
   */
  public ModemDevice_Status(){
    int i;

    GsmCurStat = new GsmCmdStatus();
    // One slot per TGsmTaskSource entry before the size sentinel, so 9 slots of 2 bytes each;
    // adding a task source adds 2 bytes to the decoded block and Size must follow.
    ServCmdStat = new ServCmdStatus[TGsmTaskSource.size_gsm_task_source.ordinal()];
    for(i = 0; i < ServCmdStat.length; i++)
      ServCmdStat[i] = new ServCmdStatus();
    Clear();

  }

  /**
   * Resets values in place and never reallocates, so the ServCmdStat length and the object
   * references stay the same.
   */
  public void Clear(){
    int i;

    Chrono.Clear();//Chrono - время
    AccessLevel = 0;//AccessLevel - уровень доступа
    GsmOn = 0;//GsmOn - признак включенности GSM
    GsmStatus = 0;//GsmStatus - статус GSM
    GprsStatus = 0;//GprsStatus - статус GPRS
    ActiveSim = 0;//ActiveSim - номер активной СИМ-карты
    ActiveAbonent = 0;//ActiveAbonent - номер активного абонента
    ActiveServer = 0;//ActiveServer - номер активного сервера
    ActiveConnection = 0;//ActiveConnection - номер активного соединения
    m_ActiveServerWait = 0;//m_ActiveServerWait - индекс сервера, по которому сейчас ожидаем ответа
    Voltage = 0.0f;//Voltage - напряжение питания
    ConsumptionCur = 0.0f;//ConsumptionCur - текущее потребление
    Temperature = 0.0f;//Temperature - температура корпуса
    ResourceLeft = 0;//ResourceLeft - осталось ресурса
    BatCapacityLeft = 0;//BatCapacityLeft - осталось емкости батареи
    ConsumptionAvr = 0.0f;//ConsumptionAvr - среднее потребление
    EstimatedTimeLeft = 0.0f;//EstimatedTimeLeft - расчетное оставшееся время
    HardwareErrors = 0;//HardwareErrors - битовая маска аппаратных ошибок
    ServiceBits = 0;//ServiceBits - сервисные биты
    BleStatus = 0;//BleStatus - статус модуля Bluetooth
    ActiveBattery = 0;//ActiveBattery - источник питания, значения tDIState
    Di1Status = 0;//Di1Status - состояние входа, значения tDIState
    Di2Status = 0;//Di2Status - состояние входа, значения tDIState
    TamperStatus = 0;//TamperStatus - состояние тампера, значения tDIState
    MgKeyStatus = 0;//MgKeyStatus - состояние считывателя магнитных карт, tDIState
    SignalStrengthSIM1 = 0;//SignalStrengthSIM1 - уровень сигнала СИМ1
    SignalStrengthSIM2 = 0;//SignalStrengthSIM2  - уровень сигнала СИМ2
    OperatorNameSIM1 = "";//OperatorNameSIM1 - название оператора для SIM1
    OperatorNameSIM2 = "";//OperatorNameSIM2 - название оператора для SIM2
    GsmCurStat.Clear();//GsmCurStat - текущий статус GSM-команды
    for(i = 0; i < ServCmdStat.length; i++)//ServCmdStat - текущий статус сервисной команды
      ServCmdStat[i].Clear();
    // NaN marks the pressure as not yet read; the other numeric fields use 0.
    Pressure = Float.NaN;//Pressure - текущее давление
  }

  protected static final String TAG = ModemDevice_Status.class.getSimpleName();

  /**
   * Access levels are bit flags (pass 1, key 2, button 4), and 0 means no password is needed.
   */
  public static final int freeaccess    = 0;//не требуется пароль
  /**
   * 255 sets every flag bit, so getStrAccessLevel turns it into pass, key, button and the unknown
   * text.
   */
  public static final int readonlyaccess= 255;

  public static final int passaccess    = 1;//доступ по паролю
  public static final int keyaccess     = 2;//доступ по ключу
  public static final int buttonaccess  = 4;//доступ по кнопке

  /*
  value defining GSM network status
  SIM Com statuses:
-	0	- не зарегистрирован сост.поиска
-	1	- зарегистрирован домашняя сеть
-	2	- нет регистрации в сост.поиска
-	3	- регистрация отклонена
-	4	- неизвестно
-	5	- зарегистрирован, роуминг
  U Blox statuses:
-	0	- не зарегистрирован сост.поиска
-	1	- зарегистрирован домашняя сеть
-	2	- нет регистрации в сост.поиска
-	3	- регистрация отклонена
-	4	- неизвестно
-	5	- зарегистрирован, роуминг
-	6	- зарегистрирован для смс-сообщений только в домашней сети
-	7	– зарегистрирован для смс-сообщений только в роуминге
-	8	– ни для чего не зарегистрирован (empty)
-	9	– зарегистрирован для CSFB только в домашней сети
- 10  – зарегистрирован для CSFB только в роуминге
  */
  public static final int not_registered_not_searching_creg          = 0;//не зарегистрирован сост.поиска
  public static final int registered_home_network_creg               = 1;//зарегистрирован домашняя сеть
  public static final int not_registered_searching_creg              = 2;//нет регистрации в сост.поиска
  public static final int registration_denied_creg                   = 3;//регистрация отклонена
  public static final int unknown_creg                               = 4;//неизвестно
  public static final int registered_roaming_creg                    = 5;//зарегистрирован, роуминг
  public static final int registered_sms_only_home_network_creg      = 6;//зарегистрирован для смс-сообщений только в домашней сети
  public static final int registered_sms_only_roaming_creg           = 7;//зарегистрирован для смс-сообщений только в роуминге
  public static final int empty_creg                                 = 8;//ни для чего не зарегистрирован (empty)
  public static final int registered_csfb_only_home_network_creg     = 9;//зарегистрирован для CSFB только в домашней сети
  public static final int registered_csfb_only_roaming_creg          = 10;//зарегистрирован для CSFB только в роуминге
  /**
   * 255 has no entry in StrCRegStatus, so callers must range-check before indexing.
   */
  public static final int undefined_creg                             = 255;//undefined

  /**
   * Indexed by the creg value; entry n must stay in step with the constant equal to n, and the
   * length 11 equals size_creg.
   */
  public static String StrCRegStatus [] = new String[]{
          "not registered not searching",
          "registered home network",
          "not registered searching",
          "registration denied",
          "unknown",
          "registered roaming",
          "registered sms only home network",
          "registered sms only roaming",
          "empty",
          "registered csfb only home network",
          "registered csfb only roaming"
  };
  /*
  GPRS statuses:
-	0	– не зарегистрирован сост.поиска
-	1	– зарегистрирован домашняя сеть
-	2	– нет регистрации в сост.поиска
-	3	– регистрация отклонена
-	4	– неизвестно
-	5	– зарегистрирован, роуминг
-	6	– пусто (empty)
-	7	– пусто (empty)
-	8	– зарегистрирован для экстренных вызовов
     */
  public static final int not_registered_not_searching_cgreg = 0;//не зарегистрирован сост.поиска
  public static final int registered_home_network_cgreg = 1;//зарегистрирован домашняя сеть
  public static final int not_registered_searching_cgreg = 2;//нет регистрации в сост.поиска
  public static final int registration_denied_cgreg = 3;//регистрация отклонена
  public static final int unknown_cgreg = 4;//неизвестно
  public static final int registered_roaming_cgreg = 5;//зарегистрирован, роуминг
  public static final int empty1_cgreg = 6;//empty1
  public static final int empty2_cgreg = 7;//empty2
  public static final int attached_for_emergency_cgreg = 8;//зарегистрирован для экстренных вызовов
  public static final int undefined_cgreg = 255;//undefined

  /**
   * Indexed by the cgreg value; the length 9 equals size_cgreg, and undefined_cgreg (255) is
   * outside it.
   */
  public static String StrCGRegStatus [] = new String[]{
          "not registered not searching",
          "registered home network",
          "not registered searching",
          "registration denied",
          "unknown",
          "registered roaming",
          "empty1",
          "empty2",
          "attached for emergency"
  };

  /**
   * Example: registered_csfb_only_roaming_creg is 10, so size_creg is 11.
   */
  public static final int size_creg = registered_csfb_only_roaming_creg + 1;
  public static final int size_cgreg = attached_for_emergency_cgreg + 1;

  /**
   * Signal steps 0..5; each indexes both StrGSMSignal and IntGSMSignal, which must keep six
   * entries.
   */
  public static final int less_105dBm_gsmSignalStrength = 0;
  public static final int less_93dBm_gsmSignalStrength = 1;
  public static final int less_81dBm_gsmSignalStrength = 2;
  public static final int less_69dBm_gsmSignalStrength = 3;
  public static final int less_57dBm_gsmSignalStrength = 4;
  public static final int more_57dBm_gsmSignalStrength = 5;

  public static final int size_gsmStrength = more_57dBm_gsmSignalStrength + 1;

  public static String StrGSMSignal [] = new String[]{
          "< -105 dBm",
          "< -93 dBm",
          "< -81 dBm",
          "< -69 dBm",
          "< -57 dBm",
          "> -57 dBm"
  };

  /**
   * Step-to-percent scale, 20 per step; for example step 3 gives 60.
   */
  public static int IntGSMSignal [] = new int[]{
          0,
          20,
          40,
          60,
          80,
          100
  };

  /**
   * Bit positions within the HardwareErrors mask; bit n is named by StrHardwareErrors[n].
   */
  public static final int flash_read_hwerrors             = 0;
  public static final int flash_write_hwerrors            = 1;
  public static final int flash_error_hwerrors            = 2;
  public static final int ble_not_respond_hwerrors        = 3;
  public static final int gsm_not_respond_hwerrors        = 4;
  public static final int sim1_absent_respond_hwerrors    = 5;
  public static final int sim2_absent_respond_hwerrors    = 6;
  public static final int consumption_meas_hwerrors       = 7;
  public static final int psensor_hwerrors                = 8;

  /**
   * Equals the StrHardwareErrors length (9).
   */
  public static final int size_hwerrors = 9;

  public static String StrHardwareErrors [] = new String[]{
          "Flash read",
          "Flash write",
          "Flash",
          "BLE not responding",
          "GSM not responding",
          "SIM1 is absent",
          "SIM2 is absent",
          "Consumption",
          "Pressure sensor"
  };

  /**
   * BleStatus values 0..7 are split across two groups here; Size_BleStatus 8 covers them all.
   */
  public static final int Failure_BleStatus           = 3;
  public static final int StandBy_BleStatus           = 4;
  public static final int Shutdown_BleStatus          = 5;
  public static final int InConnectionActive_BleStatus    = 6;
  public static final int InConnectionPassive_BleStatus   = 7;

  public static final int Size_BleStatus = 8;

  public static final int Idle_BleStatus              = 0;
  public static final int TurningOn_BleStatus         = 1;
  public static final int TurningOff_BleStatus        = 2;


  /**
   * Maps a task to its localized text; the size sentinel falls through to "---", and a null tid
   * throws NullPointerException at the switch.
   */
  public static String GetStrGSMCmdTask(Context context, tGSMCmdTask tid){
    String r;

    Resources resources = context.getResources();

    switch(tid){
      case idle_tGSMCmdTask:
        r = resources.getString(R.string.GSMCmdTask_idle_tGSMCmdTask);
        break;
      case connectToServer_tGSMCmdTask:
        r = resources.getString(R.string.GSMCmdTask_connectToServer_tGSMCmdTask);
        break;
      case sendSms_tGSMCmdTask:
        r = resources.getString(R.string.GSMCmdTask_sendSms_tGSMCmdTask);
        break;
      case clockSync_tGSMCmdTask:
        r = resources.getString(R.string.GSMCmdTask_clockSync_tGSMCmdTask);
        break;
      case firmwareCheck_tGSMCmdTask:
        r = resources.getString(R.string.GSMCmdTask_firmwareCheck_tGSMCmdTask);
        break;
      case firmwareUpdate_tGSMCmdTask:
        r = resources.getString(R.string.GSMCmdTask_firmwareUpdate_tGSMCmdTask);
        break;
      default:
        r = "---";
        break;
    }

    return r;
  }


  /**
   * Same pattern as GetStrGSMCmdTask; passing a null from fromOrdinal directly throws
   * NullPointerException.
   */
  public static String GetStrGSMCmdStatus(Context context, tGSMCmdStatus tid){
    String r;

    Resources resources = context.getResources();

    switch(tid){
      case idle_tGSMCmdStatus:
        r = resources.getString(R.string.GSMCmdStatus_idle_tGSMCmdStatus);
        break;
      case init_tGSMCmdStatus:
        r = resources.getString(R.string.GSMCmdStatus_init_tGSMCmdStatus);
        break;
      case wait4reg_tGSMCmdStatus:
        r = resources.getString(R.string.GSMCmdStatus_wait4reg_tGSMCmdStatus);
        break;
      case activateProfile_tGSMCmdStatus:
        r = resources.getString(R.string.GSMCmdStatus_activateProfile_tGSMCmdStatus);
        break;
      case retrieveIp_tGSMCmdStatus:
        r = resources.getString(R.string.GSMCmdStatus_retrieveIp_tGSMCmdStatus);
        break;
      case preparation_tGSMCmdStatus:
        r = resources.getString(R.string.GSMCmdStatus_preparation_tGSMCmdStatus);
        break;
      case connectingToServer_tGSMCmdStatus:
        r = resources.getString(R.string.GSMCmdStatus_connectingToServer_tGSMCmdStatus);
        break;
      case connectedToServerNoExchange_tGSMCmdStatus:
        r = resources.getString(R.string.GSMCmdStatus_connectedToServerNoExchange_tGSMCmdStatus);
        break;
      case connectedToServerExchange_tGSMCmdStatus:
        r = resources.getString(R.string.GSMCmdStatus_connectedToServerExchange_tGSMCmdStatus);
        break;
      case disconnectingFromServer_tGSMCmdStatus:
        r = resources.getString(R.string.GSMCmdStatus_disconnectingFromServer_tGSMCmdStatus);
        break;
      case disconnectedFromServer_tGSMCmdStatus:
        r = resources.getString(R.string.GSMCmdStatus_disconnectedFromServer_tGSMCmdStatus);
        break;
      case connectingToSntpServer_tGSMCmdStatus:
        r = resources.getString(R.string.connectingToSntpServer_tGSMCmdStatus);
        break;
      case connectedToSntpServer_tGSMCmdStatus:
        r = resources.getString(R.string.connectedToSntpServer_tGSMCmdStatus);
        break;
      case disconnectingFromSntpServer_tGSMCmdStatus:
        r = resources.getString(R.string.disconnectingFromSntpServer_tGSMCmdStatus);
        break;
      case disconnectedFromSntpServer_tGSMCmdStatus:
        r = resources.getString(R.string.disconnectedFromSntpServer_tGSMCmdStatus);
        break;
      case checkingFirmwareUpdate_tGSMCmdStatus:
        r = resources.getString(R.string.checkingFirmwareUpdate_tGSMCmdStatus);
        break;
      case getFtpFileList_tGSMCmdStatus:
        r = resources.getString(R.string.getFtpFileList_tGSMCmdStatus);
        break;
      case downloadingFirmware_tGSMCmdStatus:
        r = resources.getString(R.string.downloadingFirmware_tGSMCmdStatus);
        break;
      case disconnectingFtpServer_tGSMCmdStatus:
        r = resources.getString(R.string.disconnectingFtpServer_tGSMCmdStatus);
        break;
      case sendingSMS_tGSMCmdStatus:
        r = resources.getString(R.string.sendingSMS_tGSMCmdStatus);
        break;
      case updatingFirmware_tGSMCmdStatus:
        r = resources.getString(R.string.updatingFirmware_tGSMCmdStatus);
        break;
      default:
        r = "---";
        break;
    }

    return r;
  }

  public static String GetStrGSMCmdResult(Context context, tGSMCmdResult tid){
    String r;

    Resources resources = context.getResources();

    switch(tid){
      case wait_tGSMCmdResult:
        r = resources.getString(R.string.GSMCmdResult_wait_tGSMCmdResult);
        break;
      case pending_tGSMCmdResult:
        r = resources.getString(R.string.GSMCmdResult_pending_tGSMCmdResult);
        break;
      case success_tGSMCmdResult:
        r = resources.getString(R.string.GSMCmdResult_success_tGSMCmdResult);
        break;
      case failure_tGSMCmdResult:
        r = resources.getString(R.string.GSMCmdResult_failure_tGSMCmdResult);
        break;
      default:
        r = "---";
        break;
    }

    return r;
  }

  /**
   * Joins the names of set bits with "," and no spaces; example: mask 0x11 (bits 0 and 4) gives
   * "Flash read,GSM not responding". Bits from 9 upward are ignored, and a zero mask gives "".
   */
  public static String GetStrHardwareErrors(long bitmask){
    String r = "";

    for(int i = 0; i < StrHardwareErrors.length; i++){
      if(((1<<i) & bitmask) != 0){
        if(!r.equals("")) r = r + ",";
        r = r + StrHardwareErrors[i];
      }
    }

    return r;
  }

  /**
   * Example: level 3 gives the pass and key texts joined by ", "; level 0 returns the no-access
   * text at once, without joining.
   */
  public static String getStrAccessLevel(Context context, int level){
    String r = "";
    if(level == freeaccess) return context.getResources().getString(R.string.access_none);
    if((level & passaccess) != 0){
      // r stays the same "" literal until the first append, so this reference check tells whether
      // a separator is needed.
      if(r != "") r += ", ";
      r += context.getResources().getString(R.string.access_pass);
      // Each known bit is cleared once named, so only unnamed bits are left for the unknown check
      // below.
      level &= ~passaccess;
    }
    if((level & keyaccess) != 0) {
      if (r != "") r += ", ";
      r += context.getResources().getString(R.string.access_key);
      level &= ~keyaccess;
    }
    if((level & buttonaccess) != 0){
      if(r != "") r += ", ";
      r += context.getResources().getString(R.string.access_button);
      level &= ~buttonaccess;
    }
    // Any bit other than 1, 2 and 4, for example 8, adds the unknown text once, however many such
    // bits are set.
    if(level != 0){
      if(r != "") r += ", ";
      r += context.getResources().getString(R.string.access_unk);
    }
    return r;
  }

  /**
   * fromOrdinal maps a raw number to a constant by position, so the order of constants fixes the
   * meaning of each received value; insert only before the size sentinel.
   */
  public enum tGSMCmdTask {
    idle_tGSMCmdTask,
    connectToServer_tGSMCmdTask,
    sendSms_tGSMCmdTask,
    clockSync_tGSMCmdTask,
    firmwareCheck_tGSMCmdTask,
    firmwareUpdate_tGSMCmdTask,
    size_tGSMCmdTask
    ;

    /**
     * Cached because values() returns a new array on every call.
     */
    private static tGSMCmdTask[] allValues = values();
    /**
     * Returns null outside 0..length-1; the size sentinel itself is accepted as a valid result.
     */
    public static tGSMCmdTask fromOrdinal(int n) {return (n>=0 && n<allValues.length)? allValues[n]: null;}
  };

  public enum tGSMCmdStatus {
    idle_tGSMCmdStatus,
    init_tGSMCmdStatus,
    wait4reg_tGSMCmdStatus,
    activateProfile_tGSMCmdStatus,
    retrieveIp_tGSMCmdStatus,
    preparation_tGSMCmdStatus,
    connectingToServer_tGSMCmdStatus,
    connectedToServerNoExchange_tGSMCmdStatus,
    connectedToServerExchange_tGSMCmdStatus,
    disconnectingFromServer_tGSMCmdStatus,
    disconnectedFromServer_tGSMCmdStatus,
    connectingToSntpServer_tGSMCmdStatus,
    connectedToSntpServer_tGSMCmdStatus,
    disconnectingFromSntpServer_tGSMCmdStatus,
    disconnectedFromSntpServer_tGSMCmdStatus, //- Отсоединились.
    checkingFirmwareUpdate_tGSMCmdStatus,
    getFtpFileList_tGSMCmdStatus,
    downloadingFirmware_tGSMCmdStatus,
    disconnectingFtpServer_tGSMCmdStatus,
    sendingSMS_tGSMCmdStatus,
    updatingFirmware_tGSMCmdStatus,
    size_tGSMCmdStatus
    ;

    private static tGSMCmdStatus[] allValues = values();
    public static tGSMCmdStatus fromOrdinal(int n) {return (n>=0 && n<allValues.length)? allValues[n]: null;}
  };

  public enum tGSMCmdResult {
    wait_tGSMCmdResult,
    pending_tGSMCmdResult,
    success_tGSMCmdResult,
    failure_tGSMCmdResult,
    size_tGSMCmdResult
    ;

    private static tGSMCmdResult[] allValues = values();
    public static tGSMCmdResult fromOrdinal(int n) {return (n>=0 && n<allValues.length)? allValues[n]: null;}
  };

  /**
   * Only the sentinel's ordinal is used here; it sets how many ServCmdStat records the block
   * holds.
   */
  public enum TGsmTaskSource {
    connect_abonent1_server1_gsm_task_source,
    connect_abonent1_server2_gsm_task_source,
    connect_abonent1_server3_gsm_task_source,
    connect_abonent2_server1_gsm_task_source,
    connect_abonent2_server2_gsm_task_source,
    connect_abonent2_server3_gsm_task_source,
    send_sms_gsm_task_source,
    clock_sync_gsm_task_source,
    read_psensor_gsm_task_source,
    size_gsm_task_source
  };

  /**
   * Value set for ActiveBattery, Di1Status, Di2Status, TamperStatus and MgKeyStatus, stored as its
   * ordinal.
   */
  public enum tDIState {
    unused_DIState,
    active_DIState,
    passive_DIState,
    size_DIState
  };


  //-----------------------------------------------------------------------------
  public class GsmCmdStatus {
    /**
     * Equals the eight single bytes FromBuffer reads.
     */
    public static final int Size = 8;

    public int Status;//Status   => 'Status',           tid: Integer;   // значения tGSMCmdStatus
    public int Result;//Result   => 'Result',           tid: Integer;   // wait_tGSMCmdResult, pending_tGSMCmdResult, success_tGSMCmdResult, failure_tGSMCmdResult, size_tGSMCmdResult
    public int Task;//Task     => 'Task',             tid: Integer;   // значения tGSMCmdTask
    public int Abonent;//Abonent  => 'Abonent',        tid: Byte;
    public int Server;//Server   => 'Server',         tid: Byte;
    public int Attempt;//Attempt  => 'Attempt',        tid: Byte;
    public int Res0;//Res0     => 'Res0',            tid: Byte;
    public int Res1;//Res1     => 'Res1',            tid: Byte;


    public GsmCmdStatus(){
      Clear();
    }

    public void Clear(){
      Status = 0;//Status   => 'Status',           tid: Integer;   // значения tGSMCmdStatus
      Result = 0;//Result   => 'Result',           tid: Integer;   // wait_tGSMCmdResult, pending_tGSMCmdResult, success_tGSMCmdResult, failure_tGSMCmdResult, size_tGSMCmdResult
      Task = 0;//Task     => 'Task',             tid: Integer;   // значения tGSMCmdTask
      Abonent = 0;//Abonent  => 'Abonent',        tid: Byte;
      Server = 0;//Server   => 'Server',         tid: Byte;
      Attempt = 0;//Attempt  => 'Attempt',        tid: Byte;
      Res0 = 0;//Res0     => 'Res0',            tid: Byte;
      Res1 = 0;//Res1     => 'Res1',            tid: Byte;
    }

    /**
     * Reads 8 unsigned bytes (0..255 each) in field order. On a short buffer the exception is
     * traced and the count read so far is returned; fields before the failure are updated and the
     * rest keep old values.
     */
    public int FromBuffer(byte[] byte_array, int offset){
      int size = 0;

      try{
        Status = (byte_array[offset + 0] & 0xFF);
        size += 1;
        Result = (byte_array[offset + 1] & 0xFF);
        size += 1;
        Task = (byte_array[offset + 2] & 0xFF);
        size += 1;
        Abonent = (byte_array[offset + 3] & 0xFF);
        size += 1;
        Server = (byte_array[offset + 4] & 0xFF);
        size += 1;
        Attempt = (byte_array[offset + 5] & 0xFF);
        size += 1;
        Res0 = (byte_array[offset + 6] & 0xFF);
        size += 1;
        Res1 = (byte_array[offset + 7] & 0xFF);
        size += 1;
      }
      catch(Exception e){
        Tracer.get().traceException(TAG, "FromBuffer", e);
      }

      return size;
    }
  };

  //-----------------------------------------------------------------------------
  public static class ServCmdStatus {
    public static final int Size = 2;

    public int Status;//Status   => 'Status',           tid: Byte;      // статус сервисной команды
    public int Result;//Result   => 'Result',           tid: Byte;      // результат сервисной команды

    public ServCmdStatus(){
      Clear();
    }

    public void Clear()
    {
      Status = 0;//Status   => 'Status',           tid: Byte;      // статус сервисной команды
      Result = 0;//Result   => 'Result',           tid: Byte;      // результат сервисной команды
    }

    /**
     * Reads 2 unsigned bytes; a short buffer returns 0 or 1 and leaves the unread field unchanged.
     */
    public int FromBuffer(byte[] byte_array, int offset){
      int size = 0;

      try{
        Status = (byte_array[offset + 0] & 0xFF);
        size += 1;
        Result = (byte_array[offset + 1] & 0xFF);
        size += 1;
      }
      catch(Exception e){
        Tracer.get().traceException(TAG, "FromBuffer", e);
      }

      return size;
    }
  };

  //==============  Данные состояния устройства ===================================================
  public int FromBuffer(byte[] byte_array, int offset){
    int size = 0;

    try{
      // Chrono's own return value advances the offset, so its width is not fixed here.
      size += Chrono.FromBuffer(byte_array, offset + size);
      // AccessLevel takes 2 bytes on the wire although its values fit in one.
      AccessLevel = Service.byteArrayToInt(byte_array, offset + size, 0x02);//AccessLevel => 'AccessLevel'
      size += 2;
      // & 0xFF keeps single bytes unsigned, so 0xFF reads as 255 rather than -1.
      GsmOn = (byte_array[offset + size] & 0xFF);//GsmOn => 'GsmOn'
      size += 1;
      GsmStatus = (byte_array[offset + size] & 0xFF);//GsmStatus => 'GsmStatus'
      size += 1;
      GprsStatus = (byte_array[offset + size] & 0xFF);//GprsStatus => 'GprsStatus'
      size += 1;
      ActiveSim = (byte_array[offset + size] & 0xFF);//ActiveSim => 'ActiveSim'
      size += 1;
      ActiveAbonent = (byte_array[offset + size] & 0xFF);//ActiveAbonent => 'ActiveAbonent'
      size += 1;
      ActiveServer = (byte_array[offset + size] & 0xFF);//ActiveServer => 'ActiveServer'
      size += 1;
      ActiveConnection = (byte_array[offset + size] & 0xFF);//ActiveConnection => 'ActiveConnection'
      size += 1;
      m_ActiveServerWait = (byte_array[offset + size] & 0xFF);//m_ActiveServerWait => 'm_ActiveServerWait'
      size += 1;
      // Floats take 4 bytes; byte order is whatever Service.byteArrayToFloat uses.
      Voltage = Service.byteArrayToFloat(byte_array, offset + size);//Voltage => 'Voltage'
      size += 4;
      ConsumptionCur = Service.byteArrayToFloat(byte_array, offset + size);//ConsumptionCur => 'ConsumptionCur'
      size += 4;
      Temperature = Service.byteArrayToFloat(byte_array, offset + size);//Temperature => 'Temperature'
      size += 4;
      ResourceLeft = Service.byteArrayToInt(byte_array, offset + size, 0x04);//ResourceLeft => 'ResourceLeft'
      size += 4;
      BatCapacityLeft = Service.byteArrayToInt(byte_array, offset + size, 0x04);//BatCapacityLeft => 'BatCapacityLeft'
      size += 4;
      ConsumptionAvr = Service.byteArrayToFloat(byte_array, offset + size);//ConsumptionAvr => 'ConsumptionAvr'
      size += 4;
      EstimatedTimeLeft = Service.byteArrayToFloat(byte_array, offset + size);//EstimatedTimeLeft => 'EstimatedTimeLeft'
      size += 4;
      HardwareErrors = Service.byteArrayToInt(byte_array, offset + size, 0x04);//HardwareErrors => 'HardwareErrors'
      size += 4;
      ServiceBits = Service.byteArrayToInt(byte_array, offset + size, 0x02);//ServiceBits => 'ServiceBits'
      size += 2;
      BleStatus = (byte_array[offset + size] & 0xFF);//BleStatus => 'BleStatus'
      size += 1;

      ActiveBattery = (byte_array[offset + size] & 0xFF);//ActiveBattery => 'ActiveBattery'
      size += 1;
      Di1Status = (byte_array[offset + size] & 0xFF);//Di1Status => 'Di1Status'
      size += 1;
      Di2Status = (byte_array[offset + size] & 0xFF);//Di2Status => 'Di2Status'
      size += 1;
      TamperStatus = (byte_array[offset + size] & 0xFF);//TamperStatus => 'TamperStatus'
      size += 1;
      MgKeyStatus = (byte_array[offset + size] & 0xFF);//MgKeyStatus => 'MgKeyStatus'
      size += 1;
      SignalStrengthSIM1 = (byte_array[offset + size] & 0xFF);//SignalStrengthSIM1 => 'SignalStrengthSIM1'
      size += 1;
      SignalStrengthSIM2 = (byte_array[offset + size] & 0xFF);//SignalStrengthSIM2 => 'SignalStrengthSIM2'
      size += 1;
      // Each operator name occupies a fixed 32-byte slot whatever the text length, so the offset
      // always advances by OPERATOR_NAME_SIZE.
      OperatorNameSIM1 = Common.GetStringFromByteArray(byte_array, offset + size, ModemDevice_Status.OPERATOR_NAME_SIZE);//OperatorNameSIM1 => 'OperatorNameSIM1'
      // Keeps the field non-null so callers need no null check.
      if (OperatorNameSIM1 == null) OperatorNameSIM1 = "";
      size += ModemDevice_Status.OPERATOR_NAME_SIZE;
      OperatorNameSIM2 = Common.GetStringFromByteArray(byte_array, offset + size, ModemDevice_Status.OPERATOR_NAME_SIZE);//OperatorNameSIM2 => 'OperatorNameSIM2'
      if (OperatorNameSIM2 == null) OperatorNameSIM2 = "";
      size += ModemDevice_Status.OPERATOR_NAME_SIZE;

      //GsmCurStat => 'CmdGsmStatus'
      size += GsmCurStat.FromBuffer(byte_array, offset + size);

      //ServCmdStat => 'CmdServStatus'
      for(int i = 0; i < ServCmdStat.length; i++){
        size += ServCmdStat[i].FromBuffer(byte_array, offset + size);
      }

      // Pressure is the last field; a read here overwrites the NaN that Clear set.
      Pressure = Service.byteArrayToFloat(byte_array, offset + size);//Pressure => 'Pressure'
      size += 4;

      // The fields after Chrono total 146 bytes, so this check passes only when Chrono consumes 6.
      // A mismatch is only traced: the decoded values are kept and the real count is returned.
      if(size != ModemDevice_Status.Size) Tracer.get().traceException(TAG, "FromBuffer - unexpected length", null);

    }
    catch(Exception e){
      // A short buffer lands here with some fields already overwritten; the return value then is
      // less than Size.
      Tracer.get().traceException(TAG, "FromBuffer", e);
    }

    return size;
  }

  /**
   * Block address of this status record.
   */
  public static final int Addr = 0x0680;
  public static final int AddrAccessLevel = Addr + 3;
  /**
   * 0x98 = 152 bytes; it must equal the sum of the widths FromBuffer reads.
   */
  public static final int Size = 0x98;

  /**
   * Fixed slot width per operator name in the block; GSM_OPERATOR_NAME_LENGTH is the same value.
   */
  public static final int OPERATOR_NAME_SIZE = 32;
  public static final int GSM_OPERATOR_NAME_LENGTH = OPERATOR_NAME_SIZE;

}
