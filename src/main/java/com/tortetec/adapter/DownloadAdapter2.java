/*
 * Displays a list of download entries, each with the file name from its MediaFile, a progress bar
 * with a percentage label, a status text and a cancel button. The status text and the cancel
 * button's visibility come from the item's numeric state. Tapping cancel reports the row position
 * to the OnDownloadCancelListener, which is left to act on it.
 */
package com.tortetec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.candid.aian.R;
import com.tortetec.bean.DownloadListItem;
import com.tortetec.bean.MediaFile;

import java.util.List;

public class DownloadAdapter2 extends RecyclerView.Adapter<DownloadAdapter2.ViewHolder> {

	private List<DownloadListItem> mListData;
	private Context context;
	private OnDownloadCancelListener mOnDownloadCancelListener;

	public DownloadAdapter2(Context context, List<DownloadListItem> listData) {
		super();
		this.context = context;
		this.mListData = listData;
	}

	public void setData(List<DownloadListItem> listData) {
		// Swaps the list reference without notifying, so the caller must trigger a refresh.
		mListData = listData;
	}

	public void setOnDownloadCancelListener(OnDownloadCancelListener listener) {
		this.mOnDownloadCancelListener = listener;
	}

	@NonNull
	@Override
	public DownloadAdapter2.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.download, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull DownloadAdapter2.ViewHolder holder, final int position) {
		DownloadListItem downloadListItem = mListData.get(position);
		MediaFile mediaFile = downloadListItem.getMediaFile();
		holder.tvName.setText(mediaFile.getName());
		// A progress of 75 fills the bar to 75 and shows "75%".
		holder.progressBar.setProgress(downloadListItem.getProgress());
		holder.textView.setText(downloadListItem.getProgress() + "%");
		holder.down_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnDownloadCancelListener != null) {
					// The position is the one captured at bind time, and a tap does nothing if no
					// listener is set.
					mOnDownloadCancelListener.onCancel(position);
				}
			}
		});
		/*
		 * 下载状态
		 * 0:等待下载
		 * 1:正在下载
		 * 2:已取消
		 * 3:下载完成
		 * 4:下载失败
		 */
		int state = downloadListItem.getState();
		// Only waiting and downloading rows keep the cancel button visible; any other state value
		// leaves the status text and button as they were.
		switch (state) {
			case DownloadListItem.DOWNLOAD_STATE_PREPARE:
				holder.down_start.setText(context.getString(R.string.wait_download));
				holder.down_cancel.setVisibility(View.VISIBLE);
				break;
			case DownloadListItem.DOWNLOAD_STATE_DOWNLOADING:
				holder.down_start.setText(context.getString(R.string.downloding_download));
				holder.down_cancel.setVisibility(View.VISIBLE);
				break;
			case DownloadListItem.DOWNLOAD_STATE_CANCELLED:
				holder.down_start.setText(context.getString(R.string.cancel_dd));
				holder.down_cancel.setVisibility(View.GONE);
				break;
			case DownloadListItem.DOWNLOAD_STATE_COMPLETED:
				holder.down_start.setText(context.getString(R.string.finish_download));
				holder.down_cancel.setVisibility(View.GONE);
				break;
			case DownloadListItem.DOWNLOAD_STATE_FAILURE:
				holder.down_start.setText(context.getString(R.string.download_failure));
				holder.down_cancel.setVisibility(View.GONE);
				break;
			default:
		}
	}

	@Override
	public int getItemCount() {
		return mListData != null ? mListData.size() : 0;
	}

	@Override
	public int getItemViewType(int position) {
		// One view type per position keeps each holder tied to a single row, so leftover text from
		// another row is never shown.
		return position;
	}

	class ViewHolder extends RecyclerView.ViewHolder {
		ProgressBar progressBar;
		TextView textView;
		TextView tvName;
		TextView down_start,down_cancel;
		ViewHolder(View view) {
			super(view);
			progressBar = (ProgressBar) view.findViewById(R.id.down_progress);
			textView = (TextView) view.findViewById(R.id.down_current);
			tvName = (TextView) view.findViewById(R.id.down_name);
			down_start = view.findViewById(R.id.down_start);
			down_cancel = view.findViewById(R.id.down_cancel);
		}
	}


	public interface OnDownloadCancelListener {
		void onCancel(int position);
	}

}
