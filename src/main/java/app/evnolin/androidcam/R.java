package app.evnolin.androidcam;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f070090;

    public static int ic_launcher_foreground = 0x7f070091;
  }

  public static final class id {
    private id() {}

    public static int autoBlackoutSwitch = 0x7f08004e;

    public static int blackoutButton = 0x7f080056;

    public static int blackoutHintText = 0x7f080057;

    public static int blackoutOverlay = 0x7f080058;

    public static int mainContent = 0x7f0800da;

    public static int statusText = 0x7f080184;

    public static int telemetryText = 0x7f080197;

    public static int toggleStreamButton = 0x7f0801ad;

    public static int wifiModeSwitch = 0x7f0801c8;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int action_blackout = 0x7f0f001b;

    public static int action_start = 0x7f0f001c;

    public static int action_stop = 0x7f0f001d;

    public static int app_name = 0x7f0f001f;

    public static int auto_blackout_label = 0x7f0f0021;

    public static int blackout_hint = 0x7f0f0022;

    public static int notification_channel_name = 0x7f0f00a0;

    public static int notification_title = 0x7f0f00a1;

    public static int permission_camera_required = 0x7f0f00a7;

    public static int status_connected = 0x7f0f00af;

    public static int status_idle = 0x7f0f00b0;

    public static int status_waiting = 0x7f0f00b1;

    public static int wifi_mode_label = 0x7f0f00b2;
  }

  public static final class style {
    private style() {}

    public static int Theme_AndroidCam = 0x7f10020b;
  }
}
