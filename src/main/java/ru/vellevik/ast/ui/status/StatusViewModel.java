/*
 * Gives the status screen three LiveData streams (modem status, connection status and flowmeter
 * data) without holding state of its own; each getter forwards to ContextProvider.getInstance().
 */
package ru.vellevik.ast.ui.status;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ru.vellevik.ast.astdata.ModemDevice_Status;
import ru.vellevik.ast.context.ContextProvider;

public class StatusViewModel extends ViewModel {

    public StatusViewModel() {}
    public MutableLiveData<ModemDevice_Status> getData() {return ContextProvider.getInstance().getStatusData();}
    public MutableLiveData<ContextProvider.ConnectionStatus> getConnectionStatus() { return ContextProvider.getInstance().getConnectionStatus(); }
    public MutableLiveData<ContextProvider.FlowmeterData> getFlowmeterData() { return ContextProvider.getInstance().getFlowmeterData(); }
}
