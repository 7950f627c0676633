/*
 * Drives the SunmiCustomerDisplay plugin through the web bridge against a SunmiPrinterService
 * object, and the assertions read back the LCD state it records. Each test gets a fresh WebApp and
 * device. installSunmiService must run before bindService, because binding fails until the service
 * component and its intent filter are registered with the package manager.
 */
package io.qualezo.sunmi.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import com.getcapacitor.JSObject;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;
import io.qualezo.testing.WebApp;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Sunmi customer LCD (SunmiCustomerDisplay) through the Sunmi service stand-in, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SunmiCustomerDisplayTest {
  private static final String LCD = "SunmiCustomerDisplay";
  /**
   * Package name of the Sunmi printer service: the component class and the intent action are both
   * built from it.
   */
  private static final String SUNMI = "woyou.aidlservice.jiuiv5";
  private final WebApp app = WebApp.start();
  private final SunmiPrinterService device = new SunmiPrinterService();

  /** The Sunmi printer service installed on the device, with a fresh LCD behind it. */
  private void installSunmiService() {
    ComponentName service = new ComponentName(SUNMI, SUNMI + ".IWoyouService");
    // Both the service entry and its intent filter are registered, because bindService reports
    // SUNMI_SERVICE_NOT_VISIBLE until they exist, as the second test checks.
    shadowOf(app.activity.getPackageManager()).addServiceIfNotPresent(service);
    shadowOf(app.activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter(SUNMI + ".IWoyouService"));
    // Hands this device object to InnerPrinterManager, so display calls made after binding reach
    // it and leave values the test can assert.
    InnerPrinterManager.getInstance().setPrinterService(device);
  }

  /**
   * A synchronous bridge call to the display plugin; data is null for methods that take no
   * arguments.
   */
  private WebApp.Reply call(String method, JSObject data) {
    return app.call(LCD, method, data);
  }

  /**
   * Installs the service and binds; calling it again is harmless, since addServiceIfNotPresent
   * skips an existing entry and a second bind still succeeds.
   */
  private WebApp.Reply bound() {
    installSunmiService();
    return call("bindService", null);
  }

  @Test
  public void customerLcdShowsWhatTheWebAppSendsOnceBound() throws Exception {
    // Before any bind, every display call is refused with SUNMI_NOT_BOUND.
    assertEquals("SUNMI_NOT_BOUND", call("init", null).code);
    assertTrue(bound().success);
    for (String command : new String[] {"init", "wake", "sleep", "clear"}) {
      assertTrue(command, call(command, null).success);
    }
    // The four commands reach the device in call order, recorded as 1, 2, 3 and 4.
    assertEquals(Arrays.asList(1, 2, 3, 4), device.getLcdCommands());

    assertTrue(call("showDigital", new JSObject().put("value", "e 12.50")).success);
    // The value sent as "e 12.50" is recorded as "E 12.50", so the letter is upper-cased on its
    // way to the device.
    assertEquals("E 12.50", device.getLastLcdDigital());
    assertTrue(call("showText", new JSObject().put("text", "Total 12.50").put("size", 24).put("fill", false)).success);
    assertEquals("Total 12.50", device.getLastLcdText());
    assertEquals(24, device.getLastLcdTextSize());
    assertFalse(device.isLastLcdTextFill());

    // probe writes "0" to the digital display, which replaces the last digital value, and reports
    // available true when that succeeds.
    assertTrue(call("probe", null).data.getBoolean("available"));
    assertEquals("0", device.getLastLcdDigital());
  }

  @Test
  public void bindNeedsTheVisibleServiceAndTheDisplayCallsTheirFields() {
    assertEquals("SUNMI_SERVICE_NOT_VISIBLE", call("bindService", null).code);
    assertEquals("SUNMI_NOT_BOUND", call("showText", new JSObject().put("text", "Hi")).code);

    assertTrue(bound().success);
    // A second bindService while already bound succeeds instead of failing.
    assertTrue("bound already", call("bindService", null).success);
    // A missing value and empty text are each refused with a code of their own.
    assertEquals("INVALID_DISPLAY_VALUE", call("showDigital", null).code);
    assertEquals("INVALID_DISPLAY_TEXT", call("showText", new JSObject().put("text", "")).code);
    assertTrue(call("showText", new JSObject().put("text", "Hi")).success);
    // Text sent without size or fill is shown at size 16 with fill true.
    assertEquals(16, device.getLastLcdTextSize());
    assertTrue(device.isLastLcdTextFill());
  }

  @Test
  public void aDeviceWithoutLcdFailsTheTextAndProbesUnavailable() throws Exception {
    // Set before binding, so the device reports no LCD from the start.
    device.setLcdAvailable(false);
    assertTrue(bound().success);
    // The bind still succeeds, but showDigital fails with SUNMI_DISPLAY_FAILED and probe reports
    // available false.
    assertEquals("SUNMI_DISPLAY_FAILED", call("showDigital", new JSObject().put("value", "1")).code);
    assertFalse(call("probe", null).data.getBoolean("available"));
  }
}
