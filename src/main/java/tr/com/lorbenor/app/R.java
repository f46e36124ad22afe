package tr.com.lorbenor.app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_notification = 2131099675;
    public static int launcher_foreground = 2131099676;
    public static int zin_logo = 2131099690;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131361792;

    private mipmap() {}
  }

  public static final class raw {
    public static int order_bell = 2131427329;
    public static int reward_chime = 2131427330;
    public static int stamp_chime = 2131427331;

    private raw() {}
  }

  public static final class string {
    public static int gcm_defaultSenderId = 2131492891;
    public static int google_api_key = 2131492892;
    public static int google_app_id = 2131492893;
    public static int project_id = 2131492894;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131558400;
    public static int AppThemeBase = 2131558401;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131689472;

    private xml() {}
  }
}
