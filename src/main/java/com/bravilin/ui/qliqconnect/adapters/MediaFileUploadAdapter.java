/*
 * Shows paged media file uploads in a RecyclerView and adds one loading row at the end while the
 * network state is LOADING. PagedListAdapter supplies the upload items and diffs them with the
 * upload's DIFF_CALLBACK. This class adds one extra position on top of that. getItemCount,
 * getItemViewType and setNetworkState all go through hasExtraRow, so they agree on whether the
 * last position is the footer. Each upload row shows a name, a time label, a thumbnail or
 * file-type icon, a status line colored by failure, and two check marks. A tap passes the upload
 * at that position to the listener.
 */
package com.bravilin.ui.qliqconnect.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.ChatMessageAttachment;
import com.bravilin.network.NetworkState;
import com.bravilin.ui.qliqconnect.media.JavaMediaFileUpload;
import com.bravilin.utils.MediaUtils;

public class MediaFileUploadAdapter extends PagedListAdapter<JavaMediaFileUpload, RecyclerView.ViewHolder> {
    public static final String TAG = "MediaFileUploadAdapter";

    private Context mContext;
    private OnItemClickListener mClickListener;

    /**
     * Last reported load state. Only LOADING adds the footer row; null means no footer.
     */
    private NetworkState networkState;

    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder to choose the
     * layout.
     */
    private static final int ITEM_VIEW_UPLOAD = 1;
    private static final int ITEM_VIEW_TYPE_LOADING = 2;

    public interface OnItemClickListener {
        void onItemClick(JavaMediaFileUpload upload);
    }

    public MediaFileUploadAdapter(Context context, OnItemClickListener clickListener) {
        super(JavaMediaFileUpload.DIFF_CALLBACK);
        mContext = context;
        mClickListener = clickListener;
    }

    /**
     * Sends RecyclerView the smallest change when the footer appears or disappears. With 10 paged
     * items, going from null to LOADING inserts position 10, and going from LOADING to any other
     * state removes position 10.
     */
    public void setNetworkState(NetworkState newNetworkState) {
        NetworkState previousState = this.networkState;
        // The flag must be read both before and after the assignment, because hasExtraRow reads
        // the field being replaced.
        boolean previousExtraRow = hasExtraRow();
        this.networkState = newNetworkState;
        boolean newExtraRow = hasExtraRow();
        if (previousExtraRow != newExtraRow) {
            if (previousExtraRow) {
                // super.getItemCount() counts only paged items, so it equals the footer's index;
                // with 10 items the footer sits at 10.
                notifyItemRemoved(super.getItemCount());
            } else {
                notifyItemInserted(super.getItemCount());
            }
        } else if (newExtraRow && previousState != newNetworkState) {
            notifyItemChanged(getItemCount() - 1);
        }
    }

    private boolean hasExtraRow() {
        // The state is compared by reference with the LOADING constant.
        return networkState != null && networkState == NetworkState.LOADING;
    }


    @Override
    public int getItemCount() {
        // Adds one row for the footer on top of the paged item count.
        return super.getItemCount() + (hasExtraRow() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position can be the footer, and only while loading.
        if (hasExtraRow() && position == getItemCount() - 1) {
            return ITEM_VIEW_TYPE_LOADING;
        } else {
            return ITEM_VIEW_UPLOAD;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_VIEW_TYPE_LOADING) {
            return new FooterViewHolder(LayoutInflater.from(mContext).inflate(R.layout.list_loading_more, parent, false));
        } else {
            return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.media_upload_row, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer holders need no binding, so only upload rows are filled.
        if (holder instanceof  ViewHolder)
            ((ViewHolder) holder).bind(getItem(position));
    }

    /**
     * Caches the row's views and registers one click listener per holder. The listener reads the
     * adapter position at click time, so it still points at the right item after rows move.
     */
    private final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView status;
        final TextView date;
        final ImageView icon;

        final ImageView checkMarkQliqCloud;
        final ImageView checkMarkQliqStor;

        private ViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.name);
            status = v.findViewById(R.id.row_info);
            date = v.findViewById(R.id.row_timestamp);
            icon = v.findViewById(R.id.icon);
            checkMarkQliqCloud = v.findViewById(R.id.CheckMarkQliqCloud);
            checkMarkQliqStor = v.findViewById(R.id.CheckMarkQliqStor);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    // NO_POSITION occurs while a row is being removed or the data is changing, and
                    // the click is dropped then.
                    if (pos == RecyclerView.NO_POSITION)
                        return;
                    if (mClickListener != null)
                        mClickListener.onItemClick(getItem(pos));
                }
            });
        }


        /**
         * Resets a recycled row so a not-yet-loaded item does not show another upload's text or
         * image.
         */
        private void clear() {
            name.setText(null);
            date.setText(null);
            status.setText(null);
            icon.setImageBitmap(null);
        }

        private void bind(JavaMediaFileUpload upload) {
            // PagedList placeholders for pages that are not loaded arrive here as null items.
            if (upload == null) {
                clear();
                return;
            }

            name.setText(upload.displayName);
            date.setText(upload.timeLabel);

            // A stored thumbnail is used first. Otherwise the icon comes from the MIME type that
            // MimeTypeMap derives from the display name's extension.
            if (!TextUtils.isEmpty(upload.thumbnail)) {
                final Bitmap thumbnail = ChatMessageAttachment.getThumbnailBitmap(upload.thumbnail);
                icon.setImageBitmap(thumbnail);
            } else {
                final String extension = MediaUtils.getExtenstion(upload.displayName);
                final String mimeType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (MediaUtils.isDocumentFile(mimeType)) {
                    // The checks run in order and the first substring match wins. For example,
                    // "application/pdf" gets the PDF icon, and "text/rtf" gets the RTF icon
                    // because the rtf check comes before the text check.
                    if (mimeType.contains("pdf"))
                        icon.setImageResource(R.drawable.ic_received_pdf_file);
                    else if (mimeType.contains("excel") || mimeType.contains("spreadsheetml"))
                        icon.setImageResource(R.drawable.ic_received_xls_file);
                    else if (mimeType.contains("rtf"))
                        icon.setImageResource(R.drawable.ic_received_rtf_file);
                    else if (mimeType.contains("txt") || mimeType.contains("text"))
                        icon.setImageResource(R.drawable.ic_received_txt_file);
                    else if (mimeType.contains("word"))
                        icon.setImageResource(R.drawable.ic_received_doc_file);
                    else
                        icon.setImageResource(R.drawable.ic_received_unsupported_file);
                } else {
                    // MIME types that MediaUtils.isDocumentFile rejects get the generic
                    // unsupported-file icon.
                    icon.setImageResource(R.drawable.ic_received_unsupported_file);
                }
            }

            status.setText(upload.statusMessage);
            // Failed uploads show their status in red; all others use the main button color.
            status.setTextColor(upload.isFailed ? ContextCompat.getColor(mContext, R.color.red) : ContextCompat.getColor(mContext, R.color.color_main_button));

            // Each check mark uses GONE when hidden, so it takes no space in the row; visibility
            // follows the upload's two hidden flags.
            checkMarkQliqCloud.setVisibility(upload.checkMarkQliqCloudHidden ? View.GONE : View.VISIBLE);
            checkMarkQliqStor.setVisibility(upload.checkMarkQliqStorHidden ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Holds the loading row's progress bar. onBindViewHolder never binds it, so it stays as
     * inflated.
     */
    private static class FooterViewHolder extends RecyclerView.ViewHolder{
        final View loadingMoreView;

        private FooterViewHolder(View v) {
            super(v);
            loadingMoreView = v.findViewById(R.id.progress_bar);
        }
    }
}
