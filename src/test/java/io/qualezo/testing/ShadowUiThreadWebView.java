/*
 * Enforces the device's thread rule in Robolectric: loadUrl succeeds only when called on the main
 * looper's thread and otherwise throws IllegalStateException before the page is loaded.
 */
package io.qualezo.testing;

import android.os.Looper;
import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView loads from any thread; a device's WebView throws when loadUrl is called
 * off the thread that owns it. Tests that name this shadow get the device's rule.
 */
@Implements(WebView.class)
public class ShadowUiThreadWebView extends ShadowWebView {
  @Implementation
  @Override
  protected void loadUrl(String url) {
    // A thread with no looper also fails here, since myLooper() then returns null, which never
    // equals the main looper.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("A WebView method was called on thread '" + Thread.currentThread().getName()
        + "'. All WebView methods must be called on the same thread.");
    }
    super.loadUrl(url);
  }
}
