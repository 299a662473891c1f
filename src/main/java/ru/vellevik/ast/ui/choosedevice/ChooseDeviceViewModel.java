/*
 * Holds no state of its own; getConnectionStatus hands out the connection-status LiveData taken
 * from the ContextProvider singleton at each call.
 */
package ru.vellevik.ast.ui.choosedevice;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ru.vellevik.ast.context.ContextProvider;

public class ChooseDeviceViewModel extends ViewModel {
    public ChooseDeviceViewModel() {}
    public MutableLiveData<ContextProvider.ConnectionStatus> getConnectionStatus() { return ContextProvider.getInstance().getConnectionStatus(); }
}
