/*
 * Holds one int constant per string resource name. Each is a compile-time constant, so Java copies
 * its value into every class that uses it, and a change here takes effect there only after those
 * classes are recompiled.
 */
package com.telsavia.droidcamx;

// String resource ids, kept as raw values.
public final class StringIds {
	
	/**
	 * Every value is distinct, and the values rise down the list with some numbers skipped, such
	 * as the one between activate and are_u_sure.
	 */
	public static final int about = 2131296256;
	public static final int activate = 2131296257;
	public static final int are_u_sure = 2131296259;
	public static final int audio_error = 2131296260;
	public static final int audio_on = 2131296261;
	public static final int audio_source = 2131296262;
	public static final int autofocus = 2131296263;
	public static final int back = 2131296264;
	public static final int bth_sco_link = 2131296265;
	public static final int cam_start_fail = 2131296266;
	public static final int camera = 2131296267;
	public static final int camera_no = 2131296268;
	public static final int cancel = 2131296269;
	public static final int client_old = 2131296270;
	public static final int connection = 2131296272;
	public static final int copyrights = 2131296273;
	public static final int datetime_opts = 2131296274;
	public static final int delete = 2131296275;
	public static final int disconnected = 2131296276;
	public static final int dnd_perms_failed = 2131296277;
	public static final int e_internal = 2131296278;
	public static final int e_not_supported = 2131296279;
	public static final int err_busy = 2131296280;
	public static final int err_camera_open = 2131296281;
	public static final int err_conn_fail = 2131296283;
	public static final int err_perms = 2131296284;
	public static final int exit = 2131296286;
	public static final int fmc_encoder_fail = 2131296287;
	public static final int front = 2131296288;
	public static final int fullscreen = 2131296289;
	public static final int get_dcx = 2131296290;
	public static final int get_pro = 2131296291;
	public static final int got_it = 2131296292;
	public static final int hd_video = 2131296293;
	public static final int hd_video_1 = 2131296294;
	public static final int hd_video_2 = 2131296295;
	public static final int help = 2131296296;
	public static final int help_info = 2131296297;
	public static final int help_info_2 = 2131296298;
	public static final int like_dc = 2131296299;
	public static final int lvl_notice = 2131296300;
	public static final int microphone = 2131296301;
	public static final int more_apps = 2131296302;
	public static final int mute_ringer_failed = 2131296303;
	public static final int new_app = 2131296304;
	public static final int new_app_prompt = 2131296305;
	public static final int next = 2131296306;
	public static final int noise_suppress = 2131296307;
	public static final int not_now = 2131296308;
	public static final int opt_ab = 2131296309;
	public static final int opt_auto_dim = 2131296310;
	public static final int opt_auto_focus = 2131296311;
	public static final int opt_auto_focus2 = 2131296312;
	public static final int opt_exposure = 2131296315;
	public static final int opt_fps_boost = 2131296316;
	public static final int opt_fps_boost_desc = 2131296317;
	public static final int opt_high = 2131296318;
	public static final int opt_ipcam_cat = 2131296319;
	public static final int opt_ipcam_empty_hint = 2131296320;
	public static final int opt_keep_awake = 2131296321;
	public static final int opt_keep_awake_desc = 2131296322;
	public static final int opt_low = 2131296323;
	public static final int opt_medium = 2131296324;
	public static final int opt_mute_ringer = 2131296325;
	public static final int opt_mute_ringer_desc = 2131296326;
	public static final int opt_off = 2131296327;
	public static final int opt_on = 2131296328;
	public static final int opt_password = 2131296329;
	public static final int opt_port_desc = 2131296330;
	public static final int opt_tls_keystore = 2131296331;
	public static final int opt_usb_only = 2131296332;
	public static final int opt_usb_only_desc = 2131296333;
	public static final int opt_use_tls = 2131296334;
	public static final int opt_username = 2131296335;
	public static final int opt_wb = 2131296336;
	public static final int opt_wb_auto = 2131296337;
	public static final int opt_wb_daylight = 2131296338;
	public static final int opt_wb_daylight_cloudy = 2131296339;
	public static final int opt_wb_fluorescent = 2131296340;
	public static final int opt_wb_fluorescent_warm = 2131296341;
	public static final int opt_wb_incandescent = 2131296342;
	public static final int opt_wb_shade = 2131296343;
	public static final int opt_wb_twilight = 2131296344;
	public static final int other = 2131296345;
	public static final int overlay_text = 2131296346;
	public static final int rate_app_menu = 2131296347;
	public static final int rate_text = 2131296348;
	public static final int re_start = 2131296349;
	public static final int save = 2131296350;
	public static final int save_batt = 2131296351;
	public static final int sendlogs = 2131296352;
	public static final int server_add_new = 2131296353;
	public static final int server_hint = 2131296354;
	public static final int server_ip = 2131296355;
	public static final int server_mode_menu = 2131296356;
	public static final int service_error = 2131296357;
	public static final int settings = 2131296361;
	public static final int size = 2131296362;
	public static final int stop = 2131296363;
	public static final int stopped = 2131296364;
	public static final int terms_privacy = 2131296366;
	public static final int toggle_led = 2131296367;
	public static final int translation_credits = 2131296368;
	public static final int update = 2131296370;
	public static final int upgrade_app = 2131296373;
	public static final int upgrade_pro = 2131296374;
	public static final int verify_error = 2131296375;
	public static final int verify_error2 = 2131296376;
	public static final int video_quality = 2131296377;
	public static final int web_busy_hint_1 = 2131296378;
	public static final int web_busy_hint_2 = 2131296379;
	public static final int web_dir_link_hint_1 = 2131296380;
	public static final int web_dir_link_hint_2 = 2131296381;
	public static final int web_limit_fps = 2131296382;
	public static final int web_refresh_hint = 2131296383;
	public static final int web_req_sent = 2131296384;
	public static final int web_save_photo_here = 2131296385;
	public static final int web_save_photo_there = 2131296386;
	public static final int welcome_text = 2131296387;
	public static final int will_stop = 2131296388;
	public static final int zoom_in = 2131296390;
	public static final int zoom_out = 2131296391;

}
