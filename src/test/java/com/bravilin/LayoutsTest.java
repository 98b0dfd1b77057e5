/*
 * Checks TABLE against real inflation in a single test. Each top-level line of TABLE is split into
 * a layout name and its entries. The layout is inflated by an inflater whose factory turns
 * fragment tags into tagged placeholder frames. check then walks each entry's path from the root
 * and tests the view it reaches against the expected class and tag; type resolves bare class names
 * through SHORT and three platform packages. Failures are collected as text instead of thrown, so
 * one run lists every mismatching layout and view in the assertion message.
 */
package com.bravilin;

import android.app.Application;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertTrue;

/**
 * Inflates each layout the code uses and finds in it each view the code looks up, of the class the
 * code casts it to or binds it as.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsTest {

    /**
     * A layout, then the views the code finds in it as path[:class][=tag], View when no class is
     * given; a layout's line goes on in the indented lines under it. A path goes from the layout's
     * root through ids ("android:" for the platform's), child indexes and "^" (the parent); "." is
     * the root. A class without a package is android.widget's, android.view's, android.webkit's or
     * one of SHORT; "fragment:" names the class of a fragment tag.
     */
    private static final String TABLE = """
        action_bar_white_header add_button edit_button:Button network_progress right_title:TextView
          status_button title:TextView
        activity_main drawer_layout:androidx.drawerlayout.widget.DrawerLayout fab1 fab2 fab3 fab_media1
          fab_media2 fab_media3 fab_media4 filter_contacts filter_conversation filter_media
          menu_contacts:FloatingActionMenu menu_media:FloatingActionMenu
          pager:androidx.viewpager.widget.ViewPager toolbar_top_panel uploads_fax uploads_to_emr
          uploads_to_qliq_stor filters/tab_page:CheckableImageView filters/tab_pictures:CheckableImageView
          filters/tab_photo:CheckableImageView filters/tab_records:CheckableImageView
          filters/tab_сamera:CheckableImageView filter_conversation/segment_recents:SegmentedRadioGroup
          filter_conversation/conversations_page:CenteredRadioImageButton
          filter_conversation/care_channels_page:CenteredRadioImageButton
          filter_contacts/segment_members:SegmentedRadioGroup
          filter_contacts/filters_page:CenteredRadioImageButton
          filter_contacts/groups_page:CenteredRadioImageButton
          filter_contacts/favorities_page:CenteredRadioImageButton filter_media/filters:ImageRadioGroup
          toolbar_top_panel/toolbar_banner:TextView toolbar_top_panel/toolbar_banner_progress
        activity_qliq_fax attach_doc:TextView choose_fax_contact contacts_input:ChipsInput pdf_name:TextView
          pdf_view:PDFLayoutView send_fax:Button text_message:EditText toolbar_top:Toolbar title:TextView
        activity_qsimage_adjust closeBtn:ImageView confirmBtn:ImageView cropBtn:ImageView
          polygonView:com.selretix.qliqsign.qsscan.PolygonView sourceFrame sourceImageView:ImageView
          polygonView/^:FrameLayout
        activity_qsimage_filter confirmBtn:ImageView cropBtn:ImageView originIndicator:ImageView
          originItem:LinearLayout photoIndicator:ImageView photoItem:LinearLayout rotateBtn:ImageView
          scannedImage:com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView textIndicator:ImageView
          textItem:LinearLayout textpicIndicator:ImageView textpicItem:LinearLayout
        activity_qspages addPageBtn:LinearLayout backBtn:TextView deleteBtn:ImageView doneBtn:TextView
          pageContentView:com.github.chrisbanes.photoview.PhotoView pageThumbListView:RecyclerView
        activity_qspdf_edit accessoryView:RelativeLayout activity_qspdf_edit backBtn:TextView
          blackColorBtn:CircleView blueColorBtn:CircleView checkColorBtn:CircleView
          checkDelBtn:RelativeLayout checkDoneBtn:TextView checkDownBtn:RelativeLayout
          checkToolBar:RelativeLayout checkToolBtn:RelativeLayout checkUpBtn:RelativeLayout
          circleColorBtn:CircleView circleDelBtn:RelativeLayout circleDoneBtn:TextView
          circleDownBtn:RelativeLayout circleToolBar:RelativeLayout circleToolBtn:RelativeLayout
          circleUpBtn:RelativeLayout colorItemsLayout:RelativeLayout dateColorBtn:CircleView
          dateDelBtn:RelativeLayout dateDoneBtn:TextView dateDownBtn:RelativeLayout
          datePickerLayout:LinearLayout dateToolBar:RelativeLayout dateToolBtn:RelativeLayout
          dateUpBtn:RelativeLayout dayWheelView:com.selretix.qliqsign.qsscan.datepicker.WheelDayPicker
          doneBtn:TextView dragHandler:ImageView drawColorBtn:CircleView drawDelBtn:RelativeLayout
          drawDoneBtn:TextView drawDownBtn:RelativeLayout drawNewBtn:RelativeLayout
          drawThicknessBtn:RelativeLayout drawToolBar:RelativeLayout drawToolBtn:RelativeLayout
          drawUpBtn:RelativeLayout editText:EditText editToolBar:RelativeLayout greenColorBtn:CircleView
          initialDelBtn:RelativeLayout initialDoneBtn:TextView initialDownBtn:RelativeLayout
          initialToolBar:RelativeLayout initialToolBtn:RelativeLayout initialUpBtn:RelativeLayout
          monthWheelView:com.selretix.qliqsign.qsscan.datepicker.WheelMonthPicker
          navigationBarLayout:RelativeLayout nextPhBtn:TextView pdf_view:PDFLayoutView phCountLabel:TextView
          prevPhBtn:TextView redColorBtn:CircleView signDelBtn:RelativeLayout signDoneBtn:TextView
          signDownBtn:RelativeLayout signToolBar:RelativeLayout signToolBtn:RelativeLayout
          signUpBtn:RelativeLayout sizeBtn1:TextView sizeBtn2:TextView sizeBtn3:TextView
          textColorBtn:CircleView textDelBtn:RelativeLayout textDoneBtn:TextView textDownBtn:RelativeLayout
          textToolBar:RelativeLayout textToolBtn:RelativeLayout textUpBtn:RelativeLayout
          thicknessItemsLayout:RelativeLayout thumb_view:com.radaee.util.PDFThumbView
          toolBarLayout:FrameLayout userImgView1:CircleImageView userImgView2:CircleImageView
          userImgView3:CircleImageView userImgView4:CircleImageView userImgView5:CircleImageView
          userInfoView1:LinearLayout userInfoView2:LinearLayout userInfoView3:LinearLayout
          userInfoView4:LinearLayout userInfoView5:LinearLayout userNameView1:TextView
          userNameView2:TextView userNameView3:TextView userNameView4:TextView userNameView5:TextView
          whiteColorBtn:CircleView yearWheelView:com.selretix.qliqsign.qsscan.datepicker.WheelYearPicker
          yellowColorBtn:CircleView dragHandler/^:RelativeLayout
        activity_text_file report_save_button:Button toolbar_top:Toolbar txt_content:EditText title:TextView
        all_media media_library_list:fragment:com.bravilin.ui.qliqconnect.fragments.MediaLibraryListFragment
        archive_coversation_panel archive_conversation_count:TextView archive_coversation_name:TextView
        attachment_viewer audio_conversation_subject_text:TextView audio_sent_time_text:TextView
          audio_view:LinearLayout base_parent delete_action:ImageButton fragment_content:ViewGroup
          html_view:WebView image_view:com.bravilin.ui.qliqconnect.media.TouchImageView ln_body:LinearLayout
          movie_view_root pdf_view:PDFLayoutView reupload_action:TextView share_action:ImageButton
          sound_attachment_progress:SeekBar sound_pause:ImageView sound_play:ImageView sound_stop:ImageView
          toolbar:Toolbar video_view:VideoView title:TextView toolbar/delete_action:ImageButton
          toolbar/share_action:ImageButton toolbar/reupload_action:TextView
        auto_complete_row .:TextView
        base_activity_list fab_menu_conversation:FloatingActionMenu
          fab_new_broadcast_conversation:FloatingActionButton fab_new_conversation:FloatingActionButton
          fab_new_group_conversation:FloatingActionButton toolbar_banner:TextView fragment_content:ViewGroup
        base_fragment__list android:list:ListView feed_loading
        base_list android:list:ListView
        care_channels feed_list:RecyclerView ptr_layout:SwipeRefreshLayout
        chat_activity akcReq:CheckBox call_button cbAsap:CheckBox cbFyi:CheckBox cbUrgent:CheckBox
          chat_attach_panel chat_flag_message_panel chat_quick_message_panel chat_send_panel flagText
          flagText_btn new_attach:ImageButton new_message:com.bravilin.widget.EditTextBspace new_message_lay
          new_message_thumbnail_image:ImageView overflow_button pager_only_icon pager_only_info:TextView
          pager_only_panel pager_only_remain:TextView pager_only_toolbar pager_only_warning:TextView send
          title_cancel_button title_edit:TextView title_panel_content toolbar:Toolbar tvAsap tvFyi tvUrgent
          chat_to_list_fragment:fragment:com.bravilin.ui.qliqconnect.fragments.ChatToListFragment
          chat_list_fragment:fragment:com.bravilin.ui.qliqconnect.fragments.ChatListFragment title:TextView
          toolbar/call_button toolbar/title_cancel_button toolbar/overflow_button
        chat_bar_header edit_button overflow_button status_button status_chat_members title_cancel_button
          title:TextView
        chat_list feed_list:RecyclerView ptr_layout:SwipeRefreshLayout
        chat_row_in attachment_panel attachment_thumbnail_file:TextView attachment_thumbnail_info:TextView
          chat_row_ack_info chat_row_attachment_border:ImageView chat_row_in:ViewGroup
          chat_row_in_ack:CheckBox chat_row_in_ack_log:TextView chat_row_in_ack_panel
          chat_row_in_attachment_thumbnail_image:ImageView chat_row_in_delivery_log:TextView
          chat_row_in_info_status_msg:LinearLayout chat_row_in_message:TextView
          chat_row_in_priority:TextView chat_row_in_progress:ProgressBar chat_row_in_sender_name:TextView
          chat_row_in_summary:LinearLayout chat_row_time:TextView check_mark_send:ImageView
          check_mark_view:ImageView delivered_read_count_label:TextView icon_avatar:ImageView
          qliq_assisted_hint:TextView chat_row_in/^:RelativeLayout
        chat_row_marker chat_row_marker_date:TextView chat_row_marker_text:TextView
        chat_row_out attachment_panel attachment_thumbnail_file:TextView attachment_thumbnail_info:TextView
          avatar_error_mark avatar_loading chat_row_attachment_border:ImageView
          chat_row_attachment_recalled:ImageView chat_row_out:ViewGroup chat_row_out_ack_log:TextView
          chat_row_out_ack_panel:TextView chat_row_out_attachment_thumbnail_image:ImageView
          chat_row_out_delivery_log:TextView chat_row_out_info_status_msg:LinearLayout
          chat_row_out_message:TextView chat_row_out_priority:TextView chat_row_out_progress:ProgressBar
          chat_row_out_sender_name:TextView chat_row_time:TextView check_mark_send:ImageView
          check_mark_view:ImageView delivered_read_count_label:TextView icon_avatar:ImageView
          qliq_assisted_hint:TextView
        chat_to chat_regarading_edit:AutoCompleteTextView chat_regarging_panel chat_to_edit:EditText
          chat_to_panel
        contact_details add_this_contact_a_list:TextView body_layout:LinearLayout
          contact_details_invitation_text:TextView contact_details_invite:TextView
          contact_details_invite_area:LinearLayout contact_mobile_button contact_phone_button
          contact_qliq_id:TextView contact_qliq_mobile:TextView contact_qliq_phone:TextView
          contact_qliq_profession:TextView layout_qliq_id:LinearLayout layout_qliq_mobile layout_qliq_phone
          layout_qliq_profession:LinearLayout local_lists_linear_layout:LinearLayout my_groups:LinearLayout
          org_groups:LinearLayout view_qliq_id view_qliq_mobile view_qliq_phone view_qliq_profession
        contact_details_main btn_cancel_invite:Button btn_remind_invite:Button
          buttons_invite_layout:LinearLayout contact_avatar_img:ImageView contact_email_head:TextView
          contact_favorities_button:ImageView contact_name_head:TextView contact_status_head:TextView
          fab_new_conversation:FloatingActionButton feed_list:ListView icon_status:ImageView
          toolbar_top:Toolbar title:TextView
        contact_filter_list android:list:ListView feed_loading
        contact_group_row group_button:TextView icon_avatar:ImageView item_row_delimiter:LinearLayout
          item_row_group new_indicator:TextView parent_acromin:TextView parent_acromin_area:LinearLayout
          text1:TextView text3:TextView
        contact_list_row actions_item btn_invite:Button contact_group:TextView contact_name:TextView
          contact_speciality:TextView contact_status:TextView endDateLabel:TextView icon_arrow:ImageView
          icon_avatar:RoundedImageView icon_status:ImageView on_call_header on_call_notes on_call_shift
          on_call_shift_del on_call_time:TextView overnightLabel:TextView section_header:TextView
          separator_before:TextView startDateLabel:TextView typeLabel:TextView
        contact_main_layout fragment_frame:ViewGroup
        contact_selected_list_row contact_name:TextView contact_speciality:TextView
          icon_avatar:RoundedImageView icon_status:ImageView local_list_row_checkbox:ImageView
          section_letter_header:TextView separator_before:TextView
        conversation_list feed_list:ListView feed_loading ptr_layout:SwipeRefreshLayout
          fragment_frame:ViewGroup
        conversation_list_item checkmark conversation_list_row_info:TextView conversation_muted:ImageView
          conversations_list_row_name:TextView conversations_list_row_subject:TextView
          conversations_list_row_timestamp:TextView icon_avatar:ImageView
        create_local_list icon:ImageView local_list_text:EditText
        database_corruption
        fax_contact fax_contact:EditText fax_number:EditText fax_organization:EditText
          fax_voice_number:EditText toolbar_top:Toolbar title:TextView toolbar_top/report_save_button:Button
        fax_contact_row contact_name:TextView contact_speciality:TextView content_panel
          icon_avatar:RoundedImageView icon_status:ImageView local_list_row_checkbox:ImageView
          org_name:TextView undo_button voice_number:TextView
        fax_contacts_list add_new_fax_contact feed_list:RecyclerView
        filter_popup_layout android:list:ListView popup:LinearLayout
        filter_row text1:TextView
        fingerprint_fragment fingerprint_icon:ImageView fingerprint_status:TextView switch_to_pin
        fragment_list android:list:ListView
        group_list_row name:TextView
        group_title_detail contacts_name:TextView group_header group_name:TextView icon_avatar:ImageView
          on_call_calendar:com.prolificinteractive.materialcalendarview.MaterialCalendarView on_call_notes
        input_contact new_contact_first_name:EditText new_contact_last_name:EditText
          tv_dialog_title:TextView
        input_layout inputfield:EditText save_to_qliqstor:androidx.appcompat.widget.SwitchCompat
        invitations_list feed_loading invitations_list:ListView
        invite_to_qliq btn_send_invite:Button email_mobile:EditText info_email_mobile:TextView
          toolbar:Toolbar
        list_loading_more progress_bar
        local_contact_lists_list local_lists_list:ListView
        login buttons_lay buttons_lay_holder image_logo login_user_layout qliq_back_button
          qliq_title:TextView switch_to_username_password:TextView user_name:TextView
          user_profession:TextView login_content_placeholder:ViewGroup
        login_layout create_account forgot_password image_logo login_password:EditText login_sign_in
          login_username:EditText switch_user_selected_login_pass:LinearLayout user_1 user_2 user_3
          users_history_panel user_1/user_name:TextView user_1/header_avatar:ImageView
          user_2/user_name:TextView user_2/header_avatar:ImageView user_3/user_name:TextView
          user_3/header_avatar:ImageView
        media_event_row message:TextView timestamp:TextView
        media_group_row group_icon:ImageView text1:TextView text2:TextView
        media_list_row checkmark:ImageView direction_name:TextView icon_avatar:ImageView row_info:TextView
          row_timestamp:TextView user_name:TextView
        media_main_layout fragment_frame:ViewGroup
        media_upload_row CheckMarkQliqCloud:ImageView CheckMarkQliqStor:ImageView icon:ImageView
          name:TextView row_info:TextView row_timestamp:TextView
        message_detail_log item_row:LinearLayout item_title:LinearLayout text1:TextView text2:TextView
          text2_title:TextView
        note_row author:TextView note:TextView
        page_thumb_cell thumbCell:ImageView
        participant_row contact_group:TextView contact_name:TextView contact_speciality:TextView
          contact_status:TextView icon_arrow:ImageView icon_avatar:RoundedImageView icon_status:ImageView
          remove:TextView
        patient_row note:TextView
        pin_fragment digit0:ImageView=0 digit1:ImageView=1 digit2:ImageView=2 digit3:ImageView=3
          digit4:ImageView=4 digit5:ImageView=5 digit6:ImageView=6 digit7:ImageView=7 digit8:ImageView=8
          digit9:ImageView=9 digit_del:ImageView=-1 pin_digit1:ImageView pin_digit2:ImageView
          pin_digit3:ImageView pin_digit4:ImageView pin_digits
        qliq_notification conversation_list_row_info:TextView conversations_list_row_name:TextView
          conversations_list_row_subject:TextView conversations_list_row_timestamp:TextView dismiss
          icon_avatar:ImageView open unread_counter:TextView
        qliq_web progress_bar:ProgressBar web_view:WebView title:TextView
        quick_message_list android:list:com.bravilin.widget.SortableListView
        quick_message_row checkmark:ImageView icon text1:TextView
        record_audio icon icon2 progressBarHorizontal:ProgressBar rd_play:ImageView rd_start:ImageView
          rd_stop:ImageView toolbar:Toolbar tv_status:TextView tv_time:TextView toolbar/share_action
          toolbar/upload_to_cloud_action
        reset_password paragraph1:TextView qliq_back_button reset_password_button:Button
        row_pair_data contact_subtitle:TextView contact_title:TextView
        row_pinned_header row_header_text:TextView
        send_to_nonqliq_user btn_send email_mobile:EditText message:EditText subject:EditText
          toolbar:Toolbar
        set_password change_password confirm_password:EditText login_password:EditText
          password_capital_letter_count_text_view:TextView password_digit_count_text_view:TextView
          password_length_text_view:TextView password_special_count_text_view:TextView
          show_password_checkbox:CheckBox
        set_pin digits_layout flipView:ViewFlipper logo1 pinNext pin_label:TextView setPinLater
          set_pin_later_text_view digits_layout/pin_digit1:ImageView digits_layout/pin_digit2:ImageView
          digits_layout/pin_digit3:ImageView digits_layout/pin_digit4:ImageView digits_layout/logo2
          digits_layout/digit0:ImageView=0 digits_layout/digit1:ImageView=1 digits_layout/digit2:ImageView=2
          digits_layout/digit3:ImageView=3 digits_layout/digit4:ImageView=4 digits_layout/digit5:ImageView=5
          digits_layout/digit6:ImageView=6 digits_layout/digit7:ImageView=7 digits_layout/digit8:ImageView=8
          digits_layout/digit9:ImageView=9 digits_layout/digit_del:ImageView=-1
        settings_activity report_button:TextView toolbar_bottom:Toolbar fragment_container:ViewGroup
          title:TextView toolbar_top:Toolbar toolbar_top/report_save_button:Button
          report_button/^/^/^:Toolbar
        settings_fragment_escalation settings_escalation_phone_number_edit_text:EditText
          settings_escalation_save_button:Button settings_escalation_weekdays_checkbox:CheckBox
          settings_escalation_weekends_checkbox:CheckBox settings_escalation_weeknights_checkbox:CheckBox
        settings_fragment_general settings_general_about settings_general_battery_saving_mode
          settings_general_contact_us_button:Button settings_general_emails_new_products
          settings_general_receive_app_updates settings_security_use_gcm_row settings_snap_sign
          settings_support_general_battery settings_support_general_notifications
          settings_upload_to_qliq_stor settings_support_general_battery/settings_group_name:TextView
          settings_support_general_notifications/settings_group_name:TextView
          settings_general_about/settings_group_name:TextView
          settings_snap_sign/settings_group_name:TextView
          settings_general_battery_saving_mode/settings_group_name:TextView
          settings_general_battery_saving_mode/0/1:CheckBox
          settings_general_receive_app_updates/settings_group_name:TextView
          settings_general_receive_app_updates/0/1:CheckBox
          settings_general_emails_new_products/settings_group_name:TextView
          settings_general_emails_new_products/0/1:CheckBox
          settings_security_use_gcm_row/settings_group_name:TextView
          settings_security_use_gcm_row/0/1:CheckBox
          settings_upload_to_qliq_stor/settings_group_name:TextView
          settings_upload_to_qliq_stor/0/1:CheckBox
        settings_fragment_main icon_status:ImageView settings_avatar:ImageView
          settings_disconnect_button:Button settings_email:TextView settings_general_row
          settings_logout_button:Button settings_presence_row settings_security_row settings_sounds_row
          settings_status:TextView settings_support_row settings_sync_row:Button settings_user_panel
          settings_username:TextView settings_presence_row/settings_group_name:TextView
          settings_security_row/settings_group_name:TextView
          settings_sounds_row/settings_group_name:TextView settings_support_row/settings_group_name:TextView
          settings_general_row/settings_group_name:TextView
        settings_fragment_presence add_qliq_member away_box delete_presence_message:ImageButton ll_away
          ll_do_not_disturb ll_online ln_body:ViewGroup presence_away:RadioButton
          presence_do_not_disturb:RadioButton presence_message:EditText presence_online:RadioButton
          presence_recipient:ChipsInput
        settings_fragment_report_error settings_error_report_camera_button:ImageButton
          settings_error_report_question_button:ImageButton
          settings_support_error_report_attach_database:CheckBox
          settings_support_error_report_comments:EditText settings_support_error_report_doc_img:ImageView
          settings_support_error_report_popup:ImageView settings_support_error_report_subject:EditText
        settings_fragment_security admin_settings device_settings settings_delete_data_row
          settings_security_block_screenshots_row settings_security_delete_media_upon_expiry_row
          settings_security_enforce_pin_row settings_security_failed_login_lockout_time_row
          settings_security_inactive_time_row settings_security_keep_message_for_row
          settings_security_password_row settings_security_remember_password_row
          settings_security_reset_pin_row settings_security_use_fingerprint_row
          settings_security_use_pin_row admin_settings/settings_group_name:TextView
          device_settings/settings_group_name:TextView
          settings_security_delete_media_upon_expiry_row/settings_group_name:TextView
          settings_security_delete_media_upon_expiry_row/0/1:CheckBox
          settings_security_enforce_pin_row/settings_group_name:TextView
          settings_security_enforce_pin_row/0/1:CheckBox
          settings_security_remember_password_row/settings_group_name:TextView
          settings_security_remember_password_row/0/1:CheckBox
          settings_security_block_screenshots_row/settings_group_name:TextView
          settings_security_block_screenshots_row/0/1:CheckBox
          settings_security_use_pin_row/settings_group_name:TextView
          settings_security_use_pin_row/0/1:CheckBox
          settings_security_use_fingerprint_row/settings_group_name:TextView
          settings_security_use_fingerprint_row/0/1:CheckBox
          settings_security_password_row/settings_group_name:TextView
          settings_security_password_row/settings_linear_name
          settings_delete_data_row/settings_group_name:TextView
          settings_delete_data_row/settings_linear_name
          settings_security_reset_pin_row/settings_group_name:TextView
          settings_security_reset_pin_row/settings_linear_name
          settings_security_inactive_time_row/settings_group_name:TextView
          settings_security_inactive_time_row/settings_group_name_value:TextView
          settings_security_inactive_time_row/settings_delemiter
          settings_security_failed_login_lockout_time_row/settings_group_name:TextView
          settings_security_failed_login_lockout_time_row/settings_group_name_value:TextView
          settings_security_keep_message_for_row/settings_group_name:TextView
          settings_security_keep_message_for_row/settings_group_name_value:TextView
        settings_fragment_sounds settings_general_battery_optimization_row settings_general_network_down_row
          settings_general_screen_alert_row settings_sound_profiles_list:ListView
          settings_general_screen_alert_row/settings_group_name:TextView
          settings_general_screen_alert_row/0/1:CheckBox
          settings_general_battery_optimization_row/settings_group_name:TextView
          settings_general_battery_optimization_row/0/1:CheckBox
          settings_general_network_down_row/settings_group_name:TextView
          settings_general_network_down_row/0/1:CheckBox
        settings_fragment_support log_level_one:CenteredRadioImageButton
          log_level_three:CenteredRadioImageButton log_level_two:CenteredRadioImageButton
          settings_disconnect_button:Button settings_server_connect:Button settings_server_img:ImageView
          settings_server_status:TextView settings_server_status_label:TextView
          settings_support_audio_stats:TextView settings_support_change_notifications_stats:TextView
          settings_support_contacts_stats:TextView settings_support_document_stats:TextView
          settings_support_groups_stats:TextView settings_support_message_stats:TextView
          settings_support_photo_stats:TextView settings_support_received_sip_messages_stats:TextView
          settings_support_received_sip_notifies_stats:TextView settings_support_report_error_button:Button
          settings_support_reset_data_button:Button settings_support_send_feedback_button:Button
          settings_support_sent_sip_messages_stats:TextView settings_support_soft_version_status:TextView
          settings_support_stat_audio_row settings_support_stat_database_row
          settings_support_stat_documents_row settings_support_stat_photos_row
          settings_support_stat_videos_row settings_support_update_button:Button
          settings_support_version:TextView settings_support_video_stats:TextView
          settings_support_web_requests_stats:TextView settings_test_cpp_exceptions_button:Button
        settings_sound_row sound_list_row_name:TextView sound_list_row_radiobutton:RadioButton
        settings_sounds_divider sound_list_row_name:TextView
        splash base_parent splash_demo_video_button:Button splash_device_lock_text:TextView
          splash_login_button:Button splash_register_button:Button splash_time_to_unlock_text:TextView
          splash_unlock_button:Button visit_website:TextView
        upload_to_emr emr_contact_for:TextView emr_dob:EditText emr_image_preview:ImageView emr_mrn:EditText
          emr_tag:EditText emr_type:MaterialSpinner feed_list:RecyclerView feed_list_header:TextView
          feed_list_panel filter_dob_name filter_dob_name_text:TextView filter_first_name
          filter_first_name_text:TextView filter_mrn_name filter_mrn_name_text:TextView filter_second_name
          filter_second_name_text:TextView refine_search report_save_button:Button search_panel
          settings_first_name:EditText settings_last_name:EditText toolbar_top:Toolbar upload_as_panel
          title:TextView toolbar_top/report_save_button:Button
        upload_to_qliq_stor feed_list:RecyclerView toolbar_top:Toolbar title:TextView
        user_info_cell statusView userImgView:ImageView userNameView:TextView userTitleView:TextView
        user_profile icon_status:ImageView settings_avatar:ImageView settings_city:EditText
          settings_email:TextView settings_first_name:EditText settings_last_name:EditText
          settings_mobile:EditText settings_state:MaterialSpinner settings_status:TextView
          settings_title:MaterialSpinner settings_username:TextView settings_zip:EditText
          toolbar_top:Toolbar user_profile_panel title:TextView toolbar_top/report_save_button:Button
        """;

    /**
     * Maps a bare class name to its full name for library and app widgets, so TABLE can write
     * ChipsInput for com.pchmn.materialchips.ChipsInput. Two entries with the same simple name
     * would overwrite each other; the fifteen listed all differ.
     */
    private static final Map<String, String> SHORT = new HashMap<>();
    static {
        for (String name : new String[] {"androidx.appcompat.widget.Toolbar",
                "androidx.recyclerview.widget.RecyclerView", "androidx.swiperefreshlayout.widget.SwipeRefreshLayout",
                "com.github.clans.fab.FloatingActionButton", "com.github.clans.fab.FloatingActionMenu",
                "com.makeramen.roundedimageview.RoundedImageView", "com.selretix.qliqsign.qsscan.CircleView",
                "com.selretix.qliqsign.qsscan.CircleImageView", "com.pchmn.materialchips.ChipsInput",
                "fr.ganfra.materialspinner.MaterialSpinner", "com.radaee.reader.PDFLayoutView",
                "com.bravilin.widget.CheckableImageView", "com.bravilin.widget.CenteredRadioImageButton",
                "com.bravilin.widget.SegmentedRadioGroup", "com.bravilin.widget.ImageRadioGroup"}) {
            // The key is the text after the last dot: "androidx.appcompat.widget.Toolbar" gives
            // "Toolbar". type looks in SHORT before the platform packages, so Toolbar in TABLE
            // means the androidx class, not android.widget.Toolbar, and RecyclerView means the
            // androidx one.
            SHORT.put(name.substring(name.lastIndexOf('.') + 1), name);
        }
    }

    /**
     * The whole table runs in one test, so the failure message lists every mismatch together. A
     * layout that fails to inflate is reported once, and its entries are skipped.
     */
    @Test
    public void eachLayoutHoldsTheViewsTheCodeFinds() throws Exception {
        // Wrapping the application context in R.style.AppTheme lets the layouts resolve the theme
        // attributes they use, whatever theme the plain Application from @Config carries.
        Context context = new ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.AppTheme);
        // LayoutInflater.from returns the inflater shared by that context, and setFactory2 throws
        // if a factory is already set. The clone gets its own factory and leaves the shared
        // inflater untouched.
        LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
        // With the factory, each <fragment> tag becomes a FrameLayout instead of a real fragment,
        // so layouts inflate without an activity or FragmentManager. The factory returns null for
        // every other tag, which is then inflated as usual.
        inflater.setFactory2(new FragmentTags());
        // One message per failed layout or entry, each starting with the layout name so the joined
        // output can be read line by line.
        List<String> faults = new ArrayList<>();
        // Splitting on a newline that is not followed by a space keeps continuation lines with
        // their layout. The text block strips the common indentation, so layout names start at
        // column 0 while continuations keep two leading spaces. Example: "activity_qliq_fax …
        // choose_fax_contact\n  pdf_view:PDFLayoutView …" stays one chunk. The newline before the
        // closing quotes leaves an empty last piece, which String.split drops.
        for (String line : TABLE.split("\n(?! )")) {
            // trim removes the chunk's edge whitespace, and splitting on whitespace runs treats
            // each inner newline plus indent as one more separator. The array is the layout name
            // followed by every entry from all of its lines.
            String[] entries = line.trim().split("\\s+");
            // The first word must be a field name of R.layout, such as login_layout.
            String layout = entries[0];
            View root;
            try {
                // The layout id is read by reflection from R.layout's field of that name, and an
                // unknown name throws NoSuchFieldException, reported as a fault. A null parent
                // makes the layout's own top element the returned root, which paths start from and
                // "." refers to.
                root = inflater.inflate(R.layout.class.getField(layout).getInt(null), null);
            } catch (Exception | LinkageError e) {
                // LinkageError is caught as well, so a view class that fails to load or initialise
                // during inflation, such as NoClassDefFoundError or ExceptionInInitializerError,
                // becomes a fault for this layout instead of stopping the run.
                faults.add(layout + ": " + e);
                // Without a root no entry can be checked, so the single fault for the layout
                // stands for all of them.
                continue;
            }
            // Entries start at index 1. A line with only a layout name, such as
            // database_corruption, checks only that the layout inflates.
            for (String entry : Arrays.copyOfRange(entries, 1, entries.length)) {
                // check returns null when the entry holds and a short reason otherwise, such as
                // "not found", "is android.widget.TextView" or "tag null".
                String fault = check(root, entry);
                // A fault reads like "login_layout login_sign_in: not found": layout, entry as
                // written, and reason.
                if (fault != null) faults.add(layout + " " + entry + ": " + fault);
            }
        }
        // The message is all faults joined by newlines and appears only when at least one was
        // collected.
        assertTrue(String.join("\n", faults), faults.isEmpty());
    }

    /**
     * Resolves one entry to a view and compares it. Reflective lookups of unknown id names, a
     * numeric step on a view that is not a ViewGroup, and unknown class names throw. These are not
     * collected; they end the test at once.
     */
    private static String check(View root, String entry) throws Exception {
        // An entry with neither ':' nor '=' gets ":View" appended, so "fab1" becomes "fab1:View";
        // an entry with only '=' gets ":View" inserted before it. The split then cuts at the last
        // colon, or at a colon followed by "fragment:", keeping two parts. "android:list:ListView"
        // gives "android:list" and "ListView". "chat_list_fragment:fragment:…ChatListFragment"
        // gives "chat_list_fragment" and "fragment:…ChatListFragment".
        // "digits_layout/digit0:ImageView=0" gives the path "digits_layout/digit0" and
        // "ImageView=0".
        String[] pathAndClass = (entry.matches("[^:=]*(=.*)?") ? entry.replaceFirst("(=|$)", ":View$1") : entry)
                .split(":(?=[^:]*$)|:(?=fragment:)", 2);
        // Steps start at the inflated root, and each one moves on from the view the previous step
        // reached.
        View view = root;
        // "." keeps the current view, so ".:TextView" tests the root itself. A number takes that
        // child of a ViewGroup: "settings_security_use_pin_row/0/1" is the second child of the
        // row's first child. An "android:" step looks up android.R.id and any other step R.id.
        // findViewById searches the current view and its descendants, so "user_1/user_name" finds
        // the user_name inside user_1 rather than the ones under user_2 or user_3.
        for (String step : pathAndClass[0].split("/")) {
            // Once a step finds nothing, the rest of the path is skipped and the entry reports
            // "not found".
            if (view == null) break;
            // "^" climbs to the parent. "polygonView/^:FrameLayout" tests the container holding
            // polygonView, and "report_button/^/^/^:Toolbar" climbs three levels. Climbing above a
            // root inflated without a parent yields null.
            if (step.equals("^")) view = (View) view.getParent();
            else if (step.matches("\\d+")) view = ((ViewGroup) view).getChildAt(Integer.parseInt(step));
            else if (!step.equals(".")) view = view.findViewById(step.startsWith("android:")
                    ? android.R.id.class.getField(step.substring(8)).getInt(null)
                    : R.id.class.getField(step).getInt(null));
        }
        // Covers every way a step ends at null: an id missing under the current view, a child
        // index past the end (getChildAt returns null), or a climb above the root.
        if (view == null) return "not found";
        // Splits off an optional "=tag" with a limit of 2, so "ImageView=-1" gives the class
        // ImageView and the tag "-1".
        String[] classAndTag = pathAndClass[1].split("=", 2);
        // Fragment entries are checked only by tag. FragmentTags stored the fragment's
        // android:name there, so the expected class name is compared as text and no class is
        // loaded.
        if (classAndTag[0].startsWith("fragment:")) {
            // substring(9) drops the nine characters of "fragment:". On a mismatch the message
            // shows the tag found, which is null for a view that is not a placeholder.
            return classAndTag[0].substring(9).equals(view.getTag()) ? null : "fragment " + view.getTag();
        }
        // isInstance accepts subclasses, so an entry names the most general type the code relies
        // on: ViewGroup passes for any layout, and View passes for anything found. The message
        // names the view's actual class.
        if (!type(classAndTag[0]).isInstance(view)) return "is " + view.getClass().getName();
        // The tag is compared as a string with equals. A tag that is null or not a String fails:
        // "digit_del:ImageView=-1" needs the tag "-1".
        if (classAndTag.length > 1 && !classAndTag[1].equals(view.getTag())) return "tag " + view.getTag();
        // null tells the caller the entry passed.
        return null;
    }

    /**
     * A name containing a dot loads as written. A bare name is looked up in SHORT first, then
     * tried in android.widget., android.view. and android.webkit. in that order. So Button becomes
     * android.widget.Button, View becomes android.view.View after the android.widget attempt
     * fails, and WebView becomes android.webkit.WebView.
     */
    private static Class<?> type(String name) throws ClassNotFoundException {
        // Class.forName loads and initialises the class with the test's class loader, e.g.
        // androidx.drawerlayout.widget.DrawerLayout.
        if (name.contains(".")) return Class.forName(name);
        // A SHORT hit wins over the platform packages even when one of them has a class of the
        // same name.
        if (SHORT.containsKey(name)) return Class.forName(SHORT.get(name));
        // The first package that loads the name wins, so the order decides only for names that
        // exist in more than one of the three packages.
        for (String pkg : new String[] {"android.widget.", "android.view.", "android.webkit."}) {
            try {
                // A miss throws ClassNotFoundException, which is swallowed so the next package is
                // tried.
                return Class.forName(pkg + name);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        // The exception carries the name as written in TABLE. It propagates out of check and ends
        // the test.
        throw new ClassNotFoundException(name);
    }


    /** Stands a view tagged with the fragment's class in for each fragment tag. */
    private static class FragmentTags implements LayoutInflater.Factory2 {
        /**
         * Called for every tag the inflater creates. Returning null for anything but a fragment
         * tag hands it back to the inflater's usual creation.
         */
        @Override
        public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
            // Only the literal tag name "fragment" is replaced; every other element, including
            // custom views, inflates normally.
            if (!name.equals("fragment")) return null;
            // Reads the tag's android:id and android:name. The TypedArray indexes follow the
            // requested array, so index 0 is the id and index 1 is the name.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.id, android.R.attr.name});
            // A FrameLayout stands in for the fragment, so the placeholder is a ViewGroup that a
            // path can also pass through.
            View view = new FrameLayout(context);
            // A fragment without android:id keeps NO_ID, and no path can reach it by id.
            view.setId(a.getResourceId(0, View.NO_ID));
            // The fragment class name exactly as the layout writes it, which check compares as
            // text. A fragment that names its class only in the plain class attribute leaves the
            // tag null.
            view.setTag(a.getString(1));
            // recycle hands the TypedArray back for reuse, so both values are read before it.
            a.recycle();
            return view;
        }

        /**
         * The parentless entry point delegates with a null parent, so both inflater paths give the
         * same placeholder.
         */
        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            return onCreateView(null, name, context, attrs);
        }
    }
}
