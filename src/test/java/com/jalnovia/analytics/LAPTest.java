package com.jalnovia.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.ui.SplashActivity;
import com.jalnovia.standin.cloud.CloudServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * J42: with storage permission the app logs to a file under external storage, and errors and
 * crashes are posted to /api/log (a crash then goes on to the platform's handler); while the
 * storage is unmounted the file is left alone and what was logged meanwhile is written once it
 * is back.
 */
@RunWith(RobolectricTestRunner.class)
public class LAPTest {

    /** What the platform's own handler (which ends the process on a device) was handed. */
    private static final List<Throwable> platformHandled = new ArrayList<>();

    @BeforeClass
    public static void standInsUp() {
        Host.up();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> platformHandled.add(e));
    }

    /** Changes the storage state and delivers the broadcast to the receivers the manifest names for it. */
    private static void storage(String state, String action) throws Exception {
        ShadowEnvironment.setExternalStorageState(state);
        Intent intent = new Intent(action, Uri.parse("file:///sdcard"));
        List<ResolveInfo> receivers = Host.app().getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        for (ResolveInfo receiver : receivers) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(Host.app(), intent);
        }
    }

    private static String logFile() throws IOException {
        File[] files = new File(Environment.getExternalStorageDirectory(), "Brownie").listFiles();
        assertEquals(1, files.length);
        return new String(Files.readAllBytes(files[0].toPath()));
    }

    @Test
    public void logFileLogPostsCrashAndStoragePause() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.launch(SplashActivity.class);

        LAP.error("LAPTest", "error", "E9001", "an error");
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("crash 9002");
        });
        crash.start();
        crash.join();
        assertEquals("crash 9002", platformHandled.get(0).getMessage());
        Host.idleUntil("the posts", () -> CloudServer.postedLogs().stream().anyMatch(log -> log.contains("crash 9002")));
        assertTrue(CloudServer.postedLogs().stream().anyMatch(log -> log.contains("E9001")));

        storage(Environment.MEDIA_UNMOUNTED, Intent.ACTION_MEDIA_UNMOUNTED);
        String before = logFile();
        assertTrue(before, before.contains("DateTime, Type, ClassName, MethodName, Message\n") && before.contains("E9001"));
        LAP.log("LAPTest", "unmounted", "while unmounted");
        assertEquals(before, logFile());

        storage(Environment.MEDIA_MOUNTED, Intent.ACTION_MEDIA_MOUNTED);
        storage(Environment.MEDIA_UNMOUNTED, Intent.ACTION_MEDIA_UNMOUNTED);
        assertTrue(logFile().contains("while unmounted"));
        assertFalse(before.contains("while unmounted"));
    }
}
