/*
 * Holds a flat table of named int constants that other code reads by name, with no methods or
 * instance state. Most values are literal compile-time constants, but four are blank finals that
 * get their values only when the class initializer runs.
 */
package app.view;

/**
 * Declared final and given only static members, so an instance of it would carry no state.
 */
public final class ViewIds {

    /**
     * Fields initialized with a literal are compile-time constants, so javac copies their values
     * into every class that reads them, and changing one means recompiling those readers. Across
     * the whole table the values rise in declaration order and no two are equal: for example,
     * action_bar is 2131296367 and action_bar_activity_content is 2131296368.
     */
    public static final int action_bar = 2131296367;
    public static final int action_bar_activity_content = 2131296368;
    public static final int action_bar_container = 2131296369;
    public static final int action_bar_root = 2131296370;
    public static final int action_bar_spinner = 2131296371;
    public static final int action_bar_subtitle = 2131296372;
    public static final int action_bar_title = 2131296373;
    public static final int action_context_bar = 2131296377;
    public static final int action_menu_divider = 2131296392;
    public static final int action_menu_presenter = 2131296393;
    public static final int action_mode_bar = 2131296394;
    public static final int action_mode_bar_stub = 2131296395;
    public static final int action_mode_close_button = 2131296396;
    public static final int activity_chooser_view_content = 2131296407;
    public static final int always = 2131296414;
    public static final int beginning = 2131296424;
    public static final int checkbox = 2131296534;
    public static final int collapseActionView = 2131296551;
    public static final int decor_content_parent = 2131296584;
    public static final int default_activity_button = 2131296585;
    public static final int disableHome = 2131296598;
    public static final int edit_query = 2131296612;
    public static final int end = 2131296628;
    public static final int expand_activities_button = 2131296654;
    public static final int expanded_menu = 2131296655;
    public static final int home = 2131296684;
    public static final int homeAsUp = 2131296685;
    public static final int icon = 2131296687;
    public static final int ifRoom = 2131296691;
    public static final int image = 2131296692;
    /**
     * This is a blank final with no initializer here; it gets its value in the static block.
     * Because it is not a constant expression, it cannot be used as a switch case label or an
     * annotation value, and readers fetch it at run time.
     */
    public static final int ivTriangle;
    public static final int listMode = 2131296899;
    public static final int list_item = 2131296905;
    public static final int llContent;
    public static final int middle = 2131296930;
    public static final int never = 2131296942;
    public static final int none = 2131296945;
    public static final int normal = 2131296946;
    public static final int progress_circular = 2131296982;
    public static final int progress_horizontal = 2131296985;
    public static final int radio = 2131296990;
    public static final int rlOutsideBackground;
    public static final int rlParentForAnimate = 2131297027;
    public static final int search_badge = 2131297042;
    public static final int search_bar = 2131297043;
    public static final int search_button = 2131297044;
    public static final int search_close_btn = 2131297045;
    public static final int search_edit_frame = 2131297046;
    public static final int search_go_btn = 2131297047;
    public static final int search_mag_icon = 2131297048;
    public static final int search_plate = 2131297049;
    public static final int search_src_text = 2131297050;
    public static final int search_voice_btn = 2131297051;
    public static final int shape_id;
    public static final int shortcut = 2131297060;
    public static final int showCustom = 2131297061;
    public static final int showHome = 2131297062;
    public static final int showTitle = 2131297063;
    public static final int split_action_bar = 2131297082;
    public static final int submit_area = 2131297093;
    public static final int tabMode = 2131297099;
    public static final int title = 2131297208;
    public static final int up = 2131297363;
    public static final int useLogo = 2131297365;
    public static final int withText = 2131297381;
    public static final int wrap_content = 2131297383;

    static {
        // Each of the four blank finals must be assigned exactly once in this block, or
        // compilation fails. ivTriangle gets 2131296794, which still fits the rising order between
        // image (2131296692) and listMode (2131296899).
        ivTriangle = 2131296794;
        llContent = 2131296909;
        rlOutsideBackground = 2131297026;
        shape_id = 2131297059;
    }
}
