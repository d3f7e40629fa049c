package com.lanvavel.slidybook;

import android.support.v4.app.Fragment;

import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.fragment.HomeFragment;
import com.lanvavel.slidybook.tools.global.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensHomeWithAGuestSession() throws Exception {
        final MainActivity main = TestSupport.launch();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
                return f instanceof HomeFragment && App.getUser_2() != null;
            }
        });
        assertEquals("Guest", App.getUser_2().getUserTypeId());
    }
}
