package hr.lanlelin.n223309;

public final class R {
  private R() {}

  public static final class color {
    public static int transparent = 0x7f060308;

    private color() {}
  }

  public static final class drawable {
    public static int extensions_shoutemapplication_app_assets_images_pindark = 0x7f0800e7;

    public static int extensions_shoutemapplication_app_assets_images_pinlight = 0x7f0800e8;

    public static int extensions_shoutemaudio_app_assets_music = 0x7f0800e9;

    public static int extensions_shoutemcamera_app_assets_images_focusframe = 0x7f0800ea;

    public static int extensions_shoutemdeals_app_assets_images_mycoupons = 0x7f0800eb;

    public static int extensions_shoutemlayouts_app_assets_noimageplaceholder = 0x7f0800ec;

    public static int extensions_shoutemloyalty_app_assets_data_no_image = 0x7f0800ed;

    public static int extensions_shoutemloyalty_app_assets_icons_gift = 0x7f0800ee;

    public static int extensions_shoutemloyalty_app_assets_icons_noactivity = 0x7f0800ef;

    public static int extensions_shoutemloyalty_app_assets_icons_plus = 0x7f0800f0;

    public static int extensions_shoutemloyalty_app_assets_icons_stamp = 0x7f0800f1;

    public static int extensions_shoutemloyalty_app_assets_icons_trophy = 0x7f0800f2;

    public static int extensions_shoutemnavigation_app_assets_images_missing_icon = 0x7f0800f3;

    public static int extensions_shoutemsocial_app_assets_images_defaultavatar = 0x7f0800f4;

    public static int extensions_shoutemsocial_app_assets_images_poweredby_640_horizontal_lightbackgrounds_with_logo = 0x7f0800f5;

    public static int extensions_shoutemuserprofile_app_assets_images_defaultavatar = 0x7f0800f6;

    public static int node_modules_reactnavigation_drawer_src_views_assets_toggledrawericon = 0x7f08012a;

    public static int node_modules_reactnavigation_elements_src_assets_backicon = 0x7f08012b;

    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 0x7f08012c;

    public static int node_modules_ixlazo_ui_assets_images_transparent = 0x7f08012d;

    public static int rn_edit_text_material = 0x7f08013c;

    public static int splash = 0x7f08013d;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0b0036;

    public static int react_native_inspector_proxy_port = 0x7f0b0037;

    private integer() {}
  }

  public static final class layout {
    public static int launch_screen = 0x7f0d0044;

    private layout() {}
  }

  public static final class mipmap {
    public static int app_icon = 0x7f0f0000;

    private mipmap() {}
  }

  public static final class raw {
    public static int chime_topfm_1650891400640 = 0x7f110000;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f12001d;

    public static int default_web_client_id = 0x7f12006b;

    public static int facebook_app_id = 0x7f1200a8;

    public static int facebook_client_token = 0x7f1200a9;

    public static int fb_login_protocol_scheme = 0x7f1200aa;

    public static int gcm_defaultSenderId = 0x7f1200ac;

    public static int google_api_key = 0x7f1200ad;

    public static int google_app_id = 0x7f1200ae;

    public static int google_crash_reporting_api_key = 0x7f1200af;

    public static int google_storage_bucket = 0x7f1200b0;

    public static int project_id = 0x7f12010d;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f13000a;

    private style() {}
  }
}
