/*
 * Shows a full-screen report menu for one call number and passes the chosen reason string to a
 * listener. The constructor calls create(), so onCreate builds the layout at once, hiding the
 * background and every optional reason and showing a progress view in place of the menu. The
 * caller may then set a blurred background bitmap and must call ready(), which reveals the menu
 * and, for matching reports, the video and fake-gender reasons and the background. Each reason
 * click goes through report(), which sends the call number and a reason to the listener.
 */
package com.quavonex.videocalllivechat.Dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavonex.videocalllivechat.Base.BaseDialog;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.Utils;

public class ReportDialog extends BaseDialog {
    public static final String REPORT_IMPROPER_PHOTO = "IMPROPER_PHOTO";
    public static final String REPORT_IMPROPER_VIDEO = "IMPROPER_VIDEO";
    public static final String REPORT_VERBAL_ABUSE = "VERBAL_ABUSE";

    private final ReportDialogListener listener;
    private final ReportType reportType;
    private String reportCallNumber;
    private Bitmap reportBitmap;
    /**
     * Set by ready(); initComponent reads it, and on the first build from the constructor it is
     * still false, so the progress view shows first.
     */
    private boolean isReady = false;

    public interface ReportDialogListener {
        void onReport(String callNumber, String reportType);
    }

    /**
     * reportType decides which reasons ready() reveals and how report() maps clicks; with a null
     * listener every reason click does nothing, and only the cancel button acts.
     */
    public ReportDialog(Context context, String reportCallNumber, ReportDialog.ReportType reportType, ReportDialogListener listener) {
        super(context);
        this.listener = listener;
        this.reportType = reportType;
        this.reportCallNumber = reportCallNumber;

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // create() runs onCreate now, so the views exist and ready() can find them even before
        // show().
        create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_report);

        // A transparent, full-size window lets the layout draw its own backdrop; ready() swaps in
        // black when a background image is shown.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        initComponent();
    }

    private void initComponent() {
        // These stay hidden until ready() shows the ones that fit the report type; the chat reason
        // keeps whatever visibility the layout gives it.
        findViewById(R.id.report_background).setVisibility(View.GONE);
        findViewById(R.id.report_reason_profile).setVisibility(View.GONE);
        findViewById(R.id.report_reason_video).setVisibility(View.GONE);
        findViewById(R.id.report_reason_fake_gender).setVisibility(View.GONE);

        // Click Listener
        findViewById(R.id.report_reason_profile).setOnClickListener(v -> report(REPORT_IMPROPER_PHOTO));
        findViewById(R.id.report_reason_chat).setOnClickListener(v -> report(REPORT_VERBAL_ABUSE));
        findViewById(R.id.report_reason_video).setOnClickListener(v -> report(REPORT_IMPROPER_VIDEO));
        // The fake-gender row sends the same improper-video reason as the video row.
        findViewById(R.id.report_reason_fake_gender).setOnClickListener(v -> report(REPORT_IMPROPER_VIDEO));
        findViewById(R.id.dialog_report_cancel).setOnClickListener(v -> cancel());

        // Report Type
        if (reportType.equals(ReportType.history))
        {
            ((TextView) findViewById(R.id.report_title)).setText(getContext().getString(R.string.LN_MATCH_REPORT));
            findViewById(R.id.report_reason_video).setVisibility(View.GONE);
        }

        // Ready
        if (isReady) {
            findViewById(R.id.report_menu_container).setVisibility(View.VISIBLE);
            findViewById(R.id.report_progress).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.report_menu_container).setVisibility(View.GONE);
            findViewById(R.id.report_progress).setVisibility(View.VISIBLE);
        }
    }

    /**
     * @return reportCallNumber
     */
    public String getReportCallNumber() {
        return reportCallNumber;
    }

    /**
     * @param bitmap image to blur into the report background
     */
    public void setReportBitmap(Bitmap bitmap) {
        // A null bitmap keeps any earlier blurred image; the bitmap must be set before ready() to
        // appear as the background.
        if (bitmap != null)
            this.reportBitmap = Utils.getBlurBitmap(getContext(), bitmap);
    }

    public void ready() {
        isReady = true;

        // The matching case has no break, so after setting up the background and extra reasons it
        // falls into default and also reveals the menu; other types only reveal the menu.
        switch (reportType) {
            case matching:
                if (reportBitmap == null) {
                    findViewById(R.id.report_background).setVisibility(View.GONE);
                }
                else {
                    getWindow().setBackgroundDrawableResource(android.R.color.black);
                    findViewById(R.id.report_background).setVisibility(View.VISIBLE);
                    ((ImageView)findViewById(R.id.report_background_image)).setImageBitmap(reportBitmap);
                    findViewById(R.id.report_background_image).setClipToOutline(true);
                }

                findViewById(R.id.report_reason_video).setVisibility(View.VISIBLE);
                findViewById(R.id.report_reason_fake_gender).setVisibility(View.VISIBLE);
            default:
                findViewById(R.id.report_menu_container).setVisibility(View.VISIBLE);
                findViewById(R.id.report_progress).setVisibility(View.GONE);
        }
    }

    /**
     * @param reportType reportType
     */
    private void report(String reportType) {
        if (listener == null)
            return;

        // Non-matching reports send the chosen reason alone; a matching report sends an improper video report
        switch (this.reportType) {
            case matching:
                break;
            default:
                listener.onReport(reportCallNumber, reportType);
                return;
        }
        // For example, in a matching report a tap on the chat reason still sends IMPROPER_VIDEO.
        listener.onReport(reportCallNumber, REPORT_IMPROPER_VIDEO);
    }

    /**
     * matching enables the extra reasons, the background and the fixed video reason; history
     * changes the title; recommendVideo takes only the default paths.
     */
    public enum ReportType {
        matching,
        history,
        recommendVideo
    }
}
