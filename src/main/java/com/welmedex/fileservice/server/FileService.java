/*
 * Android service that exposes the app's external files directory to bound clients. Each handler
 * reads its arguments from the request Parcel in the order the client wrote them. It answers
 * either with writeNoException followed by a value or with writeException. Every incoming path
 * goes through GetFullPath, which prefixes _basePath and rejects anything that resolves outside
 * it. Listings strip that prefix again, so returned paths can be passed straight back in.
 * _basePath and _binder are set in onCreate, which must run before any call.
 */
package com.welmedex.fileservice.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class FileService extends Service
{
    private static final String TAG = "FileService";

    private IBinder _binder;
    /**
     * Absolute path of the app's external files directory; set in onCreate and used as the prefix
     * of every request path and as the length stripped from listed paths.
     */
    private String _basePath;

    public void DirectoryCreate( Parcel data, Parcel reply )
    {
        try
        {
            File dir = GetFile(data);

            if (!dir.exists())
            {
                // mkdir creates only the last path component, so the parent must already exist.
                boolean result = dir.mkdir();

                if (!result)
                {
                    throw new IOException("Failed to create " + dir);
                }

                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
            }
            else if (dir.isFile())
            {
                reply.writeException(new IOException("File exists at path!"));
            }
        }
        catch (Exception e)
        {
            reply.writeException(e);
        }
    }

    public void FileCreate( Parcel data, Parcel reply )
    {
        try
        {
            File file = GetFile(data);

            if (file.isDirectory())
            {
                throw new IOException("Path is directory!");
            }

            // createNewFile leaves an existing file alone, so this also opens an existing file;
            // the read-write mode has no truncate flag, so its content is kept.
            file.createNewFile();

            WriteDescriptor( file, reply );
        }
        catch (IOException e)
        {
            reply.writeException(e);
        }
    }

    public void FileDelete( Parcel data, Parcel reply )
    {
        try
        {
            File file = GetFile(data);

            // A missing path counts as deleted, so repeating a delete succeeds.
            if (!file.exists())
            {
                reply.writeNoException();
                return;
            }

            if (file.isDirectory())
            {
                try
                {
                    // Contents are removed depth first before the directory itself; on failure,
                    // whatever was already deleted stays deleted.
                    deleteDirectoryRecursion(file);
                    reply.writeNoException();
                } catch (IOException e)
                {
                    reply.writeException(e);
                }
            }
            else
            {
                if (!file.delete())
                {
                    throw new IOException("Failed to delete " + file);
                }

                reply.writeNoException();
            }
        }
        catch (Exception e)
        {
            reply.writeException(e);
        }
    }

    public void FileExists( Parcel data, Parcel reply )
    {
        File file = GetFile(data);
        reply.writeNoException();
        reply.writeInt( file.exists() ? 1 : 0 );
    }

    public void FileOpen( Parcel data, Parcel reply )
    {
        try
        {
            File file = GetFile(data);

            WriteDescriptor( file, reply );
        }
        catch (IOException e)
        {
            reply.writeException(e);
        }
    }

    public void ListFiles( Parcel data, Parcel reply )
    {
        try
        {

            File directory = GetFile(data);
            ArrayList<String> filePaths = new ArrayList<String>();

            if (!directory.isDirectory())
            {
                throw new Exception(directory.getPath() + " is not directory");
            }

            // The flag and extension follow the path in the request, matching the client's write
            // order.
            boolean recurse = data.readInt() != 0;
            String ext = data.readString();

            FileFilter filter = null;

            if (ext != null)
            {
                // Suffix match on the name, e.g. ext ".txt" accepts "notes.txt"; a null ext
                // disables filtering.
                filter = f-> f.getName().endsWith(ext);
            }

            if (recurse)
            {
                // A recursive listing always descends into every subdirectory and applies the
                // filter to files only.
                GetFiles(directory, filter, filePaths);
            }
            else
            {
                File[] files = directory.listFiles(filter);

                for (File f : files)
                {
                    if (f.isFile())
                    {
                        // Stripping the base prefix turns e.g. "<base>/docs/a.txt" into
                        // "/docs/a.txt", the same form GetFullPath accepts.
                        filePaths.add(f.toString().substring(_basePath.length()));
                    }
                }
            }

            reply.writeNoException();
            reply.writeStringList(filePaths);
        }
        catch (Exception e)
        {
            reply.writeException(e);
        }
    }

    public void ListDirectories( Parcel data, Parcel reply )
    {
        try
        {
            File directory = GetFile(data);
            ArrayList<String> directoryPaths = new ArrayList<String>();

            if (!directory.isDirectory())
            {
                throw new Exception(directory.getPath() + " is not directory");
            }

            boolean recurse = data.readInt() != 0;
            String ext = data.readString();

            FileFilter filter = null;

            if (ext != null)
            {
                // Substring match, unlike the suffix test in ListFiles: ext "img" accepts both
                // "img" and "old_img2".
                filter = f-> f.getName().contains(ext);
            }

            if (recurse)
            {
                GetFolders(directory, filter, directoryPaths);
            }
            else
            {
                File[] files = directory.listFiles(filter);

                for (File f : files)
                {
                    if (f.isDirectory())
                    {
                        directoryPaths.add(f.toString().substring(_basePath.length()));
                    }
                }
            }

            reply.writeNoException();
            reply.writeStringList(directoryPaths);
        }
        catch (Exception e)
        {
            reply.writeException(e);
        }
    }

    public void LastModified( Parcel data, Parcel reply )
    {
        try
        {
            File file = GetFile(data);

            if (!file.exists())
            {
                reply.writeException(new IOException(file + " does not exist!"));
                return;
            }

            long modified = file.lastModified();

            reply.writeNoException();
            reply.writeLong(modified);
        }
        catch (Exception e)
        {
            reply.writeException(e);
        }
    }

    public void MoveFile( Parcel data, Parcel reply )
    {
        try
        {
            File source = GetFile(data);

            if (!source.exists())
            {
                reply.writeException(new IOException("Source does not exist!"));
                return;
            }

            // The destination is the second string in the request, so it is read only after the
            // source has been checked.
            File destination = GetFile(data);

            if (destination.exists())
            {
                reply.writeException(new IOException("Destination already exists!"));
                return;
            }

            // renameTo reports failure through its return value rather than an exception, so the
            // false case is turned into an error reply here.
            boolean moved = source.renameTo(destination);

            if (!moved)
            {
                reply.writeException(new IOException("Rename failed from " + source.toString() + " to " + destination.toString()));
            }
            else
            {
                reply.writeNoException();
            }
        }
        catch (Exception e)
        {
            reply.writeException(e);
        }
    }

    private File GetFile( Parcel data )
    {
        return new File(GetFullPath(data));
    }
    /**
     * Concatenates without inserting a separator, so client paths start with one. With base "/b":
     * "/x.txt" gives "/b/x.txt"; "/../y" resolves to "/y" and is rejected; "2" gives "/b2", which
     * the separator check also rejects. Once the path passes, the uncanonicalized path is
     * returned.
     */
    private String GetFullPath( Parcel data )
    {
        String path = data.readString();
        String fullPath = _basePath + path;

        try
        {
            String base = new File(_basePath).getCanonicalPath();
            String target = new File(fullPath).getCanonicalPath();

            // Comparing against base plus separator stops sibling directories whose names merely
            // begin with the base name from passing a plain prefix test.
            if (!target.equals(base) && !target.startsWith(base + File.separator))
            {
                throw new SecurityException(path + " is outside of the service directory");
            }
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("Cannot resolve " + path, e);
        }

        return fullPath;
    }

    private void WriteDescriptor( File file, Parcel parcel ) throws FileNotFoundException
    {
        // The file is opened before writeNoException, so a FileNotFoundException propagates to the
        // caller, which writes an error status in its place.
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        parcel.writeNoException();
        // PARCELABLE_WRITE_RETURN_VALUE closes this process's descriptor once it has been written,
        // leaving the client's copy as the only open one.
        pfd.writeToParcel(parcel, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Resolved once per service instance; every handler depends on it.
        _basePath = getExternalFilesDir(null).getPath();

        _binder = new FileServiceBinder(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return _binder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning false means onRebind is never requested for later clients.
        return false;
    }

    private void GetFiles( File directory, FileFilter filter, ArrayList<String> filePaths )
    {
        // Listed without the filter so every subdirectory is descended; listFiles returns null for
        // unreadable directories, which are skipped.
        File[] files = directory.listFiles();

        if (files == null)
        {
            return;
        }

        for (File f : files)
        {
            if (!f.isDirectory())
            {
                if (filter == null || filter.accept(f))
                {
                    filePaths.add(f.toString().substring(_basePath.length()));
                }
            }
            else
            {
                GetFiles( f, filter, filePaths );
            }
        }
    }
    private void GetFolders( File directory, FileFilter filter, ArrayList<String> directoryPaths )
    {
         File[] files = directory.listFiles();

        if (files == null)
        {
            return;
        }

        for (File f : files)
        {
            if (f.isDirectory())
            {
                if (filter == null || filter.accept(f))
                {
                    directoryPaths.add(f.toString().substring(_basePath.length()));
                }
                // Descends into every directory, matching or not, so a match can sit below a
                // non-matching parent.
                GetFolders( f, filter, directoryPaths );
            }
        }
    }

    private void deleteDirectoryRecursion(File file) throws IOException {
        if (file.isDirectory())
        {
            File[] subs = file.listFiles();

            if (subs != null)
            {
                for (File child : subs)
                {
                    deleteDirectoryRecursion(child);
                }
            }
        }

        // File.delete fails on a non-empty directory, which is why children are removed first; the
        // first failure stops the walk.
        if (!file.delete())
        {
            throw new IOException("Failed to delete " + file);
        }
    }
}
