/*
 * Hosts the app's drawer navigation and acts as the hub for device dialogs and settings files.
 * onCreate first creates the ContextProvider, Tracer and ASTDeviceDriver singletons, then
 * registers two broadcast receivers, wires the toolbar, drawer and NavController, asks for coarse
 * location, and observes the connection status to switch screens. Static helpers show dialog
 * fragments on any AppCompatActivity that also implements ICallingActivity. Each dialog reports
 * back through one of the NotifyResult overloads, which starts the chosen follow-up such as
 * writing settings. Settings files go through the system document picker and onActivityResult, and
 * mDisableBreakConnection in ContextProvider is set while the picker or settings screen is open
 * and cleared on return.
 */
package ru.vellevik.ast;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import ru.vellevik.ast.astdata.ModemDevice_ArchAsyncInfo;
import ru.vellevik.ast.astdata.ModemDevice_ServiceCmd;
import ru.vellevik.ast.astdata.ModemDevice_Settings;
import ru.vellevik.ast.astdata.ModemDevice_SettingsSaver;
import ru.vellevik.ast.astdata.ModemDevice_Status;
import ru.vellevik.ast.astdata.ModemDevice_Version;
import ru.vellevik.ast.common.Common;
import ru.vellevik.ast.context.ContextProvider;
import ru.vellevik.ast.driver.ASTDeviceDriver;
import ru.vellevik.ast.helper.Helper;
import ru.vellevik.ast.helper.Tracer;
import ru.vellevik.ast.ui.settings.act.SettingsActivity;

/**
 * Implements ICallingActivity so that the dialog fragments it opens can hand their results back
 * through the NotifyResult overloads below.
 */
public class MainActivity extends AppCompatActivity implements ICallingActivity {
    /**
     * Used both as the trace tag and as the fragment-manager tag for every dialog this class
     * shows.
     */
    public final static String TAG = MainActivity.class.getSimpleName();

    /**
     * Static, so the value is shared by all instances of this activity; onStop copies it from the
     * application's own background flag.
     */
    static boolean isInBackground = false;

    // Identifier for the permission request
    private static final int ON_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 1000;

    /**
     * Request code for the document picker opened by saveSettingsFile; onActivityResult matches it
     * to write the chosen file.
     */
    public final static int BROWSE_FILES_ACTIVITY_FOR_SAVE = 1;
    /**
     * Request code for the document picker opened by openSettingsFile; onActivityResult matches it
     * to read the chosen file.
     */
    public final static int BROWSE_FILES_ACTIVITY_FOR_OPEN = 2;
    /**
     * Request code for SettingsActivity started from showSettingsActivity; its only effect on
     * return is clearing mDisableBreakConnection.
     */
    public final static int SHOW_SETTINGS = 3;
    /**
     * Passed to requestPermissions for external storage; onRequestPermissionsResult takes no
     * follow-up action on a grant, so the user has to pick Save or Open again.
     */
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE = 273;

    /**
     * Tag of the archive-range dialog; both NotifyResult overloads map it to the internal number
     * 4.
     */
    private static final String DIALOG_IDENTIFIER_GET_ARCH_RANGE = "ru.vellevik.ast.main.dialog_getarchrange";

    /**
     * Follow-up codes passed to the password dialog; they come back as afterPassOperation in
     * NotifyResult, whose switch picks the action to start once a password is entered.
     */
    public final static int AFTER_PASS_OPERATION_IDLE = 0;
    public final static int AFTER_PASS_OPERATION_WRITE_SETTINGS = 1;
    public final static int AFTER_PASS_OPERATION_SWITCH_SIM = 2;
    public final static int AFTER_PASS_OPERATION_TEST_COMMAND = 3;
    public final static int AFTER_PASS_OPERATION_SERVICE_COMMAND = 4;
    public final static int AFTER_PASS_OPERATION_FIRMWARE_UPDATE = 5;

    /**
     * Becomes true in onCreate when coarse location is already granted, or later in
     * onRequestPermissionsResult when the user grants it.
     */
    private Boolean mBLEPermissionsGranted = Boolean.valueOf(false);
    private MainViewModel mViewModel;
    /**
     * Last connection status seen; onCreate replaces the placeholder with the provider's current
     * value, so the observer's first callback with an unchanged status does not navigate.
     */
    private String mConnectionStatus = "---";

    /**
     * Dialog tags compared in the NotifyResult overloads to tell which dialog finished.
     */
    private static final String DIALOG_IDENTIFIER_GETPASS = "ru.vellevik.ast.main.dialog_getpass";
    private static final String DIALOG_IDENTIFIER_MESSAGEBOX = "ru.vellevik.ast.main.dialog_messagebox";
    private static final String DIALOG_IDENTIFIER_PROGRESS = "ru.vellevik.ast.main.dialog_progress";
    private static final String DIALOG_IDENTIFIER_ABOUT = "ru.vellevik.ast.main.dialog_about";

    private Toolbar toolbar;
    private ActionBarDrawerToggle mToggle;
    private ActionBar actionBar;
    private FloatingActionButton mFloatingActionButton;

    private AppBarConfiguration mAppBarConfiguration;
    private DrawerLayout drawer;
    private Menu mOptionsMenu;
    private NavigationView navigationView;

    /**
     * True whenever the selected category is not nav_settings; kept as a field because the options
     * menu may be created after selectDrawerMenuItem has already run.
     */
    private boolean mHideSyncSettingsMenu = false;

    private NavController navController;

    /**
     * Reads the actionBarSize attribute from AppTheme in pixels; if the attribute is missing
     * getDimensionPixelSize returns the default -1, and on an exception 0 is returned instead.
     */
    private int getActionBarHeight(){
        // Calculate ActionBar height
        int actionBarHeight = 0;
        TypedArray styledAttributes = obtainStyledAttributes(R.style.AppTheme,new int[] { androidx.appcompat.R.attr.actionBarSize });
        styledAttributes.getString(0);
        try {
            actionBarHeight = styledAttributes.getDimensionPixelSize(0, -1);
        } catch (Exception e) {
            Tracer.get().traceException("getActionBarHeight", e.getMessage(), e);
            actionBarHeight = 0 ;
        }
        // The TypedArray must be recycled once and not touched afterwards; the value is already
        // held in actionBarHeight.
        styledAttributes.recycle();
        return actionBarHeight;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getApplicationContext();
        ContextProvider.create(context);
        Tracer.create(context);
        ASTDeviceDriver.create(context);

        // App-internal events such as Modbus errors and reader busy states arrive through
        // LocalBroadcastManager and are handled by EventsReceiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(EventsReceiver, makeEventsFilter());

        // Screen on and off are system broadcasts, which reach only receivers registered at
        // runtime, so EventsReceiver2 is registered on the activity itself rather than locally.
        this.registerReceiver(EventsReceiver2, makeEventsFilter2());

        setContentView(R.layout.activity_main);
        // Assumes the connection-status LiveData already holds a value; the observer below
        // compares against this string.
        mConnectionStatus = ContextProvider.getInstance().getConnectionStatus().getValue().mStatus;

        mFloatingActionButton = findViewById(R.id.fab);
        // The floating action button stays hidden; the listener attached to it below never runs
        // while it is invisible.
        mFloatingActionButton.setVisibility(View.INVISIBLE) ;

        // Replace Toolbar with ActionBar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // The title text is shown instead in textView_fragmentName, which selectDrawerMenuItem
        // fills.
        actionBar.setDisplayShowTitleEnabled(false); // Remove Application label and icon.

        actionBar.setDisplayUseLogoEnabled(false);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_choosedevice, R.id.nav_register, R.id.nav_service, R.id.nav_status, R.id.nav_settings).setDrawerLayout(drawer).build();

        //Create a Navigation controller and connect to nav host fragment.
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);

        // Links toolbar title and Up button to the NavController using the top-level set above.
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);

        // Connects the drawer menu to the NavController; the item listener set further down
        // replaces the one installed here.
        NavigationUI.setupWithNavController(navigationView, navController);  //Now register that to the navigation view

        // Set up hamburger icon for back button.
        mToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle must listen to the drawer so its icon animates, and syncState draws the icon
        // in the current open or closed state.
        drawer.addDrawerListener(mToggle);
        mToggle.syncState();

        // Pushes the drawer's content below the toolbar and status bar; see
        // setNavigationViewTopMargin.
        setNavigationViewTopMargin(navigationView);

        // Keep the toolbar icon in sync with the drawer state.
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }
            @Override
            public void onDrawerStateChanged(int newState) {
                // Re-syncing on every state change keeps the hamburger icon matching the drawer
                // after any open, close or drag.
                mToggle.syncState();
            }
            @Override
            public void onDrawerClosed(View drawerView) {
            }
            @Override
            public void onDrawerOpened(View view) {
            }
        });

        // Listen for when Positions are selected.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Check what type of menu item was selected
                int id = item.getItemId();
                // All drawer clicks go through selectDrawerMenuItem so the stored category,
                // toolbar buttons and title text change together with the screen.
                selectDrawerMenuItem(id);
                return true;
            }
        });

        // Without coarse location the request below shows the system prompt; the answer arrives
        // asynchronously in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Tracer.get().traceCommon(TAG, getResources().getString(R.string.permission_not_granted) + " ACCESS_COARSE_LOCATION");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    MainActivity.ON_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);    //Result is reported to onRequestPermissionsResult
        } else {
            mBLEPermissionsGranted = Boolean.valueOf(true);
        }

        // The ViewModel is scoped to this activity and survives configuration changes.
        mViewModel = new ViewModelProvider(this).get(MainViewModel.class);

        try {
            // Update the UI
            mViewModel.getConnectionStatus().observe(this, new Observer<ContextProvider.ConnectionStatus>() {
                @Override
                public void onChanged(ContextProvider.ConnectionStatus connectionStatus) {
                    String newStatus = connectionStatus.mStatus;
                    // Only a status different from the last one acts; for example a change from
                    // ConnectedToModemDevice to DisconnectedFromBleDevice opens the device
                    // chooser, while any other new status is just stored.
                    if (newStatus != null && !newStatus.equals(mConnectionStatus)) {
                        mConnectionStatus = newStatus;
                        if (newStatus.equals("DisconnectedFromBleDevice")) {
                            selectDrawerMenuItem(R.id.nav_choosedevice);
                        }
                        else if (newStatus.equals("ConnectedToModemDevice")) {
                            // A fresh modem connection jumps straight to the status screen.
                            selectDrawerMenuItem(R.id.nav_status);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "onActivityCreated 1", e);
        }
        // Reopens the category last stored in ContextProvider; if that id is not in the drawer
        // menu, selectDrawerMenuItem returns without doing anything.
        selectDrawerMenuItem(ContextProvider.getInstance().mMainActivityData.mCategoryIdSelected);
    }

    /**
     * Central screen switch: stores the chosen id, navigates with the matching global action,
     * shows or hides the three settings toolbar buttons, sets the title text and closes the
     * drawer.
     */
    private void selectDrawerMenuItem(int categoryIDSelected){
        MenuItem menuItem = null;
        menuItem = navigationView.getMenu().findItem(categoryIDSelected);
        // An id missing from the drawer menu leaves everything unchanged, including the stored
        // category.
        if(menuItem == null) {
            return;
        }
        CharSequence title = menuItem.getTitle();
        // Stored before navigating so that onCreate can restore the same category after the
        // activity is recreated.
        ContextProvider.getInstance().mMainActivityData.mCategoryIdSelected = categoryIDSelected;
        switch (categoryIDSelected) {
            case R.id.nav_choosedevice:
                navController.navigate(R.id.action_global_nav_choosedevice);
                break;

            case R.id.nav_status:
                navController.navigate(R.id.action_global_nav_status);
                break;

            case R.id.nav_launching:
                navController.navigate(R.id.action_global_nav_launching);
                break;

            case R.id.nav_register:
                navController.navigate(R.id.action_global_nav_register);
                break;

            case R.id.nav_service:
                navController.navigate(R.id.action_global_nav_service);
                break;

            case R.id.nav_settings:
                navController.navigate(R.id.action_global_nav_settings);
                break;

            // A drawer item without a navigation route only shows its title as a centred toast;
            // the rest of this method still runs.
            default:
                Toast toast = Toast.makeText(getApplicationContext(), title, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                break;
        }

        // For example, choosing nav_status sets the flag to true and hides Sync, Open and Save,
        // while choosing nav_settings sets it to false and shows them.
        mHideSyncSettingsMenu = (categoryIDSelected != R.id.nav_settings);
        // mOptionsMenu is null until onCreateOptionsMenu has run; in that case the flag alone
        // carries the state.
        if(mOptionsMenu != null) {
            //Hide the buttons that concern with the settings.
            MenuItem item = mOptionsMenu.findItem(R.id.action_sync_settings);
            if(item != null)       item.setVisible(!mHideSyncSettingsMenu);
            item = mOptionsMenu.findItem(R.id.action_open_settings);
            if(item != null)       item.setVisible(!mHideSyncSettingsMenu);
            item = mOptionsMenu.findItem(R.id.action_save_settings);
            if(item != null)       item.setVisible(!mHideSyncSettingsMenu);
            toolbar.invalidate();
        }

        TextView textView = null;
        textView = findViewById(R.id.textView_fragmentName);
        // Both the text view and the title may be missing; only when both exist is the title
        // shown.
        if(textView != null) if(title != null) textView.setText(title);

        //Close the drawer
        drawer.closeDrawer(GravityCompat.START);
        // Re-syncs the toggle icon after closing the drawer so it does not stay in its open state.
        mToggle.syncState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        mOptionsMenu = menu;
        getMenuInflater().inflate(R.menu.main, menu);
        // Applies the flag set by any earlier selectDrawerMenuItem call, since onCreate navigates
        // before this menu exists.
        MenuItem item = mOptionsMenu.findItem(R.id.action_sync_settings);
        if(item != null)       item.setVisible(!mHideSyncSettingsMenu);
        item = mOptionsMenu.findItem(R.id.action_open_settings);
        if(item != null)       item.setVisible(!mHideSyncSettingsMenu);
        item = mOptionsMenu.findItem(R.id.action_save_settings);
        if(item != null)       item.setVisible(!mHideSyncSettingsMenu);
        toolbar.invalidate();
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // We should also take the AppBarConfiguration into account
        // simply calling the default navigateUp() does not take the custom set of top level destinations into account.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // Falls back to the default behaviour when NavigationUI cannot navigate up, such as on a
        // top-level destination.
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }


    /**
     * Sets the top margin to action bar height plus status bar height, for example 168 px + 72 px
     * = 240 px, keeping left, right and bottom margins as they were.
     */
    private void setNavigationViewTopMargin(NavigationView navigationView){
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)navigationView.getLayoutParams();
        params.setMargins(params.leftMargin, getActionBarHeight()+Helper.getStatusBarHeight(this)
                , params.rightMargin, params.bottomMargin);
        navigationView.setLayoutParams(params);
    }


    //Check's the connection to the AST device.
    public static boolean IsInActiveConnection() {
        // Returns false when the driver singleton is absent, so callers need no null check of
        // their own.
        ASTDeviceDriver deviceDriver = ASTDeviceDriver.getInstance();
        return (deviceDriver != null) && (deviceDriver.isInActiveConnection());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        int id = item.getItemId();
        switch (id) {
            case R.id.action_sync_settings : {
                // Without an active connection nothing is checked or written; the user only gets
                // the no-connection message.
                if (IsInActiveConnection()) {
                    Resources res = getResources();
                    ModemDevice_Settings s = ContextProvider.getInstance().getSettingsWData().getValue();
                    // A missing work set is replaced by default settings, so the checks below run
                    // on defaults.
                    if(s == null) {
                        s = new ModemDevice_Settings();
                    }
                    //Check the timeout of the pressure sensor.
                    if (((s._inputs._dp1Conf & ModemDevice_Settings.ModemDevice_Settings_Inputs.DP1_PSENS_MODE) != 0) && (s._inputs._toutPMeas == 0)) {
                        onMessageBox(res.getString(R.string.message_box_information), res.getString(R.string.psensor_timeout_cant_be_zero), 0, MainActivity.this);
                        return true;
                    }
                    ModemDevice_Status st = ContextProvider.getInstance().getStatusData().getValue();   //Access level.
                    // The password is requested only when none is stored and the access level is
                    // below 1; if a password is stored, st is not read at all.
                    if (ContextProvider.getInstance().getUserPassOp().getValue().isEmpty() && (st.AccessLevel < 1)){ // При необходимости то запрашиваем пароль.
                        // The dialog brings AFTER_PASS_OPERATION_WRITE_SETTINGS back in
                        // NotifyResult, which then calls startWriteSettings.
                        MainActivity.onGetPass(AFTER_PASS_OPERATION_WRITE_SETTINGS, this);
                    } else { //If the password is already filled in or it has max-access level, ...
                        startWriteSettings(this);
                    }
                } else {
                    ShowNoConnectionMessageBox(this);
                }
                return true;
            }

            case R.id.action_open_settings: {
                onOpenSettings();
                return true;
            }

            case R.id.action_save_settings: {
                onSaveSettings();
                return true;
            }

            case R.id.action_about_app: {
                onAbout();
                return true;
            }

            default : {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // check if resultCode is as requested in ActivityCompat.requestPermissions or not
        switch (requestCode) {
            case ON_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION:
                // user has allowed this permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Send this information to anyone who is interested in knowing.
                    Helper.broadcastUpdate("ACTION_ACCESS_COARSE_LOCATION_PERMISSION_GRANTED", this);
                    mBLEPermissionsGranted = Boolean.valueOf(true);
                }
                break;
            // A storage grant triggers nothing here; the pending Save or Open has to be started
            // again.
            case REQUEST_WRITE_EXTERNAL_STORAGE:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User has allowed this permission
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // Before the activity finishes, the device is disconnected and ContextProvider disposed;
        // any exception is only traced so super.finish always runs.
        try {
            NavDestination destination = navController.getCurrentDestination();
            // A null destination is only traced and does not stop the shutdown steps below.
            if(destination == null){
                Tracer.get().traceException("Exit app", "Exit", null);
            }
            ASTDeviceDriver.getInstance().disconnect();
            ContextProvider.dispose();
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage().toString(), ex);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        try {
            // Both receivers registered in onCreate are removed here, inside one try, so a failure
            // is traced and super.onDestroy still runs.
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(EventsReceiver);
            unregisterReceiver(EventsReceiver2);
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage().toString(), ex);
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Clears the flag set while the file picker or settings screen was open; any exception
            // is ignored.
            ContextProvider.getInstance().mMainActivityData.mDisableBreakConnection = false;
        } catch (Exception e) { }
    }

    @Override
    public void onStop() {
        Tracer.get().traceCommon(TAG,"onStop");
        // Stores whether the whole application has gone to the background, as reported by
        // MyApplication.
        isInBackground = ((MyApplication) getApplication()).isInBackground();
        super.onStop();
    }

    /**
     * Handles screen on and off; on screen off it disconnects an active device link, but only when
     * the driver's disconnect-on-stop option is enabled, and tells the user with a toast.
     */
    private final BroadcastReceiver EventsReceiver2 = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            ASTDeviceDriver deviceDriver;
            // Screen on needs no action; the branch exists only to separate it from screen off.
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                deviceDriver = ASTDeviceDriver.getInstance();
                if(deviceDriver.getEnableDisconnectOnStop() == false) return;
                if((deviceDriver != null) && (deviceDriver.isInActiveConnection())) {
                    deviceDriver.disconnect();
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_disconnected, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM, 0, 0);
                    toast.show();
                }
            }
        }
    };

    /**
     * Handles the app's own events; each action is tested separately, so one intent can match at
     * most one branch since actions differ.
     */
    private final BroadcastReceiver EventsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("ACTION_SHOW_MODBUS_ERROR_MESSAGE")) {
                String strParam1 = intent.getStringExtra("ACTION_SHOW_MODBUS_ERROR_MESSAGE_PARAM1");
                intent.getIntExtra("ACTION_SHOW_MODBUS_ERROR_MESSAGE_PARAM2", 0);
                if(strParam1 != null) {
                    // Shows the error only when the first parameter is present.
                    ShowModbusErrorMessageBox(strParam1);
                }
            }
            if (action.equals("ACTION_READER_IS_BUSY")) {
                //Disable the sleep.
                enableSleep(false);
            }
            if (action.equals("ACTION_READER_ISNOT_BUSY")) {
                enableSleep(true);
            }
            if(action.equals("ACTION_REQUEST_ARCH_RANGE")) {
                // The driver asks for an archive range; the answer comes back through NotifyResult
                // with DIALOG_IDENTIFIER_GET_ARCH_RANGE.
                onGetReadArchRange();
            }
        }
    };

    /**
     * Filter for EventsReceiver2, the system screen broadcasts.
     */
    private static IntentFilter makeEventsFilter2() {
        final IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter2.addAction(Intent.ACTION_SCREEN_ON);
        return intentFilter2;
    }

    /**
     * Filter for EventsReceiver; each action listed here has a branch in its onReceive.
     */
    private static IntentFilter makeEventsFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_SHOW_MODBUS_ERROR_MESSAGE");    //Show a modbus error message
        intentFilter.addAction("ACTION_READER_IS_BUSY");
        intentFilter.addAction("ACTION_READER_ISNOT_BUSY");
        intentFilter.addAction("ACTION_REQUEST_ARCH_RANGE");
        return intentFilter;
    }

    // Shows the About dialog.
    private void onAbout() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            MainActivityAbout fragment = MainActivityAbout.newInstance(DIALOG_IDENTIFIER_ABOUT);
            // The about dialog reports back through the NotifyResult overloads, where
            // DIALOG_IDENTIFIER_ABOUT has no action.
            fragment.setICallingActivity(this);
            fragment.show(fm, TAG);
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    /**
     * Shows the password dialog; afterPassOperation travels with it and returns in NotifyResult so
     * the right follow-up starts after the user confirms.
     */
    public static void onGetPass(int afterPassOperation, AppCompatActivity activity) {
        try {
            FragmentManager fm = activity.getSupportFragmentManager();
            MainActivityGetPassword fragment = MainActivityGetPassword.newInstance(DIALOG_IDENTIFIER_GETPASS, afterPassOperation);
            // The activity must implement ICallingActivity; otherwise the cast throws, the
            // exception is traced and no dialog appears.
            fragment.setICallingActivity((ICallingActivity) activity);
            fragment.show(fm, TAG);
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
    }

    public static void onMessageBox(String messageBoxTitle, String messageBoxInformation, int resAttrs, AppCompatActivity activity) {
        try {
            FragmentManager fm = activity.getSupportFragmentManager();
            MainActivityMessageBox messageBoxFragment = MainActivityMessageBox.newInstance(DIALOG_IDENTIFIER_MESSAGEBOX, messageBoxTitle, messageBoxInformation, resAttrs);
            messageBoxFragment.setICallingActivity((ICallingActivity) activity);
            messageBoxFragment.show(fm, TAG);
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Resets the shared progress status to Idle, percent -1 and not closed before showing the
     * progress dialog, so a close flag or percent left from an earlier run is cleared.
     */
    public static void onProgress(String progressTitle, String progressInformation, int resAttrs, AppCompatActivity activity) {
        try {
            ContextProvider.ProgressStatus progressStatus;
            FragmentManager fm = activity.getSupportFragmentManager();
            progressStatus = ContextProvider.getInstance().getProgressStatus().getValue();
            progressStatus.mStatus = "Idle";
            progressStatus.mPercent = -1.0f;
            progressStatus.mClose = false;
            // postValue delivers the reset to observers on a later main-thread pass rather than at
            // once.
            ContextProvider.getInstance().getProgressStatus().postValue(progressStatus);
            MainActivityProgress progressFragment = MainActivityProgress.newInstance(DIALOG_IDENTIFIER_PROGRESS, progressTitle, progressInformation, resAttrs);
            progressFragment.setICallingActivity((ICallingActivity) activity);
            progressFragment.show(fm, TAG);
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
    }

    public static void ShowNoConnectionMessageBox(AppCompatActivity activity) {
        Resources resources = activity.getResources();
        // Uses the same message-box path as every other information message, so its result arrives
        // as DIALOG_IDENTIFIER_MESSAGEBOX.
        onMessageBox(resources.getString(R.string.message_box_information), resources.getString(R.string.information_not_connected), 0, activity);
    }

    @Override
    public void NotifyResult(String window_id, boolean result) {
        switch (window_id) {
            case DIALOG_IDENTIFIER_ABOUT: {

                break;
            }
            case DIALOG_IDENTIFIER_MESSAGEBOX: {

                break;
            }
            case DIALOG_IDENTIFIER_PROGRESS: {

                break;
            }
        }
    }

    @Override
    public void NotifyResult(String window_id, boolean result, String extAfterResult, int afterPassOperation) {
        int nWindowId;
        switch (window_id) {
            case DIALOG_IDENTIFIER_ABOUT:
                nWindowId = 0;
                break;

            case DIALOG_IDENTIFIER_GETPASS:
                nWindowId = 1;
                break;

            case DIALOG_IDENTIFIER_MESSAGEBOX:
                nWindowId = 2;
                break;

            case DIALOG_IDENTIFIER_PROGRESS:
                nWindowId = 3;
                break;

            case DIALOG_IDENTIFIER_GET_ARCH_RANGE:
                nWindowId = 4;
                break;

            default:
                nWindowId = -1;
                break;
        }

        switch (nWindowId) {
            case 0:  //DIALOG_IDENTIFIER_ABOUT

                break;

            case 1:  //DIALOG_IDENTIFIER_GETPASS
                if (result) {
                    // The password is stored before the follow-up operation starts, and only when
                    // the dialog returns true. AFTER_PASS_OPERATION_IDLE just stores it. setValue (this
                    // runs on the main thread) so the reader cannot take the old password.
                    ContextProvider.getInstance().getUserPassOp().setValue(extAfterResult);        //Copy the password.
                    // Each code matches one of the constants passed to onGetPass; an unknown code
                    // does nothing beyond storing the password.
                    switch (afterPassOperation) {
                        case AFTER_PASS_OPERATION_IDLE:
                        break;

                        case AFTER_PASS_OPERATION_WRITE_SETTINGS:
                            startWriteSettings(this);
                        break;

                        case AFTER_PASS_OPERATION_SWITCH_SIM:
                            startSwitchSim(this);
                        break;

                        case AFTER_PASS_OPERATION_TEST_COMMAND:
                            startTestCommand(this);
                        break;

                        case AFTER_PASS_OPERATION_SERVICE_COMMAND:
                            startServiceCommand(this);
                        break;

                        case AFTER_PASS_OPERATION_FIRMWARE_UPDATE:
                            startFirmwareUpdate(this);
                        break;
                    }
                } //If OK had been pressed.
                break;

            case 2:   //DIALOG_IDENTIFIER_MESSAGEBOX

                break;

            case 3:  //DIALOG_IDENTIFIER_PROGRESS
                // A progress run that ended with InsufficientAccessLevel clears the stored
                // password, so the next Sync with access level below 1 asks for it again.
                if ("InsufficientAccessLevel".equals(extAfterResult)) {
                    ContextProvider.getInstance().getUserPassOp().postValue(""); //Сбросить старый пароль.
                }
            break;

            case 4:  //DIALOG_IDENTIFIER_GET_ARCH_RANGE
            break;

            default:

                break;
        }
    }

    @Override
    public void NotifyResult(String window_id, boolean result, int firstBlock, int lastBlock, int nStartId, int nEndId, int extra) {
        int nWindowId;
        switch (window_id) {
            case DIALOG_IDENTIFIER_ABOUT:
                nWindowId = 0;
                break;

            case DIALOG_IDENTIFIER_GETPASS:
                nWindowId = 1;
                break;

            case DIALOG_IDENTIFIER_MESSAGEBOX:
                nWindowId = 2;
                break;

            case DIALOG_IDENTIFIER_PROGRESS:
                nWindowId = 3;
                break;

            case DIALOG_IDENTIFIER_GET_ARCH_RANGE:
                nWindowId = 4;
                break;

            default:
                nWindowId = -1;
                break;
        }

        switch (nWindowId) {
            case 0:  //DIALOG_IDENTIFIER_ABOUT

                break;

            case 1:  //DIALOG_IDENTIFIER_GETPASS
            break;

            case 2:   //DIALOG_IDENTIFIER_MESSAGEBOX

                break;

            case 3:  //DIALOG_IDENTIFIER_PROGRESS
            break;

            case 4: { //DIALOG_IDENTIFIER_GET_ARCH_RANGE
                if (result) {
                    // Both ids must lie within firstBlock..lastBlock and start must not exceed
                    // end; for example firstBlock 1 and lastBlock 100 accept 10..20 but refuse
                    // 30..20 or 10..120.
                    boolean isError = ((nStartId > nEndId)
                            || (nEndId > lastBlock)
                            || (nEndId < firstBlock)
                            || (nStartId > lastBlock)
                            || (nStartId < firstBlock));
                    try {
                        if (isError) {
                            onMessageBox(getString(R.string.message_box_information), getString(R.string.register_range_incorrect_params), 0, this);
                        } else { //All params are right.
                            // The dialog ids are 1-based while the driver takes a 0-based start
                            // and a count: 10..20 gives mStartId2Read 9 and mRecords2Read 20 - 10
                            // + 1 = 11.
                            ContextProvider.getInstance().mRegisterDataCommon.mStartId2Read = nStartId - 1;
                            ContextProvider.getInstance().mRegisterDataCommon.mRecords2Read = nEndId - nStartId + 1;
                            // The read starts only after both range values are stored, since they
                            // are read from ContextProvider rather than passed as arguments.
                            ASTDeviceDriver.getInstance().startPartialRegisterRead2();
                        }
                    } catch (Exception e) {
                        Tracer.get().traceException(TAG, e.getMessage(), e);
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Opens the progress dialog first and then starts the driver's write of the settings work set.
     */
    public static void startWriteSettings(AppCompatActivity activity) {        //Write the settings.
        Resources resources = activity.getResources();
        onProgress(resources.getString(R.string.driver_task_writedevicesettings), resources.getString(R.string.procedure_write_settings), 0, activity);
        ASTDeviceDriver.getInstance().writeSettings();
    }

    public static void startSwitchSim(AppCompatActivity activity) {
        Resources resources = activity.getResources();
        onProgress(resources.getString(R.string.driver_task_switchsim), resources.getString(R.string.procedure_switch_sim), 0, activity);
        ModemDevice_ServiceCmd serviceCmd = new ModemDevice_ServiceCmd();
        // The command code is the ordinal of the enum value, so the order of tServiceCmdCode
        // constants determines the number sent.
        serviceCmd._cmd = ModemDevice_ServiceCmd.tServiceCmdCode.switch_active_sim_service_cmd.ordinal();
        ASTDeviceDriver.getInstance().writeServiceCmd(serviceCmd);
    }

    /**
     * Shows a message box under the Modbus error title with the text passed in as-is.
     */
    public static void ShowModbusErrorMessageBox(String errorCodeStr, AppCompatActivity activity) {
        Resources resources = activity.getResources();
        onMessageBox(resources.getString(R.string.message_box_modbus_error), errorCodeStr, 0, activity);
    }

    public void ShowModbusErrorMessageBox(String errorCodeStr) {
        Resources resources = getResources();
        // Wraps the code in the header and quotes; for example code 5 becomes the header text
        // followed by '5'.
        ShowModbusErrorMessageBox(String.format("%s '%s'", resources.getString(R.string.modbus_errors_error_header), errorCodeStr), this);
    }

    public static void startTestCommand(AppCompatActivity activity) {
        Resources resources = activity.getResources();
        onProgress(resources.getString(R.string.driver_task_testcommand), resources.getString(R.string.procedure_test_command), 0, activity);
        // Sends the command stored in mServiceCmd4Test, which the caller must fill before
        // starting.
        ASTDeviceDriver.getInstance().writeServiceCmd(ContextProvider.getInstance().mServiceDataCommon.mServiceCmd4Test);
    }

    public static void startServiceCommand(AppCompatActivity activity){
        Resources resources = activity.getResources();
        onProgress(resources.getString(R.string.driver_task_servicecommand), resources.getString(R.string.procedure_service_command), 0, activity);
        // Sends the same mServiceCmd4Test object as startTestCommand; only the progress dialog
        // texts differ.
        ASTDeviceDriver.getInstance().writeServiceCmd(ContextProvider.getInstance().mServiceDataCommon.mServiceCmd4Test);
    }

    public static boolean checkForExternalStoragePermission(AppCompatActivity activity){
        // True only when WRITE_EXTERNAL_STORAGE is granted; onSaveSettings and onOpenSettings open
        // the picker only in that case.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
    public static void requestForExternalStoragePermission(AppCompatActivity activity){
        // The answer arrives in onRequestPermissionsResult under REQUEST_WRITE_EXTERNAL_STORAGE.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
    }

    public static void startFirmwareUpdate(AppCompatActivity activity) {
        // Starts the update directly in the driver; unlike the write and command starters it opens
        // no progress dialog here.
        ASTDeviceDriver.getInstance().firmwareUpdate();
    }

    public static void stopFirmwareUpdate(AppCompatActivity activity) {
        ASTDeviceDriver.getInstance().firmwareUpdateStop();
    }

    /**
     * Passes the requested register-info operation straight to the driver.
     */
    public static void startUpdateRegisterInfo(AppCompatActivity activity, ContextProvider.ModemDevice_ArchAsyncInfoEx.tOperation operation) {
        ASTDeviceDriver.getInstance().startUpdateRegisterInfo(operation);
    }

    public static void startEntireRegisterRead(AppCompatActivity activity) {
        // Starts a full register read; the partial variant below uses the driver's first
        // partial-read entry, while the range dialog uses the second.
        ASTDeviceDriver.getInstance().startEntireRegisterRead();
    }

    public static void startPartialRegisterRead(AppCompatActivity activity) {
        ASTDeviceDriver.getInstance().startPartialRegisterRead1();
    }

    public static void stopRegisterRead(AppCompatActivity activity) {
        ASTDeviceDriver.getInstance().stopRegisterRead();
    }

    public static void enableSleep(boolean enable, AppCompatActivity activity) {
        try {
            if(enable){
                // Clearing FLAG_KEEP_SCREEN_ON lets the screen time out again; adding it keeps the
                // screen on while this window is visible.
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    public void enableSleep(boolean enable){
        enableSleep(enable, this);
    }

    /**
     * Reads the register archive's state and, when it holds at least one record, shows the range
     * dialog with 0, 1 and the record count as its start, end and limit values.
     */
    public static void onGetReadArchRange(AppCompatActivity activity) {
        try {
            int startIndex = 1;
            int endIndex = 1;
            int indexToWrite;
            int maxCount;
            int bits;
            ContextProvider.ModemDevice_ArchAsyncInfoEx archAsyncInfo = ContextProvider.getInstance().getArchAsyncInfo().getValue();
            FragmentManager fm = activity.getSupportFragmentManager();
            // Picks the register archive's entry from the per-archive array by the enum ordinal of
            // Register_AsyncArchive.
            ModemDevice_ArchAsyncInfo.ModemDevice_ArchAsyncInfoOne archAsyncInfoOne = archAsyncInfo.mArchInfo._archInfo[ModemDevice_ArchAsyncInfo.tAsyncArchive.Register_AsyncArchive.ordinal()];

            boolean isCycleMode = false;
            bits = archAsyncInfoOne._bits;
            // Masks the loop bit, whose position is the ordinal of IsLoop_Bits; for example
            // ordinal 2 tests bit value 4.
            bits = bits & (0x1 << ModemDevice_ArchAsyncInfo.tBits.IsLoop_Bits.ordinal());
            isCycleMode = bits != 0;
            // Loop mode uses the archive capacity, otherwise the write index.
            indexToWrite = (isCycleMode == false) ? archAsyncInfoOne._indexToWrite : archAsyncInfoOne._maxCount;
            // Both values come from the same choice: with the loop bit clear and _indexToWrite 250
            // both are 250, with it set and _maxCount 1000 both are 1000.
            maxCount = (isCycleMode == false) ? archAsyncInfoOne._indexToWrite : archAsyncInfoOne._maxCount;
            // An empty archive shows no dialog, so the driver's request gets no answer from this
            // method.
            if (maxCount > 0) {
                startIndex = 0;
                MainActivityGetReadArchRange fragment = MainActivityGetReadArchRange.newInstance(DIALOG_IDENTIFIER_GET_ARCH_RANGE, startIndex, endIndex, indexToWrite);
                fragment.setICallingActivity((ICallingActivity) activity);
                fragment.show(fm, TAG);
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    public void onGetReadArchRange() {
        onGetReadArchRange(this);
    }

    /**
     * Asks for storage permission when missing; otherwise opens the save picker with no initial
     * location.
     */
    public void onSaveSettings(){
        boolean isNotGranted = !checkForExternalStoragePermission(this);
        if (isNotGranted) {
            requestForExternalStoragePermission(this);
        } else {
            saveSettingsFile(null);
        }
    }

    /**
     * Same permission check as onOpenSettings' counterpart above, then opens the picker for
     * reading.
     */
    public void onOpenSettings(){
        boolean is_permission_not_granted = !checkForExternalStoragePermission(this) ;
        if (is_permission_not_granted) {
            requestForExternalStoragePermission(this);
        } else {
            openSettingsFile(null);
        }
    }
    /**
     * Opens the system save picker with a proposed name built from device, model, 8-digit
     * zero-padded serial and date, for example serial 12345 becomes 00012345 in the name.
     */
    private void saveSettingsFile(Uri uri) {            //Lets start Android's file browser to save the binary data to the BIN-file
        ModemDevice_Version version = ContextProvider.getInstance().getVersionData().getValue();
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        String strFileName = "settings.astbin";
        try {
            // If the version data is missing or formatting fails, the plain name settings.astbin
            // is kept.
            String strDate = Common.getStrDate();
            strFileName = String.format(Locale.getDefault(), "%s %s %08d %s.%s",
                    version.Manuf.StrDevice,
                    version.Manuf.StrModel,
                    version.Serial,
                    strDate,
                    "astbin");
        } catch (Exception e) { }
        intent.putExtra(Intent.EXTRA_TITLE, strFileName);
        // Set before leaving for the picker; onActivityResult clears it whatever the user chose.
        ContextProvider.getInstance().mMainActivityData.mDisableBreakConnection = true;
        // With a null uri the picker gets no starting location hint.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        startActivityForResult(intent, MainActivity.BROWSE_FILES_ACTIVITY_FOR_SAVE);
    }
    private void openSettingsFile(Uri uri) {           //Lets start Android's file browser to load the binary data from the BIN-file
        ModemDevice_Version version = ContextProvider.getInstance().getVersionData().getValue();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // The version read above is not used when opening; only the flag and the picker request
        // matter here.
        ContextProvider.getInstance().mMainActivityData.mDisableBreakConnection = true;
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        startActivityForResult(intent, MainActivity.BROWSE_FILES_ACTIVITY_FOR_OPEN);
    }

    /**
     * Clears mDisableBreakConnection for each of the three request codes whatever the result, then
     * acts on a file only when the result is RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        //Android's file browser has finished = the user has selected a file to save or to open
        if (requestCode == BROWSE_FILES_ACTIVITY_FOR_SAVE) {
            ContextProvider.getInstance().mMainActivityData.mDisableBreakConnection = false;
            if (resultCode == Activity.RESULT_OK) { //Check if the user has correctly selected a file
                onSaveSettingsFileSelected(resultData);
            }
        } else if (requestCode == BROWSE_FILES_ACTIVITY_FOR_OPEN) {
            ContextProvider.getInstance().mMainActivityData.mDisableBreakConnection = false;
            if (resultCode == Activity.RESULT_OK) {            //Check if the user has correctly selected a file
                onOpenSettingsFileSelected(resultData);
            }
        } else if(requestCode == MainActivity.SHOW_SETTINGS) {
            ContextProvider.getInstance().mMainActivityData.mDisableBreakConnection = false;
        }
    }

    //Save the binary data to the BIN-file.
    private void onSaveSettingsFileSelected(Intent resultData) {
        Resources resources = getResources();
        Uri uri = null;
        if (resultData != null) {
            uri = resultData.getData();
        }
        if (uri != null) {
            // Try-with-resources closes the stream and then the descriptor even when writing
            // fails.
            try (ParcelFileDescriptor fileDescriptor = getContentResolver().openFileDescriptor(uri, "w");
                 FileOutputStream fileOutputStream = new FileOutputStream(fileDescriptor.getFileDescriptor())) {
                //Clear the file to avoid possible garbage issues
                fileOutputStream.getChannel().truncate(0);
                //Fill out the binary data
                saveSettingsToBin(fileOutputStream);
            } catch (Exception e) {
                try {
                    // Shows the exception text itself; if that message box throws, the generic
                    // file-not-found text is shown instead.
                    onMessageBox(resources.getString(R.string.message_box_information), e.getMessage(), 0, this);
                    Tracer.get().traceException(TAG, e.getMessage(), e);
                } catch (Exception e2) {
                    onMessageBox(resources.getString(R.string.message_box_information), resources.getString(R.string.message_file_not_found), 0, this);
                    Tracer.get().traceException(TAG, e2.getMessage(), e2);
                }
            }
        } else {
            onMessageBox(resources.getString(R.string.message_box_information), resources.getString(R.string.message_file_not_found), 0, MainActivity.this);
        }
    }

    /**
     * Serialises the version and settings work set into bytes and writes them; missing data is
     * replaced with defaults, and a null byte array writes nothing, leaving the truncated file
     * empty.
     */
    private void saveSettingsToBin(FileOutputStream fileOutputStream) throws IOException {
        try {
            ContextProvider contextProvider = ContextProvider.getInstance();
            ModemDevice_Version v = contextProvider.getVersionData().getValue();
            if(v == null) {
                v = new ModemDevice_Version();
            }
            ModemDevice_Settings s = contextProvider.getSettingsWData().getValue();
            if(s == null) {
                s = new ModemDevice_Settings();
            }
            byte[] content = ModemDevice_SettingsSaver.SaveToBinFile(v, s);
            if (content != null) {
                fileOutputStream.write(content);
            }
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
            // The caller reports the failure to the user.
            throw ex;
        }
    }

    /**
     * Reads the whole chosen file, parses it into fresh version and settings objects and, only if
     * parsing succeeds, opens the settings screen with them.
     */
    private void onOpenSettingsFileSelected(Intent resultData) {
        //Get the binary data from the BIN-file and show it in the settings activity.
        Resources resources = getResources();

        ModemDevice_Version v = new ModemDevice_Version();
        ModemDevice_Settings s = new ModemDevice_Settings();

        ContextProvider contextProvider = ContextProvider.getInstance();
        int fileSize = 0;
        byte[] fileData = null;
        Uri uri = null;
        if (resultData != null) {
            uri = resultData.getData();
        }
        if (uri != null) {
            //1. Read the binary data from BIN-file.
            try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                // The size comes from available(), and that many bytes are then read in full with
                // readFully.
                fileSize = inputStream.available();
                // The stored update file is cleared each time a settings file is opened, before
                // reading.
                contextProvider.mServiceDataCommon.mFile4Update = null;
                if (fileSize > 0) {
                    DataInputStream dataInputStream = new DataInputStream(inputStream);
                    fileData = new byte[fileSize];
                    dataInputStream.readFully(fileData);
                    dataInputStream.close();
                }
                // A parse returning false leaves the screen unchanged with no message; only
                // exceptions and a missing uri show one.
                if ((fileSize > 0) && (fileData != null) && (ModemDevice_SettingsSaver.OpenFromBinFile(fileData, v, s))) {
                    //2. Open the settings activity.
                    showSettingsActivity(v, s);
                }
            } catch (Exception e) {
                onMessageBox(resources.getString(R.string.message_box_information), resources.getString(R.string.message_file_not_found), 0, MainActivity.this);
                Tracer.get().traceException(TAG, e.getMessage(), e);
            }
        } else {
            onMessageBox(resources.getString(R.string.message_box_information), resources.getString(R.string.message_file_not_found), 0, MainActivity.this);
        }
    }

    /**
     * Copies the given settings into the existing work-set object and posts it; the version
     * argument is not used.
     */
    private void applySettingsToWorkSet(ModemDevice_Version ver, ModemDevice_Settings s) {
        //Prepare the work set with the given data.
        ContextProvider contextProvider = ContextProvider.getInstance();
        MutableLiveData<ModemDevice_Settings> liveData = contextProvider.getSettingsWData();
        ModemDevice_Settings settingsWData = liveData.getValue();
        settingsWData.CopyFrom(s);
        contextProvider.getSettingsWData().postValue(settingsWData);
    }
    /**
     * Loads the file's settings and version into the opened-file LiveData objects, which are
     * separate from the work set used for writing, then starts SettingsActivity.
     */
    private void showSettingsActivity(ModemDevice_Version ver, ModemDevice_Settings s) { //Открыть окно настроек.
        //Open the settings activity.
        ContextProvider contextProvider = ContextProvider.getInstance();
        MutableLiveData<ModemDevice_Version> liveDataVer = contextProvider.getVersionOData();
        ModemDevice_Version mVer = liveDataVer.getValue();
        MutableLiveData<ModemDevice_Settings> liveDataSettings = contextProvider.getSettingsOData();
        ModemDevice_Settings mSettings = liveDataSettings.getValue();
        // Copies into the existing objects, so both LiveData values must already be non-null.
        mSettings.CopyFrom(s);
        mVer.CopyFrom(ver);
        contextProvider.getSettingsOData().postValue(mSettings);
        contextProvider.getVersionOData().postValue(mVer);
        // Kept set while SettingsActivity is open; onActivityResult clears it on return with
        // SHOW_SETTINGS.
        ContextProvider.getInstance().mMainActivityData.mDisableBreakConnection = true;
        // SettingsActivity receives the value 1 through its own factory method.
        Intent intent = SettingsActivity.newInstance(this, 1);
        startActivityForResult(intent, MainActivity.SHOW_SETTINGS);
    }
}
