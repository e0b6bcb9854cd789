package com.io.iousd;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import iousdserver.StubServer;

/**
 * Robolectric picks this up in place of App (its "Test" + name rule). On a device the libraries'
 * manifest providers run before App.onCreate: WorkManager's initialiser and Firebase's, which reads the
 * values of google-services.json. Robolectric runs neither, so this does their work, then App's.
 * It also starts the server stand-in once, on a free loopback port, and points the app at it.
 */
public class TestApp extends App {
    static StubServer server;

    @Override
    public void onCreate() {
        // Retrofit hands its callbacks to the main thread only when it sees Android's VM name.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        // Each test has its own data folder, but FileProvider keeps the first one's roots in a
        // static cache that a new process would start without.
        try {
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("iousd.server", server.baseUrl());
        }
        WorkManagerTestInitHelper.initializeTestWorkManager(this,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                .setApplicationId("1:123456789:android:0123456789abcdef")
                .setApiKey("AIzaSyTestTestTestTestTestTestTestTestTes")
                .setProjectId("iousd-test").setGcmSenderId("123456789").build());
        super.onCreate();
    }

    /** Runs the main looper until {@code done} holds (server replies arrive on other threads). */
    public static void await(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
