package app.quavinix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int quavinix_startup_background = 0x7f03000f;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_document_outline = 0x7f05001b;

    public static int ic_home_outline = 0x7f05001c;

    public static int ic_info_outline = 0x7f05001d;

    public static int ic_location_outline = 0x7f05001e;

    public static int ic_quavinix = 0x7f05001f;

    public static int ic_messages_filled = 0x7f050020;

    public static int ic_messages_outline = 0x7f050021;

    public static int ic_notifications_outline = 0x7f050022;

    public static int ic_offer_outline = 0x7f050023;

    public static int ic_open_in_new = 0x7f050024;

    public static int ic_pause = 0x7f050025;

    public static int ic_profile_filled = 0x7f050026;

    public static int ic_profile_outline = 0x7f050027;

    public static int ic_qr_scan = 0x7f050028;

    public static int ic_theme_dark = 0x7f050029;

    public static int ic_theme_light = 0x7f05002a;

    public static int ic_theme_system = 0x7f05002b;

    public static int quavinix_logo_concept_2_bell = 0x7f05002c;

    public static int quavinix_logo_header = 0x7f05002d;

    public static int quavinix_logo_startup = 0x7f05002e;
  }

  public static final class string {
    private string() {}

    public static int gcm_defaultSenderId = 0x7f0a0020;

    public static int google_api_key = 0x7f0a0021;

    public static int google_app_id = 0x7f0a0022;

    public static int google_crash_reporting_api_key = 0x7f0a0023;

    public static int google_storage_bucket = 0x7f0a0024;

    public static int project_id = 0x7f0a0062;

    public static int report_sender = 0x7f0a0063;

    public static int unsubscribe = 0x7f0a0064;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0b0000;

    public static int AppTheme_Base = 0x7f0b0001;

    public static int Theme_Quavinix_Transparent = 0x7f0b000c;
  }

  public static final class xml {
    private xml() {}

    public static int notification_image_paths = 0x7f0d0000;
  }
}
