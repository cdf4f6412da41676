package com.ixvito.sonicmas;

public final class R {

    private R() {
    }

    public static final class array {
        private array() {
        }

        public static int bundled_libs = 2130903040;
        public static int load_local_libs = 2130903041;
        public static int qt_libs = 2130903042;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int background = 2131230799;
        public static int edittext_background = 2131230808;
        public static int fill_stroke = 2131230809;
        public static int ic_launcher_background = 2131230810;
        public static int icon = 2131230811;
        public static int logo = 2131230812;
    }

    public static final class id {
        private id() {
        }

        public static int LocalSurfaceView = 2131296259;
        public static int RemoteSurfaceView = 2131296262;
        public static int YinSi = 2131296268;
        public static int YongHu = 2131296269;
        public static int bt_accept = 2131296341;
        public static int bt_call = 2131296342;
        public static int bt_connect = 2131296343;
        public static int bt_hangup = 2131296344;
        public static int bt_reject = 2131296345;
        public static int but_ok = 2131296346;
        public static int but_return = 2131296347;
        public static int et_websocket_url = 2131296386;
        public static int privacy = 2131296440;
        public static int protocol = 2131296443;
        public static int screenInfo = 2131296453;
        public static int text = 2131296506;
        public static int tv_call_status = 2131296520;
        public static int tv_conn_status = 2131296521;
        public static int tv_from = 2131296522;
        public static int tv_from_name = 2131296523;
        public static int tv_log = 2131296524;
        public static int tv_remote_status = 2131296525;
        public static int tv_screen_info = 2131296526;
        public static int tv_screen_status = 2131296527;
        public static int tv_to = 2131296528;
        public static int tv_to_name = 2131296529;
        public static int videoContainer = 2131296534;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_privacy = 2131492892;
        public static int activity_protocol = 2131492893;
        public static int activity_user_privacy = 2131492894;
        public static int activity_webrtc = 2131492895;
    }

    public static final class string {
        private string() {
        }



        public static int accepting_call = 2131558427;
        public static int activity_destroyed = 2131558428;
        public static int all_ice_candidates_processed = 2131558429;
        public static int android_10_warning = 2131558430;
        public static int android_ver = 2131558431;
        public static int answer_sent_complete = 2131558432;
        public static int app_name = 2131558433;
        public static int app_title = 2131558434;
        public static int audio_track_created = 2131558435;
        public static int bluetooth_permission = 2131558436;
        public static int bluetooth_permission_description = 2131558437;
        public static int btn_accept = 2131558438;
        public static int btn_call = 2131558439;
        public static int btn_connect = 2131558440;
        public static int btn_hangup = 2131558441;
        public static int btn_reject = 2131558442;
        public static int bundle_local_qt_libs = 2131558443;
        public static int call_accepted = 2131558444;
        public static int call_rejected = 2131558445;
        public static int call_status_label = 2131558446;
        public static int calling = 2131558447;
        public static int calling_peer = 2131558448;
        public static int camera_capturer_failed = 2131558449;
        public static int cancel = 2131558450;
        public static int cannot_create_answer = 2131558451;
        public static int cannot_create_video_capturer = 2131558452;
        public static int cannot_start_screen_sharing = 2131558453;
        public static int conn_status_label = 2131558454;
        public static int connect_and_register_first = 2131558455;
        public static int connected = 2131558456;
        public static int connected_and_ready = 2131558457;
        public static int connecting = 2131558458;
        public static int connecting_please_wait = 2131558459;
        public static int connecting_websocket = 2131558460;
        public static int connection_disconnected = 2131558461;
        public static int continue_text = 2131558462;
        public static int creating_answer = 2131558463;
        public static int creating_offer = 2131558464;
        public static int establishing_connection = 2131558465;
        public static int fail = 2131558466;
        public static int fatal_error_msg = 2131558467;
        public static int go_to_settings = 2131558468;
        public static int hangup_complete = 2131558469;
        public static int hangup_received = 2131558470;
        public static int hide_next_time = 2131558471;
        public static int ice_candidate_cached = 2131558472;
        public static int ice_connection_disconnected = 2131558473;
        public static int ice_connection_established = 2131558474;
        public static int ice_connection_state = 2131558475;
        public static int ice_gathering_state = 2131558476;
        public static int ignore_ice_candidate = 2131558477;
        public static int ignore_incoming_call = 2131558478;
        public static int ignore_message = 2131558479;
        public static int ignore_offer_message = 2131558480;
        public static int inches = 2131558481;
        public static int incoming_call_prompt = 2131558482;
        public static int incoming_call_received = 2131558483;
        public static int lang_code = 2131558484;
        public static int local_screen_label = 2131558485;
        public static int location_permission = 2131558486;
        public static int location_permission_description = 2131558487;
        public static int log_title = 2131558488;
        public static int log_waiting = 2131558489;
        public static int microphone_permission = 2131558490;
        public static int microphone_permission_description = 2131558491;
        public static int no_available_camera = 2131558492;
        public static int notification_permission = 2131558493;
        public static int notification_permission_description = 2131558494;
        public static int ok = 2131558495;
        public static int otg_not_enable = 2131558496;
        public static int peer_accepted = 2131558497;
        public static int peer_connection_create_failed = 2131558498;
        public static int peer_connection_created = 2131558499;
        public static int peer_connection_factory_created = 2131558500;
        public static int peer_connection_factory_initialized = 2131558501;
        public static int peer_offline = 2131558502;
        public static int peer_offline_connect_failed = 2131558503;
        public static int peer_rejected = 2131558504;
        public static int peer_rejected_status = 2131558505;
        public static int performing_hangup = 2131558506;
        public static int permission_description = 2131558507;
        public static int permission_explanation = 2131558508;
        public static int permission_required = 2131558509;
        public static int permissions_granted = 2131558510;
        public static int preparing_to_share = 2131558511;
        public static int privacy_mes = 2131558512;
        public static int privacy_policy = 2131558513;
        public static int privacy_title = 2131558514;
        public static int processing_answer = 2131558515;
        public static int processing_cached_ice = 2131558516;
        public static int processing_ice_candidate = 2131558517;
        public static int processing_offer = 2131558518;
        public static int processing_sdp_message = 2131558519;
        public static int ram_size = 2131558520;
        public static int receiver_id_label = 2131558521;
        public static int receiver_name_label = 2131558522;
        public static int rejecting_call = 2131558523;
        public static int remote_answer_complete = 2131558524;
        public static int remote_screen_label = 2131558525;
        public static int remote_status_label = 2131558526;
        public static int remote_stream_received = 2131558527;
        public static int screen_capture_service_connected = 2131558528;
        public static int screen_capture_service_disconnected = 2131558529;
        public static int screen_capture_service_stopped = 2131558530;
        public static int screen_capturer_failed = 2131558531;
        public static int screen_info_preparing = 2131558532;
        public static int screen_info_title = 2131558533;
        public static int screen_permission_denied = 2131558534;
        public static int screen_permission_granted = 2131558535;
        public static int screen_permission_required = 2131558536;
        public static int screen_permission_required_message = 2131558537;
        public static int screen_res = 2131558538;
        public static int screen_service_not_started = 2131558539;
        public static int screen_service_started = 2131558540;
        public static int screen_sharing = 2131558541;
        public static int screen_sharing_stopped = 2131558542;
        public static int screen_size = 2131558543;
        public static int screen_status_label = 2131558544;
        public static int sdp_set_success = 2131558545;
        public static int selftest_info = 2131558547;
        public static int sender_id_label = 2131558548;
        public static int sender_name_label = 2131558549;
        public static int sending_answer = 2131558550;
        public static int sending_hangup = 2131558551;
        public static int sending_ice_candidate = 2131558552;
        public static int sending_offer = 2131558553;
        public static int server_address_label = 2131558554;
        public static int sharing = 2131558555;
        public static int sharing_stopped = 2131558556;
        public static int signaling_state = 2131558557;
        public static int status_no_call = 2131558559;
        public static int status_no_incoming_call = 2131558560;
        public static int status_not_connected = 2131558561;
        public static int status_not_sharing = 2131558562;
        public static int status_remote_disconnected = 2131558563;
        public static int status_waiting = 2131558564;
        public static int stop_screen_service_exception = 2131558565;
        public static int storage_permission = 2131558566;
        public static int storage_permission_description = 2131558567;
        public static int storage_size = 2131558568;
        public static int success = 2131558569;
        public static int system_libs_prefix = 2131558570;
        public static int title_activity_self_test = 2131558571;
        public static int use_local_qt_libs = 2131558572;
        public static int user_agreement = 2131558573;
        public static int using_back_camera = 2131558574;
        public static int using_camera = 2131558575;
        public static int using_front_camera = 2131558576;
        public static int video_track_created = 2131558577;
        public static int webrtc_init_failed = 2131558578;
        public static int websocket_connect_first = 2131558579;
        public static int websocket_not_connected = 2131558580;
        public static int websocket_url_empty = 2131558581;
    }

    public static final class style {
        private style() {
        }

        public static int FullscreenTheme = 2131624097;
        public static int Theme_AppCompat_Light_NoActionBar_Fullscreen = 2131624202;
        public static int apptheme = 2131624288;
    }

    public static final class xml {
        private xml() {
        }

        public static int device_filter = 2131755008;
        public static int file_paths = 2131755009;
        public static int qtprovider_paths = 2131755010;
    }
}
