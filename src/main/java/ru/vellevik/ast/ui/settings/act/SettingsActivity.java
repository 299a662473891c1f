/*
 * Activity showing the settings layout with Up navigation and an Apply button. The flag passed
 * through the newInstance intent extra is stored in a field. getOpenFileUse, which
 * SettingsFragment calls when it has no arguments, returns 1. Apply copies the provider's settings
 * O data into its W data object, posts it back and closes the activity. If any exception occurs,
 * it is traced and the activity stays open.
 */
package ru.vellevik.ast.ui.settings.act;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ru.vellevik.ast.ISettingsHelper;
import ru.vellevik.ast.R;
import ru.vellevik.ast.astdata.ModemDevice_Settings;
import ru.vellevik.ast.context.ContextProvider;
import ru.vellevik.ast.helper.Tracer;

public class SettingsActivity extends AppCompatActivity implements ISettingsHelper {
    public static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Same key string that SettingsFragment uses for its argument.
     */
    private final static String ARG_OPEN_FILE_USE = "open_file_use";    // 1 - активити, 0 - фрагмент, или не задано

    private int mOpenFileUse = 0;

    private Button mButtonApply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // Defaults to 0 when the intent carries no such extra.
        mOpenFileUse = getIntent().getIntExtra(ARG_OPEN_FILE_USE, 0);

        mButtonApply = findViewById(R.id.buttonApply);
        mButtonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ContextProvider provider = ContextProvider.getInstance();

                    // The existing W object is updated in place and then re-posted, so LiveData
                    // observers are notified. postValue delivers on the main thread later, after
                    // finish has already been requested.
                    ModemDevice_Settings settingsWDataValue = provider.getSettingsWData().getValue();
                    settingsWDataValue.CopyFrom(provider.getSettingsOData().getValue());
                    provider.getSettingsWData().postValue(settingsWDataValue);
                    finish();
                } catch (Exception e) {
                    // A failure, such as a null LiveData value, is only logged, and the activity
                    // is not finished.
                    Tracer.get().traceException(TAG, e.getMessage(), e);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // This is the Up arrow enabled in onCreate; it simply finishes instead of navigating
            // to a parent.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the launch intent only; the caller must start it.
     */
    public static Intent newInstance(@NonNull Context context, int openFileUse) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra(ARG_OPEN_FILE_USE, openFileUse);

        return intent;
    }

    @Override
    public int getOpenFileUse() {
        return 1;
    }
}
