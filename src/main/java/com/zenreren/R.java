package com.zenreren;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_stat_zenreren = 2131230983;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231120;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231121;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231122;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231123;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231124;
    public static int rn_edit_text_material = 2131231142;
    public static int src_assets_gamesui_chips = 2131231144;
    public static int src_assets_gamesui_crash = 2131231145;
    public static int src_assets_gamesui_crashgalaxy = 2131231146;
    public static int src_assets_gamesui_dice = 2131231147;
    public static int src_assets_gamesui_foodreference = 2131231148;
    public static int src_assets_gamesui_herogamepad = 2131231149;
    public static int src_assets_gamesui_mines = 2131231150;
    public static int src_assets_gamesui_premiumblackjack = 2131231151;
    public static int src_assets_gamesui_premiumchicken = 2131231152;
    public static int src_assets_gamesui_premiumcrash = 2131231153;
    public static int src_assets_gamesui_premiumdice = 2131231154;
    public static int src_assets_gamesui_premiumdragontiger = 2131231155;
    public static int src_assets_gamesui_premiumfood = 2131231156;
    public static int src_assets_gamesui_premiummines = 2131231157;
    public static int src_assets_gamesui_premiumroulette = 2131231158;
    public static int src_assets_gamesui_premiumslot777 = 2131231159;
    public static int src_assets_gamesui_refchips = 2131231160;
    public static int src_assets_gamesui_refcrash = 2131231161;
    public static int src_assets_gamesui_refdice = 2131231162;
    public static int src_assets_gamesui_reffood = 2131231163;
    public static int src_assets_gamesui_refhero = 2131231164;
    public static int src_assets_gamesui_refmines = 2131231165;
    public static int src_assets_gamesui_refroulette = 2131231166;
    public static int src_assets_gamesui_roulette = 2131231167;
    public static int src_assets_googleplayicon = 2131231168;
    public static int src_assets_homeui_audiotab = 2131231169;
    public static int src_assets_homeui_audiotabactive = 2131231170;
    public static int src_assets_homeui_bell = 2131231171;
    public static int src_assets_homeui_bellactive = 2131231172;
    public static int src_assets_homeui_chat = 2131231173;
    public static int src_assets_homeui_chatactive = 2131231174;
    public static int src_assets_homeui_gamesuser = 2131231175;
    public static int src_assets_homeui_homebackground = 2131231176;
    public static int src_assets_homeui_homeuser = 2131231177;
    public static int src_assets_homeui_latest = 2131231178;
    public static int src_assets_homeui_latestactive = 2131231179;
    public static int src_assets_homeui_live = 2131231180;
    public static int src_assets_homeui_liveactive = 2131231181;
    public static int src_assets_homeui_livetab = 2131231182;
    public static int src_assets_homeui_livetabactive = 2131231183;
    public static int src_assets_homeui_messagesuser = 2131231184;
    public static int src_assets_homeui_officialroom = 2131231185;
    public static int src_assets_homeui_plususer = 2131231186;
    public static int src_assets_homeui_posts = 2131231187;
    public static int src_assets_homeui_postsactive = 2131231188;
    public static int src_assets_homeui_profileuser = 2131231189;
    public static int src_assets_homeui_rooms = 2131231190;
    public static int src_assets_homeui_roomsactive = 2131231191;
    public static int src_assets_homeui_shamxbrandheader = 2131231192;
    public static int src_assets_homeui_shamxlogo = 2131231193;
    public static int src_assets_levelbadges_level_001 = 2131231194;
    public static int src_assets_levelbadges_level_016 = 2131231195;
    public static int src_assets_levelbadges_level_041 = 2131231196;
    public static int src_assets_levelbadges_level_061 = 2131231197;
    public static int src_assets_levelbadges_level_091 = 2131231198;
    public static int src_assets_levelbadges_level_121 = 2131231199;
    public static int src_assets_levelbadges_level_151 = 2131231200;
    public static int src_assets_levelbadges_level_181 = 2131231201;
    public static int src_assets_levelbadges_level_241 = 2131231202;
    public static int src_assets_levelbadges_level_271 = 2131231203;
    public static int src_assets_levelbadges_level_300 = 2131231204;
    public static int src_assets_levelbadges_level_350 = 2131231205;
    public static int src_assets_levelbadges_level_400 = 2131231206;
    public static int src_assets_levelbadges_level_450 = 2131231207;
    public static int src_assets_levelbadges_level_500 = 2131231208;
    public static int src_assets_rechargeagenticon = 2131231209;
    public static int src_assets_relationships_friend = 2131231210;
    public static int src_assets_relationships_love = 2131231211;
    public static int src_assets_shamcashicon = 2131231212;
    public static int src_assets_usdticon = 2131231213;
    public static int src_assets_vip10_royal_reference = 2131231214;
    public static int src_assets_walletreference = 2131231215;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427400;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;
    public static int ic_launcher_round = 2131689473;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 2131820545;
    public static int src_assets_branding_splash = 2131820546;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131886109;
    public static int gcm_defaultSenderId = 2131886275;
    public static int google_api_key = 2131886279;
    public static int google_app_id = 2131886280;
    public static int google_crash_reporting_api_key = 2131886281;
    public static int google_storage_bucket = 2131886282;
    public static int project_id = 2131886418;
    public static int react_native_dev_server_ip = 2131886420;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131951629;
  }

  public static final class color {
    private color() {}

    public static int zenreren_notification_tint = 2131100608;
  }
}
