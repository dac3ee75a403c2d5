/*
 * Wraps the file service's IBinder in blocking calls. Each public method writes its arguments into
 * a pooled Parcel, sends a numeric command through transact, and checks the reply's status with
 * readException before reading any value. Every failure is caught and handed as a stack-trace
 * string to the caller's IHandleException, and the method returns a neutral result such as null,
 * false or 0. Both Parcels are recycled in finally on every path.
 */
package com.welmedex.fileservice.client;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

/*
*   Interface between clients and the file service
* */
public class ClientFileService
{
    /**
     * Binder received on connection; every method transacts on it with flags 0, a two-way call
     * that blocks the calling thread until the service has replied.
     */
    private IBinder _binder;

    public ClientFileService(IBinder binder)
    {
        _binder = binder;
    }

    /**
     * Renders the exception's full stack trace, including any cause chain, into one string so it
     * can be handed to the error callback.
     */
    private String GetExceptionStack(Exception e)
    {
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        return errors.toString();
    }

    /**
     * Command 5 with the path; success returns nothing, so failure shows only through
     * errorCallback, which is called from the catch block and so must be non-null.
     */
    public void CreateDirectory( String path, IHandleException errorCallback )
    {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
            data.writeString(path);
            // transact returns false when the receiving side does not handle the code, which is
            // turned into an exception so it reaches errorCallback like any other failure.
            if (!_binder.transact(5, data, reply, 0)) {
                throw new  Exception("Command unknown 5");
            }

            reply.readException();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            errorCallback.Exeption(GetExceptionStack(e));

        }
        finally
        {
            // Recycling returns both Parcels to the pool; they must not be touched afterwards,
            // which is why every read happens inside the try.
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Command 3. Returns a descriptor for the created file, or null after reporting the failure;
     * the caller owns the descriptor and must close it.
     */
    public ParcelFileDescriptor CreateFile(String path, IHandleException errorCallback)
    {
        ParcelFileDescriptor fd;

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
            data.writeString(path);
            if (!_binder.transact(3, data, reply, 0)) {
                throw new Exception("Command unknown 3");
            }

            reply.readException();
            // The descriptor follows the status in the reply and is unmarshalled before finally
            // recycles the Parcel.
            fd = ParcelFileDescriptor.CREATOR.createFromParcel(reply);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            errorCallback.Exeption(GetExceptionStack(e));
            fd = null;
        }
        finally
        {
            data.recycle();
            reply.recycle();
        }

        return fd;
    }

    /**
     * Command 2; same reply layout as CreateFile, but the service opens the path without creating
     * it, so a missing file comes back as null.
     */
    public ParcelFileDescriptor OpenFile(String path, IHandleException errorCallback)
    {
        ParcelFileDescriptor fd;

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
            data.writeString(path);
            if (!_binder.transact(2, data, reply, 0)) {
                throw new Exception("Command unknown 2");
            }

            reply.readException();
            fd = ParcelFileDescriptor.CREATOR.createFromParcel(reply);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            errorCallback.Exeption(GetExceptionStack(e));
            fd = null;
        }
        finally
        {
            data.recycle();
            reply.recycle();
        }

        return fd;
    }

    /**
     * Command 1. Returns false both when the path is absent and when the call failed; only
     * errorCallback tells the two apart.
     */
    public boolean Exists(String path, IHandleException errorCallback)
    {
        boolean exists = false;

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
            data.writeString(path);
            if (!_binder.transact(1, data, reply, 0)) {
                throw new Exception("Command unknown 1");
            }

            reply.readException();
            exists = reply.readInt() != 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            errorCallback.Exeption(GetExceptionStack(e));
            exists = false;
        }
        finally
        {
            data.recycle();
            reply.recycle();
        }

        return exists;
    }

    /**
     * Command 4; the service treats a missing path as success and removes directories together
     * with their contents.
     */
    public void Delete( String path, IHandleException errorCallback )
    {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
            data.writeString(path);
            if (!_binder.transact(4, data, reply, 0)) {
                throw new  Exception("Command unknown 4");
            }

            reply.readException();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            errorCallback.Exeption(GetExceptionStack(e));
        }
        finally
        {
            data.recycle();
            reply.recycle();
        }
    }

    public String[] ListFiles( String path, String ext, boolean recurse, IHandleException errorCallback )
    {
        String[] files;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
            // The order path, recurse flag, extension is the order the service reads them back, so
            // it cannot change on one side alone.
            data.writeString(path);
            data.writeInt(recurse ? 1 : 0);
            data.writeString(ext);

            if (!_binder.transact(6, data, reply, 0)) {
                throw new Exception("Command unknown 6");
            }

            reply.readException();

            ArrayList<String> strings = new ArrayList<String>();
            // The reply carries a string list of paths relative to the service's base directory;
            // an empty array means no matches, while the null set below means the call failed.
            reply.readStringList(strings);

            files = strings.toArray(new String[0]);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            errorCallback.Exeption(GetExceptionStack(e));
            files = null;
        }
        finally
        {
            data.recycle();
            reply.recycle();
        }

        return files;
    }

    /**
     * Command 7 with the same argument layout as ListFiles, but the service matches ext anywhere
     * in a directory name rather than as a suffix.
     */
    public String[] ListDirectories( String path, String ext, boolean recurse, IHandleException errorCallback )
    {
        String[] files;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
            data.writeString(path);
            data.writeInt(recurse ? 1 : 0);
            data.writeString(ext);

            if (!_binder.transact(7, data, reply, 0)) {
                throw new Exception("Command unknown 7");
            }

            reply.readException();

            ArrayList<String> strings = new ArrayList<String>();
            reply.readStringList(strings);

            files = strings.toArray(new String[0]);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            errorCallback.Exeption(GetExceptionStack(e));
            files = null;
        }
        finally
        {
            data.recycle();
            reply.recycle();
        }

        return files;
    }

    /**
     * Command 9. Returns the modification time in milliseconds since the epoch, as
     * File.lastModified gives it; 0 signals failure.
     */
    public long GetLastModified( String path, IHandleException errorCallback )
    {
        long value;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
            data.writeString(path);

            if (!_binder.transact(9, data, reply, 0)) {
                throw new Exception("Command unknown 9");
            }

            reply.readException();
            value = reply.readLong();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            errorCallback.Exeption(GetExceptionStack(e));
            value = 0;
        }
        finally
        {
            data.recycle();
            reply.recycle();
        }

        return value;
    }

    public void MoveFile( String originalPath, String newPath, IHandleException errorCallback )
    {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
            // Source is written before destination because the service reads the two paths in that
            // order.
            data.writeString(originalPath);
            data.writeString(newPath);

            if (!_binder.transact(8, data, reply, 0)) {
                throw new Exception("Command unknown 8");
            }

            reply.readException();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            errorCallback.Exeption(GetExceptionStack(e));
        }
        finally
        {
            data.recycle();
            reply.recycle();
        }
    }

    // Sends command 255 to the service; called right after connecting.
    public void WarmUp()
    {
        // Sends no arguments and takes no error callback, so failures here are only printed.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
            if (!_binder.transact(255, data, reply, 0)) {
                throw new Exception("Command unknown 255");
            }

            reply.readException();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            data.recycle();
            reply.recycle();
        }
    }
}
