/*
 * Exposes the customer display to the web layer through Capacitor. load creates one
 * QualezoCustomerDisplay, each plugin method wraps its PluginCall with forward and passes it on,
 * and handleOnDestroy tears the display down. forward turns the call's JSON data and a two-way
 * callback into a DisplayCall, so the display never handles Capacitor types. display is set only
 * in load, so every plugin method relies on Capacitor calling load before it.
 */
package io.qualezo.sunmi.secondary;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import io.qualezo.customerdisplay.DisplayCall;
import io.qualezo.customerdisplay.QualezoCustomerDisplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Capacitor bridge for the customer display. Every plugin method hands its call to
 * QualezoCustomerDisplay and answers through forward.
 */
@CapacitorPlugin(name = "QualezoSecondaryDisplay")
public class QualezoSecondaryDisplayPlugin extends Plugin {
  /**
   * Set in load and destroyed in handleOnDestroy; one instance serves every call for the plugin's
   * lifetime.
   */
  private QualezoCustomerDisplay display;

  @Override
  public void load() {
    display = new QualezoCustomerDisplay(getContext());
  }

  /**
   * Static so startup code can blank the display before the plugin is loaded; it needs no plugin
   * instance and no display field.
   */
  public static void showStartupBlank(Context context) {
    QualezoCustomerDisplay.showStartupBlank(context);
  }

  private static DisplayCall forward(PluginCall call) {
    return new DisplayCall(call.getData(), new DisplayCall.Result() {
      @Override
      public void resolve(JSONObject value) {
        // A null value resolves the call with no data, so methods without a result still answer.
        if (value == null) {
          call.resolve();
          return;
        }
        try {
          // Converting to JSObject can throw JSONException; the call is then rejected with code
          // SECONDARY_DISPLAY_RESPONSE instead of being left unanswered.
          call.resolve(JSObject.fromJSONObject(value));
        } catch (JSONException error) {
          call.reject("Invalid customer display response.", "SECONDARY_DISPLAY_RESPONSE", error);
        }
      }

      @Override
      public void reject(String message, String code, Exception error) {
        call.reject(message, code, error);
      }
    });
  }

  /**
   * Each method is a one-line pass-through, so a display feature needs both a method here and the
   * matching one on QualezoCustomerDisplay.
   */
  @PluginMethod public void getStartupSettings(PluginCall call) { display.getStartupSettings(forward(call)); }
  @PluginMethod public void setStartupEnabled(PluginCall call) { display.setStartupEnabled(forward(call)); }
  @PluginMethod public void setContentScale(PluginCall call) { display.setContentScale(forward(call)); }
  @PluginMethod public void setLoyaltyCard(PluginCall call) { display.setLoyaltyCard(forward(call)); }
  @PluginMethod public void getStatus(PluginCall call) { display.getStatus(forward(call)); }
  @PluginMethod public void showValue(PluginCall call) { display.showValue(forward(call)); }
  @PluginMethod public void showBrand(PluginCall call) { display.showBrand(forward(call)); }
  @PluginMethod public void showLogo(PluginCall call) { display.showLogo(forward(call)); }
  @PluginMethod public void showBlank(PluginCall call) { display.showBlank(forward(call)); }
  @PluginMethod public void showCartSummary(PluginCall call) { display.showCartSummary(forward(call)); }
  @PluginMethod public void showSplitSummary(PluginCall call) { display.showSplitSummary(forward(call)); }
  @PluginMethod public void showAwaitingTap(PluginCall call) { display.showAwaitingTap(forward(call)); }
  @PluginMethod public void showPaymentSuccess(PluginCall call) { display.showPaymentSuccess(forward(call)); }
  @PluginMethod public void showPaymentFailed(PluginCall call) { display.showPaymentFailed(forward(call)); }
  @PluginMethod public void showReceiptQR(PluginCall call) { display.showReceiptQR(forward(call)); }
  @PluginMethod public void showItemPreview(PluginCall call) { display.showItemPreview(forward(call)); }
  @PluginMethod public void clear(PluginCall call) { display.clear(forward(call)); }
  @PluginMethod public void hide(PluginCall call) { display.hide(forward(call)); }

  @Override
  protected void handleOnDestroy() {
    super.handleOnDestroy();
    display.destroy();
  }
}
