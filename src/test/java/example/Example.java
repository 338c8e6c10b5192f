/*
 * Drives both modules through one session as a page would: an MQTT connect, subscribe, string and
 * hex publish, unsubscribe and disconnect, then a SIP register, a call with audio and call
 * controls, hang-up and unregister. Each module call is paired with an await on the name its
 * callback or global event records in Page, so the next step starts only after that reply.
 * Publishes need the connection and the subscription first, and the call needs the registered
 * account.
 */
package example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelrevex.plugin.mqtt.XmMqttModule;
import com.valvira.linphone.CrcLinPhone;

import host.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.AudioDevice;
import org.linphone.core.tools.service.CoreManager;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: what a page's script would call on both modules, with every callback and global event
 * printed as the page receives it. The broker is the system property broker, such as
 * tcp://127.0.0.1:1883. Run by the README's start command, not by the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private final Page page = new Page(true);

    private JSONObject json(String text) {
        return JSON.parseObject(text);
    }

    private void await(String... names) throws InterruptedException {
        for (String name : names) {
            // On timeout page.await gives null, which is ignored here, so a missing reply costs
            // ten seconds but does not stop the run.
            page.await(name, 10000);
        }
    }

    @Test
    public void run() throws Exception {
        XmMqttModule mqtt = page.module(new XmMqttModule());
        mqtt.connect(json("{clientId:'example',connectOptions:{cleanSession:true}}").fluentPut("serverURI", System.getProperty("broker")),
                page.callback("connect"), page.callback("data"));
        // Each await removes the reply it returns, so naming connect twice waits for two separate
        // replies under that name.
        await("connect", "connect");
        System.out.println("isConnected " + JSON.toJSONString(mqtt.isConnected()));
        mqtt.subscribe(json("{topic:'example/hello',qos:1}"), page.callback("subscribe"));
        await("subscribe");
        mqtt.publishStr(json("{topic:'example/hello',payload:'hello from the page',qos:1}"), page.callback("publishStr"));
        // The published message comes back through the data callback given to connect, because the
        // topic is subscribed.
        await("publishStr", "data");
        mqtt.publishHex(json("{topic:'example/hello',payload:'48657820627974657321',qos:1}"), page.callback("publishHex"));
        await("publishHex", "data");
        mqtt.unsubscribe(json("{topic:'example/hello'}"), page.callback("unsubscribe"));
        await("unsubscribe");
        mqtt.disConnect(page.callback("disConnect"));

        CrcLinPhone phone = page.module(new CrcLinPhone());
        phone.register(json("{domain:'example.org',username:'1001',passwd:'secret'}"), page.callback("register"));
        // Core posts Progress and then Ok on the main looper, which await runs, hence two waits.
        await("onRegistrationStateChanged", "onRegistrationStateChanged");
        phone.callPhone("1002", page.callback("callPhone"));
        CoreManager.instance().getCore().plugAudioDevice("Wired headset", AudioDevice.Type.Headset);
        phone.toggleSpeaker();
        phone.sendDTMF(json("{dtmfs:'123#'}"), page.callback("sendDTMF"));
        phone.pauseOrResume();
        phone.pauseOrResume();
        phone.getCurrentCall(page.callback("getCurrentCall"));
        phone.handUp(page.callback("handUp"));
        phone.getCallLog(page.callback("getCallLog"));
        phone.unregister();
        // A registered account signing out goes only to Cleared, so one wait is enough.
        await("onRegistrationStateChanged");
    }
}
