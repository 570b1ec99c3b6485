package com.elvarix.selfiepro;

/**
 * Wrapper class for application resources. Do not modify.
 */
@SuppressWarnings("all")
public final class R {

  private R() {}

  /**
   * Wrapper class for animation resources. Do not modify.
   */
  public static final class anim {

    private anim() {}

    public static final int fade_in = 2130771996;

    public static final int fade_out = 2130771997;

  }

  /**
   * Wrapper class for color resources. Do not modify.
   */
  public static final class color {

    private color() {}

    public static final int black = 2131034145;

    public static final int blue = 2131034146;

    public static final int grey = 2131034216;

    public static final int purple_200 = 2131034715;

    public static final int purple_500 = 2131034716;

    public static final int purple_700 = 2131034717;

    public static final int red = 2131034718;

    public static final int teal_200 = 2131034731;

    public static final int teal_700 = 2131034732;

    public static final int transparent = 2131034735;

    public static final int white = 2131034736;

  }

  /**
   * Wrapper class for dimen resources. Do not modify.
   */
  public static final class dimen {

    private dimen() {}

    public static final int activity_horizontal_margin = 2131099729;

    public static final int activity_vertical_margin = 2131099730;

  }

  /**
   * Wrapper class for drawable resources. Do not modify.
   */
  public static final class drawable {

    private drawable() {}

    public static final int anim_progress_small_gray = 2131165297;

    public static final int blue_button_selector = 2131165300;

    public static final int camera_button_selector = 2131165309;

    public static final int circle_button_selector = 2131165310;

    public static final int qr_frame = 2131165414;

    public static final int red_button_selector = 2131165415;

  }

  /**
   * Wrapper class for id resources. Do not modify.
   */
  public static final class id {

    private id() {}

    public static final int ProgressBarThumbnailLoading = 2131230727;

    public static final int aboutText = 2131230735;

    public static final int action_settings = 2131230789;

    public static final int bottomPanel = 2131230819;

    public static final int buttonClose = 2131230824;

    public static final int buttonFind = 2131230825;

    public static final int buttonGallery = 2131230826;

    public static final int buttonShutt = 2131230828;

    public static final int cameraAllowButton = 2131230831;

    public static final int camera_view = 2131230832;

    public static final int checkoutText = 2131230845;

    public static final int controlledByTexgView = 2131230862;

    public static final int controlledOfTexgView = 2131230863;

    public static final int feedbackButtonTextView = 2131230917;

    public static final int helpButton = 2131230944;

    public static final int helpRowLayout = 2131230945;

    public static final int helpRowText = 2131230946;

    public static final int layoutLoading = 2131230971;

    public static final int locationAllowButton = 2131230981;

    public static final int mainContainer = 2131230982;

    public static final int nearByAllowButton = 2131231047;

    public static final int qrImageView = 2131231082;

    public static final int rateButtonTextView = 2131231084;

    public static final int sendButtonTextView = 2131231117;

    public static final int statusCameraImage = 2131231151;

    public static final int statusImageLocation = 2131231152;

    public static final int statusNearByContainer = 2131231153;

    public static final int statusNearByImage = 2131231154;

    public static final int textHotspotName = 2131231177;

    public static final int textTapHint = 2131231181;

    public static final int texture_view = 2131231192;

    public static final int upperPanel = 2131231213;

    public static final int versionTextView = 2131231215;

    public static final int warningButton = 2131231225;

    public static final int webContent = 2131231226;

  }

  /**
   * Wrapper class for integer resources. Do not modify.
   */
  public static final class integer {

    private integer() {}

    public static final int fade_animation_duration = 2131296264;

  }

  /**
   * Wrapper class for layout resources. Do not modify.
   */
  public static final class layout {

    private layout() {}

    public static final int activity_controll = 2131427356;

    public static final int activity_home = 2131427357;

    public static final int activity_info = 2131427358;

    public static final int activity_permission = 2131427359;

    public static final int activity_qr_scan = 2131427360;

    public static final int activity_selfie_pro_xactivity = 2131427361;

    public static final int dialog_progress = 2131427378;

    public static final int help_row = 2131427379;

  }

  /**
   * Wrapper class for menu resources. Do not modify.
   */
  public static final class menu {

    private menu() {}

    public static final int selfie = 2131558400;

  }

  /**
   * Wrapper class for mipmap resources. Do not modify.
   */
  public static final class mipmap {

    private mipmap() {}

    public static final int alarm = 2131623936;

    public static final int blue1 = 2131623937;

    public static final int blue2 = 2131623938;

    public static final int blue3 = 2131623939;

    public static final int blue4 = 2131623940;

    public static final int blue5 = 2131623941;

    public static final int blue6 = 2131623942;

    public static final int button_down_blue = 2131623943;

    public static final int button_down_red = 2131623944;

    public static final int camera = 2131623945;

    public static final int camera_blue = 2131623946;

    public static final int checkmark = 2131623947;

    public static final int checkmark_white = 2131623948;

    public static final int circle_button = 2131623949;

    public static final int circle_button_red = 2131623950;

    public static final int close = 2131623951;

    public static final int close_black = 2131623952;

    public static final int close_red = 2131623953;

    public static final int close_white = 2131623954;

    public static final int disc = 2131623955;

    public static final int flash_auto = 2131623956;

    public static final int flash_off = 2131623957;

    public static final int flash_on = 2131623958;

    public static final int help = 2131623959;

    public static final int ic_launcher = 2131623960;

    public static final int info = 2131623961;

    public static final int info_white = 2131623962;

    public static final int location = 2131623963;

    public static final int net = 2131623964;

    public static final int p1 = 2131623965;

    public static final int p2 = 2131623966;

    public static final int p3 = 2131623967;

    public static final int p4 = 2131623968;

    public static final int p5 = 2131623969;

    public static final int p6 = 2131623970;

    public static final int p7 = 2131623971;

    public static final int p8 = 2131623972;

    public static final int qr_code_android = 2131623973;

    public static final int qr_code_apple = 2131623974;

    public static final int red_alert = 2131623975;

    public static final int wifi = 2131623976;

    public static final int wifi48 = 2131623977;

  }

  /**
   * Wrapper class for string resources. Do not modify.
   */
  public static final class string {

    private string() {}

    public static final int action_settings = 2131755035;

    public static final int app_help_instructions = 2131755037;

    public static final int app_help_title = 2131755038;

    public static final int app_name = 2131755039;

    public static final int checkout_apps = 2131755050;

    public static final int copyright_answer_solutions = 2131755070;

    public static final int feedback_email = 2131755076;

    public static final int like_button = 2131755080;

  }

  /**
   * Wrapper class for style resources. Do not modify.
   */
  public static final class style {

    private style() {}

    public static final int AppTheme = 2131820551;

    public static final int AppTheme_AppBarOverlay = 2131820552;

    public static final int AppTheme_NoActionBar = 2131820553;

    public static final int AppTheme_PopupOverlay = 2131820554;

    public static final int Theme_BabyWatcher = 2131821055;

  }

  /**
   * Wrapper class for xml resources. Do not modify.
   */
  public static final class xml {

    private xml() {}

    public static final int backup_rules = 2131951616;

    public static final int data_extraction_rules = 2131951617;

  }

}
