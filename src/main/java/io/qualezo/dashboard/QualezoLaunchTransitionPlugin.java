/*
 * Exposes a Capacitor method the web app calls when its content is ready, passing the route
 * (defaulting to "unknown") and two timings to MainActivity.markWebContentReady, with -1 for any
 * missing timing, then resolves the call.
 */
package io.qualezo.dashboard;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "QualezoLaunchTransition")
public class QualezoLaunchTransitionPlugin extends Plugin {
  @PluginMethod
  public void contentReady(PluginCall call) {
    MainActivity activity = (MainActivity) getActivity();
    String route = call.getString("route", "unknown");
    Double webReadyElapsedMs = call.getDouble("webReadyElapsedMs");
    Double firstContentfulPaintMs = call.getDouble("firstContentfulPaintMs");
    activity.markWebContentReady(
      route,
      webReadyElapsedMs != null ? webReadyElapsedMs : -1d,
      firstContentfulPaintMs != null ? firstContentfulPaintMs : -1d
    );
    call.resolve();
  }
}
