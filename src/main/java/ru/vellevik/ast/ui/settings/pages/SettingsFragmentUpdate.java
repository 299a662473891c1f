/*
 * Shows and edits a modem's firmware-update settings: an FTP URL, a login and a password, plus
 * three switches that each set or clear one bit of a permissions flag word. onCreate reads the
 * arguments. onActivityCreated binds the views, subscribes to one of two settings LiveData sources
 * and installs listeners that write user edits straight into the held settings object. updateData
 * copies that object back into the controls with mIsUpdating raised, so the listeners ignore the
 * events caused by its own setText calls. Edits change the received settings object in place
 * rather than a copy.
 */
package ru.vellevik.ast.ui.settings.pages;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.util.Locale;

import ru.vellevik.ast.R;
import ru.vellevik.ast.astdata.ModemDevice_Settings;
import ru.vellevik.ast.astdata.ModemDevice_Settings.ModemDevice_Settings_Permissions;
import ru.vellevik.ast.context.ContextProvider;
import ru.vellevik.ast.helper.Tracer;

public class SettingsFragmentUpdate  extends Fragment {

    public static final String TAG = SettingsFragmentUpdate.class.getSimpleName();
    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back,
     * so the values survive fragment recreation.
     */
    private static final String ARG_ITEMNUMBER = "item_number";
    private static final String ARG_OPEN_FILE_USE = "open_file_use";

    private View mRootView;
    private int mItemNumber;
    private EditText mEditTextUrl;
    private EditText mEditTextLogin;
    private EditText mEditTextPassword;
    private Switch mSwitchDisableGprs;
    private Switch mSwitchDisableBle;
    private Switch mSwitchDisable485;

    // данные для отображения
    private ModemDevice_Settings mSettingsInstance = new ModemDevice_Settings();

    // управляющая переменная состояния. Ставить в true в начале корявого обновления контролов и сбрасывать в false
    // в конце. Это позволит не обрабатывать коллбэки обработчиков событий для изменения данных на форме
    private boolean mIsUpdating = false;
    /**
     * Any value other than 0 selects the getSettingsOData source in onActivityCreated, not only 1.
     */
    private int mOpenFileUse = 0; // 0 = рабочий; 1 = образов

    /**
     * A null delivery is ignored, so the previous object stays in place; before any data arrives,
     * that is the default-constructed instance.
     */
    public void setModemSettingsInstance(ModemDevice_Settings _modemInstance){ if( _modemInstance != null ) mSettingsInstance = _modemInstance;}

    /**
     * Passes values through arguments rather than constructor fields because the framework
     * recreates fragments with the no-argument constructor and only the Bundle is restored.
     */
    public static SettingsFragmentUpdate newInstance(int itemNumber, int _open_file_use){
        SettingsFragmentUpdate f = new SettingsFragmentUpdate();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt(ARG_ITEMNUMBER, itemNumber);
        args.putInt(ARG_OPEN_FILE_USE, _open_file_use);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are null when the fragment is built without newInstance; both fields then keep
        // 0, which selects the working settings source.
        if(getArguments() != null){
            mItemNumber = getArguments().getInt(ARG_ITEMNUMBER);
            mOpenFileUse = getArguments().getInt(ARG_OPEN_FILE_USE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_settings_update, container, false);

        return mRootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // ------------ Получение данных
        mEditTextUrl     = mRootView.findViewById(R.id.editFTPUrl);
        mEditTextLogin   = mRootView.findViewById(R.id.editFTPLogin);
        mEditTextPassword= mRootView.findViewById(R.id.editFTPPass);
        mSwitchDisableGprs = mRootView.findViewById(R.id.switchUpdateDisableGprs);
        mSwitchDisableBle  = mRootView.findViewById(R.id.switchUpdateDisableBle);
        mSwitchDisable485  = mRootView.findViewById(R.id.switchUpdateDisableRs485);

        // ограничиваем ввод символов
        mEditTextUrl.setFilters(new InputFilter[] { new InputFilter.LengthFilter(23) });
        mEditTextLogin.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
        mEditTextPassword.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });

        // Подписываемся на обновление данных настроек
        try {
            // A value of 0 observes getSettingsWData; anything else observes getSettingsOData.
            LiveData<ModemDevice_Settings> model = (mOpenFileUse == 0 ? ContextProvider.getInstance().getSettingsWData() : ContextProvider.getInstance().getSettingsOData());
            // Bound to the view lifecycle, so the subscription stops when the view is destroyed.
            // LiveData also delivers its current value when it becomes active, which fills the
            // form from already loaded data.
            model.observe(getViewLifecycleOwner(), new Observer<ModemDevice_Settings>() {
                @Override
                public void onChanged(ModemDevice_Settings _settings) {
                    setModemSettingsInstance(_settings);
                    // The settings are stored even when the fragment is detached; only the redraw
                    // is skipped, because it needs resources.
                    if( getContext() != null ) {
                        updateData();
                    }
                }
            });
        }
        catch (Exception e){
            // A failure here is only logged; the listeners below are still installed.
            Tracer.get().traceException(TAG, "onActivityCreated 1", e);
        }

        // Устанавливаем коллбеки для ввода отдельно на каждое поле
        // Текст, введенный в поле URL
        mEditTextUrl.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if( s == null ) return;
                try {
                    // updateData's setText fires this watcher too; without this guard, redrawing
                    // the form would write each field back into the settings object mid-update.
                    if (mIsUpdating) return;
                    String string = s.toString();
                    // For example, a 30-character entry keeps its first 23 characters, the toast
                    // reports 23 (24 - 1), and the field is redrawn with the cut text.
                    if( string.length() >= 24 ){
                        // обрезаем строку до допустимой длины
                        String newString = string.substring(0,23);

                        String msg = String.format(Locale.getDefault(), getResources().getString(R.string.toast_string_was_cut), 24 - 1);
                        Tracer.get().toastFromUI(msg, getActivity(), Gravity.BOTTOM);

                        // Обновляем строку
                        mSettingsInstance._ftp._url = newString;
                        // The redraw calls setText on this same field, which re-enters this
                        // watcher; the mIsUpdating guard turns that call into a no-op.
                        updateData();
                    }
                    else {
                        // Each edit stores the whole current text, so the model always mirrors the
                        // field.
                        mSettingsInstance._ftp._url = string;
                    }
                }
                catch (Exception e){
                    Tracer.get().traceException(TAG, e.getMessage(), e);
                }
            }
        });

        // Текст, введенный в поле Логин
        mEditTextLogin.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if( s == null ) return;
                try {
                    if (mIsUpdating) return;
                    String string = s.toString();
                    // Same scheme as the URL with a limit of 11. For example, a 15-character login
                    // is cut to 11 characters and the field is redrawn.
                    if( string.length() >= 12 ){
                        // обрезаем строку до допустимой длины
                        String newString = string.substring(0,11);

                        String msg = String.format(Locale.getDefault(), getResources().getString(R.string.toast_string_was_cut), 12 - 1);
                        Tracer.get().toastFromUI(msg, getActivity(), Gravity.BOTTOM);

                        // Обновляем строку
                        mSettingsInstance._ftp._login = newString;
                        updateData();
                    }
                    else {
                        mSettingsInstance._ftp._login = string;
                    }
                }
                catch (Exception e){
                    Tracer.get().traceException(TAG, e.getMessage(), e);
                }
            }
        });

        // Текст, введенный в поле Password
        mEditTextPassword.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if( s == null ) return;
                try {
                    if (mIsUpdating) return;
                    String string = s.toString();
                    // Same scheme as the login: input of 12 or more characters is cut to 11 and
                    // redrawn.
                    if( string.length() >= 12 ){
                        // обрезаем строку до допустимой длины
                        String newString = string.substring(0,11);

                        String msg = String.format(Locale.getDefault(), getResources().getString(R.string.toast_string_was_cut), 12 - 1);
                        Tracer.get().toastFromUI(msg, getActivity(), Gravity.BOTTOM);

                        // Обновляем строку
                        mSettingsInstance._ftp._password = newString;
                        updateData();
                    }
                    else {
                        mSettingsInstance._ftp._password = string;
                    }
                }
                catch (Exception e){
                    Tracer.get().traceException(TAG, e.getMessage(), e);
                }
            }
        });

        // В меню Настройки - вкладка Обновление - переключатель "Запретить GPRS"
        mSwitchDisableGprs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // OnClickListener fires only on user clicks, not on setChecked, so updateData
                    // does not reach this code; the guard is an extra safeguard.
                    if (mIsUpdating) return;
                    // A checked switch sets the bit at index firmware_update_gsm_permissions and
                    // an unchecked one clears it, leaving other bits intact. For example, with a
                    // bit index of 2, flags 0b0001 become 0b0101 when checked and return to 0b0001
                    // when unchecked.
                    if( mSwitchDisableGprs.isChecked() ) mSettingsInstance._permissions._flags |= ( 1 << ModemDevice_Settings_Permissions.firmware_update_gsm_permissions );
                    else                                 mSettingsInstance._permissions._flags &= ~( 1 << ModemDevice_Settings_Permissions.firmware_update_gsm_permissions );
                }
                catch (Exception e){
                    Tracer.get().traceException(TAG, e.getMessage(), e);
                }
            }
        });
        // В меню Настройки - вкладка Обновление - переключатель "Запретить BLE"
        mSwitchDisableBle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (mIsUpdating) return;
                    // Same set-or-clear scheme on the firmware_update_ble_permissions bit.
                    if( mSwitchDisableBle.isChecked() ) mSettingsInstance._permissions._flags |= ( 1 << ModemDevice_Settings_Permissions.firmware_update_ble_permissions );
                    else                                mSettingsInstance._permissions._flags &= ~( 1 << ModemDevice_Settings_Permissions.firmware_update_ble_permissions );
                }
                catch (Exception e){
                    Tracer.get().traceException(TAG, e.getMessage(), e);
                }
            }
        });
        // В меню Настройки - вкладка Обновление - переключатель "Запретить RS-485"
        mSwitchDisable485.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (mIsUpdating) return;
                    // Same set-or-clear scheme on the firmware_update_rs485_permissions bit.
                    if( mSwitchDisable485.isChecked() ) mSettingsInstance._permissions._flags |= ( 1 << ModemDevice_Settings_Permissions.firmware_update_rs485_permissions );
                    else                                mSettingsInstance._permissions._flags &= ~( 1 << ModemDevice_Settings_Permissions.firmware_update_rs485_permissions );
                }
                catch (Exception e){
                    Tracer.get().traceException(TAG, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Copies the held settings into all six controls, reversing the listener mappings: each switch
     * shows checked exactly when its bit in _flags is 1. Called from the LiveData observer and
     * after a watcher cuts an over-long string.
     */
    private void updateData(){
        // обновляем контролы
        try {
            // Raised before the first setText so that every watcher triggered during the copy
            // returns early.
            mIsUpdating = true;
            mEditTextUrl.setText(mSettingsInstance._ftp._url);
            mEditTextLogin.setText(mSettingsInstance._ftp._login);
            mEditTextPassword.setText(mSettingsInstance._ftp._password);

            mSwitchDisableGprs.setChecked((mSettingsInstance._permissions._flags & (1 << ModemDevice_Settings_Permissions.firmware_update_gsm_permissions)) != 0); // Запретить Gprs
            mSwitchDisableBle.setChecked((mSettingsInstance._permissions._flags & (1 << ModemDevice_Settings_Permissions.firmware_update_ble_permissions)) != 0); // Запретить BLE
            mSwitchDisable485.setChecked((mSettingsInstance._permissions._flags & (1 << ModemDevice_Settings_Permissions.firmware_update_rs485_permissions)) != 0); // Запретить RS-485
        }
        catch (Exception e){
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
        finally {
            // Cleared in finally so that a failure partway through cannot leave all listeners
            // muted.
            mIsUpdating = false;
        }
    }
}
