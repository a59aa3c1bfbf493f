package de.vallalor.v3;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int image_pop_in = 0x7f010019;
    }
    public static final class color {
        private color() {}

        public static int cdv_splashscreen_background = 0x7f060029;
    }
    public static final class drawable {
        private drawable() {}

        public static int grid_background = 0x7f08006f;
        public static int ic_action_discard_dark = 0x7f080070;
        public static int ic_action_discard_light = 0x7f080071;
        public static int ic_action_done_dark = 0x7f080072;
        public static int ic_action_done_light = 0x7f080073;
        public static int ic_action_next_item = 0x7f080074;
        public static int ic_action_previous_item = 0x7f080075;
        public static int ic_action_remove = 0x7f080076;
        public static int ic_cdv_splashscreen = 0x7f080077;
        public static int ic_launcher = 0x7f080078;
        public static int image_bg = 0x7f08007a;
        public static int loading_icon = 0x7f08007c;
    }
    public static final class id {
        private id() {}

        public static int actionbar_discard = 0x7f090039;
        public static int actionbar_discard_textview = 0x7f09003a;
        public static int actionbar_done = 0x7f09003b;
        public static int actionbar_done_textview = 0x7f09003c;
        public static int camera_container = 0x7f090050;
        public static int camera_loader = 0x7f090051;
        public static int camera_loader_spinner = 0x7f090052;
        public static int frame_camera_cont = 0x7f090077;
        public static int frame_container = 0x7f090078;
        public static int frame_view = 0x7f090079;
        public static int gridview = 0x7f09007a;
        public static int picture_view = 0x7f0900a7;
        public static int video_view = 0x7f0900fc;
    }
    public static final class layout {
        private layout() {}

        public static int actionbar_custom_view_done_discard = 0x7f0c001c;
        public static int actionbar_discard_button = 0x7f0c001d;
        public static int actionbar_done_button = 0x7f0c001e;
        public static int camera_activity = 0x7f0c0021;
        public static int multiselectorgrid = 0x7f0c0027;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
    }
    public static final class string {
        private string() {}

        public static int activity_name = 0x7f10001b;
        public static int app_name = 0x7f10001d;
        public static int com_crashlytics_android_build_id = 0x7f100037;
        public static int default_web_client_id = 0x7f100050;
        public static int discard = 0x7f100051;
        public static int done = 0x7f100052;
        public static int error_database = 0x7f100053;
        public static int firebase_database_url = 0x7f100055;
        public static int free_version_label = 0x7f100056;
        public static int gcm_defaultSenderId = 0x7f100057;
        public static int google_api_key = 0x7f100058;
        public static int google_app_id = 0x7f100059;
        public static int google_crash_reporting_api_key = 0x7f10005a;
        public static int google_storage_bucket = 0x7f10005b;
        public static int launcher_name = 0x7f100063;
        public static int max_count_photos_message = 0x7f100064;
        public static int max_count_photos_title = 0x7f100065;
        public static int multi_app_name = 0x7f100086;
        public static int multi_image_picker_processing_images_message = 0x7f100087;
        public static int multi_image_picker_processing_images_title = 0x7f100088;
        public static int project_id = 0x7f1000b2;
        public static int requesting_thumbnails = 0x7f1000b3;
    }
    public static final class style {
        private style() {}

        public static int CameraPreviewTheme = 0x7f1100a8;
        public static int MyTheme = 0x7f1100aa;
        public static int Theme_App_SplashScreen = 0x7f110105;
    }
    public static final class xml {
        private xml() {}

        public static int app_restrictions = 0x7f130000;
        public static int camera_provider_paths = 0x7f130001;
        public static int cdv_core_file_provider_paths = 0x7f130002;
        public static int config = 0x7f130003;
        public static int file_paths = 0x7f130004;
    }
}
