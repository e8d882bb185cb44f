/*
 * Holds integer dimension resource identifiers for browser action menus, compat buttons and
 * notification layouts, as static constants read by name.
 */
package androidx.browser;

/**
 * Declared abstract with only static members, so it is never instantiated and its values are read
 * directly from the class.
 */
public abstract class R$dimen {

  /**
   * These values are fixed identifiers, not sizes; the actual dimensions are looked up through the
   * platform's resources using these ids.
   */
  public static final int browser_actions_context_menu_max_width = 0x7f070053;
  public static final int browser_actions_context_menu_min_padding = 0x7f070054;
  public static final int compat_button_inset_horizontal_material = 0x7f070059;
  public static final int compat_button_inset_vertical_material = 0x7f07005a;
  public static final int compat_button_padding_horizontal_material = 0x7f07005b;
  public static final int compat_button_padding_vertical_material = 0x7f07005c;
  public static final int compat_control_corner_material = 0x7f07005d;
  public static final int compat_notification_large_icon_max_height = 0x7f07005e;
  public static final int compat_notification_large_icon_max_width = 0x7f07005f;
  public static final int notification_action_icon_size = 0x7f070187;
  public static final int notification_action_text_size = 0x7f070188;
  public static final int notification_big_circle_margin = 0x7f070189;
  public static final int notification_content_margin_start = 0x7f07018a;
  public static final int notification_large_icon_height = 0x7f07018b;
  public static final int notification_large_icon_width = 0x7f07018c;
  public static final int notification_main_column_padding_top = 0x7f07018d;
  public static final int notification_media_narrow_margin = 0x7f07018e;
  public static final int notification_right_icon_size = 0x7f07018f;
  public static final int notification_right_side_padding_top = 0x7f070190;
  public static final int notification_small_icon_background_padding = 0x7f070191;
  public static final int notification_small_icon_size_as_large = 0x7f070192;
  public static final int notification_subtext_size = 0x7f070193;
  public static final int notification_top_pad = 0x7f070194;
  public static final int notification_top_pad_large_text = 0x7f070195;
}
