/*
 * Backs a list of locally stored media files, showing for each row its name, formatted size, a
 * thumbnail loaded through Glide and an optional date header and selection checkbox. paixu builds
 * the per-row header labels in strs, which getView reads by position. checkMap holds each row's
 * checked state, and only user touches set it. Each change adds the row to or removes it from
 * mCheckedData and pushes that list to the registered OnCheckedDataListener. showCheck and
 * noShowCheck switch the checkboxes on and off and redraw the list.
 */
package com.tortetec.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.candid.aian.R;
import com.tortetec.bean.ListItem;
import com.tortetec.model.GlideApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumListLocalFileAdapter extends BaseAdapter  {

	private Context context;
	private ArrayList<ListItem> listData;
	// 存放CheckBox选中的状态
	private Map<Integer, Boolean> checkMap = new HashMap<>();
	private OnCheckedDataListener mOnCheckedDataListener;
	private boolean showCh=false;
	/**
	 * Rows the user has checked, in the order they were checked; the whole list is handed to the
	 * listener after every change.
	 */
	private List<ListItem> mCheckedData=new ArrayList<>();
	/**
	 * Header label for every row, built by paixu in listData order.
	 */
	List<String> stringList=new ArrayList<>();
	/**
	 * Same labels as stringList, with each repeated label replaced by null so that only the first
	 * row carrying a label shows a header.
	 */
	List<String> strs=new ArrayList<>();


	public AlbumListLocalFileAdapter(Context context, ArrayList<ListItem> listData) {
		this.listData = listData;
		this.context = context;
		// Seeds every existing position as unchecked.
		for(int i=0;i<listData.size();i++){
			checkMap.put(i,false);
		}

	}

	// 排序
	public void paixu() {
		// Rebuilds the header labels from the current listData; each item's time must be at least
		// eight characters long, or substring throws.
		stringList.clear();
		strs.clear();
		if( listData.size()!=0){
			for (int i = 0; i < listData.size(); i++) {
				String time = listData.get(i).getTime();
				Log.e("排序","time:"+time);
				String dateLabel = time.substring(0, 8);
				StringBuilder builder = new StringBuilder(dateLabel);
				// The first eight characters "abcdefgh" become "abcd/efgh" after the first insert
				// and "abcd/ef/gh" after the second, because the first slash shifts the later
				// index by one.
				builder.insert(4,"/");
				builder.insert(7,"/");
				dateLabel =builder.toString();
				stringList.add(dateLabel);

			}
			for (String str : stringList) {
				// Compares against every label kept so far, not only the previous one, so a label
				// that appears again later also becomes null.
				if (strs.contains(str)) {
					str = null;
				}
				strs.add(str);
			}
		}
	}

	public void showCheck(){
		showCh=true;
		// Entering selection mode starts with every box unchecked and nothing selected.
		checkMap.clear();
		mCheckedData.clear();
		notifyDataSetChanged();
	}


	public void noShowCheck(){
		showCh=false;
		notifyDataSetChanged();
	}

	public void clearCheckedMap(){
		checkMap.clear();
	}

	public class ViewHolder {
         ImageView imageView,dowMovie,dowPhoto;
         TextView type_time;
		TextView headlineView,
					movie_time,reslution,
					tv_size;
		CheckBox showChoose;
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}
	public void removeItem(int posotion){
		if(listData.isEmpty()){
			return;
		}
		listData.remove(posotion);
		// Later rows move up by one: their check states move with them and the headers are rebuilt.
		Map<Integer, Boolean> moved = new HashMap<>();
		for (Map.Entry<Integer, Boolean> entry : checkMap.entrySet()) {
			if (entry.getKey() != posotion) {
				moved.put(entry.getKey() > posotion ? entry.getKey() - 1 : entry.getKey(), entry.getValue());
			}
		}
		checkMap = moved;
		if (strs.size() != 0) {
			paixu();
		}
		notifyDataSetChanged();
	}
	public void removeAll(){
		if(listData.isEmpty()){
			return;
		}
		listData.clear();
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		ViewHolder holder;

		// 用来导入布局
		if (convertView == null) {
			vi = LayoutInflater.from(context).inflate(R.layout.list_row_layout,
					null);
			 holder = new ViewHolder();

			holder.headlineView = (TextView) vi.findViewById(androidx.media.R.id.title);
			holder.imageView = (ImageView) vi.findViewById(R.id.thumbImage);
			holder.tv_size=(TextView)vi.findViewById(R.id.size);
			holder.dowMovie=(ImageView)vi.findViewById(R.id.dow_movie);
			holder.dowPhoto=(ImageView)vi.findViewById(R.id.dow_photo);
			holder.showChoose=(CheckBox)vi.findViewById(R.id.show_choose);
			holder.type_time=(TextView)vi.findViewById(R.id.type_time);
			holder.reslution=(TextView)vi.findViewById(R.id.reslution);
			holder.movie_time=(TextView)vi.findViewById(R.id.movie_time);


			// 存储view,view为holder对象
			vi.setTag(holder);
		} else {
			// 获取view
			holder = (ViewHolder) vi.getTag();
		}

		final ListItem listItem = listData.get(position);
		holder.dowMovie.setVisibility(View.GONE);
		holder.dowPhoto.setVisibility(View.GONE);
		holder.headlineView.setText(listItem.getName());
		// strs lines up with listData by position, and rows get no header handling until paixu has
		// filled it.
		if(strs.size()!=0){
			if(strs.get(position)==null){
				holder.type_time.setVisibility(View.GONE);
			}else{
					holder.type_time.setVisibility(View.VISIBLE);
					holder.type_time.setText(strs.get(position));
			}
		}
		try {
			// Long.valueOf throws on a size that is not numeric; the size text is then cleared so
			// a recycled row does not keep another file's size.
			String size_str = Formatter.formatFileSize(context, Long.valueOf(listItem.getSize()));
			if (!TextUtils.isEmpty(size_str)) {
				holder.tv_size.setText(size_str);
			}
		} catch (Exception e) {
			holder.tv_size.setText("");
		}
		if(listItem.getIsChoose()){
			holder.showChoose.setChecked(true);
		}else {
			holder.showChoose.setChecked(false);
		}
		// A tap recorded in checkMap has the final say over the box; otherwise the item's own
		// choose flag (set by check-all) stays.
		holder.showChoose.setChecked(checkMap.get(position) != null ? checkMap.get(position) : listItem.getIsChoose());
		holder.showChoose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Binding calls setChecked on recycled views, which fires this listener; the
				// isPressed check ignores those programmatic changes so that only taps update the
				// state.
				if(!buttonView.isPressed()){
					return;
				}
				checkMap.put(position,isChecked);
				if(isChecked){
					mCheckedData.add(listData.get(position));
				}else{
					mCheckedData.remove(listData.get(position));
				}
				if(mOnCheckedDataListener != null){
					mOnCheckedDataListener.checkedData(mCheckedData);
				}
			}
		});
				if(!showCh){
					holder.showChoose.setVisibility(View.GONE);
				}else {
					holder.showChoose.setVisibility(View.VISIBLE);
				}
			// The stored url is decoded before loading, and a failed load shows the placeholder
			// drawable.
			GlideApp.with(context).load(Uri.decode(listItem.getUrl()))
					.error(R.drawable.placeholder)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.into(holder.imageView);
		return vi;
	}

	public interface OnCheckedDataListener {
		void checkedData(List<ListItem> mCheckedData);
	}

	public void setOnCheckedDataListener(OnCheckedDataListener mOnCheckedDataListener) {
		// Only the first listener registered is kept; later calls are ignored.
		if(this.mOnCheckedDataListener == null){
			this.mOnCheckedDataListener = mOnCheckedDataListener;
		}
	}
}
