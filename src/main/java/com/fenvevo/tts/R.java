package com.fenvevo.tts;

public final class R {
  private R() {}

  public static final class drawable {
    public static int btn_accessibility_start_background = 2131230862;

    public static int btn_tts_playing_background = 2131230874;

    public static int btn_tts_replay_background = 2131230875;

    public static int ic_accessibility = 2131230991;

    public static int ic_speaker = 2131231033;

    public static int ic_stop = 2131231036;

    private drawable() {}
  }

  public static final class id {
    public static int btn_start = 2131427546;

    public static int btn_tts = 2131427549;

    public static int progress = 2131428167;

    private id() {}
  }

  public static final class layout {
    public static int text_to_speech_button_view = 2131624196;

    private layout() {}
  }
}
