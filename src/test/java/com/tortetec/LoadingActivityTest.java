/*
 * Builds the splash activity through its full lifecycle and checks that the next activity it
 * starts is the connection screen, as the test name says happens after one second.
 */
package com.tortetec;

import android.content.Intent;

import com.tortetec.activity.ConnectionActivity;
import com.tortetec.activity.LoadingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

public class LoadingActivityTest extends AppTestBase {
    @Test
    public void splashOpensTheConnectionScreenAfterOneSecond() throws Exception {
        ActivityController<LoadingActivity> splash = Robolectric.buildActivity(LoadingActivity.class).setup();
        Intent next = nextStarted(splash.get());
        assertEquals(ConnectionActivity.class.getName(), next.getComponent().getClassName());
    }
}
