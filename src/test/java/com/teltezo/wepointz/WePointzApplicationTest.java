package com.teltezo.wepointz;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WePointzApplicationTest {

    @Test
    public void appStartPublishesTheApplication() {
        // the host created the manifest's Application and ran its onCreate
        assertSame(RuntimeEnvironment.getApplication(), WePointzApplication.getInstance());
    }
}
