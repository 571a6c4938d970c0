/*
 * RecyclerView adapter that shows a grid of thumbnail tiles for one content type ("FILTER",
 * "EMOTICON" or "GIFT") and reports taps to a listener, either as a selection or as a download
 * request. The nested Builder calls the private constructor, then sets the base directory and
 * listener, so baseDir must be set before any row binds, because thumbnail and content paths are
 * built from it. selectedPosition is shared by the constructor, the click handler and binding, and
 * it drives the highlight marker on FILTER tiles. A tap's outcome depends on the download
 * indicator's visibility, which was set when the row was bound.
 */
package com.quavonex.videocalllivechat.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavonex.videocalllivechat.Model.FilterItemElement;
import com.quavonex.videocalllivechat.Others.ItemContentManager;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.FrescoUtil;
import com.quavonex.videocalllivechat.Utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class WizardTabAdapter extends RecyclerView.Adapter<WizardTabAdapter.WizardViewHolder> {
    private final String TAG = "WizardTabAdapter";

    private final Context context;
    private final ArrayList<FilterItemElement> contentList;
    private final int width;
    public final int height;
    private final String contentType;
    /**
     * Root folder: thumbnails are read from baseDir/THUMBNAIL and selected content is addressed
     * under baseDir/CONTENT.
     */
    private String baseDir;
    /**
     * Index of the highlighted item, and only FILTER rows draw its marker; a tap updates it
     * without rebinding rows, so the marker moves when rows are next bound.
     */
    private int selectedPosition;
    /**
     * Loaded once and shared by every holder's press overlay.
     */
    private Animation pressAnim;
    private OnItemClickListener mListener;



    /**
     * onDownloadeRequest receives the row's progress bar rather than the tapped view, so the
     * caller can show download progress on it.
     */
    public interface OnItemClickListener {
        void onItemSelected(View view, int position, String assetPath);
        void onDownloadeRequest(View view, int position, String contentName);
    }

    /**
     * Private, so instances come only from Builder.create().
     */
    private WizardTabAdapter(Context mContext,
                             ArrayList<FilterItemElement> mContentList,
                             String contentType,
                             int mWidth,
                             int mHeight) {
        this.context = mContext;
        this.contentList = mContentList;
        this.contentType = contentType;
        this.width = mWidth;
        this.height = mHeight;

        // The saved name is parsed with valueOf, which throws IllegalArgumentException for a name
        // that is not a FilterType constant; only NONE sets a position, and other types leave
        // selectedPosition at its default 0.
        if(Utils.containSharedPrefKey("lastFilterType")) {
            setSelectedPositionByFilterType(ItemContentManager.FilterType.valueOf(Utils.getSharedPrefString("lastFilterType",
                    ItemContentManager.FilterType.NONE.name())));
        }
        else {
            selectedPosition = 0; // None
        }

        pressAnim = AnimationUtils.loadAnimation(context, R.anim.anim_alpha_to_zero);
    }

    @Override
    public WizardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_wizard_view, parent, false);
        return new WizardViewHolder(view);
    }

    /**
     * Adapter-wide switch: while false, taps on every tile are ignored.
     */
    public boolean bBtnEnable = true;
    /**
     * 500 ms tap gate used only by GIFT tiles; it is one flag for the whole adapter, not one per
     * tile.
     */
    private boolean bBtnEnableTime = true;

    @Override
    public void onBindViewHolder(final WizardViewHolder wizardViewHolder, final int position) {
        String itemThumbnailDir = baseDir + File.separator + "THUMBNAIL";
        CustomLog.d(TAG, "initWizardView : " + contentList.get(position) + " , " + position);
        final String assetPath;
        final String fileName;
        assetPath = contentList.get(position).getItemId();
        // For item id "abc", FILTER reads "abc.png" and the other types read "abc_t.png".
        fileName = (contentType.equals("FILTER") ? (assetPath + ".png") : (assetPath + "_t.png"));

        // GIFT tiles get no thumbnail from this code.
        if(!contentType.equals("GIFT"))
            wizardViewHolder.simpleDraweeView.setImageURI(FrescoUtil.getFrescoUriFromFile(itemThumbnailDir, fileName));
        wizardViewHolder.simpleDraweeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!bBtnEnable) return;

                if(!bBtnEnableTime) return;

                // Because bBtnEnableTime is shared, one gift tap blocks taps on all tiles for 500
                // ms, while setEnabled(false) only disables this tile's view.
                if(contentType.equals("GIFT")) {
                    // Block repeated gift taps for a short moment
                    bBtnEnableTime = false;
                    wizardViewHolder.simpleDraweeView.setEnabled(false);
                    wizardViewHolder.simpleDraweeView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bBtnEnableTime = true;
                            wizardViewHolder.simpleDraweeView.setEnabled(true);
                        }
                    }, 500);
                    wizardViewHolder.bgPressImg.setVisibility(View.VISIBLE);
                    wizardViewHolder.bgPressImg.startAnimation(pressAnim);
                }

                // Checked after the gift animation, so the press effect plays even with no
                // listener.
                if (mListener == null)
                    return;

                // The indicator is visible only for EMOTICON items that ItemContentManager did not
                // find, so such taps request a download instead of selecting.
                if(wizardViewHolder.needDownImageView.getVisibility() == View.VISIBLE) {
                    mListener.onDownloadeRequest(wizardViewHolder.downloadProgress, position, assetPath);
                }
                else {
                    CustomLog.v(TAG, "onClicked : " + selectedPosition + " , " + position);
                    selectedPosition = position;
                    // With baseDir "/data/x" and id "abc" on a "/" separator, this gives
                    // "/data/x/CONTENT/abc"; GIFT items pass the bare id instead.
                    String contentName = baseDir + File.separator + "CONTENT" + File.separator + assetPath;
                    if(!contentType.equals("GIFT"))
                        mListener.onItemSelected(view, position, contentName);
                    else
                        mListener.onItemSelected(view, position, assetPath);
                }
            }
        });

        // Every branch sets each toggled view explicitly because holders are recycled and would
        // otherwise keep another row's state.
        if(contentType.equals("EMOTICON")) {
            // True means the content is already present, which hides the download indicator.
            boolean bDownload = ItemContentManager.getInstance().findContent(contentType, assetPath);
            wizardViewHolder.downloadProgress.setVisibility(View.GONE);
            wizardViewHolder.itemNameView.setVisibility(View.GONE);
            wizardViewHolder.selectedView.setVisibility(View.GONE);
            CustomLog.v(TAG, "contentName " + assetPath + " need download ? " + ((bDownload) ? "false" : "true"));
            wizardViewHolder.needDownImageView.setVisibility(bDownload ? View.GONE : View.VISIBLE);
        }
        else if(contentType.equals("FILTER")) {
            wizardViewHolder.downloadProgress.setVisibility(View.GONE);
            wizardViewHolder.needDownImageView.setVisibility(View.GONE);
            wizardViewHolder.itemNameView.setVisibility(View.VISIBLE);
            String itemName = contentList.get(position).getTitle();
            wizardViewHolder.itemNameView.setText(itemName);
            CustomLog.v(TAG, "itemName : " + itemName);
            // Both branches are needed so a recycled holder drops a stale highlight.
            if(selectedPosition == position)
                wizardViewHolder.selectedView.setVisibility(View.VISIBLE);
            else
                wizardViewHolder.selectedView.setVisibility(View.GONE);
        }
        else if(contentType.equals("GIFT")) {
            wizardViewHolder.downloadProgress.setVisibility(View.GONE);
            wizardViewHolder.needDownImageView.setVisibility(View.GONE);
            wizardViewHolder.selectedView.setVisibility(View.GONE);
            wizardViewHolder.itemNameView.setVisibility(View.VISIBLE);
            wizardViewHolder.cashImgView.setVisibility(View.VISIBLE);
            wizardViewHolder.itemNameView.setText(contentList.get(position).getTitle());
        }

        CustomLog.v(TAG, "selectedPosition : " + selectedPosition + " , " + position);
    }

    @Override
    public int getItemCount() {
        return contentList.size();
    }

    /**
     * Inner (non-static) class so it can read the adapter's height when sizing each tile.
     */
    class WizardViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView simpleDraweeView;
        final ProgressBar downloadProgress;
        final ImageView needDownImageView;
        final TextView itemNameView;
        final View selectedView;
        final View cashImgView;
        final ImageView bgPressImg;

        WizardViewHolder(View view) {
            super(view);
            bgPressImg = (ImageView) view.findViewById(R.id.bg_press_img);
            simpleDraweeView = (SimpleDraweeView) view.findViewById(R.id.wizard_item_view);
            downloadProgress = (ProgressBar) view.findViewById(R.id.wizard_download_progress);
            needDownImageView = (ImageView) view.findViewById(R.id.wizard_download_switch);
            itemNameView = (TextView) view.findViewById(R.id.wizard_item_name);
            selectedView = view.findViewById(R.id.selected_img);
            cashImgView = view.findViewById(R.id.wizard_img_cash);
            cashImgView.setVisibility(View.GONE);

            // The cast requires the RecyclerView to use StaggeredGridLayoutManager; every tile
            // gets the same fixed height.
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams)view.getLayoutParams();
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);

            ViewGroup.LayoutParams downViewLayoutParams = downloadProgress.getLayoutParams();
            // Indicators are a quarter of the tile height, so a 200 px tile gives 50x50; the same
            // LayoutParams object is then applied to both views.
            downViewLayoutParams.width = height / 4;
            downViewLayoutParams.height = height / 4;
            downloadProgress.setLayoutParams(downViewLayoutParams);
            needDownImageView.setLayoutParams(downViewLayoutParams);
        }
    }

    public void setBaseDir(String mFileDir) {
        this.baseDir = mFileDir;
    }

    public String getBaseDir(){
        return baseDir;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Collects the constructor arguments; anything not set stays null or 0, and a null content
     * list fails in getItemCount.
     */
    public static class Builder {
        private final Context mContext;

        private ArrayList<FilterItemElement> mContentList;
        private int mWidth;
        private int mHeight;
        private String mBaseDir;
        private String mContentType;
        private OnItemClickListener mOnItemClickListener;

        public Builder(Context mContext) {
            this.mContext = mContext;
        }

        public Builder setContentList(ArrayList<FilterItemElement> mContentList) {
            this.mContentList = mContentList;
            return this;
        }

        public Builder setWidth(int mWidth) {
            this.mWidth = mWidth;
            return this;
        }

        public Builder setHeight(int mHeight) {
            this.mHeight = mHeight;
            return this;
        }

        public Builder setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
            this.mOnItemClickListener = mOnItemClickListener;
            return this;
        }

        public Builder setBaseDir(String mBaseDir) {
            this.mBaseDir = mBaseDir;
            return this;
        }

        public Builder setContentType(String mContentType) {
            this.mContentType = mContentType;
            return this;
        }

        /**
         * Constructs first, so the saved filter selection is restored before the base directory
         * and listener are attached.
         */
        public WizardTabAdapter create() {
            WizardTabAdapter wizard = new WizardTabAdapter(mContext, mContentList, mContentType, mWidth, mHeight);
            wizard.setBaseDir(mBaseDir);
            // Skipping null keeps the adapter's listener null, and in that case taps only run the
            // gift gate and animation.
            if (mOnItemClickListener != null)
                wizard.setOnItemClickListener(mOnItemClickListener);
            return wizard;
        }
    }

    /**
     * Only NONE is mapped (to position 0); every other filter type leaves selectedPosition
     * unchanged.
     */
    public void setSelectedPositionByFilterType(ItemContentManager.FilterType filterType) {
        switch (filterType) {
            case NONE:
                selectedPosition = 0; // 0 : None
                break;
        }
    }
}
