package com.bribetro.nudexa;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 2131099697;

    public static int notification_icon_color = 2131100596;

    public static int nudexa_startup_background = 2131100598;

    public static int splashscreen_background = 2131100613;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_images_grapelabmark = 2131230839;

    public static int assets_images_nudexaicon = 2131230840;

    public static int ic_launcher_background = 2131230973;

    public static int node_modules_exporouter_assets_arrow_down = 2131231123;

    public static int node_modules_exporouter_assets_arrow_right = 2131231124;

    public static int node_modules_exporouter_assets_checkmark = 2131231125;

    public static int node_modules_exporouter_assets_error = 2131231126;

    public static int node_modules_exporouter_assets_file = 2131231127;

    public static int node_modules_exporouter_assets_forward = 2131231128;

    public static int node_modules_exporouter_assets_pkg = 2131231129;

    public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 2131231130;

    public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 2131231131;

    public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 2131231132;

    public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 2131231133;

    public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 2131231134;

    public static int node_modules_exporouter_assets_sitemap = 2131231135;

    public static int node_modules_exporouter_assets_unmatched = 2131231136;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231137;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231138;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231139;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231140;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231141;

    public static int notification_icon = 2131231149;

    public static int nudexa_startup_background = 2131231156;

    public static int rn_edit_text_material = 2131231161;

    public static int splashscreen_logo = 2131231163;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427401;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131755008;

    public static int ic_launcher_round = 2131755009;

    public static int nudexa_launcher = 2131755010;
  }

  public static final class plurals {
    private plurals() {}

    public static int notification_advance_days = 2131820547;

    public static int notification_advance_hours = 2131820548;

    public static int notification_advance_minutes = 2131820549;

    public static int notification_group_count = 2131820550;
  }

  public static final class raw {
    private raw() {}

    public static int assets_sounds_fanfare = 2131886080;

    public static int assets_sounds_sound_01_reminder = 2131886081;

    public static int assets_sounds_sound_01_tritone = 2131886082;

    public static int assets_sounds_sound_02_chime = 2131886083;

    public static int assets_sounds_sound_02_note = 2131886084;

    public static int assets_sounds_sound_05_done = 2131886085;

    public static int assets_sounds_sound_06_complete = 2131886086;

    public static int assets_sounds_sound_07_event = 2131886087;

    public static int assets_sounds_sound_08_attention = 2131886088;

    public static int assets_sounds_sparkle = 2131886089;

    public static int fanfare = 2131886090;

    public static int keep = 2131886092;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131886093;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131886094;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131886095;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131886096;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131886097;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131886098;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131886099;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131886100;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131886101;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131886102;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131886103;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131886104;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131886105;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131886106;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131886107;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131886108;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131886109;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131886110;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131886111;

    public static int node_modules_expogooglefonts_materialsymbols_100thin_materialsymbols_100thin = 2131886112;

    public static int node_modules_expogooglefonts_materialsymbols_200extralight_materialsymbols_200extralight = 2131886113;

    public static int node_modules_expogooglefonts_materialsymbols_300light_materialsymbols_300light = 2131886114;

    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131886115;

    public static int node_modules_expogooglefonts_materialsymbols_500medium_materialsymbols_500medium = 2131886116;

    public static int node_modules_expogooglefonts_materialsymbols_600semibold_materialsymbols_600semibold = 2131886117;

    public static int node_modules_expogooglefonts_materialsymbols_700bold_materialsymbols_700bold = 2131886118;

    public static int sound_01_reminder = 2131886119;

    public static int sound_01_tritone = 2131886120;

    public static int sound_02_chime = 2131886121;

    public static int sound_02_note = 2131886122;

    public static int sound_05_done = 2131886123;

    public static int sound_06_complete = 2131886124;

    public static int sound_07_event = 2131886125;

    public static int sound_08_attention = 2131886126;

    public static int sparkle = 2131886127;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131951649;

    public static int notification_action_complete = 2131952010;

    public static int notification_action_one_hour = 2131952011;

    public static int notification_action_ten_minutes = 2131952012;

    public static int notification_action_tomorrow = 2131952013;

    public static int notification_advance_body = 2131952014;

    public static int notification_channel_advance = 2131952015;

    public static int notification_channel_advance_description = 2131952016;

    public static int notification_channel_important = 2131952017;

    public static int notification_channel_important_description = 2131952018;

    public static int notification_channel_normal = 2131952019;

    public static int notification_channel_normal_description = 2131952020;

    public static int notification_channel_persistent = 2131952021;

    public static int notification_channel_persistent_description = 2131952022;

    public static int notification_group_title = 2131952023;

    public static int notification_private_body = 2131952024;

    public static int notification_private_title = 2131952025;

    public static int notification_scheduled_for = 2131952026;

    public static int react_native_dev_server_ip = 2131952039;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2132017165;

    public static int Theme_App_SplashScreen = 2132017795;

    public static int Theme_FullScreenDialog = 2132017828;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2132148224;

    public static int data_extraction_rules = 2132148226;

    public static int update_file_paths = 2132148235;
  }
}
