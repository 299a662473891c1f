/*
 * Hosts a tabbed settings screen: a ViewPager filled by an inner FragmentPagerAdapter with one
 * child page per tTabs constant, linked to a TabLayout whose tabs get custom views, icons and
 * titles. The open-file-use flag is read in onCreateView, from the fragment arguments or, if there
 * are none, from a hosting activity that implements ISettingsHelper. Each page receives that flag
 * along with its position. Pager and tabs are wired in onActivityCreated, after the root view
 * exists. A tab-selection listener then recolors the icon and label whenever the selection
 * changes.
 */
package ru.vellevik.ast.ui.settings;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ru.vellevik.ast.ISettingsHelper;
import ru.vellevik.ast.R;
import ru.vellevik.ast.ui.settings.pages.SettingsFragmentCommon;
import ru.vellevik.ast.ui.settings.pages.SettingsFragmentConnections;
import ru.vellevik.ast.ui.settings.pages.SettingsFragmentSMS;
import ru.vellevik.ast.ui.settings.pages.SettingsFragmentUpdate;

public class SettingsFragment extends Fragment {
    /**
     * Same key string that SettingsActivity uses for its intent extra.
     */
    private final static String ARG_OPEN_FILE_USE =
            "open_file_use";     // 1 - активити, 0 - фрагмент, или не задано

    private int mOpenFileUse = 0;

    /**
     * Constant order defines tab positions. Size is a sentinel whose ordinal, 4, is the tab count
     * used by getCount and the offscreen limit.
     */
    private enum tTabs {
        Common,
        Connections,
        SMS,
        Update,
        Size;

        /**
         * values() is cached because each call builds a new array. It includes Size, so
         * fromOrdinal(4) returns Size rather than null.
         */
        private static tTabs[] allValues = values();
        /**
         * Returns the constant at n, or null for out-of-range input such as -1 or 5.
         */
        public static tTabs fromOrdinal(int n) {
            if( (n >= 0) && (n < allValues.length) )
                return allValues[n];
            else
                return null;
        }
    }

    /**
     * The flag goes into the arguments Bundle, so it is restored when the system re-creates the
     * fragment.
     */
    public static SettingsFragment newInstance(int openFileUse) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_OPEN_FILE_USE, openFileUse);
        fragment.setArguments(args);
        return fragment;
    }

    private SettingsViewModel mViewModel;

    private View mRootView;
    TabLayout tabLayout;
    ViewPager viewPager;
    /**
     * These are color resource IDs, not colors; setTabItemColor resolves them against the context.
     */
    static final int selectedTabIconColor = R.color.colorTabIconSelectedColor;
    static final int deselectedTabIconColor = R.color.colorTabIconColor;

    SettingsFragmentPagerAdapter pagerAdapter;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Arguments take precedence. The activity is asked only when the fragment has no
        // arguments, and otherwise mOpenFileUse stays 0.
        if(getArguments() != null)
            mOpenFileUse = getArguments().getInt(ARG_OPEN_FILE_USE);
        else if (ISettingsHelper.class.isAssignableFrom(getActivity().getClass()))
            mOpenFileUse = ((ISettingsHelper)getActivity()).getOpenFileUse();

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        mRootView = inflater.inflate(R.layout.fragment_settings, container, false);

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mViewModel = new ViewModelProvider(this).get(SettingsViewModel.class);

        // The child fragment manager makes the pages owned by this fragment rather than by the
        // activity.
        pagerAdapter = new SettingsFragmentPagerAdapter(getChildFragmentManager());
        viewPager = mRootView.findViewById(R.id.view_pager);
        // A limit of 4 is at least the number of other pages, so all four pages stay created while
        // swiping.
        viewPager.setOffscreenPageLimit(tTabs.Size.ordinal());
        viewPager.setAdapter(pagerAdapter);

        tabLayout = mRootView.findViewById(R.id.tab_layout);
        // setupWithViewPager builds the tabs from the adapter, so custom views must be set after
        // this call.
        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // The custom view must exist before setTabLayoutIcons, which fills in its image and
            // text.
            tab.setCustomView(R.layout.settings_tab_layout);
        }
        setTabLayoutIcons();

        // Initial colors come from setTabLayoutIcons; this listener only handles later selection
        // changes.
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
            public void onTabReselected(TabLayout.Tab tab) { }
        });
    }

    /**
     * Resolves the resource to a color, then tints the tab icon and, when a custom view exists,
     * its image and label. The tab must already have an icon, which setTabLayoutIcons sets before
     * its first call here.
     */
    private void setTabItemColor(TabLayout.Tab tab, int newIconColor) {
        int color = ContextCompat.getColor(getContext(), newIconColor);
        tab.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        View customTabView = tab.getCustomView();
        if(customTabView != null) {
            ImageView img = customTabView.findViewById(R.id.image);
            img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            TextView txt = customTabView.findViewById(R.id.text);
            txt.setTextColor(color);
        }
    }

    private void setTabLayoutIcons() {
        // Read once, so only the tab at this position gets the selected color.
        int selectedTabPosition = tabLayout.getSelectedTabPosition();
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            tTabs enumTab = tTabs.fromOrdinal(i);
            // Fallback icon for a position that has no mapping in the switch below.
            int resourceImageId = R.drawable.ic_add_circle_black_24dp;

            if(enumTab != null)
                switch(enumTab) {
                    case Common:
                        resourceImageId = R.drawable.ic_settings_common2;
                        break;
                    case Connections:
                        resourceImageId = R.drawable.ic_settings_connections;
                        break;
                    case SMS:
                        resourceImageId = R.drawable.ic_settings_sms;
                        break;
                    case Update:
                        resourceImageId = R.drawable.ic_settings_update;
                        break;
                }
            if(resourceImageId != -1) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                tab.setIcon(resourceImageId);
                setTabItemColor(tab, (selectedTabPosition == i) ? selectedTabIconColor : deselectedTabIconColor);
                View customTabView = tab.getCustomView();
                if(customTabView != null) {
                    ImageView img = customTabView.findViewById(R.id.image);
                    img.setImageResource(resourceImageId);
                    TextView txt = customTabView.findViewById(R.id.text);
                    // The title comes from the adapter, so the custom label matches getPageTitle.
                    txt.setText(pagerAdapter.getPageTitle(i));
                }
            }
        }
    }

    /**
     * Inner, non-static class, so it can read mOpenFileUse and call getResources of the enclosing
     * fragment.
     */
    public class SettingsFragmentPagerAdapter extends FragmentPagerAdapter {
        public SettingsFragmentPagerAdapter(@NonNull FragmentManager mgr) {
            super(mgr);
        }

        /**
         * Maps each position to its page class. Any unmapped or null constant falls back to the
         * common page, and every page is given its position and the flag.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment frg;
            tTabs enumTab = tTabs.fromOrdinal(position);
            if(enumTab != null)
                switch(enumTab) {
                    case Common:
                        frg = SettingsFragmentCommon.newInstance(position, mOpenFileUse);
                        break;
                    case Connections:
                        frg = SettingsFragmentConnections.newInstance(position, mOpenFileUse);
                        break;
                    case SMS:
                        frg = SettingsFragmentSMS.newInstance(position, mOpenFileUse);
                        break;
                    case Update:
                        frg = SettingsFragmentUpdate.newInstance(position, mOpenFileUse);
                        break;
                    default:
                        frg = SettingsFragmentCommon.newInstance(position, mOpenFileUse);
                }
            else
                frg = SettingsFragmentCommon.newInstance(position, mOpenFileUse);
            return frg;
        }

        @Override
        public int getCount() {
            // Evaluates to 4, one page per constant before Size.
            return tTabs.Size.ordinal();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            tTabs enumTab = tTabs.fromOrdinal(position);
            if(enumTab != null)
                title = switch(enumTab) {
                    case Common -> getResources().getString(R.string.settingsfragment_tabs_common);
                    case Connections -> getResources().getString(R.string.settingsfragment_tabs_connections);
                    case SMS -> getResources().getString(R.string.settingsfragment_tabs_sms);
                    case Update -> getResources().getString(R.string.settingsfragment_tabs_update);
                    default -> "TAB " + String.valueOf(position + 1);
                };
            else
                title = "TAB " + String.valueOf(position + 1);
            return title;
        }
    }
}
