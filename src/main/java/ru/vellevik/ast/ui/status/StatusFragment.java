/*
 * Builds the modem status screen: a ViewPager of five child page fragments with a TabLayout whose
 * tabs use a custom icon-and-text view. onActivityCreated gets a StatusViewModel and observes the
 * modem status LiveData, then creates the adapter, pager and tabs. The inner adapter and
 * setTabLayoutIcons each map a position through the tTabs enum to a page fragment, title and icon.
 * A tab selection listener then recolors tabs as the selection moves, using setTabItemColor.
 */
package ru.vellevik.ast.ui.status;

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
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ru.vellevik.ast.R;
import ru.vellevik.ast.astdata.ModemDevice_Status;
import ru.vellevik.ast.helper.Tracer;
import ru.vellevik.ast.ui.status.pages.StatusFragmentAbout;
import ru.vellevik.ast.ui.status.pages.StatusFragmentCommon;
import ru.vellevik.ast.ui.status.pages.StatusFragmentFlowmeter;
import ru.vellevik.ast.ui.status.pages.StatusFragmentGsm;
import ru.vellevik.ast.ui.status.pages.StatusFragmentMisc;

public class StatusFragment extends Fragment {

    private StatusViewModel mViewModel;

    public static final String TAG = StatusFragment.class.getSimpleName();
    private View mRootView;
    TabLayout tabLayout;
    ViewPager viewPager;
    StatusFragmentPagerAdapter pagerAdapter;

    public static StatusFragment newInstance(){
        return new StatusFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_status, container, false);

        return mRootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // Scoped to this fragment, so the same view model instance is returned across
        // configuration changes while the fragment lives.
        mViewModel = new ViewModelProvider(this).get(StatusViewModel.class);

        // ------------ Получение данных
        // Подписываемся на обновление статусных данных модема
        try {
            final LiveData<ModemDevice_Status> model = mViewModel.getData();
            // Bound to the view lifecycle, so updates stop once the view is destroyed.
            model.observe(getViewLifecycleOwner(), new Observer<ModemDevice_Status>() {
                @Override
                public void onChanged(ModemDevice_Status _status){
                    if( getContext() != null ){
                        // Обновляем информацию о напряжении и температуре модема
                        if( _status == null ) return;
                        // String.format without a locale uses the default one, so decimals may use
                        // a comma. For example, Voltage 3.6 gives "U=3.600(V)" or "U=3,600(V)",
                        // depending on the locale.
                        String strOnBat = String.format("U=%.3f(V) t=%.3f(\u2070C)", _status.Voltage, _status.Temperature);
                    }
                }
            });
        }
        catch (Exception e){
            Tracer.get().traceException(TAG, "onActivityCreated 1", e);
        }

        // Создаем табы параметров статуса modemDevice
        try {
            // The child fragment manager is used because the pages are nested inside this
            // fragment.
            pagerAdapter = new StatusFragmentPagerAdapter(getChildFragmentManager());
            viewPager = mRootView.findViewById(R.id.view_pager);
            // Size.ordinal() is 5, the number of real tabs, because Size is the last constant.
            viewPager.setOffscreenPageLimit(tTabs.Size.ordinal()); // держим в памяти все страницы
            viewPager.setAdapter(pagerAdapter);

            tabLayout = mRootView.findViewById(R.id.tab_layout);
            // setupWithViewPager creates one tab per adapter page, so the tabs must exist before
            // the loop below gives each one a custom view.
            tabLayout.setupWithViewPager(viewPager);
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                // getTabAt cannot return null here because the loop runs over the same count that
                // setupWithViewPager used to create the tabs.
                tabLayout.getTabAt(i).setCustomView(R.layout.settings_tab_layout);
            }
            // Runs after the custom views are attached, so their image and text can be filled in.
            setTabLayoutIcons();

            // Set tab item color
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){
                @Override
                public void onTabSelected(TabLayout.Tab tab){
                    // Colors are applied only on selection changes; setTabLayoutIcons sets the
                    // initial colors.
                    setTabItemColor(tab, selectedTabIconColor);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab){
                    setTabItemColor(tab, deselectedTabIconColor);
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab){
                }
            });
        }
        catch (Exception e){
            Tracer.get().traceException(TAG, "onActivityCreated 1", e);
        }
    }

    // Create the page adapter
    public class StatusFragmentPagerAdapter  extends FragmentPagerAdapter {
        public StatusFragmentPagerAdapter(FragmentManager fm){
            super(fm);
        }

        // Returns total number of pages
        @Override
        public int getCount(){
            // Excludes the Size sentinel, so the pages are positions 0 to 4.
            return tTabs.Size.ordinal();
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position){
            Fragment fragment = null;
            // fromOrdinal returns null outside the enum range. Position 5 (Size) maps to the
            // default branch, but getCount never lets the pager ask for it.
            tTabs tabNumber = tTabs.fromOrdinal(position);
            if( tabNumber == null ) return null;

            switch (tabNumber){
                case Common: fragment = StatusFragmentCommon.newInstance(position); break;
                case Gsm: fragment = StatusFragmentGsm.newInstance(position); break;
                case Flowmeter: fragment = StatusFragmentFlowmeter.newInstance(position); break;
                case Misc: fragment = StatusFragmentMisc.newInstance(position); break;
                case About: fragment = StatusFragmentAbout.newInstance(position); break;
                default: Tracer.get().traceException(TAG, String.format("Unexpected tab number %d", position), null); break;
            }

            return fragment;
        }

        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            // Fallback title if no case matches; for example, position 2 would give "TAB 3".
            String title = "TAB " + (position + 1);

            tTabs tabNumber = tTabs.fromOrdinal(position);
            if( tabNumber == null ) return title;

            switch ( tabNumber ){
                case Common: title = getResources().getString(R.string.status_pages_common); break;
                case Gsm: title = getResources().getString(R.string.status_pages_gsm); break;
                case Flowmeter: title = getResources().getString(R.string.status_pages_flowmeter); break;
                case Misc: title = getResources().getString(R.string.status_pages_misc); break;
                case About: title = getResources().getString(R.string.status_pages_about); break;
                default: break;
            }

            return title;
        }
    }

    // Вкладки экрана Статус
    private enum tTabs {
        /**
         * Size must stay last because getCount and the offscreen page limit use its ordinal. A new
         * tab goes before it and needs cases in getItem, getPageTitle and setTabLayoutIcons.
         */
        Common, Gsm, Flowmeter, Misc, About, Size;
        /**
         * Cached because values() returns a new array on every call.
         */
        private static tTabs[] allValues = values ();
        public static tTabs fromOrdinal(int n){ return (n < 0 || n >= allValues.length ? null : allValues[n]) ; }
    }

    /**
     * These are color resource ids, not colors; setTabItemColor resolves them with ContextCompat.
     */
    static final int selectedTabIconColor = R.color.colorTabIconSelectedColor;
    static final int deselectedTabIconColor = R.color.colorTabIconColor;

    /**
     * Tints the tab's own icon and, when present, the custom view's image and text. tab.getIcon()
     * must not be null, so the icon has to be set first, as setTabLayoutIcons does before calling
     * this.
     */
    private void setTabItemColor(TabLayout.Tab tab, int color_id) {
        int color = ContextCompat.getColor( getContext(), color_id);
        // Set the tab icon color
        tab.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        // Set the tab text color
        View view = tab.getCustomView();
        if( view != null ){
            ImageView tabIcon = view.findViewById(R.id.image);
            tabIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            TextView tabText = view.findViewById(R.id.text);
            tabText.setTextColor(color);
        }
    }

    /**
     * For each tab, picks an icon by enum position (a placeholder if no case matches), applies the
     * selected or deselected color, and copies the icon and title into the custom view.
     */
    private void setTabLayoutIcons(){
        // Get currently selected tab item
        int selectedPos = tabLayout.getSelectedTabPosition();

        // Set the icon and icon color of the tab item
        for(int vTabIndex=0; vTabIndex<pagerAdapter.getCount(); vTabIndex++){
            int vIconId = R.drawable.ic_add_circle_black_24dp;
            int vColor  = -1;
            tTabs tabNumber = tTabs.fromOrdinal(vTabIndex);
            if( tabNumber != null ){
                switch ( tabNumber ){
                    case Common: vIconId = R.drawable.ic_status_common; break;
                    case Gsm: vIconId = R.drawable.ic_status_gsm; break;
                    case Flowmeter: vIconId = R.drawable.ic_status_flowmeter; break;
                    case Misc: vIconId = R.drawable.ic_status_misc; break;
                    case About: vIconId = R.drawable.ic_status_about; break;
                    default: vIconId = R.drawable.ic_add_circle_black_24dp; break;
                }
            }

            if( vIconId == -1 ) continue;
            TabLayout.Tab tab = tabLayout.getTabAt(vTabIndex);
            tab.setIcon(vIconId);

            // Only the tab at getSelectedTabPosition gets the selected color; every other tab gets
            // the deselected one.
            vColor = ( selectedPos == vTabIndex ) ? selectedTabIconColor : deselectedTabIconColor;
            setTabItemColor(tab, vColor);

            View view = tab.getCustomView();
            // The custom view replaces the default tab rendering, so the icon and page title are
            // copied into its own image and text views.
            if( view != null ) {
                ImageView tabIcon = view.findViewById(R.id.image);
                tabIcon.setImageResource(vIconId);
                TextView tabText = view.findViewById(R.id.text);
                tabText.setText(pagerAdapter.getPageTitle(vTabIndex));
            }
        }
    }
}
