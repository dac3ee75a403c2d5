package com.welmedex.fileservice.server;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/*
*   Runs the commands that ClientFileService sends on the FileService
* */
public class FileServiceBinder extends Binder
{
    private FileService _service;

    public FileServiceBinder(FileService service)
    {
        _service = service;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
        switch (code)
        {
            case 1:
                _service.FileExists(data, reply);
                return true;
            case 2:
                _service.FileOpen(data, reply);
                return true;
            case 3:
                _service.FileCreate(data, reply);
                return true;
            case 4:
                _service.FileDelete(data, reply);
                return true;
            case 5:
                _service.DirectoryCreate(data, reply);
                return true;
            case 6:
                _service.ListFiles(data, reply);
                return true;
            case 7:
                _service.ListDirectories(data, reply);
                return true;
            case 8:
                _service.MoveFile(data, reply);
                return true;
            case 9:
                _service.LastModified(data, reply);
                return true;
            case 255:
                reply.writeNoException();
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
