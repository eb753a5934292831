// The app's host for the README's start command: Robolectric stands in for the Android device.
// It starts the certificate server stand-in on the port that the app's settings name, launches
// MainActivity (the manifest's Application first), presses the buttons listed in the system
// property "press" (ids such as apply,query_state) in order, lets their background work finish,
// and prints the screen's text views and the latest toast after each step. The cards are the
// folders under the system property cryptodev.dir (see the device stand-in).
package stub;

import android.os.Looper;
import android.widget.TextView;

import com.ralvalor.aircert.activity.MainActivity;
import com.ralvalor.aircert.common.R;
import com.ralvalor.aircert.config.AppConfig;
import com.ralvalor.aircert.net.HttpClientHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static final String[] VIEWS = {"card_sn", "cert_content", "bt_state", "bt_sn", "bt_apply_success"};

    @Test
    public void run() throws Exception {
        CertServer server = CertServer.start(URI.create(AppConfig.getInstance().getServerUrl()).getPort());
        try {
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            print("start", activity);
            for (String press : System.getProperty("press", "").split(",")) {
                if (press.isEmpty()) {
                    continue;
                }
                activity.findViewById(R.id.class.getField(press).getInt(null)).performClick();
                settle();
                print(press, activity);
            }
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper until no call is in flight and nothing new has come for a second. */
    private static void settle() throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 30_000L;
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < 1_000L) {
            ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
            boolean busy = !looper.isIdle() || HttpClientHelper.getOkHttpClient().dispatcher().runningCallsCount() > 0;
            looper.idle();
            if (busy) {
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
    }

    private static void print(String step, MainActivity activity) throws Exception {
        System.out.println("== " + step);
        for (String view : VIEWS) {
            TextView text = activity.findViewById(R.id.class.getField(view).getInt(null));
            System.out.println(view + ": " + text.getText());
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
