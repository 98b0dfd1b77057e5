package com.bravilin.android.camera;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static final int on_screen_hint_enter = 2130772017;
    public static final int on_screen_hint_exit = 2130772018;
  }

  public static final class array {
    private array() {}

    public static final int flashmode_icons = 2130903046;
    public static final int pref_camera_coloreffect_entries = 2130903052;
    public static final int pref_camera_coloreffect_entryvalues = 2130903053;
    public static final int pref_camera_flashmode_entries = 2130903054;
    public static final int pref_camera_flashmode_entryvalues = 2130903055;
    public static final int pref_camera_flashmode_icons = 2130903056;
    public static final int pref_camera_focusmode_entries = 2130903057;
    public static final int pref_camera_focusmode_entryvalues = 2130903058;
    public static final int pref_camera_jpegquality_entries = 2130903059;
    public static final int pref_camera_jpegquality_entryvalues = 2130903060;
    public static final int pref_camera_picturesize_entries = 2130903061;
    public static final int pref_camera_picturesize_entryvalues = 2130903062;
    public static final int pref_camera_recordlocation_entries = 2130903063;
    public static final int pref_camera_recordlocation_entryvalues = 2130903064;
    public static final int pref_camera_recordlocation_icons = 2130903065;
    public static final int pref_camera_scenemode_entries = 2130903066;
    public static final int pref_camera_scenemode_entryvalues = 2130903067;
    public static final int pref_camera_video_flashmode_entries = 2130903068;
    public static final int pref_camera_video_flashmode_entryvalues = 2130903069;
    public static final int pref_camera_video_flashmode_icons = 2130903070;
    public static final int pref_camera_whitebalance_entries = 2130903071;
    public static final int pref_camera_whitebalance_entryvalues = 2130903072;
    public static final int pref_camera_whitebalance_icons = 2130903073;
    public static final int pref_video_quality_entries = 2130903074;
    public static final int pref_video_quality_entryvalues = 2130903075;
    public static final int recordlocation_icons = 2130903076;
    public static final int video_flashmode_icons = 2130903089;
    public static final int video_quality_icons = 2130903090;
    public static final int whitebalance_icons = 2130903091;
  }

  public static final class attr {
    private attr() {}

    public static final int defaultValue2 = 2130968797;
    public static final int entries2 = 2130968819;
    public static final int entryValues2 = 2130968820;
    public static final int icons2 = 2130968910;
    public static final int key2 = 2130968931;
    public static final int largeIcons2 = 2130968936;
    public static final int modes2 = 2130969035;
    public static final int title2 = 2130969227;
  }

  public static final class color {
    private color() {}

    public static final int recording_time_elapsed_text = 2131099911;
    public static final int recording_time_remaining_text = 2131099912;
  }

  public static final class dimen {
    private dimen() {}

    public static final int hint_y_offset = 2131165375;
  }

  public static final class drawable {
    private drawable() {}

    public static final int appwidget_bg = 2131230919;
    public static final int bg_camera_pattern = 2131230948;
    public static final int border_last_picture = 2131230960;
    public static final int border_last_picture_normal = 2131230961;
    public static final int border_last_picture_pressed = 2131230962;
    public static final int border_view_finder = 2131230964;
    public static final int btn_camera_review = 2131230978;
    public static final int btn_camera_review_highlight = 2131230979;
    public static final int btn_camera_review_normal = 2131230980;
    public static final int btn_camera_review_normal2 = 2131230981;
    public static final int btn_camera_review_pressed = 2131230982;
    public static final int btn_ic_camera_shutter = 2131230986;
    public static final int btn_ic_mode_switch_camera = 2131230987;
    public static final int btn_ic_mode_switch_video = 2131230988;
    public static final int btn_ic_review_cancel = 2131230989;
    public static final int btn_ic_review_done = 2131230990;
    public static final int btn_ic_review_play = 2131230991;
    public static final int btn_ic_review_retake_photo = 2131230992;
    public static final int btn_ic_review_retake_video = 2131230993;
    public static final int btn_ic_video_record = 2131230994;
    public static final int btn_ic_video_record_stop = 2131230995;
    public static final int btn_mode_switch_bg = 2131231001;
    public static final int btn_mode_switch_knob = 2131231002;
    public static final int btn_mode_switch_knob_normal = 2131231003;
    public static final int btn_mode_switch_knob_pressed = 2131231004;
    public static final int btn_shutter = 2131231017;
    public static final int btn_shutter_normal = 2131231018;
    public static final int btn_shutter_pressed = 2131231019;
    public static final int camera_background = 2131231033;
    public static final int focus_focus_failed = 2131231135;
    public static final int focus_focused = 2131231136;
    public static final int focus_focusing = 2131231137;
    public static final int ic_launcher_camera = 2131231228;
    public static final int ic_launcher_video_camera = 2131231229;
    public static final int ic_menu_camera_video_view = 2131231232;
    public static final int ic_menu_gallery = 2131231233;
    public static final int ic_menuselect_camera_facing_back = 2131231234;
    public static final int ic_menuselect_camera_facing_front = 2131231235;
    public static final int ic_menuselect_flash_auto = 2131231236;
    public static final int ic_menuselect_flash_off = 2131231237;
    public static final int ic_menuselect_flash_on = 2131231238;
    public static final int ic_menuselect_gps_off = 2131231239;
    public static final int ic_menuselect_gps_on = 2131231240;
    public static final int ic_menuselect_off = 2131231241;
    public static final int ic_menuselect_on = 2131231242;
    public static final int ic_menuselect_wb_auto = 2131231243;
    public static final int ic_menuselect_wb_cloudy = 2131231244;
    public static final int ic_menuselect_wb_daylight = 2131231245;
    public static final int ic_menuselect_wb_fluorescent = 2131231246;
    public static final int ic_menuselect_wb_incandescent = 2131231247;
    public static final int ic_recording_indicator = 2131231272;
    public static final int ic_viewfinder_camera_facing_back = 2131231292;
    public static final int ic_viewfinder_camera_facing_front = 2131231293;
    public static final int ic_viewfinder_flash_auto = 2131231294;
    public static final int ic_viewfinder_flash_off = 2131231295;
    public static final int ic_viewfinder_flash_on = 2131231296;
    public static final int ic_viewfinder_gps_no_signal = 2131231297;
    public static final int ic_viewfinder_gps_off = 2131231298;
    public static final int ic_viewfinder_gps_on = 2131231299;
    public static final int ic_viewfinder_iconbar = 2131231300;
    public static final int ic_viewfinder_settings = 2131231301;
    public static final int ic_viewfinder_video_quality_high = 2131231302;
    public static final int ic_viewfinder_video_quality_low = 2131231303;
    public static final int ic_viewfinder_video_quality_mms = 2131231304;
    public static final int ic_viewfinder_video_quality_youtube = 2131231305;
    public static final int ic_viewfinder_wb_auto = 2131231306;
    public static final int ic_viewfinder_wb_cloudy = 2131231307;
    public static final int ic_viewfinder_wb_daylight = 2131231308;
    public static final int ic_viewfinder_wb_fluorescent = 2131231309;
    public static final int ic_viewfinder_wb_incandescent = 2131231310;
    public static final int menu_popup = 2131231345;
    public static final int menu_popup_triangle = 2131231346;
    public static final int on_screen_hint_frame = 2131231369;
    public static final int pointer_spot_anchor = 2131231381;
    public static final int popup_full_dark = 2131231386;
    public static final int scrollbar_handle_vertical = 2131231431;
    public static final int sym_keyboard_ok = 2131231485;
    public static final int zoom_background = 2131231554;
    public static final int zoom_finetickmark = 2131231555;
    public static final int zoom_slider = 2131231556;
    public static final int zoom_tickmark = 2131231557;
  }

  public static final class id {
    private id() {}

    public static final int btn_cancel = 2131296379;
    public static final int btn_done = 2131296382;
    public static final int btn_play = 2131296391;
    public static final int btn_retake = 2131296395;
    public static final int camera = 2131296411;
    public static final int camera_preview = 2131296413;
    public static final int camera_switch = 2131296414;
    public static final int camera_switch_icon = 2131296415;
    public static final int camera_switch_set = 2131296416;
    public static final int control_bar = 2131296538;
    public static final int focus_rectangle = 2131296717;
    public static final int frame = 2131296726;
    public static final int frame_layout = 2131296727;
    public static final int message = 2131296884;
    public static final int recording_time = 2131297020;
    public static final int recording_time_rect = 2131297021;
    public static final int review_thumbnail = 2131297033;
    public static final int shutter_button = 2131297227;
    public static final int video_camera = 2131297454;
    public static final int video_frame = 2131297455;
    public static final int video_switch_icon = 2131297456;
  }

  public static final class layout {
    private layout() {}

    public static final int attach_camera_control = 2131492914;
    public static final int camera = 2131492929;
    public static final int camera_control = 2131492930;
    public static final int on_screen_hint = 2131493065;
    public static final int video_camera = 2131493143;
  }

  public static final class string {
    private string() {}

    public static final int access_sd_fail = 2131820594;
    public static final int camera_error_title = 2131820683;
    public static final int camera_gallery_photos_text = 2131820684;
    public static final int camera_label = 2131820685;
    public static final int cannot_connect_camera = 2131820694;
    public static final int confirm_restore_message = 2131820784;
    public static final int confirm_restore_title = 2131820785;
    public static final int details_ok = 2131820860;
    public static final int gallery_camera_bucket_name = 2131821019;
    public static final int gallery_camera_videos_bucket_name = 2131821020;
    public static final int image_file_name_format = 2131821053;
    public static final int no_storage = 2131821221;
    public static final int not_enough_space = 2131821227;
    public static final int pref_camcorder_settings_category = 2131821331;
    public static final int pref_camera_coloreffect_default = 2131821332;
    public static final int pref_camera_coloreffect_entry_aqua = 2131821333;
    public static final int pref_camera_coloreffect_entry_bluetint = 2131821334;
    public static final int pref_camera_coloreffect_entry_greentint = 2131821335;
    public static final int pref_camera_coloreffect_entry_mono = 2131821336;
    public static final int pref_camera_coloreffect_entry_mosaic = 2131821337;
    public static final int pref_camera_coloreffect_entry_negative = 2131821338;
    public static final int pref_camera_coloreffect_entry_none = 2131821339;
    public static final int pref_camera_coloreffect_entry_pastel = 2131821340;
    public static final int pref_camera_coloreffect_entry_posterize = 2131821341;
    public static final int pref_camera_coloreffect_entry_redtint = 2131821342;
    public static final int pref_camera_coloreffect_entry_sepia = 2131821343;
    public static final int pref_camera_coloreffect_entry_solarize = 2131821344;
    public static final int pref_camera_coloreffect_title = 2131821345;
    public static final int pref_camera_flashmode_default = 2131821346;
    public static final int pref_camera_flashmode_entry_auto = 2131821347;
    public static final int pref_camera_flashmode_entry_off = 2131821348;
    public static final int pref_camera_flashmode_entry_on = 2131821349;
    public static final int pref_camera_flashmode_no_flash = 2131821350;
    public static final int pref_camera_flashmode_title = 2131821351;
    public static final int pref_camera_focusmode_default = 2131821352;
    public static final int pref_camera_focusmode_entry_auto = 2131821353;
    public static final int pref_camera_focusmode_entry_infinity = 2131821354;
    public static final int pref_camera_focusmode_entry_macro = 2131821355;
    public static final int pref_camera_focusmode_title = 2131821356;
    public static final int pref_camera_id_default = 2131821357;
    public static final int pref_camera_id_entry_back = 2131821358;
    public static final int pref_camera_id_entry_front = 2131821359;
    public static final int pref_camera_id_title = 2131821360;
    public static final int pref_camera_jpegquality_default = 2131821361;
    public static final int pref_camera_jpegquality_entry_fine = 2131821362;
    public static final int pref_camera_jpegquality_entry_normal = 2131821363;
    public static final int pref_camera_jpegquality_entry_superfine = 2131821364;
    public static final int pref_camera_jpegquality_title = 2131821365;
    public static final int pref_camera_picturesize_entry_1024x768 = 2131821366;
    public static final int pref_camera_picturesize_entry_1600x1200 = 2131821367;
    public static final int pref_camera_picturesize_entry_2048x1536 = 2131821368;
    public static final int pref_camera_picturesize_entry_2592x1936 = 2131821369;
    public static final int pref_camera_picturesize_entry_320x240 = 2131821370;
    public static final int pref_camera_picturesize_entry_640x480 = 2131821371;
    public static final int pref_camera_picturesize_title = 2131821372;
    public static final int pref_camera_recordlocation_default = 2131821373;
    public static final int pref_camera_recordlocation_entry_off = 2131821374;
    public static final int pref_camera_recordlocation_entry_on = 2131821375;
    public static final int pref_camera_recordlocation_title = 2131821376;
    public static final int pref_camera_scenemode_default = 2131821377;
    public static final int pref_camera_scenemode_entry_action = 2131821378;
    public static final int pref_camera_scenemode_entry_auto = 2131821379;
    public static final int pref_camera_scenemode_entry_beach = 2131821380;
    public static final int pref_camera_scenemode_entry_candlelight = 2131821381;
    public static final int pref_camera_scenemode_entry_fireworks = 2131821382;
    public static final int pref_camera_scenemode_entry_landscape = 2131821383;
    public static final int pref_camera_scenemode_entry_night = 2131821384;
    public static final int pref_camera_scenemode_entry_night_portrait = 2131821385;
    public static final int pref_camera_scenemode_entry_party = 2131821386;
    public static final int pref_camera_scenemode_entry_portrait = 2131821387;
    public static final int pref_camera_scenemode_entry_snow = 2131821388;
    public static final int pref_camera_scenemode_entry_steadyphoto = 2131821389;
    public static final int pref_camera_scenemode_entry_sunset = 2131821390;
    public static final int pref_camera_scenemode_entry_theatre = 2131821391;
    public static final int pref_camera_scenemode_title = 2131821392;
    public static final int pref_camera_settings_category = 2131821393;
    public static final int pref_camera_video_flashmode_default = 2131821394;
    public static final int pref_camera_whitebalance_default = 2131821395;
    public static final int pref_camera_whitebalance_entry_auto = 2131821396;
    public static final int pref_camera_whitebalance_entry_cloudy = 2131821397;
    public static final int pref_camera_whitebalance_entry_daylight = 2131821398;
    public static final int pref_camera_whitebalance_entry_fluorescent = 2131821399;
    public static final int pref_camera_whitebalance_entry_incandescent = 2131821400;
    public static final int pref_camera_whitebalance_title = 2131821401;
    public static final int pref_exposure_default = 2131821402;
    public static final int pref_exposure_title = 2131821403;
    public static final int pref_restore_detail = 2131821404;
    public static final int pref_restore_title = 2131821405;
    public static final int pref_video_quality_default = 2131821406;
    public static final int pref_video_quality_entry_high = 2131821407;
    public static final int pref_video_quality_entry_low = 2131821408;
    public static final int pref_video_quality_entry_mms = 2131821409;
    public static final int pref_video_quality_entry_youtube = 2131821410;
    public static final int pref_video_quality_title = 2131821411;
    public static final int preparing_sd = 2131821414;
    public static final int review_cancel = 2131821502;
    public static final int review_ok = 2131821503;
    public static final int review_play = 2131821504;
    public static final int review_retake = 2131821505;
    public static final int spaceIsLow_content = 2131821692;
    public static final int switch_camera_id = 2131821720;
    public static final int switch_to_camera_lable = 2131821721;
    public static final int switch_to_video_lable = 2131821723;
    public static final int video_camera_label = 2131821823;
    public static final int video_file_name_format = 2131821824;
    public static final int video_reach_size_limit = 2131821826;
    public static final int wait = 2131821832;
    public static final int zoom_control_title = 2131821843;
  }

  public static final class style {
    private style() {}

    public static final int Animation_OnScreenHint = 2131886095;
    public static final int OnScreenHintTextAppearance = 2131886326;
    public static final int OnScreenHintTextAppearance_Small = 2131886327;
    public static final int ReviewControlGroup = 2131886352;
    public static final int ReviewControlIcon = 2131886353;
    public static final int ReviewControlText = 2131886354;
  }

  public static final class styleable {
    private styleable() {}

    public static final int[] CameraPreference = { 2130969227 };
    public static final int CameraPreference_title2 = 0;
    public static final int[] IconIndicator = { 2130968910, 2130969035 };
    public static final int IconIndicator_icons2 = 0;
    public static final int IconIndicator_modes2 = 1;
    public static final int[] IconListPreference = { 2130968910, 2130968936 };
    public static final int IconListPreference_icons2 = 0;
    public static final int IconListPreference_largeIcons2 = 1;
    public static final int[] ListPreference = { 2130968797, 2130968819, 2130968820, 2130968931 };
    public static final int ListPreference_defaultValue2 = 0;
    public static final int ListPreference_entries2 = 1;
    public static final int ListPreference_entryValues2 = 2;
    public static final int ListPreference_key2 = 3;
  }

  public static final class xml {
    private xml() {}

    public static final int video_preferences = 2132017157;
  }
}
