package com.dalsaza.upopin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private Bridge bridge;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
    }

    @Test
    public void startsWithEveryPluginOnTheBridge() throws Exception {
        assertTrue(bridge.getPlugin("UnicoStorage").getInstance() instanceof UnicoStoragePlugin);
        assertTrue(bridge.getPlugin("UnicoShare").getInstance() instanceof UnicoSharePlugin);
        assertTrue(bridge.getPlugin("UnicoUpdate").getInstance() instanceof UnicoUpdatePlugin);

        JSObject result = WebCall.start(bridge, "UnicoUpdate", "canInstall", "{}").resolved();
        assertFalse(result.getBoolean("allowed"));
    }
}
