package android.support.transition;

public final class R {
  public static final class id {
    public static final int action_container = 2131296276;
    public static final int action_divider = 2131296278;
    public static final int action_image = 2131296279;
    public static final int action_text = 2131296285;
    public static final int actions = 2131296286;
    public static final int async = 2131296298;
    public static final int blocking = 2131296310;
    public static final int chronometer = 2131296350;
    public static final int forever = 2131296457;
    public static final int ghost_view = 2131296463;
    public static final int icon = 2131296470;
    public static final int icon_group = 2131296471;
    public static final int info = 2131296480;
    public static final int italic = 2131296487;
    public static final int line1 = 2131296496;
    public static final int line3 = 2131296497;
    public static final int normal = 2131296572;
    public static final int notification_background = 2131296573;
    public static final int notification_main_column = 2131296574;
    public static final int notification_main_column_container = 2131296575;
    public static final int parent_matrix = 2131296586;
    public static final int right_icon = 2131296614;
    public static final int right_side = 2131296615;
    public static final int save_image_matrix = 2131296617;
    public static final int save_non_transition_alpha = 2131296618;
    public static final int save_scale_type = 2131296619;
    public static final int tag_transition_group = 2131296667;
    public static final int text = 2131296668;
    public static final int text2 = 2131296669;
    public static final int time = 2131296678;
    public static final int title = 2131296679;
    public static final int transition_current_scene = 2131296688;
    public static final int transition_layout_save = 2131296689;
    public static final int transition_position = 2131296690;
    public static final int transition_scene_layoutid_cache = 2131296691;
    public static final int transition_transform = 2131296692;
  }
}
