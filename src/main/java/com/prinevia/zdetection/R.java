package com.prinevia.zdetection;

public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 2132017180;

    private string() {}
  }
}
