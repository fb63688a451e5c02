/*
 * Wraps a Paho Android MQTT client for one device: it builds and connects the client, tracks
 * subscribed topics, publishes requests and tears everything down. Connection state in isConnected
 * is updated only from the asynchronous token callbacks, so it lags behind the calls that start a
 * connect or disconnect. Subscribing to the device's time or open topic triggers a publish to its
 * recv topic asking for current values. deviceId must be set before subscribe or publishMessage
 * are used, and delete() sets a flag that unSubscribe uses to finish teardown once the last
 * tracked topic is removed.
 */
package com.melvivan.flameboss;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class PahoMqttClient {
    public MqttAndroidClient mqttAndroidClient;
    public String deviceId;
    public boolean isConnected = false;
    private MqttCallback mqttCallback;
    private static final String TAG = "PahoMqttClient";

    /**
     * Topics whose subscribe succeeded; an ArrayList, so subscribing to the same topic twice
     * stores it twice and each unsubscribe removes one copy.
     */
    private ArrayList<String> topics;
    private IMqttToken token;
    /**
     * Set by delete() and never cleared, so after the first delete() later calls return at once.
     */
    private boolean deleting;

    public MqttAndroidClient getMqttClient(Context context, String brokerUrl, String clientId, final String password, MqttCallback callback) {
        // Same as the six-argument overload with the user name fixed to "fb".
        return getMqttClient(context, brokerUrl, clientId, "fb", password, callback);
    }

    public MqttAndroidClient getMqttClient(Context context, String brokerUrl, final String clientId, String userName, final String password, MqttCallback callback) {
        mqttCallback = callback;
        // Replacing the list drops any topics tracked by a previous client built through this
        // instance.
        topics = new ArrayList<>();
        mqttAndroidClient = new MqttAndroidClient(context, brokerUrl, clientId, new MemoryPersistence(), MqttAndroidClient.Ack.AUTO_ACK);
        // When the app is not visible the client is still created and returned, but connect is
        // never called, so isConnected stays false.
        if(ApplicationLifecycleManager.isAppVisible()) {
            try {
                token = mqttAndroidClient.connect(getMqttConnectionOption(userName, password));
                token.setActionCallback(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken iMqttToken) {
                        Log.d(TAG, "Success");
                        isConnected = true;
                    }

                    @Override
                    public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                        Log.d(TAG, "Failure " + throwable.toString());
                        isConnected = false;
                        // Connection failures are reported through the caller's callback as a lost
                        // connection.
                        if (mqttCallback != null) {
                            mqttCallback.connectionLost(throwable);
                        }
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "App is in background, cannot start mqtt");
        }

        return mqttAndroidClient;
    }

    public void delete() {
        if(deleting) {
            return;
        }
        deleting = true;

        Log.d(TAG, "deleting client");
        if(mqttAndroidClient != null) {
            if(mqttAndroidClient.isConnected()) {
                try {
                    mqttAndroidClient.disconnect();
                } catch (MqttException ignored) {
                }
            }
            // Unregisters the client's service resources and detaches its callback before the
            // field is cleared.
            mqttAndroidClient.unregisterResources();
            mqttAndroidClient.setCallback(null);
            mqttAndroidClient = null;
            Log.d(TAG, "mqttAndroidClient deleted");
        }
        if(token != null) {
            // Detaching the connect listener keeps a late connect result from changing isConnected
            // or reaching the cleared callback.
            token.setActionCallback(null);
            token = null;
            Log.d(TAG, "token deleted");
        }
        mqttCallback = null;
        System.gc();
        Log.d(TAG, "mqttCallback deleted");
    }

    public void disconnect(MqttAndroidClient client) throws MqttException {
        IMqttToken token = client.disconnect();
        token.setActionCallback(new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken iMqttToken) {
                // Runs asynchronously; until the broker confirms, isConnected keeps its previous
                // value.
                isConnected = false;
                Log.d(TAG, "Successfully disconnected");
            }

            @Override
            public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                // A failed disconnect is treated as still connected.
                isConnected = true;
                Log.d(TAG, "Failed to disconnected " + throwable.toString());
            }
        });
    }

    private MqttConnectOptions getMqttConnectionOption(String username, String password) {
        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        mqttConnectOptions.setCleanSession(true);
        // Automatic reconnect is off, so after a lost connection the caller must build and connect
        // a new client.
        mqttConnectOptions.setAutomaticReconnect(false);
        // Keep-alive interval in seconds.
        mqttConnectOptions.setKeepAliveInterval(15);
        mqttConnectOptions.setUserName(username);
        // password must not be null or toCharArray throws a NullPointerException.
        mqttConnectOptions.setPassword(password.toCharArray());
        return mqttConnectOptions;
    }

    public void publishMessage(MqttAndroidClient client, String payload, int qos) throws MqttException, UnsupportedEncodingException {
        byte[] encodedPayload;
        encodedPayload = payload.getBytes("UTF-8");
        MqttMessage message = new MqttMessage(encodedPayload);
        message.setQos(qos);
        // Every message goes to the device's recv topic whatever topics are subscribed; with
        // deviceId "abc" this is "flameboss/abc/recv", and an unset deviceId gives
        // "flameboss/null/recv".
        client.publish(String.format("flameboss/%s/recv", deviceId), message);
    }

    public void subscribe(final MqttAndroidClient client, final String topic, int qos) throws MqttException {
        IMqttToken token = client.subscribe(topic, qos);
        token.setActionCallback(new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken iMqttToken) {
                Log.d(TAG, "Subscribe Successfully " + topic);
                // Tracked only after the broker confirms, so a failed subscribe never enters the
                // list.
                topics.add(topic);

                /* After subscribing, ask the device to send the current values */
                String timeTopic = String.format("flameboss/%s/send/time", deviceId);
                String openTopic = String.format("flameboss/%s/send/open", deviceId);
                // For deviceId "abc", subscribing to "flameboss/abc/send/time" publishes
                // {"name":"time"} at QoS 1, and "flameboss/abc/send/open" publishes
                // {"name":"temps"}; other topics publish nothing and publish errors are dropped.
                if (topic.equals(timeTopic)) {
                    try { publishMessage(client, "{\"name\":\"time\"}", 1); } catch (Exception e){ }
                } else if (topic.equals(openTopic)) {
                    try { publishMessage(client, "{\"name\":\"temps\"}", 1); } catch (Exception e){ }
                }
            }

            @Override
            public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                Log.e(TAG, "Subscribe Failed " + topic);
            }
        });
    }

    public void unSubscribe(final MqttAndroidClient client, final String topic) throws MqttException {
        IMqttToken token = client.unsubscribe(topic);
        token.setActionCallback(new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken iMqttToken) {
                Log.d(TAG, "UnSubscribe Successfully " + topic);
                topics.remove(topic);
                // Final teardown runs only when this removal empties the list, delete() has been
                // called and the client field is still set.
                if(topics.isEmpty() && deleting && mqttAndroidClient != null) {
                    try {
                        disconnect(mqttAndroidClient);
                        mqttAndroidClient.unregisterResources();
                        mqttAndroidClient.setCallback(null);
                        mqttAndroidClient = null;
                        Log.d(TAG, "mqttAndroidClient deleted");
                    } catch (MqttException ignored) {
                    }
                }
            }

            @Override
            public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                Log.e(TAG, "UnSubscribe Failed " + topic);
            }
        });
    }
}
