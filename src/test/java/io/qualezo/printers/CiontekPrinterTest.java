package io.qualezo.printers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import com.ciontek.ciontekposservice.ICiontekPosService;
import com.getcapacitor.JSObject;
import io.qualezo.testing.WebApp;
import java.io.ByteArrayOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowServiceManager;

/** Real image decoding and scaling (Robolectric's native graphics). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class CiontekPrinterTest {
  private static final String PLUGIN = "CiontekPrinter";
  private final ICiontekPosService.Stub pos = new ICiontekPosService.Stub();

  private static JSObject png(int width, int height) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.BLACK);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return new JSObject().put("data", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
  }

  @Test
  public void findsThePosServiceReportsItAndPrintsABitmapScaledAndSliced() {
    WebApp app = WebApp.start();
    assertFalse(app.call(PLUGIN, "getCapabilities", null).data.getBool("available"));
    assertEquals("CIONTEK_SERVICE_UNAVAILABLE", app.call(PLUGIN, "getStatus", null).code);
    assertEquals("CIONTEK_SERVICE_UNAVAILABLE", app.call(PLUGIN, "printBitmap", png(8, 8)).code);

    pos.setDeviceId("CT-0042");
    pos.setOSVersion("9.1");
    ShadowServiceManager.addBinderService("posmanager", ICiontekPosService.class, pos);
    JSObject capabilities = app.call(PLUGIN, "getCapabilities", null).data;
    assertTrue(capabilities.getBool("hasPosService"));
    assertEquals("CT-0042", capabilities.getString("deviceId"));
    assertEquals("9.1", capabilities.getString("osVersion"));
    JSObject status = app.call(PLUGIN, "getStatus", null).data;
    assertEquals("ready", status.getString("status"));
    assertTrue(status.getBool("paper"));

    // 768x1200 is scaled to the 384-dot head (384x600) and sent in slices of at most 500 rows.
    assertTrue(app.call(PLUGIN, "printBitmap", png(768, 1200).put("gray", 9)).success);
    List<Object> printed = pos.getPrintedItems();
    assertEquals(3, printed.size());
    assertEquals(384, ((Bitmap) printed.get(0)).getWidth());
    assertEquals(500, ((Bitmap) printed.get(0)).getHeight());
    assertEquals(100, ((Bitmap) printed.get(1)).getHeight());
    assertEquals("\n\n\n", printed.get(2));
    assertEquals(5, pos.getGray());
  }

  @Test
  public void aPrinterOutOfPaperOrAnUnreadableImageStopsTheJob() {
    WebApp app = WebApp.start();
    ShadowServiceManager.addBinderService("posmanager", ICiontekPosService.class, pos);
    pos.setPrinterStatus(-1);
    JSObject status = app.call(PLUGIN, "getStatus", null).data;
    assertEquals("no_paper", status.getString("status"));
    assertFalse(status.getBool("paper"));
    WebApp.Reply refused = app.call(PLUGIN, "printBitmap", png(100, 40).put("gray", 0));
    assertEquals("CIONTEK_PRINTER_NOT_READY", refused.code);
    assertEquals(1, pos.getGray());
    String notAnImage = Base64.encodeToString("not a png".getBytes(), Base64.NO_WRAP);
    assertEquals("INVALID_BITMAP", app.call(PLUGIN, "printBitmap", new JSObject().put("data", notAnImage)).code);
    assertTrue(pos.getPrintedItems().isEmpty());
  }
}
