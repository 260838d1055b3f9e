package jp.soldeza.ftzine;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start under Robolectric, its host here (the README's start command; not one of the
 * tests): MainActivity through the manifest's launcher intent, the looper idled until the feeds
 * have loaded, and the texts that the screen shows printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void launcher() {
    Host host = new Host();
    Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage("jp.soldeza.ftzine");
    MainActivity activity = Host.launch(MainActivity.class, launcher);
    Host.until(() -> !(Boolean) ReflectionHelpers.getField(activity, "loading"));
    System.out.println(Host.text(activity));
  }
}
