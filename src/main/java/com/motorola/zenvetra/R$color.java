/*
 * Lists 340 int IDs for color resources, one field per color name, which code passes to the
 * Android resource APIs to get the actual color. The fields are IDs, not color values. The class
 * has no state and no methods, and every field is a compile-time constant. Each class that reads a
 * field therefore gets the number copied into it when compiled, and keeps that copy until it is
 * compiled again. All IDs share the high half 0x7f06, and the low half rises by one per field from
 * 0x0000 to 0x0153, in the same order as the names sorted by character code.
 */
package com.motorola.zenvetra;

/**
 * Only static constants live here, and the final modifier together with the private constructor
 * leaves reading them as the sole use. A caller hands a field to a lookup such as
 * Context.getColor(int) or Resources.getColor(int, Theme). That call returns the packed ARGB value
 * for the current configuration and theme, or throws Resources.NotFoundException when the running
 * package has no entry for that ID. Passing a field directly to a method that wants a color, such
 * as TextView.setTextColor(int), paints with the ID's own bits instead of the color.
 */
public final class R$color {
  /**
   * The list starts at low half 0x0000 and each next field adds exactly one, so a field's
   * zero-based position equals its low 16 bits. This one is position 0, and window_background, the
   * 340th field, is 0x0153, which is 339.
   */
  public static final int aa_activity_bg = 0x7f060000;

  /**
   * Dark and light forms of a name are two separate fields with separate IDs, here 0x0001 and
   * 0x0002; the _dark one sorts first because 'd' (100) is below 'l' (108). Which form is used
   * depends on which field the calling code names, since neither constant refers to the other.
   */
  public static final int abc_background_cache_hint_selector_material_dark = 0x7f060001;

  public static final int abc_background_cache_hint_selector_material_light = 0x7f060002;

  public static final int abc_btn_colored_borderless_text_material = 0x7f060003;

  public static final int abc_btn_colored_text_material = 0x7f060004;

  public static final int abc_color_highlight_material = 0x7f060005;

  public static final int abc_decor_view_status_guard = 0x7f060006;

  public static final int abc_decor_view_status_guard_light = 0x7f060007;

  public static final int abc_hint_foreground_material_dark = 0x7f060008;

  public static final int abc_hint_foreground_material_light = 0x7f060009;

  public static final int abc_primary_text_disable_only_material_dark = 0x7f06000a;

  public static final int abc_primary_text_disable_only_material_light = 0x7f06000b;

  public static final int abc_primary_text_material_dark = 0x7f06000c;

  public static final int abc_primary_text_material_light = 0x7f06000d;

  public static final int abc_search_url_text = 0x7f06000e;

  public static final int abc_search_url_text_normal = 0x7f06000f;

  public static final int abc_search_url_text_pressed = 0x7f060010;

  public static final int abc_search_url_text_selected = 0x7f060011;

  public static final int abc_secondary_text_material_dark = 0x7f060012;

  public static final int abc_secondary_text_material_light = 0x7f060013;

  public static final int abc_tint_btn_checkable = 0x7f060014;

  public static final int abc_tint_default = 0x7f060015;

  public static final int abc_tint_edittext = 0x7f060016;

  public static final int abc_tint_seek_thumb = 0x7f060017;

  public static final int abc_tint_spinner = 0x7f060018;

  public static final int abc_tint_switch_track = 0x7f060019;

  /**
   * Ordering follows character codes, not word breaks. abc_tint_switch_track (0x0019) precedes
   * ac_bg because 'b' (98) is below 'c' (99), and ac_bg precedes accent_material_dark (0x001b)
   * because '_' (95) is below 'c' (99).
   */
  public static final int ac_bg = 0x7f06001a;

  public static final int accent_material_dark = 0x7f06001b;

  public static final int accent_material_light = 0x7f06001c;

  public static final int action_bar_icon = 0x7f06001d;

  public static final int activity_bg = 0x7f06001e;

  public static final int androidx_core_ripple_material_light = 0x7f06001f;

  public static final int androidx_core_secondary_text_default_material_light = 0x7f060020;

  public static final int background_floating_material_dark = 0x7f060021;

  public static final int background_floating_material_light = 0x7f060022;

  public static final int background_material_dark = 0x7f060023;

  public static final int background_material_light = 0x7f060024;

  public static final int bottom_bg = 0x7f060025;

  public static final int bright_foreground_disabled_material_dark = 0x7f060026;

  public static final int bright_foreground_disabled_material_light = 0x7f060027;

  public static final int bright_foreground_inverse_material_dark = 0x7f060028;

  public static final int bright_foreground_inverse_material_light = 0x7f060029;

  public static final int bright_foreground_material_dark = 0x7f06002a;

  public static final int bright_foreground_material_light = 0x7f06002b;

  public static final int btn_see_how_it_work_bg = 0x7f06002c;

  public static final int button_material_dark = 0x7f06002d;

  public static final int button_material_light = 0x7f06002e;

  public static final int button_text = 0x7f06002f;

  /**
   * button_text (0x002f) sits just before button_text_color (0x0030) because a name that is a
   * prefix of a longer one sorts first; they are two unrelated constants, so code must name the
   * one it means.
   */
  public static final int button_text_color = 0x7f060030;

  public static final int card_view_bg = 0x7f060031;

  public static final int cardview_dark_background = 0x7f060032;

  public static final int cardview_light_background = 0x7f060033;

  public static final int cardview_shadow_end_color = 0x7f060034;

  public static final int cardview_shadow_start_color = 0x7f060035;

  public static final int checkbox_themeable_attribute_color = 0x7f060036;

  /**
   * Capital letters sort below the underscore: 'A' (65) and 'P' (80) are under '_' (95), so
   * colorAccent, colorPrimary and colorPrimaryDark take 0x0037 to 0x0039 before
   * color_bubble_background gets 0x003a. Java names are case-sensitive, so callers must write the
   * capitals exactly as they appear here.
   */
  public static final int colorAccent = 0x7f060037;

  public static final int colorPrimary = 0x7f060038;

  public static final int colorPrimaryDark = 0x7f060039;

  public static final int color_bubble_background = 0x7f06003a;

  public static final int color_close_icon = 0x7f06003b;

  public static final int color_cover_window = 0x7f06003c;

  public static final int color_cover_window_forbidden = 0x7f06003d;

  /**
   * color_file_transfer_device_name (0x003e) and file_transfer_device_name (0x007b) are different
   * fields with different IDs, and this class holds nothing that ties the colors they resolve to
   * together.
   */
  public static final int color_file_transfer_device_name = 0x7f06003e;

  public static final int color_file_transfer_diver = 0x7f06003f;

  public static final int color_file_transfer_scaning_center = 0x7f060040;

  public static final int color_file_transfer_status_sending_text = 0x7f060041;

  public static final int color_navigation_background = 0x7f060042;

  public static final int color_title_bar = 0x7f060043;

  public static final int common_bth_bg = 0x7f060044;

  public static final int common_switch_thumb_checked = 0x7f060045;

  public static final int common_switch_thumb_no_checked = 0x7f060046;

  public static final int common_switch_track_off = 0x7f060047;

  public static final int common_switch_track_on = 0x7f060048;

  public static final int design_bottom_navigation_shadow_color = 0x7f060049;

  public static final int design_box_stroke_color = 0x7f06004a;

  public static final int design_dark_default_color_background = 0x7f06004b;

  public static final int design_dark_default_color_error = 0x7f06004c;

  public static final int design_dark_default_color_on_background = 0x7f06004d;

  public static final int design_dark_default_color_on_error = 0x7f06004e;

  public static final int design_dark_default_color_on_primary = 0x7f06004f;

  public static final int design_dark_default_color_on_secondary = 0x7f060050;

  public static final int design_dark_default_color_on_surface = 0x7f060051;

  public static final int design_dark_default_color_primary = 0x7f060052;

  public static final int design_dark_default_color_primary_dark = 0x7f060053;

  public static final int design_dark_default_color_primary_variant = 0x7f060054;

  public static final int design_dark_default_color_secondary = 0x7f060055;

  public static final int design_dark_default_color_secondary_variant = 0x7f060056;

  public static final int design_dark_default_color_surface = 0x7f060057;

  public static final int design_default_color_background = 0x7f060058;

  public static final int design_default_color_error = 0x7f060059;

  public static final int design_default_color_on_background = 0x7f06005a;

  public static final int design_default_color_on_error = 0x7f06005b;

  public static final int design_default_color_on_primary = 0x7f06005c;

  public static final int design_default_color_on_secondary = 0x7f06005d;

  public static final int design_default_color_on_surface = 0x7f06005e;

  public static final int design_default_color_primary = 0x7f06005f;

  public static final int design_default_color_primary_dark = 0x7f060060;

  public static final int design_default_color_primary_variant = 0x7f060061;

  public static final int design_default_color_secondary = 0x7f060062;

  public static final int design_default_color_secondary_variant = 0x7f060063;

  public static final int design_default_color_surface = 0x7f060064;

  public static final int design_error = 0x7f060065;

  public static final int design_fab_shadow_end_color = 0x7f060066;

  public static final int design_fab_shadow_mid_color = 0x7f060067;

  public static final int design_fab_shadow_start_color = 0x7f060068;

  public static final int design_fab_stroke_end_inner_color = 0x7f060069;

  public static final int design_fab_stroke_end_outer_color = 0x7f06006a;

  public static final int design_fab_stroke_top_inner_color = 0x7f06006b;

  public static final int design_fab_stroke_top_outer_color = 0x7f06006c;

  public static final int design_icon_tint = 0x7f06006d;

  public static final int design_snackbar_background_color = 0x7f06006e;

  public static final int dim_foreground_disabled_material_dark = 0x7f06006f;

  public static final int dim_foreground_disabled_material_light = 0x7f060070;

  public static final int dim_foreground_material_dark = 0x7f060071;

  public static final int dim_foreground_material_light = 0x7f060072;

  public static final int display_desc = 0x7f060073;

  public static final int display_mc_device_name = 0x7f060074;

  public static final int divider_bg = 0x7f060075;

  public static final int error_color_material_dark = 0x7f060076;

  public static final int error_color_material_light = 0x7f060077;

  public static final int file_transfer_common_status_text = 0x7f060078;

  public static final int file_transfer_complete_color = 0x7f060079;

  public static final int file_transfer_des_text = 0x7f06007a;

  public static final int file_transfer_device_name = 0x7f06007b;

  public static final int file_transfer_diver = 0x7f06007c;

  public static final int file_transfer_scaning_color = 0x7f06007d;

  public static final int file_transfer_status_sending_text = 0x7f06007e;

  public static final int file_transfer_top_text_title = 0x7f06007f;

  public static final int fixed_error_color = 0x7f060080;

  public static final int foreground_material_dark = 0x7f060081;

  public static final int foreground_material_light = 0x7f060082;

  public static final int highlighted_text_material_dark = 0x7f060083;

  public static final int highlighted_text_material_light = 0x7f060084;

  public static final int icon_nav_gray = 0x7f060085;

  public static final int icon_note = 0x7f060086;

  public static final int illustration_bg = 0x7f060087;

  public static final int illustration_file_sub_bg = 0x7f060088;

  public static final int indicator_no_select = 0x7f060089;

  public static final int main_action_icon_tint = 0x7f06008a;

  public static final int main_connect_hook = 0x7f06008b;

  public static final int main_connect_hook_bg = 0x7f06008c;

  public static final int main_corner_icon_bg = 0x7f06008d;

  /**
   * main_corner_icon_bg_color (0x008e) falls between main_corner_icon_bg (0x008d) and
   * main_corner_icon_bg_connected (0x008f). The shorter prefix name sorts first, and at the first
   * differing letter of color and connected, 'l' (108) is below 'n' (110).
   */
  public static final int main_corner_icon_bg_color = 0x7f06008e;

  public static final int main_corner_icon_bg_connected = 0x7f06008f;

  public static final int main_corner_icon_bg_normal = 0x7f060090;

  public static final int main_download_link = 0x7f060091;

  public static final int main_icon_fill = 0x7f060092;

  public static final int main_icon_fill_connected = 0x7f060093;

  public static final int main_next_icon = 0x7f060094;

  public static final int main_next_icon_bg = 0x7f060095;

  public static final int main_see_how_it_works = 0x7f060096;

  public static final int main_summary_text_normal = 0x7f060097;

  public static final int main_summary_text_selected = 0x7f060098;

  /**
   * Worked check of the position rule: main_title_text has low half 0x0099, which is 153, so it is
   * the 154th field from the top, after the 153 fields that precede it.
   */
  public static final int main_title_text = 0x7f060099;

  public static final int material_blue_grey_800 = 0x7f06009a;

  public static final int material_blue_grey_900 = 0x7f06009b;

  public static final int material_blue_grey_950 = 0x7f06009c;

  public static final int material_deep_teal_200 = 0x7f06009d;

  public static final int material_deep_teal_500 = 0x7f06009e;

  public static final int material_grey_100 = 0x7f06009f;

  public static final int material_grey_300 = 0x7f0600a0;

  public static final int material_grey_50 = 0x7f0600a1;

  public static final int material_grey_600 = 0x7f0600a2;

  public static final int material_grey_800 = 0x7f0600a3;

  public static final int material_grey_850 = 0x7f0600a4;

  public static final int material_grey_900 = 0x7f0600a5;

  public static final int material_on_background_disabled = 0x7f0600a6;

  public static final int material_on_background_emphasis_high_type = 0x7f0600a7;

  public static final int material_on_background_emphasis_medium = 0x7f0600a8;

  public static final int material_on_primary_disabled = 0x7f0600a9;

  public static final int material_on_primary_emphasis_high_type = 0x7f0600aa;

  public static final int material_on_primary_emphasis_medium = 0x7f0600ab;

  public static final int material_on_surface_disabled = 0x7f0600ac;

  public static final int material_on_surface_emphasis_high_type = 0x7f0600ad;

  public static final int material_on_surface_emphasis_medium = 0x7f0600ae;

  public static final int material_on_surface_stroke = 0x7f0600af;

  public static final int material_slider_active_tick_marks_color = 0x7f0600b0;

  public static final int material_slider_active_track_color = 0x7f0600b1;

  public static final int material_slider_halo_color = 0x7f0600b2;

  public static final int material_slider_inactive_tick_marks_color = 0x7f0600b3;

  public static final int material_slider_inactive_track_color = 0x7f0600b4;

  public static final int material_slider_thumb_color = 0x7f0600b5;

  public static final int more_overflow_menu = 0x7f0600b6;

  public static final int mtrl_bottom_nav_colored_item_tint = 0x7f0600b7;

  public static final int mtrl_bottom_nav_colored_ripple_color = 0x7f0600b8;

  public static final int mtrl_bottom_nav_item_tint = 0x7f0600b9;

  public static final int mtrl_bottom_nav_ripple_color = 0x7f0600ba;

  public static final int mtrl_btn_bg_color_selector = 0x7f0600bb;

  public static final int mtrl_btn_ripple_color = 0x7f0600bc;

  public static final int mtrl_btn_stroke_color_selector = 0x7f0600bd;

  public static final int mtrl_btn_text_btn_bg_color_selector = 0x7f0600be;

  public static final int mtrl_btn_text_btn_ripple_color = 0x7f0600bf;

  public static final int mtrl_btn_text_color_disabled = 0x7f0600c0;

  public static final int mtrl_btn_text_color_selector = 0x7f0600c1;

  public static final int mtrl_btn_transparent_bg_color = 0x7f0600c2;

  public static final int mtrl_calendar_item_stroke_color = 0x7f0600c3;

  public static final int mtrl_calendar_selected_range = 0x7f0600c4;

  public static final int mtrl_card_view_foreground = 0x7f0600c5;

  public static final int mtrl_card_view_ripple = 0x7f0600c6;

  public static final int mtrl_chip_background_color = 0x7f0600c7;

  public static final int mtrl_chip_close_icon_tint = 0x7f0600c8;

  public static final int mtrl_chip_ripple_color = 0x7f0600c9;

  public static final int mtrl_chip_surface_color = 0x7f0600ca;

  public static final int mtrl_chip_text_color = 0x7f0600cb;

  public static final int mtrl_choice_chip_background_color = 0x7f0600cc;

  public static final int mtrl_choice_chip_ripple_color = 0x7f0600cd;

  public static final int mtrl_choice_chip_text_color = 0x7f0600ce;

  public static final int mtrl_error = 0x7f0600cf;

  public static final int mtrl_fab_bg_color_selector = 0x7f0600d0;

  public static final int mtrl_fab_icon_text_color_selector = 0x7f0600d1;

  public static final int mtrl_fab_ripple_color = 0x7f0600d2;

  public static final int mtrl_filled_background_color = 0x7f0600d3;

  public static final int mtrl_filled_icon_tint = 0x7f0600d4;

  public static final int mtrl_filled_stroke_color = 0x7f0600d5;

  public static final int mtrl_indicator_text_color = 0x7f0600d6;

  public static final int mtrl_navigation_item_background_color = 0x7f0600d7;

  public static final int mtrl_navigation_item_icon_tint = 0x7f0600d8;

  public static final int mtrl_navigation_item_text_color = 0x7f0600d9;

  public static final int mtrl_on_primary_text_btn_text_color_selector = 0x7f0600da;

  public static final int mtrl_outlined_icon_tint = 0x7f0600db;

  public static final int mtrl_outlined_stroke_color = 0x7f0600dc;

  public static final int mtrl_popupmenu_overlay_color = 0x7f0600dd;

  public static final int mtrl_scrim_color = 0x7f0600de;

  public static final int mtrl_tabs_colored_ripple_color = 0x7f0600df;

  public static final int mtrl_tabs_icon_color_selector = 0x7f0600e0;

  public static final int mtrl_tabs_icon_color_selector_colored = 0x7f0600e1;

  public static final int mtrl_tabs_legacy_text_color_selector = 0x7f0600e2;

  public static final int mtrl_tabs_ripple_color = 0x7f0600e3;

  public static final int mtrl_text_btn_text_color_selector = 0x7f0600e4;

  public static final int mtrl_textinput_default_box_stroke_color = 0x7f0600e5;

  public static final int mtrl_textinput_disabled_color = 0x7f0600e6;

  public static final int mtrl_textinput_filled_box_default_background_color = 0x7f0600e7;

  public static final int mtrl_textinput_focused_box_stroke_color = 0x7f0600e8;

  public static final int mtrl_textinput_hovered_box_stroke_color = 0x7f0600e9;

  public static final int navigation_color = 0x7f0600ea;

  public static final int notification_action_color_filter = 0x7f0600eb;

  public static final int notification_btn = 0x7f0600ec;

  public static final int notification_des = 0x7f0600ed;

  public static final int notification_icon_bg_color = 0x7f0600ee;

  public static final int notification_material_background_media_default_color = 0x7f0600ef;

  public static final int notification_text = 0x7f0600f0;

  /**
   * page_indicator_default (0x00f1) comes right before page_indicator_default_c (0x00f2), since a
   * shorter name that prefixes a longer one sorts first. The trailing _c is part of the name and
   * is used exactly as spelled.
   */
  public static final int page_indicator_default = 0x7f0600f1;

  public static final int page_indicator_default_c = 0x7f0600f2;

  public static final int page_indicator_selected = 0x7f0600f3;

  public static final int pb_bg = 0x7f0600f4;

  public static final int pb_fg = 0x7f0600f5;

  /**
   * pc_available is 0x00f6, which is 246, and sits at position 246. pb_bg and pb_fg just above it
   * come first because 'b' (98) is below 'c' (99).
   */
  public static final int pc_available = 0x7f0600f6;

  public static final int pc_desc_text = 0x7f0600f7;

  public static final int pc_item_background = 0x7f0600f8;

  public static final int pc_item_background_disable = 0x7f0600f9;

  public static final int pc_item_close_icon = 0x7f0600fa;

  public static final int pc_item_device_icon = 0x7f0600fb;

  public static final int pc_item_device_icon_disable = 0x7f0600fc;

  public static final int pc_item_device_name = 0x7f0600fd;

  public static final int pc_item_device_name_disable = 0x7f0600fe;

  public static final int pc_solution_orientation_list_selected_bg = 0x7f0600ff;

  public static final int pc_solution_orientation_list_text = 0x7f060100;

  public static final int pc_solution_orientation_list_unselected_bg = 0x7f060101;

  public static final int primary_dark_material_dark = 0x7f060102;

  public static final int primary_dark_material_light = 0x7f060103;

  public static final int primary_material_dark = 0x7f060104;

  public static final int primary_material_light = 0x7f060105;

  public static final int primary_text_default_material_dark = 0x7f060106;

  public static final int primary_text_default_material_light = 0x7f060107;

  public static final int primary_text_disabled_material_dark = 0x7f060108;

  public static final int primary_text_disabled_material_light = 0x7f060109;

  public static final int progress_bar_tint = 0x7f06010a;

  public static final int radio_off_tint = 0x7f06010b;

  public static final int radiobutton_themeable_attribute_color = 0x7f06010c;

  /**
   * rgb0 through rgbF show digit and letter order. rgb0 (0x010d) is a prefix of the rest, so it
   * leads. rgb0195BA beats rgb09D3E2 because '1' (49) is below '9' (57), and rgb0_opacity12
   * follows both because '_' (95) is above the digits. rgbF (0x0114) ends the run because 'F' (70)
   * is above '2' (50). The text after rgb is only part of a name; these fields hold resource IDs,
   * not colors.
   */
  public static final int rgb0 = 0x7f06010d;

  public static final int rgb0195BA = 0x7f06010e;

  public static final int rgb0195BA_opacity12 = 0x7f06010f;

  public static final int rgb09D3E2 = 0x7f060110;

  public static final int rgb0_opacity12 = 0x7f060111;

  public static final int rgb0_opacity38 = 0x7f060112;

  public static final int rgb282E30 = 0x7f060113;

  public static final int rgbF = 0x7f060114;

  public static final int ripple_material_dark = 0x7f060115;

  public static final int ripple_material_light = 0x7f060116;

  public static final int save_new_folder_error = 0x7f060117;

  public static final int save_toolbar_bg = 0x7f060118;

  public static final int secondary_text_default_material_dark = 0x7f060119;

  public static final int secondary_text_default_material_light = 0x7f06011a;

  public static final int secondary_text_disabled_material_dark = 0x7f06011b;

  public static final int secondary_text_disabled_material_light = 0x7f06011c;

  /**
   * Because each field is a constant expression, these can serve as case labels in a switch on an
   * int. A duplicate label there is a compile error, but no two fields here share a value, since
   * each one steps one above the last.
   */
  public static final int selector_bg_paired_action = 0x7f06011d;

  public static final int selector_common_btn = 0x7f06011e;

  public static final int selector_common_switch_thumb = 0x7f06011f;

  public static final int selector_main_corner_icon_bg = 0x7f060120;

  public static final int selector_main_item_icon = 0x7f060121;

  public static final int selector_main_summary = 0x7f060122;

  public static final int selector_pc_list_item_background = 0x7f060123;

  public static final int selector_pc_list_item_icon = 0x7f060124;

  public static final int selector_radio_off_tint = 0x7f060125;

  public static final int selector_radio_on_tint = 0x7f060126;

  public static final int selector_settings_item_text = 0x7f060127;

  public static final int selector_text_paired_action = 0x7f060128;

  /**
   * selector_welcome_next_button_bg is 0x0129, which is 256 plus 41, or 297, so exactly 297 fields
   * precede it.
   */
  public static final int selector_welcome_next_button_bg = 0x7f060129;

  /**
   * sending_background, sending_other_status_background and sending_success_status_background are
   * separate IDs 0x012a to 0x012c. The 'b' (98) sorts first, and the 'o' (111) in other sorts
   * below the 's' (115) in success.
   */
  public static final int sending_background = 0x7f06012a;

  public static final int sending_other_status_background = 0x7f06012b;

  public static final int sending_success_status_background = 0x7f06012c;

  public static final int separator_background_color = 0x7f06012d;

  public static final int separator_frame_color = 0x7f06012e;

  public static final int separator_text_color = 0x7f06012f;

  public static final int service_connected_quality = 0x7f060130;

  public static final int service_connected_quality_bg = 0x7f060131;

  public static final int service_connected_resolution = 0x7f060132;

  public static final int service_connected_resolution_bg = 0x7f060133;

  public static final int service_connected_stop_text = 0x7f060134;

  public static final int service_connected_summary = 0x7f060135;

  public static final int service_connected_time = 0x7f060136;

  public static final int service_connected_time_bg = 0x7f060137;

  public static final int service_connected_title = 0x7f060138;

  public static final int setting_item_desc = 0x7f060139;

  public static final int setting_item_title = 0x7f06013a;

  public static final int switch_thumb_disabled_material_dark = 0x7f06013b;

  public static final int switch_thumb_disabled_material_light = 0x7f06013c;

  public static final int switch_thumb_material_dark = 0x7f06013d;

  public static final int switch_thumb_material_light = 0x7f06013e;

  public static final int switch_thumb_normal_material_dark = 0x7f06013f;

  public static final int switch_thumb_normal_material_light = 0x7f060140;

  /**
   * test_mtrl_calendar_day and test_mtrl_calendar_day_selected (0x0141, 0x0142) are ordinary
   * constants like the rest, and their prefix changes nothing about how they compile or are passed
   * to a lookup.
   */
  public static final int test_mtrl_calendar_day = 0x7f060141;

  public static final int test_mtrl_calendar_day_selected = 0x7f060142;

  public static final int toolbar_foreground = 0x7f060143;

  public static final int tooltip_background_dark = 0x7f060144;

  public static final int tooltip_background_light = 0x7f060145;

  public static final int tutorial_action_text_disabled = 0x7f060146;

  public static final int tutorial_action_text_enabled = 0x7f060147;

  public static final int tutorial_bg = 0x7f060148;

  public static final int tutorial_icon = 0x7f060149;

  /**
   * wel_enter_l_bg (0x014a) precedes wel_enter_v_bg (0x014b) because 'l' (108) is below 'v' (118);
   * the single letters are part of the names and are used as they stand.
   */
  public static final int wel_enter_l_bg = 0x7f06014a;

  public static final int wel_enter_v_bg = 0x7f06014b;

  public static final int wel_enter_v_text = 0x7f06014c;

  public static final int wel_fill_btn_text = 0x7f06014d;

  public static final int wel_navigation_color = 0x7f06014e;

  public static final int wel_sub_title_text = 0x7f06014f;

  public static final int wel_title_land_text = 0x7f060150;

  public static final int wel_title_text = 0x7f060151;

  /**
   * welcome_agree_button_bg_disable follows every wel_ field because the 'c' (99) after "wel" is
   * above '_' (95). That is why it gets 0x0152, right after wel_title_text's 0x0151.
   */
  public static final int welcome_agree_button_bg_disable = 0x7f060152;

  /**
   * Last field, at 0x0153. No field here equals 0, which Android keeps as Resources.ID_NULL for no
   * resource, so a zero stored where one of these IDs is expected never matches any constant in
   * this class.
   */
  public static final int window_background = 0x7f060153;

  /**
   * Declaring this constructor stops Java from adding a default public one, so new R$color()
   * compiles only inside this class. Because the class is also final, no subclass can call it, and
   * the static fields need no instance anyway.
   */
  private R$color() {}
}
