/*
 * Checks that a locale-change broadcast makes the app ask the camera for cmd=3031 again and refill
 * ProfileItem.list_cyclic_rec with five labels in the current language.
 */
package com.tortetec.activity;

import android.content.Context;
import android.content.Intent;

import com.candid.aian.R;
import com.tortetec.AppTestBase;
import com.tortetec.bean.ProfileItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LanguageReceiverTest extends AppTestBase {

    @Test
    public void aLocaleChangeReloadsTheCameraProfile() throws Exception {
        // Emptying the static list first means that reaching five entries can only come from the
        // reload the broadcast starts.
        ProfileItem.list_cyclic_rec.clear();
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        waitFor("the loop-recording labels are reloaded", () -> ProfileItem.list_cyclic_rec.size() == 5);
        assertTrue(camera.requests().contains("/?custom=1&cmd=3031"));
        assertEquals(List.of(app.getString(R.string.one_min), app.getString(R.string.two_min),
                app.getString(R.string.th_min), app.getString(R.string.five_min), app.getString(R.string.ten_min)),
                ProfileItem.list_cyclic_rec);
    }
}
