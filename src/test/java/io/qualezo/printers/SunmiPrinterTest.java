/*
 * Checks the SunmiPrinter plugin against a SunmiPrinterService whose print service is made visible
 * through Robolectric's package-manager shadow. installService must run before bindService can
 * succeed; calls made before binding are refused with SUNMI_NOT_BOUND, and onStatusChanged events
 * are read back through WebApp listeners. The tests set the service's state, model, serial and
 * paper codes, then check how the plugin maps them to status, temperature and paper width.
 */
package io.qualezo.printers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.util.Base64;
import com.getcapacitor.JSObject;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;
import io.qualezo.testing.WebApp;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SunmiPrinterTest {
  private static final String PLUGIN = "SunmiPrinter";
  /**
   * The package name, which also prefixes the service class name and the intent action registered
   * below.
   */
  private static final String SERVICE = "woyou.aidlservice.jiuiv5";
  /**
   * A fresh service per test instance; tests read back what it received (raw bytes, cut and drawer
   * counts) and set what it reports.
   */
  private final SunmiPrinterService printer = new SunmiPrinterService();

  /** As on a Sunmi device: the print service is installed and visible to the package manager. */
  private void installService(WebApp app) {
    // Registers both the component and an intent filter for its action so the service resolves by
    // intent, then hands this printer to InnerPrinterManager so binding yields it.
    ComponentName service = new ComponentName(SERVICE, SERVICE + ".IWoyouService");
    shadowOf(app.activity.getPackageManager()).addServiceIfNotPresent(service);
    shadowOf(app.activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter(SERVICE + ".IWoyouService"));
    InnerPrinterManager.getInstance().setPrinterService(printer);
  }

  private static String last(WebApp app, String listener) {
    // Returns the status of the most recent event; get throws IndexOutOfBoundsException if none
    // has arrived yet.
    List<WebApp.Reply> events = app.replies(listener);
    return events.get(events.size() - 1).data.getString("status");
  }

  @Test
  public void bindsPrintsTextAndRawCutsOpensTheDrawerAndReportsStatusAndDevice() {
    WebApp app = WebApp.start();
    installService(app);
    JSObject text = new JSObject().put("text", "Tot").put("bold", true).put("size", 12).put("align", "center");
    assertEquals("SUNMI_NOT_BOUND", app.call(PLUGIN, "printText", text).code);
    // Listening starts before binding so the ready event that bindService emits is captured.
    String status = app.listen(PLUGIN, "onStatusChanged");

    assertTrue(app.call(PLUGIN, "bindService", null).success);
    assertEquals("ready", last(app, status));
    assertTrue(app.call(PLUGIN, "printText", text).success);
    String raw = Base64.encodeToString(new byte[] {0x1B, 0x40, 0x0A}, Base64.NO_WRAP);
    assertTrue(app.call(PLUGIN, "printRaw", new JSObject().put("data", raw)).success);
    // Alignment, bold and size (one value in both nibbles, clamped to 7) around the UTF-8 text,
    // then bold and size reset; the raw bytes follow unchanged.
    byte[] expected = {0x1B, 0x61, 1, 0x1B, 0x45, 1, 0x1D, 0x21, 0x77, 'T', 'o', 't', 0x1B, 0x45, 0, 0x1D, 0x21, 0, 0x1B, 0x40, 0x0A};
    // Text and raw jobs land in the service's single buffer in call order; size 12 clamps to 7,
    // written as 0x77.
    assertArrayEquals(expected, printer.getRawData());
    assertTrue(app.call(PLUGIN, "cutPaper", null).success);
    assertTrue(app.call(PLUGIN, "openDrawer", null).success);
    assertEquals(1, printer.getCutPaperCount());
    assertEquals(1, printer.getOpenDrawerCount());

    // The service's codes: 4 no paper, 5 overheated, 3 a communication fault.
    printer.setPrinterState(4);
    // Reading the status also emits onStatusChanged, which is why the listener's last event below
    // matches it.
    WebApp.Reply state = app.call(PLUGIN, "getStatus", null);
    assertEquals("no_paper", state.data.getString("status"));
    assertFalse(state.data.getBool("paper"));
    assertEquals("no_paper", last(app, status));

    printer.setPrinterModal("T2s");
    printer.setPrinterSerialNo("T2S0001");
    // Model T2s with paper code 2 gives 80 mm.
    printer.setPrinterPaper(2);
    WebApp.Reply device = app.call(PLUGIN, "getDeviceInfo", null);
    assertEquals("T2S0001", device.data.getString("serial"));
    assertEquals(80, (int) device.data.getInteger("paperWidth"));
  }

  @Test
  public void refusesWithoutTheServiceAndMapsStatusCodesAndPaperWidths() {
    WebApp app = WebApp.start();
    // Without installService the service is not visible, so binding fails and getStatus still
    // reports not bound.
    assertEquals("SUNMI_SERVICE_NOT_VISIBLE", app.call(PLUGIN, "bindService", null).code);
    assertEquals("SUNMI_NOT_BOUND", app.call(PLUGIN, "getStatus", null).code);

    installService(app);
    assertTrue(app.call(PLUGIN, "bindService", null).success);
    // An empty data string is refused as invalid rather than printed as an empty job.
    assertEquals("INVALID_BASE64", app.call(PLUGIN, "printRaw", new JSObject().put("data", "")).code);
    printer.setPrinterState(5);
    WebApp.Reply hot = app.call(PLUGIN, "getStatus", null);
    assertEquals("overheat", hot.data.getString("status"));
    assertEquals(100, (int) hot.data.getInteger("temperature"));
    assertTrue(hot.data.getBool("paper"));
    printer.setPrinterState(3);
    assertEquals("error", app.call(PLUGIN, "getStatus", null).data.getString("status"));
    // The model name wins over the paper code; paper code 1 alone means 58 mm.
    printer.setPrinterModal("V2 Pro 58mm");
    printer.setPrinterPaper(2);
    assertEquals(58, (int) app.call(PLUGIN, "getDeviceInfo", null).data.getInteger("paperWidth"));
    printer.setPrinterModal("");
    printer.setPrinterPaper(1);
    assertEquals(58, (int) app.call(PLUGIN, "getDeviceInfo", null).data.getInteger("paperWidth"));
  }
}
