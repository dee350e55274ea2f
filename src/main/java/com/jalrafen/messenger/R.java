package com.jalrafen.messenger;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_foreground = 2131230843;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131689500;

    public static int attachment_document = 2131689502;

    public static int attachment_photo = 2131689503;

    public static int back = 2131689504;

    public static int cancel = 2131689512;

    public static int close = 2131689513;

    public static int confirm = 2131689534;

    public static int copy = 2131689536;

    public static int delete = 2131689541;

    public static int encrypted_e2e = 2131689543;

    public static int image_saved = 2131689554;

    public static int message_deleted = 2131689632;

    public static int message_edited = 2131689633;

    public static int message_view_once = 2131689634;

    public static int pair_blocked = 2131689637;

    public static int pair_found = 2131689638;

    public static int pair_qr_prompt = 2131689639;

    public static int pair_waiting = 2131689640;

    public static int pdf_cannot_open = 2131689641;

    public static int pdf_loading = 2131689642;

    public static int pdf_next = 2131689643;

    public static int pdf_prev = 2131689644;

    public static int pdf_print = 2131689645;

    public static int save = 2131689648;

    public static int security_alert_blocked = 2131689650;

    public static int security_alert_closed = 2131689651;

    public static int security_alert_rekey = 2131689652;

    public static int security_alert_verify = 2131689653;

    public static int security_new_safety = 2131689654;

    public static int security_shield_green = 2131689655;

    public static int security_shield_red_done = 2131689656;

    public static int security_shield_red_rekey = 2131689657;

    public static int security_shield_yellow = 2131689658;

    public static int security_understand = 2131689659;

    public static int send = 2131689661;

    public static int settings = 2131689662;

    public static int settings_about = 2131689663;

    public static int settings_starred = 2131689664;

    public static int settings_theme = 2131689665;

    public static int settings_theme_dark = 2131689666;

    public static int settings_theme_light = 2131689667;

    public static int settings_theme_system = 2131689668;

    public static int share = 2131689669;

    public static int typing = 2131689679;

    private string() {}
  }

  public static final class style {
    public static int Theme_CallIMessenger = 2131755279;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131886080;

    public static int network_security_config = 2131886081;

    private xml() {}
  }
}
