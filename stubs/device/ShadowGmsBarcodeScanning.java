// Stand-in for the Play services code scanner (camera and scanner UI), which can't run here: a
// Robolectric shadow of GmsBarcodeScanning.getClient whose scanner answers the code, the cancel or
// the failure that a run sets in nextCode / nextFailure.
package device;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GmsBarcodeScanning.class)
public class ShadowGmsBarcodeScanning {
    /** The text of the next scanned code; null means the user cancels the scan. */
    public static String nextCode;
    /** When set, the next scan fails with it. */
    public static Exception nextFailure;

    @Implementation
    protected static GmsBarcodeScanner getClient(Context context) {
        return new StandInScanner();
    }

    private static final class StandInScanner implements GmsBarcodeScanner {
        @Override
        public Task<Barcode> startScan() {
            if (nextFailure != null) return Tasks.forException(nextFailure);
            if (nextCode == null) return Tasks.forCanceled();
            return Tasks.forResult(new Barcode(new ScannedText(nextCode)));
        }

        @Override
        public Feature[] getOptionalFeatures() {
            return new Feature[0];
        }
    }

    /** A QR code that holds plain text. */
    private static final class ScannedText implements BarcodeSource {
        private final String text;

        ScannedText(String text) {
            this.text = text;
        }

        @Override public int getFormat() { return Barcode.FORMAT_QR_CODE; }
        @Override public int getValueType() { return Barcode.TYPE_TEXT; }
        @Override public Rect getBoundingBox() { return null; }
        @Override public Barcode.CalendarEvent getCalendarEvent() { return null; }
        @Override public Barcode.ContactInfo getContactInfo() { return null; }
        @Override public Barcode.DriverLicense getDriverLicense() { return null; }
        @Override public Barcode.Email getEmail() { return null; }
        @Override public Barcode.GeoPoint getGeoPoint() { return null; }
        @Override public Barcode.Phone getPhone() { return null; }
        @Override public Barcode.Sms getSms() { return null; }
        @Override public Barcode.UrlBookmark getUrl() { return null; }
        @Override public Barcode.WiFi getWifi() { return null; }
        @Override public String getDisplayValue() { return text; }
        @Override public String getRawValue() { return text; }
        @Override public byte[] getRawBytes() { return text.getBytes(); }
        @Override public Point[] getCornerPoints() { return null; }
    }
}
