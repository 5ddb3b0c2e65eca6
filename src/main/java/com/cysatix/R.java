package com.cysatix;

public final class R {
  private R() {}
  public static final class string {
    private string() {}
    public static int app_name = 2131623965;
    public static int react_native_dev_server_ip = 2131624020;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_foreground = 2131492865;
    public static int ic_launcher_round = 2131492866;
  }
  public static final class drawable {
    private drawable() {}
    public static int ic_stat_mail = 2131165280;
    public static int ic_stat_tm = 2131165281;
    public static int rn_edit_text_material = 2131165299;
    public static int src_assets_appicon = 2131165300;
    public static int src_assets_splashglow = 2131165301;
    public static int src_assets_svc_ai = 2131165302;
    public static int src_assets_svc_apikeys = 2131165303;
    public static int src_assets_svc_docs = 2131165304;
    public static int src_assets_svc_drive = 2131165305;
    public static int src_assets_svc_imggen = 2131165306;
    public static int src_assets_svc_mail = 2131165307;
    public static int src_assets_svc_maps = 2131165308;
    public static int src_assets_svc_mtube = 2131165309;
    public static int src_assets_svc_musicgen = 2131165310;
    public static int src_assets_svc_musiclab = 2131165311;
    public static int src_assets_svc_notes = 2131165312;
    public static int src_assets_svc_photos = 2131165313;
    public static int src_assets_svc_search = 2131165314;
    public static int src_assets_svc_segretario = 2131165315;
    public static int src_assets_svc_translate = 2131165316;
    public static int src_assets_svc_vidgen = 2131165317;
    public static int src_assets_svclight_ai = 2131165318;
    public static int src_assets_svclight_apikeys = 2131165319;
    public static int src_assets_svclight_docs = 2131165320;
    public static int src_assets_svclight_drive = 2131165321;
    public static int src_assets_svclight_imggen = 2131165322;
    public static int src_assets_svclight_mail = 2131165323;
    public static int src_assets_svclight_maps = 2131165324;
    public static int src_assets_svclight_mtube = 2131165325;
    public static int src_assets_svclight_musicgen = 2131165326;
    public static int src_assets_svclight_musiclab = 2131165327;
    public static int src_assets_svclight_notes = 2131165328;
    public static int src_assets_svclight_photos = 2131165329;
    public static int src_assets_svclight_search = 2131165330;
    public static int src_assets_svclight_segretario = 2131165331;
    public static int src_assets_svclight_translate = 2131165332;
    public static int src_assets_svclight_vidgen = 2131165333;
  }
  public static final class xml {
    private xml() {}
    public static int filepaths = 2131820545;
  }
  public static final class raw {
    private raw() {}
    public static int keep = 2131558400;
  }
  public static final class color {
    private color() {}
    public static int ic_launcher_background = 2131034167;
  }
  public static final class style {
    private style() {}
    public static int AppTheme = 2131689479;
  }
  public static final class integer {
    private integer() {}
    public static int react_native_dev_server_port = 2131296260;
  }
}
