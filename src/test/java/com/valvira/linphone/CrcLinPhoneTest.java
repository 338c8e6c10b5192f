/*
 * Drives CrcLinPhone's calls through a Page and checks the JSON string each callback receives.
 * Most replies carry a result, which is empty on success and otherwise holds a message or the
 * exception's text. State changes arrive as {"state":...} events on named callbacks such as
 * onRegistrationStateChanged and onCallStateChanged. After register, the tests reach the same Core
 * through CoreManager.instance() to bring in calls, plug in audio devices and read state back.
 * CrcLinPhone._callManager is static, so tests that need it absent set it to null first.
 */
package com.valvira.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.AudioDevice;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.tools.service.CoreManager;
import org.robolectric.RobolectricTestRunner;

/**
 * Each job of CrcLinPhone as the uni-app runtime calls it, over the Linphone stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CrcLinPhoneTest {
    private final Page page = new Page(false);
    private final CrcLinPhone phone = page.module(new CrcLinPhone());

    /**
     * Waits two seconds for the next reply under name, and fails naming it if none arrives.
     */
    private String reply(String name) throws InterruptedException {
        String reply = page.await(name, 2000);
        assertNotNull("no reply for " + name, reply);
        return reply;
    }

    private String result(String name) throws InterruptedException {
        return JSON.parseObject(reply(name)).getString("result");
    }

    /**
     * Each state must be the next event under name, matched exactly and in the given order.
     */
    private void assertEvents(String name, String... states) throws InterruptedException {
        for (String state : states) {
            assertEquals("{\"state\":\"" + state + "\"}", reply(name));
        }
    }

    private String device() throws InterruptedException {
        JSONObject device = JSON.parseObject(reply("onAudioDeviceChanged"));
        // Gives text such as "Speaker/Speaker": the device name, a slash, then its type.
        return device.getString("deviceName") + "/" + device.getString("type");
    }

    /**
     * options is spliced in as extra fields and starts with a comma. An empty exception and result
     * mean register took the arguments. The core is read afterwards, so register must come first.
     */
    private Core register(String options) throws InterruptedException {
        phone.register(JSON.parseObject("{domain:'example.org',username:'1001',passwd:'pw'" + options + "}"),
                page.callback("register"));
        assertEquals("{\"exception\":\"\",\"result\":\"\"}", reply("register"));
        return CoreManager.instance().getCore();
    }

    /**
     * Calls 1002 and waits through all five outgoing states, up to StreamsRunning, before handing
     * back the call.
     */
    private Call call() throws InterruptedException {
        Core core = register("");
        phone.callPhone("1002", page.callback("callPhone"));
        assertEquals("", result("callPhone"));
        assertEvents("onCallStateChanged", "OutgoingInit", "OutgoingProgress", "OutgoingRinging", "Connected", "StreamsRunning");
        return core.getCurrentCall();
    }

    @Test
    public void registerStartsTheServiceAndSignsIn() throws Exception {
        Core core = register(",transportType:'1',options:{sip:{default_expires:'600'},echoCancellationEnabled:false,coreUserAgent:'page'}");
        assertEquals(CrcCoreService.class.getName(), shadowOf(page.activity).getNextStartedService().getComponent().getClassName());
        assertEvents("onRegistrationStateChanged", "Progress", "Ok");
        // The sip object becomes a config section, so default_expires is stored under section sip.
        assertEquals("600", core.getConfig().getString("sip", "default_expires", null));
        assertFalse(core.isEchoCancellationEnabled());
        assertEquals("page", core.getUserAgent());
    }

    @Test
    public void registerWithAnUnparsableDomainGivesTheError() throws Exception {
        phone.register(JSON.parseObject("{domain:'no domain',username:'1001',passwd:'pw'}"), page.callback("register"));
        // The domain holds a space, and the reply carries the thrown exception's text under
        // exception.
        assertTrue(JSON.parseObject(reply("register")).getString("exception").startsWith("java.lang.NullPointerException"));
    }

    @Test
    public void unregisterSignsOut() throws Exception {
        register("");
        assertEvents("onRegistrationStateChanged", "Progress", "Ok");
        phone.unregister();
        assertEvents("onRegistrationStateChanged", "Cleared");
    }

    @Test
    public void callPhoneCallsTheNumberOnTheDomainOnce() throws Exception {
        Call call = call();
        assertEquals("sip:1002@example.org", call.getCallLog().getRemoteAddress().asString());
        phone.callPhone("1003", page.callback("callPhone"));
        // A second call while one is active is refused.
        assertEquals("当前正在通话中", result("callPhone"));
        call.terminate();
        // This is checked only after terminate, so the busy answer cannot hide the bad-number one.
        phone.callPhone("10 03", page.callback("callPhone"));
        assertEquals("电话号码有误", result("callPhone"));
    }

    @Test
    public void acceptCallAnswersTheRingingCall() throws Exception {
        Core core = register("");
        phone.acceptCall(page.callback("acceptCall"));
        // With nothing ringing the call fails, and its exception text becomes the result.
        assertTrue(result("acceptCall").startsWith("java.lang.NullPointerException"));
        // receiveCall brings in a call from that address, which is reported as IncomingReceived.
        Call call = core.receiveCall("sip:2002@example.org");
        assertEvents("onCallStateChanged", "IncomingReceived");
        phone.acceptCall(page.callback("acceptCall"));
        assertEquals("", result("acceptCall"));
        assertEvents("onCallStateChanged", "Connected", "StreamsRunning");
        assertEquals(Call.State.StreamsRunning, call.getState());
    }

    @Test
    public void getCurrentCallGivesItsLog() throws Exception {
        register("");
        phone.getCurrentCall(page.callback("getCurrentCall"));
        assertEquals("当前没有通话", result("getCurrentCall"));
        call();
        phone.getCurrentCall(page.callback("getCurrentCall"));
        // The call's log comes back as fields, with no result key on success.
        JSONObject current = JSON.parseObject(reply("getCurrentCall"));
        assertEquals("Outgoing", current.getString("dir"));
        assertEquals("Success", current.getString("status"));
        assertEquals("sip:1002@example.org", current.getString("remoteAddress"));
        assertEquals("1001", current.getJSONObject("fromAddress").getString("username"));
        assertEquals("1002", current.getJSONObject("toAddress").getString("username"));
        assertNull(current.get("result"));
    }

    @Test
    public void handUpEndsTheCallAndGetCallLogListsIt() throws Exception {
        register("");
        phone.handUp(page.callback("handUp"));
        assertEquals("当前没有通话", result("handUp"));
        call();
        phone.handUp(page.callback("handUp"));
        assertEquals("", result("handUp"));
        // Hanging up reports End, then Released. The ended call is then the single log entry, with
        // status Success.
        assertEvents("onCallStateChanged", "End", "Released");
        phone.getCallLog(page.callback("getCallLog"));
        JSONArray logs = JSON.parseArray(reply("getCallLog"));
        assertEquals(1, logs.size());
        assertEquals("sip:1002@example.org", logs.getJSONObject(0).getJSONObject("toAddress").getString("asString"));
        assertEquals("Success", logs.getJSONObject(0).getString("status"));
    }

    @Test
    public void getCallLogEndsWithAnErrorEntryForAnUnreadableLog() throws Exception {
        call().terminate();
        // The second call comes from text that is not an address.
        CoreManager.instance().getCore().receiveCall("not an address").terminate();
        phone.getCallLog(page.callback("getCallLog"));
        JSONArray logs = JSON.parseArray(reply("getCallLog"));
        // Two calls are logged, yet the reply holds one entry, whose result is the exception's
        // text.
        assertEquals(1, logs.size());
        assertTrue(logs.getJSONObject(0).getString("result").startsWith("java.lang.NullPointerException"));
    }

    @Test
    public void sendDTMFNeedsRegisterAndACall() throws Exception {
        // Set to null because the field is static and earlier tests may have set it.
        CrcLinPhone._callManager = null;
        JSONObject digits = JSON.parseObject("{dtmfs:'12#'}");
        phone.sendDTMF(digits, page.callback("sendDTMF"));
        // The checks come in this order: no call manager, then no call, then success.
        assertEquals("通话实例未初始化", result("sendDTMF"));
        register("");
        phone.sendDTMF(digits, page.callback("sendDTMF"));
        assertEquals("当前没有通话", result("sendDTMF"));
        call();
        phone.sendDTMF(digits, page.callback("sendDTMF"));
        assertEquals("", result("sendDTMF"));
    }

    @Test
    public void pauseOrResumeTogglesTheCall() throws Exception {
        Call call = call();
        phone.pauseOrResume();
        // The first toggle pauses the call and the second resumes it, each with two events.
        assertEvents("onCallStateChanged", "Pausing", "Paused");
        phone.pauseOrResume();
        assertEvents("onCallStateChanged", "Resuming", "StreamsRunning");
        assertEquals(Call.State.StreamsRunning, call.getState());
    }

    @Test
    public void setMutedMutesBothOrResumesAPausedCall() throws Exception {
        Call call = call();
        // The call is paused directly, so the first setMuted resumes it instead of muting.
        call.pause();
        phone.setMuted();
        assertEquals(Call.State.StreamsRunning, call.getState());
        assertFalse(call.getMicrophoneMuted());
        // On a running call, setMuted mutes the microphone and the speaker together.
        phone.setMuted();
        assertTrue(call.getMicrophoneMuted());
        assertTrue(call.getSpeakerMuted());
    }

    @Test
    public void setMicrophoneMutedAndSetSpeakerMutedEachMuteOne() throws Exception {
        Call call = call();
        // Each setter changes only its own side; muting the microphone leaves the speaker as it
        // was.
        phone.setMicrophoneMuted(true);
        assertTrue(call.getMicrophoneMuted());
        assertFalse(call.getSpeakerMuted());
        phone.setSpeakerMuted(true);
        assertTrue(call.getSpeakerMuted());
        phone.setMicrophoneMuted(false);
        assertFalse(call.getMicrophoneMuted());
    }

    @Test
    public void togglesRouteTheCallsAudio() throws Exception {
        call();
        Core core = CoreManager.instance().getCore();
        phone.toggleSpeaker();
        // toggleSpeaker moves the audio to the speaker, and toggleMicrophone moves it back to the
        // earpiece.
        assertEquals("Speaker/Speaker", device());
        phone.toggleMicrophone();
        assertEquals("Earpiece/Earpiece", device());
        phone.toggleHeadset();
        phone.toggleBluetooth();
        // With no headset or Bluetooth device plugged in, neither toggle reports a change within
        // 100 ms.
        assertNull(page.await("onAudioDeviceChanged", 100));
        // Plugged in during the call, a headset takes the audio at once; Bluetooth comes before it.
        core.plugAudioDevice("Wired", AudioDevice.Type.Headset);
        assertEquals("Wired/Headset", device());
        // Plugging in a device also updates the device list, which is reported as an empty object.
        assertEquals("{}", reply("onAudioDevicesListUpdated"));
        phone.toggleSpeaker();
        phone.toggleHeadset();
        // Two toggles give two events, in the order they were called.
        assertEquals("Speaker/Speaker", device());
        assertEquals("Wired/Headset", device());
        core.plugAudioDevice("Car", AudioDevice.Type.Bluetooth);
        assertEquals("Car/Bluetooth", device());
        phone.toggleHeadset();
        phone.toggleBluetooth();
        // With both devices plugged in, each toggle picks its own device.
        assertEquals("Wired/Headset", device());
        assertEquals("Car/Bluetooth", device());
    }

    @Test
    public void audioPayloadTypesAreListedAndEnabled() throws Exception {
        CrcLinPhone._callManager = null;
        phone.getAudioPayloadTypes(page.callback("getAudioPayloadTypes"));
        // Without a call manager, the list comes back empty rather than as an error.
        assertEquals("[]", reply("getAudioPayloadTypes"));
        register("");
        phone.getAudioPayloadTypes(page.callback("getAudioPayloadTypes"));
        JSONArray types = JSON.parseArray(reply("getAudioPayloadTypes"));
        // Index 3 is G722/8000/1, which starts disabled.
        JSONObject g722 = types.getJSONObject(3);
        assertEquals("G722/8000/1", g722.getString("description"));
        assertFalse(g722.getBooleanValue("enabled"));
        // A type is picked by its description.
        phone.enableAudioPayloadTypes(JSON.parseArray("[{description:'G722/8000/1'}]"), page.callback("enable"));
        assertEquals("", result("enable"));
        phone.getAudioPayloadTypes(page.callback("getAudioPayloadTypes"));
        assertTrue(JSON.parseArray(reply("getAudioPayloadTypes")).getJSONObject(3).getBooleanValue("enabled"));
        phone.enableAudioPayloadTypes(JSON.parseArray("[{mimeType:'PCMU'}]"), page.callback("enable"));
        // An entry with only mimeType fails, and the exception's text becomes the result.
        assertTrue(result("enable").startsWith("java.lang.NullPointerException"));
    }

    @Test
    public void enableAudioPayloadTypesWithNullEnablesAll() throws Exception {
        register("");
        // A null list enables every type, as the loop below checks.
        phone.enableAudioPayloadTypes(null, page.callback("enable"));
        assertEquals("", result("enable"));
        phone.getAudioPayloadTypes(page.callback("getAudioPayloadTypes"));
        for (Object type : JSON.parseArray(reply("getAudioPayloadTypes"))) {
            assertTrue(((JSONObject) type).getBooleanValue("enabled"));
        }
    }
}
