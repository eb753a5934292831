package com.ralvalor.aircert.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.widget.TextView;

import com.ralvalor.aircert.AirCertApplication;
import com.ralvalor.aircert.common.R;
import com.ralvalor.aircert.config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void bootsThroughTheManifestApplicationAndFindsItsViews() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertSame(AirCertApplication.class, RuntimeEnvironment.getApplication().getClass());
        assertNotNull(AppConfig.getInstance().getContext());
        for (int id : new int[]{R.id.apply, R.id.bt_sync, R.id.query_state, R.id.card_sn, R.id.bt_state,
                R.id.cert_content, R.id.bt_apply_success, R.id.bt_sn}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals("", ((TextView) activity.findViewById(R.id.card_sn)).getText().toString());
    }
}
