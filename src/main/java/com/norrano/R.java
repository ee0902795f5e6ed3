package com.norrano;

public final class R {
  private R() {}

  public static final class drawable {
    public static int node_modules_maplibre_maplibrereactnative_lib_module_assets_heading = 0x7f080078;
    public static int rn_edit_text_material = 0x7f08008a;
    public static int splash_blank = 0x7f08008b;
    public static int splash_logo = 0x7f08008c;
    public static int splash_screen = 0x7f08008d;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0a0004;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0001;

    private mipmap() {}
  }

  public static final class raw {
    public static int keep = 0x7f0e0000;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001d;
    public static int react_native_dev_server_ip = 0x7f0f0067;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f100007;

    private style() {}
  }
}
