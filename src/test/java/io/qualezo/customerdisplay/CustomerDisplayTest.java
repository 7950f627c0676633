/*
 * Drives the customer-facing second screen through the web-app bridge and checks what the
 * Presentation dialog actually shows. Each test adds a simulated presentation display with
 * addPresentationDisplay. It then calls a plugin method by name through call or show, and lets the
 * main looper run so fades end. Finally it reads the visible view tree: screen joins the non-empty
 * texts, text finds one label, decodeQr reads the drawn bitmap and rootColor reads the background.
 * The presentation and loyalty card are shared static state, so the After hook takes both down
 * between tests, and screenRightAfter pauses animation frames to see a screen before its fade
 * ends.
 */
package io.qualezo.customerdisplay;

import static io.qualezo.testing.WebApp.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.getcapacitor.JSObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;
import io.qualezo.testing.WebApp;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
/** The customer screen (QualezoSecondaryDisplay) on a Presentation display, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the receipt QR is drawn for real, so it can be decoded

public class CustomerDisplayTest {
  /**
   * Plugin name passed on every bridge call in this class.
   */
  private static final String DISPLAY = "QualezoSecondaryDisplay";
  /**
   * JUnit makes a new instance for each test method, so each test gets its own started app here.
   */
  private final WebApp app = WebApp.start();

  /** The presentation and the loyalty card are static: leave none for the next test. */
  @After
  public void hideTheSharedPresentation() {
    // Null data is what this hook passes to both methods; the following test then starts with no
    // presentation and no card left over.
    app.call(DISPLAY, "hide", null);
    app.call(DISPLAY, "setLoyaltyCard", null);
  }

  /**
   * The qualifier string sizes the simulated display, and the presentation flag is what lets the
   * plugin find it: before this is called, screen calls fail with SECONDARY_DISPLAY_NOT_AVAILABLE.
   * Returns the id that getStatus later reports as displayId.
   */
  private static int addPresentationDisplay() {
    int id = ShadowDisplayManager.addDisplay("w1280dp-h720dp");
    DisplayManager manager = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
    shadowOf(manager.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION | Display.FLAG_SECURE | Display.FLAG_SUPPORTS_PROTECTED_BUFFERS);
    return id;
  }

  private WebApp.Reply call(String method, JSObject data) {
    return app.call(DISPLAY, method, data);
  }

  /** Calls a screen method, lets its fade end, and returns what the customer screen shows. */
  private String show(String method, JSObject data) {
    // The failure message carries the method and the whole reply. One second of main-looper time
    // is enough for the tested fades to finish, so the returned text is the settled screen.
    WebApp.Reply reply = call(method, data);
    assertTrue(method + " " + reply, reply.success);
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    return screen();
  }

  private static List<View> visibleViews() {
    List<View> views = new ArrayList<>();
    // Only the latest dialog is read, and only while it is showing, so after hide the list is
    // empty and screen returns "".
    Dialog presentation = ShadowDialog.getLatestDialog();
    if (presentation != null && presentation.isShowing()) {
      collect(presentation.getWindow().getDecorView(), views);
    }
    return views;
  }

  /**
   * Depth-first, parent before children: a view that is INVISIBLE or GONE is skipped with its
   * whole subtree, even where its children are themselves VISIBLE.
   */
  private static void collect(View view, List<View> views) {
    if (view.getVisibility() == View.VISIBLE) {
      views.add(view);
      for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), views);
      }
    }
  }

  /** The texts the Presentation shows, in view order, joined by '|'. */
  private static String screen() {
    List<String> texts = new ArrayList<>();
    for (View view : visibleViews()) {
      // Empty labels are skipped so a blank field adds no empty segment between the '|'
      // separators.
      if (view instanceof TextView && ((TextView) view).length() > 0) {
        texts.add(((TextView) view).getText().toString());
      }
    }
    return String.join("|", texts);
  }

  /**
   * Returns the first visible label whose text matches exactly; the assertion error lists the
   * whole screen to show what was there instead.
   */
  private static TextView text(String shown) {
    for (View view : visibleViews()) {
      if (view instanceof TextView && shown.equals(((TextView) view).getText().toString())) {
        return (TextView) view;
      }
    }
    throw new AssertionError(shown + " not on " + screen());
  }

  private static String decodeQr() throws Exception {
    for (View view : visibleViews()) {
      // The first visible ImageView holding a BitmapDrawable is taken as the QR. This only yields
      // readable pixels because the class runs in native graphics mode.
      if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Copies the ARGB pixels row by row, with the stride equal to the width, so the array is
        // width × height long.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // The luminance source turns ARGB into brightness, HybridBinarizer thresholds it to black
        // and white, and the reader returns the encoded text.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
      }
    }
    throw new AssertionError("no QR on " + screen());
  }

  private static JSObject cart() {
    // One line of quantity 2 gives the expected screen "Customer Display|12,50 €|2×|Latte|9,00 €";
    // the total is sent as its own label and is not summed from the lines.
    JSObject latte = json("name", "Latte", "quantityLabel", "2×", "lineTotal", "9,00 €");
    return json("items", new JSONArray().put(latte), "totalValue", "12,50 €");
  }

  @Test
  public void customerScreenShowsEachStateTheWebAppAsksFor() throws Exception {
    // With no presentation display yet, a screen call fails with a code and getStatus reports it
    // unavailable.
    WebApp.Reply missing = call("showBrand", json("name", "Cafe Aurora"));
    assertEquals("SECONDARY_DISPLAY_NOT_AVAILABLE", missing.code);
    assertFalse(call("getStatus", null).data.getBoolean("available"));

    int displayId = addPresentationDisplay();
    assertTrue(call("setStartupEnabled", json("enabled", true)).success);
    assertTrue(call("getStartupSettings", null).data.getBoolean("startupEnabled"));
    // The scale reply echoes the stored value, and getStatus reports it again once the screen is
    // up.
    assertEquals(1.5, call("setContentScale", json("scale", 1.5)).data.getDouble("contentScale"), 0);

    // The subtitle comes before the name because screen follows view order, not the order of the
    // JSON fields.
    assertEquals("Welcome in|Cafe Aurora", show("showBrand", json("name", "Cafe Aurora", "subtitle", "Welcome in")));
    JSObject status = call("getStatus", null).data;
    assertEquals("real", status.getString("mode"));
    assertEquals(displayId, status.getInt("displayId"));
    assertTrue(status.getBoolean("available") && status.getBoolean("active"));
    assertEquals(1.5, status.getDouble("contentScale"), 0);

    assertEquals("Customer Display|12,50 €|2×|Latte|9,00 €", show("showCartSummary", cart()));
    assertEquals("Tap card|12,50 €|Hold card on NFC area|Tap to pay",
        show("showAwaitingTap", json("title", "Tap card", "amount", "12,50 €")));
    assertEquals("✓|Payment complete|12,50 €|Thank you", show("showPaymentSuccess", json("amount", "12,50 €")));
    assertEquals("Payment failed|12,50 €|Please try again", show("showPaymentFailed", json("amount", "12,50 €")));
    assertEquals("Receipt ready|Scan for your receipt", show("showReceiptQR", json("url", "https://receipts.example/r/7")));
    assertEquals("https://receipts.example/r/7", decodeQr());
    assertEquals("Flat white|4,20 €|Description|Double shot",
        show("showItemPreview", json("name", "Flat white", "priceLabel", "4,20 €", "description", "Double shot")));
    assertEquals("7,50 €|Change", show("showValue", json("label", "Change", "value", "7,50 €")));
    // The loyalty card is added next to the current value screen instead of replacing it. clear
    // then drops the value but keeps the card, and hide removes everything.
    assertEquals("7,50 €|Change|Member|Anna|120 points",
        show("setLoyaltyCard", json("title", "Anna", "label", "Member", "detail", "120 points")));
    assertEquals("Member|Anna|120 points", show("clear", null));
    assertEquals("", show("hide", null));
    assertFalse(call("getStatus", null).data.getBoolean("active"));

    // The stored startup setting: the next start puts the blank screen up at once.
    WebApp.start();
    assertTrue(WebApp.logs(DISPLAY).contains("Startup blank shown on displayId=" + displayId + " name=" + status.getString("displayName") + " mode=real"));
  }

  @Test
  public void awaitingTapShowsTheRecapTheWebAppSends() {
    addPresentationDisplay();
    // With recapKind cart, the cart summary is drawn inside the awaiting-tap screen, between the
    // instruction and the button label.
    assertEquals("Tap card|12,50 €|Hold card on NFC area|Customer Display|12,50 €|2×|Latte|9,00 €|Tap to pay",
        show("showAwaitingTap", json("title", "Tap card", "amount", "12,50 €", "recapKind", "cart", "cartSummary", cart())));
    // A recap that does not parse is left out; the screen still changes.
    assertEquals("Pay here|--.--|Hold card on NFC area|Tap to pay",
        show("showAwaitingTap", json("title", "Pay here", "recapKind", "split", "splitSummary", json("totalValue", "1"))));
    // On the card reader, the default ready message becomes the reader instruction.
    assertEquals("Use the card reader|Pay on the card reader",
        show("showAwaitingTap", json("paymentTarget", "reader", "amount", "Ready for payment")));
  }

  /** The screen right after a call, read before any fade can end (frames held), then the fade ends. */
  private String screenRightAfter(String method, JSObject data) {
    // With frames paused, no fade can advance. send is used and the screen is read at once, so the
    // text is what stands right after the call. Resuming and idling afterwards leaves the settled
    // state for the next step.
    ShadowChoreographer.setPaused(true);
    app.send(DISPLAY, method, data);
    String shown = screen();
    ShadowChoreographer.setPaused(false);
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    return shown;
  }

  @Test
  public void onlyThePaymentSuccessScreenFadesIntoTheNextSummary() {
    addPresentationDisplay();
    show("showBrand", json("name", "Cafe Aurora"));
    String cart = "Customer Display|12,50 €|2×|Latte|9,00 €";
    // Coming from the brand screen, the summary is already there before any frame: no fade is
    // used.
    assertEquals(cart, screenRightAfter("showCartSummary", cart()));

    show("showPaymentSuccess", json("amount", "12,50 €"));
    // Coming from payment success, the old screen is still shown right after the call, and only
    // after the fade does the summary appear.
    assertEquals("✓|Payment complete|12,50 €|Thank you", screenRightAfter("showCartSummary", cart()));
    assertEquals(cart, screen());
  }

  /**
   * Returns null rather than throwing because WebApp.until polls it repeatedly while the image is
   * still loading.
   */
  private static ImageView cartLogo(String url) {
    for (View view : visibleViews()) {
      if (view instanceof ImageView && url.equals(view.getTag())) {
        return (ImageView) view;
      }
    }
    return null;
  }

  @Test
  public void aCartLogoStillLoadingWhenTheCardIsRebuiltShowsOnTheNewCard() throws Exception {
    addPresentationDisplay();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // An 8×8 PNG is enough for the decoder to produce a BitmapDrawable.
    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    // The server holds its answer until both summaries are shown, so the logo load started for the
    // first card is still pending when the card is rebuilt.
    CountDownLatch served = new CountDownLatch(1);
    // Port 0 picks a free loopback port; a backlog of 0 leaves the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/logo.png", exchange -> {
      try {
        // Waits at most five seconds, then serves anyway so the handler thread never hangs.
        served.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException ignored) {
        // Restores the interrupt flag that catching the exception cleared.
        Thread.currentThread().interrupt();
      }
      exchange.sendResponseHeaders(200, png.size());
      exchange.getResponseBody().write(png.toByteArray());
      exchange.close();
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png";
      // The second summary changes only the total, which rebuilds the card while keeping the same
      // logo URL.
      show("showCartSummary", cart().put("logoUrl", url));
      show("showCartSummary", cart().put("logoUrl", url).put("totalValue", "13,00 €"));
      served.countDown();
      // Passes once the new card holds an image tagged with the URL and filled with the decoded
      // bitmap; it gives up after 5000 ms.
      WebApp.until(() -> cartLogo(url) != null && cartLogo(url).getDrawable() instanceof BitmapDrawable, 5000);
    } finally {
      // stop(0) closes the server at once, also when an assertion above has failed.
      server.stop(0);
    }
  }

  private static int rootColor() {
    // The first child of the content frame is taken as the screen root. Its background must be a
    // ColorDrawable, or the cast throws.
    View root = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    return ((ColorDrawable) root.getBackground()).getColor();
  }

  @Test
  public void paletteWinsOverThemeOnlyWhenEveryColourIsValid() {
    addPresentationDisplay();
    // Every colour is in six-digit form. The expected values below are these entries with full
    // alpha, although the theme asks for dark.
    JSObject palette = json("appearance", "light", "background", "#FAFAF0", "surface", "#FFFFFF", "surfaceStrong", "#EEEEEE",
        "border", "#DDDDDD", "text", "#102030", "textMuted", "#405060", "accent", "#AA5500", "success", "#00AA55", "danger", "#CC0000");
    show("showValue", json("label", "Change", "value", "7,50 €", "theme", "dark", "palette", palette));
    assertEquals(0xFF102030, text("7,50 €").getCurrentTextColor());
    assertEquals(0xFF405060, text("Change").getCurrentTextColor());
    assertEquals(0xFFFAFAF0, rootColor());
    // A failed payment takes its title colour from the palette's danger entry.
    show("showPaymentFailed", json("palette", palette));
    assertEquals(0xFFCC0000, text("Payment failed").getCurrentTextColor());

    // One colour in another form drops the whole palette: the theme decides again.
    palette.put("border", "#DDD");
    // The theme name is matched regardless of case, since "LIGHT" gives the light theme's colours.
    show("showValue", json("value", "7,50 €", "theme", "LIGHT", "palette", palette));
    assertEquals(0xFF171717, text("7,50 €").getCurrentTextColor());
    assertEquals(0xFFF8FAFC, rootColor());
    // An unknown theme with a backgroundColor uses that colour for the root and white for the
    // value text.
    show("showValue", json("value", "7,50 €", "theme", "sepia", "backgroundColor", "#123456"));
    assertEquals(0xFFFFFFFF, text("7,50 €").getCurrentTextColor());
    assertEquals(0xFF123456, rootColor());
  }

  @Test
  public void summariesKeepNamedItemsFilledFooterRowsAndCountTheRest() throws Exception {
    addPresentationDisplay();
    // A summary with no items, or with an empty items array, is refused with a code rather than
    // shown blank.
    assertEquals("INVALID_SECONDARY_CART_SUMMARY", call("showCartSummary", json("totalValue", "1")).code);
    assertEquals("INVALID_SECONDARY_CART_SUMMARY", call("showCartSummary", json("items", new JSONArray())).code);
    assertEquals("INVALID_SECONDARY_SPLIT_SUMMARY", call("showSplitSummary", json("items", new JSONArray())).code);

    JSObject cart = cart();
    // The empty modifier is left out; the remaining one is shown after a "–" marker, between the
    // name and the line total.
    cart.getJSONArray("items").getJSONObject(0).put("modifiers", new JSONArray().put("Oat milk").put(""));
    // A line whose name is only spaces is dropped and does not add to the overflow count.
    cart.getJSONArray("items").put(json("name", "  ", "lineTotal", "1,00 €"));
    // A label with no value, as for tips, drops its row; filled pairs come in subtotal then
    // discount order. The overflow count 3 gives "+3 more items" by default.
    cart.put("subtotalLabel", "Subtotal").put("subtotalValue", "13,00 €").put("tipsLabel", "Tips")
        .put("discountLabel", "Discount").put("discountValue", "-0,50 €").put("overflowItemCount", 3);
    assertEquals("Customer Display|12,50 €|Subtotal|13,00 €|Discount|-0,50 €|2×|Latte|–|Oat milk|9,00 €|+3 more items",
        show("showCartSummary", cart));
    // {count} in the template is replaced by 3, and title replaces the default heading.
    cart.put("overflowLabelTemplate", "and {count} more").put("title", "Order 12");
    assertEquals("Order 12|12,50 €|Subtotal|13,00 €|Discount|-0,50 €|2×|Latte|–|Oat milk|9,00 €|and 3 more",
        show("showCartSummary", cart));
    // A split names the guest as its title when there is none, and again after the table.
    assertEquals("By guest|Guest 2|T4 • Guest 2|4,50 €|2×|Latte|9,00 €", show("showSplitSummary",
        cart().put("totalValue", "4,50 €").put("personLabel", "Guest 2").put("tableLabel", "T4").put("splitModeLabel", "By guest")));
  }

  @Test
  public void settingsAndScreensRefuseMissingFields() throws Exception {
    // The scale is clamped to 1.0–2.0: 0.5 becomes 1.0 and 7 becomes 2.0. A zero or a string is
    // refused.
    assertEquals(1.0, call("setContentScale", json("scale", 0.5)).data.getDouble("contentScale"), 0);
    assertEquals(2.0, call("setContentScale", json("scale", 7)).data.getDouble("contentScale"), 0);
    assertEquals("INVALID_SECONDARY_CONTENT_SCALE", call("setContentScale", json("scale", 0)).code);
    assertEquals("INVALID_SECONDARY_CONTENT_SCALE", call("setContentScale", json("scale", "1.5")).code);
    assertEquals("INVALID_SECONDARY_STARTUP_ENABLED", call("setStartupEnabled", json("enabled", "yes")).code);

    addPresentationDisplay();
    show("showBrand", json("name", "Cafe Aurora"));
    // 2.5 is clamped to 2.0, the value already stored, so the screen stays up. Setting 1 is a real
    // change and takes it down.
    call("setContentScale", json("scale", 2.5));
    assertTrue(call("getStatus", null).data.getBoolean("active"));
    call("setContentScale", json("scale", 1));
    assertFalse("a new scale takes the screen down", call("getStatus", null).data.getBoolean("active"));

    // Each screen refuses a call missing its required field: the brand name, the value, the QR url
    // or the item name.
    assertEquals("INVALID_SECONDARY_BRAND", call("showBrand", json("subtitle", "Welcome in")).code);
    assertEquals("INVALID_SECONDARY_VALUE", call("showValue", json("label", "Change")).code);
    assertEquals("INVALID_SECONDARY_RECEIPT_QR", call("showReceiptQR", json("title", "Receipt")).code);
    assertEquals("INVALID_ITEM_PREVIEW", call("showItemPreview", json("priceLabel", "4,20 €")).code);
  }

  @Test
  public void carouselResumesAfterTheLastShownImageOfTheSameCarousel() {
    // Remembers the last shown index per carousel key and image count. startIndex returns the next
    // index, or 0 for another key or count. In this trace, a remember with a count of 1 leaves the
    // earlier position for the count of 3, and index 2 of 3 wraps to 0.
    CarouselPlayback.ResumePosition resume = new CarouselPlayback.ResumePosition();
    assertEquals(0, resume.startIndex("idle", 3));
    resume.remember("idle", 1, 3);
    assertEquals(2, resume.startIndex("idle", 3));
    assertEquals(0, resume.startIndex("other", 3));
    assertEquals(0, resume.startIndex("idle", 2));
    resume.remember("idle", 0, 1);
    assertEquals(2, resume.startIndex("idle", 3));
    resume.remember("idle", 2, 3);
    assertEquals(0, resume.startIndex("idle", 3));
  }
}
