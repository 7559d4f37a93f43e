package com.alvefen.mobile;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int alvefen_brand = 2130968576;
    public static int ic_approval_auto = 2130968577;
    public static int ic_approval_full = 2130968578;
    public static int ic_approval_request = 2130968579;
    public static int ic_approval_shield = 2130968580;
    public static int ic_attachment_download = 2130968581;
    public static int ic_attachment_expand = 2130968582;
    public static int ic_attachment_file = 2130968583;
    public static int ic_attachment_photo = 2130968584;
    public static int ic_message_send_now = 2130968591;
    public static int ic_mode_execute = 2130968592;
    public static int ic_mode_plan = 2130968593;
    public static int ic_notification = 2130968594;
    public static int ic_reply_agent = 2130968595;
    public static int ic_reply_chevron = 2130968596;
    public static int ic_reply_clock = 2130968597;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131230720;
    public static int ic_launcher_background = 2131230721;
    public static int ic_launcher_foreground = 2131230722;
  }

  public static final class style {
    private style() {}
    public static int Theme_AlveFen = 2131361802;
  }

  public static final class xml {
    private xml() {}
    public static int attachment_file_paths = 2131492864;
    public static int data_extraction_rules = 2131492865;
    public static int network_security_config = 2131492866;
  }
}
