package com.example.kiosklauncher;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int bg_status_card = 2131165305;
        public static int ic_clockwise_logo = 2131165328;

        private drawable() {
        }
    }

    public static final class id {
        public static int boot_switch = 2131230806;
        public static int exit_button = 2131230879;
        public static int exit_pin_input = 2131230880;
        public static int page_loading = 2131231028;
        public static int page_timeout_input = 2131231029;
        public static int reload_delay_input = 2131231049;
        public static int remote_config_input = 2131231050;
        public static int retry_button = 2131231052;
        public static int root_layout = 2131231058;
        public static int save_button = 2131231061;
        public static int status_card = 2131231114;
        public static int status_message = 2131231115;
        public static int status_title = 2131231116;
        public static int secret_exit_hotspot = 2131231082;
        public static int url_input = 2131231174;
        public static int web_container = 2131231183;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_settings = 2131427357;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int boot_autostart_label = 2131623966;
        public static int cancel = 2131623980;
        public static int device_admin_description = 2131623985;
        public static int device_admin_label = 2131623986;
        public static int device_owner_missing = 2131623987;
        public static int exit_app = 2131623990;
        public static int exit_pin_label = 2131623991;
        public static int http_error_message = 2131623996;
        public static int http_error_title = 2131623997;
        public static int no_start_url_message = 2131624100;
        public static int offline_message = 2131624101;
        public static int offline_title = 2131624102;
        public static int page_timeout_label = 2131624103;
        public static int page_timeout_message = 2131624104;
        public static int page_timeout_title = 2131624105;
        public static int pin_hint = 2131624111;
        public static int pin_incorrect = 2131624112;
        public static int pin_missing = 2131624113;
        public static int pin_prompt_message = 2131624114;
        public static int pin_prompt_title = 2131624115;
        public static int reload_delay_label = 2131624116;
        public static int remote_config_label = 2131624117;
        public static int renderer_crash_message = 2131624118;
        public static int renderer_crash_title = 2131624119;
        public static int retry = 2131624120;
        public static int save_and_resume = 2131624121;
        public static int settings_saved = 2131624126;
        public static int settings_subtitle = 2131624127;
        public static int settings_title = 2131624128;
        public static int unlock = 2131624132;
        public static int url_label = 2131624133;
        public static int webview_provider_label = 2131624134;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_KioskLauncher = 2131690023;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int device_admin_receiver = 2131820546;
        public static int network_security_config = 2131820547;

        private xml() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034886;

        private color() {
        }
    }
}
