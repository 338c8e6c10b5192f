package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the uni-app runtime's part under Robolectric, for the tests and the example: an Activity as
 * the page's context, a stand-in instance given to each module, Paho's MqttService bound as Android
 * would bind it, and every callback and global event kept as fastjson JSON.
 */
public class Page {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final UniSDKInstance instance = new UniSDKInstance(activity);
    private final List<String> replies = new ArrayList<>();
    private final boolean print;

    public Page(boolean print) {
        this.print = print;
        Application application = activity.getApplication();
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        // Robolectric binds no service on its own. This hands a bind to MqttService the binder of
        // the service made here.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, MqttService.class), service.onBind(new Intent()));
        // Global events go into the same list under their event name, so await finds them as it
        // finds callbacks.
        instance.setGlobalEventListener(this::record);
    }

    public <T extends UniModule> T module(T module) {
        module.mUniSDKInstance = instance;
        return module;
    }

    /**
     * A page script's callback; what it receives is kept under name.
     */
    public UniJSCallback callback(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                record(name, data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                record(name, data);
            }
        };
    }

    /**
     * Callbacks may arrive on other threads, so adding here and scanning in await share this lock.
     */
    private synchronized void record(String name, Object data) {
        String reply = name + " " + JSON.toJSONString(data);
        replies.add(reply);
        if (print) {
            System.out.println(reply);
        }
    }

    /**
     * Runs the main looper, as Android would, until a reply under name comes or millis pass; takes
     * the first such reply and gives its JSON, or null.
     */
    public String await(String name, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            // Delivers work posted to the main looper, such as the Core stub's registration
            // events.
            ShadowLooper.idleMainLooper();
            synchronized (this) {
                for (Iterator<String> it = replies.iterator(); it.hasNext(); ) {
                    String reply = it.next();
                    // The trailing space keeps connect from matching a reply under connected.
                    if (reply.startsWith(name + " ")) {
                        // A taken reply is removed, so awaiting the same name again gets its next
                        // reply.
                        it.remove();
                        return reply.substring(name.length() + 1);
                    }
                }
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
