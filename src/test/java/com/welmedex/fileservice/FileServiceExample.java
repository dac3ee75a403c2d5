package com.welmedex.fileservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.welmedex.fileservice.client.ClientFileService;
import com.welmedex.fileservice.client.FileServiceConnection;
import com.welmedex.fileservice.client.IConnectionCallbacks;
import com.welmedex.fileservice.client.IHandleException;
import com.welmedex.fileservice.server.FileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;

/*
*   The start: plays the Unity game's part, which is not rebuilt here, against the real FileService.
*   Android's part is Robolectric's: it creates FileService from the manifest when the game binds
*   (robolectric.bindRealServices in pom.xml). Run: mvn -B -q test -Dtest=FileServiceExample
* */
@RunWith(RobolectricTestRunner.class)
public class FileServiceExample
{
    @Test
    public void Run() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        IHandleException handler = stack -> System.out.println("Exeption: " + stack.split("\n")[0]);
        IConnectionCallbacks callbacks = new IConnectionCallbacks()
        {
            public void Connected(ClientFileService service)
            {
                System.out.println("Connected");
            }
            public void Disconnected()
            {
                System.out.println("Disconnected");
            }
            public void Died()
            {
                System.out.println("Died");
            }
            public void NullBinding()
            {
                System.out.println("NullBinding");
            }
        };

        String[] others = FileServiceConnection.GetOthers(context);
        System.out.println("GetOthers: " + Arrays.toString(others));
        FileServiceConnection connection = FileServiceConnection.GetBound(context, callbacks, others[0], FileService.class.getName());
        shadowOf(Looper.getMainLooper()).idle();
        ClientFileService service = connection.Service();

        service.CreateDirectory("/saves", handler);
        try (ParcelFileDescriptor fd = service.CreateFile("/saves/slot1.txt", handler);
             PrintWriter out = new PrintWriter(new FileOutputStream(fd.getFileDescriptor())))
        {
            out.println("level 3, 120 coins");
        }
        try (ParcelFileDescriptor fd = service.OpenFile("/saves/slot1.txt", handler);
             BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fd.getFileDescriptor()))))
        {
            System.out.println("OpenFile reads: " + in.readLine());
        }
        System.out.println("Exists /saves/slot1.txt: " + service.Exists("/saves/slot1.txt", handler));
        System.out.println("ListFiles /saves *.txt: " + Arrays.toString(service.ListFiles("/saves", ".txt", false, handler)));
        System.out.println("ListDirectories / recursive: " + Arrays.toString(service.ListDirectories("/", null, true, handler)));
        System.out.println("GetLastModified: " + service.GetLastModified("/saves/slot1.txt", handler));
        service.MoveFile("/saves/slot1.txt", "/saves/slot2.txt", handler);
        System.out.println("After MoveFile: " + Arrays.toString(service.ListFiles("/", null, true, handler)));
        System.out.println("MoveFile of a missing file:");
        service.MoveFile("/saves/missing.txt", "/saves/other.txt", handler);
        service.Delete("/saves", handler);
        System.out.println("Exists /saves after Delete: " + service.Exists("/saves", handler));
        FileServiceConnection.Unbind(context, connection);
        System.out.println("Unbound");
    }
}
