/*
 * Keeps a ServiceConnection that the caller hands to bindService. When the service connects, the
 * connection publishes the bound PlaybackService through LiveData, and when the connection drops
 * it publishes null. Because the connection and the LiveData live in a ViewModel, observers keep
 * the latest service across configuration changes.
 */
package com.selnemex.infinitepads.viewmodels;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selnemex.infinitepads.services.PlaybackService;

public class PlaybackServiceViewModel extends ViewModel
{

	private static final String TAG = "PlaybackServiceVM";

	private MutableLiveData<PlaybackService> mService = new MutableLiveData<>();
	public LiveData<PlaybackService> getService()
	{
		return mService;
	}

	private ServiceConnection mServiceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			Log.d(TAG, "onServiceConnected: started");
			// The cast expects the IBinder to be a PlaybackService.PlaybackBinder.
			PlaybackService.PlaybackBinder binder = (PlaybackService.PlaybackBinder) service;
			// use "post" instead of "set" to set from a background thread:
			mService.postValue(binder.getService());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Log.d(TAG, "onServiceDisconnected: started");
			mService.postValue(null);
		}

	};
	public ServiceConnection getServiceConnection()
	{
		return mServiceConnection;
	}

}
