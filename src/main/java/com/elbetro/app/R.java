package com.elbetro.app;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int slide_in_left = 2130771993;

    public static int slide_in_right = 2130771994;

    public static int slide_out_left = 2130771995;

    public static int slide_out_right = 2130771996;
  }

  public static final class color {
    private color() {}

    public static int cdv_splashscreen_background = 2131099693;

    public static int splash_background = 2131099751;

    public static int video_editor_icon_tint = 2131099760;
  }

  public static final class drawable {
    private drawable() {}

    public static int dialog_privacy_policy_bg = 2131230828;

    public static int ds_map_arrow_back = 2131230829;

    public static int ds_map_baseline_arrow_drop_down_16 = 2131230830;

    public static int ds_map_baseline_close_24 = 2131230831;

    public static int ds_map_baseline_location_on_24 = 2131230832;

    public static int ds_map_baseline_search = 2131230833;

    public static int ds_map_bg_circle = 2131230834;

    public static int ds_map_border_button = 2131230835;

    public static int ds_map_border_button_active = 2131230836;

    public static int ds_map_button_primary = 2131230837;

    public static int ds_map_center_pin = 2131230838;

    public static int ds_map_compass_needle = 2131230839;

    public static int ds_map_location_pick = 2131230840;

    public static int ds_map_my_location = 2131230841;

    public static int ds_map_search_bar = 2131230842;

    public static int ic_action_next_item = 2131230926;

    public static int ic_action_previous_item = 2131230927;

    public static int ic_action_remove = 2131230928;

    public static int ic_cdv_splashscreen = 2131230929;

    public static int icon = 2131230930;

    public static int icon_rounded = 2131230932;

    public static int splash = 2131230945;

    public static int splash_screen = 2131230946;

    public static int video_editer_play = 2131230950;

    public static int video_editor_adjust = 2131230951;

    public static int video_editor_button_rounded = 2131230952;

    public static int video_editor_camera_circle = 2131230953;

    public static int video_editor_camera_stop_circle = 2131230954;

    public static int video_editor_camera_sync = 2131230955;

    public static int video_editor_circle = 2131230956;

    public static int video_editor_content_cut = 2131230957;

    public static int video_editor_delete = 2131230958;

    public static int video_editor_image = 2131230959;

    public static int video_editor_music = 2131230960;

    public static int video_editor_perm_camera_mic = 2131230961;

    public static int video_editor_sort = 2131230962;

    public static int video_editor_split = 2131230963;

    public static int video_editor_stop = 2131230964;
  }

  public static final class id {
    private id() {}

    public static int MyWebView = 2131361796;

    public static int bar_item_types = 2131361878;

    public static int bar_search = 2131361879;

    public static int bar_top_left = 2131361880;

    public static int bgmButton = 2131361886;

    public static int bottom_right_bar = 2131361889;

    public static int btn_agree = 2131361899;

    public static int btn_back = 2131361900;

    public static int btn_compass_needle = 2131361901;

    public static int btn_disagree = 2131361902;

    public static int btn_item_type = 2131361903;

    public static int btn_pickup_ok = 2131361904;

    public static int btn_to_my_location = 2131361905;

    public static int button_bar = 2131361907;

    public static int circle_container = 2131361921;

    public static int deleteButton = 2131361941;

    public static int editButton = 2131361963;

    public static int editModal = 2131361964;

    public static int edit_palyButton = 2131361965;

    public static int editorContainer = 2131361967;

    public static int editorRoot = 2131361968;

    public static int etSearch = 2131361971;

    public static int exportButton = 2131362024;

    public static int footer_text = 2131362038;

    public static int galleryButton = 2131362042;

    public static int imageView = 2131362060;

    public static int item_address = 2131362067;

    public static int item_info = 2131362068;

    public static int item_name = 2131362069;

    public static int ivBack = 2131362071;

    public static int ivClear = 2131362072;

    public static int mapLayout = 2131362084;

    public static int nearby_recycler_view = 2131362092;

    public static int picker_center = 2131362116;

    public static int playerView = 2131362117;

    public static int previewView = 2131362121;

    public static int progressBar = 2131362122;

    public static int progressText = 2131362123;

    public static int recordButton = 2131362128;

    public static int recorderContainer = 2131362129;

    public static int recorderRoot = 2131362130;

    public static int recyclerView = 2131362132;

    public static int rightBar = 2131362136;

    public static int rootLayout = 2131362139;

    public static int scroll_privacy = 2131362145;

    public static int sortButton = 2131362165;

    public static int splitButton = 2131362172;

    public static int switchCameraButton = 2131362193;

    public static int textView = 2131362212;

    public static int thumbnailImage = 2131362214;

    public static int thumbnailRecyclerView = 2131362215;

    public static int topBar = 2131362222;

    public static int tvCity = 2131362227;

    public static int tvSearch = 2131362228;

    public static int tv_number = 2131362229;

    public static int tv_privacy_content = 2131362230;

    public static int tv_privacy_title = 2131362231;

    public static int txt_tips = 2131362232;

    public static int txt_tips_container = 2131362233;

    public static int voButton = 2131362247;
  }

  public static final class layout {
    private layout() {}

    public static int activity_editor = 2131558428;

    public static int dialog_privacy_policy = 2131558432;

    public static int dialog_progress = 2131558433;

    public static int ds_map = 2131558434;

    public static int ds_map_item_type_button_layout = 2131558435;

    public static int ds_map_nearby = 2131558436;

    public static int ds_map_nearby_footer = 2131558437;

    public static int ds_map_nearby_item = 2131558438;

    public static int ds_map_search = 2131558439;

    public static int ds_map_view_circle_number = 2131558440;

    public static int item_thumbnail = 2131558451;

    public static int view_editor = 2131558472;

    public static int view_recorder = 2131558473;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int icon = 2131623937;
  }

  public static final class string {
    private string() {}

    public static int activity_name = 2131755035;

    public static int app_name = 2131755037;

    public static int launcher_name = 2131755112;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131820549;

    public static int FullScreenDialog = 2131820745;
  }

  public static final class xml {
    private xml() {}

    public static int camera_provider_paths = 2131951616;

    public static int cdv_core_file_provider_paths = 2131951617;

    public static int config = 2131951618;

    public static int file_paths = 2131951619;

    public static int file_provider_paths = 2131951620;

    public static int mediacapture_provider_paths = 2131951622;

    public static int network_security_config = 2131951623;

    public static int opener_paths = 2131951624;
  }
}
