/*
 * Exposes an MQTT client to JavaScript callers through the bridge's module methods, wrapping one
 * Paho Android client held in a field. connect validates a JSON request, tears down any earlier
 * client, builds connection options (timeouts, credentials, optional TLS and will) and starts an
 * asynchronous connect, with the module itself registered as the client callback. Later connection
 * events and incoming messages are pushed to the two callbacks stored by the latest connect.
 * publishStr, publishHex, subscribe and unsubscribe each reply once through their own callback,
 * and these and isConnected depend on connect having been called first. disConnect releases the
 * client and clears the field.
 */
package com.pelrevex.plugin.mqtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.pelrevex.plugin.mqtt.model.Result;
import com.pelrevex.plugin.mqtt.utils.ByteTool;
import com.pelrevex.plugin.mqtt.utils.SSLUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

/**
 * Outcomes are reported as Result values rather than thrown to the caller: success paths build
 * them with true and failure paths with false, each with a short status label and optionally a
 * message or data.
 */
public class XmMqttModule extends UniModule implements MqttCallbackExtended {

    /**
     * The single live connection shared by every method; null before the first connect and after a
     * successful disConnect. Each connect replaces it, so only the most recent connection delivers
     * events.
     */
    private MqttAndroidClient client;
    /**
     * 是否二进制数据
     */
    private boolean hexStr;
    /**
     * 连接状态回调
     */
    private UniJSCallback connectCallback;
    /**
     * 数据回调
     */
    private UniJSCallback dataCallback;

    /**
     * Runs off the UI thread and returns nothing. Every outcome, validation errors included, goes
     * through connectCallback, and a null connectCallback makes the whole call a silent no-op.
     */
    @UniJSMethod(uiThread = false)
    public void connect(JSONObject data, UniJSCallback connectCallback, UniJSCallback dataCallback) {
        if (connectCallback == null) {
            return;
        }
        // Required fields are checked in order (data, serverURI, clientId, connectOptions). The
        // first failure returns at once with a one-shot error, before any existing client is
        // touched.
        if (data == null || data.isEmpty()) {
            connectCallback.invoke(new Result(false, "onError", "JSON参数不能为空！"));
            return;
        }
        // 连接地址（非空）
        String serverURI = data.getString("serverURI");
        if (TextUtils.isEmpty(serverURI)) {
            connectCallback.invoke(new Result(false, "onError", "serverURI不能为空！"));
            return;
        }
        // 客户端ID（非空）
        String clientId = data.getString("clientId");
        if (TextUtils.isEmpty(clientId)) {
            connectCallback.invoke(new Result(false, "onError", "clientId不能为空！"));
            return;
        }
        // 是否二进制数据
        hexStr = data.getBooleanValue("hexStr");
        // Options
        JSONObject connectOptions = data.getJSONObject("connectOptions");
        if (connectOptions == null || connectOptions.isEmpty()) {
            connectCallback.invoke(new Result(false, "onError", "connectOptions不能为空！"));
            return;
        }

        // 用户名
        String userName = connectOptions.getString("userName");
        // 密码
        String passWord = connectOptions.getString("passWord");
        // 清除会话
        boolean cleanSession = connectOptions.getBooleanValue("cleanSession");
        // 是否自动重连
        boolean automaticReconnect = connectOptions.getBooleanValue("automaticReconnect");
        // 连接超时
        int connectionTimeout = connectOptions.getIntValue("connectionTimeout");
        // getIntValue yields 0 for a missing key, so an omitted or small value is raised to a
        // floor of 10 seconds. For example, connectionTimeout 3 becomes 10, while 30 stays 30.
        // keepAliveInterval below gets the same floor.
        if (connectionTimeout < 10) {
            connectionTimeout = 10;
        }
        // 心跳
        int keepAliveInterval = connectOptions.getIntValue("keepAliveInterval");
        if (keepAliveInterval < 10) {
            keepAliveInterval = 10;
        }
        // MQTT版本
        int mqttVersion = connectOptions.getIntValue("mqttVersion");

        try {
            // Any previous client is fully released before a new one is built. Its callback is
            // detached first so its teardown cannot reach the JS callbacks. A disconnect is tried
            // only when it is connected, and a failure there is logged and ignored. Then its
            // service resources are unregistered.
            if (client != null) {
                client.setCallback(null);
                try {
                    if (client.isConnected()) {
                        client.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Unbinds the old client from the service and drops its receiver.
                client.unregisterResources();
                client = null;
            }
            // The application context is passed so the client does not hold on to the calling
            // page's own context.
            client = new MqttAndroidClient(mUniSDKInstance.getContext().getApplicationContext(), serverURI, clientId);
            // mqttVersion is passed through unchecked. A missing key gives 0, Paho's default,
            // which tries 3.1.1 and falls back to 3.1.
            MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
            // 是否清除缓存
            mqttConnectOptions.setCleanSession(cleanSession);
            // 加密
            JSONObject ssl = connectOptions.getJSONObject("ssl");
            // TLS is set up only when an ssl object with a non-empty caPath is given. When
            // crtPath, keyPath and password are all present, a mutual-auth factory is built from
            // all four values. If any of those three is missing, only the CA file is used. Any
            // exception while loading them ends connect with an onError result and no connection
            // attempt.
            if (ssl != null && !ssl.isEmpty()) {
                String caPath = ssl.getString("caPath");
                String crtPath = ssl.getString("crtPath");
                String keyPath = ssl.getString("keyPath");
                String password = ssl.getString("password");
                if (!TextUtils.isEmpty(caPath)) {
                    SSLSocketFactory socketFactory;
                    try {
                        if (TextUtils.isEmpty(crtPath) || TextUtils.isEmpty(keyPath) || TextUtils.isEmpty(password)) {
                            // 仅CA证书
                            socketFactory = SSLUtils.getSingleSocketFactory(caPath);
                        } else {
                            socketFactory = SSLUtils.getSocketFactory(caPath, crtPath, keyPath, password);
                        }
                        mqttConnectOptions.setSocketFactory(socketFactory);
                    } catch (Exception e) {
                        e.printStackTrace();
                        connectCallback.invoke(new Result(false, "onError", "ssl异常" + e.getMessage()));
                        return;
                    }
                }
            }
            // 用户名
            if (!TextUtils.isEmpty(userName)) {
                // Empty or missing credentials are simply not set on the options, so the connect
                // carries no user name or password.
                mqttConnectOptions.setUserName(userName);
            }
            // 密码
            if (!TextUtils.isEmpty(passWord)) {
                mqttConnectOptions.setPassword(passWord.toCharArray());
            }
            // 连接超时
            mqttConnectOptions.setConnectionTimeout(connectionTimeout);
            // 保活心跳包发送频率
            mqttConnectOptions.setKeepAliveInterval(keepAliveInterval);
            // 是否自动重连
            mqttConnectOptions.setAutomaticReconnect(automaticReconnect);
            // 设置MQTT版本
            mqttConnectOptions.setMqttVersion(mqttVersion);

            // 遗嘱
            JSONObject will = data.getJSONObject("will");
            // The will is read from the top-level data, not from connectOptions. Missing qos or
            // retained keys fall back to 0 and false.
            if (will != null && !will.isEmpty()) {
                String topic = will.getString("topic");
                String payload = will.getString("payload");
                int qos = will.getIntValue("qos");
                boolean retained = will.getBooleanValue("retained");
                // A will without payload is sent with an empty one.
                mqttConnectOptions.setWill(topic, payload == null ? new byte[0] : payload.getBytes(), qos, retained);
            }
            // The callbacks are stored only once the options are fully built, and before
            // setCallback and connect, so the first event from the new client already finds the
            // current callbacks.
            this.dataCallback = dataCallback;
            this.connectCallback = connectCallback;
            client.setCallback(this);
            // connect returns at once and the listener reports the outcome later. Both branches
            // use invokeAndKeepAlive because the same connectCallback must stay usable for the
            // connectComplete and connectionLost events that follow.
            client.connect(mqttConnectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    connectCallback.invokeAndKeepAlive(new Result(true, "onSuccess"));
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    exception.printStackTrace();
                    connectCallback.invokeAndKeepAlive(new Result(false, "onFailure", exception.getMessage()));
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
            // Covers connect itself throwing before any listener runs; this is reported once as
            // onException.
            connectCallback.invoke(new Result(false, "onException", e.getLocalizedMessage()));
        }
    }

    /**
     * Synchronous: the Result is returned directly instead of through a callback. The third value
     * tells apart connected (0), a client that exists but is not connected (1), and no client at
     * all (2).
     */
    @UniJSMethod(uiThread = false)
    public Result isConnected() {
        if (client != null) {
            if (client.isConnected()) {
                return new Result(true, "已连接", 0);
            } else {
                return new Result(false, "未连接", 1);
            }
        } else {
            return new Result(false, "未初始化", 2);
        }
    }

    /**
     * Unlike the other bridge methods, this one does not set uiThread = false.
     */
    @UniJSMethod
    public void disConnect(UniJSCallback disConnectCallback) {
        if (disConnectCallback == null) {
            return;
        }
        if (client != null) {
            // The callback is removed before disconnecting, so no messages or connection events
            // reach JS after this call. If disconnect throws, the field keeps the client, but it
            // stays detached from this module.
            client.setCallback(null);
            try {
                client.disconnect();
                client.unregisterResources();
                client = null;
                disConnectCallback.invoke(new Result(true, "断开连接成功"));
            } catch (MqttException e) {
                e.printStackTrace();
                disConnectCallback.invoke(new Result(false, "断开连接异常", e.getMessage()));
            }
        } else {
            // A null client is reported as a failure rather than treated as already disconnected.
            disConnectCallback.invoke(new Result(false, "未连接，断开连接失败"));
        }
    }

    /**
     * The connection is checked before the arguments, so an unconnected call gets the
     * not-connected error even when the data is also bad.
     */
    @UniJSMethod(uiThread = false)
    public void publishStr(JSONObject data, UniJSCallback publishCallback) {
        if (publishCallback == null) {
            return;
        }
        if (client == null || !client.isConnected()) {
            publishCallback.invoke(new Result(false, "onError", "未连接，请先连接"));
            return;
        }
        if (data == null || data.isEmpty()) {
            publishCallback.invoke(new Result(false, "onError", "请传入JSON参数"));
            return;
        }
        String topic = data.getString("topic");
        String payload = data.getString("payload");
        // Only payload is required; topic is passed to publish as given. A missing qos or retained
        // key gives 0 and false.
        if (TextUtils.isEmpty(payload)) {
            publishCallback.invoke(new Result(false, "onError", "payload不能为空！"));
            return;
        }
        int qos = data.getIntValue("qos");
        boolean retained = data.getBooleanValue("retained");
        try {
            MqttMessage message = new MqttMessage();
            message.setQos(qos);
            message.setRetained(retained);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            message.setPayload(payload.getBytes());
            // The listener fires once the publish completes or fails, and each path replies
            // exactly once with invoke.
            client.publish(topic, message, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    publishCallback.invoke(new Result(true, "onSuccess"));
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    exception.printStackTrace();
                    publishCallback.invoke(new Result(false, "onFailure", exception.getMessage()));
                }
            });
        } catch (MqttPersistenceException e) {
            // MqttPersistenceException extends MqttException, so this branch and the next report
            // the same way.
            e.printStackTrace();
            publishCallback.invoke(new Result(false, "onException", e.getMessage()));
        } catch (MqttException e) {
            e.printStackTrace();
            publishCallback.invoke(new Result(false, "onException", e.getMessage()));
        }
    }

    /**
     * Follows the same flow as publishStr, except the payload string is first decoded by
     * ByteTool.Hex2Bytes.
     */
    @UniJSMethod(uiThread = false)
    public void publishHex(JSONObject data, UniJSCallback publishCallback) {
        if (publishCallback == null) {
            return;
        }
        if (client == null || !client.isConnected()) {
            publishCallback.invoke(new Result(false, "onError", "未连接，请先连接"));
            return;
        }
        if (data == null || data.isEmpty()) {
            publishCallback.invoke(new Result(false, "onError", "请传入JSON参数"));
            return;
        }
        String topic = data.getString("topic");
        String payload = data.getString("payload");
        if (TextUtils.isEmpty(payload)) {
            publishCallback.invoke(new Result(false, "onError", "payload不能为空！"));
            return;
        }
        int qos = data.getIntValue("qos");
        boolean retained = data.getBooleanValue("retained");
        byte[] payloadBytes = ByteTool.Hex2Bytes(payload);
        // A null or empty result from the decoder is treated as invalid input, and nothing is
        // published.
        if (payloadBytes == null || payloadBytes.length == 0) {
            publishCallback.invoke(new Result(false, "onError", "payload错误，转byte[]失败！"));
            return;
        }
        try {
            MqttMessage message = new MqttMessage();
            message.setQos(qos);
            message.setRetained(retained);
            message.setPayload(payloadBytes);
            client.publish(topic, message, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    publishCallback.invoke(new Result(true, "onSuccess"));
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    exception.printStackTrace();
                    publishCallback.invoke(new Result(false, "onFailure", exception.getMessage()));
                }
            });
        } catch (MqttPersistenceException e) {
            e.printStackTrace();
            publishCallback.invoke(new Result(false, "onException", e.getMessage()));
        } catch (MqttException e) {
            e.printStackTrace();
            publishCallback.invoke(new Result(false, "onException", e.getMessage()));
        }
    }

    /**
     * Arguments are validated before the connection check here, the reverse of the publish
     * methods. A missing topic is therefore reported even when not connected.
     */
    @UniJSMethod(uiThread = false)
    public void subscribe(JSONObject data, UniJSCallback subscribeCallback) {
        if (subscribeCallback == null) {
            return;
        }
        if (data == null || data.isEmpty()) {
            subscribeCallback.invoke(new Result(false, "onError", "JSON参数不能为空！"));
            return;
        }
        String topic = data.getString("topic");
        if (TextUtils.isEmpty(topic)) {
            subscribeCallback.invoke(new Result(false, "onError", "topic不能为空！"));
            return;
        }
        int qos = data.getIntValue("qos");
        if (client != null && client.isConnected()) {
            try {
                // Subscribes with the given topic and qos, which is 0 when missing. Messages on
                // the topic arrive later through messageArrived and dataCallback, not through
                // subscribeCallback.
                client.subscribe(topic, qos, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        subscribeCallback.invoke(new Result(true, "onSuccess"));
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        exception.printStackTrace();
                        subscribeCallback.invoke(new Result(false, "onFailure", exception.getMessage()));
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
                subscribeCallback.invoke(new Result(false, "onException", e.getMessage()));
            }
        } else {
            subscribeCallback.invoke(new Result(false, "onError", "未连接，请先连接"));
        }
    }

    /**
     * Mirrors subscribe: the topic is required, then the connection is checked, then one reply
     * goes through unsubscribeCallback.
     */
    @UniJSMethod(uiThread = false)
    public void unsubscribe(JSONObject data, UniJSCallback unsubscribeCallback) {
        if (unsubscribeCallback == null) {
            return;
        }
        if (data == null || data.isEmpty()) {
            unsubscribeCallback.invoke(new Result(false, "onError", "JSON参数不能为空！"));
            return;
        }
        String topic = data.getString("topic");
        if (TextUtils.isEmpty(topic)) {
            unsubscribeCallback.invoke(new Result(false, "onError", "topic不能为空！"));
            return;
        }
        if (client != null && client.isConnected()) {
            try {
                client.unsubscribe(topic, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        unsubscribeCallback.invoke(new Result(true, "onSuccess"));
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        exception.printStackTrace();
                        unsubscribeCallback.invoke(new Result(false, "onFailure", exception.getMessage()));
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
                unsubscribeCallback.invoke(new Result(false, "onException", e.getMessage()));
            }
        } else {
            unsubscribeCallback.invoke(new Result(false, "onError", "未连接，请先连接"));
        }
    }

    /**
     * 重启APP
     */
    @UniJSMethod(uiThread = true)
    public void restartApp() {
        // Builds the app's own launch intent and wraps it in a PendingIntent, so AlarmManager can
        // start the app again after this process is gone.
        Intent intent = mUniSDKInstance.getContext().getPackageManager().getLaunchIntentForPackage(mUniSDKInstance.getContext().getPackageName());
        PendingIntent restartIntent = PendingIntent.getActivity(mUniSDKInstance.getContext().getApplicationContext(), 0,
                intent, 0);
        //退出程序
        AlarmManager mgr = (AlarmManager) mUniSDKInstance.getContext().getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake the device, so the relaunch is due one second
        // from now.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent); // 1秒钟后重启应用
        // Ends the process immediately. The alarm set just above is what brings the app back, so
        // this call must come after mgr.set.
        System.exit(0);
    }

    /**
     * Paho calls this when an established connection drops. The event uses invokeAndKeepAlive on
     * connectCallback so the callback stays usable, and a null cause is sent with an empty
     * message.
     */
    @Override
    public void connectionLost(Throwable cause) {
        if (connectCallback != null) {
            connectCallback.invokeAndKeepAlive(new Result(true, "connectionLost", cause == null ? "" : cause.getMessage()));
        }
    }

    /**
     * Runs for each message on a subscribed topic and packs topic, id, qos, retained flag and
     * payload into one JSON object. Nothing is delivered when dataCallback is null.
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        if (dataCallback != null) {
            JSONObject data = new JSONObject();
            data.put("topic", topic);
            data.put("messageId", message.getId());
            data.put("qos", message.getQos());
            data.put("retained", message.isRetained());
            // The payload format follows the hexStr flag from the last connect. When it is set,
            // the payload is hex text from ByteTool.Bytes2Hex. Otherwise it is the bytes decoded
            // with the default charset.
            if (hexStr) {
                data.put("payload", ByteTool.Bytes2Hex(message.getPayload()));
            } else {
                data.put("payload", new String(message.getPayload()));
            }
            dataCallback.invokeAndKeepAlive(new Result(true, "messageArrived", data));
        }
    }

    /**
     * Left empty: each publish outcome is already reported by that call's own action listener.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }

    /**
     * Fires after the first connect and after each automatic reconnect, with reconnect telling the
     * two apart. It uses the same connectCallback as the connect result, so a first connection
     * produces both onSuccess and connectComplete.
     */
    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        if (connectCallback != null) {
            JSONObject data = new JSONObject();
            data.put("reconnect", reconnect);
            data.put("serverURI", serverURI);
            connectCallback.invokeAndKeepAlive(new Result(true, "connectComplete", data));
        }
    }
}
