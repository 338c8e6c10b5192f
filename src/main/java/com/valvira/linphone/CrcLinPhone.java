/*
 * Exposes SIP calling to uni-app JavaScript through Linphone. register starts CrcCoreService,
 * builds the shared static CallManager, logs in, and adds a core listener that forwards call,
 * registration and audio-device changes as global JS events. The other methods act on the Linphone
 * Core reached through CoreManager.instance(): dialing, answering, hanging up, sending DTMF,
 * pausing and muting, or copying call logs into fastjson objects. The toggle, codec and unregister
 * methods skip their work while _callManager is null, so register must run first for them to have
 * any effect. Callback methods usually answer with a "result" field that is empty on success and
 * otherwise holds a message or exception text.
 */
package com.valvira.linphone;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;

import org.linphone.core.Account;
import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.MediaEncryption;
import org.linphone.core.RegistrationState;
import org.linphone.core.tools.service.CoreManager;

public class CrcLinPhone extends UniModule {
    /**
     * Log tag used only by the error log in getCallLog.
     */
    private static final String TAG = "UniLinPhone";
    // 全局的一个callManager
    public static CallManager _callManager;

    /**
     * 注册分机
     * @param options
     * domain: string
     * username: string
     * passwd: string
     */
    @UniJSMethod(uiThread = false)
    public void register(JSONObject options, UniJSCallback callback) {
        // Keys read from the JS options object; with fastjson, a missing key comes back as null
        // from getString.
        String domain = options.getString("domain");
        String username = options.getString("username");
        String passwd = options.getString("passwd");
        //注册 sip 的传输协议
        String transportType = options.getString("transportType");
        JSONObject result = new JSONObject();
        // 默认为Udp
        if (transportType == null) {
            transportType = "Udp";
        }
        if (transportType.isEmpty()) {
            transportType = "Udp";
        }
        // 启动一个service首先要实例化一个intent对象；
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent(mUniSDKInstance.getContext(), CrcCoreService.class);
            // 启动一个指定的service
            mUniSDKInstance.getContext().startService(intent);
        }
        // 可选的附加配置，交给 CallManager
        JSONObject managerOptions = null;
        // The nested "options" object is optional; without it CallManager receives null.
        if (options.containsKey("options")) {
            managerOptions = options.getJSONObject("options");
        }
        // Each register call replaces the static instance. The listener callbacks read
        // _callManager when an event fires, so they act on the most recently created manager.
        _callManager = new CallManager(mUniSDKInstance.getContext(), managerOptions);
        // 登录分机
        String login = _callManager.login(domain, username, passwd, transportType);
        result.put("exception", login);
        // 监听通话
        try {
            /**
             * 主要监听返回函数有：
             *      onCallStateChanged
             *      onAccountRegistrationStateChanged
             *      onAudioDeviceChanged
             */
            _callManager.getCoreManagerInstance().getCore().addListener(new CoreListenerStub() {
                @Override
                public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("state", state.toString());
                    // Each event carries only the state name from toString() and goes to every JS
                    // listener of this global event name.
                    mUniSDKInstance.fireGlobalEventCallback("onCallStateChanged", data);
                }

                @Override
                public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("state", state.toString());
                    // Forwarded as onRegistrationStateChanged, not under the Linphone callback
                    // name, so JS must listen for that name.
                    mUniSDKInstance.fireGlobalEventCallback("onRegistrationStateChanged", data);
                }
                @Override
                public void onAudioDeviceChanged(Core core, AudioDevice audioDevice) {
                    //This callback will be triggered when a successful audio device has been changed
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("deviceName", audioDevice.getDeviceName());
                    // type is put as the enum value rather than as a string, unlike the state
                    // fields above.
                    data.put("type", audioDevice.getType());
                    mUniSDKInstance.fireGlobalEventCallback("onAudioDeviceChanged", data);
                }
                @Override
                public void onAudioDevicesListUpdated(Core core) {
                    //This callback will be triggered when the available devices list has changed,
                    // for example after a bluetooth headset has been connected/disconnected.
                    HashMap<String, Object> data = new HashMap<>();
                    // When the device list changes, audio moves to Bluetooth if that route is
                    // available, else to a headset if available; otherwise the route is left
                    // alone. The event itself carries an empty map.
                    if (_callManager.isBluetoothAudioRouteAvailable()) {
                        _callManager.routeAudioToBluetooth();
                    } else if (_callManager.isHeadsetAudioRouteAvailable()) {
                        _callManager.routeAudioToHeadset();
                    }
                    mUniSDKInstance.fireGlobalEventCallback("onAudioDevicesListUpdated", data);
                }
            });
        } catch (Exception e) {
            // Stores the exception object itself, so what JS receives depends on how fastjson
            // serializes it.
            result.put("listenException", e);
        }
        // "result" is empty whenever this point is reached. Problems show up only under
        // "exception" or "listenException".
        result.put("result", "");
        callback.invoke(result);
    }


    /**
     * 拨打电话
     * @param telPhone
     * @param uniJSCallback
     */
    @UniJSMethod(uiThread = false)
    public void callPhone(String telPhone, UniJSCallback uniJSCallback) {
        JSONObject result = new JSONObject();
        // result starts empty and is overwritten only by the busy message or the bad-number
        // message.
        result.put("result", "");
        Core core = CoreManager.instance().getCore();
        // Dialing is refused only when a current call exists. Calls that exist without a current
        // call do not block a new one.
        if (core.getCallsNb()!=0 && core.getCurrentCall()!= null){
            result.put("result", "当前正在通话中");
        } else {
            // interpretUrl returns null when the input cannot be turned into an address, and that
            // case is reported as an invalid number.
            Address address = core.interpretUrl(telPhone); // telPhone is the phone number
            CallParams params = core.createCallParams(null);
            // Fresh params from the core's defaults, with media encryption explicitly set to None
            // for this call.
            params.setMediaEncryption(MediaEncryption.None);
            if (address != null) {
                // The invite is sent first, then audio is routed with the same
                // Bluetooth-before-headset preference as the device listener. This uses
                // _callManager directly, so register must have run.
                core.inviteAddressWithParams(address, params); // address is the SipAddress where we want to call
                if (_callManager.isBluetoothAudioRouteAvailable()) {
                    _callManager.routeAudioToBluetooth();
                } else if (_callManager.isHeadsetAudioRouteAvailable()) {
                    _callManager.routeAudioToHeadset();
                }
            } else {
                result.put("result", "电话号码有误");
            }
        }
        // An empty "result" means only that the invite was issued, not that the call connected.
        uniJSCallback.invoke(result);
    }

    /**
     * 接听电话
     * @param uniJSCallback
     */
    @UniJSMethod(uiThread = false)
    public void acceptCall(UniJSCallback uniJSCallback) {
        JSONObject result = new JSONObject();
        try {
            // With no current call this throws, and the exception text is returned in "result"
            // instead of the bridge call failing. Routing uses the same Bluetooth-then-headset
            // order as callPhone.
            CoreManager.instance().getCore().getCurrentCall().accept();
            // 默认连接蓝牙
            if (_callManager.isBluetoothAudioRouteAvailable()) {
                _callManager.routeAudioToBluetooth();
            } else if (_callManager.isHeadsetAudioRouteAvailable()) {
                _callManager.routeAudioToHeadset();
            }
            result.put("result", "");
        } catch (Exception e) {
            result.put("result", e.toString());
        }
        uniJSCallback.invoke(result);
    }

    /**
     * 获取当前呼叫
     * @param uniJSCallback
     */
    @UniJSMethod(uiThread = false)
    public void getCurrentCall(UniJSCallback uniJSCallback) {
        JSONObject result = new JSONObject();
        Core core = CoreManager.instance().getCore();
        try {
            if (core.getCallsNb()!=0 && core.getCurrentCall()!= null){
                // The current call's log entry is copied into a flat JSON object that replaces
                // result. On success the reply therefore has no "result" key, only call fields.
                CallLog callLog = core.getCurrentCall().getCallLog();
                JSONObject data = new JSONObject();
                data.put("callId", callLog.getCallId());
                data.put("dir", callLog.getDir().toString());
                data.put("duration", callLog.getDuration());
                // Optional fields such as errorInfo and userData become "" when null.
                data.put("errorInfo", callLog.getErrorInfo() != null ? callLog.getErrorInfo().toString(): "");

                // Each address is copied as displayName, username and full string form. The same
                // layout is used for the local, remote and to addresses.
                JSONObject fromAddress = new JSONObject();
                fromAddress.put("displayName", callLog.getFromAddress().getDisplayName());
                fromAddress.put("username", callLog.getFromAddress().getUsername());
                fromAddress.put("asString", callLog.getFromAddress().asString());
                data.put("fromAddress", fromAddress);

                JSONObject localAddress = new JSONObject();
                localAddress.put("displayName", callLog.getLocalAddress().getDisplayName());
                localAddress.put("username", callLog.getLocalAddress().getUsername());
                localAddress.put("asString", callLog.getLocalAddress().asString());
                data.put("localAddress", localAddress);

                JSONObject remoteAddress = new JSONObject();
                remoteAddress.put("displayName", callLog.getRemoteAddress().getDisplayName());
                remoteAddress.put("username", callLog.getRemoteAddress().getUsername());
                remoteAddress.put("asString", callLog.getRemoteAddress().asString());
                data.put("remoteAddress", remoteAddress);

                JSONObject toAddress = new JSONObject();
                toAddress.put("displayName", callLog.getToAddress().getDisplayName());
                toAddress.put("username", callLog.getToAddress().getUsername());
                toAddress.put("asString", callLog.getToAddress().asString());
                data.put("toAddress", toAddress);

                data.put("quality", callLog.getQuality());
                data.put("refKey", callLog.getRefKey());
                data.put("startDate", callLog.getStartDate());
                data.put("status", callLog.getStatus().toString());
                data.put("videoEnabled", callLog.isVideoEnabled());
                data.put("toStr", callLog.toStr());
                data.put("wasConference", callLog.wasConference());
                data.put("userData", callLog.getUserData() != null ? callLog.getUserData().toString(): "");
                // Overwrites the remoteAddress object built above with the bare URI string of the
                // current call's remote address, so JS receives a string under this key.
                data.put("remoteAddress", core.getCurrentCallRemoteAddress().asStringUriOnly());
                result = data;
            } else {
                // Reached when there is no call or no current call; reported the same way as in
                // sendDTMF and handUp.
                result.put("result", "当前没有通话");
            }
        } catch (Exception e) {
            result.put("result", e.toString());
        }
        uniJSCallback.invoke(result);
    }

    @UniJSMethod(uiThread = false)
    public void getCallLog(UniJSCallback uniJSCallback) {
        // Builds one object per log entry with the same fields as getCurrentCall, except that
        // remoteAddress stays a nested object. An empty call history yields [].
        JSONArray datas = new JSONArray();
        Core core = CoreManager.instance().getCore();
        try {
            CallLog[] callLog = core.getCallLogs();
            for (CallLog callLogItem : callLog) {
                JSONObject data = new JSONObject();
                data.put("callId", callLogItem.getCallId());
                data.put("dir", callLogItem.getDir().toString());
                data.put("duration", callLogItem.getDuration());
                data.put("errorInfo", callLogItem.getErrorInfo() != null ? callLogItem.getErrorInfo().toString(): "");

                JSONObject fromAddress = new JSONObject();
                fromAddress.put("displayName", callLogItem.getFromAddress().getDisplayName());
                fromAddress.put("username", callLogItem.getFromAddress().getUsername());
                fromAddress.put("asString", callLogItem.getFromAddress().asString());
                data.put("fromAddress", fromAddress);

                JSONObject localAddress = new JSONObject();
                localAddress.put("displayName", callLogItem.getLocalAddress().getDisplayName());
                localAddress.put("username", callLogItem.getLocalAddress().getUsername());
                localAddress.put("asString", callLogItem.getLocalAddress().asString());
                data.put("localAddress", localAddress);

                JSONObject remoteAddress = new JSONObject();
                remoteAddress.put("displayName", callLogItem.getRemoteAddress().getDisplayName());
                remoteAddress.put("username", callLogItem.getRemoteAddress().getUsername());
                remoteAddress.put("asString", callLogItem.getRemoteAddress().asString());
                data.put("remoteAddress", remoteAddress);

                JSONObject toAddress = new JSONObject();
                toAddress.put("displayName", callLogItem.getToAddress().getDisplayName());
                toAddress.put("username", callLogItem.getToAddress().getUsername());
                toAddress.put("asString", callLogItem.getToAddress().asString());
                data.put("toAddress", toAddress);

                data.put("quality", callLogItem.getQuality());
                data.put("refKey", callLogItem.getRefKey());
                data.put("startDate", callLogItem.getStartDate());
                data.put("status", callLogItem.getStatus().toString());
                data.put("videoEnabled", callLogItem.isVideoEnabled());
                data.put("toStr", callLogItem.toStr());
                data.put("wasConference", callLogItem.wasConference());
                data.put("userData", callLogItem.getUserData() != null ? callLogItem.getUserData().toString(): "");
                datas.add(data);
            }
        } catch (Exception e) {
            // On any exception, entries already built are kept and one {result: message} element
            // is appended, so callers must handle an array that mixes log objects with an error
            // object.
            datas.add(new JSONObject().fluentPut("result", e.toString()));
            Log.e(TAG, "getCallLog: " + e.toString());
        }
        uniJSCallback.invoke(datas);
    }

    @UniJSMethod(uiThread = false)
    // { dtmfs : ''}
    public void sendDTMF(JSONObject dtmf, UniJSCallback uniJSCallback) {
        // Needs both a manager and a current call. The dtmfs string is sent as given; for example,
        // {dtmfs: "12#"} sends three tones in order.
        JSONObject result = new JSONObject();
        if (_callManager != null){
            Core core = CoreManager.instance().getCore();
            Call currentCall = core.getCurrentCall();
            if (core.getCallsNb()==0 || currentCall == null) {
                result.put("result", "当前没有通话");
            } else {
                currentCall.sendDtmfs(dtmf.getString("dtmfs"));
                result.put("result", "");
            }
        } else {
            result.put("result", "通话实例未初始化");
        }
        uniJSCallback.invoke(result);
    }

    @UniJSMethod(uiThread = false)
    public void handUp(UniJSCallback uniJSCallback) {
        JSONObject result = new JSONObject();
        Core core = CoreManager.instance().getCore();
        try {
            // Only the current call is terminated; an empty "result" means terminate was called
            // without throwing.
            if (core.getCallsNb()==0 || core.getCurrentCall() == null) {
                result.put("result", "当前没有通话");
            } else {
                core.getCurrentCall().terminate();
                result.put("result", "");
            }
        } catch (Exception e) {
            result.put("result", e.toString());
        }
        uniJSCallback.invoke(result);
    }

    @UniJSMethod(uiThread = false)
    public void toggleSpeaker() {
        if (_callManager != null){
            // Calls CallManager's speaker route; nothing is returned to JS.
            _callManager.routeAudioToSpeaker();
        }
    }

    @UniJSMethod(uiThread = false)
    public void toggleMicrophone() {
        if (_callManager != null){
            // Calls the earpiece route, not a microphone setting. To mute the microphone use
            // setMicrophoneMuted.
            _callManager.routeAudioToEarpiece();
        }
    }

    /**
     * 将音频切换到蓝牙
     */
    @UniJSMethod(uiThread = false)
    public void toggleBluetooth() {
        JSONObject result = new JSONObject();
        if (_callManager != null){
            result.put("result", _callManager.routeAudioToBluetooth());
        }
    }

    /**
     * 将音频切换到耳机
     */
    @UniJSMethod(uiThread = false)
    public void toggleHeadset() {
        JSONObject result = new JSONObject();
        if (_callManager != null){
            result.put("result", _callManager.routeAudioToHeadset());
        }
    }

    @UniJSMethod(uiThread = false)
    public void getAudioPayloadTypes(UniJSCallback uniJSCallback) {
        JSONArray result = new JSONArray();
        if (_callManager != null){
            // Without a manager JS gets an empty array; otherwise the manager's array is passed
            // through.
            result = _callManager.getAudioPayloadTypes();
        }
        uniJSCallback.invoke(result);
    }

    /**
     * 注销分机
     */
    @UniJSMethod(uiThread = false)
    public void unregister() {
        if (_callManager!= null){
            // Does nothing before register. The manager instance stays in place after
            // unregistering.
            _callManager.unregister();
        }
    }

    @UniJSMethod(uiThread = false)
    public void enableAudioPayloadTypes(JSONArray options, UniJSCallback uniJSCallback) {
        JSONObject result = new JSONObject();
        result.put("result", "");
        try {
            if (_callManager!= null){
                // The array is handed to CallManager unchanged. Any exception is returned as its
                // text, and a missing manager still reports an empty "result".
                _callManager.enableAudioPayloadTypes(options);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.put("result", e.toString());
        }
        uniJSCallback.invoke(result);
    }

    @UniJSMethod(uiThread = false)
    public void pauseOrResume() {
        JSONObject result = new JSONObject();
        result.put("result", "");
        Core core = CoreManager.instance().getCore();
        try {
            // Picks the current call, else the first entry of getCalls(). With no calls the index
            // throws and the exception is only printed, so nothing happens.
            Call currentCall = core.getCurrentCall() != null ? core.getCurrentCall() :  core.getCalls()[0];
            // Paused or pausing calls are resumed. A call in any other state, including one still
            // ringing, gets pause().
            if (currentCall.getState() == Call.State.Paused || currentCall.getState() == Call.State.Pausing){
                if (currentCall.getState() != Call.State.Resuming) {
                    currentCall.resume();
                }
            } else {
                currentCall.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @UniJSMethod(uiThread = false)
    public void setMuted() {
        JSONObject result = new JSONObject();
        result.put("result", "");
        Core core = CoreManager.instance().getCore();
        try {
            // Same call selection as pauseOrResume. A paused or pausing call is resumed instead of
            // muted; otherwise both microphone and speaker are muted. There is no unmute path
            // here, so use the two setters below with false.
            Call currentCall = core.getCurrentCall() != null ? core.getCurrentCall() :  core.getCalls()[0];
            if (currentCall.getState() == Call.State.Paused || currentCall.getState() == Call.State.Pausing){
                if (currentCall.getState() != Call.State.Resuming) {
                    currentCall.resume();
                }
            } else {
                currentCall.setMicrophoneMuted(true);
                currentCall.setSpeakerMuted(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @UniJSMethod(uiThread = false)
    public void setMicrophoneMuted(Boolean isMuted) {
        Core core = CoreManager.instance().getCore();
        try {
            Call currentCall = core.getCurrentCall() != null ? core.getCurrentCall() :  core.getCalls()[0];
            currentCall.setMicrophoneMuted(isMuted);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @UniJSMethod(uiThread = false)
    public void setSpeakerMuted(Boolean isMuted) {
        Core core = CoreManager.instance().getCore();
        try {
            Call currentCall = core.getCurrentCall() != null ? core.getCurrentCall() :  core.getCalls()[0];
            currentCall.setSpeakerMuted(isMuted);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
