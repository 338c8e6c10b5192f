/*
 * Wraps a Linphone core for an Android caller that passes its settings as a JSON object. The
 * constructor turns that JSON into a Config, builds the core, and keeps both the options and a
 * CoreManager around the core. login registers one SIP account with that core and starts it, and
 * unregister turns registration off again. The audio routing and availability methods reach the
 * core through the static CoreManager.instance() rather than the stored field, so they depend on
 * that instance having been set up. The codec methods list the core's audio payload types as JSON
 * and enable a chosen subset.
 */
package com.valvira.linphone;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.Config;
import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.linphone.core.PayloadType;
import org.linphone.core.TransportType;
import org.linphone.core.tools.Log;
import org.linphone.core.tools.service.CoreManager;

public class CallManager {
    /**
     * Options given to the constructor, kept so login can read accountParamsExpires and
     * coreUserAgent later; may be null.
     */
    private JSONObject _opts;
    /**
     * Owns the core built in the constructor; login and the payload-type methods read the core
     * from here.
     */
    private CoreManager _coreManager;

    public CallManager(Context context,JSONObject opts){

        Factory factory = Factory.instance();
        // Every option key is also written into the config, including the three flags applied
        // below.
        Config configBuilder = getUserConfig(opts);
        Core core = factory.createCoreWithConfig(configBuilder,context);
       // Each of these three flags is set only when its key is present, so a missing key leaves
       // the core's own setting in place.
       if(opts!=null && opts.containsKey("echoCancellationEnabled")){
           core.setEchoCancellationEnabled(opts.getBoolean("echoCancellationEnabled"));
       }
        if(opts!=null && opts.containsKey("adaptiveRateControlEnabled")){
           core.setAdaptiveRateControlEnabled(opts.getBoolean("adaptiveRateControlEnabled"));
        }
        if(opts!=null && opts.containsKey("pushNotificationEnabled")){
           core.setPushNotificationEnabled(opts.getBoolean("pushNotificationEnabled"));
        }
        _opts = opts;
        _coreManager = new CoreManager(context,core);
    }

    public CoreManager getCoreManagerInstance(){
        return _coreManager;
    }

    /**
     * A nested JSON object becomes a config section: {"sip":{"keepalive_period":"30000"}} sets key
     * keepalive_period in section sip to "30000". Any other value is stored as its string form
     * under the empty section name. With null options the empty config is returned.
     */
    private Config getUserConfig(JSONObject opts){
        Factory factory = Factory.instance();
        Config configBuilder = factory.createConfigWithFactory(null,null);
        if(opts == null) return configBuilder;

        for(String key:opts.keySet()) {
            if(opts.get(key) instanceof  JSONObject) {
                JSONObject subConfig = opts.getJSONObject(key);
                for(String keysub:subConfig.keySet()){
                    configBuilder.setString(key,keysub,subConfig.getString(keysub));
                }
            }else{
                configBuilder.setString("",key,opts.getString(key));
            }
        }

        return configBuilder;
    }

    /**
     * Returns an empty string on success, or the text of any exception thrown while setting up the
     * account.
     */
    public String login(String domain,String username,String password,String transport){
        try{
            Core core = _coreManager.getCore();
            Factory factory = Factory.instance();
            // The domain is passed as the auth realm's domain, so these credentials are tied to
            // the same domain used for the identity and server addresses below.
            AuthInfo authInfo = factory.createAuthInfo(username, null, password, null,null,domain,null);
            TransportType transportType = getTransportType(transport);

            AccountParams accountParams = core.createAccountParams();
            // With username u and domain d the identity becomes "sip:u@d", and the server address
            // below becomes "sip:d".
            accountParams.setIdentityAddress(factory.createAddress("sip:" + username + "@" + domain));
            if(_opts!=null && _opts.containsKey("accountParamsExpires")){
                accountParams.setExpires(_opts.getIntValue("accountParamsExpires"));
            }
            Address address = factory.createAddress("sip:" + domain);
            address.setTransport(transportType);
            accountParams.setServerAddress(address);
            accountParams.setRegisterEnabled(true);
            // The auth info is added before the account and the account is made the default before
            // start(), so registration can authenticate as soon as the core runs.
            Account account = core.createAccount(accountParams);

            core.addAuthInfo(authInfo);
            core.addAccount(account);
            core.setDefaultAccount(account);

            if(_opts!=null && _opts.containsKey("coreUserAgent")){
                core.setUserAgent(_opts.getString("coreUserAgent"),null);
            }
            core.start();
           return "";
        }catch(Exception e){
            return e.toString();
        }
    }

    /**
     * Does nothing when there is no default account.
     */
    public void unregister(){
        Account account = CoreManager.instance().getCore().getDefaultAccount();
        if(account == null) return;

        // The account's own parameters are not changed in place; a clone with registration
        // disabled is built and handed back through setParams.
        AccountParams accountParams = account.getParams().clone();
        accountParams.setRegisterEnabled(false);
        account.setParams(accountParams);
    }

    /**
     * The transport arrives as a numeric string; anything that fails to parse or convert, such as
     * "abc" or null, falls back to UDP.
     */
    private TransportType getTransportType(String s){
        TransportType transport = TransportType.Udp;
        try {
            transport = TransportType.fromInt(Integer.parseInt(s));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return transport;
    }

    /**
     * Returns a fixed no-call message when there is no call or no current call, the exception text
     * on failure, and an empty string otherwise. The empty string is also returned when no
     * Bluetooth device was found and the output stayed unchanged.
     */
    public String routeAudioToBluetooth(){
        Core core = CoreManager.instance().getCore();
        try {
            if (core.getCallsNb() == 0) return "当前没有通话" ;
            Call currentCall = core.getCurrentCall();
            if (currentCall == null) return "当前没有通话" ;


            if (isBluetoothAudioRouteAvailable()) {
                // The first Bluetooth device that can play audio becomes the call's output; later
                // matches are ignored.
                for (AudioDevice audioDevice:core.getAudioDevices()) {
                    if ((audioDevice.getType() == AudioDevice.Type.Bluetooth) && audioDevice.hasCapability(AudioDevice.Capabilities.CapabilityPlay)) {
                        currentCall.setOutputAudioDevice(audioDevice);
                        break;
                    }
                }
            }
        }
        catch (Exception exc){
            String msg = exc.toString();
            exc.printStackTrace();
            return msg;
        }

        return "";
    }

   /**
    * Same return rules as the Bluetooth route: the first headphones or headset device with
    * playback capability is chosen, and an empty string comes back even when none matched.
    */
   public String routeAudioToHeadset(){
        Core core = CoreManager.instance().getCore();
       try {
           if (core.getCallsNb()==0) return "当前没有通话";
           Call currentCall = core.getCurrentCall();
           if (currentCall==null) return  "当前没有通话";

           for (AudioDevice audioDevice:core.getAudioDevices()) {
               if (((audioDevice.getType() == AudioDevice.Type.Headphones) || (audioDevice.getType() == AudioDevice.Type.Headset)) && audioDevice.hasCapability(AudioDevice.Capabilities.CapabilityPlay)) {
                   currentCall.setOutputAudioDevice(audioDevice);
                   break;
               }
           }
       }
       catch (Exception exc){
           String msg = exc.toString();
           exc.printStackTrace();
           return  msg;
       }

       return "";
    }

    /**
     * Same return rules as the routes above, but the first device of type Speaker is taken without
     * any playback capability check.
     */
    public String routeAudioToSpeaker(){
        Core core = CoreManager.instance().getCore();
        try {
            if(core.getCallsNb()==0) return "当前没有通话";
            Call currentCall = core.getCurrentCall();
            if(currentCall==null) return "当前没有通话";

            for (AudioDevice audioDevice:core.getAudioDevices()) {
                if (audioDevice.getType() == AudioDevice.Type.Speaker) {
                    currentCall.setOutputAudioDevice(audioDevice);
                    break;
                }
            }
        }
        catch (Exception ex){
            String msg = ex.toString();
            ex.printStackTrace();
            return msg;
        }
        return "";
    }

    /**
     * Same return rules as the speaker route, selecting the first Earpiece device, also without a
     * capability check.
     */
    public String routeAudioToEarpiece(){
        Core core = CoreManager.instance().getCore();

        try {
            if(core.getCallsNb()==0) return "当前没有通话";
            Call currentCall = core.getCurrentCall();
            if(currentCall==null) return "当前没有通话";

            for (AudioDevice audioDevice:core.getAudioDevices()) {
                if (audioDevice.getType() == AudioDevice.Type.Earpiece) {
                    currentCall.setOutputAudioDevice(audioDevice);
                    break;
                }
            }
        }
        catch (Exception ex){
            String msg = ex.toString();
            ex.printStackTrace();
            return msg;
        }

        return "";
    }


    /**
     * True as soon as one headset or headphones device with playback capability is found; the loop
     * stops there, so only that first device is logged.
     */
    public boolean isHeadsetAudioRouteAvailable(){
        boolean isAvailable = false;
        Core core = CoreManager.instance().getCore();
        for (AudioDevice audioDevice:core.getAudioDevices()) {
            if (((audioDevice.getType() == AudioDevice.Type.Headset) ||  (audioDevice.getType() == AudioDevice.Type.Headphones)) && audioDevice.hasCapability(AudioDevice.Capabilities.CapabilityPlay)) {
                isAvailable = true;
                Log.i("[Call Manager] Found headset/headphones audio device [" + audioDevice.getDeviceName() + "]");
                break;
            }
        }

        return isAvailable;
    }

    /**
     * Uses the same check that routeAudioToBluetooth applies before choosing a device, and logs
     * only the first match.
     */
    public boolean isBluetoothAudioRouteAvailable(){

        boolean isAvailable = false;
        Core core = CoreManager.instance().getCore();
        for (AudioDevice audioDevice: core.getAudioDevices()) {
            if (audioDevice.getType() == AudioDevice.Type.Bluetooth  && audioDevice.hasCapability(AudioDevice.Capabilities.CapabilityPlay)) {
                Log.i("[Call Manager] Found bluetooth audio device [" + audioDevice.getDeviceName() + "]");
                isAvailable = true;
                break;
            }
        }

        return isAvailable;
    }

    /**
     * Builds one JSON object per audio payload type, with thirteen fields each, in the order the
     * core reports them.
     */
    public JSONArray getAudioPayloadTypes(){
        Core core = _coreManager.getCore();
        JSONArray payloadsArr = new JSONArray();
        PayloadType[] payloads = core.getAudioPayloadTypes();

        for(PayloadType payload:payloads){
            JSONObject map = new JSONObject();

            map.put("channels",payload.getChannels());
            map.put("clockRate",payload.getClockRate());
            map.put("description",payload.getDescription());
            map.put("encoderDescription",payload.getEncoderDescription());
            map.put("mimeType",payload.getMimeType());
            map.put("isUsable",payload.isUsable());
            map.put("isVbr",payload.isVbr());
            map.put("normalBitrate",payload.getNormalBitrate());
            map.put("number",payload.getNumber());
            map.put("recvFmtp",payload.getRecvFmtp());
            map.put("sendFmtp",payload.getSendFmtp());
            map.put("type",payload.getType());
            map.put("enabled",payload.enabled());

            payloadsArr.add(map);
        }

        return payloadsArr;
    }

    /**
     * With a null list every audio payload type is enabled. Otherwise a type is enabled when any
     * entry's description equals its own. Each entry must carry a description. Types that are not
     * matched are never disabled, and an empty list therefore changes nothing.
     */
    public void enableAudioPayloadTypes(JSONArray payloadTypes){
        Core core =  _coreManager.getCore();
        PayloadType[] payloads = core.getAudioPayloadTypes();

        for(int i = 0;i<payloads.length;i++){
            PayloadType p = payloads[i];

            if(payloadTypes == null){
                p.enable(true);
            }else{
                for(int n = 0;n<payloadTypes.size();n++){

                    JSONObject payload = payloadTypes.getJSONObject(n);
                    if(payload.getString("description").equals(p.getDescription()))
                        p.enable(true);
                }
            }
        }
        // Writes back the same array, in the same order, that was read at the start of this
        // method.
        core.setAudioPayloadTypes(payloads);
    }

}
