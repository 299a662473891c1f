/*
 * Gives UI observers the connection status LiveData that the ContextProvider singleton holds; the
 * ViewModel keeps no state of its own.
 */
package ru.vellevik.ast;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ru.vellevik.ast.context.ContextProvider;

public class MainViewModel extends ViewModel {

    public MutableLiveData<ContextProvider.ConnectionStatus> getConnectionStatus() {
        return ContextProvider.getInstance().getConnectionStatus();
    }

}
