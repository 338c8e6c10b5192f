/*
 * Runs XmMqttModule's calls against the shared broker and checks the JSON each callback receives.
 * Every call is given named Page callbacks, and reply waits for the next string posted under a
 * name, so a test reads replies in the order it expects them. The broker starts once for the
 * class, while JUnit builds a new Page and module for each test. isConnected's code gives the
 * connection state: 2 before any connection or after disConnect, 0 while connected, and 1 after
 * the connection is lost.
 */
package com.pelrevex.plugin.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Page;

import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Each job of XmMqttModule as the uni-app runtime calls it, against mosquitto on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class XmMqttModuleTest {
    /**
     * It is static, so one broker process, with its ports and certificate files, serves every test
     * in the class.
     */
    private static Mosquitto broker;
    private final Page page = new Page(false);
    private final XmMqttModule mqtt = page.module(new XmMqttModule());

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = new Mosquitto();
    }

    @AfterClass
    public static void stopBroker() {
        broker.stop();
    }

    /**
     * Waits up to 15 s for the next reply under name. A null means none came, and the test fails
     * naming the callback.
     */
    private JSONObject reply(String name) throws InterruptedException {
        String reply = page.await(name, 15000);
        assertNotNull("no reply for " + name, reply);
        return JSON.parseObject(reply);
    }

    /**
     * Only the start of message is compared, so any text after the expected prefix is ignored. A
     * null message skips the check.
     */
    private void assertReply(String name, boolean success, String event, String message) throws InterruptedException {
        JSONObject reply = reply(name);
        assertEquals(reply.toJSONString(), success, reply.getBooleanValue("success"));
        assertEquals(event, reply.getString("event"));
        if (message != null) {
            assertTrue(reply.toJSONString(), reply.getString("message").startsWith(message));
        }
    }

    /**
     * Takes connect's onSuccess and connectComplete, which may come in either order; gives the latter.
     */
    private JSONObject assertConnected() throws InterruptedException {
        // Both replies come through the same connect callback. Comparing them as a set accepts
        // either order, and the one holding data is connectComplete.
        JSONObject first = reply("connect");
        JSONObject second = reply("connect");
        assertEquals(Set.of("onSuccess", "connectComplete"), Set.of(first.getString("event"), second.getString("event")));
        return first.containsKey("data") ? first : second;
    }

    private void connect(String json) {
        // Results and connection events go to the connect callback, and arriving messages go to
        // data.
        mqtt.connect(JSON.parseObject(json), page.callback("connect"), page.callback("data"));
    }

    /**
     * more is spliced into the JSON as extra fields, such as ",hexStr:true" or a will object, so
     * when it is not empty it must start with a comma.
     */
    private void connectPlain(String clientId, String more) throws InterruptedException {
        connect("{serverURI:'tcp://127.0.0.1:" + broker.plainPort + "',clientId:'" + clientId + "',"
                + "connectOptions:{cleanSession:true}" + more + "}");
        assertConnected();
    }

    private void subscribe(String topic) throws InterruptedException {
        // Waiting for onSuccess makes sure the subscription is in place before anything is
        // published.
        mqtt.subscribe(JSON.parseObject("{topic:'" + topic + "',qos:1}"), page.callback("subscribe"));
        assertReply("subscribe", true, "onSuccess", null);
    }

    private void publishStr(String topic, String payload) throws InterruptedException {
        // The payload sits unescaped inside single quotes, so it must not contain a quote.
        mqtt.publishStr(JSON.parseObject("{topic:'" + topic + "',payload:'" + payload + "',qos:1}"), page.callback("publish"));
        assertReply("publish", true, "onSuccess", null);
    }

    @Test
    public void connectsPlainWithKeepAliveAndTimeoutFloors() throws Exception {
        assertEquals(2, JSON.parseObject(JSON.toJSONString(mqtt.isConnected())).getIntValue("code"));
        connect("{serverURI:'tcp://127.0.0.1:" + broker.plainPort + "',clientId:'plain',"
                + "connectOptions:{cleanSession:true,keepAliveInterval:3,connectionTimeout:1}}");
        JSONObject complete = assertConnected();
        assertEquals("tcp://127.0.0.1:" + broker.plainPort, complete.getJSONObject("data").getString("serverURI"));
        assertFalse(complete.getJSONObject("data").getBooleanValue("reconnect"));
        assertEquals("{\"code\":0,\"event\":\"已连接\",\"success\":true}", JSON.toJSONString(mqtt.isConnected()));
        // k10 in the broker's connection line shows that the requested keep-alive of 3 arrived as
        // 10.
        assertTrue(broker.logged("as plain (p2, c1, k10)"));

        // A listener whose backlog is full lets a connect hang: the 1 s timeout is raised to 10 s.
        try (ServerSocket full = new ServerSocket(0, 1);
             Socket first = new Socket("127.0.0.1", full.getLocalPort());
             Socket second = new Socket("127.0.0.1", full.getLocalPort())) {
            long start = System.currentTimeMillis();
            connect("{serverURI:'tcp://127.0.0.1:" + full.getLocalPort() + "',clientId:'late',"
                    + "connectOptions:{connectionTimeout:1,mqttVersion:4}}");
            // A timed-out attempt comes back as onFailure, unlike the argument checks, which
            // answer onError.
            assertReply("connect", false, "onFailure", null);
            // The 9000 ms bound fails a 1 s timeout but passes the raised 10 s one with a second
            // to spare.
            assertTrue(System.currentTimeMillis() - start >= 9000);
        }
    }

    @Test
    public void connectsOverTls() throws Exception {
        // ca alone serves the listener that only needs the broker verified. client adds the
        // certificate, the encrypted key and the password openssl used.
        String ca = "caPath:'" + broker.path("ca.crt") + "'";
        String client = ca + ",crtPath:'" + broker.path("client.crt") + "',keyPath:'" + broker.path("client.key")
                + "',password:'" + Mosquitto.PASSWORD + "'";
        connect("{serverURI:'ssl://127.0.0.1:" + broker.tlsPort + "',clientId:'ca',connectOptions:{ssl:{" + ca + "}}}");
        assertConnected();
        connect("{serverURI:'ssl://127.0.0.1:" + broker.clientCertPort + "',clientId:'cert',connectOptions:{ssl:{" + client + "}}}");
        assertConnected();
        // Without its certificate the client is refused where one is required.
        connect("{serverURI:'ssl://127.0.0.1:" + broker.clientCertPort + "',clientId:'nocert',connectOptions:{ssl:{" + ca + "}}}");
        assertReply("connect", false, "onFailure", null);
        // A CA file that does not exist is answered with onError and the ssl message, not with
        // onFailure like the refused handshake above.
        connect("{serverURI:'ssl://127.0.0.1:" + broker.tlsPort + "',clientId:'badca',connectOptions:{ssl:{caPath:'"
                + broker.path("missing.crt") + "'}}}");
        assertReply("connect", false, "onError", "ssl异常");
    }

    @Test
    public void willIsDeliveredAndConnectionLostWhenTakenOver() throws Exception {
        // With capacity one, each will is polled before the next can arrive.
        BlockingQueue<String> wills = new ArrayBlockingQueue<>(1);
        // A plain paho client subscribes before the module connects, so it is listening when the
        // broker sends the will.
        MqttClient watcher = new MqttClient("tcp://127.0.0.1:" + broker.plainPort, "watcher", new MemoryPersistence());
        watcher.connect();
        watcher.subscribe("will/dropped", (topic, message) -> wills.add(new String(message.getPayload())));
        connectPlain("dropped", ",will:{topic:'will/dropped',payload:'gone',qos:1}");
        // Because it uses the same client ID, the broker drops the module's session without a
        // DISCONNECT. So the will is published and the module reports connectionLost.
        MqttClient taker = new MqttClient("tcp://127.0.0.1:" + broker.plainPort, "dropped", new MemoryPersistence());
        taker.connect();
        assertReply("connect", true, "connectionLost", null);
        assertEquals("gone", wills.poll(10, TimeUnit.SECONDS));
        assertEquals(1, JSON.parseObject(JSON.toJSONString(mqtt.isConnected())).getIntValue("code"));
        // A will without payload goes out empty.
        connectPlain("quiet", ",will:{topic:'will/dropped'}");
        MqttClient quietTaker = new MqttClient("tcp://127.0.0.1:" + broker.plainPort, "quiet", new MemoryPersistence());
        quietTaker.connect();
        assertEquals("", wills.poll(10, TimeUnit.SECONDS));
        quietTaker.disconnect();
        taker.disconnect();
        watcher.disconnect();
    }

    @Test
    public void subscribeDeliversPublishedText() throws Exception {
        connectPlain("text", "");
        subscribe("test/text");
        publishStr("test/text", "hello");
        // Arriving messages come to the data callback as messageArrived, with topic and payload as
        // text.
        JSONObject arrived = reply("data");
        assertEquals("messageArrived", arrived.getString("event"));
        assertEquals("test/text", arrived.getJSONObject("data").getString("topic"));
        assertEquals("hello", arrived.getJSONObject("data").getString("payload"));
    }

    @Test
    public void publishHexAndHexStrDeliverBytesAsHex() throws Exception {
        // hexStr:true makes the module report arriving payloads as hex text.
        connectPlain("hex", ",hexStr:true");
        subscribe("test/hex");
        mqtt.publishHex(JSON.parseObject("{topic:'test/hex',payload:'00ff7a'}"), page.callback("publish"));
        assertReply("publish", true, "onSuccess", null);
        // The payload is sent in lower case and read back in upper case: the bytes 00 FF 7A turned
        // back into hex.
        assertEquals("00FF7A", reply("data").getJSONObject("data").getString("payload"));
        publishStr("test/hex", "Hi");
        // "Hi" is the bytes 0x48 and 0x69, hence 4869.
        assertEquals("4869", reply("data").getJSONObject("data").getString("payload"));
        // The length is even, but 'g' is not a hex digit, so the payload is refused with onError.
        mqtt.publishHex(JSON.parseObject("{topic:'test/hex',payload:'0g'}"), page.callback("publish"));
        assertReply("publish", false, "onError", "payload错误");
    }

    @Test
    public void unsubscribeStopsMessages() throws Exception {
        connectPlain("unsubscribe", "");
        subscribe("test/unsubscribe");
        mqtt.unsubscribe(JSON.parseObject("{topic:'test/unsubscribe'}"), page.callback("unsubscribe"));
        assertReply("unsubscribe", true, "onSuccess", null);
        // The publish itself succeeds; only delivery to this client should stop.
        publishStr("test/unsubscribe", "unheard");
        // A null after one second means nothing reached the data callback.
        assertNull(page.await("data", 1000));
    }

    @Test
    public void disConnectEndsTheClient() throws Exception {
        connectPlain("replaced", "");
        // A second connect while connected replaces the first client.
        connectPlain("leaving", "");
        mqtt.disConnect(page.callback("disConnect"));
        assertReply("disConnect", true, "断开连接成功", null);
        // Neither the replaced client nor the disconnected one stays bound to the service.
        assertTrue(shadowOf(page.activity.getApplication()).getBoundServiceConnections().isEmpty());
        assertEquals(2, JSON.parseObject(JSON.toJSONString(mqtt.isConnected())).getIntValue("code"));
        // With no client left, a second disConnect fails.
        mqtt.disConnect(page.callback("disConnect"));
        assertReply("disConnect", false, "未连接，断开连接失败", null);
    }

    @Test
    public void restartAppSetsAnAlarmForTheLaunchIntentAndExits() {
        Context context = page.activity.getApplication();
        ComponentName launcher = new ComponentName(context, Activity.class);
        // Registers an activity with a MAIN/LAUNCHER filter, so the package manager can resolve a
        // launch intent for the package.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, main);
        SecurityManager securityManager = System.getSecurityManager();
        // This manager allows every permission check but turns System.exit into an exception. That
        // keeps the JVM alive and lets the test read the exit status. The old manager is restored
        // in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        long now = System.currentTimeMillis();
        try {
            mqtt.restartApp();
            fail("the process did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(securityManager);
        }
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // Expects an RTC alarm set between one and two seconds after the call, firing the launcher
        // activity.
        assertTrue(alarm.getTriggerAtMs() - now >= 1000 && alarm.getTriggerAtMs() - now < 2000);
        assertEquals(launcher, shadowOf(alarm.operation).getSavedIntent().getComponent());
    }

    @Test
    public void eachMethodRepliesWithItsOwnErrors() throws Exception {
        // An empty object is refused first. Each of the next three omits one required field and
        // gets that field's own message.
        connect("{}");
        assertReply("connect", false, "onError", "JSON参数不能为空");
        connect("{clientId:'a',connectOptions:{cleanSession:true}}");
        assertReply("connect", false, "onError", "serverURI不能为空");
        connect("{serverURI:'tcp://127.0.0.1:1',connectOptions:{cleanSession:true}}");
        assertReply("connect", false, "onError", "clientId不能为空");
        connect("{serverURI:'tcp://127.0.0.1:1',clientId:'a'}");
        assertReply("connect", false, "onError", "connectOptions不能为空");
        // Before connecting, each of the four calls answers with the not-connected error, even
        // when its arguments are usable.
        JSONObject message = JSON.parseObject("{topic:'test/errors',payload:'00'}");
        mqtt.publishStr(message, page.callback("publish"));
        assertReply("publish", false, "onError", "未连接");
        mqtt.publishHex(message, page.callback("publish"));
        assertReply("publish", false, "onError", "未连接");
        mqtt.subscribe(message, page.callback("subscribe"));
        assertReply("subscribe", false, "onError", "未连接");
        mqtt.unsubscribe(message, page.callback("unsubscribe"));
        assertReply("unsubscribe", false, "onError", "未连接");

        connectPlain("errors", "");
        // Once connected, argument errors show through: an empty payload, an empty object, a
        // missing topic and an empty topic each get their own message.
        mqtt.publishStr(JSON.parseObject("{topic:'test/errors',payload:''}"), page.callback("publish"));
        assertReply("publish", false, "onError", "payload不能为空");
        mqtt.publishHex(new JSONObject(), page.callback("publish"));
        assertReply("publish", false, "onError", "请传入JSON参数");
        mqtt.subscribe(JSON.parseObject("{qos:1}"), page.callback("subscribe"));
        assertReply("subscribe", false, "onError", "topic不能为空");
        mqtt.unsubscribe(JSON.parseObject("{topic:''}"), page.callback("unsubscribe"));
        assertReply("unsubscribe", false, "onError", "topic不能为空");
    }
}
