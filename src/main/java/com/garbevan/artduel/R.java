package com.garbevan.artduel;

public final class R {
    private R() {}

    public static final class anim {
        public static final int mbridge_reward_activity_open = 2130772018;
        public static final int mbridge_reward_activity_stay = 2130772019;

        private anim() {}
    }

    public static final class animator {
        private animator() {}
    }

    public static final class array {
        private array() {}
    }

    public static final class attr {
        public static final int mbridge_click = 2130969484;
        public static final int mbridge_data = 2130969485;
        public static final int mbridge_effect = 2130969486;
        public static final int mbridge_effect_strategy = 2130969487;
        public static final int mbridge_report = 2130969488;
        public static final int mbridge_strategy = 2130969489;

        private attr() {}
    }

    public static final class bool {
        private bool() {}
    }

    public static final class color {
        public static final int mbridge_black = 2131100488;
        public static final int mbridge_black_66 = 2131100489;
        public static final int mbridge_black_alpha_50 = 2131100490;
        public static final int mbridge_cm_feedback_dialog_chice_bg_pressed = 2131100491;
        public static final int mbridge_cm_feedback_rb_text_color_color_list = 2131100492;
        public static final int mbridge_color_999999 = 2131100493;
        public static final int mbridge_color_cc000000 = 2131100494;
        public static final int mbridge_color_cc0000001 = 2131100495;
        public static final int mbridge_common_white = 2131100496;
        public static final int mbridge_cpb_blue = 2131100497;
        public static final int mbridge_cpb_blue_dark = 2131100498;
        public static final int mbridge_cpb_green = 2131100499;
        public static final int mbridge_cpb_green_dark = 2131100500;
        public static final int mbridge_cpb_grey = 2131100501;
        public static final int mbridge_cpb_red = 2131100502;
        public static final int mbridge_cpb_red_dark = 2131100503;
        public static final int mbridge_cpb_white = 2131100504;
        public static final int mbridge_dd_grey = 2131100505;
        public static final int mbridge_ee_grey = 2131100506;
        public static final int mbridge_interstitial_black = 2131100507;
        public static final int mbridge_interstitial_white = 2131100508;
        public static final int mbridge_more_offer_list_bg = 2131100509;
        public static final int mbridge_nativex_cta_txt_nor = 2131100510;
        public static final int mbridge_nativex_cta_txt_pre = 2131100511;
        public static final int mbridge_nativex_land_cta_bg_nor = 2131100512;
        public static final int mbridge_nativex_por_cta_bg_nor = 2131100513;
        public static final int mbridge_nativex_por_cta_bg_pre = 2131100514;
        public static final int mbridge_nativex_sound_bg = 2131100515;
        public static final int mbridge_purple_200 = 2131100516;
        public static final int mbridge_purple_500 = 2131100517;
        public static final int mbridge_purple_700 = 2131100518;
        public static final int mbridge_reward_black = 2131100519;
        public static final int mbridge_reward_cta_bg = 2131100520;
        public static final int mbridge_reward_desc_textcolor = 2131100521;
        public static final int mbridge_reward_endcard_hor_bg = 2131100522;
        public static final int mbridge_reward_endcard_land_bg = 2131100523;
        public static final int mbridge_reward_endcard_line_bg = 2131100524;
        public static final int mbridge_reward_endcard_vast_bg = 2131100525;
        public static final int mbridge_reward_kiloo_background = 2131100526;
        public static final int mbridge_reward_layer_text_bg = 2131100527;
        public static final int mbridge_reward_minicard_bg = 2131100528;
        public static final int mbridge_reward_six_black_transparent = 2131100529;
        public static final int mbridge_reward_six_black_transparent1 = 2131100530;
        public static final int mbridge_reward_six_black_transparent2 = 2131100531;
        public static final int mbridge_reward_title_textcolor = 2131100532;
        public static final int mbridge_reward_white = 2131100533;
        public static final int mbridge_splash_count_time_skip_text_color = 2131100534;
        public static final int mbridge_teal_200 = 2131100535;
        public static final int mbridge_teal_700 = 2131100536;
        public static final int mbridge_video_common_alertview_bg = 2131100537;
        public static final int mbridge_video_common_alertview_cancel_button_bg_default = 2131100538;
        public static final int mbridge_video_common_alertview_cancel_button_bg_pressed = 2131100539;
        public static final int mbridge_video_common_alertview_cancel_button_textcolor = 2131100540;
        public static final int mbridge_video_common_alertview_confirm_button_bg_default = 2131100541;
        public static final int mbridge_video_common_alertview_confirm_button_bg_pressed = 2131100542;
        public static final int mbridge_video_common_alertview_confirm_button_textcolor = 2131100543;
        public static final int mbridge_video_common_alertview_content_textcolor = 2131100544;
        public static final int mbridge_video_common_alertview_feedback_rb_bg = 2131100545;
        public static final int mbridge_video_common_alertview_title_textcolor = 2131100546;
        public static final int mbridge_white = 2131100547;

        private color() {}
    }

    public static final class dimen {
        public static final int mbridge_video_common_alertview_bg_padding = 2131166004;
        public static final int mbridge_video_common_alertview_button_height = 2131166005;
        public static final int mbridge_video_common_alertview_button_margintop = 2131166006;
        public static final int mbridge_video_common_alertview_button_radius = 2131166007;
        public static final int mbridge_video_common_alertview_button_textsize = 2131166008;
        public static final int mbridge_video_common_alertview_button_width = 2131166009;
        public static final int mbridge_video_common_alertview_content_margintop = 2131166010;
        public static final int mbridge_video_common_alertview_content_size = 2131166011;
        public static final int mbridge_video_common_alertview_contentview_maxwidth = 2131166012;
        public static final int mbridge_video_common_alertview_contentview_minwidth = 2131166013;
        public static final int mbridge_video_common_alertview_title_size = 2131166014;

        private dimen() {}
    }

    public static final class drawable {
        public static final int mbridge_arrow_down_white = 2131231565;
        public static final int mbridge_arrow_down_white_blackbg = 2131231566;
        public static final int mbridge_arrow_up_black = 2131231567;
        public static final int mbridge_arrow_up_white = 2131231568;
        public static final int mbridge_banner_close = 2131231569;
        public static final int mbridge_bottom_media_control = 2131231570;
        public static final int mbridge_cm_alertview_bg = 2131231571;
        public static final int mbridge_cm_alertview_cancel_bg = 2131231572;
        public static final int mbridge_cm_alertview_cancel_bg_nor = 2131231573;
        public static final int mbridge_cm_alertview_cancel_bg_pressed = 2131231574;
        public static final int mbridge_cm_alertview_confirm_bg = 2131231575;
        public static final int mbridge_cm_alertview_confirm_bg_nor = 2131231576;
        public static final int mbridge_cm_alertview_confirm_bg_pressed = 2131231577;
        public static final int mbridge_cm_backward = 2131231578;
        public static final int mbridge_cm_backward_disabled = 2131231579;
        public static final int mbridge_cm_backward_nor = 2131231580;
        public static final int mbridge_cm_backward_selected = 2131231581;
        public static final int mbridge_cm_browser = 2131231582;
        public static final int mbridge_cm_btn_shake = 2131231583;
        public static final int mbridge_cm_circle_50black = 2131231584;
        public static final int mbridge_cm_end_animation = 2131231585;
        public static final int mbridge_cm_exits = 2131231586;
        public static final int mbridge_cm_exits_nor = 2131231587;
        public static final int mbridge_cm_exits_selected = 2131231588;
        public static final int mbridge_cm_feedback_btn_bg = 2131231589;
        public static final int mbridge_cm_feedback_choice_btn_bg = 2131231590;
        public static final int mbridge_cm_feedback_choice_btn_bg_nor = 2131231591;
        public static final int mbridge_cm_feedback_choice_btn_bg_pressed = 2131231592;
        public static final int mbridge_cm_feedback_dialog_view_bg = 2131231593;
        public static final int mbridge_cm_feedback_dialog_view_btn_bg = 2131231594;
        public static final int mbridge_cm_forward = 2131231595;
        public static final int mbridge_cm_forward_disabled = 2131231596;
        public static final int mbridge_cm_forward_nor = 2131231597;
        public static final int mbridge_cm_forward_selected = 2131231598;
        public static final int mbridge_cm_head = 2131231599;
        public static final int mbridge_cm_highlight = 2131231600;
        public static final int mbridge_cm_progress = 2131231601;
        public static final int mbridge_cm_progress_drawable = 2131231602;
        public static final int mbridge_cm_progress_icon = 2131231603;
        public static final int mbridge_cm_refresh = 2131231604;
        public static final int mbridge_cm_refresh_nor = 2131231605;
        public static final int mbridge_cm_refresh_selected = 2131231606;
        public static final int mbridge_cm_tail = 2131231607;
        public static final int mbridge_demo_star_nor = 2131231608;
        public static final int mbridge_demo_star_sel = 2131231609;
        public static final int mbridge_finger_media_control = 2131231610;
        public static final int mbridge_icon_click_circle = 2131231611;
        public static final int mbridge_icon_click_hand = 2131231612;
        public static final int mbridge_icon_play_bg = 2131231613;
        public static final int mbridge_interstitial_close = 2131231614;
        public static final int mbridge_interstitial_over = 2131231615;
        public static final int mbridge_native_advanced_close_icon = 2131231616;
        public static final int mbridge_native_bg_loading_camera = 2131231617;
        public static final int mbridge_nativex_close = 2131231618;
        public static final int mbridge_nativex_cta_land_nor = 2131231619;
        public static final int mbridge_nativex_cta_land_pre = 2131231620;
        public static final int mbridge_nativex_cta_por_nor = 2131231621;
        public static final int mbridge_nativex_cta_por_pre = 2131231622;
        public static final int mbridge_nativex_full_land_close = 2131231623;
        public static final int mbridge_nativex_full_protial_close = 2131231624;
        public static final int mbridge_nativex_fullview_background = 2131231625;
        public static final int mbridge_nativex_pause = 2131231626;
        public static final int mbridge_nativex_play = 2131231627;
        public static final int mbridge_nativex_play_bg = 2131231628;
        public static final int mbridge_nativex_play_progress = 2131231629;
        public static final int mbridge_nativex_sound1 = 2131231630;
        public static final int mbridge_nativex_sound2 = 2131231631;
        public static final int mbridge_nativex_sound3 = 2131231632;
        public static final int mbridge_nativex_sound4 = 2131231633;
        public static final int mbridge_nativex_sound5 = 2131231634;
        public static final int mbridge_nativex_sound6 = 2131231635;
        public static final int mbridge_nativex_sound7 = 2131231636;
        public static final int mbridge_nativex_sound8 = 2131231637;
        public static final int mbridge_nativex_sound_animation = 2131231638;
        public static final int mbridge_nativex_sound_bg = 2131231639;
        public static final int mbridge_nativex_sound_close = 2131231640;
        public static final int mbridge_nativex_sound_open = 2131231641;
        public static final int mbridge_order_layout_list_bg = 2131231642;
        public static final int mbridge_reward_activity_ad_end_land_des_rl_hot = 2131231643;
        public static final int mbridge_reward_close = 2131231644;
        public static final int mbridge_reward_close_ec = 2131231645;
        public static final int mbridge_reward_end_card_shape_bg = 2131231646;
        public static final int mbridge_reward_end_close_shape_oval = 2131231647;
        public static final int mbridge_reward_end_land_shape = 2131231648;
        public static final int mbridge_reward_end_pager_logo = 2131231649;
        public static final int mbridge_reward_end_shape_oval = 2131231650;
        public static final int mbridge_reward_flag_cn = 2131231651;
        public static final int mbridge_reward_flag_en = 2131231652;
        public static final int mbridge_reward_more_offer_default_bg = 2131231653;
        public static final int mbridge_reward_notice = 2131231654;
        public static final int mbridge_reward_popview_close = 2131231655;
        public static final int mbridge_reward_shape_choice = 2131231656;
        public static final int mbridge_reward_shape_choice_rl = 2131231657;
        public static final int mbridge_reward_shape_end_pager = 2131231658;
        public static final int mbridge_reward_shape_mf_selector = 2131231659;
        public static final int mbridge_reward_shape_mof_like_normal = 2131231660;
        public static final int mbridge_reward_shape_mof_like_pressed = 2131231661;
        public static final int mbridge_reward_shape_order = 2131231662;
        public static final int mbridge_reward_shape_order_history = 2131231663;
        public static final int mbridge_reward_shape_progress = 2131231664;
        public static final int mbridge_reward_shape_videoend_buttonbg = 2131231665;
        public static final int mbridge_reward_sound_close = 2131231666;
        public static final int mbridge_reward_sound_open = 2131231667;
        public static final int mbridge_reward_two_title_arabia_land = 2131231668;
        public static final int mbridge_reward_two_title_arabia_por = 2131231669;
        public static final int mbridge_reward_two_title_en_land = 2131231670;
        public static final int mbridge_reward_two_title_en_por = 2131231671;
        public static final int mbridge_reward_two_title_france_land = 2131231672;
        public static final int mbridge_reward_two_title_france_por = 2131231673;
        public static final int mbridge_reward_two_title_germany_land = 2131231674;
        public static final int mbridge_reward_two_title_germany_por = 2131231675;
        public static final int mbridge_reward_two_title_japan_land = 2131231676;
        public static final int mbridge_reward_two_title_japan_por = 2131231677;
        public static final int mbridge_reward_two_title_korea_land = 2131231678;
        public static final int mbridge_reward_two_title_korea_por = 2131231679;
        public static final int mbridge_reward_two_title_russian_land = 2131231680;
        public static final int mbridge_reward_two_title_russian_por = 2131231681;
        public static final int mbridge_reward_two_title_zh = 2131231682;
        public static final int mbridge_reward_two_title_zh_trad = 2131231683;
        public static final int mbridge_reward_user = 2131231684;
        public static final int mbridge_reward_vast_end_close = 2131231685;
        public static final int mbridge_reward_vast_end_ok = 2131231686;
        public static final int mbridge_reward_video_icon = 2131231687;
        public static final int mbridge_reward_video_progress_bg = 2131231688;
        public static final int mbridge_reward_video_progressbar_bg = 2131231689;
        public static final int mbridge_reward_video_time_count_num_bg = 2131231690;
        public static final int mbridge_shape_btn = 2131231691;
        public static final int mbridge_shape_corners_bg = 2131231692;
        public static final int mbridge_shape_line = 2131231693;
        public static final int mbridge_shape_splash_circle_14 = 2131231694;
        public static final int mbridge_shape_splash_corners_14 = 2131231695;
        public static final int mbridge_shape_splash_rightbottom_corners_10 = 2131231696;
        public static final int mbridge_slide_hand = 2131231697;
        public static final int mbridge_slide_rightarrow = 2131231698;
        public static final int mbridge_splash_ad_right_bottom_corner_en = 2131231699;
        public static final int mbridge_splash_ad_right_bottom_corner_zh = 2131231700;
        public static final int mbridge_splash_btn_arrow_right = 2131231701;
        public static final int mbridge_splash_btn_circle = 2131231702;
        public static final int mbridge_splash_btn_finger = 2131231703;
        public static final int mbridge_splash_btn_go = 2131231704;
        public static final int mbridge_splash_btn_light = 2131231705;
        public static final int mbridge_splash_button_bg_gray = 2131231706;
        public static final int mbridge_splash_button_bg_gray_55 = 2131231707;
        public static final int mbridge_splash_button_bg_green = 2131231708;
        public static final int mbridge_splash_close_bg = 2131231709;
        public static final int mbridge_splash_m_circle = 2131231710;
        public static final int mbridge_splash_notice = 2131231711;
        public static final int mbridge_splash_pop_ad = 2131231712;
        public static final int mbridge_splash_pop_ad_en = 2131231713;
        public static final int mbridge_splash_popview_close = 2131231714;
        public static final int mbridge_splash_popview_default = 2131231715;
        public static final int mbridge_video_common_full_star = 2131231716;
        public static final int mbridge_video_common_full_while_star = 2131231717;
        public static final int mbridge_video_common_half_star = 2131231718;

        private drawable() {}
    }

    public static final class font {
        private font() {}
    }
}
