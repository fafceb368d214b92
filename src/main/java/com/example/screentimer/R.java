package com.example.screentimer;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int app_logo = 2130968577;

    public static int ic_launcher_background = 2130968584;

    public static int ic_launcher_foreground = 2130968585;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;

    public static int ic_launcher_round = 2131230721;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131296259;
  }

  public static final class style {
    private style() {}

    public static int Theme_ScreenTimer = 2131361801;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131492864;

    public static int data_extraction_rules = 2131492865;
  }
}
