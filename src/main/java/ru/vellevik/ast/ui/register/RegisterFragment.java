/*
 * Shows the modem device's register archive. The upper area holds summary counters and the lower
 * area is a list of records. Buttons start an update, a full or partial read, a stop or a clear,
 * and one saves the list as a CSV file. Data comes from the ContextProvider singleton's LiveData,
 * which is observed through RegisterViewModel. UpdateRegisterRecords drains buffered records into
 * the shared list that the adapter displays. Local broadcasts enable or disable buttons while the
 * reader is busy. onCreateView must run first, because it sets mRootView and registers the
 * receiver. onActivityCreated then looks up the views and wires them.
 */
package ru.vellevik.ast.ui.register;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.vellevik.ast.MainActivity;
import ru.vellevik.ast.R;
import ru.vellevik.ast.astdata.ModemDevice_ArchAsyncInfo;
import ru.vellevik.ast.astdata.ModemDevice_RegisterRecord;
import ru.vellevik.ast.astdata.ModemDevice_ServiceCmd;
import ru.vellevik.ast.astdata.ModemDevice_Status;
import ru.vellevik.ast.astdata.ModemDevice_Version;
import ru.vellevik.ast.common.Common;
import ru.vellevik.ast.common.IntWraper;
import ru.vellevik.ast.context.ContextProvider;
import ru.vellevik.ast.helper.Tracer;

public class RegisterFragment extends Fragment
{
    //------------------------------ ВНУТРЕННИЙ КЛАСС : Адаптер для отображения в ListView ------------------------------
    //--------------------------------------------------------------------------------------------------------------
    class RegisterViewAdapter extends BaseAdapter
    {
        /**
         * This is the list passed in by onActivityCreated, ContextProvider's mRegisterRecords
         * itself. Records appended to that list elsewhere appear here once notifyDataSetChanged is
         * called.
         */
        private List<ModemDevice_RegisterRecord> mDataArray;
        LayoutInflater mInflater;
        Context mContext;

        /**
         * Keeps the context and an inflater built from it; getView uses the inflater to create
         * rows when no view is recycled.
         */
        public RegisterViewAdapter(Context context, List<ModemDevice_RegisterRecord> src)
        {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mDataArray = src;
        }

        /**
         * Flips the row's textExtra between shown and GONE, and an INVISIBLE row counts as hidden.
         * A row without a textExtra view is left unchanged, so a caller may pass any row.
         */
        public void ToggleExtraInfoVisibility(View anchorView)
        {
            TextView mTextExtra = anchorView.findViewById(R.id.textExtra);
            if (mTextExtra != null)
            {
                switch (mTextExtra.getVisibility())
                {
                    case View.VISIBLE:
                    { mTextExtra.setVisibility(View.GONE); } break;
                    case View.INVISIBLE:
                    case View.GONE:
                    { mTextExtra.setVisibility(View.VISIBLE); } break;
                }
            }
        }

        /**
         * The count follows the shared list's size at each call, so the list view sees appended or
         * cleared records after a refresh.
         */
        @Override
        public int getCount() { return mDataArray.size(); }

        @Override
        public Object getItem(int i) { return mDataArray.get(i); }

        /**
         * The id is just the position, so ids change whenever the list is cleared or reordered.
         */
        @Override
        public long getItemId(int i) { return i; }

        /**
         * Reuses the recycled row when the list view passes one and otherwise inflates a new row
         * with no parent. It then refills every text field from the record at this position.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            // These wrappers act as out-parameters: the ToString helpers below store a text color
            // in them, which is then applied to the matching TextView.
            IntWraper _descColor = new IntWraper();
            IntWraper _extraColor = new IntWraper();

            ViewGroup viewGroup;
            if (view != null)
            { viewGroup = (ViewGroup) view;}
            else
            {
                viewGroup = (ViewGroup)mInflater.inflate(R.layout.one_register_record, null);
            }

            ModemDevice_RegisterRecord dataRecord = mDataArray.get(position);

            TextView mTextPosNumber = viewGroup.findViewById(R.id.textPosNumber);
            TextView mTextRecordNumber = viewGroup.findViewById(R.id.textRecNumber);
            TextView mTextDateTime = viewGroup.findViewById(R.id.textDateTime);
            TextView mTextDescription = viewGroup.findViewById(R.id.textDescription);
            TextView mTextExtra = viewGroup.findViewById(R.id.textExtra);

            // Both numbers are shown one-based and padded to four digits. For example, position 0
            // shows "0001" and an _archCounter of 41 shows "0042".
            mTextPosNumber.setText(String.format(Locale.getDefault(),"%04d", position + 1));
            mTextRecordNumber.setText(String.format(Locale.getDefault(),"%04d", dataRecord._archCounter + 1));
            // The output is day.month.year time, and the stored year is an offset from 2000. A
            // record with Year 24, Mon 3, Day 7 at 9:05:00 shows "07.03.2024 09:05:00".
            mTextDateTime.setText(String.format(Locale.getDefault(),"%02d.%02d.%02d %02d:%02d:%02d",
                                        dataRecord._chrono.Day,dataRecord._chrono.Mon,(dataRecord._chrono.Year + 2000),
                                        dataRecord._chrono.Hour,dataRecord._chrono.Min,dataRecord._chrono.Sec));
            mTextDescription.setText(String.format(Locale.getDefault(),
                                        "%s", ModemDevice_RegisterRecord.Description_ToString(getContext(), dataRecord, _descColor)));
            mTextDescription.setTextColor(_descColor.getValue());
            mTextExtra.setText(String.format(Locale.getDefault(),
                                        "%s", ModemDevice_RegisterRecord.Extra_ToString(getContext(), dataRecord, _extraColor)));
            mTextExtra.setTextColor(_extraColor.getValue());

            return viewGroup;
        } // getView()
    }//class RegisterViewAdapter
    //--------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------

    public static final String TAG = RegisterFragment.class.getSimpleName();
    /**
     * Set in onCreateView and used by onActivityCreated for every view lookup, so onCreateView
     * must have run first.
     */
    private View mRootView;
    private RegisterViewModel mViewModel;

    /**
     * Created in onActivityCreated over the shared record list. It is also the source that
     * saveRegisterToCSV reads.
     */
    private RegisterViewAdapter mRecordsViewAdapter;

    private TextView mTextNumberOfRecords;
    private TextView mTextCapacity;
    private TextView mTextRecordsAvailable;
    private TextView mTextRegisterLooped;
    private TextView mTextRegisterIndex;

    private Button mButtonUpdate;
    private Button mButtonSave;
    private Button mButtonClear;
    private Button mButtonReadEntireArch;
    private Button mButtonReadPartialArch;
    private Button mButtonStopReadArch;

    private ListView mListRecords;

    //--------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------
    public static RegisterFragment newInstance()
    { return new RegisterFragment(); }

    /**
     * Inflates the layout without attaching it and registers for the reader busy/not-busy
     * broadcasts. A failed registration is only traced, and the view is still returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mRootView = inflater.inflate(R.layout.fragment_register, container, false);
        try
        {
            LocalBroadcastManager
                    .getInstance(getContext())
                    .registerReceiver(EventsReceiver, makeEventsFilter());
        }
        catch(Exception ex){ Tracer.get().traceException(TAG, ex.getMessage(), ex); }
        return mRootView;
    }


    /**
     * Unregisters the receiver that onCreateView registered, keeping the registration paired with
     * the view's lifetime.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        try
        {
            LocalBroadcastManager
                    .getInstance(getContext())
                    .unregisterReceiver(EventsReceiver);
        }
        catch(Exception ex){ Tracer.get().traceException(TAG, ex.getMessage().toString(), ex); }
    }

    /**
     * Binds the views, handlers and LiveData observers. Before returning, it fills the screen from
     * the current shared values.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The ViewModel is scoped to this fragment. Its getters return ContextProvider's LiveData,
        // so the data is shared rather than held by the ViewModel.
        mViewModel = new ViewModelProvider(this).get(RegisterViewModel.class);

        // The adapter is bound to the shared list, not a copy, so UpdateRegisterRecords changes
        // what is displayed by editing that list.
        mRecordsViewAdapter = new RegisterViewAdapter(getContext(), ContextProvider.getInstance().mRegisterDataCommon.mRegisterRecords);

        mTextNumberOfRecords = mRootView.findViewById(R.id.textNumberOfRecordsValue);
        mTextCapacity = mRootView.findViewById(R.id.textRegisterCapacityValue);
        mTextRecordsAvailable = mRootView.findViewById(R.id.textRecordsAvailableValue);
        mTextRegisterLooped = mRootView.findViewById(R.id.textRegisterLoopedValue);
        mTextRegisterIndex = mRootView.findViewById(R.id.textRegisterIndexValue);

        mButtonUpdate = mRootView.findViewById(R.id.buttonUpdate);
        mButtonSave = mRootView.findViewById(R.id.buttonSave);
        mButtonClear = mRootView.findViewById(R.id.buttonClear);
        mButtonReadEntireArch = mRootView.findViewById(R.id.buttonEntireRead);
        mButtonReadPartialArch = mRootView.findViewById(R.id.buttonPartialRead);
        mButtonStopReadArch = mRootView.findViewById(R.id.buttonStopRead);

        mListRecords = mRootView.findViewById(R.id.listArchRecords);

        // Присоединение к ListView адаптера (входные данные для его формирования)
        mListRecords.setAdapter(mRecordsViewAdapter);
        try
        {
            // ОБРАБОТЧИК : Показ подробних (дополнительной информации) вызова по короткому KLICKU по карточке записи
            mListRecords.setOnItemClickListener( new AdapterView.OnItemClickListener() {

                // A short tap on a record shows or hides that row's extra information.
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
                {
                    if(view != null)
                        mRecordsViewAdapter.ToggleExtraInfoVisibility(view);
                }
            });
        }
        catch (Exception ex)
        { Tracer.get().traceException(TAG, "Exception", ex); }

        // ПОДПИСКА : На изменения данных об архивах во VIEWMODEL
        try
        {
            // The observer is tied to the view lifecycle, so it stops with the view. The
            // getContext check skips updates while the fragment is detached.
            mArchInfo = mViewModel.getArchAsyncInfo();
            if (mArchInfo != null)
                mArchInfo.observe(getViewLifecycleOwner(), new Observer<ContextProvider.ModemDevice_ArchAsyncInfoEx>()
                {
                    @Override
                    public void onChanged(@Nullable ContextProvider.ModemDevice_ArchAsyncInfoEx val)
                    {   if(getContext() != null) UpdateData(val); }
                });
        }
        catch (Exception ex)
        { Tracer.get().traceException(TAG, "Exception", ex); }

        // ПОДПИСКА : На изменения записей журнала во VIEWMODEL
        try
        {
            // This follows the same pattern as the archive-info observer. Each change drains
            // buffered records into the displayed list.
            mArchRecords = mViewModel.getRegisterRecords();
            if (mArchRecords != null)
                mArchRecords.observe(getViewLifecycleOwner(), new Observer<ContextProvider.RegisterData_Live>()
                {
                    @Override
                    public void onChanged(@Nullable ContextProvider.RegisterData_Live val)
                    {   if(getContext() != null) UpdateRegisterRecords(val); }
                });
        }
        catch (Exception ex)
        { Tracer.get().traceException(TAG, "Exception", ex); }

        //--------------------------  О Б Р А Б О Т ЧИ К И   Б У Т О Н О В  --------------------------
        //------------------------------------------------------------------------------------------
        mButtonUpdate.setOnClickListener(new View.OnClickListener()
        {
            // With an active connection this asks the device for fresh register info as a regular
            // operation; otherwise it only shows the no-connection message.
            @Override
            public void onClick(View v)
            {
                try
                {
                    AppCompatActivity _appActivity = (AppCompatActivity)getActivity();
                    if(MainActivity.IsInActiveConnection())
                        MainActivity.startUpdateRegisterInfo(_appActivity, ContextProvider.ModemDevice_ArchAsyncInfoEx.tOperation.regular);
                    else
                        MainActivity.ShowNoConnectionMessageBox(_appActivity);
                }
                catch(Exception ex)
                { Tracer.get().traceException(TAG, ex.getMessage(), ex); }
            }
        });

        // Сохранить полученный ранее журнал в файл
        mButtonSave.setOnClickListener(new View.OnClickListener()
        {
            // Without external-storage permission this click only requests the permission and does
            // not open the picker. With permission it opens the save dialog with no initial
            // directory.
            @Override
            public void onClick(View v)
            {
                AppCompatActivity _appActivity = (AppCompatActivity)getActivity();
                if(!MainActivity.checkForExternalStoragePermission(_appActivity))
                    MainActivity.requestForExternalStoragePermission(_appActivity);
                else
                    saveFile(null);
            }
        });

        // The clear goes through the service-command path, which may ask for a password first.
        mButtonClear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            { startClearArch(); }
        });


        // Like the other read buttons, this starts a full register read only with an active
        // connection and otherwise shows the no-connection message.
        mButtonReadEntireArch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    AppCompatActivity _appActivity = (AppCompatActivity)getActivity();
                    if(MainActivity.IsInActiveConnection())
                        MainActivity.startEntireRegisterRead(_appActivity);
                    else
                        MainActivity.ShowNoConnectionMessageBox(_appActivity);
                }
                catch(Exception ex)
                { Tracer.get().traceException(TAG, ex.getMessage(), ex); }
            }
        });
        // This starts a partial register read under the same connection check.
        mButtonReadPartialArch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    AppCompatActivity _appActivity = (AppCompatActivity)getActivity();
                    if(MainActivity.IsInActiveConnection())
                        MainActivity.startPartialRegisterRead(_appActivity);
                    else
                        MainActivity.ShowNoConnectionMessageBox(_appActivity);
                }
                catch(Exception ex)
                { Tracer.get().traceException(TAG, ex.getMessage(), ex); }
            }
        });
        // This stops a running register read, again only when connected.
        mButtonStopReadArch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    AppCompatActivity _appActivity = (AppCompatActivity)getActivity();
                    if(MainActivity.IsInActiveConnection())
                        MainActivity.stopRegisterRead(_appActivity);
                    else
                        MainActivity.ShowNoConnectionMessageBox(_appActivity);
                }
                catch(Exception ex)
                { Tracer.get().traceException(TAG, ex.getMessage(), ex); }
            }
        });

        // The screen is filled immediately from the current values. LiveData also delivers the
        // current value to observers once they become active, so both update methods must tolerate
        // being called again with the same value. A null value makes UpdateData throw, and the
        // exception is only traced.
        UpdateData(ContextProvider.getInstance().getArchAsyncInfo().getValue());
        UpdateRegisterRecords(ContextProvider.getInstance().getRegisterRecords().getValue());
    }
    //-----------------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------------
    private MutableLiveData<ContextProvider.ModemDevice_ArchAsyncInfoEx>  mArchInfo;
    /**
     * Kept as a field like mArchInfo. It is assigned in onActivityCreated and observed there.
     */
    MutableLiveData<ContextProvider.RegisterData_Live>  mArchRecords;

    //============================== ОБРАБОТЧИКИ СИСТЕМНЫХ СОБЫТИЙ ==============================
    //---------------------------------------------------------------------------------------
    private static IntentFilter makeEventsFilter()
    {
        // Matches only these two action strings, and senders must use exactly the same text for
        // onReceive to react.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_READER_IS_BUSY");
        filter.addAction("ACTION_READER_ISNOT_BUSY");
        return filter;
    }
    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
    private final BroadcastReceiver EventsReceiver = new BroadcastReceiver()
    {
        // "busy" disables and "not busy" enables the buttons; any other action is ignored.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String strAction = intent.getAction();
            if(strAction.equals("ACTION_READER_IS_BUSY"))
            { UpdateUIControls(false); }
            if(strAction.equals("ACTION_READER_ISNOT_BUSY"))
            { UpdateUIControls(true); }
        } // onReceive()
    };
    //=====================================================================================

    private void UpdateUIControls(boolean enabled)
    {
        // Only the Update and Clear buttons are switched here. The read and stop buttons are shown
        // or hidden by UpdateRegisterRecords instead.
        Button _rgButtons[] =
                {
                        mButtonUpdate, mButtonClear
                };
        Context _context = getContext();
        try
        {
            int _activeColor = ContextCompat.getColor(_context, R.color.colorAccent);
            int _inactiveColor = ContextCompat.getColor(_context, R.color.colorDarkGray);
            // The null check is needed because the receiver is registered in onCreateView, before
            // onActivityCreated assigns the buttons. A broadcast in between would otherwise hit
            // null fields.
            for (int _i = 0; _i < _rgButtons.length; _i++)
                if (_rgButtons[_i] != null)
                {
                    _rgButtons[_i].setEnabled(enabled);
                    _rgButtons[_i].setTextColor(enabled ? _activeColor : _inactiveColor);
                }
        }
        catch (Exception ex)
        { Tracer.get().traceException(TAG, ex.getMessage(), ex); }
    }
    //---------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------
    private void UpdateData(ContextProvider.ModemDevice_ArchAsyncInfoEx val)
    {
        // Shows the register archive's counters from the archive info. Any exception, such as a
        // null value, is traced and leaves the fields unchanged.
        try
        {
            Resources _res = getResources();

            // The register's entry in _archInfo is selected by the enum ordinal, so the array
            // order must match the tAsyncArchive declaration order.
            int _index = ModemDevice_ArchAsyncInfo.tAsyncArchive.Register_AsyncArchive.ordinal();

            ModemDevice_ArchAsyncInfo.ModemDevice_ArchAsyncInfoOne _infoOne = val.mArchInfo._archInfo[_index];

            // The loop flag is the bit whose position is IsLoop_Bits' ordinal. If that ordinal
            // were 2, the mask would be 1 << 2 = 4.
            boolean _bIsLooped = ((_infoOne._bits & (1 << ModemDevice_ArchAsyncInfo.tBits.IsLoop_Bits.ordinal())) != 0);

            // Numbers are shown only after a finished, successful read. While a read is executing
            // or after a failure, every field shows "---".
            if(!val.mExecuting && val.mReadResult)
            {
                mTextNumberOfRecords.setText(String.format(Locale.getDefault(), "%d", val.mArchInfo._totalCounter));
                mTextCapacity.setText(String.format(Locale.getDefault(), "%d", _infoOne._maxCount));
                // A looped register is full, so all capacity is available; otherwise only the
                // slots up to the write index are. With _maxCount 1000 and _indexToWrite 250, this
                // shows 250 when not looped and 1000 when looped.
                mTextRecordsAvailable.setText(String.format(Locale.getDefault(), "%d", (_bIsLooped ? _infoOne._maxCount : _infoOne._indexToWrite)));
                mTextRegisterLooped.setText(_res.getString(_bIsLooped ? R.string.common_yes : R.string.common_no));
                mTextRegisterIndex.setText(String.format(Locale.getDefault(), "%d", _infoOne._indexToWrite));
            }
            else
            {
                mTextNumberOfRecords.setText("---");
                mTextCapacity.setText("---");
                mTextRecordsAvailable.setText("---");
                mTextRegisterLooped.setText("---");
                mTextRegisterIndex.setText("---");
            }
        }
        catch (Exception ex)
        { Tracer.get().traceException(TAG, ex.getMessage(), ex); }
    }
    //-----------------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------------
    private void UpdateRegisterRecords(ContextProvider.RegisterData_Live val)
    {
        // Drains the records buffered in mRegisterDataCommon and appends them to the displayed
        // list. It also switches the read and stop buttons by read state and refreshes the list
        // view.
        try
        {
            // This is a temporary list that PopRecords fills. It keeps the drained batch separate
            // from the displayed list until the state switch has run.
            List<ModemDevice_RegisterRecord> _vals = new ArrayList<ModemDevice_RegisterRecord>();
            List<ModemDevice_RegisterRecord> _records = ContextProvider.getInstance().mRegisterDataCommon.mRegisterRecords;
            // Извлекаем накопленные записи журнала из буфера обмена
            ContextProvider.getInstance().mRegisterDataCommon.PopRecords(_vals);
            // On start, the list is cleared before the batch is appended, so records popped in the
            // same call as start are kept. On stop, the read buttons return. Other states only
            // append.
            switch(val.mState)
            {
                case start:
                {
                    // Each new read starts from an empty list, so a second read does not duplicate
                    // earlier records.
                    ContextProvider.getInstance().mRegisterDataCommon.mRegisterRecords.clear();
                    mButtonReadEntireArch.setVisibility(View.GONE);
                    mButtonReadPartialArch.setVisibility(View.GONE);
                    mButtonStopReadArch.setVisibility(View.VISIBLE);
                } break;
                case stop:
                {
                    mButtonReadEntireArch.setVisibility(View.VISIBLE);
                    mButtonReadPartialArch.setVisibility(View.VISIBLE);
                    mButtonStopReadArch.setVisibility(View.GONE);
                } break;
            }
            // Appended in buffer order after any clear above, so the list grows across calls
            // during a read.
            for(int _i=0; _i<_vals.size(); _i++)
            {
                // Добавляем элементы массива VALS в ... в массив ITEMS адаптера при помощи метода add(…).
                // Размерность массива СПИСОК ЗАПИСЕЙ увеличивается с каждым вызовом метода add(…).
                _records.add(_vals.get(_i));
            }
            // Нравится или нет, а когда данные в массиве ITEMS изменяются (добавляются/удаляются
            // записи), мы обязаны уведомить ListView об изменении данных в массиве ITEMS так как
            // этого требует паттерн проектирования Model-View-Controller (MVC).
            mRecordsViewAdapter.notifyDataSetChanged();
        }
        catch (Exception ex)
        { Tracer.get().traceException(TAG, ex.getMessage(), ex); }
    }
    //=======================================================================================
    //=======================================================================================
    //=======================================================================================
    //=======================================================================================
    //=======================================================================================
    // ОБРАБОТЧИКИ КНОПОК УПРАВЛЕНИЯ
    //----------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------

    private void startClearArch()
    {
        // Prepares the shared service command as an erase of the archive and hands it to the
        // password-aware sender. _cmd is set after Clear() so the erase code is the value left for
        // the send.
        try
        {
            ContextProvider _context = ContextProvider.getInstance();
            _context.mServiceDataCommon.mServiceCmd4Test.Clear();
            _context.mServiceDataCommon.mServiceCmd4Test._cmd = ModemDevice_ServiceCmd.tServiceCmdCode.erase_async_arch_service_cmd.ordinal();
            startPassAccessServiceCommand();
        }
        catch (Exception ex)
        { Tracer.get().traceException(TAG, ex.getMessage(), ex); }
    }
    //----------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------
    public void startPassAccessServiceCommand()
    {
        // Sends the prepared service command only with an active connection. It first asks for a
        // password when no pass operation is stored and the device AccessLevel is below 1. With a
        // stored value or level 1 or more, the command starts at once. A null status or pass value
        // throws, and the exception is only traced.
        try
        {
            AppCompatActivity _appActivity = (AppCompatActivity)getActivity();
            if(MainActivity.IsInActiveConnection())
            {
                ModemDevice_Status _status =
                        ContextProvider.getInstance().getStatusData().getValue();

                String _passAccessOp = ContextProvider.getInstance().getUserPassOp().getValue();
                if ((_passAccessOp.isEmpty()) && (_status.AccessLevel < 1))
                    MainActivity.onGetPass(MainActivity.AFTER_PASS_OPERATION_SERVICE_COMMAND, _appActivity);
                else
                    MainActivity.startServiceCommand(_appActivity);
            }
            else
                MainActivity.ShowNoConnectionMessageBox(_appActivity);
        }
        catch (Exception ex)
        { Tracer.get().traceException(TAG, ex.getMessage(), ex); }
    }
    //=======================================================================================
    //=======================================================================================
    private void saveFile(Uri pickerInitialUri)
    {
        // The device version supplies the suggested file name. If it is missing, formatting throws
        // and the default name below is kept.
        ModemDevice_Version _version = ContextProvider.getInstance().getVersionData().getValue();
        // Выбор файла -> НАЧАЛО

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        // An openable document is required, so the result URI can be opened for writing in
        // onSaveFilePathSelected.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // This is the fallback name, used when any part of the version-based name cannot be
        // formatted.
        String _fileName = "register.csv";
        try
        {
            // The name is device, model, the serial padded to eight digits, and the date. A serial
            // of 1234 becomes "00001234" between the model and the date.
            _fileName = String.format(Locale.getDefault(), "%s %s %08d %s.csv",
                    _version.Manuf.StrDevice,
                    _version.Manuf.StrModel,
                    _version.Serial,
                    Common.getStrDate());
        }
        catch(Exception ex)
        {}
        intent.putExtra(Intent.EXTRA_TITLE, _fileName);

        // The flag stays true while the picker is open and is reset in onActivityResult for this
        // request code.
        ContextProvider.getInstance().mMainActivityData.mDisableBreakConnection = true;
        // Optionally, specify a URI for the directory that should be opened in
        // the system file picker before your app creates the document.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);
        // The chosen location returns through onActivityResult under request code 1.
        startActivityForResult(intent, BROWSE_FILES_ACTIVITY_FOR_SAVE);
        // Выбор файла -> КОНЕЦ
    }
    //=======================================================================================
    //=======================================================================================
    public static final int BROWSE_FILES_ACTIVITY_FOR_SAVE = 1;

    //------------------- ПОЛУЧЕНИЕ РЕЗУЛЬТАТОВ ВЫБОРА ИМЕНИ ФАЙЛА ДЛЯ СОХРАНЕНИЯ -------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only results for the save request are handled here; other request codes pass through
        // untouched.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == BROWSE_FILES_ACTIVITY_FOR_SAVE)
        {
            // The flag is reset before the result check, so a cancelled picker also clears it.
            ContextProvider.getInstance().mMainActivityData.mDisableBreakConnection = false;
            // A cancelled or failed picker returns silently without a message.
            if (resultCode != Activity.RESULT_OK)
            return;
                onSaveFilePathSelected(data);
        }
    }
    //---------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------
    private void onSaveFilePathSelected(Intent data)
    {
        // Opens the chosen URI for writing and writes the CSV. A null intent or URI shows the
        // file-not-found message, and a write failure shows the exception text.
        Resources _res = getResources();
        AppCompatActivity _appActivity = (AppCompatActivity)getActivity();

        Uri _uri = null;
        if (data != null)
            _uri = data.getData();

        if (_uri != null)
        {
            // Для СОХРАНЕНИЯ файлов -> ОТКРЫВАЕМ ПОТОК
            try (ParcelFileDescriptor _parcelFileDescriptor = _appActivity.getContentResolver().openFileDescriptor(_uri, "w");
                 FileOutputStream _fileOutputStream = new FileOutputStream(_parcelFileDescriptor.getFileDescriptor()))
            {
                // Truncating first means a shorter export does not leave the tail of an older,
                // longer file behind.
                _fileOutputStream.getChannel().truncate(0); // Clean previous content in file

                saveRegisterToCSV(_fileOutputStream);
            }
            catch (Exception ex)
            {
                // If showing the exception text itself throws, a generic file-not-found message is
                // shown and the second exception is traced.
                try
                {
                    MainActivity.onMessageBox(_res.getString(R.string.message_box_information),
                                                ex.getMessage(), 0, _appActivity);

                    Tracer.get().traceException(TAG, ex.getMessage(), ex);
                }
                catch(Exception ex2)
                {
                    MainActivity.onMessageBox(_res.getString(R.string.message_box_information),
                                                _res.getString(R.string.message_file_not_found),
                                                0, _appActivity);

                    Tracer.get().traceException(TAG, ex2.getMessage(), ex2);
                }
            }
            //---------------------------------------------------------------------------------------
            //---------------------------------------------------------------------------------------
        }
        else
        {
            // Файл не выбран
            MainActivity.onMessageBox(_res.getString(R.string.message_box_information),
                                        _res.getString(R.string.message_file_not_found),
                                        0, _appActivity);
        }
    }
    //---------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------
    private void saveRegisterToCSV(FileOutputStream inFileOutStream) throws IOException
    {
        // Builds the whole file in one string and writes it once. Each record is one line of five
        // semicolon-separated fields, with a trailing ";" and CRLF. An empty list writes an empty
        // file.
        try
        {
            String _sLine = "";

            // This reads through the adapter, so the export matches exactly what the list shows,
            // in the same order.
            for (int _i = 0; _i < mRecordsViewAdapter.getCount(); _i++)
            {
                ModemDevice_RegisterRecord _dataRecord =
                        (ModemDevice_RegisterRecord)mRecordsViewAdapter.getItem(_i);
                // Парам.1 НОМЕР ВЫЗОВА (не из журнала, а позиция в списке)
                _sLine += String.format(Locale.getDefault(),"%04d", (_i + 1));
                _sLine += ";";

                // Парам.2 НОМЕР ЗАПИСИ В JOURNAL
                _sLine += String.format(Locale.getDefault(),"%04d", (_dataRecord._archCounter + 1));
                _sLine += ";";

                // Парам.3 ВРЕМЯ ВОЗНИКНОВЕНИЯ
                _sLine += String.format(Locale.getDefault(),
                        "%02d.%02d.%02d %02d:%02d:%02d",
                        _dataRecord._chrono.Day,
                        _dataRecord._chrono.Mon,
                        (_dataRecord._chrono.Year + 2000),
                        _dataRecord._chrono.Hour,
                        _dataRecord._chrono.Min,
                        _dataRecord._chrono.Sec
                        );
                _sLine += ";";

                // Парам.4 ОПИСАНИЕ
                _sLine += ModemDevice_RegisterRecord.Description_ToString(getContext(), _dataRecord, null);
                _sLine += ";";

                // Парам.5 ДОПОЛНИТЕЛЬНО
                String _strExtra = ModemDevice_RegisterRecord.Extra_ToString(getContext(), _dataRecord, null);
                // These signs have no CP1251 encoding, so they are spelled as ">=" and "<=" before
                // the text is encoded below.
                _strExtra = _strExtra.replace("\u2265", ">=");
                _strExtra = _strExtra.replace("\u2264", "<=");
                _sLine += _strExtra;
                _sLine += ";";

                // Концовка
                _sLine += "\r\n";
            }
            // The single-byte CP1251 encoding applies to every character in the file.
            inFileOutStream.write(_sLine.getBytes("CP1251"));
        }
        catch(Exception ex)
        {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
            // The caller reports the failure to the user.
            throw ex;
        }
    }

}
