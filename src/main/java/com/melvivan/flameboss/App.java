/*
 * Application class that holds process-wide shared state: the current cook data, device, MQTT
 * client and message observable, plus SparseArrays keyed by int for several connected devices.
 * onCreate registers lifecycle callbacks for every process. It then returns early in the
 * LeakCanary analysis process, and otherwise installs LeakCanary, initialises ThreeTen time
 * support and enables Crashlytics collection.
 */
package com.melvivan.flameboss;

import android.util.SparseArray;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.squareup.leakcanary.LeakCanary;

public class App extends MultiDexApplication {
    public CookData cookData;
    public ControllersInformation.Device connectedDevice;
    public SparseArray<ControllersInformation.Device> connectedDevices;
    public PahoMqttClient pahoMqttClient;
    public SparseArray<PahoMqttClient> connectedDeviceClients;
    public MessageObservable mqttMessageObservable;
    public SparseArray<MessageObservable> connectedDeviceObservables;
    public SparseArray<CookData> connectedDeviceData;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before the LeakCanary check, so the callbacks exist even in the analysis
        // process.
        registerActivityLifecycleCallbacks(new ApplicationLifecycleManager());
        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }
        LeakCanary.install(this);

        AndroidThreeTen.init(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }
}
