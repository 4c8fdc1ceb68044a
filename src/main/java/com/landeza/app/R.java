package com.landeza.app;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131099713;

    public static int splash_background = 2131099742;

    private color() {}
  }

  public static final class drawable {
    public static int ic_google_logo = 2131230838;

    public static int ic_stat_notification = 2131230842;

    public static int logo_mark_dark = 2131230844;

    public static int logo_mark_light = 2131230845;

    public static int splash_icon_dark = 2131230859;

    public static int splash_icon_light = 2131230860;

    private drawable() {}
  }

  public static final class font {
    public static int inter_variable = 2131296256;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_foreground = 2131623937;

    public static int ic_launcher_round = 2131623938;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131755040;

    public static int gcm_defaultSenderId = 2131755081;

    public static int google_api_key = 2131755085;

    public static int google_app_id = 2131755086;

    public static int google_crash_reporting_api_key = 2131755087;

    public static int google_storage_bucket = 2131755088;

    public static int project_id = 2131755159;

    private string() {}
  }

  public static final class style {
    public static int Theme_Landeza = 2131820821;

    public static int Theme_Landeza_Starting = 2131820822;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131951616;

    public static int file_paths = 2131951617;

    private xml() {}
  }
}
