package androidx.fragment;

/** Fragment library resource IDs. */
public final class R {
  private R() {
  }

  public static final class id {
    public static int fragment_container_view_tag = 2131296449;
    public static int special_effects_controller_view_tag = 2131296650;
    public static int visible_removing_fragment_view_tag = 2131296745;

    private id() {
    }
  }

  public static final class anim {
    public static int fragment_fast_out_extra_slow_in = 2130771996;

    private anim() {
    }
  }

  public static final class animator {
    public static int fragment_close_enter = 2130837507;

    public static int fragment_close_exit = 2130837508;

    public static int fragment_fade_enter = 2130837509;

    public static int fragment_fade_exit = 2130837510;

    public static int fragment_open_enter = 2130837511;

    public static int fragment_open_exit = 2130837512;

    private animator() {
    }
  }

  /**
   * Styleable attribute arrays and their indices.
   */
  public static final class styleable {

    public static int[] Fragment = new int[] { 16842755, 16842960, 16842961 };

    /**
     * <attr name="android:name" />
     */
    public static int Fragment_android_name;

    /**
     * <attr name="android:id" />
     */
    public static int Fragment_android_id = 1;

    /**
     * <attr name="android:tag" />
     */
    public static int Fragment_android_tag = 2;

    public static int[] FragmentContainerView = new int[] { 16842755, 16842961 };

    /**
     * <attr name="android:name" />
     */
    public static int FragmentContainerView_android_name;

    /**
     * <attr name="android:tag" />
     */
    public static int FragmentContainerView_android_tag = 1;

    private styleable() {
    }
  }
}
