/*
 * Collects int view and resource ids as static constants. A block of letter-named fields holds
 * literal values, and the named fields after it take their values from R.id classes. A static
 * final int set from a literal is a compile-time constant that javac copies into each class using
 * it. A changed value here therefore reaches a caller only once that caller is recompiled.
 */
package app.resources;

/**
 * Every literal field is distinct. Taken in the order plain lowercase, plain uppercase, lowercase
 * 0, uppercase 0 and lowercase 1 names, the values strictly ascend, and each series starts just
 * above where the previous one ended.
 */
public final class ResourceIds {
   /**
    * The uppercase series runs from 2131428027 to 2131428719, right after resIdLowerZ at
    * 2131428026. Its values have gaps: resIdB is 2131428028, but resIdC jumps to 2131428030.
    */
   public static final int resIdA = 2131428027;
   /**
    * The uppercase 0 series spans 2131429467 to 2131429724 and continues from resIdLowerZ0 at
    * 2131429466. Its interleaving with the uppercase fields in the source is not its numeric
    * position.
    */
   public static final int resIdA0 = 2131429467;
   public static final int resIdB = 2131428028;
   public static final int resIdB0 = 2131429494;
   public static final int resIdC = 2131428030;
   public static final int resIdC0 = 2131429495;
   public static final int resIdD = 2131428102;
   public static final int resIdD0 = 2131429496;
   public static final int resIdE = 2131428103;
   public static final int resIdE0 = 2131429497;
   public static final int resIdF = 2131428104;
   public static final int resIdF0 = 2131429498;
   public static final int resIdG = 2131428105;
   public static final int resIdG0 = 2131429499;
   public static final int resIdH = 2131428127;
   public static final int resIdH0 = 2131429501;
   public static final int resIdI = 2131428642;
   public static final int resIdI0 = 2131429502;
   public static final int resIdJ = 2131428673;
   public static final int resIdJ0 = 2131429503;
   public static final int resIdK = 2131428674;
   public static final int resIdK0 = 2131429504;
   public static final int resIdL = 2131428675;
   public static final int resIdL0 = 2131429505;
   public static final int resIdM = 2131428676;
   public static final int resIdM0 = 2131429507;
   public static final int resIdN = 2131428677;
   public static final int resIdN0 = 2131429508;
   public static final int resIdO = 2131428678;
   public static final int resIdO0 = 2131429510;
   public static final int resIdP = 2131428679;
   public static final int resIdP0 = 2131429511;
   public static final int resIdQ = 2131428680;
   public static final int resIdQ0 = 2131429512;
   public static final int resIdR = 2131428681;
   public static final int resIdR0 = 2131429569;
   public static final int resIdS = 2131428704;
   public static final int resIdS0 = 2131429585;
   public static final int resIdT = 2131428705;
   public static final int resIdT0 = 2131429597;
   public static final int resIdU = 2131428706;
   public static final int resIdU0 = 2131429598;
   public static final int resIdV = 2131428707;
   public static final int resIdV0 = 2131429599;
   public static final int resIdW = 2131428708;
   public static final int resIdW0 = 2131429600;
   public static final int resIdX = 2131428709;
   public static final int resIdX0 = 2131429721;
   public static final int resIdY = 2131428718;
   public static final int resIdY0 = 2131429722;
   public static final int resIdZ = 2131428719;
   public static final int resIdZ0 = 2131429724;
   /**
    * The plain lowercase series is the lowest block, 2131427683 to 2131428026. A through M are
    * consecutive, ending at 2131427695, before the gaps begin.
    */
   public static final int resIdLowerA = 2131427683;
   /**
    * The lowercase 0 series starts at 2131428720, one above resIdZ at 2131428719, and ends at
    * 2131429466.
    */
   public static final int resIdLowerA0 = 2131428720;
   /**
    * The lowercase 1 series holds only A through H, from 2131429728 to 2131429888, and is the
    * highest literal block.
    */
   public static final int resIdLowerA1 = 2131429728;
   public static final int resIdLowerB = 2131427684;
   public static final int resIdLowerB0 = 2131428721;
   public static final int resIdLowerB1 = 2131429729;
   public static final int resIdLowerC = 2131427685;
   public static final int resIdLowerC0 = 2131428722;
   public static final int resIdLowerC1 = 2131429811;
   public static final int resIdLowerD = 2131427686;
   public static final int resIdLowerD0 = 2131428723;
   public static final int resIdLowerD1 = 2131429822;
   public static final int resIdLowerE = 2131427687;
   public static final int resIdLowerE0 = 2131428753;
   public static final int resIdLowerE1 = 2131429853;
   public static final int resIdLowerF = 2131427688;
   public static final int resIdLowerF0 = 2131428754;
   public static final int resIdLowerF1 = 2131429886;
   public static final int resIdLowerG = 2131427689;
   public static final int resIdLowerG0 = 2131428755;
   public static final int resIdLowerG1 = 2131429887;
   public static final int resIdLowerH = 2131427690;
   public static final int resIdLowerH0 = 2131428756;
   public static final int resIdLowerH1 = 2131429888;
   /**
    * From resIdLowerI on, lowercase names come only in plain and 0 forms, since the 1 series stops
    * at resIdLowerH1.
    */
   public static final int resIdLowerI = 2131427691;
   public static final int resIdLowerI0 = 2131428757;
   public static final int resIdLowerJ = 2131427692;
   public static final int resIdLowerJ0 = 2131428758;
   public static final int resIdLowerK = 2131427693;
   public static final int resIdLowerK0 = 2131428759;
   public static final int resIdLowerL = 2131427694;
   public static final int resIdLowerL0 = 2131428760;
   public static final int resIdLowerM = 2131427695;
   public static final int resIdLowerM0 = 2131428782;
   public static final int resIdLowerN = 2131427741;
   public static final int resIdLowerN0 = 2131428783;
   public static final int resIdLowerO = 2131427934;
   public static final int resIdLowerO0 = 2131428799;
   public static final int resIdLowerP = 2131427948;
   public static final int resIdLowerP0 = 2131428884;
   public static final int resIdLowerQ = 2131427959;
   public static final int resIdLowerQ0 = 2131428885;
   public static final int resIdLowerR = 2131427996;
   public static final int resIdLowerR0 = 2131428886;
   public static final int resIdLowerS = 2131427997;
   public static final int resIdLowerS0 = 2131428887;
   public static final int resIdLowerT = 2131428001;
   public static final int resIdLowerT0 = 2131429432;
   public static final int resIdLowerU = 2131428002;
   public static final int resIdLowerU0 = 2131429433;
   public static final int resIdLowerV = 2131428003;
   public static final int resIdLowerV0 = 2131429435;
   public static final int resIdLowerW = 2131428004;
   public static final int resIdLowerW0 = 2131429436;
   public static final int resIdLowerX = 2131428005;
   public static final int resIdLowerX0 = 2131429437;
   public static final int resIdLowerY = 2131428006;
   public static final int resIdLowerY0 = 2131429438;
   public static final int resIdLowerZ = 2131428026;
   public static final int resIdLowerZ0 = 2131429466;
    /**
     * From here on, values come from R.id fields rather than literals. Unqualified R resolves in
     * package app.resources, and the kit_, textinput_ and modal_ ids are read from it.
     */
    public static final int contentContainer = R.id.kit_contentContainer;
    public static final int errorText = R.id.textinput_error;
    /**
     * helperText and helperTextView both hold R.id.textinput_helper_text, so the two fields are
     * equal.
     */
    public static final int helperText = R.id.textinput_helper_text;
    public static final int helperTextView = R.id.textinput_helper_text;
    public static final int leading_message_icon = R.id.kit_leading_message_icon;
    public static final int loader_description_textview = R.id.kit_loader_description_textview;
    public static final int loader_spinner_imageview = R.id.kit_loader_spinner_imageview;
    public static final int message_description = R.id.kit_message_description;
    public static final int message_link_button = R.id.kit_message_link_button;
    public static final int message_title = R.id.kit_message_title;
    public static final int pageIndicatorDotsContainer = R.id.kit_pageIndicatorDotsContainer;
    public static final int pageIndicatorDotsHorizontalScrollview = R.id.kit_pageIndicatorDotsHorizontalScrollview;
    public static final int pageIndicatorNavigatorLeft = R.id.kit_pageIndicatorNavigatorLeft;
    public static final int pageIndicatorNavigatorRight = R.id.kit_pageIndicatorNavigatorRight;
    public static final int selectButton = R.id.kit_selectButton;
    public static final int selectButtonTextView = R.id.kit_selectButtonTextView;
    public static final int textFieldEditText = R.id.kit_textFieldEditText;
    public static final int textFieldLayout = R.id.kit_textFieldLayout;
    public static final int trailing_message_icon = R.id.kit_trailing_message_icon;
    public static final int itemCheckbox = R.id.kit_itemCheckbox;
    public static final int itemDescription = R.id.kit_itemDescription;
    public static final int itemIcon = R.id.kit_itemIcon;
    public static final int itemRadioButton = R.id.kit_itemRadioButton;
    public static final int itemTitle = R.id.kit_itemTitle;
    public static final int optionList = R.id.kit_optionList;
    public static final int ctaButton = R.id.kit_ctaButton;
    public static final int toolbar = R.id.kit_toolbar;
    /**
     * The modal_ ids come from the same unqualified R as the kit_ ids above.
     */
    public static final int coordinatorLayout = R.id.modal_coordinatorLayout;
    public static final int bottomSheet = R.id.modal_bottomSheet;
    public static final int appBarLayout = R.id.modal_appBarLayout;
    public static final int bottomBar = R.id.modal_bottomBar;
    public static final int footer = R.id.modal_footer;
    public static final int primaryButton = R.id.modal_primaryButton;
    public static final int closeButton = R.id.modal_closeButton;
    /**
     * These four read qrc.R.id, a different R class from the one used above.
     */
    public static final int container = qrc.R.id.qrc_action_list_container;
    public static final int title = qrc.R.id.qrc_loading_title;
    public static final int subtitle = qrc.R.id.qrc_loading_subtitle;
    public static final int icon = qrc.R.id.qrc_loading_icon;
    /**
     * These four read cardreader.R.id, and their field names drop the bluetooth_enable_ prefix of
     * the source names: image holds bluetooth_enable_image.
     */
    public static final int description = cardreader.R.id.bluetooth_enable_description;
    public static final int image = cardreader.R.id.bluetooth_enable_image;
    public static final int button = cardreader.R.id.bluetooth_enable_button;
    public static final int statusImage = cardreader.R.id.bluetooth_enable_status_image;
}
