/*
 * Exposes the device status, connection status and flowmeter LiveData by returning whatever the
 * ContextProvider singleton holds for each, so this model keeps no state of its own and just gives
 * fragments a lifecycle-scoped handle.
 */
package ru.vellevik.ast.ui.service;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ru.vellevik.ast.astdata.ModemDevice_Status;
import ru.vellevik.ast.context.ContextProvider;

public class ServiceViewModel extends ViewModel {

    public MutableLiveData<ModemDevice_Status> getData() {
        return ContextProvider.getInstance().getStatusData();
    }

    public MutableLiveData<ContextProvider.ConnectionStatus> getConnectionStatus() {
        return ContextProvider.getInstance().getConnectionStatus();
    }

    public MutableLiveData<ContextProvider.FlowmeterData> getFlowmeterData() {
        return ContextProvider.getInstance().getFlowmeterData();
    }
}
