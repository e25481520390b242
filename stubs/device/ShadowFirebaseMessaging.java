// Stand-in for Firebase Cloud Messaging's token service (FirebaseMessaging.getInstance().getToken()),
// whose Google servers can't be had here: a Robolectric shadow that answers a token made on this
// machine. Messages themselves reach PushMessagingService the way the host delivers them.
package device;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import java.lang.reflect.Field;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
    /** The token this device answers; a run may set another one. */
    public static String token = "fcm-stand-in-token";

    private static FirebaseMessaging instance;

    @Implementation
    protected static synchronized FirebaseMessaging getInstance() throws Exception {
        if (instance == null) {
            // The real constructor wires Google's services; the shadowed getToken needs none of them.
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Object unsafe = unsafeField.get(null);
            instance = (FirebaseMessaging) unsafe.getClass()
                .getMethod("allocateInstance", Class.class)
                .invoke(unsafe, FirebaseMessaging.class);
            // Robolectric keeps an instance's shadow in this field; the skipped constructor set none.
            Field shadow = FirebaseMessaging.class.getDeclaredField("__robo_data__");
            shadow.setAccessible(true);
            shadow.set(instance, new ShadowFirebaseMessaging());
        }
        return instance;
    }

    @Implementation
    protected Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
