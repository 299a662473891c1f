/*
 * Builds a tabbed service screen in which a ViewPager, fed by the inner
 * ServiceFragmentPagerAdapter, is bound to a TabLayout whose tabs each get a custom view, an icon,
 * a title and a selected or deselected tint. The tTabs enum decides the tab count, the page
 * fragment, the title and the icon for each position, with its last constant Size acting as the
 * count. A local broadcast receiver is registered in onCreateView and unregistered in
 * onDestroyView; it turns reader busy and not-busy actions into a boolean passed to
 * UpdateUIControls. onActivityCreated relies on mRootView having been inflated in onCreateView,
 * and it must finish building the adapter before tabs can be styled.
 */
package ru.vellevik.ast.ui.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ru.vellevik.ast.R;
import ru.vellevik.ast.helper.Tracer;
import ru.vellevik.ast.ui.service.pages.ServiceFragmentCommon;
import ru.vellevik.ast.ui.service.pages.ServiceFragmentFirmwareUpdate;
import ru.vellevik.ast.ui.service.pages.ServiceFragmentOperations;

public class ServiceFragment extends Fragment {

    public static final String TAG = ServiceFragment.class.getSimpleName();

    // Управление состоянием цветной вкладки
    static final int selectedTabIconColor = R.color.colorTabIconSelectedColor;
    /**
     * These hold color resource ids, not color values; setTabItemColor resolves them through
     * ContextCompat.getColor against the current context each time.
     */
    static final int deselectedTabIconColor = R.color.colorTabIconColor;

    /**
     * Created in onActivityCreated and read by setTabLayoutIcons for the page count and titles, so
     * it is null until that callback has run.
     */
    ServiceFragmentPagerAdapter pagerAdapter;
    ViewPager viewPager;                    // see public void onActivityCreated(Bundle savedInstanceState)
    TabLayout tabLayout;

    // see OnCreateView(), onDestroyView()
    private final BroadcastReceiver EventsReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter from makeEventsFilter only matches these two actions, so the action here
            // is always one of them.
            final String action = intent.getAction();
            // Busy maps to false (controls off) and not busy maps to true (controls on).
            if (action.equals("ACTION_READER_IS_BUSY")) UpdateUIControls(false);
            if (action.equals("ACTION_READER_ISNOT_BUSY")) UpdateUIControls(true);
        }
    };

    private enum tTabs {
        Common,
        Operations,
        FirmwareUpdate,
        /**
         * Size is a sentinel rather than a page: its ordinal (3) equals the number of real tabs,
         * and getCount and setOffscreenPageLimit both use it.
         */
        Size;

        /**
         * values() builds a new array on every call, so it is cached once for fromOrdinal.
         */
        private static tTabs[] allValues = values();

        /**
         * Maps a pager position to a constant, e.g. 1 gives Operations and 4 gives null; 3 is in
         * range and returns Size, which callers handle in their switch default.
         */
        public static tTabs fromOrdinal(int n) {
            if ((n >= 0) && (n < tTabs.allValues.length)) return allValues[n];
            else return null;
        }

    }

    private View mRootView;
    private ServiceViewModel mViewModel;

    public static ServiceFragment newInstance() {
        return new ServiceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        mRootView = inflater.inflate(R.layout.fragment_service, container, false);
        // Registering here and unregistering in onDestroyView ties the receiver to the view's
        // lifetime; if registration throws, the failure is only traced and the screen gets no busy
        // updates.
        try {
            // Зарегистрировать в системе BroadcastReceiver
            LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(EventsReceiver, makeEventsFilter());
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
        return mRootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Удалить регистрацию BroadcastReceiver
        try {
            LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(EventsReceiver);
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The provider is scoped to this fragment, so the model lives as long as this fragment
        // does.
        mViewModel = new ViewModelProvider(this).get(ServiceViewModel.class);

        try {
            // Создание адаптера, индикатора и страниц вкладок
            pagerAdapter = new ServiceFragmentPagerAdapter(getChildFragmentManager());
            viewPager = mRootView.findViewById(R.id.view_pager);
            // With a limit of 3 and only 3 pages, every page stays created while off screen, so
            // their LiveData observers keep running when the user switches tabs.
            viewPager.setOffscreenPageLimit(tTabs.Size.ordinal());
            viewPager.setAdapter(pagerAdapter);
            tabLayout = mRootView.findViewById(R.id.tab_layout);
            // setupWithViewPager creates one tab per adapter page, so getTabAt(i) below is
            // non-null for every i under getCount, and custom views must be set after this call.
            tabLayout.setupWithViewPager(viewPager);
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                // The custom layout supplies the image and text views looked up by id in
                // setTabItemColor and setTabLayoutIcons.
                tabLayout.getTabAt(i).setCustomView(R.layout.settings_tab_layout);
            }

            // Установка иконок на вкладках
            setTabLayoutIcons();

            // Изменение цвета вкладки в зависимости от того, жата она или нет
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // The listener only reports later selection changes; the starting colors come
                    // from setTabLayoutIcons.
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

        }  catch (Exception e) {
            // Any exception here leaves the pager partly configured; it is traced, not rethrown.
            Tracer.get().traceException(TAG, "onActivityCreated 1", e);
        }

    }

    /**
     * SRC_IN keeps the icon's shape (its alpha) and replaces its color, so the same drawable can
     * be shown in either tint.
     */
    private void setTabItemColor(TabLayout.Tab tab, int tab_color) {
        int tab_icon_color = ContextCompat.getColor(getContext(), tab_color);
        tab.getIcon().setColorFilter(tab_icon_color, PorterDuff.Mode.SRC_IN);

        // When a custom view is set, TabLayout shows it in place of the default icon and text, so
        // its image and text are tinted too.
        View customView = tab.getCustomView();
        if (customView!=null) {
            ImageView iv_img = customView.findViewById(R.id.image);
            iv_img.setColorFilter(tab_icon_color, PorterDuff.Mode.SRC_IN);

            TextView tv_text = customView.findViewById(R.id.text);
            tv_text.setTextColor(tab_icon_color);
        }
    }

    /**
     * For each page this picks a drawable via tTabs, sets it on both the tab and its custom image,
     * writes the adapter's title into the custom text, and colors the tab by whether its index
     * matches the selected position.
     */
    private void setTabLayoutIcons() {
        // It is -1 when nothing is selected, and then every tab gets the deselected colour.
        int selectedTabPosition = tabLayout.getSelectedTabPosition();

        // Установка иконок на вкладках
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            //Определить номер иконки
            int iconId = R.drawable.ic_add_circle_black_24dp;
            // If fromOrdinal returns null the switch is skipped and the default add-circle icon
            // assigned above is kept.
            tTabs e_tabId = tTabs.fromOrdinal(i);
            if (e_tabId != null)
                switch (e_tabId) {
                    case Common:            { iconId = R.drawable.ic_service_common; break; }
                    case Operations:        { iconId = R.drawable.ic_service_operations; break; }
                    case FirmwareUpdate:    { iconId = R.drawable.ic_service_firmware_update; break; }
                    default:                { iconId = R.drawable.ic_add_circle_black_24dp; break; }
                }

            //Установить иконку
            if (iconId != -1) {
                // Non-null because setupWithViewPager created a tab for every index below
                // getCount.
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                tab.setIcon(iconId);
                // Определить цвет
                if (selectedTabPosition == i) setTabItemColor(tab, selectedTabIconColor);
                else setTabItemColor(tab, deselectedTabIconColor);
                // Установить название
                View customView = tab.getCustomView();
                if (customView!=null) {
                    ImageView iv_img = customView.findViewById(R.id.image);
                    iv_img.setImageResource(iconId);
                    TextView tv_text = customView.findViewById(R.id.text);
                    // Uses the same getPageTitle as the pager, so custom tab text matches the page
                    // title.
                    tv_text.setText(pagerAdapter.getPageTitle(i));
                }
            }
        }
    }

    // Стадартный набор событий, используемых в приложении
    static private IntentFilter makeEventsFilter() {
        // The action strings must match those used by the sender and the literals compared in
        // onReceive.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_READER_IS_BUSY");
        intentFilter.addAction("ACTION_READER_ISNOT_BUSY");
        return intentFilter;
    }

    /**
     * Receives false while the reader is busy and true once it is not.
     */
    private void UpdateUIControls(boolean m_isEnabled) {

    }

    /**
     * Declared as an inner class because getPageTitle calls the enclosing fragment's getResources.
     */
    public class ServiceFragmentPagerAdapter extends FragmentPagerAdapter {

        public ServiceFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // FragmentPagerAdapter calls getItem only when no fragment for that position is in the
            // child manager yet, so each page is normally created once and then reused.
            Fragment fragment = null;

            tTabs i_tab_Id = tTabs.fromOrdinal(i);
            if (i_tab_Id != null)
                switch (i_tab_Id) {
                    // The position is passed on as the page's item number, which the page stores
                    // in its arguments.
                    case Common:            { fragment = ServiceFragmentCommon.newInstance(i); break; }
                    case Operations:        { fragment = ServiceFragmentOperations.newInstance(i); break; }
                    case FirmwareUpdate:    { fragment = ServiceFragmentFirmwareUpdate.newInstance(i); break; }
                    // Reached only for Size; a null from fromOrdinal skips the switch, so both
                    // cases return null.
                    default:
                        Tracer.get().traceException(TAG, String.format("Unexpected tab number %d", i), null);
                }

            return fragment;
        }

        @Override
        public int getCount() {
            // Returns 3, so positions run from 0 to 2.
            return tTabs.Size.ordinal();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            tTabs e_tabId = tTabs.fromOrdinal(position);
            if (e_tabId != null)
                switch (e_tabId) {
                    case Common:            { return getResources().getString(R.string.service_pages_common); }
                    case Operations:        { return getResources().getString(R.string.service_pages_operation); }
                    case FirmwareUpdate:    { return getResources().getString(R.string.service_pages_firmware_update); }
                }
            // Fallback for positions without a constant, numbered from one: position 5 gives "TAB
            // 6".
            return "TAB " + (position + 1);
        }
    }
}
