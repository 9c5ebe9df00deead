package ru.welridex.neyratel;

public final class R {
    public static final class color {
        public static final int bg_dark = 0x7f010007;
        public static final int bg_header = 0x7f010008;
        public static final int bg_card = 0x7f010005;
        public static final int bg_card_secondary = 0x7f010006;
        public static final int bg_input = 0x7f010009;
        public static final int accent_blue = 0x7f010000;
        public static final int accent_cyan = 0x7f010001;
        public static final int accent_green = 0x7f010002;
        public static final int accent_orange = 0x7f010003;
        public static final int accent_red = 0x7f010004;
        public static final int text_primary = 0x7f01000e;
        public static final int text_secondary = 0x7f01000f;
        public static final int text_muted = 0x7f01000d;
        public static final int bubble_in = 0x7f01000a;
        public static final int bubble_out = 0x7f01000b;
        public static final int divider = 0x7f01000c;
    }
    public static final class drawable {
        public static final int bg_card = 0x7f020007;
        public static final int bg_button_primary = 0x7f020005;
        public static final int bg_button_secondary = 0x7f020006;
        public static final int bg_button_danger = 0x7f020004;
        public static final int bg_input = 0x7f020008;
        public static final int bg_avatar_ring = 0x7f020000;
        public static final int bg_bubble_out = 0x7f020003;
        public static final int bg_bubble_in = 0x7f020002;
        public static final int bg_badge_unread = 0x7f020001;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
        public static final int ic_launcher_round = 0x7f050001;
    }
    public static final class layout {
        public static final int activity_login = 0x7f040002;
        public static final int activity_chats_list = 0x7f040001;
        public static final int activity_chat = 0x7f040000;
        public static final int item_chat = 0x7f040003;
        public static final int item_message = 0x7f040004;
    }
    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int app_subtitle = 0x7f060001;
        public static final int btn_login = 0x7f060002;
        public static final int btn_server_settings = 0x7f060005;
        public static final int login_hint = 0x7f060006;
        public static final int password_hint = 0x7f060008;
        public static final int btn_new_chat = 0x7f060003;
        public static final int btn_new_group = 0x7f060004;
        public static final int msg_input_hint = 0x7f060007;
    }
    public static final class style {
        public static final int AppTheme = 0x7f070000;
    }
    public static final class id {
        public static final int et_login = 0x7f03000d;
        public static final int et_password = 0x7f03000f;
        public static final int btn_server_select = 0x7f030008;
        public static final int btn_login = 0x7f030002;
        public static final int pb_login = 0x7f03001c;
        public static final int tv_login_status = 0x7f030027;
        public static final int tv_login_endpoints = 0x7f030026;
        public static final int btn_logout = 0x7f030003;
        public static final int btn_new_group = 0x7f030005;
        public static final int lv_chats = 0x7f030018;
        public static final int tv_chats_status = 0x7f030023;
        public static final int btn_back = 0x7f030001;
        public static final int tv_chat_title = 0x7f030021;
        public static final int tv_my_name = 0x7f03002d;
        public static final int tv_my_meta = 0x7f03002c;
        public static final int lv_messages = 0x7f030019;
        public static final int et_message_input = 0x7f03000e;
        public static final int btn_send = 0x7f030007;
        public static final int msg_bubble = 0x7f03001a;
        public static final int tv_msg_sender = 0x7f030028;
        public static final int tv_msg_text = 0x7f030029;
        public static final int tv_msg_time = 0x7f03002b;
        public static final int iv_chat_avatar = 0x7f030010;
        public static final int tv_chat_header_title = 0x7f03001e;
        public static final int tv_chat_header_sub = 0x7f03001d;
        public static final int iv_chat_peer_avatar = 0x7f030011;
        public static final int tv_chat_unread = 0x7f030022;
        public static final int tv_chat_last_msg = 0x7f03001f;
        public static final int tv_chat_time = 0x7f030020;
        public static final int iv_my_avatar = 0x7f030013;
        public static final int tv_recording_timer = 0x7f03002e;
        public static final int layout_recording_bar = 0x7f030017;
        public static final int layout_composer = 0x7f030014;
        public static final int btn_attach = 0x7f030000;
        public static final int btn_voice = 0x7f030009;
        public static final int btn_new_chat = 0x7f030004;
        public static final int layout_msg_voice = 0x7f030016;
        public static final int iv_msg_image = 0x7f030012;
        public static final int tv_voice_label = 0x7f030030;
        public static final int tv_voice_duration = 0x7f03002f;
        public static final int layout_msg_file = 0x7f030015;
        public static final int tv_file_name = 0x7f030024;
        public static final int tv_file_size = 0x7f030025;
        public static final int tv_msg_ticks = 0x7f03002a;
        public static final int msg_row_root = 0x7f03001b;
        public static final int btn_voice_play = 0x7f03000b;
        public static final int btn_refresh_chats = 0x7f030006;
        public static final int btn_voice_cancel = 0x7f03000a;
        public static final int btn_voice_send = 0x7f03000c;
    }
}
