/*
 * Hands the fragment the ContextProvider singleton's archive-info and register-record LiveData
 * objects. It holds no LiveData of its own, so observers of either getter watch the same shared
 * objects.
 */
package ru.vellevik.ast.ui.register;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ru.vellevik.ast.context.ContextProvider;

public class RegisterViewModel extends ViewModel
{
    //=============================================================================================
    //=============================================================================================
    public MutableLiveData<ContextProvider.ModemDevice_ArchAsyncInfoEx> getArchAsyncInfo()
    { return ContextProvider.getInstance().getArchAsyncInfo(); }
    //=============================================================================================
    //=============================================================================================
    public MutableLiveData<ContextProvider.RegisterData_Live> getRegisterRecords()
    { return ContextProvider.getInstance().getRegisterRecords(); }

}
