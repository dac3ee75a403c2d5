/*
 * Binds to a file service in another package and tracks the resulting ClientFileService. GetBound
 * starts the bind, and the platform later calls onServiceConnected, which builds the client,
 * reports it through IConnectionCallbacks and sends the warm-up command. Service() and IsConnected
 * reflect _service, which the other callbacks clear.
 */
package com.welmedex.fileservice.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/*
*   Interface between clients and the file service
* */
public class FileServiceConnection implements ServiceConnection
{
    private static String Action = "com.welmedex.fileservice.server.FileService";

    private IConnectionCallbacks _callbacks;
    private ClientFileService _service;

    public FileServiceConnection( IConnectionCallbacks callbacks)
    {
        _callbacks = callbacks;
    }

    public static FileServiceConnection GetBound( Context context, IConnectionCallbacks callbacks, String packageName, String className ) throws ClassNotFoundException
    {
        FileServiceConnection serviceConnection = new FileServiceConnection(callbacks);
        Intent intent = new Intent(Action);
        ComponentName componentName = new ComponentName(packageName, className);

        intent.setComponent(componentName);

        // Binding is asynchronous: true only means the request was accepted, and Service() stays
        // null until onServiceConnected runs. BIND_AUTO_CREATE starts the service if it is not
        // already running.
        boolean result = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        if (!result)
        {
            System.out.println("Failed to bind to " + packageName);
            // Unbinding after a failed bind releases whatever registration the attempt left
            // behind.
            context.unbindService(serviceConnection);
            return null;
        }

        return serviceConnection;
    }

    public boolean IsConnected()
    {
        return _service != null;
    }

    public ClientFileService Service()
    {
        return _service;
    }

    /**
     * Find all other apps have this service
     */
    public static String[] GetOthers(Context context)
    {
        ArrayList<String> packageNames = new ArrayList<String>();

        Intent intent = new Intent(Action, null);
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentServices(intent, 0);

        for (ResolveInfo ri : resolveInfos)
        {
            packageNames.add(ri.serviceInfo.packageName);
        }

        return packageNames.toArray(new String[0]);
    }

    public static void Unbind(Context context, FileServiceConnection connection)
    {
        context.unbindService(connection);
    }

    @Override
    public void onBindingDied(ComponentName name)
    {
        Log.d("Unity","onBindingDied");

        _service = null;

        if (_callbacks != null)
        {
            _callbacks.Died();
        }
    }

    @Override
    public void onNullBinding(ComponentName name)
    {
        Log.d("Unity","onNullBinding");

        _service = null;
        if (_callbacks != null)
        {
            _callbacks.NullBinding();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        Log.d("Unity","onServiceConnected");

        // A fresh wrapper is built per connection, so a reconnect after onServiceDisconnected
        // hands callers a new instance.
        _service = new ClientFileService(service);
        if (_callbacks != null)
        {
            _callbacks.Connected(_service);
        }

        // WarmUp runs after Connected, so the callback sees the service before the warm-up call
        // has been made.
        _service.WarmUp();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        Log.d("Unity","onServiceDisconnected");

        _service = null;
        if (_callbacks != null)
        {
            _callbacks.Disconnected();
        }
    }
}
