package cardreader.feature;

/** Layouts of the card-reader screens. */
public final class LayoutIds {
    public static final int appListItem = R.layout.app_list_item;
    public static final int bluetoothEnableFragment = R.layout.bluetooth_enable_fragment;
    public static final int cardPaymentFragment = R.layout.card_payment_fragment;
    public static final int contrastModeOption = R.layout.contrast_mode_option;
    public static final int errorFragment = R.layout.error_fragment;
    public static final int fragmentContrastMode = R.layout.fragment_contrast_mode;
    public static final int fragmentError = R.layout.fragment_error;
    public static final int fragmentProcessing = R.layout.fragment_processing;
    public static final int fragmentReaderLoading = R.layout.fragment_reader_loading;
    public static final int fragmentReaderStatus = R.layout.fragment_reader_status;
    public static final int fragmentTippingSettings = R.layout.fragment_tipping_settings_screen;
    public static final int fragment_payment = R.layout.fragment_payment;
    public static final int fragment_refund = R.layout.fragment_refund;
    public static final int fragment_signature_layout = R.layout.fragment_signature_layout;
    public static final int fragment_success_layout = R.layout.fragment_success_layout;
    public static final int fragment_tipping = R.layout.fragment_card_tipping;
    public static final int fragment_tipping_host = R.layout.fragment_tipping_settings_host;
    public static final int fragment_tipping_settings = R.layout.fragment_tipping_settings;
    public static final int installmentHeaderItem = R.layout.installment_header_item;
    public static final int installmentOptionItem = R.layout.installment_option_item;
    public static final int itemListHeader = R.layout.item_list_header;
    public static final int itemListItem = R.layout.item_list_item;
    public static final int paymentFragment = R.layout.payment_fragment;
    public static final int paymentHost = R.layout.payment_host;
    public static final int pinEntry = R.layout.pin_entry;
    public static final int predefinedOptions = R.layout.predefined_options;
    public static final int readerConnection = R.layout.reader_connection;
    public static final int readerInfoDetailTextItem = R.layout.reader_info_detail_text_item;
    public static final int readerInfoFragment = R.layout.reader_info_fragment;
    public static final int readerInfoPresentationItem = R.layout.reader_info_presentation_item;
    public static final int readerInfoUpdatingItem = R.layout.reader_info_updating_item;
    public static final int readerList = R.layout.reader_list;
    public static final int readerListFooter = R.layout.reader_list_footer;
    public static final int readerListHeader = R.layout.reader_list_header;
    public static final int readerListItem = R.layout.reader_list_item;
    public static final int readerProgress = R.layout.reader_progress;
    public static final int readerProgressFragment = R.layout.reader_progress_fragment;
    public static final int receiptFragment = R.layout.receipt_fragment;
    public static final int refundFragment = R.layout.refund_fragment;
    public static final int statusFrame = R.layout.status_frame;
    public static final int supportFragment = R.layout.support_fragment;
    public static final int tippingCustomAmount = R.layout.tipping_custom_amount;
    public static final int tippingSettingsModal = R.layout.tipping_settings_modal;
}
