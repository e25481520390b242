// Stand-in for Play services geofencing (LocationServices.getGeofencingClient and
// GeofencingEvent.fromIntent), which needs Google's location service and a device: Robolectric
// shadows that record the geofences and the PendingIntent the app registers, and let a run deliver
// an ENTER or EXIT for a registered geofence through that PendingIntent (deliver).
package device;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class ShadowLocationServices {
    private static final String EXTRA_TRANSITION = "device.geofence_transition";
    private static final String EXTRA_IDS = "device.geofence_ids";

    /** The geofences monitored now, by request id. */
    public static final Map<String, Geofence> geofences = new LinkedHashMap<>();
    /** The PendingIntent that the last addGeofences handed over. */
    public static PendingIntent pendingIntent;

    @Implementation
    protected static GeofencingClient getGeofencingClient(Context context) {
        return new StandInGeofencingClient();
    }

    /** Delivers a transition (Geofence.GEOFENCE_TRANSITION_ENTER or _EXIT) for registered geofences. */
    public static void deliver(Context context, int transition, String... ids) throws PendingIntent.CanceledException {
        Intent fillIn = new Intent().putExtra(EXTRA_TRANSITION, transition).putExtra(EXTRA_IDS, ids);
        pendingIntent.send(context, 0, fillIn);
    }

    private static final class StandInGeofencingClient implements GeofencingClient {
        @Override
        public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
            for (Geofence geofence : request.getGeofences()) geofences.put(geofence.getRequestId(), geofence);
            pendingIntent = intent;
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeGeofences(PendingIntent intent) {
            geofences.clear();
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeGeofences(List<String> ids) {
            ids.forEach(geofences::remove);
            return Tasks.forResult(null);
        }

        @Override
        public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
            throw new UnsupportedOperationException("no Google API here");
        }
    }

    /** Reads the transition that deliver put in the intent. */
    @Implements(GeofencingEvent.class)
    public static class ShadowGeofencingEvent {
        @Implementation
        protected static GeofencingEvent fromIntent(Intent intent) throws Exception {
            if (!intent.hasExtra(EXTRA_TRANSITION)) return null;
            List<Geofence> triggering = new ArrayList<>();
            for (String id : intent.getStringArrayExtra(EXTRA_IDS)) {
                if (geofences.containsKey(id)) triggering.add(geofences.get(id));
            }
            Constructor<GeofencingEvent> constructor = GeofencingEvent.class.getDeclaredConstructor(
                int.class, int.class, List.class, android.location.Location.class);
            constructor.setAccessible(true);
            return constructor.newInstance(-1, intent.getIntExtra(EXTRA_TRANSITION, -1), triggering, null);
        }
    }
}
