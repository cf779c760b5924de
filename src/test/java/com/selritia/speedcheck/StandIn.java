package com.selritia.speedcheck;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Runs the stand-in MDT service (stubs/server/MdtService.java) in its own JVM on loopback for the
 * tests, and points the app's services.url at it.
 */
final class StandIn {
    static final String REGISTERED = "356938035643809";
    static final String WITHOUT_TACHO_OR_CANBUS = "356938035643817";

    private static String url;

    /** Where the service keeps messages.txt and the photos. */
    static File files;

    private StandIn() {
    }

    /** Starts the service with the shipped data once per test class loader and selects it. */
    static synchronized void select() throws Exception {
        if (url == null) {
            files = new File("target/mdt-service-test");
            url = start(new File("stubs/server/mdt-data.txt"), files);
        }
        System.setProperty("services.url", url);
    }

    /** Starts a service on a free port with the given data file and output folder, returns its URL. */
    static String start(File data, File files) throws Exception {
        int port = freePort();
        files.mkdirs();
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/server/MdtService.java", String.valueOf(port), data.getPath(), files.getPath())
                .redirectErrorStream(true).redirectOutput(new File(files, "service-" + port + ".log"))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return urlAt(port);
            } catch (IOException notYet) {
                if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("The stand-in service did not start", notYet);
                }
                Thread.sleep(100);
            }
        }
    }

    static String urlAt(int port) {
        return "http://127.0.0.1:" + port + "/msp/services/mdtservices.asmx";
    }

    /** Installs an app whose activity (packageName + "." + name) resolves the intent. */
    static void installActivity(Intent intent, String packageName, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + "." + name;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs the main looper until the condition holds, while AsyncTasks work on their own threads. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for the screen");
            }
            Thread.sleep(20);
        }
    }
}
