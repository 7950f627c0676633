package io.qualezo.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.provider.Settings;
import com.getcapacitor.JSObject;
import io.qualezo.testing.WebApp;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
  private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

  private WebApp start() {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    return WebApp.start();
  }

  private static JSObject sound(String name) {
    return new JSObject().put("sound", name).put("volume", 0.5);
  }

  @Test
  public void playsANamedAlertStopsItAndPreparesBothOrderChannels() {
    WebApp app = start();
    assertTrue(app.call("QualezoNotifications", "playSound", sound("classic-alert3")).success);
    assertEquals(1, players.size());
    ShadowMediaPlayer player = players.get(0);
    assertEquals(State.STARTED, player.getState());
    assertEquals(0.5f, player.getLeftVolume(), 0.001f);
    assertEquals(AudioAttributes.USAGE_NOTIFICATION_EVENT, player.getAudioAttributes().getUsage());
    assertTrue(app.call("QualezoNotifications", "stopSound", null).success);
    assertEquals(State.END, player.getState());

    WebApp.Reply refused = app.call("QualezoNotifications", "playSound", sound("../../capacitor.config"));
    assertEquals("Invalid notification sound", refused.message);
    assertEquals(1, players.size());

    JSObject names = new JSObject().put("name", "Orders").put("silentName", "Orders (silent)");
    assertTrue(app.call("QualezoNotifications", "prepareOrderChannels", names).success);
    NotificationManager manager = app.activity.getSystemService(NotificationManager.class);
    NotificationChannel loud = manager.getNotificationChannel("qualezo-orders-v1");
    NotificationChannel silent = manager.getNotificationChannel("qualezo-orders-silent-v1");
    assertEquals("Orders", loud.getName());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, loud.getImportance());
    assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, loud.getSound());
    assertEquals("Orders (silent)", silent.getName());
    assertNull(silent.getSound());
    assertFalse(loud.shouldVibrate() || silent.shouldVibrate());
  }

  @Test
  public void soundsStopWhenTheAppLeavesTheForegroundAndStaySilentThere() {
    WebApp app = start();
    assertTrue(app.call("QualezoNotifications", "playSound", sound("alert1")).success);
    app.controller.pause();
    assertEquals(State.END, players.get(0).getState());
    assertTrue(app.call("QualezoNotifications", "playSound", sound("alert2")).success);
    assertEquals(1, players.size());
  }
}
