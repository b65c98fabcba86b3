package com.jalrera.jiejie;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void runs() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("节节", app.getString(R.string.app_name));
        new RecyclerView(app);
    }
}
