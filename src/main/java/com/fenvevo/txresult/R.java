package com.fenvevo.txresult;

public final class R {
  private R() {}

  public static final class drawable {
    public static int sumup_ic_tx_cash_1 = 2131232190;

    public static int sumup_ic_tx_cash_2 = 2131232191;

    public static int sumup_ic_tx_error = 2131232192;

    public static int sumup_ic_tx_error_frame_1 = 2131232193;

    public static int sumup_ic_tx_error_frame_2 = 2131232194;

    public static int sumup_ic_tx_error_frame_3 = 2131232195;

    public static int sumup_ic_tx_error_frame_4 = 2131232196;

    public static int sumup_ic_tx_error_frame_5 = 2131232197;

    public static int sumup_ic_tx_error_frame_6 = 2131232198;

    public static int sumup_ic_tx_error_frame_7 = 2131232199;

    public static int sumup_ic_tx_gift_card = 2131232200;

    public static int sumup_ic_tx_refund_success = 2131232201;

    public static int sumup_ic_tx_success = 2131232202;

    public static int sumup_ic_tx_success_frame_1 = 2131232203;

    public static int sumup_ic_tx_success_frame_2 = 2131232204;

    public static int sumup_ic_tx_success_frame_3 = 2131232205;

    public static int sumup_ic_tx_success_frame_4 = 2131232206;

    public static int sumup_ic_tx_success_frame_5 = 2131232207;

    public static int sumup_ic_tx_success_frame_6 = 2131232208;

    public static int sumup_ic_tx_success_frame_7 = 2131232209;

    public static int sumup_ic_tx_warn = 2131232210;

    public static int sumup_ic_tx_warn_frame_1 = 2131232211;

    public static int sumup_ic_tx_warn_frame_2 = 2131232212;

    public static int sumup_ic_tx_warn_frame_3 = 2131232213;

    public static int sumup_ic_tx_warn_frame_4 = 2131232214;

    private drawable() {}
  }

  public static final class id {
    public static int btn_done = 2131427528;

    public static int btn_primary = 2131427539;

    public static int btn_print = 2131427540;

    public static int btn_print_gift_card = 2131427541;

    public static int btn_secondary = 2131427542;

    public static int btn_send_receipt = 2131427543;

    public static int btn_show_qr_code = 2131427544;

    public static int constraint_layout = 2131427623;

    public static int content_layout = 2131427650;

    public static int iv_icon = 2131427907;

    public static int iv_success = 2131427924;

    public static int lottie_success = 2131427960;

    public static int notification_and_buttons = 2131428065;

    public static int progress_bar = 2131428168;

    public static int receipt_title = 2131428197;

    public static int send_actions_header = 2131428263;

    public static int send_actions_layout = 2131428264;

    public static int success_widget_layout = 2131428342;

    public static int toast_notification = 2131428409;

    public static int transaction_details_view = 2131428436;

    public static int tv_amount = 2131428451;

    public static int tv_description = 2131428461;

    public static int tv_details = 2131428462;

    public static int tv_refund_details = 2131428495;

    public static int tv_title = 2131428504;

    public static int tv_transaction_successful = 2131428505;

    private id() {}
  }

  public static final class layout {
    public static int fragment_transaction_failed = 2131623997;

    public static int fragment_transaction_success = 2131623998;

    public static int layout_toast_and_buttons_success = 2131624003;

    private layout() {}
  }

  public static final class raw {
    public static int anim_success = 2131951619;

    private raw() {}
  }

  public static final class string {
    public static int sumup_btn_send = 2132017613;

    public static int sumup_l10n_print_failed_cover_open = 2132017724;

    public static int sumup_l10n_printing = 2132017730;

    public static int sumup_mobile_payments_qr_scan = 2132017760;

    public static int sumup_print = 2132017824;

    public static int sumup_receipt_alert_title_print = 2132017856;

    public static int sumup_receipt_btn_send = 2132017857;

    public static int sumup_receipt_field_qr_code_cta = 2132017864;

    public static int sumup_receipt_screen_title = 2132017866;

    public static int sumup_successful_transaction = 2132017894;

    public static int sumup_successful_transaction_give_cash = 2132017895;

    public static int sumup_successful_transaction_money_sent = 2132017896;

    public static int sumup_successful_transaction_refunded_to_card = 2132017897;

    public static int sumup_tx_successful_next_payment = 2132017978;

    public static int sumup_txresult_cash_result_info = 2132017980;

    public static int sumup_txresult_dismiss = 2132017981;

    public static int sumup_txresult_done = 2132017982;

    public static int sumup_txresult_external_payment_recorded = 2132017983;

    public static int sumup_txresult_gift_card_banner_title = 2132017984;

    public static int sumup_txresult_print_gift_card = 2132017985;

    public static int sumup_txresult_print_missing_transaction_data_message = 2132017986;

    public static int sumup_txresult_print_receipt = 2132017987;

    public static int sumup_txresult_print_receipt_download_failed_message = 2132017988;

    public static int sumup_txresult_print_receipt_menu = 2132017989;

    public static int sumup_txresult_print_select_receipt_option_expense_receipt = 2132017990;

    public static int sumup_txresult_print_select_receipt_option_receipt = 2132017991;

    public static int sumup_txresult_print_select_receipt_title = 2132017992;

    public static int sumup_txresult_print_timed_out_message = 2132017993;

    public static int sumup_txresult_receipt_qr_code_info = 2132017994;

    public static int sumup_txresult_send = 2132017995;

    public static int sumup_txresult_send_chooser_title = 2132017996;

    public static int sumup_txresult_send_einvoice = 2132017997;

    public static int sumup_txresult_send_receipt = 2132017998;

    public static int sumup_txresult_tip_result_info = 2132017999;

    private string() {}
  }
}
