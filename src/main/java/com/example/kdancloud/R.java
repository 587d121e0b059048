package com.example.kdancloud;

public final class R {
	public static final class color {
		public static final int gray = 0x7f0d002d;
	}
	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f0a0013;
		public static final int activity_vertical_margin = 0x7f0a0033;
	}
	public static final class drawable {
		public static final int bg = 0x7f020045;
		public static final int cloud_back = 0x7f02005d;
		public static final int forget_password = 0x7f020092;
		public static final int head_pic_dashed = 0x7f02009b;
		public static final int icon_arrow = 0x7f0200ad;
		public static final int input_box01 = 0x7f0200b1;
		public static final int input_box02 = 0x7f0200b2;
		public static final int kdan_cloud_logo = 0x7f0200b3;
	}
	public static final class id {
		public static final int action_settings = 0x7f0e01a0;
		public static final int already = 0x7f0e0092;
		public static final int ani_name = 0x7f0e008d;
		public static final int ani_picture = 0x7f0e008b;
		public static final int ani_please = 0x7f0e008c;
		public static final int anizone_bottom = 0x7f0e00ab;
		public static final int anizone_midlayout = 0x7f0e00aa;
		public static final int anizonelayout = 0x7f0e00a4;
		public static final int button_save = 0x7f0e008e;
		public static final int button_send = 0x7f0e008a;
		public static final int button_sign = 0x7f0e0080;
		public static final int button_submit = 0x7f0e0091;
		public static final int cloud_back = 0x7f0e00a5;
		public static final int edit_login_password = 0x7f0e007e;
		public static final int edit_login_user = 0x7f0e007d;
		public static final int edit_username = 0x7f0e008f;
		public static final int kdanicon = 0x7f0e00a7;
		public static final int layout_title = 0x7f0e00a6;
		public static final int line = 0x7f0e0081;
		public static final int mainlayout = 0x7f0e0079;
		public static final int password_help = 0x7f0e0090;
		public static final int reset_password = 0x7f0e007f;
		public static final int sign_up = 0x7f0e0082;
		public static final int text_forgot = 0x7f0e0094;
		public static final int text_forgot_message = 0x7f0e0095;
		public static final int text_reset = 0x7f0e0093;
		public static final int title_Kdan = 0x7f0e00a9;
		public static final int title_do = 0x7f0e00a8;
	}
	public static final class layout {
		public static final int activity_main = 0x7f030018;
		public static final int ani_login = 0x7f03001a;
		public static final int ani_name = 0x7f03001c;
		public static final int ani_register = 0x7f03001d;
		public static final int ani_reset = 0x7f03001e;
		public static final int anizone_login_layout = 0x7f030020;
	}
	public static final class menu {
		public static final int main = 0x7f0f0001;
	}
	public static final class string {
		public static final int action_settings = 0x7f0700b5;
		public static final int already = 0x7f070197;
		public static final int aninymous = 0x7f070198;
		public static final int app_name = 0x7f070199;
		public static final int connection_error = 0x7f0700e5;
		public static final int email_address = 0x7f0701a0;
		public static final int email_notnull = 0x7f0700ff;
		public static final int error_4021 = 0x7f070105;
		public static final int error_4026 = 0x7f070106;
		public static final int error_4041 = 0x7f070107;
		public static final int error_4043 = 0x7f070108;
		public static final int email_error = 0x7f0700fe;
		public static final int forgot_password = 0x7f0701a2;
		public static final int forgot_password_message = 0x7f0701a3;
		public static final int hello_world = 0x7f070119;
		public static final int logining = 0x7f070126;
		public static final int minimum = 0x7f0701d0;
		public static final int password = 0x7f0701d1;
		public static final int password_error = 0x7f07013c;
		public static final int please_uploud = 0x7f0701d2;
		public static final int registing = 0x7f070168;
		public static final int reset_password = 0x7f0701d3;
		public static final int save = 0x7f0701d4;
		public static final int save_successfully = 0x7f0701d5;
		public static final int saving = 0x7f07016e;
		public static final int send = 0x7f0701d6;
		public static final int sign_in = 0x7f0701d7;
		public static final int sign_up = 0x7f0701d8;
		public static final int submit = 0x7f0701db;
		public static final int sucess_login = 0x7f070180;
		public static final int sucess_regist = 0x7f070181;
		public static final int sucess_reset = 0x7f070182;
		public static final int sure = 0x7f070183;
		public static final int time_out = 0x7f070188;
		public static final int title_Kdan = 0x7f0701dc;
		public static final int title_do = 0x7f0701dd;
		public static final int user_email = 0x7f0701de;
		public static final int user_name = 0x7f0701df;
	}
	public static final class style {
		public static final int AppBaseTheme = 0x7f0c0002;
		public static final int AppTheme = 0x7f0c0003;
	}
}
