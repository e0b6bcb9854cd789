package com.io.iousd;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

/**
 * Robolectric picks this up in place of App (its "Test" + name rule). On a device the libraries'
 * manifest providers run before App.onCreate: WorkManager's initialiser and Firebase's, which reads the
 * values of google-services.json. Robolectric runs neither, so this does their work, then App's.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(this,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                .setApplicationId("1:123456789:android:0123456789abcdef")
                .setApiKey("AIzaSyTestTestTestTestTestTestTestTestTes")
                .setProjectId("iousd-test").setGcmSenderId("123456789").build());
        super.onCreate();
    }
}
