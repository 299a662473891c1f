/*
 * Displays a modem device's SIM panels, a common signal indicator, the current GSM command (task,
 * operation, result, abonent, server, attempt) and a strip of five child pages. Status LiveData
 * obtained through LaunchingViewModel drives UpdateData, which also reads the settings from
 * ContextProvider and fills the SIM panels and command block. A local broadcast receiver,
 * registered in onCreateView and removed in onDestroyView, enables or disables the SIM-switch
 * button while the reader reports itself busy. The layout is inflated in onCreateView but every
 * child view is looked up in onActivityCreated, so the update methods rely on that order.
 */
package ru.vellevik.ast.ui.launching;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;

import ru.vellevik.ast.MainActivity;
import ru.vellevik.ast.R;
import ru.vellevik.ast.astdata.ModemDevice_Settings;
import ru.vellevik.ast.astdata.ModemDevice_Status;
import ru.vellevik.ast.astdata.ModemDevice_Status.tGSMCmdResult;
import ru.vellevik.ast.astdata.ModemDevice_Status.tGSMCmdStatus;
import ru.vellevik.ast.astdata.ModemDevice_Status.tGSMCmdTask;
import ru.vellevik.ast.common.HeightWrappingViewPager;
import ru.vellevik.ast.context.ContextProvider;
import ru.vellevik.ast.helper.Tracer;
import ru.vellevik.ast.ui.launching.pages.LaunchingFragmentAbonent;
import ru.vellevik.ast.ui.launching.pages.LaunchingFragmentClockSync;
import ru.vellevik.ast.ui.launching.pages.LaunchingFragmentFlowmeter;
import ru.vellevik.ast.ui.launching.pages.LaunchingFragmentSms;
import ru.vellevik.ast.ui.status.pages.StatusFragmentCommon;

public class LaunchingFragment extends Fragment {

    /**
     * Used as the tag for every Tracer call in this fragment.
     */
    public static final String TAG = LaunchingFragment.class.getSimpleName();

    /**
     * Obtained in onActivityCreated; only its status LiveData is used here.
     */
    private LaunchingViewModel mViewModel;

    /**
     * Kept after inflation because onActivityCreated looks up every child view from it.
     */
    private View mRootView;

    /**
     * Both SIM panels contain children with the same ids, so each set is looked up inside its own
     * panel; UpdateData_SIMCtrl uses the SIM1 set for index 0 and the SIM2 set for index 1.
     */
    private View mCtrlSIM1;
    private View mCtrlSIM2;
    private ProgressBar mCtrlSIM1Progress;
    private ProgressBar mCtrlSIM2Progress;
    private ImageView mCtrlSIM1Image;
    private ImageView mCtrlSIM2Image;
    private TextView mCtrlSIM1Sim;
    private TextView mCtrlSIM2Sim;
    private TextView mCtrlSIM1SignalStrength;
    private TextView mCtrlSIM2SignalStrength;
    private TextView mCtrlSIM1Operator;
    private TextView mCtrlSIM2Operator;
    /**
     * Common signal indicator, filled by StatusFragmentCommon.setSignalStrengthInfo rather than by
     * the per-SIM code.
     */
    private ImageView mImageSignalStrength;
    private TextView mTextSignalStrength;
    private Button mButtonSwitchSim;

    /**
     * Value fields of the current GSM command block, filled by UpdateData_Common.
     */
    private TextView mTextTask;
    private TextView mTextOperation;
    private TextView mTextResult;
    private TextView mTextAbonent;
    private TextView mTextServer;
    private TextView mTextAttempt;

    /**
     * Takes no arguments and passes none to the fragment.
     */
    public static LaunchingFragment newInstance() {
        return new LaunchingFragment();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_launching, container, false);

        // подписка на получение широковещательных сообщений

        try {
            // The receiver is registered before onActivityCreated has found mButtonSwitchSim, so a
            // broadcast may arrive while that field is still null; UpdateUIControls checks for
            // this. A registration failure is only traced and the view is still returned.
            LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(
                        EventsReceiver,
                        makeEventsFilter()
                );
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // отписываемся от получения широковещательных сообщений
        try {
            // Matches the registration in onCreateView, so the receiver stops calling
            // UpdateUIControls once the view it changes is gone.
            LocalBroadcastManager.getInstance(getContext())
                    .unregisterReceiver(EventsReceiver);
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage().toString(), e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view model is scoped to this fragment, but the data it returns comes from the
        // ContextProvider singleton, not from the view model.
        mViewModel = new ViewModelProvider(this).get(LaunchingViewModel.class);
        try {
            // Observing with the view lifecycle owner removes the observer with the view; LiveData
            // delivers only once that lifecycle is started, so the view lookups below are done
            // before the first UpdateData call.
            mViewModel.getData().observe(getViewLifecycleOwner(), new Observer<ModemDevice_Status>() {
                @Override
                public void onChanged(ModemDevice_Status data) {
                    // UpdateData resolves colours through the context, so updates are skipped
                    // while detached; null status values are ignored as well.
                    if (LaunchingFragment.this.getContext() != null && data != null)
                        UpdateData(data);
                }
            });
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "onActivityCreated 1", e);
        }


        // Вкладки

        try {
            // The child fragment manager is used because the pages are nested inside this
            // fragment.
            pagerAdapter = new LaunchingFragment.LaunchingFragmentPagerAdapter(getChildFragmentManager());
            viewPager = mRootView.findViewById(R.id.view_pager);

            // Size.ordinal() equals the number of pages (5), so every page is kept alive instead
            // of being destroyed when it is swiped out of view.
            viewPager.setOffscreenPageLimit(tTabs.Size.ordinal());

            viewPager.setAdapter(pagerAdapter);
            tabLayout = mRootView.findViewById(R.id.tab_layout);
            tabLayout.setupWithViewPager(viewPager);
            // Every tab gets the custom layout before setTabLayoutIcons runs, because that method
            // fills the custom view's image and text.
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                tabLayout.getTabAt(i).setCustomView(R.layout.settings_tab_layout);
            }
            setTabLayoutIcons();
            // Keeps tab colours in step with the selection after the initial colouring done by
            // setTabLayoutIcons; reselecting changes nothing.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    setTabItemColor(tab, selectedTabIconColor);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    setTabItemColor(tab, deselectedTabIconColor);
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        } catch(Exception e) {
            Tracer.get().traceException(TAG, "onActivityCreated 1", e);
        }


        // SIM

        mCtrlSIM1 = mRootView.findViewById(R.id.ctrlSIM1);
        mCtrlSIM1Sim = mCtrlSIM1.findViewById(R.id.textSIMNumber);
        mCtrlSIM1Image = mCtrlSIM1.findViewById(R.id.imageSIMcard);
        mCtrlSIM1Progress = mCtrlSIM1.findViewById(R.id.progressSignalStrength);
        mCtrlSIM1SignalStrength = mCtrlSIM1.findViewById(R.id.textSignalStrength);
        mCtrlSIM1Operator = mCtrlSIM1.findViewById(R.id.textOperator);
        // The label text is fixed per panel; UpdateData_SIMCtrl only changes its colour.
        mCtrlSIM1Sim.setText("SIM1");

        mCtrlSIM2 = mRootView.findViewById(R.id.ctrlSIM2);
        mCtrlSIM2Sim = mCtrlSIM2.findViewById(R.id.textSIMNumber);
        mCtrlSIM2Image = mCtrlSIM2.findViewById(R.id.imageSIMcard);
        mCtrlSIM2Progress = mCtrlSIM2.findViewById(R.id.progressSignalStrength);
        mCtrlSIM2SignalStrength = mCtrlSIM2.findViewById(R.id.textSignalStrength);
        mCtrlSIM2Operator = mCtrlSIM2.findViewById(R.id.textOperator);
        mCtrlSIM2Sim.setText("SIM2");

        mImageSignalStrength = mRootView.findViewById(R.id.imageSignalStrength);
        mTextSignalStrength = mRootView.findViewById(R.id.textCommonSignalStrength);

        mButtonSwitchSim = mRootView.findViewById(R.id.buttonSwitchSim);
        // Without a connection a message box is shown. With one, if the operation password is
        // empty and the device access level is below 1, the password is requested with
        // AFTER_PASS_OPERATION_SWITCH_SIM so the switch can follow it; otherwise the switch starts
        // at once.
        mButtonSwitchSim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // переключение SIM-карт
                if (MainActivity.IsInActiveConnection()) {
                    ModemDevice_Status data = ContextProvider.getInstance().getStatusData().getValue();
                    String pass = ContextProvider.getInstance().getUserPassOp().getValue();
                    if (pass.isEmpty() && data.AccessLevel < 1) {
                        MainActivity.onGetPass(MainActivity.AFTER_PASS_OPERATION_SWITCH_SIM, (AppCompatActivity)LaunchingFragment.this.getActivity());
                    } else {
                        MainActivity.startSwitchSim((AppCompatActivity) LaunchingFragment.this.getActivity());
                    }
                } else {
                    MainActivity.ShowNoConnectionMessageBox((AppCompatActivity)LaunchingFragment.this.getActivity());
                }
            }
        });

        mTextTask = mRootView.findViewById(R.id.textTaskValue);
        mTextOperation = mRootView.findViewById(R.id.textOperationValue);
        mTextResult = mRootView.findViewById(R.id.textResultValue);
        mTextAbonent = mRootView.findViewById(R.id.textAbonentValue);
        mTextServer = mRootView.findViewById(R.id.textServerValue);
        mTextAttempt = mRootView.findViewById(R.id.textAttemptValue);
    }

    /**
     * Declaration order is page order. Size is a sentinel whose ordinal (5) is the page count used
     * by getCount and the offscreen limit, so a new page must be declared before it.
     */
    private enum tTabs {
        Abonent1,
        Abonent2,
        SMS,
        ClockSync,
        Flowmeter,

        Size;

        /**
         * Cached because values() builds a new array on each call. The array includes Size, so
         * fromOrdinal(5) returns Size rather than null; only negative values or values above 5
         * give null.
         */
        private static tTabs[] allValues = values();

        public static tTabs fromOrdinal(int n) {
            if (n < 0 || n >= allValues.length)
                return null;
            return allValues[n];
        }
    };

    /**
     * An inner, non-static class so getPageTitle can reach the fragment's getResources.
     */
    public class LaunchingFragmentPagerAdapter extends FragmentPagerAdapter {

        public LaunchingFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;

            // The two abonent pages share one class and differ by index 0 and 1. Position 5 would
            // map to Size, reach the default branch, be traced and return null, but getCount
            // limits positions to 0 to 4.
            tTabs tab = tTabs.fromOrdinal(position);
            if (tab != null) switch (tab) {
                case Abonent1 : fragment = LaunchingFragmentAbonent.newInstance(0);     break;
                case Abonent2 : fragment = LaunchingFragmentAbonent.newInstance(1);     break;
                case SMS :      fragment = LaunchingFragmentSms.newInstance(0);         break;
                case ClockSync: fragment = LaunchingFragmentClockSync.newInstance(0);   break;
                case Flowmeter: fragment = LaunchingFragmentFlowmeter.newInstance(0);  break;
                default:
                    Tracer.get().traceException(TAG, String.format("Unexpected tab number %d", position), null);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return tTabs.Size.ordinal();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            tTabs tab = tTabs.fromOrdinal(position);
            if (tab != null) switch (tab) {
                case Abonent1 : return getResources().getString(R.string.launching_pages_abonent1);
                case Abonent2 : return getResources().getString(R.string.launching_pages_abonent2);
                case SMS :      return getResources().getString(R.string.launching_pages_sms);
                case ClockSync: return getResources().getString(R.string.launching_pages_clocksync);
                case Flowmeter: return getResources().getString(R.string.launching_pages_flowmeter);
            }
            // Fallback title for Size or an unknown position, for example position 5 gives "TAB
            // 6".
            return "TAB " + (position + 1);
        }
    }

    LaunchingFragmentPagerAdapter pagerAdapter;
    HeightWrappingViewPager viewPager;
    TabLayout tabLayout;

    /**
     * These hold colour resource ids, not colour values; setTabItemColor resolves them with
     * ContextCompat.getColor.
     */
    static final int deselectedTabIconColor = R.color.colorTabIconColor;
    static final int selectedTabIconColor = R.color.colorTabIconSelectedColor;

    /**
     * SRC_IN keeps each icon's shape and alpha but replaces its colour. The tab's own icon and the
     * custom view's image and text are all tinted, because the custom view is what the tab
     * displays.
     */
    private void setTabItemColor(TabLayout.Tab tabItem, int color) {
        int iColor = ContextCompat.getColor(getContext(), color);
        tabItem.getIcon().setColorFilter(iColor, PorterDuff.Mode.SRC_IN);
        View view = tabItem.getCustomView();
        if (view != null) {
            ImageView image = view.findViewById(R.id.image);
            image.setColorFilter(iColor, PorterDuff.Mode.SRC_IN);
            TextView text = view.findViewById(R.id.text);
            text.setTextColor(iColor);
        }
    }

    private void setTabLayoutIcons() {
        // The selection is read once so the first colouring matches the current tab; later changes
        // come through the listener set in onActivityCreated.
        int selectedTabIdx = tabLayout.getSelectedTabPosition();
        for (int i = 0;  i < pagerAdapter.getCount(); i++) {
            // Placeholder icon for an ordinal with no case below, which among positions 0 to 4
            // does not occur.
            int idRes = R.drawable.ic_add_circle_black_24dp;
            tTabs tab = tTabs.fromOrdinal(i);
            if (tab != null) switch (tab) {
                case Abonent1 : idRes = R.drawable.ic_one2;         break;
                case Abonent2 : idRes = R.drawable.ic_two2;         break;
                case SMS      : idRes = R.drawable.ic_sms;          break;
                case ClockSync: idRes = R.drawable.ic_clocksync;    break;
                case Flowmeter:idRes = R.drawable.ic_status_flowmeter; break;
            }
            if (idRes != -1) {
                TabLayout.Tab tabItem = tabLayout.getTabAt(i);
                tabItem.setIcon(idRes);
                int idColor = ((selectedTabIdx == i) ? selectedTabIconColor : deselectedTabIconColor);
                setTabItemColor(tabItem, idColor);
                View view = tabItem.getCustomView();
                if (view != null) {
                    ImageView image = view.findViewById(R.id.image);
                    image.setImageResource(idRes);
                    TextView text = view.findViewById(R.id.text);
                    // Uses the adapter's title so the custom view shows the same text as
                    // getPageTitle.
                    text.setText(pagerAdapter.getPageTitle(i));
                }
            }
        }
    }

    /**
     * Приёмник широковещательных событий
     */
    private final BroadcastReceiver EventsReceiver = new BroadcastReceiver() {
        // Only the two reader actions are acted on: busy disables the switch button and not busy
        // enables it; any other action is ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Чтение состояния модуля
            if(action.equals("ACTION_READER_IS_BUSY"))
                UpdateUIControls(false);
            if(action.equals("ACTION_READER_ISNOT_BUSY"))
                UpdateUIControls(true);
        }
    };

    /**
     * Получить фильтр для приёма широковещательных сообщений
     * @return Фильтр сообщений
     */
    private static IntentFilter makeEventsFilter() {
        // Accepts exactly the two action strings that EventsReceiver checks for.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_READER_IS_BUSY");
        intentFilter.addAction("ACTION_READER_ISNOT_BUSY");
        return intentFilter;
    }

    // Установка состояния элементов управления
    private void UpdateUIControls(boolean on) {
        // Enabled uses the accent colour and disabled dark gray, so the button's state is visible
        // from its text colour as well.
        Context context = getContext();
        int idColorEnable  = ContextCompat.getColor(context, R.color.colorAccent);
        int idColorDisable = ContextCompat.getColor(context, R.color.colorDarkGray);

        // Null until onActivityCreated has looked up the button, since the receiver is already
        // registered by then.
        if (mButtonSwitchSim != null) {
            mButtonSwitchSim.setEnabled(on);
            mButtonSwitchSim.setTextColor(!on ? idColorDisable : idColorEnable);
        }
    }

    /**
     * Обновление данных на экране
     *
     * @param data Общие данные
     */
    private void UpdateData(ModemDevice_Status data) {
        try {

            Context context = getContext();

            // When settings are not loaded yet a default-constructed object is used, so the SIM
            // counts below come from its _sim array.
            ModemDevice_Settings settings = ContextProvider.getInstance().getSettingsData().getValue();
            if (settings == null)
                settings = new ModemDevice_Settings();

            int countOfRealSims = 0;
            for (int i = 0; i < settings._sim.length; i++)
                if (settings._sim[i]._active > 0)
                    countOfRealSims++;

            // A SIM panel is shown when that SIM is active or when none is; the switch button is
            // shown for zero or more than one active SIM. Example: only SIM2 active gives a count
            // of 1, so the SIM1 panel and the button are hidden and the SIM2 panel is shown.
            mCtrlSIM1.setVisibility(settings._sim[0]._active > 0 || countOfRealSims == 0 ? View.VISIBLE : View.GONE);
            mButtonSwitchSim.setVisibility(countOfRealSims == 0 || countOfRealSims > 1 ? View.VISIBLE : View.GONE);
            mCtrlSIM2.setVisibility(settings._sim[1]._active > 0 || countOfRealSims == 0 ? View.VISIBLE : View.GONE);

            UpdateData_SIMCtrl(0, settings, data);
            UpdateData_SIMCtrl(1, settings, data);

            StatusFragmentCommon.setSignalStrengthInfo(context, data, mImageSignalStrength, mTextSignalStrength);

            UpdateData_Common(settings, data);
        } catch (Exception e) {
            // Any exception is traced and stops the update, leaving whatever was already set on
            // screen.
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    /**
     * Обновление данных блока SIM1/SIM2
     *
     * @param SimN 0 - SIM1, 1 - SIM2
     * @param data Данные
     */
    private void UpdateData_SIMCtrl(int SimN, ModemDevice_Settings settings, ModemDevice_Status data) {
        // Colours are resolved from the current context on each call.
        int idColorRed = ContextCompat.getColor(getContext(), R.color.colorRed);
        int idColorGoldenrod = ContextCompat.getColor(getContext(), R.color.colorGoldenrod);
        int idColorPink = ContextCompat.getColor(getContext(), R.color.colorPink);
        int idColorDarkGreen = ContextCompat.getColor(getContext(), R.color.colorDarkGreen);
        int idColorDarkDarkGray = ContextCompat.getColor(getContext(), R.color.colorDarkDarkGray);
        int idColorGray      = ContextCompat.getColor(getContext(), R.color.colorDarkGray);
        int idColorBlue = ContextCompat.getColor(getContext(), R.color.colorDarkBlue);

        TextView   textSim = (SimN == 0 ? mCtrlSIM1Sim : mCtrlSIM2Sim);
        ImageView  imageSim = (SimN == 0 ? mCtrlSIM1Image : mCtrlSIM2Image);
        ProgressBar progress = (SimN == 0 ? mCtrlSIM1Progress : mCtrlSIM2Progress);
        TextView   textSignalStrength = (SimN == 0 ? mCtrlSIM1SignalStrength : mCtrlSIM2SignalStrength);
        TextView   textOperator = (SimN == 0 ? mCtrlSIM1Operator : mCtrlSIM2Operator);

        // ActiveSim is compared with SimN, so it uses the same 0-based numbering as the panel
        // index.
        int ActiveSim = data.ActiveSim;
        boolean GsmOn = data.GsmOn > 0;
        int SignalStrength = ( SimN == 0 ? data.SignalStrengthSIM1 : data.SignalStrengthSIM2 );
        String OperatorName = ( SimN == 0 ? data.OperatorNameSIM1 : data.OperatorNameSIM2 );

        int countOfRealSims = 0;
        for (int i = 0; i < settings._sim.length; i++)
            if (settings._sim[i]._active > 0)
                countOfRealSims++;

        // SIM
        if (ActiveSim == SimN && countOfRealSims > 0) {
            textSim.setTextColor(GsmOn ? idColorDarkGreen : idColorGray);
            imageSim.setImageResource(R.drawable.sim_a);
        }
        else {
            textSim.setTextColor(idColorGray);
            imageSim.setImageResource(R.drawable.sim_p);
        }

        // Оператор
        textOperator.setText( OperatorName.equals("") ? "---" : OperatorName);

        // Уровень сигнала
        if (SignalStrength < 0 || SignalStrength >= ModemDevice_Status.StrGSMSignal.length)
            textSignalStrength.setText("---");
        else
            textSignalStrength.setText(ModemDevice_Status.StrGSMSignal[SignalStrength]);
        if (SignalStrength < 0 || SignalStrength >= ModemDevice_Status.IntGSMSignal.length)
            progress.setProgress(0);
        else
            progress.setProgress(ModemDevice_Status.IntGSMSignal[SignalStrength]);

        // Level 1 is pink, 2–3 goldenrod, 4–5 dark green, and anything
        // else, including 0, red.
        switch (SignalStrength) {
            case 1:
                textSignalStrength.setTextColor(idColorPink);
                progress.setProgressTintList(ColorStateList.valueOf(idColorPink));
                break;
            case 2:
            case 3:
                textSignalStrength.setTextColor(idColorGoldenrod);
                progress.setProgressTintList(ColorStateList.valueOf(idColorGoldenrod));
                break;
            case 4:
            case 5:
                textSignalStrength.setTextColor(idColorDarkGreen);
                progress.setProgressTintList(ColorStateList.valueOf(idColorDarkGreen));
                break;
            default:
                textSignalStrength.setTextColor(idColorRed);
                progress.setProgressTintList(ColorStateList.valueOf(idColorRed));
        }
    }

    /**
     * Обновление данных текущей задачи
     *
     * @param data Данные
     */
    private void UpdateData_Common(ModemDevice_Settings settings, ModemDevice_Status data) {
        Context context = getContext();
        int idColorRed = ContextCompat.getColor(getContext(), R.color.colorRed);
        int idColorGoldenrod = ContextCompat.getColor(getContext(), R.color.colorGoldenrod);
        int idColorPink = ContextCompat.getColor(getContext(), R.color.colorPink);
        int idColorDarkGreen = ContextCompat.getColor(getContext(), R.color.colorDarkGreen);
        int idColorDarkDarkGray = ContextCompat.getColor(getContext(), R.color.colorDarkDarkGray);
        int idColorGray = ContextCompat.getColor(getContext(), R.color.colorDarkGray);
        int idColorBlue = ContextCompat.getColor(getContext(), R.color.colorDarkBlue);

        // Converted once for the colour choice below; the text line converts the same ordinal
        // again.
        tGSMCmdResult cmdResult = tGSMCmdResult.fromOrdinal(data.GsmCurStat.Result);

        mTextTask.setText(ModemDevice_Status.GetStrGSMCmdTask(context,
                tGSMCmdTask.fromOrdinal(data.GsmCurStat.Task)));
        mTextOperation.setText(ModemDevice_Status.GetStrGSMCmdStatus(context,
                tGSMCmdStatus.fromOrdinal(data.GsmCurStat.Status)));
        mTextResult.setText(ModemDevice_Status.GetStrGSMCmdResult(context,
                tGSMCmdResult.fromOrdinal(data.GsmCurStat.Result)));

        // Waiting is dark dark gray, pending blue, success dark green, and failure or any other
        // value red.
        switch (cmdResult) {
            case wait_tGSMCmdResult: mTextResult.setTextColor(idColorDarkDarkGray); break;
            case pending_tGSMCmdResult: mTextResult.setTextColor(idColorBlue); break;
            case success_tGSMCmdResult: mTextResult.setTextColor(idColorDarkGreen); break;
            case failure_tGSMCmdResult: mTextResult.setTextColor(idColorRed); break;
            default : mTextResult.setTextColor(idColorRed); break;
        }

        // 255 means no value and shows "---"; other values are shown one-based, for example
        // Abonent 0 shows "1".
        String str = (data.GsmCurStat.Abonent != 255) ? String.format("%d", data.GsmCurStat.Abonent + 1) : "---";
        mTextAbonent.setText(str);

        str = (data.GsmCurStat.Server != 255) ? String.format("%d", data.GsmCurStat.Server + 1) : "---";
        mTextServer.setText(str);

        str = (data.GsmCurStat.Attempt != 255) ? String.format("%d", data.GsmCurStat.Attempt + 1) : "---";
        mTextAttempt.setText(str);

        // The attempt turns red only from the second attempt on: Attempt 0 shows "1" in gray,
        // Attempt 2 shows "3" in red, and 255 shows "---" in gray.
        if (data.GsmCurStat.Attempt == 255 || data.GsmCurStat.Attempt <= 0)
            mTextAttempt.setTextColor(idColorDarkDarkGray);
        else
            mTextAttempt.setTextColor(idColorRed);
    }
}
