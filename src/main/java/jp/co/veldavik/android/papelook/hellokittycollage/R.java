package jp.co.veldavik.android.papelook.hellokittycollage;

public final class R {
	public static final class attr {
		public static final int adSize = 0x7f030000;
		public static final int adSizes = 0x7f030001;
		public static final int adUnitId = 0x7f030002;
		public static final int border_color = 0x7f030003;
		public static final int border_width = 0x7f030004;
		public static final int buttonSize = 0x7f030005;
		public static final int centered = 0x7f030006;
		public static final int circleCrop = 0x7f030007;
		public static final int colorScheme = 0x7f030008;
		/** The size of the corner radius for the image.
		 * <p>May be a dimension value, which is a floating point number appended with a
		 * units abbreviation, such as <code>14.5sp</code>.
		 * Available units are: px (pixels), dp (density-independent pixels),
		 * sp (scaled pixels based on preferred font size),
		 * in (inches), mm (millimeters).</p>
		 */
		public static final int corner_radius = 0x7f030009;
		/** Fill color for the present dot in the page indicator.
	     <p>May be a color value, in the form of <code>#<i>rgb</i></code>,
	      * * <code>#<i>argb</i></code>, <code>#<i>rrggbb</i></code>, or
	      * <code>#<i>aarrggbb</i></code>.</p>
	     */
		public static final int fillColor = 0x7f03000a;
		public static final int imageAspectRatio = 0x7f03000b;
		public static final int imageAspectRatioAdjust = 0x7f03000c;
		public static final int mutate_background = 0x7f03000d;
		public static final int oval = 0x7f03000e;
		/** Background color for the absent dots in the page indicator.
         <p>May be a color value, in the form of <code>#<i>rgb</i></code>,
         <code>#<i>argb</i></code>, <code>#<i>rrggbb</i></code>, or
         <code>#<i>aarrggbb</i></code>.</p>
         */
		public static final int pageColor = 0x7f03000f;
		public static final int ptrAdapterViewBackground = 0x7f030010;
		public static final int ptrAnimationStyle = 0x7f030011;
		public static final int ptrDrawable = 0x7f030012;
		public static final int ptrDrawableBottom = 0x7f030013;
		public static final int ptrDrawableEnd = 0x7f030014;
		public static final int ptrDrawableStart = 0x7f030015;
		public static final int ptrDrawableTop = 0x7f030016;
		public static final int ptrHeaderBackground = 0x7f030017;
		public static final int ptrHeaderSubTextColor = 0x7f030018;
		public static final int ptrHeaderTextAppearance = 0x7f030019;
		public static final int ptrHeaderTextColor = 0x7f03001a;
		public static final int ptrListViewExtrasEnabled = 0x7f03001b;
		public static final int ptrMode = 0x7f03001c;
		public static final int ptrOverScroll = 0x7f03001d;
		public static final int ptrRefreshableViewBackground = 0x7f03001e;
		public static final int ptrRotateDrawableWhilePulling = 0x7f03001f;
		public static final int ptrScrollingWhileRefreshingEnabled = 0x7f030020;
		public static final int ptrShowIndicator = 0x7f030021;
		public static final int ptrSubHeaderTextAppearance = 0x7f030022;
		public static final int radiusCir = 0x7f030023;
		public static final int scopeUris = 0x7f030024;
		/** Color of the present page in the page indicator.
 		<p>May be a color value, in the form of <code>#<i>rgb</i></code>,
      	<code>#<i>argb</i></code>, <code>#<i>rrggbb</i></code>, or
      	<code>#<i>aarrggbb</i></code>.</p>
      	*/
		public static final int selectedColor = 0x7f030025;
		/** Whether or not the selected indicator snaps to the circles.
	   		<p>May be a boolean value, such as "<code>true</code>" or
	    	"<code>false</code>".</p>*/
		public static final int snap = 0x7f030026;
		/** Stroke color for the present dot in the page indicator.
         <p>May be a color value, in the form of <code>#<i>rgb</i></code>,
         <code>#<i>argb</i></code>, <code>#<i>rrggbb</i></code>, or
         <code>#<i>aarrggbb</i></code>.</p>
         */
		public static final int strokeColor = 0x7f030027;
		/** Width of the stroke used to draw the page indicator dots.
            <p>May be a dimension value, which is a floating point number appended with a
            units abbreviation, such as <code>14.5sp</code>.
	      	Available units are: px (pixels), dp (density-independent pixels),
            sp (scaled pixels based on preferred font size),
            in (inches), mm (millimeters).</p>
         */
		public static final int strokeWidth = 0x7f030028;
		/** Color of the absent pages in the page indicator.
 		<p>May be a color value, in the form of <code>#<i>rgb</i></code>,
      	<code>#<i>argb</i></code>, <code>#<i>rrggbb</i></code>, or
      	<code>#<i>aarrggbb</i></code>.</p>
      */
		public static final int unselectedColor = 0x7f030029;
		public static final int vpiCirclePageIndicatorStyle = 0x7f03002a;
	}
	public static final class string {
		public static final int accept = 0x7f0c0000;
		public static final int action_settings = 0x7f0c0001;
		public static final int activity_error_message = 0x7f0c0002;
		public static final int add_text = 0x7f0c0003;
		public static final int admob_id_adv_screen = 0x7f0c0004;
		public static final int admob_id_album_screen = 0x7f0c0005;
		public static final int admob_id_top_screen = 0x7f0c0006;
		public static final int agree_terms_ggPlay = 0x7f0c0007;
		public static final int album = 0x7f0c0008;
		public static final int album_create_new_msg = 0x7f0c0009;
		public static final int album_create_new_title = 0x7f0c000a;
		public static final int album_detail_move = 0x7f0c000b;
		public static final int album_move_to_title = 0x7f0c000c;
		public static final int album_text_restore = 0x7f0c000d;
		public static final int all = 0x7f0c000e;
		public static final int already_downloaded = 0x7f0c000f;
		public static final int announcement = 0x7f0c0010;
		public static final int app_google_play = 0x7f0c0011;
		public static final int app_google_play_app = 0x7f0c0012;
		public static final int app_google_play_html = 0x7f0c0013;
		public static final int app_google_play_package = 0x7f0c0014;
		public static final int app_name = 0x7f0c0015;
		public static final int appdrive_asia_appid = 0x7f0c0016;
		public static final int appdrive_asia_mediaid = 0x7f0c0017;
		public static final int appdrive_asia_sitekey = 0x7f0c0018;
		public static final int appdrive_mediaid = 0x7f0c0019;
		public static final int appdrive_sandbox_mediaid = 0x7f0c001a;
		public static final int appdrive_sandbox_siteid = 0x7f0c001b;
		public static final int appdrive_sandbox_sitekey = 0x7f0c001c;
		public static final int appdrive_siteid = 0x7f0c001d;
		public static final int appdrive_sitekey = 0x7f0c001e;
		public static final int are_you_want_to_delete = 0x7f0c001f;
		public static final int are_you_want_to_restore = 0x7f0c0020;
		public static final int background = 0x7f0c0021;
		public static final int background_activity_title = 0x7f0c0022;
		public static final int background_is_deleted = 0x7f0c0023;
		public static final int background_is_expired = 0x7f0c0024;
		public static final int bar_bottom = 0x7f0c0025;
		public static final int bar_crop = 0x7f0c0026;
		public static final int bar_delete = 0x7f0c0027;
		public static final int bar_shadow = 0x7f0c0028;
		public static final int bar_text = 0x7f0c0029;
		public static final int bar_top = 0x7f0c002a;
		public static final int bar_undo = 0x7f0c002b;
		public static final int basic_stamps = 0x7f0c002c;
		public static final int billing_unavaiable = 0x7f0c002d;
		public static final int btStr_AlbumDetail_Back = 0x7f0c002e;
		public static final int btStr_AlbumDetail_Dialog_Cancel = 0x7f0c002f;
		public static final int btStr_AlbumDetail_Dialog_Delete = 0x7f0c0030;
		public static final int btStr_AlbumDetail_Dialog_Rename = 0x7f0c0031;
		public static final int btStr_AlbumPhoto_Back = 0x7f0c0032;
		public static final int btStr_AlbumPhoto_Cancel = 0x7f0c0033;
		public static final int btStr_AlbumPhoto_DeleteDiag_Cancel = 0x7f0c0034;
		public static final int btStr_AlbumPhoto_DeleteDiag_Delete = 0x7f0c0035;
		public static final int btStr_AlbumPhoto_Edit = 0x7f0c0036;
		public static final int btStr_AlbumPhoto_Facebook = 0x7f0c0037;
		public static final int btStr_AlbumPhoto_SendMail = 0x7f0c0038;
		public static final int btStr_AlbumPhoto_Tweet = 0x7f0c0039;
		public static final int btStr_Contact_Back = 0x7f0c003a;
		public static final int btStr_Credit_Back = 0x7f0c003b;
		public static final int btStr_EditAlbum_Cancel = 0x7f0c003c;
		public static final int btStr_EditAlbum_Done = 0x7f0c003d;
		public static final int btStr_HomeSave_Back = 0x7f0c003e;
		public static final int btStr_HomeSave_LoginFacebook = 0x7f0c003f;
		public static final int btStr_HomeSave_LoginTwitter = 0x7f0c0040;
		public static final int btStr_HomeSave_Save = 0x7f0c0041;
		public static final int btStr_Support_Cancel = 0x7f0c0042;
		public static final int btStr_Support_Send = 0x7f0c0043;
		public static final int btStr_Terms_Back = 0x7f0c0044;
		public static final int buy_background_title = 0x7f0c0045;
		public static final int can_not_contact_server = 0x7f0c0046;
		public static final int cancel = 0x7f0c0047;
		public static final int cancel_button_text = 0x7f0c0048;
		public static final int cancel_text = 0x7f0c0049;
		public static final int cannot_find_downloaded_file = 0x7f0c004a;
		public static final int cbStr_sgtk_send_other_application = 0x7f0c004b;
		public static final int checking = 0x7f0c004c;
		public static final int clear_text = 0x7f0c004d;
		public static final int clip_mask_text = 0x7f0c004e;
		public static final int clip_text = 0x7f0c004f;
		public static final int close = 0x7f0c0050;
		public static final int close_button_text = 0x7f0c0051;
		public static final int close_text = 0x7f0c0052;
		public static final int collage = 0x7f0c0053;
		public static final int color = 0x7f0c0054;
		public static final int common_google_play_services_enable_button = 0x7f0c0055;
		public static final int common_google_play_services_enable_text = 0x7f0c0056;
		public static final int common_google_play_services_enable_title = 0x7f0c0057;
		public static final int common_google_play_services_install_button = 0x7f0c0058;
		public static final int common_google_play_services_install_text = 0x7f0c0059;
		public static final int common_google_play_services_install_title = 0x7f0c005a;
		public static final int common_google_play_services_notification_ticker = 0x7f0c005b;
		public static final int common_google_play_services_unknown_issue = 0x7f0c005c;
		public static final int common_google_play_services_unsupported_text = 0x7f0c005d;
		public static final int common_google_play_services_update_button = 0x7f0c005e;
		public static final int common_google_play_services_update_text = 0x7f0c005f;
		public static final int common_google_play_services_update_title = 0x7f0c0060;
		public static final int common_google_play_services_updating_text = 0x7f0c0061;
		public static final int common_google_play_services_wear_update_text = 0x7f0c0062;
		public static final int common_open_on_phone = 0x7f0c0063;
		public static final int common_signin_button_text = 0x7f0c0064;
		public static final int common_signin_button_text_long = 0x7f0c0065;
		public static final int confirm_delete = 0x7f0c0066;
		public static final int contentDescription = 0x7f0c0067;
		public static final int content_description = 0x7f0c0068;
		public static final int copyright = 0x7f0c0069;
		public static final int create_calendar_message = 0x7f0c006a;
		public static final int create_calendar_title = 0x7f0c006b;
		public static final int crop_again_text = 0x7f0c006c;
		public static final int crop_image_message = 0x7f0c006d;
		public static final int data_send_mail = 0x7f0c006e;
		public static final int day = 0x7f0c006f;
		public static final int days = 0x7f0c0070;
		public static final int debug_menu_ad_information = 0x7f0c0071;
		public static final int debug_menu_creative_preview = 0x7f0c0072;
		public static final int debug_menu_title = 0x7f0c0073;
		public static final int debug_menu_troubleshooting = 0x7f0c0074;
		public static final int decline = 0x7f0c0075;
		public static final int default_album_name = 0x7f0c0076;
		public static final int default_text_share_msg = 0x7f0c0077;
		public static final int delete_old_item_default = 0x7f0c0078;
		public static final int delete_text = 0x7f0c0079;
		public static final int deleting = 0x7f0c007a;
		public static final int dialog_confirm_open_web_au = 0x7f0c007b;
		public static final int dialog_confirm_open_web_au_no = 0x7f0c007c;
		public static final int dialog_confirm_open_web_au_yes = 0x7f0c007d;
		public static final int dialog_disk_is_full = 0x7f0c007e;
		public static final int done = 0x7f0c007f;
		public static final int done_text = 0x7f0c0080;
		public static final int download = 0x7f0c0081;
		public static final int download_again = 0x7f0c0082;
		public static final int download_is_progressing = 0x7f0c0083;
		public static final int download_old_item_default = 0x7f0c0084;
		public static final int downloaded_tab = 0x7f0c0085;
		public static final int downloading = 0x7f0c0086;
		public static final int draft_album_name = 0x7f0c0087;
		public static final int edStr_EditAlbum_Name = 0x7f0c0088;
		public static final int edStr_SupportEmail = 0x7f0c0089;
		public static final int edStr_Support_Body = 0x7f0c008a;
		public static final int edStr_Support_Body_AppVersion = 0x7f0c008b;
		public static final int error = 0x7f0c008c;
		public static final int error_purchasing = 0x7f0c008d;
		public static final int expiration_date = 0x7f0c008e;
		public static final int facebook_app_id = 0x7f0c008f;
		public static final int failed_to_download_file = 0x7f0c0090;
		public static final int failed_to_download_file_without_download_again = 0x7f0c0091;
		public static final int failed_to_query_inventory = 0x7f0c0092;
		public static final int featured_tab = 0x7f0c0093;
		public static final int first_use_screen_message_one = 0x7f0c0094;
		public static final int font = 0x7f0c0095;
		public static final int font_plus = 0x7f0c0096;
		public static final int forever = 0x7f0c0097;
		public static final int free = 0x7f0c0098;
		public static final int ga_trackingId = 0x7f0c0099;
		public static final int gallery = 0x7f0c009a;
		public static final int gallery_album = 0x7f0c009b;
		public static final int gallery_btn_select = 0x7f0c009c;
		public static final int gallery_chose_image_msg = 0x7f0c009d;
		public static final int gallery_image = 0x7f0c009e;
		public static final int get_image_error = 0x7f0c009f;
		public static final int get_image_error_message = 0x7f0c00a0;
		public static final int glass_magnifier = 0x7f0c00a1;
		public static final int hello_world = 0x7f0c00a2;
		public static final int hint_comment = 0x7f0c00a3;
		public static final int home_menu_law = 0x7f0c00a4;
		public static final int home_menu_law_data = 0x7f0c00a5;
		public static final int home_menu_privacy_policy = 0x7f0c00a6;
		public static final int home_menu_privacy_policy_url = 0x7f0c00a7;
		public static final int img_desc_none = 0x7f0c00a8;
		public static final int init_scale_item = 0x7f0c00a9;
		public static final int init_scale_photo = 0x7f0c00aa;
		public static final int input_text = 0x7f0c00ab;
		public static final int insert_sdcard = 0x7f0c00ac;
		public static final int internet_error_message = 0x7f0c00ad;
		public static final int item = 0x7f0c00ae;
		public static final int item_has_been_deleted_from_server = 0x7f0c00af;
		public static final int kii_market_360_Id = 0x7f0c00b0;
		public static final int kii_market_Anzhi_Id = 0x7f0c00b1;
		public static final int kii_market_ChinaUnicom_Id = 0x7f0c00b2;
		public static final int kii_market_QQ_Id = 0x7f0c00b3;
		public static final int kii_market_Wandoujia_Id = 0x7f0c00b4;
		public static final int larger_than = 0x7f0c00b5;
		public static final int larger_than_max = 0x7f0c00b6;
		public static final int load_more = 0x7f0c00b7;
		public static final int loading = 0x7f0c00b8;
		public static final int loadingAlbumMessage = 0x7f0c00b9;
		public static final int loadingEmailMessage = 0x7f0c00ba;
		public static final int loadingPhotoMessage = 0x7f0c00bb;
		public static final int loading_font = 0x7f0c00bc;
		public static final int login_tumblr = 0x7f0c00bd;
		public static final int m_360 = 0x7f0c00be;
		public static final int m_anzhi = 0x7f0c00bf;
		public static final int m_china_unicom = 0x7f0c00c0;
		public static final int m_qq = 0x7f0c00c1;
		public static final int m_wandoujia = 0x7f0c00c2;
		public static final int message = 0x7f0c00c3;
		public static final int message_fb_error = 0x7f0c00c4;
		public static final int message_old_item_default = 0x7f0c00c5;
		public static final int message_twitter_connection_error = 0x7f0c00c6;
		public static final int more_tab = 0x7f0c00c7;
		public static final int moving_text = 0x7f0c00c8;
		public static final int msg_crop_image_template = 0x7f0c00c9;
		public static final int msg_download_again = 0x7f0c00ca;
		public static final int msg_download_template = 0x7f0c00cb;
		public static final int msg_error_crop = 0x7f0c00cc;
		public static final int msg_need_download_deleted_item = 0x7f0c00cd;
		public static final int msg_update_database = 0x7f0c00ce;
		public static final int must_select_image = 0x7f0c00cf;
		public static final int must_select_service = 0x7f0c00d0;
		public static final int name_sns_Instagram = 0x7f0c00d1;
		public static final int name_sns_Kakao = 0x7f0c00d2;
		public static final int name_sns_Line = 0x7f0c00d3;
		public static final int name_sns_Mixi = 0x7f0c00d4;
		public static final int name_sns_Path = 0x7f0c00d5;
		public static final int name_sns_Renren = 0x7f0c00d6;
		public static final int name_sns_SinaWeibo = 0x7f0c00d7;
		public static final int name_sns_TencentWb = 0x7f0c00d8;
		public static final int name_sns_Tencentqq = 0x7f0c00d9;
		public static final int name_sns_Tumblr = 0x7f0c00da;
		public static final int name_sns_Wechat = 0x7f0c00db;
		public static final int name_sns_Whatsapp = 0x7f0c00dc;
		public static final int name_sns_Zalo = 0x7f0c00dd;
		public static final int name_sns_facebook = 0x7f0c00de;
		public static final int name_sns_twitter = 0x7f0c00df;
		public static final int new_tab = 0x7f0c00e0;
		public static final int no = 0x7f0c00e1;
		public static final int no_image = 0x7f0c00e2;
		public static final int not_use_temp = 0x7f0c00e3;
		public static final int notifi_sgtk_msg = 0x7f0c00e4;
		public static final int notify_get_data_fail = 0x7f0c00e5;
		public static final int ok = 0x7f0c00e6;
		public static final int other_sns = 0x7f0c00e7;
		public static final int out_heap_size = 0x7f0c00e8;
		public static final int out_heap_size_background = 0x7f0c00e9;
		public static final int out_heap_size_clip = 0x7f0c00ea;
		public static final int paid = 0x7f0c00eb;
		public static final int photo = 0x7f0c00ec;
		public static final int photo_required_size_large = 0x7f0c00ed;
		public static final int photo_required_size_medium = 0x7f0c00ee;
		public static final int photo_required_size_small = 0x7f0c00ef;
		public static final int photo_required_size_very_large = 0x7f0c00f0;
		public static final int photo_text = 0x7f0c00f1;
		public static final int please_wait = 0x7f0c00f2;
		public static final int popular = 0x7f0c00f3;
		public static final int preview_image_message = 0x7f0c00f4;
		public static final int preview_text = 0x7f0c00f5;
		public static final int problem_setting_in_app = 0x7f0c00f6;
		public static final int progressing = 0x7f0c00f7;
		public static final int pull_to_loadmore_pull_label = 0x7f0c00f8;
		public static final int pull_to_loadmore_release_label = 0x7f0c00f9;
		public static final int pull_to_refresh_from_bottom_pull_label = 0x7f0c00fa;
		public static final int pull_to_refresh_from_bottom_refreshing_label = 0x7f0c00fb;
		public static final int pull_to_refresh_from_bottom_release_label = 0x7f0c00fc;
		public static final int pull_to_refresh_pull_label = 0x7f0c00fd;
		public static final int pull_to_refresh_refreshing_label = 0x7f0c00fe;
		public static final int pull_to_refresh_release_label = 0x7f0c00ff;
		public static final int push_notification_dialog = 0x7f0c0100;
		public static final int push_notification_error = 0x7f0c0101;
		public static final int push_notification_no_button = 0x7f0c0102;
		public static final int push_notification_off_button = 0x7f0c0103;
		public static final int push_notification_on_button = 0x7f0c0104;
		public static final int push_notification_setting = 0x7f0c0105;
		public static final int push_notification_yes_button = 0x7f0c0106;
		public static final int ranking_tab = 0x7f0c0107;
		public static final int recommend_text = 0x7f0c0108;
		public static final int redo = 0x7f0c0109;
		public static final int redownload = 0x7f0c010a;
		public static final int redownloading = 0x7f0c010b;
		public static final int rename_album = 0x7f0c010c;
		public static final int restoring = 0x7f0c010d;
		public static final int save = 0x7f0c010e;
		public static final int save_failed = 0x7f0c010f;
		public static final int saved = 0x7f0c0110;
		public static final int saving = 0x7f0c0111;
		public static final int savingPhotoMessage = 0x7f0c0112;
		public static final int sdcard_unmout = 0x7f0c0113;
		public static final int search_google_play = 0x7f0c0114;
		public static final int setting = 0x7f0c0115;
		public static final int setup_data = 0x7f0c0116;
		public static final int setup_ggPlay = 0x7f0c0117;
		public static final int setup_instagram = 0x7f0c0118;
		public static final int setup_kakao = 0x7f0c0119;
		public static final int setup_line = 0x7f0c011a;
		public static final int setup_mixi = 0x7f0c011b;
		public static final int setup_path = 0x7f0c011c;
		public static final int setup_renren = 0x7f0c011d;
		public static final int setup_sina = 0x7f0c011e;
		public static final int setup_sns = 0x7f0c011f;
		public static final int setup_tencent = 0x7f0c0120;
		public static final int setup_tencent_weibo = 0x7f0c0121;
		public static final int setup_tumblr = 0x7f0c0122;
		public static final int setup_wechat = 0x7f0c0123;
		public static final int setup_whatsapp = 0x7f0c0124;
		public static final int setup_zalo = 0x7f0c0125;
		public static final int sns_message_title = 0x7f0c0126;
		public static final int store_picture_message = 0x7f0c0127;
		public static final int store_picture_title = 0x7f0c0128;
		public static final int str_add_new_font = 0x7f0c0129;
		public static final int subject_send_mail = 0x7f0c012a;
		public static final int temp_download_msg = 0x7f0c012b;
		public static final int temp_history = 0x7f0c012c;
		public static final int temp_load_more = 0x7f0c012d;
		public static final int temp_mes_full_memory = 0x7f0c012e;
		public static final int temp_not_downloaded = 0x7f0c012f;
		public static final int template_title = 0x7f0c0130;
		public static final int tencent = 0x7f0c0131;
		public static final int term_text = 0x7f0c0132;
		public static final int term_title = 0x7f0c0133;
		public static final int test_text = 0x7f0c0134;
		public static final int text = 0x7f0c0135;
		public static final int text_copyright_sanrio = 0x7f0c0136;
		public static final int text_coupon = 0x7f0c0137;
		public static final int text_coupon_button = 0x7f0c0138;
		public static final int there_are_deleted_item = 0x7f0c0139;
		public static final int there_are_has_been_expired = 0x7f0c013a;
		public static final int thumbnail0 = 0x7f0c013b;
		public static final int thumbnail1 = 0x7f0c013c;
		public static final int thumbnail10 = 0x7f0c013d;
		public static final int thumbnail11 = 0x7f0c013e;
		public static final int thumbnail12 = 0x7f0c013f;
		public static final int thumbnail13 = 0x7f0c0140;
		public static final int thumbnail2 = 0x7f0c0141;
		public static final int thumbnail3 = 0x7f0c0142;
		public static final int thumbnail4 = 0x7f0c0143;
		public static final int thumbnail5 = 0x7f0c0144;
		public static final int thumbnail6 = 0x7f0c0145;
		public static final int thumbnail7 = 0x7f0c0146;
		public static final int thumbnail8 = 0x7f0c0147;
		public static final int thumbnail9 = 0x7f0c0148;
		public static final int title_activity_adv = 0x7f0c0149;
		public static final int title_activity_push_noti_setting = 0x7f0c014a;
		public static final int title_add_picture = 0x7f0c014b;
		public static final int title_larger_than = 0x7f0c014c;
		public static final int title_login_tumblr = 0x7f0c014d;
		public static final int title_send_mail = 0x7f0c014e;
		public static final int title_setup_instagram = 0x7f0c014f;
		public static final int title_setup_kakao = 0x7f0c0150;
		public static final int title_setup_line = 0x7f0c0151;
		public static final int title_setup_mixi = 0x7f0c0152;
		public static final int title_setup_path = 0x7f0c0153;
		public static final int title_setup_renren = 0x7f0c0154;
		public static final int title_setup_sina = 0x7f0c0155;
		public static final int title_setup_tencent = 0x7f0c0156;
		public static final int title_setup_tencent_weibo = 0x7f0c0157;
		public static final int title_setup_tumblr = 0x7f0c0158;
		public static final int title_setup_wechat = 0x7f0c0159;
		public static final int title_setup_whatsapp = 0x7f0c015a;
		public static final int title_setup_zalo = 0x7f0c015b;
		public static final int title_sns = 0x7f0c015c;
		public static final int top_download = 0x7f0c015d;
		public static final int tvStr_Contact_Comment = 0x7f0c015e;
		public static final int tvStr_Contact_Credits = 0x7f0c015f;
		public static final int tvStr_Contact_Papelook = 0x7f0c0160;
		public static final int tvStr_Contact_Terms = 0x7f0c0161;
		public static final int tvStr_Credit_Content = 0x7f0c0162;
		public static final int tvStr_Credit_Content_Bottom = 0x7f0c0163;
		public static final int tvStr_DeletePhoto = 0x7f0c0164;
		public static final int tvStr_DeletePhotoMessage = 0x7f0c0165;
		public static final int tvStr_Dialog_DeleteAlbum = 0x7f0c0166;
		public static final int tvStr_Dialog_DeleteAlbumMessage = 0x7f0c0167;
		public static final int tvStr_Dialog_DeleteError = 0x7f0c0168;
		public static final int tvStr_Dialog_DeleteErrorMessage = 0x7f0c0169;
		public static final int tvStr_Dialog_Message = 0x7f0c016a;
		public static final int tvStr_Dialog_PostFace = 0x7f0c016b;
		public static final int tvStr_Dialog_PostInstagram = 0x7f0c016c;
		public static final int tvStr_Dialog_PostKakao = 0x7f0c016d;
		public static final int tvStr_Dialog_PostLine = 0x7f0c016e;
		public static final int tvStr_Dialog_PostMixi = 0x7f0c016f;
		public static final int tvStr_Dialog_PostRenren = 0x7f0c0170;
		public static final int tvStr_Dialog_PostSina = 0x7f0c0171;
		public static final int tvStr_Dialog_PostTencent = 0x7f0c0172;
		public static final int tvStr_Dialog_PostTumblr = 0x7f0c0173;
		public static final int tvStr_Dialog_PostWechat = 0x7f0c0174;
		public static final int tvStr_Dialog_PostWhatsapp = 0x7f0c0175;
		public static final int tvStr_Dialog_Rename_Header = 0x7f0c0176;
		public static final int tvStr_Dialog_SaveToRoll = 0x7f0c0177;
		public static final int tvStr_Dialog_SendEmail = 0x7f0c0178;
		public static final int tvStr_Dialog_Tweet = 0x7f0c0179;
		public static final int tvStr_HomeNew_Message = 0x7f0c017a;
		public static final int tvStr_HomeNew_New = 0x7f0c017b;
		public static final int tvStr_HomeNew_Store = 0x7f0c017c;
		public static final int tvStr_HomeNew_Tips = 0x7f0c017d;
		public static final int tvStr_HomeNew_UseDraft = 0x7f0c017e;
		public static final int tvStr_HomeSave_ASPRL = 0x7f0c017f;
		public static final int tvStr_HomeSave_ASTCR = 0x7f0c0180;
		public static final int tvStr_HomeSave_Facebook = 0x7f0c0181;
		public static final int tvStr_HomeSave_Message = 0x7f0c0182;
		public static final int tvStr_HomeSave_NewAlbum = 0x7f0c0183;
		public static final int tvStr_HomeSave_PLAlbum = 0x7f0c0184;
		public static final int tvStr_HomeSave_PTS = 0x7f0c0185;
		public static final int tvStr_HomeSave_Save = 0x7f0c0186;
		public static final int tvStr_HomeSave_Twitter = 0x7f0c0187;
		public static final int tvStr_HomeScreen_Contact = 0x7f0c0188;
		public static final int tvStr_HomeScreen_Papelook = 0x7f0c0189;
		public static final int tvStr_PostFace_Error = 0x7f0c018a;
		public static final int tvStr_PostTwitter_Error = 0x7f0c018b;
		public static final int tvStr_Share = 0x7f0c018c;
		public static final int tvStr_Share_ASTCR = 0x7f0c018d;
		public static final int tvStr_Share_Tolot = 0x7f0c018e;
		public static final int tvStr_Support_papelookSupport = 0x7f0c018f;
		public static final int tvStr_TwitterLogin_Pass = 0x7f0c0190;
		public static final int tvStr_TwitterLogin_UserName = 0x7f0c0191;
		public static final int tvStr_TwitterLogin_header = 0x7f0c0192;
		public static final int tv_Terms_Header = 0x7f0c0193;
		public static final int twitter_consumer_key = 0x7f0c0194;
		public static final int twitter_duplicate_message = 0x7f0c0195;
		public static final int twitter_post_complete = 0x7f0c0196;
		public static final int twitter_post_fail = 0x7f0c0197;
		public static final int twitter_secret_key = 0x7f0c0198;
		public static final int txStr_AlbumPhoto_DeleteMessage = 0x7f0c0199;
		public static final int txStr_AlbumPhoto_DeleteTitle = 0x7f0c019a;
		public static final int txStr_AlbumScreen_AlbumName = 0x7f0c019b;
		public static final int txStr_AlbumScreen_Test = 0x7f0c019c;
		public static final int txStr_EditAlbum_EnterAlbumName = 0x7f0c019d;
		public static final int unzipping = 0x7f0c019e;
		public static final int updateFaceMessage = 0x7f0c019f;
		public static final int updateTweetMessage = 0x7f0c01a0;
		public static final int update_screen_message = 0x7f0c01a1;
		public static final int url_tips = 0x7f0c01a2;
		public static final int use = 0x7f0c01a3;
		public static final int webpage_not_available = 0x7f0c01a4;
		public static final int yes = 0x7f0c01a5;
	}
	public static final class style {
		public static final int AppBaseTheme = 0x7f0d0000;
		public static final int AppTheme = 0x7f0d0001;
		public static final int ColorButton = 0x7f0d0002;
		public static final int Theme_IAPTheme = 0x7f0d0003;
	}
	public static final class styleable {
		/** Attributes that can be used with a AdsAttrs.
		   	<p>Includes the following attributes:</p>
			<table>
			<colgroup align="left" />
			<colgroup align="left" />
			<tr><th>Attribute</th><th>Description</th></tr>
			<tr><td>{@link #AdsAttrs_adSize jp.co.veldavik.android.papelook.hellokittycollage:adSize}</td><td>The {@link com.google.android.gms.ads.AdSize} of the banner.</td></tr>
			<tr><td>{@link #AdsAttrs_adSizes jp.co.veldavik.android.papelook.hellokittycollage:adSizes}</td><td>A comma-separated list of {@link com.google.android.gms.ads.AdSize}s for the dynamic banner.</td></tr>
			<tr><td>{@link #AdsAttrs_adUnitId jp.co.veldavik.android.papelook.hellokittycollage:adUnitId}</td><td>The ad unit ID provided for the banner by the AdMob console.</td></tr>
			</table>
			@see #AdsAttrs_adSize
			@see #AdsAttrs_adSizes
			@see #AdsAttrs_adUnitId
		 */
    	public static final int[] AdsAttrs = {
    		0x7f030000, 0x7f030001, 0x7f030002
    	};
		/** The adSize attribute for the banner.  May be one of the standard AdMob
		        banner sizes.
		  	This attribute is mandatory.
		     <p>This is a private symbol.</p>
		     @attr name jp.co.veldavik.android.papelook.hellokittycollage:adSize

		@attr description
		     The {@link com.google.android.gms.ads.AdSize} of the banner.
		 */
		public static final int AdsAttrs_adSize = 0;
		/** The adSizes attribute for the dynamic banner.  May be a comma separated
		        list of AdMob banner sizes.
		  	This attribute is mandatory.
		     <p>This is a private symbol.</p>
		     @attr name jp.co.veldavik.android.papelook.hellokittycollage:adSizes

		@attr description
		     A comma-separated list of {@link com.google.android.gms.ads.AdSize}s for the dynamic banner.
		 */
		public static final int AdsAttrs_adSizes = 1;
		/** The ad unit ID attribute for the banner.
		  	This attribute is mandatory.
		     <p>This is a private symbol.</p>
		     @attr name jp.co.veldavik.android.papelook.hellokittycollage:adUnitId

		@attr description
		     The ad unit ID provided for the banner by the AdMob console.
		 */
		public static final int AdsAttrs_adUnitId = 2;
		/** Attributes that can be used with a CirclePageIndicator.
             <p>Includes the following attributes:</p>
             <table>
              <colgroup align="left" />
              <colgroup align="left" />
              <tr><th>Attribute</th><th>Description</th></tr>
              <tr><td>{@link #CirclePageIndicator_centered jp.co.veldavik.android.papelook.hellokittycollage:centered}</td><td>Whether or not the indicators should be centered.</td></tr>
              <tr><td><code>{@link #CirclePageIndicator_android_background android:background}</code></td><td></td></tr>
              <tr><td>{@link #CirclePageIndicator_fillColor jp.co.veldavik.android.papelook.hellokittycollage:fillColor}</td><td>Fill color for the present dot in the page indicator.</td></tr>
              <tr><td><code>{@link #CirclePageIndicator_android_orientation android:orientation}</code></td><td></td></tr>
              <tr><td>{@link #CirclePageIndicator_pageColor jp.co.veldavik.android.papelook.hellokittycollage:pageColor}</td><td>Background color for the absent dots in the page indicator.</td></tr>
              <tr><td>{@link #CirclePageIndicator_radiusCir jp.co.veldavik.android.papelook.hellokittycollage:radiusCir}</td><td></td></tr>
              <tr><td>{@link #CirclePageIndicator_snap jp.co.veldavik.android.papelook.hellokittycollage:snap}</td><td>Whether or not the selected indicator snaps to the circles.</td></tr>
              <tr><td>{@link #CirclePageIndicator_strokeColor jp.co.veldavik.android.papelook.hellokittycollage:strokeColor}</td><td>Stroke color for the present dot in the page indicator.</td></tr>
              <tr><td>{@link #CirclePageIndicator_strokeWidth jp.co.veldavik.android.papelook.hellokittycollage:strokeWidth}</td><td>Width of the stroke used to draw the page indicator dots.</td></tr>
             </table>
             @see #CirclePageIndicator_centered
             @see #CirclePageIndicator_android_background
             @see #CirclePageIndicator_fillColor
             @see #CirclePageIndicator_android_orientation
             @see #CirclePageIndicator_pageColor
             @see #CirclePageIndicator_radiusCir
             @see #CirclePageIndicator_snap
             @see #CirclePageIndicator_strokeColor
             @see #CirclePageIndicator_strokeWidth
         */
    	public static final int[] CirclePageIndicator = {
    		0x010100c4, 0x010100d4, 0x7f030006, 0x7f03000a, 0x7f03000f,
    		0x7f030023, 0x7f030026, 0x7f030027, 0x7f030028
    	};
        /**
         <p>This symbol is the offset where the {@link android.R.attr#background}
         attribute's value can be found in the {@link #CirclePageIndicator} array.
         
         @attr name android:background
         */
    	public static final int CirclePageIndicator_android_background = 1;
        /**
         <p>This symbol is the offset where the {@link android.R.attr#orientation}
         attribute's value can be found in the {@link #CirclePageIndicator} array.
         
         @attr name android:orientation
         */
    	public static final int CirclePageIndicator_android_orientation = 0;
        /** Whether or not the indicators should be centered.
		   	<p>May be a boolean value, such as "<code>true</code>" or
	    	"<code>false</code>".</p>
	    	<p>This is a private symbol.</p>
	    	@attr name jp.co.veldavik.android.papelook.hellokittycollage:centered
	    	
	    	@attr description
	     	Whether or not the indicators should be centered.
         */
        public static final int CirclePageIndicator_centered = 2;
        /** Fill color for the present dot in the page indicator.
	     <p>May be a color value, in the form of <code>#<i>rgb</i></code>,
	      * * <code>#<i>argb</i></code>, <code>#<i>rrggbb</i></code>, or
	      * <code>#<i>aarrggbb</i></code>.</p>
	     <p>This is a private symbol.</p>
	     @attr name jp.co.veldavik.android.papelook.hellokittycollage:fillColor
	     
	     @attr description
	     	Fill color for the present dot in the page indicator.
	     */
        public static final int CirclePageIndicator_fillColor = 3;
        /** Background color for the absent dots in the page indicator.
         <p>May be a color value, in the form of <code>#<i>rgb</i></code>,
         <code>#<i>argb</i></code>, <code>#<i>rrggbb</i></code>, or
         <code>#<i>aarrggbb</i></code>.</p>
         <p>This is a private symbol.</p>
         @attr name jp.co.veldavik.android.papelook.hellokittycollage:pageColor
         
         @attr description
	     	Background color for the absent dots in the page indicator.
	     	*/
        public static final int CirclePageIndicator_pageColor = 4;
        public static final int CirclePageIndicator_radiusCir = 5;
        /** Whether or not the selected indicator snaps to the circles.
	   		<p>May be a boolean value, such as "<code>true</code>" or
	    	"<code>false</code>".</p>
	    	<p>This is a private symbol.</p>
	    	@attr name jp.co.veldavik.android.papelook.hellokittycollage:snap
	    	@attr description
	     	Whether or not the selected indicator snaps to the circles.
         */
        public static final int CirclePageIndicator_snap = 6;
        /** Stroke color for the present dot in the page indicator.
         <p>May be a color value, in the form of <code>#<i>rgb</i></code>,
         <code>#<i>argb</i></code>, <code>#<i>rrggbb</i></code>, or
         <code>#<i>aarrggbb</i></code>.</p>
         <p>This is a private symbol.</p>
         @attr name jp.co.veldavik.android.papelook.hellokittycollage:strokeColor
         
         @attr description
	     	Stroke color for the present dot in the page indicator.
	     	*/
        public static final int CirclePageIndicator_strokeColor = 7;
        /** Width of the stroke used to draw the page indicator dots.
            <p>May be a dimension value, which is a floating point number appended with a
            units abbreviation, such as <code>14.5sp</code>.
	      	Available units are: px (pixels), dp (density-independent pixels),
            sp (scaled pixels based on preferred font size),
            in (inches), mm (millimeters).</p>
            <p>This is a private symbol.</p>
            @attr name jp.co.veldavik.android.papelook.hellokittycollage:strokeWidth
            
            @attr description
	     	Width of the stroke used to draw the page indicator dots.
	     	*/
        public static final int CirclePageIndicator_strokeWidth = 8;
		 /** Attributes that can be used with a LoadingImageView.
   			<p>Includes the following attributes:</p>
   			<table>
   			<colgroup align="left" />
   			<colgroup align="left" />
   			<tr><th>Attribute</th><th>Description</th></tr>
   			<tr><td>{@link #LoadingImageView_circleCrop jp.co.veldavik.android.papelook.hellokittycollage:circleCrop}</td><td></td></tr>
   			<tr><td>{@link #LoadingImageView_imageAspectRatio jp.co.veldavik.android.papelook.hellokittycollage:imageAspectRatio}</td><td>The image aspect ratio for the banner.</td></tr>
   			<tr><td>{@link #LoadingImageView_imageAspectRatioAdjust jp.co.veldavik.android.papelook.hellokittycollage:imageAspectRatioAdjust}</td><td>Whether or not the image aspect ratio is adjusted.</td></tr>
   			</table>
   			@see #LoadingImageView_circleCrop
   			@see #LoadingImageView_imageAspectRatio
   			@see #LoadingImageView_imageAspectRatioAdjust
   		 */
    	public static final int[] LoadingImageView = {
    		0x7f030007, 0x7f03000b, 0x7f03000c
    	};
    	public static final int LoadingImageView_circleCrop = 0;
    	 /** The image aspect ratio attribute for the banner.
		     <p>This is a private symbol.</p>
		     @attr name jp.co.veldavik.android.papelook.hellokittycollage:imageAspectRatio
			
			@attr description
		     The image aspect ratio for the banner.
		 */
    	public static final int LoadingImageView_imageAspectRatio = 1;
    	 /** Whether to adjust the banner height to make the full iamge show
		  	<p>This is a private symbol.</p>
		  	@attr name jp.co.veldavik.android.papelook.hellokittycollage:imageAspectRatioAdjust
		     
		     @attr description
		     Whether or not the image aspect ratio is adjusted.
		 */
    	public static final int LoadingImageView_imageAspectRatioAdjust = 2;
    	/** Attributes that can be used with a PullToRefresh.
   		   	<p>Includes the following attributes:</p>
   			<table>
   			<colgroup align="left" />
   			<colgroup align="left" />
   			<tr><th>Attribute</th><th>Description</th></tr>
   			<tr><td>{@link #PullToRefresh_ptrAdapterViewBackground jp.co.veldavik.android.papelook.hellokittycollage:ptrAdapterViewBackground}</td><td></td></tr>
   			<tr><td>{@link #PullToRefresh_ptrAnimationStyle jp.co.veldavik.android.papelook.hellokittycollage:ptrAnimationStyle}</td><td></td></tr>
   			<tr><td>{@link #PullToRefresh_ptrDrawable jp.co.veldavik.android.papelook.hellokittycollage:ptrDrawable}</td><td></td></tr>
   			<tr><td>{@link #PullToRefresh_ptrDrawableBottom jp.co.veldavik.android.papelook.hellokittycollage:ptrDrawableBottom}</td><td></td></tr>
   			<tr><td>{@link #PullToRefresh_ptrDrawableEnd jp.co.veldavik.android.papelook.hellokittycollage:ptrDrawableEnd}</td><td></td></tr>
   			<tr><td>{@link #PullToRefresh_ptrDrawableStart jp.co.veldavik.android.papelook.hellokittycollage:ptrDrawableStart}</td><td></td></tr>
   			<tr><td>{@link #PullToRefresh_ptrDrawableTop jp.co.veldavik.android.papelook.hellokittycollage:ptrDrawableTop}</td><td></td></tr>
   			<tr><td>{@link #PullToRefresh_ptrHeaderBackground jp.co.veldavik.android.papelook.hellokittycollage:ptrHeaderBackground}</td><td>The background drawable for the heard and footer</td></tr>
   			<tr><td>{@link #PullToRefresh_ptrHeaderSubTextColor jp.co.veldavik.android.papelook.hellokittycollage:ptrHeaderSubTextColor}</td><td></td></tr>
   			<tr><td>{@link #PullToRefresh_ptrHeaderTextAppearance jp.co.veldavik.android.papelook.hellokittycollage:ptrHeaderTextAppearance}</td><td></td></tr>
   			<tr><td>{@link #PullToRefresh_ptrHeaderTextColor jp.co.veldavik.android.papelook.hellokittycollage:ptrHeaderTextColor}</td><td></td></tr>
   			<tr><td>{@link #PullToRefresh_ptrListViewExtrasEnabled jp.co.veldavik.android.papelook.hellokittycollage:ptrListViewExtrasEnabled}</td><td></td></tr>
   			<tr><td>{@link #PullToRefresh_ptrMode jp.co.veldavik.android.papelook.hellokittycollage:ptrMode}</td><td></td></tr>
   			<tr><td>{@link #PullToRefresh_ptrOverScroll jp.co.veldavik.android.papelook.hellokittycollage:ptrOverScroll}</td><td></td></tr>
   			<tr><td>{@link #PullToRefresh_ptrRefreshableViewBackground jp.co.veldavik.android.papelook.hellokittycollage:ptrRefreshableViewBackground}</td><td></td></tr>
   			<tr><td>{@link #PullToRefresh_ptrRotateDrawableWhilePulling jp.co.veldavik.android.papelook.hellokittycollage:ptrRotateDrawableWhilePulling}</td><td>Whether the Drawable should be continually rotated as you pull.</td></tr>
   			<tr><td>{@link #PullToRefresh_ptrScrollingWhileRefreshingEnabled jp.co.veldavik.android.papelook.hellokittycollage:ptrScrollingWhileRefreshingEnabled}</td><td></td></tr>
   			<tr><td>{@link #PullToRefresh_ptrShowIndicator jp.co.veldavik.android.papelook.hellokittycollage:ptrShowIndicator}</td><td></td></tr>
   			<tr><td>{@link #PullToRefresh_ptrSubHeaderTextAppearance jp.co.veldavik.android.papelook.hellokittycollage:ptrSubHeaderTextAppearance}</td><td></td></tr>
   			</table>
   			@see #PullToRefresh_ptrAdapterViewBackground
   			@see #PullToRefresh_ptrAnimationStyle
   			@see #PullToRefresh_ptrDrawable
   			@see #PullToRefresh_ptrDrawableBottom
   			@see #PullToRefresh_ptrDrawableEnd
   			@see #PullToRefresh_ptrDrawableStart
   			@see #PullToRefresh_ptrDrawableTop
   			@see #PullToRefresh_ptrHeaderBackground
   			@see #PullToRefresh_ptrHeaderSubTextColor
   			@see #PullToRefresh_ptrHeaderTextAppearance
   			@see #PullToRefresh_ptrHeaderTextColor
   			@see #PullToRefresh_ptrListViewExtrasEnabled
   			@see #PullToRefresh_ptrMode
   			@see #PullToRefresh_ptrOverScroll
   			@see #PullToRefresh_ptrRefreshableViewBackground
   			@see #PullToRefresh_ptrRotateDrawableWhilePulling
   			@see #PullToRefresh_ptrScrollingWhileRefreshingEnabled
   			@see #PullToRefresh_ptrShowIndicator
   			@see #PullToRefresh_ptrSubHeaderTextAppearance
   		 */
    	public static final int[] PullToRefresh = {
    		0x7f030010, 0x7f030011, 0x7f030012, 0x7f030013, 0x7f030014,
    		0x7f030015, 0x7f030016, 0x7f030017, 0x7f030018, 0x7f030019,
    		0x7f03001a, 0x7f03001b, 0x7f03001c, 0x7f03001d, 0x7f03001e,
    		0x7f03001f, 0x7f030020, 0x7f030021, 0x7f030022
    	};
    	public static final int PullToRefresh_ptrAdapterViewBackground = 0;
    	public static final int PullToRefresh_ptrAnimationStyle = 1;
    	public static final int PullToRefresh_ptrDrawable = 2;
    	public static final int PullToRefresh_ptrDrawableBottom = 3;
    	public static final int PullToRefresh_ptrDrawableEnd = 4;
    	public static final int PullToRefresh_ptrDrawableStart =5;
    	public static final int PullToRefresh_ptrDrawableTop = 6;
    	 /** The background drawable for the heard and footer
		  	<p>This is a private symbol.</p>
		  	@attr name jp.co.veldavik.android.papelook.hellokittycollage:ptrHeaderBackground
		     
		     @attr description
		     The background drawable for the heard and footer
		 */
    	public static final int PullToRefresh_ptrHeaderBackground = 7;
    	public static final int PullToRefresh_ptrHeaderSubTextColor = 8;
    	public static final int PullToRefresh_ptrHeaderTextAppearance = 9;
    	public static final int PullToRefresh_ptrHeaderTextColor = 10;
    	public static final int PullToRefresh_ptrListViewExtrasEnabled = 11;
    	public static final int PullToRefresh_ptrMode = 12;
    	public static final int PullToRefresh_ptrOverScroll = 13;
    	public static final int PullToRefresh_ptrRefreshableViewBackground = 14;
    	 /** Whether the Drawable should be continually rotated as you pull.
		  	<p>This is a private symbol.</p>
		  	@attr name jp.co.veldavik.android.papelook.hellokittycollage:ptrRotateDrawableWhilePulling
		     
		     @attr description
		     Whether the Drawable should be continually rotated as you pull.
		 */
    	public static final int PullToRefresh_ptrRotateDrawableWhilePulling = 15;
    	public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 16;
    	public static final int PullToRefresh_ptrShowIndicator = 17;
    	public static final int PullToRefresh_ptrSubHeaderTextAppearance = 18;
    	/** Attributes that can be used with a RoundedImageView.
   		   	<p>Includes the following attributes:</p>
   			<table>
   			<colgroup align="left" />
   			<colgroup align="left" />
   			<tr><th>Attribute</th><th>Description</th></tr>
   			<tr><td><code>{@link #RoundedImageView_android_scaleType android:scaleType}</code></td><td></td></tr>
   			<tr><td>{@link #RoundedImageView_border_color jp.co.veldavik.android.papelook.hellokittycollage:border_color}</td><td>Color of the border for Rounded {@link ImageView}.</td></tr>
   			<tr><td>{@link #RoundedImageView_border_width jp.co.veldavik.android.papelook.hellokittycollage:border_width}</td><td>Width of the border around the Rounded {@link ImageView}, in pixels.</td></tr>
   			<tr><td>{@link #RoundedImageView_corner_radius jp.co.veldavik.android.papelook.hellokittycollage:corner_radius}</td><td>Corner radius of the Rounded {@link ImageView}, in pixels.</td></tr>
   			<tr><td>{@link #RoundedImageView_mutate_background jp.co.veldavik.android.papelook.hellokittycollage:mutate_background}</td><td>Alters the background to same image in its rounded form.</td></tr>
   			<tr><td>{@link #RoundedImageView_oval jp.co.veldavik.android.papelook.hellokittycollage:oval}</td><td>Flag indicating whether this {@link ImageView} should display as an oval.</td></tr>
   			</table>
   			@see #RoundedImageView_android_scaleType
   			@see #RoundedImageView_border_color
   			@see #RoundedImageView_border_width
   			@see #RoundedImageView_corner_radius
   			@see #RoundedImageView_mutate_background
   			@see #RoundedImageView_oval
   		 */
    	public static final int[] RoundedImageView = {
    		0x0101011d, 0x7f030003, 0x7f030004, 0x7f030009, 0x7f03000d,
    		0x7f03000e
    	};
        /**
         <p>This symbol is the offset where the {@link android.R.attr#scaleType}
         attribute's value can be found in the {@link #RoundedImageView} array.
         
         @attr name android:scaleType
         */
    	public static final int RoundedImageView_android_scaleType = 0;
    	/** Color of the border for Rounded {@link ImageView}.
		  	<p>This is a private symbol.</p>
		  	@attr name jp.co.veldavik.android.papelook.hellokittycollage:border_color
		     
		     @attr description
		     Color of the border for Rounded {@link ImageView}.
		 */
    	public static final int RoundedImageView_border_color = 1;
    	/** Width of the border around the Rounded {@link ImageView}, in pixels.
		  	<p>This is a private symbol.</p>
		  	@attr name jp.co.veldavik.android.papelook.hellokittycollage:border_width
		     
		     @attr description
		     Width of the border around the Rounded {@link ImageView}, in pixels.
		 */
    	public static final int RoundedImageView_border_width = 2;
    	 /** Corner radius of the Rounded {@link ImageView}, in pixels.
		  	<p>This is a private symbol.</p>
		  	@attr name jp.co.veldavik.android.papelook.hellokittycollage:corner_radius
		     
		     @attr description
		     Corner radius of the Rounded {@link ImageView}, in pixels.
		 */
    	public static final int RoundedImageView_corner_radius = 3;
    	 /** Alters the background to same image in its rounded form.
		  	<p>This is a private symbol.</p>
		  	@attr name jp.co.veldavik.android.papelook.hellokittycollage:mutate_background
		     
		     @attr description
		     Alters the background to same image in its rounded form.
		 */
    	public static final int RoundedImageView_mutate_background = 4;
    	 /** Flag indicating whether this {@link ImageView} should display as an oval.
		  	<p>This is a private symbol.</p>
		  	@attr name jp.co.veldavik.android.papelook.hellokittycollage:oval
		     
		     @attr description
		     Flag indicating whether this {@link ImageView} should display as an oval.
		 */
    	public static final int RoundedImageView_oval = 5;
    	/** Attributes that can be used with a SignInButton.
   		   	<p>Includes the following attributes:</p>
   			<table>
   			<colgroup align="left" />
   			<colgroup align="left" />
   			<tr><th>Attribute</th><th>Description</th></tr>
   			<tr><td>{@link #SignInButton_buttonSize jp.co.veldavik.android.papelook.hellokittycollage:buttonSize}</td><td>Size of the SignInButton.</td></tr>
   			<tr><td>{@link #SignInButton_colorScheme jp.co.veldavik.android.papelook.hellokittycollage:colorScheme}</td><td>Light or dark color scheme for the SignInButton.</td></tr>
   			<tr><td>{@link #SignInButton_scopeUris jp.co.veldavik.android.papelook.hellokittycollage:scopeUris}</td><td>Scopes to request when signing in.</td></tr>
   			</table>
   			@see #SignInButton_buttonSize
   			@see #SignInButton_colorScheme
   			@see #SignInButton_scopeUris
   		 */
    	public static final int[] SignInButton = {
    		0x7f030005, 0x7f030008, 0x7f030024
    	};
    	/** Size of the SignInButton.
		  	<p>This is a private symbol.</p>
		  	@attr name jp.co.veldavik.android.papelook.hellokittycollage:buttonSize
		     
		     @attr description
		     Size of the SignInButton.
		 */
    	public static final int SignInButton_buttonSize = 0;
    	/** Light or dark color scheme for the SignInButton.
		  	<p>This is a private symbol.</p>
		  	@attr name jp.co.veldavik.android.papelook.hellokittycollage:colorScheme
		     
		     @attr description
		     Light or dark color scheme for the SignInButton.
		 */
    	public static final int SignInButton_colorScheme = 1;
    	/** Scopes to request when signing in.
		  	<p>This is a private symbol.</p>
		  	@attr name jp.co.veldavik.android.papelook.hellokittycollage:scopeUris
		     
		     @attr description
		     Scopes to request when signing in.
		 */
    	public static final int SignInButton_scopeUris = 2;
    	/** Attributes that can be used with a ViewPagerIndicator.
   		   	<p>Includes the following attributes:</p>
   			<table>
   			<colgroup align="left" />
   			<colgroup align="left" />
   			<tr><th>Attribute</th><th>Description</th></tr>
   			<tr><td>{@link #ViewPagerIndicator_vpiCirclePageIndicatorStyle jp.co.veldavik.android.papelook.hellokittycollage:vpiCirclePageIndicatorStyle}</td><td>Style for the CirclePageIndicator.</td></tr>
   			</table>
   			@see #ViewPagerIndicator_vpiCirclePageIndicatorStyle
   		 */
    	public static final int[] ViewPagerIndicator = {
    		0x7f03002a
    	};
    	/** Style for the CirclePageIndicator.
   		     <p>This is a private symbol.</p>
   		     @attr name jp.co.veldavik.android.papelook.hellokittycollage:vpiCirclePageIndicatorStyle
   		     
   		     @attr description
   		     Style for the CirclePageIndicator.
   		 */
    	public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0;
	}

	public static final class array {
		public static final int arrDraftDialog = 0x7f020000;
		public static final int arrEditPhotoDialog = 0x7f020001;
		public static final int arrPhotoDialog = 0x7f020002;
		public static final int arrPhotoDialogForSgtk = 0x7f020003;
		public static final int arrPhotoDialogTemplate = 0x7f020004;
		public static final int arrPhotoDialogTemplateForSgtk = 0x7f020005;
		public static final int color_list = 0x7f020006;
	}
	public static final class anim {
		public static final int hold = 0x7f010000;
		public static final int move = 0x7f010001;
		public static final int slice_in_left = 0x7f010002;
		public static final int slice_in_right = 0x7f010003;
		public static final int slice_out_left = 0x7f010004;
		public static final int slice_out_right = 0x7f010005;
		public static final int slide_in_bottom = 0x7f010006;
		public static final int slide_in_from_bottom = 0x7f010007;
		public static final int slide_in_from_top = 0x7f010008;
		public static final int slide_out_bottom = 0x7f010009;
		public static final int slide_out_to_bottom = 0x7f01000a;
		public static final int slide_out_to_top = 0x7f01000b;
	}

	public static final class drawable {
		public static final int add = 0x7f070000;
		public static final int bar_ok = 0x7f070001;
		public static final int bg_btn_addtext = 0x7f070002;
		public static final int bg_btn_bar = 0x7f070003;
		public static final int bg_btn_done_addtext = 0x7f070004;
		public static final int bg_button_color = 0x7f070005;
		public static final int bg_gray = 0x7f070006;
		public static final int bg_image_border = 0x7f070007;
		public static final int bg_store_detail_2x = 0x7f070008;
		public static final int bg_title = 0x7f070009;
		public static final int bg_top_screen = 0x7f07000a;
		public static final int black_line = 0x7f07000b;
		public static final int btn_action = 0x7f07000c;
		public static final int btn_black = 0x7f07000d;
		public static final int btn_button_color_pos_15 = 0x7f07000e;
		public static final int btn_delete = 0x7f07000f;
		public static final int btn_done_addtext = 0x7f070010;
		public static final int btn_download = 0x7f070011;
		public static final int btn_download_bottom = 0x7f070012;
		public static final int btn_edit = 0x7f070013;
		public static final int btn_go_back = 0x7f070014;
		public static final int btn_go_back_off = 0x7f070015;
		public static final int btn_go_back_on = 0x7f070016;
		public static final int btn_go_foward = 0x7f070017;
		public static final int btn_go_foward_off = 0x7f070018;
		public static final int btn_go_foward_on = 0x7f070019;
		public static final int btn_reload = 0x7f07001a;
		public static final int btn_temp_dai = 0x7f07001b;
		public static final int btn_temp_history = 0x7f07001c;
		public static final int btn_temp_vuong = 0x7f07001d;
		public static final int btn_template_plus = 0x7f07001e;
		public static final int btn_top_album = 0x7f07001f;
		public static final int btn_top_store = 0x7f070020;
		public static final int btn_top_trimming = 0x7f070021;
		public static final int close = 0x7f070022;
		public static final int common_full_open_on_phone = 0x7f070023;
		public static final int common_google_signin_btn_icon_dark = 0x7f070024;
		public static final int common_google_signin_btn_icon_dark_focused = 0x7f070025;
		public static final int common_google_signin_btn_icon_dark_normal = 0x7f070026;
		public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f070027;
		public static final int common_google_signin_btn_icon_disabled = 0x7f070028;
		public static final int common_google_signin_btn_icon_light = 0x7f070029;
		public static final int common_google_signin_btn_icon_light_focused = 0x7f07002a;
		public static final int common_google_signin_btn_icon_light_normal = 0x7f07002b;
		public static final int common_google_signin_btn_icon_light_normal_background = 0x7f07002c;
		public static final int common_google_signin_btn_text_dark = 0x7f07002d;
		public static final int common_google_signin_btn_text_dark_focused = 0x7f07002e;
		public static final int common_google_signin_btn_text_dark_normal = 0x7f07002f;
		public static final int common_google_signin_btn_text_dark_normal_background = 0x7f070030;
		public static final int common_google_signin_btn_text_disabled = 0x7f070031;
		public static final int common_google_signin_btn_text_light = 0x7f070032;
		public static final int common_google_signin_btn_text_light_focused = 0x7f070033;
		public static final int common_google_signin_btn_text_light_normal = 0x7f070034;
		public static final int common_google_signin_btn_text_light_normal_background = 0x7f070035;
		public static final int default_ptr_flip = 0x7f070036;
		public static final int default_ptr_rotate = 0x7f070037;
		public static final int divider = 0x7f070038;
		public static final int edit_background_view_bg = 0x7f070039;
		public static final int edit_background_viewpager_bg = 0x7f07003a;
		public static final int edit_bg_bottom_tool = 0x7f07003b;
		public static final int edit_bg_none_2x = 0x7f07003c;
		public static final int edit_btn_cancel_ios4_trans = 0x7f07003d;
		public static final int edit_btn_cancel_ios4_trans60 = 0x7f07003e;
		public static final int edit_btn_close_in_bottom = 0x7f07003f;
		public static final int edit_btn_save_ios4_trans = 0x7f070040;
		public static final int edit_btn_save_ios4_trans_60 = 0x7f070041;
		public static final int edit_font_add_new = 0x7f070042;
		public static final int edit_font_add_new_lable = 0x7f070043;
		public static final int edit_font_bg_item = 0x7f070044;
		public static final int edit_font_bg_item_add_new = 0x7f070045;
		public static final int edit_font_bg_item_add_new_on_touch = 0x7f070046;
		public static final int edit_font_bg_item_selected = 0x7f070047;
		public static final int edit_font_checked = 0x7f070048;
		public static final int edit_font_color_bg = 0x7f070049;
		public static final int edit_font_divider = 0x7f07004a;
		public static final int edit_font_tab_bar = 0x7f07004b;
		public static final int edit_font_tab_select = 0x7f07004c;
		public static final int edit_icon_background_device = 0x7f07004d;
		public static final int edit_icon_help = 0x7f07004e;
		public static final int edit_icon_help_trans60 = 0x7f07004f;
		public static final int edit_icon_help_trans80 = 0x7f070050;
		public static final int edit_icon_temp = 0x7f070051;
		public static final int edit_icon_undo_off = 0x7f070052;
		public static final int edit_icon_undo_on = 0x7f070053;
		public static final int edit_item_bar_bg = 0x7f070054;
		public static final int edit_item_new = 0x7f070055;
		public static final int edit_item_plus = 0x7f070056;
		public static final int edit_item_title_bg = 0x7f070057;
		public static final int edit_item_title_shadow = 0x7f070058;
		public static final int edit_item_view_bg = 0x7f070059;
		public static final int edit_stamp_bg_2x = 0x7f07005a;
		public static final int edit_stamp_viewpager_bg = 0x7f07005b;
		public static final int font_add_new_selector = 0x7f07005c;
		public static final int font_style_row_selector = 0x7f07005d;
		public static final int googleg_disabled_color_18 = 0x7f07005e;
		public static final int googleg_standard_color_18 = 0x7f07005f;
		public static final int hk_app_bg_2x = 0x7f070060;
		public static final int hk_app_bg_basic_2x = 0x7f070061;
		public static final int hk_btn_purchase_2x = 0x7f070062;
		public static final int hk_btn_purchase_2x_bottom = 0x7f070063;
		public static final int hk_btn_save = 0x7f070064;
		public static final int hk_copyright = 0x7f070065;
		public static final int hk_createnew_btn_2x = 0x7f070066;
		public static final int hk_edit_background_btn_2x = 0x7f070067;
		public static final int hk_edit_camera_btn = 0x7f070068;
		public static final int hk_edit_crop_btn_2x = 0x7f070069;
		public static final int hk_edit_delete_btn_2x = 0x7f07006a;
		public static final int hk_edit_down_btn_2x = 0x7f07006b;
		public static final int hk_edit_stamp_btn_2x = 0x7f07006c;
		public static final int hk_edit_text_btn_2x = 0x7f07006d;
		public static final int hk_edit_tutorial2_2x = 0x7f07006e;
		public static final int hk_edit_undo_btn_2x = 0x7f07006f;
		public static final int hk_edit_up_btn_2x = 0x7f070070;
		public static final int hk_first_tutorial_2x = 0x7f070071;
		public static final int hk_icon = 0x7f070072;
		public static final int hk_navigationbar_2x = 0x7f070073;
		public static final int hk_splash_bg_2x = 0x7f070074;
		public static final int hk_template_tab_bg_2x = 0x7f070075;
		public static final int hk_template_tab_bg_active_2x = 0x7f070076;
		public static final int hk_template_tab_icon_clock_2x = 0x7f070077;
		public static final int hk_template_tab_icon_clock_active_2x = 0x7f070078;
		public static final int hk_template_tab_icon_list_2x = 0x7f070079;
		public static final int hk_template_tab_icon_list_active_2x = 0x7f07007a;
		public static final int hk_top_album_btn_2x = 0x7f07007b;
		public static final int hk_top_info = 0x7f07007c;
		public static final int home_bg_store = 0x7f07007d;
		public static final int home_btn_bottom = 0x7f07007e;
		public static final int home_icon_store = 0x7f07007f;
		public static final int home_menu_back_bg = 0x7f070080;
		public static final int home_menu_icon_item = 0x7f070081;
		public static final int home_menu_line = 0x7f070082;
		public static final int ic_close_temp_tutorial = 0x7f070083;
		public static final int ic_info = 0x7f070084;
		public static final int ic_launcher = 0x7f070085;
		public static final int ic_picture = 0x7f070086;
		public static final int ic_push_notification = 0x7f070087;
		public static final int icon_bg_70_s = 0x7f070088;
		public static final int icon_bg_lunch = 0x7f070089;
		public static final int icon_setting_right_arrow = 0x7f07008a;
		public static final int icon_setting_right_arrow_light = 0x7f07008b;
		public static final int icon_spin = 0x7f07008c;
		public static final int icon_stamp_70_s = 0x7f07008d;
		public static final int icon_stamp_lunch = 0x7f07008e;
		public static final int img_fb_load_thumb = 0x7f07008f;
		public static final int indicator_arrow = 0x7f070090;
		public static final int indicator_bg_bottom = 0x7f070091;
		public static final int indicator_bg_top = 0x7f070092;
		public static final int ios_bg_all_corners = 0x7f070093;
		public static final int ios_bg_item_all_corners = 0x7f070094;
		public static final int ios_bg_item_bottom = 0x7f070095;
		public static final int ios_bg_item_center = 0x7f070096;
		public static final int ios_bg_item_top = 0x7f070097;
		public static final int ios_bg_list_area = 0x7f070098;
		public static final int ios_item_list_background = 0x7f070099;
		public static final int ios_ovan_back = 0x7f07009a;
		public static final int kp_activity_indicator = 0x7f07009b;
		public static final int kp_notification_bg = 0x7f07009c;
		public static final int lightblack_rounded_button = 0x7f07009d;
		public static final int logo_top_screen = 0x7f07009e;
		public static final int mask1 = 0x7f07009f;
		public static final int mask10 = 0x7f0700a0;
		public static final int mask10_background = 0x7f0700a1;
		public static final int mask11 = 0x7f0700a2;
		public static final int mask11_background = 0x7f0700a3;
		public static final int mask12 = 0x7f0700a4;
		public static final int mask12_background = 0x7f0700a5;
		public static final int mask13 = 0x7f0700a6;
		public static final int mask13_background = 0x7f0700a7;
		public static final int mask14 = 0x7f0700a8;
		public static final int mask14_background = 0x7f0700a9;
		public static final int mask15 = 0x7f0700aa;
		public static final int mask15_background = 0x7f0700ab;
		public static final int mask1_background = 0x7f0700ac;
		public static final int mask2 = 0x7f0700ad;
		public static final int mask2_background = 0x7f0700ae;
		public static final int mask3 = 0x7f0700af;
		public static final int mask3_background = 0x7f0700b0;
		public static final int mask4 = 0x7f0700b1;
		public static final int mask4_background = 0x7f0700b2;
		public static final int mask5 = 0x7f0700b3;
		public static final int mask5_background = 0x7f0700b4;
		public static final int mask6 = 0x7f0700b5;
		public static final int mask6_background = 0x7f0700b6;
		public static final int mask7 = 0x7f0700b7;
		public static final int mask7_background = 0x7f0700b8;
		public static final int mask8 = 0x7f0700b9;
		public static final int mask8_background = 0x7f0700ba;
		public static final int mask9 = 0x7f0700bb;
		public static final int mask9_background = 0x7f0700bc;
		public static final int popular_bar = 0x7f0700bd;
		public static final int radio = 0x7f0700be;
		public static final int ranking_blue_button = 0x7f0700bf;
		public static final int ranking_grey_button = 0x7f0700c0;
		public static final int recommend_blue_button = 0x7f0700c1;
		public static final int recommend_gray_button = 0x7f0700c2;
		public static final int rectange_photo = 0x7f0700c3;
		public static final int rectangle = 0x7f0700c4;
		public static final int red_rounded_button = 0x7f0700c5;
		public static final int rounded_corner = 0x7f0700c6;
		public static final int rounded_edges = 0x7f0700c7;
		public static final int rounded_edges_bottom = 0x7f0700c8;
		public static final int rounded_edges_top = 0x7f0700c9;
		public static final int shape_border = 0x7f0700ca;
		public static final int sharp_corner = 0x7f0700cb;
		public static final int sns_arrow_down = 0x7f0700cc;
		public static final int sns_arrow_up = 0x7f0700cd;
		public static final int sns_facebook = 0x7f0700ce;
		public static final int sns_facebook_disable = 0x7f0700cf;
		public static final int sns_instagram = 0x7f0700d0;
		public static final int sns_instagram_disable = 0x7f0700d1;
		public static final int sns_kakao = 0x7f0700d2;
		public static final int sns_kakao_disable = 0x7f0700d3;
		public static final int sns_line = 0x7f0700d4;
		public static final int sns_line_disable = 0x7f0700d5;
		public static final int sns_mixi = 0x7f0700d6;
		public static final int sns_mixi_disable = 0x7f0700d7;
		public static final int sns_null = 0x7f0700d8;
		public static final int sns_path = 0x7f0700d9;
		public static final int sns_path_disable = 0x7f0700da;
		public static final int sns_renren = 0x7f0700db;
		public static final int sns_renren_disable = 0x7f0700dc;
		public static final int sns_sina_weibo = 0x7f0700dd;
		public static final int sns_sina_weibo_disable = 0x7f0700de;
		public static final int sns_tencent_qq = 0x7f0700df;
		public static final int sns_tencent_qq_disable = 0x7f0700e0;
		public static final int sns_tencent_weibo = 0x7f0700e1;
		public static final int sns_tencent_weibo_disable = 0x7f0700e2;
		public static final int sns_tumblr = 0x7f0700e3;
		public static final int sns_tumblr_disable = 0x7f0700e4;
		public static final int sns_twitter = 0x7f0700e5;
		public static final int sns_twitter_disable = 0x7f0700e6;
		public static final int sns_wechat = 0x7f0700e7;
		public static final int sns_wechat_disable = 0x7f0700e8;
		public static final int sns_whatsapp = 0x7f0700e9;
		public static final int sns_whatsapp_disable = 0x7f0700ea;
		public static final int sns_zalo = 0x7f0700eb;
		public static final int sns_zalo_disable = 0x7f0700ec;
		public static final int sprite_sheet = 0x7f0700ed;
		public static final int stamp_imageview_bg = 0x7f0700ee;
		public static final int temp_btn_loadmore = 0x7f0700ef;
		public static final int temp_draft_bar = 0x7f0700f0;
		public static final int temp_draft_bar_trans = 0x7f0700f1;
		public static final int temp_middle_line = 0x7f0700f2;
		public static final int temp_none = 0x7f0700f3;
		public static final int temp_tutorial2 = 0x7f0700f4;
		public static final int template_bg_gray_corner = 0x7f0700f5;
		public static final int thumbnail0 = 0x7f0700f6;
		public static final int thumbnail0_gray = 0x7f0700f7;
		public static final int thumbnail1 = 0x7f0700f8;
		public static final int thumbnail10 = 0x7f0700f9;
		public static final int thumbnail10_gray = 0x7f0700fa;
		public static final int thumbnail11 = 0x7f0700fb;
		public static final int thumbnail11_gray = 0x7f0700fc;
		public static final int thumbnail12 = 0x7f0700fd;
		public static final int thumbnail12_gray = 0x7f0700fe;
		public static final int thumbnail13 = 0x7f0700ff;
		public static final int thumbnail13_gray = 0x7f070100;
		public static final int thumbnail14 = 0x7f070101;
		public static final int thumbnail14_gray = 0x7f070102;
		public static final int thumbnail15 = 0x7f070103;
		public static final int thumbnail15_gray = 0x7f070104;
		public static final int thumbnail1_gray = 0x7f070105;
		public static final int thumbnail2 = 0x7f070106;
		public static final int thumbnail2_gray = 0x7f070107;
		public static final int thumbnail3 = 0x7f070108;
		public static final int thumbnail3_gray = 0x7f070109;
		public static final int thumbnail4 = 0x7f07010a;
		public static final int thumbnail4_gray = 0x7f07010b;
		public static final int thumbnail5 = 0x7f07010c;
		public static final int thumbnail5_gray = 0x7f07010d;
		public static final int thumbnail6 = 0x7f07010e;
		public static final int thumbnail6_gray = 0x7f07010f;
		public static final int thumbnail7 = 0x7f070110;
		public static final int thumbnail7_gray = 0x7f070111;
		public static final int thumbnail8 = 0x7f070112;
		public static final int thumbnail8_gray = 0x7f070113;
		public static final int thumbnail9 = 0x7f070114;
		public static final int thumbnail9_gray = 0x7f070115;
		public static final int top_album = 0x7f070116;
		public static final int top_album_on = 0x7f070117;
		public static final int top_banner = 0x7f070118;
		public static final int top_store = 0x7f070119;
		public static final int top_store_on = 0x7f07011a;
		public static final int top_trimming = 0x7f07011b;
		public static final int top_trimming_on = 0x7f07011c;
		public static final int tutorial_delete_button = 0x7f07011d;
		public static final int twitter_icon = 0x7f07011e;
		public static final int web_back = 0x7f07011f;
		public static final int web_forward = 0x7f070120;
		public static final int wheel_bg = 0x7f070121;
		public static final int wheel_val = 0x7f070122;
		public static final int white_rounded_button = 0x7f070123;
	}
	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f060000;
		public static final int activity_vertical_margin = 0x7f060001;
		public static final int background_preview_height = 0x7f060002;
		public static final int btn_color_border_width = 0x7f060003;
		public static final int btn_color_height = 0x7f060004;
		public static final int btn_color_radius = 0x7f060005;
		public static final int btn_color_width = 0x7f060006;
		public static final int btn_margin_top = 0x7f060007;
		public static final int btn_width = 0x7f060008;
		public static final int default_circle_indicator_radius = 0x7f060009;
		public static final int default_circle_indicator_stroke_width = 0x7f06000a;
		public static final int font_preview_height = 0x7f06000b;
		public static final int header_footer_left_right_padding = 0x7f06000c;
		public static final int header_footer_top_bottom_padding = 0x7f06000d;
		public static final int indicator_corner_radius = 0x7f06000e;
		public static final int indicator_internal_padding = 0x7f06000f;
		public static final int indicator_right_padding = 0x7f060010;
		public static final int item_album_list_height = 0x7f060011;
		public static final int item_iv_padding = 0x7f060012;
		public static final int item_picker_width = 0x7f060013;
		public static final int item_preview_height = 0x7f060014;
		public static final int keyboard_min_height = 0x7f060015;
		public static final int large_padding = 0x7f060016;
		public static final int margin_bg_item = 0x7f060017;
		public static final int medium_padding = 0x7f060018;
		public static final int new_edit_bottom_bar_height = 0x7f060019;
		public static final int preview_image_size = 0x7f06001a;
		public static final int small_padding = 0x7f06001b;
		public static final int stamp_pager_height = 0x7f06001c;
		public static final int tab_bg_height = 0x7f06001d;
		public static final int tab_bg_width = 0x7f06001e;
		public static final int tab_item_height = 0x7f06001f;
		public static final int tab_item_width = 0x7f060020;
		public static final int top_btn_group_height = 0x7f060021;
		public static final int top_btn_store_height = 0x7f060022;
		public static final int top_logo_height = 0x7f060023;
		public static final int top_webview_height = 0x7f060024;
		public static final int top_webview_paddingtop = 0x7f060025;
		public static final int top_webview_width = 0x7f060026;
	}
	public static final class color {
		public static final int bg_default = 0x7f050000;
		public static final int bg_focused = 0x7f050001;
		public static final int bg_item_pos1 = 0x7f050002;
		public static final int bg_item_pos2 = 0x7f050003;
		public static final int bg_paid_item = 0x7f050004;
		public static final int bg_press = 0x7f050005;
		public static final int btn_color_border = 0x7f050006;
		public static final int btn_pos_11 = 0x7f050007;
		public static final int btn_pos_12 = 0x7f050008;
		public static final int btn_pos_13 = 0x7f050009;
		public static final int btn_pos_14 = 0x7f05000a;
		public static final int btn_pos_15 = 0x7f05000b;
		public static final int btn_pos_21 = 0x7f05000c;
		public static final int btn_pos_22 = 0x7f05000d;
		public static final int btn_pos_23 = 0x7f05000e;
		public static final int btn_pos_24 = 0x7f05000f;
		public static final int btn_pos_25 = 0x7f050010;
		public static final int btn_pos_31 = 0x7f050011;
		public static final int btn_pos_32 = 0x7f050012;
		public static final int btn_pos_33 = 0x7f050013;
		public static final int btn_pos_34 = 0x7f050014;
		public static final int btn_pos_35 = 0x7f050015;
		public static final int btn_pos_41 = 0x7f050016;
		public static final int btn_pos_42 = 0x7f050017;
		public static final int btn_pos_43 = 0x7f050018;
		public static final int btn_pos_44 = 0x7f050019;
		public static final int btn_pos_45 = 0x7f05001a;
		public static final int clip_background = 0x7f05001b;
		public static final int common_google_signin_btn_text_dark = 0x7f05001c;
		public static final int common_google_signin_btn_text_dark_default = 0x7f05001d;
		public static final int common_google_signin_btn_text_dark_disabled = 0x7f05001e;
		public static final int common_google_signin_btn_text_dark_focused = 0x7f05001f;
		public static final int common_google_signin_btn_text_dark_pressed = 0x7f050020;
		public static final int common_google_signin_btn_text_light = 0x7f050021;
		public static final int common_google_signin_btn_text_light_default = 0x7f050022;
		public static final int common_google_signin_btn_text_light_disabled = 0x7f050023;
		public static final int common_google_signin_btn_text_light_focused = 0x7f050024;
		public static final int common_google_signin_btn_text_light_pressed = 0x7f050025;
		public static final int common_google_signin_btn_tint = 0x7f050026;
		public static final int default_circle_indicator_fill_color = 0x7f050027;
		public static final int default_circle_indicator_page_color = 0x7f050028;
		public static final int default_circle_indicator_stroke_color = 0x7f050029;
		public static final int edit_btn_select = 0x7f05002a;
		public static final int gray_overlay = 0x7f05002b;
		public static final int gray_thumbnail = 0x7f05002c;
		public static final int home_text_color = 0x7f05002d;
		public static final int temp_bar = 0x7f05002e;
		public static final int temp_bar_active = 0x7f05002f;
		public static final int transparent = 0x7f050030;
	}
	public static final class bool {
		public static final int default_circle_indicator_centered = 0x7f040000;
		public static final int default_circle_indicator_snap = 0x7f040001;
		public static final int ga_autoActivityTracking = 0x7f040002;
		public static final int ga_reportUncaughtExceptions = 0x7f040003;
	}
	public static final class integer {
		public static final int default_circle_indicator_orientation = 0x7f090000;
		public static final int ga_dispatchPeriod = 0x7f090001;
		public static final int google_play_services_version = 0x7f090002;
	}
	public static final class id {
		public static final int PhoneImageGrid = 0x7f080000;
		public static final int RelativeLayout1 = 0x7f080001;
		public static final int action_settings = 0x7f080002;
		public static final int adjust_height = 0x7f080005;
		public static final int adjust_width = 0x7f080006;
		public static final int adLayout = 0x7f080003;
		public static final int adMobView = 0x7f080004;
		public static final int adv_ll_normal = 0x7f080007;
		public static final int adv_tl_normal = 0x7f080008;
		public static final int adv_webview = 0x7f080009;
		public static final int arrow_other_sns = 0x7f08000a;
		public static final int auto = 0x7f08000b;
		public static final int backButton = 0x7f08000c;
		public static final int bar_bottom = 0x7f08000d;
		public static final int bar_crop = 0x7f08000e;
		public static final int bar_delete = 0x7f08000f;
		public static final int bar_ok = 0x7f080010;
		public static final int bar_shadow = 0x7f080011;
		public static final int bar_shadow1 = 0x7f080012;
		public static final int bar_text = 0x7f080013;
		public static final int bar_top = 0x7f080014;
		public static final int bar_undo = 0x7f080015;
		public static final int bar_undo_off = 0x7f080016;
		public static final int bar_undo_on = 0x7f080017;
		public static final int both = 0x7f080018;
		public static final int bottom_home = 0x7f080019;
		public static final int bt_AlbumDetail_Back = 0x7f08001a;
		public static final int bt_EditAlbum_Done = 0x7f08001b;
		public static final int bt_HomeSave_Save = 0x7f08001c;
		public static final int bt_Share_ToLot = 0x7f08001d;
		public static final int bt_Share_ToLot_Back = 0x7f08001e;
		public static final int bt_Template_Back = 0x7f08001f;
		public static final int btn_close_bar_edit = 0x7f08003a;
		public static final int btn_web_back = 0x7f08003b;
		public static final int btn_web_forward = 0x7f08003c;
		public static final int btnBack = 0x7f080020;
		public static final int btnBackAllProductFragment = 0x7f080021;
		public static final int btnBackAnnouncementFragment = 0x7f080022;
		public static final int btnBgGallery = 0x7f080023;
		public static final int btnCancel = 0x7f080024;
		public static final int btnChangeColor = 0x7f080025;
		public static final int btnChangeFont = 0x7f080026;
		public static final int btnClose = 0x7f080027;
		public static final int btnDeleteOldStamp = 0x7f080028;
		public static final int btnDone = 0x7f080029;
		public static final int btnDownloadBottom = 0x7f08002a;
		public static final int btnDownloadOldStamp = 0x7f08002b;
		public static final int btnDownloadTop = 0x7f08002c;
		public static final int btnDraftInTemp = 0x7f08002d;
		public static final int btnFontPlus = 0x7f08002e;
		public static final int btnGoBack = 0x7f08002f;
		public static final int btnGoFoward = 0x7f080030;
		public static final int btnHelp = 0x7f080031;
		public static final int btnNewScreenCancel = 0x7f080032;
		public static final int btnNewScreenOk = 0x7f080033;
		public static final int btnRanking = 0x7f080034;
		public static final int btnRecommend = 0x7f080035;
		public static final int btnReload = 0x7f080036;
		public static final int btnRestore = 0x7f080037;
		public static final int btnShowKeyboard = 0x7f080038;
		public static final int btnTopStore = 0x7f080039;
		public static final int button1 = 0x7f08003d;
		public static final int button3 = 0x7f08003e;
		public static final int cancelButton = 0x7f08003f;
		public static final int cbSgtkSendOtherApplication = 0x7f080040;
		public static final int ck_HomeSave_Album = 0x7f080041;
		public static final int dark = 0x7f080042;
		public static final int dialog = 0x7f080043;
		public static final int disabled = 0x7f080044;
		public static final int doneButton = 0x7f080045;
		public static final int ed_EditAlbum_Name = 0x7f080046;
		public static final int ed_FacebookPost_Message = 0x7f080047;
		public static final int ed_TweetPost_Message = 0x7f080048;
		public static final int etInputText = 0x7f080049;
		public static final int etShareMessage = 0x7f08004a;
		public static final int expirationDateText = 0x7f08004b;
		public static final int flBottomArea = 0x7f08004c;
		public static final int flContainer = 0x7f08004d;
		public static final int flip = 0x7f080052;
		public static final int flPhotoView = 0x7f08004e;
		public static final int fl_edit_area = 0x7f08004f;
		public static final int fl_inner = 0x7f080050;
		public static final int fl_template = 0x7f080051;
		public static final int glassLayout = 0x7f080053;
		public static final int gridview = 0x7f080054;
		public static final int grvBackgroundPicker = 0x7f080055;
		public static final int gv_album = 0x7f080058;
		public static final int gv_AlbumDetail_Photo = 0x7f080056;
		public static final int gv_Templates = 0x7f080057;
		public static final int gv_item = 0x7f080059;
		public static final int hightlightImageView1 = 0x7f08005a;
		public static final int hsv_item = 0x7f08005b;
		public static final int ibtAlbumThumb = 0x7f08005c;
		public static final int icon = 0x7f08005d;
		public static final int icon_only = 0x7f08005e;
		public static final int imageLayout = 0x7f08005f;
		public static final int imageView1 = 0x7f080060;
		public static final int imageView2 = 0x7f080061;
		public static final int imageView3 = 0x7f080062;
		public static final int imgArraw = 0x7f080063;
		public static final int imgView = 0x7f080064;
		public static final int imgvBuyBackgroundPicker = 0x7f080065;
		public static final int imgvCateDownloadItem = 0x7f080066;
		public static final int imgvMoreBackground = 0x7f080067;
		public static final int imgvMoreItemProduct = 0x7f080068;
		public static final int imgvMoreMaskProduct = 0x7f080069;
		public static final int imgvPin = 0x7f08006a;
		public static final int imv = 0x7f08006b;
		public static final int imvDelete = 0x7f08006c;
		public static final int imv_background = 0x7f08006d;
		public static final int imv_bottom = 0x7f08006e;
		public static final int imv_crop = 0x7f08006f;
		public static final int imv_delete = 0x7f080070;
		public static final int imv_ok = 0x7f080071;
		public static final int imv_shadow = 0x7f080072;
		public static final int imv_shadow1 = 0x7f080073;
		public static final int imv_text = 0x7f080074;
		public static final int imv_top = 0x7f080075;
		public static final int imv_undo = 0x7f080076;
		public static final int imv_undo1 = 0x7f080077;
		public static final int indicator = 0x7f080078;
		public static final int itemCheckBox = 0x7f080079;
		public static final int ivChecked = 0x7f08007a;
		public static final int ivClose = 0x7f08007b;
		public static final int ivCopyright = 0x7f08007c;
		public static final int ivHomeBackground = 0x7f08007d;
		public static final int ivIndicator = 0x7f08007e;
		public static final int ivIntro1 = 0x7f08007f;
		public static final int ivIntro2 = 0x7f080080;
		public static final int ivNewFont = 0x7f080081;
		public static final int ivPhoto = 0x7f080082;
		public static final int ivRightArrow = 0x7f080083;
		public static final int iv_AlbumDetail_Dialog = 0x7f080084;
		public static final int iv_AlbumPhoto_Dialog = 0x7f080086;
		public static final int iv_AlbumPhoto_DeleteDialog = 0x7f080085;
		public static final int iv_Album_Preview = 0x7f080087;
		public static final int iv_HomeSave_NewAlbum = 0x7f080088;
		public static final int iv_close_temp_guide = 0x7f080089;
		public static final int iv_history = 0x7f08008a;
		public static final int iv_more_item_new = 0x7f08008b;
		public static final int iv_more_mask_new = 0x7f08008c;
		public static final int iv_new_background = 0x7f08008d;
		public static final int iv_temp = 0x7f08008e;
		public static final int iv_temp_guide = 0x7f08008f;
		public static final int iv_template_guide = 0x7f080090;
		public static final int light = 0x7f080091;
		public static final int listView1 = 0x7f080092;
		public static final int llBackgroundCategory = 0x7f080093;
		public static final int llBarEdit = 0x7f080094;
		public static final int llButtonArea = 0x7f080095;
		public static final int llChangeColorArea = 0x7f080096;
		public static final int llChangeFontArea = 0x7f080097;
		public static final int llDownloadedCategory = 0x7f080098;
		public static final int llEditText = 0x7f080099;
		public static final int llFeatureHrzView = 0x7f08009a;
		public static final int llFreeCategory = 0x7f08009b;
		public static final int llHomeSaveListAlbum = 0x7f08009c;
		public static final int llHsvBackgroundPicker = 0x7f08009d;
		public static final int llHsvDownloadItemFragment = 0x7f08009e;
		public static final int llItemCategory = 0x7f08009f;
		public static final int llKeyboardArea = 0x7f0800a0;
		public static final int llMenuLayout = 0x7f0800a1;
		public static final int llOtherSNS = 0x7f0800a2;
		public static final int llPaidCategory = 0x7f0800a3;
		public static final int llRecommendedCategory = 0x7f0800a4;
		public static final int llShowArea = 0x7f0800a5;
		public static final int llTemplateCategory = 0x7f0800a6;
		public static final int llThumbnailList = 0x7f0800a7;
		public static final int lvAllProductFragment = 0x7f0800a8;
		public static final int lvFontStyle = 0x7f0800a9;
		public static final int lvHomeMenu = 0x7f0800aa;
		public static final int lv_AlbumScreen_AlbumName = 0x7f0800ab;
		public static final int lv_album = 0x7f0800ac;
		public static final int manualOnly = 0x7f0800ad;
		public static final int maskImageView = 0x7f0800ae;
		public static final int none = 0x7f0800af;
		public static final int ownerText = 0x7f0800b0;
		public static final int pager = 0x7f0800b1;
		public static final int pager_background = 0x7f0800b2;
		public static final int pager_color = 0x7f0800b3;
		public static final int pager_item = 0x7f0800b4;
		public static final int pgbProgressBar = 0x7f0800b5;
		public static final int photoView = 0x7f0800b6;
		public static final int priceTextView = 0x7f0800b7;
		public static final int productNameText = 0x7f0800b8;
		public static final int progressBar1 = 0x7f0800b9;
		public static final int pullDownFromTop = 0x7f0800ba;
		public static final int pullFromEnd = 0x7f0800bb;
		public static final int pullFromStart = 0x7f0800bc;
		public static final int pullUpFromBottom = 0x7f0800bd;
		public static final int pull_to_refresh_image = 0x7f0800be;
		public static final int pull_to_refresh_progress = 0x7f0800bf;
		public static final int pull_to_refresh_sub_text = 0x7f0800c0;
		public static final int pull_to_refresh_text = 0x7f0800c1;
		public static final int relativeLayout1 = 0x7f0800c2;
		public static final int rl_background_device = 0x7f0800d1;
		public static final int rl_btn_other_sns = 0x7f0800d2;
		public static final int rl_instagram = 0x7f0800d3;
		public static final int rl_line = 0x7f0800d4;
		public static final int rl_mixi = 0x7f0800d5;
		public static final int rl_switch_crop = 0x7f0800d6;
		public static final int rl_temp = 0x7f0800d7;
		public static final int rl_temp_guide = 0x7f0800d8;
		public static final int rl_temp_history = 0x7f0800d9;
		public static final int rl_title_background = 0x7f0800da;
		public static final int rl_title_edit_item = 0x7f0800db;
		public static final int rl_top_bar = 0x7f0800dc;
		public static final int rlCountImage = 0x7f0800c3;
		public static final int rlCoupon = 0x7f0800c4;
		public static final int rlGroupBtn = 0x7f0800c5;
		public static final int rlLayout_AlbumPhoto_Bottom = 0x7f0800c6;
		public static final int rlLayout_AlbumPhoto_Top = 0x7f0800c7;
		public static final int rlMain = 0x7f0800c8;
		public static final int rlMask = 0x7f0800c9;
		public static final int rlOldStamp = 0x7f0800ca;
		public static final int rlpaidItemInfoId = 0x7f0800dd;
		public static final int rlRoot = 0x7f0800cb;
		public static final int rlRootOnTop = 0x7f0800cc;
		public static final int rlTitleBar = 0x7f0800cd;
		public static final int rlTop = 0x7f0800ce;
		public static final int rlWebViewArea = 0x7f0800cf;
		public static final int rlWebview = 0x7f0800d0;
		public static final int rotate = 0x7f0800de;
		public static final int scrollview = 0x7f0800e0;
		public static final int scrollView1 = 0x7f0800df;
		public static final int selectBtn = 0x7f0800e1;
		public static final int sns_facebook = 0x7f0800e2;
		public static final int sns_instagram = 0x7f0800e3;
		public static final int sns_kakao = 0x7f0800e4;
		public static final int sns_line = 0x7f0800e5;
		public static final int sns_mixi = 0x7f0800e6;
		public static final int sns_path = 0x7f0800e7;
		public static final int sns_renren = 0x7f0800e8;
		public static final int sns_sina = 0x7f0800e9;
		public static final int sns_tencent = 0x7f0800ea;
		public static final int sns_tencent_weibo = 0x7f0800eb;
		public static final int sns_tumblr = 0x7f0800ec;
		public static final int sns_twitter = 0x7f0800ed;
		public static final int sns_twitter_login = 0x7f0800ee;
		public static final int sns_wechat = 0x7f0800ef;
		public static final int sns_whatsapp = 0x7f0800f0;
		public static final int sns_zalo = 0x7f0800f1;
		public static final int sourceImageView = 0x7f0800f2;
		public static final int standard = 0x7f0800f3;
		public static final int sv = 0x7f0800f4;
		public static final int switch_setting_noti = 0x7f0800f5;
		public static final int tableRow1 = 0x7f0800f6;
		public static final int tableRow2 = 0x7f0800f7;
		public static final int tableRow3 = 0x7f0800f8;
		public static final int tblDownloadItem = 0x7f0800f9;
		public static final int textView = 0x7f0800fa;
		public static final int textView1 = 0x7f0800fb;
		public static final int textView2 = 0x7f0800fc;
		public static final int textView3 = 0x7f0800fd;
		public static final int thumbImage = 0x7f0800fe;
		public static final int thumbnailImageView0 = 0x7f0800ff;
		public static final int thumbnailImageView1 = 0x7f080100;
		public static final int thumbnailImageView10 = 0x7f080101;
		public static final int thumbnailImageView11 = 0x7f080102;
		public static final int thumbnailImageView12 = 0x7f080103;
		public static final int thumbnailImageView13 = 0x7f080104;
		public static final int thumbnailImageView14 = 0x7f080105;
		public static final int thumbnailImageView15 = 0x7f080106;
		public static final int thumbnailImageView2 = 0x7f080107;
		public static final int thumbnailImageView3 = 0x7f080108;
		public static final int thumbnailImageView4 = 0x7f080109;
		public static final int thumbnailImageView5 = 0x7f08010a;
		public static final int thumbnailImageView6 = 0x7f08010b;
		public static final int thumbnailImageView7 = 0x7f08010c;
		public static final int thumbnailImageView8 = 0x7f08010d;
		public static final int thumbnailImageView9 = 0x7f08010e;
		public static final int thumbnailScrollView = 0x7f08010f;
		public static final int thumbnailTextView0 = 0x7f080110;
		public static final int thumbnailTextView1 = 0x7f080111;
		public static final int thumbnailTextView10 = 0x7f080112;
		public static final int thumbnailTextView11 = 0x7f080113;
		public static final int thumbnailTextView12 = 0x7f080114;
		public static final int thumbnailTextView13 = 0x7f080115;
		public static final int thumbnailTextView14 = 0x7f080116;
		public static final int thumbnailTextView15 = 0x7f080117;
		public static final int thumbnailTextView2 = 0x7f080118;
		public static final int thumbnailTextView3 = 0x7f080119;
		public static final int thumbnailTextView4 = 0x7f08011a;
		public static final int thumbnailTextView5 = 0x7f08011b;
		public static final int thumbnailTextView6 = 0x7f08011c;
		public static final int thumbnailTextView7 = 0x7f08011d;
		public static final int thumbnailTextView8 = 0x7f08011e;
		public static final int thumbnailTextView9 = 0x7f08011f;
		public static final int thumnailView0 = 0x7f080120;
		public static final int thumnailView1 = 0x7f080121;
		public static final int thumnailView10 = 0x7f080122;
		public static final int thumnailView11 = 0x7f080123;
		public static final int thumnailView12 = 0x7f080124;
		public static final int thumnailView13 = 0x7f080125;
		public static final int thumnailView14 = 0x7f080126;
		public static final int thumnailView15 = 0x7f080127;
		public static final int thumnailView2 = 0x7f080128;
		public static final int thumnailView3 = 0x7f080129;
		public static final int thumnailView4 = 0x7f08012a;
		public static final int thumnailView5 = 0x7f08012b;
		public static final int thumnailView6 = 0x7f08012c;
		public static final int thumnailView7 = 0x7f08012d;
		public static final int thumnailView8 = 0x7f08012e;
		public static final int thumnailView9 = 0x7f08012f;
		public static final int title = 0x7f080130;
		public static final int titleLayout = 0x7f080131;
		public static final int titleTextView = 0x7f080132;
		public static final int toggleButton1 = 0x7f080133;
		public static final int tvAlbumName = 0x7f080134;
		public static final int tvBackgroundName = 0x7f080135;
		public static final int tvCenterUpdate = 0x7f080136;
		public static final int tvClose = 0x7f080137;
		public static final int tvContent = 0x7f080138;
		public static final int tvCountImage = 0x7f080139;
		public static final int tvCoupon = 0x7f08013a;
		public static final int tvExpirationDateDownloadItem = 0x7f08013b;
		public static final int tvFontStyleName = 0x7f08013c;
		public static final int tvItemClose = 0x7f08013d;
		public static final int tvMessage = 0x7f08013e;
		public static final int tvOld = 0x7f08013f;
		public static final int tvOwnerDownloadItem = 0x7f080140;
		public static final int tvPercent = 0x7f080141;
		public static final int tvPriceDownloadItem = 0x7f080142;
		public static final int tvProductNameDownloadItem = 0x7f080143;
		public static final int tvSGTKMsg = 0x7f080144;
		public static final int tvStampCategoryName = 0x7f080145;
		public static final int tvTerms = 0x7f080146;
		public static final int tvTitle = 0x7f080147;
		public static final int tvTwitter = 0x7f080148;
		public static final int tv_AlbumDetail_AlbumName = 0x7f080149;
		public static final int tv_AlbumScreen_Name = 0x7f08014a;
		public static final int tv_Contact_Comment = 0x7f08014b;
		public static final int tv_Contact_Credits = 0x7f08014c;
		public static final int tv_Contact_Terms = 0x7f08014d;
		public static final int tv_HomeSave_ASPRL = 0x7f08014e;
		public static final int tv_HomeSave_ASTCR = 0x7f08014f;
		public static final int tv_HomeSave_AlbumCount = 0x7f080150;
		public static final int tv_HomeSave_AlbumName = 0x7f080151;
		public static final int tv_HomeSave_Message = 0x7f080152;
		public static final int tv_HomeSave_NewAlbum = 0x7f080153;
		public static final int tv_HomeSave_PLAlbum = 0x7f080154;
		public static final int tv_HomeSave_PTS = 0x7f080155;
		public static final int tv_HomeSave_Save = 0x7f080156;
		public static final int tv_HomeScreen_Contact = 0x7f080157;
		public static final int tv_history = 0x7f080158;
		public static final int tv_law = 0x7f080159;
		public static final int tv_paid_bar = 0x7f08015a;
		public static final int tv_temp_none = 0x7f08015b;
		public static final int tv_template = 0x7f08015c;
		public static final int tv_term = 0x7f08015d;
		public static final int tv_text = 0x7f08015e;
		public static final int tv_undo = 0x7f08015f;
		public static final int tv_undo1 = 0x7f080160;
		public static final int tx_AlbumScreen_AlbumName = 0x7f080161;
		public static final int tx_EditAlbum_EnterAlbumName = 0x7f080162;
		public static final int txtview = 0x7f080163;
		public static final int txvAlbumCount = 0x7f080164;
		public static final int txvAlbumTitleName = 0x7f080165;
		public static final int viewPager = 0x7f080166;
		public static final int vscherBackground = 0x7f080167;
		public static final int vscherItem = 0x7f080168;
		public static final int vsherBackgroundPicker = 0x7f080169;
		public static final int vsherDownloadItemFragment = 0x7f08016a;
		public static final int webview = 0x7f08016b;
		public static final int wide = 0x7f08016c;
		public static final int wvAdv = 0x7f08016d;
		public static final int wvAnnouncementFragment = 0x7f08016e;
		public static final int wvChangeFont = 0x7f08016f;
		public static final int wvChangeFontStyle = 0x7f080170;
		public static final int wvContent = 0x7f080171;
		public static final int wvDescription = 0x7f080172;
		public static final int wvStore = 0x7f080173;
		public static final int wv_tips = 0x7f080174;
	}
	public static final class layout {
		public static final int activity_adv = 0x7f0a0000;
		public static final int activity_background_picker = 0x7f0a0001;
		public static final int activity_home_menu = 0x7f0a0002;
		public static final int activity_home_menu_law = 0x7f0a0003;
		public static final int activity_home_menu_term = 0x7f0a0004;
		public static final int activity_home_screen = 0x7f0a0005;
		public static final int activity_home_screen_new = 0x7f0a0006;
		public static final int activity_new_photo_screen = 0x7f0a0007;
		public static final int activity_push_noti_setting = 0x7f0a0008;
		public static final int activity_template_screen = 0x7f0a0009;
		public static final int activity_twitter = 0x7f0a000a;
		public static final int activity_update_database = 0x7f0a000b;
		public static final int activity_web_store = 0x7f0a000c;
		public static final int album_screen = 0x7f0a000d;
		public static final int album_screen_detail = 0x7f0a000e;
		public static final int album_screen_detail_list = 0x7f0a000f;
		public static final int album_screen_list = 0x7f0a0010;
		public static final int album_screen_photo = 0x7f0a0011;
		public static final int all_product_fragment = 0x7f0a0012;
		public static final int announcement_fragment = 0x7f0a0013;
		public static final int clip_image = 0x7f0a0014;
		public static final int contact_credits = 0x7f0a0015;
		public static final int contact_screen = 0x7f0a0016;
		public static final int contact_terms = 0x7f0a0017;
		public static final int dialog_add_text = 0x7f0a0018;
		public static final int dialog_background_pick_new_ui = 0x7f0a0019;
		public static final int dialog_item_pick = 0x7f0a001a;
		public static final int dialog_item_pick_new_ui = 0x7f0a001b;
		public static final int dialog_loading = 0x7f0a001c;
		public static final int dialog_webview = 0x7f0a001d;
		public static final int download_category = 0x7f0a001e;
		public static final int facebook_album_list_item = 0x7f0a001f;
		public static final int facebook_post = 0x7f0a0020;
		public static final int featured_category = 0x7f0a0021;
		public static final int first_tutorial_layout = 0x7f0a0022;
		public static final int font_style_list_header_add_new = 0x7f0a0023;
		public static final int font_style_list_item = 0x7f0a0024;
		public static final int fragment_color_slide_page = 0x7f0a0025;
		public static final int fragment_item_slide_page = 0x7f0a0026;
		public static final int fragment_screen_slide_page = 0x7f0a0027;
		public static final int gallery_album_activity = 0x7f0a0028;
		public static final int gallery_album_item_list = 0x7f0a0029;
		public static final int galleryitem = 0x7f0a002a;
		public static final int gallerymain = 0x7f0a002b;
		public static final int grid_bg_items = 0x7f0a002c;
		public static final int grid_color_items = 0x7f0a002d;
		public static final int home_menu_item_list = 0x7f0a002e;
		public static final int home_save_au = 0x7f0a002f;
		public static final int home_save_au_share = 0x7f0a0030;
		public static final int home_save_list_album = 0x7f0a0031;
		public static final int home_save_photo = 0x7f0a0032;
		public static final int home_save_photo_editalbum = 0x7f0a0033;
		public static final int home_save_photo_merge_au = 0x7f0a0034;
		public static final int home_save_photo_merge_sns = 0x7f0a0035;
		public static final int home_save_sgtk = 0x7f0a0036;
		public static final int home_save_sgtk_share = 0x7f0a0037;
		public static final int hot_category_row = 0x7f0a0038;
		public static final int img_facebook = 0x7f0a0039;
		public static final int img_facebook_loadmore = 0x7f0a003a;
		public static final int item_divider = 0x7f0a003b;
		public static final int item_font = 0x7f0a003c;
		public static final int item_style = 0x7f0a003d;
		public static final int list_downloaded_category = 0x7f0a003e;
		public static final int more_feature = 0x7f0a003f;
		public static final int more_row_item = 0x7f0a0040;
		public static final int paid_item_info = 0x7f0a0041;
		public static final int paid_item_info_font = 0x7f0a0042;
		public static final int preview_photo_share = 0x7f0a0043;
		public static final int pull_to_refresh_header_horizontal = 0x7f0a0044;
		public static final int pull_to_refresh_header_vertical = 0x7f0a0045;
		public static final int ranking_category = 0x7f0a0046;
		public static final int recommend_feature = 0x7f0a0047;
		public static final int splash = 0x7f0a0048;
		public static final int template_category_row = 0x7f0a0049;
		public static final int template_layout = 0x7f0a004a;
		public static final int top_download_category = 0x7f0a004b;
		public static final int top_download_category_font = 0x7f0a004c;
		public static final int tutorial_layout = 0x7f0a004d;
		public static final int tutorial_layout_old = 0x7f0a004e;
		public static final int twitter_post = 0x7f0a004f;
		public static final int webview = 0x7f0a0050;
	}
	public static final class menu {
		public static final int push_noti_setting = 0x7f0b0000;
	}
}
