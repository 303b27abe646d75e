package com.zensavel.app.fakebook;

import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
  @Test public void start() {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
      .putString("FacebookToken", "tok").putLong("access_expires", System.currentTimeMillis() + 3600000L).commit();
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowLooper.idleMainLooper();
    System.out.println("tabs=" + a.getSupportActionBar().getTabCount() + " post=" + a.post);
  }
}
