package com.welmedex.fileservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import com.welmedex.fileservice.client.ClientFileService;
import com.welmedex.fileservice.client.FileServiceConnection;
import com.welmedex.fileservice.client.IConnectionCallbacks;
import com.welmedex.fileservice.client.IHandleException;
import com.welmedex.fileservice.server.FileService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

// The Unity game's part: binds through FileServiceConnection; Robolectric creates FileService from the manifest.
@RunWith(RobolectricTestRunner.class)
public class FileServiceTest
{
    private final ArrayList<String> _events = new ArrayList<String>();
    private final ArrayList<String> _errors = new ArrayList<String>();
    private final IHandleException _handler = _errors::add;
    private Context _context;
    private FileServiceConnection _connection;
    private ClientFileService _service;
    private File _base;

    private final IConnectionCallbacks _callbacks = new IConnectionCallbacks()
    {
        public void Connected(ClientFileService service)
        {
            _events.add("Connected");
        }
        public void Disconnected()
        {
            _events.add("Disconnected");
        }
        public void Died()
        {
            _events.add("Died");
        }
        public void NullBinding()
        {
            _events.add("NullBinding");
        }
    };

    @Before
    public void Bind() throws Exception
    {
        _context = RuntimeEnvironment.getApplication();
        _base = _context.getExternalFilesDir(null);
        _connection = FileServiceConnection.GetBound(_context, _callbacks, _context.getPackageName(), FileService.class.getName());
        shadowOf(Looper.getMainLooper()).idle();
        _service = _connection.Service();
    }

    private void Write(String path, String text) throws Exception
    {
        new File(_base, path).getParentFile().mkdirs();
        Files.writeString(new File(_base, path).toPath(), text);
    }

    private String[] Sorted(String[] paths)
    {
        Arrays.sort(paths);
        return paths;
    }

    @Test
    public void GetOthersFindsTheAppThatDeclaresTheService()
    {
        assertArrayEquals(new String[] { "mycity.dentist" }, FileServiceConnection.GetOthers(_context));
    }

    @Test
    public void ConnectsThenReportsWhatAndroidTells()
    {
        assertTrue(_connection.IsConnected());
        assertEquals(Arrays.asList("Connected"), _events);

        ComponentName name = new ComponentName(_context, FileService.class);
        _connection.onServiceDisconnected(name);
        _connection.onBindingDied(name);
        _connection.onNullBinding(name);
        assertFalse(_connection.IsConnected());
        assertEquals(Arrays.asList("Connected", "Disconnected", "Died", "NullBinding"), _events);

        FileServiceConnection.Unbind(_context, _connection);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(_connection));
    }

    @Test
    public void CreatesADirectory()
    {
        _service.CreateDirectory("/docs", _handler);
        assertTrue(new File(_base, "docs").isDirectory());
        assertTrue(_errors.isEmpty());
        _service.CreateDirectory("/missing/docs", _handler);
        assertFalse(new File(_base, "missing").exists());
        assertEquals(1, _errors.size());
    }

    @Test
    public void CreatesAFileAndWritesIt() throws Exception
    {
        try (ParcelFileDescriptor fd = _service.CreateFile("/new.txt", _handler);
             FileOutputStream out = new FileOutputStream(fd.getFileDescriptor()))
        {
            out.write("hello".getBytes());
        }
        assertEquals("hello", Files.readString(new File(_base, "new.txt").toPath()));
    }

    @Test
    public void OpensAFileToReadIt() throws Exception
    {
        Write("/old.txt", "kept line");
        try (ParcelFileDescriptor fd = _service.OpenFile("/old.txt", _handler);
             BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fd.getFileDescriptor()))))
        {
            assertEquals("kept line", in.readLine());
        }
    }

    @Test
    public void TellsWhetherAPathExists() throws Exception
    {
        Write("/here.txt", "x");
        assertTrue(_service.Exists("/here.txt", _handler));
        assertFalse(_service.Exists("/gone.txt", _handler));
    }

    @Test
    public void DeletesAFileAndADirectoryTree() throws Exception
    {
        Write("/tree/sub/a.txt", "x");
        Write("/single.txt", "x");
        _service.Delete("/tree", _handler);
        _service.Delete("/single.txt", _handler);
        assertFalse(new File(_base, "tree").exists());
        assertFalse(new File(_base, "single.txt").exists());
        assertTrue(_errors.isEmpty());
    }

    @Test
    public void ListsFiles() throws Exception
    {
        Write("/top.txt", "x");
        Write("/top.log", "x");
        Write("/notes/deep/log.txt", "x");
        assertArrayEquals(new String[] { "/top.txt" }, _service.ListFiles("/", ".txt", false, _handler));
        assertArrayEquals(new String[] { "/notes/deep/log.txt", "/top.log", "/top.txt" }, Sorted(_service.ListFiles("/", null, true, _handler)));
        assertArrayEquals(new String[] { "/notes/deep/log.txt", "/top.txt" }, Sorted(_service.ListFiles("/", ".txt", true, _handler)));
    }

    @Test
    public void ListsDirectories() throws Exception
    {
        Write("/notes/deep/log.txt", "x");
        Write("/photos/a.png", "x");
        assertArrayEquals(new String[] { "/photos" }, _service.ListDirectories("/", "pho", false, _handler));
        assertArrayEquals(new String[] { "/notes", "/notes/deep", "/photos" }, Sorted(_service.ListDirectories("/", null, true, _handler)));
        assertArrayEquals(new String[] { "/notes/deep" }, _service.ListDirectories("/", "dee", true, _handler));
    }

    @Test
    public void ReadsTheLastModifiedTime() throws Exception
    {
        Write("/dated.txt", "x");
        new File(_base, "dated.txt").setLastModified(1700000000000L);
        assertEquals(1700000000000L, _service.GetLastModified("/dated.txt", _handler));
    }

    @Test
    public void MovesAFile() throws Exception
    {
        Write("/from.txt", "moved");
        _service.MoveFile("/from.txt", "/to.txt", _handler);
        assertFalse(new File(_base, "from.txt").exists());
        assertEquals("moved", Files.readString(new File(_base, "to.txt").toPath()));
    }

    @Test
    public void ReportsEachFailureToTheCaller() throws Exception
    {
        Write("/a.txt", "x");
        Write("/b.txt", "x");
        _service.MoveFile("/missing.txt", "/c.txt", _handler);
        _service.MoveFile("/a.txt", "/b.txt", _handler);
        assertNull(_service.CreateFile("/../outside.txt", _handler));
        assertFalse(_service.Exists("/../outside.txt", _handler));
        assertNull(_service.ListFiles("/a.txt", null, false, _handler));
        assertNull(_service.ListDirectories("/a.txt", null, true, _handler));
        assertEquals(0, _service.GetLastModified("/missing.txt", _handler));
        assertEquals(7, _errors.size());
        assertTrue(_errors.get(0).contains("Source does not exist"));
        assertTrue(_errors.get(1).contains("Destination already exists"));
        assertTrue(_errors.get(2).contains("outside of the service directory"));
        assertTrue(_errors.get(4).contains("is not directory"));
        assertTrue(new File(_base, "a.txt").exists());
    }

    @Test
    public void ServesItsCommandsAndRefusesOthers() throws Exception
    {
        IBinder binder = Robolectric.buildService(FileService.class).create().get().onBind(null);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        assertTrue(binder.transact(255, data, reply, 0));
        reply.setDataPosition(0);
        reply.readException();
        assertFalse(binder.transact(42, data, reply, 0));
    }
}
