/*
 * Empty ViewModel obtained by SettingsFragment; it currently holds no state.
 */
package ru.vellevik.ast.ui.settings;

import androidx.lifecycle.ViewModel;

public class SettingsViewModel extends ViewModel {
}
