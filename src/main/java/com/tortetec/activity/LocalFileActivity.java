/*
 * Lists the photos or movies saved in two local folders, lets the user open one, select several
 * and delete them, and switches between the photo tab and the movie tab. onCreate finds the views
 * and attaches the listeners. Each onResume calls setData, which calls initAllList to rescan the
 * folder, refill listData and build a new adapter. When the "changes" extra equals "should", the
 * screen also asks StorageModelHelper on a single-thread executor to switch to playback mode, and
 * it leaves on a Wi-Fi disconnect or on a "22" event message. Selection mode is shared state:
 * mCheckedData, filled by the adapter's callback, plus the visibility of the header and selection
 * views.
 */
package com.tortetec.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.candid.aian.R;
import com.tortetec.CustomDialogHint;
import com.tortetec.MyApp;
import com.tortetec.NVTKitModel;
import com.tortetec.adapter.AlbumListLocalFileAdapter;
import com.tortetec.base.BaseActivity;
import com.tortetec.bean.ListItem;
import com.tortetec.model.StorageModelHelper;
import com.tortetec.util.FileUtils;
import com.tortetec.util.Permission;
import com.tortetec.util.ToastComon;
import com.tortetec.util.Util;
import com.tortetec.wifiConnect.WifiAPUtil;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalFileActivity extends BaseActivity {
	private WifiAPUtil mWifiAPUtil;
	private CheckBox chooseAll;
	private ImageView tvChoose, dowAll;
	private ListView listView;
	private String device_mac;
	/**
	 * Holds the items the adapter reports as checked. The adapter callback replaces this
	 * reference, and entering selection mode clears it.
	 */
	private List<ListItem> mCheckedData = new ArrayList<ListItem>();
	/**
	 * Backing list passed to every adapter, so it is cleared and refilled in place rather than
	 * reassigned.
	 */
	private ArrayList<ListItem> listData = new ArrayList<ListItem>();
	private AlbumListLocalFileAdapter mCustomListAdapter;
	private RelativeLayout showDelteAll, file_all;
	private TextView tvDeleteAll;
	private ImageView chooseAllDelete;
	private ImageView changePhone;
	private ImageView mIvBack, mIvBack2, mIvBack3;
	/**
	 * Chooses the photo folder (true) or the movie folder (false). onResume uses it to reload the
	 * same tab, and deleteAllData uses it to pick which folder to empty.
	 */
	private boolean isPhoto = false;
	private boolean isLoading = false;
	private TextView fi;
	private boolean isShow = false;
	private String change;
	private ProgressDialog pausedialog;
	private ImageView ivChoose, ivAll, ivPhoto, ivVideo;
	private TextView tv_photo, tv_video;
	RelativeLayout button_photo, button_movie;
	private ToastComon toastComon;
	private static final String TAG = "LocalFileActivity";
	/**
	 * Starts one second in the past, so the 2000 ms check in the changePhone listener refuses any
	 * click made within about one second of construction: a click at 500 ms gives 1500, which is
	 * not over 2000.
	 */
	private long lastTimeMillis = System.currentTimeMillis() - 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_local);
		toastComon = ToastComon.createToastConfig();

		// The value "should" in this extra turns on the device-linked behaviour: the playback-mode
		// switch, the handler for Wi-Fi events, the forced return to MainActivity and closing on
		// disconnect.
		change = getIntent().getStringExtra("changes");
		// 注册wifi变化广播
		IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// Registered here and unregistered in onDestroy. The filter carries only
		// NETWORK_STATE_CHANGED_ACTION.
		registerReceiver(mReceiver, filter);
		permissionPopup(Permission.Group.STORAGE, "permission_first_storage_open");

		if ("should".equals(change)) {
			setLoading(true);
			// eventHandler is created on the main thread, so its messages are handled there.
			NVTKitModel.setWifiEventListener(eventHandler);
			//必须是ForPlayBack的模式
			single.execute(new Runnable() {
				@Override
				public void run() {
					StorageModelHelper storageHelper = new StorageModelHelper();
					storageHelper.queryCardStatus(StorageModelHelper.TF_CARD_TYPE, status -> {
						Log.e(TAG, "卡状态：" + String.valueOf(status));
						// Asks for playback mode when Util.hasCopyFuntion is set, even if no card
						// is reported inserted.
						if (Util.hasCopyFuntion || storageHelper.isTfCardInsert()) {
							storageHelper.change2PlayBackModel(b -> {
								if (!b) {
									showToast(LocalFileActivity.this, R.string.mode_change_fail);
								}
							});
						}
					});
					setLoading(false);
				}
			});

		}
		dowAll = findViewById(R.id.dow_all);
		dowAll.setVisibility(View.GONE);
		changePhone = findViewById(R.id.change_phone);
		tvDeleteAll = (TextView) findViewById(R.id.tv_delete_all);
		listView = (ListView) findViewById(R.id.custom_list);
		ivChoose = findViewById(R.id.iv_choose);
		tvChoose = findViewById(R.id.tv_choose);
		ivAll = findViewById(R.id.iv_all);
		ivVideo = findViewById(R.id.iv_video);
		ivPhoto = findViewById(R.id.iv_photo);
		tv_video = findViewById(R.id.tv_video);
		tv_photo = findViewById(R.id.tv_photo);

		changePhone.setImageResource(R.mipmap.change_to_phone);
		fi = findViewById(R.id.file);
		fi.setText(R.string.local_file_title);

		changePhone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if ("should".equals(change)) {
					long nowTimeMillis = System.currentTimeMillis();
					// Debounce: a second tap within 2000 ms of the last accepted one shows a toast
					// instead of opening ListActivity.
					if (nowTimeMillis - lastTimeMillis > 2000) {
						lastTimeMillis = nowTimeMillis;
						Intent intent = new Intent();
						intent.setClass(LocalFileActivity.this, ListActivity.class);
						startActivity(intent);
						finish();
					} else {
						toastComon.ToastShow(LocalFileActivity.this, Toast.LENGTH_SHORT, R.string.qucik_opera);
					}
				}
			}
		});
		chooseAll = (CheckBox) findViewById(R.id.choose_all_delete);
		chooseAllDelete = (ImageView) findViewById(R.id.delete_all);
		showDelteAll = (RelativeLayout) findViewById(R.id.show_delete_all);
		tvChoose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// mCustomListAdapter is first assigned in initAllList from onResume, which runs
				// after onCreate, so it exists before any click arrives.
				if (mCustomListAdapter.getCount() != 0) {
					// Enters selection mode. The tab buttons are made unclickable, so the list
					// cannot be swapped out while items are checked.
					isShow = true;
					showDelteAll.setVisibility(View.VISIBLE);
					mIvBack2.setVisibility(View.VISIBLE);
					button_movie.setClickable(false);
					button_photo.setClickable(false);
					// A check-all ticked in an earlier round is cleared too, so delete acts on this
					// round's choice only.
					chooseAll.setChecked(false);
					mCheckedData.clear();
					mCustomListAdapter.showCheck();
					changePhone.setVisibility(View.GONE);
					tvChoose.setVisibility(View.GONE);
					mIvBack.setVisibility(View.GONE);
					fi.setVisibility(View.GONE);
				} else {
					toastComon.ToastShow(LocalFileActivity.this, Toast.LENGTH_SHORT,getString(R.string.no_file));
				}
			}
		});
		tvDeleteAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
					deleteAllData();
			}
		});
		chooseAll.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only sets each item's choose flag and redraws; mCheckedData changes only through
				// the adapter's checkedData callback.
				if (isChecked) {
					for (int i = 0; i < listData.size(); i++) {
						listData.get(i).setIsChoose(true);
					}
					mCustomListAdapter.notifyDataSetChanged();
				} else {
					for (int i = 0; i < listData.size(); i++) {
						listData.get(i).setIsChoose(false);
					}
					mCustomListAdapter.notifyDataSetChanged();
				}
			}
		});
		chooseAllDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Needs check-all ticked or at least one item the adapter reported checked;
				// otherwise the user only gets a toast.
				if (mCheckedData.size() == 0 && !chooseAll.isChecked()) {
					toastComon.ToastShow(LocalFileActivity.this, Toast.LENGTH_SHORT,getString(R.string.add_delete_not));
				} else {
					// With check-all ticked, the whole current folder is emptied instead of
					// deleting item by item.
					if (chooseAll.isChecked()) {
						deleteAllData();
					} else {
						deleteChooseData();
					}

				}
			}
		});
		button_photo = findViewById(R.id.button_photo);
		button_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stores the chosen tab in the global MyApp.LOCAL_TYPE_FILE as well as in isPhoto.
				MyApp.LOCAL_TYPE_FILE = "PHOTO";
				isPhoto = true;
				setData(isPhoto, Color.parseColor("#272530"), Color.parseColor("#32303d"), R.mipmap.list_photo, R.mipmap.video, Color.parseColor("#ffffff"), Color.parseColor("#03DAF3"));
			}
		});
		mIvBack = findViewById(R.id.iv_back);
		mIvBack2 = findViewById(R.id.iv_back2);
		mIvBack3 = findViewById(R.id.iv_back3);
		mIvBack.setImageResource(R.mipmap.back);
		mIvBack2.setImageResource(R.mipmap.back);
		mIvBack3.setImageResource(R.mipmap.back);
		mIvBack3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// In "should" mode this back icon does nothing.
				if (!"should".equals(change)) {
					setDissMiss(mIvBack3);
				}
			}
		});

		mIvBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// In "should" mode, back always goes to MainActivity instead of returning to the
				// previous screen.
				if (!"should".equals(change)) {
					finish();
				} else {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), MainActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});
		mIvBack2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setDissMiss(mIvBack2);
			}
		});

		file_all = findViewById(R.id.file_all);

		// Hidden at start. Its listener only recolours the tabs and clears isPhoto; it never
		// reloads the list.
		file_all.setVisibility(View.GONE);

		file_all.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				isPhoto = false;
				file_all.setBackgroundColor(Color.parseColor("#32303d"));
				button_movie.setBackgroundColor(Color.parseColor("#272530"));
				button_photo.setBackgroundColor(Color.parseColor("#272530"));
			}
		});
		button_movie = findViewById(R.id.button_movie);
		button_movie.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                MyApp.LOCAL_TYPE_FILE = "MOVIE";
				isPhoto = false;
				setData(isPhoto, Color.parseColor("#32303d"), Color.parseColor("#272530"), R.mipmap.file_photo, R.mipmap.list_video, Color.parseColor("#03DAF3"), Color.parseColor("#ffffff"));
			}
		});
	}

	// Reloads the list and applies the tab background colors, icons and text colors
	private void setData(boolean isPhoto, int rlBackground1, int rlBackground2, int photo, int viede, int videoTv, int photoTv) {
		// Reloads the list first. initAllList also sets the tab backgrounds' alpha, and the
		// colours are applied after that.
		initAllList(isPhoto);
		button_movie.setBackgroundColor(rlBackground1);
		button_photo.setBackgroundColor(rlBackground2);
		ivPhoto.setImageResource(photo);
		ivVideo.setImageResource(viede);
		tv_video.setTextColor(videoTv);
		tv_photo.setTextColor(photoTv);
	}

	/**
	 * The parameter hides the field of the same name, so the view passed in is the one hidden.
	 * Leaves selection mode without clearing mCheckedData or the adapter's checked map.
	 */
	private void setDissMiss(ImageView mIvBack2) {
		showDelteAll.setVisibility(View.GONE);
		mIvBack2.setVisibility(View.GONE);
		button_movie.setClickable(true);
		button_photo.setClickable(true);
		listView.setEnabled(true);
		mCustomListAdapter.noShowCheck();
		changePhone.setVisibility(View.VISIBLE);
		tvChoose.setVisibility(View.VISIBLE);
		mIvBack.setVisibility(View.VISIBLE);
		fi.setVisibility(View.VISIBLE);
	}

	/**
	 * Asks for confirmation, then deletes each checked item's file on a new thread and rebuilds
	 * the list on the UI thread.
	 */
	private void deleteChooseData() {
		CustomDialogHint.Builder builder = new CustomDialogHint.Builder(this);
		builder.setMessage(getString(R.string.add_delete_local));
		builder.setTitle(getString(R.string.add_delete_local));
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				new Thread(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < mCheckedData.size(); i++) {
							// A name containing the word "JPG" is looked up in the photo folder.
							// Every other name is looked up in the movie folder.
							if(Util.isContainExactWord(mCheckedData.get(i).getName(),"JPG")){
								File mFile = new File(Util.local_photo_path + "/"+ mCheckedData.get(i).getName());
								if(mFile.exists()) {
									mFile.delete();
								}
							}else {
								File mFile = new File(Util.local_movie_path + "/" + mCheckedData.get(i).getName());
								if(mFile.exists()) {
									mFile.delete();
								}	
							}
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								isShow = false;
								// Calls onResume directly to rescan the current folder, so the
								// deleted files drop out of the list.
								onResume();
								// Cleared after the rescan; the new adapter built by onResume
								// starts with no checked items anyway.
								mCheckedData.clear();
								mCustomListAdapter.clearCheckedMap();
								mCustomListAdapter.notifyDataSetChanged();
								showDelteAll.setVisibility(View.GONE);
								mIvBack2.setVisibility(View.GONE);
								file_all.setClickable(true);
								button_movie.setClickable(true);
								button_photo.setClickable(true);
								listView.setEnabled(true);
								mCustomListAdapter.noShowCheck();
								changePhone.setVisibility(View.VISIBLE);
								tvChoose.setVisibility(View.VISIBLE);
								mIvBack.setVisibility(View.VISIBLE);
								fi.setVisibility(View.VISIBLE);
							}
						});
					}
				}).start();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				isShow = false;
				showDelteAll.setVisibility(View.GONE);
				mIvBack2.setVisibility(View.GONE);
				file_all.setClickable(true);
				button_movie.setClickable(true);
				button_photo.setClickable(true);
				listView.setEnabled(true);
				mCustomListAdapter.noShowCheck();
				changePhone.setVisibility(View.VISIBLE);
				tvChoose.setVisibility(View.VISIBLE);
				mIvBack.setVisibility(View.VISIBLE);
				fi.setVisibility(View.VISIBLE);
			}
		});
		builder.create().show();
	}

	/**
	 * Asks for confirmation, then empties the folder of the current tab. The spawned thread only
	 * posts to the UI thread, so the file deletion itself runs on the main thread.
	 */
	private void deleteAllData() {
		CustomDialogHint.Builder builder = new CustomDialogHint.Builder(this);
		builder.setMessage(R.string.local_delete_all);
		builder.setTitle(R.string.file_delete_all_local);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				new Thread(new Runnable() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
                                String url;
                                if (isPhoto) {
                                    url = Util.local_photo_path;
                                } else {
                                    url = Util.local_movie_path;
                                }
                                File file = new File(url);
								deleteAllFiles(file);
								// Empties the adapter directly instead of rescanning, since the
								// folder is expected to be empty now.
								mCustomListAdapter.removeAll();
								mCustomListAdapter.notifyDataSetChanged();
								 showDelteAll.setVisibility(View.GONE);
								mIvBack2.setVisibility(View.GONE);
								button_movie.setClickable(true);
								button_photo.setClickable(true);
								listView.setEnabled(true);
								mCustomListAdapter.noShowCheck();
								changePhone.setVisibility(View.VISIBLE);
								tvChoose.setVisibility(View.VISIBLE);
								mIvBack.setVisibility(View.VISIBLE);
								fi.setVisibility(View.VISIBLE);
							}
						});
					}
				}).start();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				showDelteAll.setVisibility(View.GONE);
				mIvBack2.setVisibility(View.GONE);
				button_movie.setClickable(true);
				button_photo.setClickable(true);
				listView.setEnabled(true);
				mCustomListAdapter.noShowCheck();
				changePhone.setVisibility(View.VISIBLE);
				tvChoose.setVisibility(View.VISIBLE);
				mIvBack.setVisibility(View.VISIBLE);
				fi.setVisibility(View.VISIBLE);
			}
		});
		builder.create().show();
	}

	/**
	 * Deletes everything beneath root, depth first, so each directory is emptied before its own
	 * delete call. The root folder itself is kept. For root/a/b.mp4, b.mp4 is deleted, then a, and
	 * root stays.
	 */
	void deleteAllFiles(File root) {
		File files[] = root.listFiles();
		// listFiles returns null for a plain file or an unreadable path, which ends the recursion.
		if (files != null)
			for (File f : files) {
				if (f.isDirectory()) {
					deleteAllFiles(f);
					try {
						f.delete();
					} catch (Exception e) {
					}
				} else {
					if (f.exists()) {
						// On a plain file this recursive call returns at once, because listFiles
						// gives null.
						deleteAllFiles(f);
						try {
							f.delete();
						} catch (Exception e) {
						}
					}
				}
			}
	}

	@Override
	public void onBackPressed() {
		// Outside "should" mode, back first leaves selection mode when mIvBack2 shows, and only
		// otherwise finishes. In "should" mode it always goes to MainActivity.
		if (!"should".equals(change)) {
			if (mIvBack2.getVisibility() == View.VISIBLE) {
				setDissMiss(mIvBack2);
			} else if (mIvBack.getVisibility() == View.VISIBLE) {
				finish();
			}
		} else {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), MainActivity.class);
			startActivity(intent);
			finish();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the current tab every time the screen returns, so files deleted or added
		// elsewhere show up.
		if (isPhoto) {
			setData(isPhoto, Color.parseColor("#272530"), Color.parseColor("#32303d"), R.mipmap.list_photo, R.mipmap.video, Color.parseColor("#ffffff"), Color.parseColor("#03DAF3"));
		} else {
			setData(isPhoto, Color.parseColor("#32303d"), Color.parseColor("#272530"), R.mipmap.file_photo, R.mipmap.list_video, Color.parseColor("#03DAF3"), Color.parseColor("#ffffff"));
		}
	}


	private void initAllList(boolean type) {
		// Scans Util.local_photo_path when type is true, otherwise Util.local_movie_path.
		String path = (type) ? Util.local_photo_path : Util.local_movie_path;
		File f = new File(path);
		// files[i] and sdfile[i] are paired by index, which relies on listFiles and list returning
		// the same entries in the same order.
		File[] files = f.listFiles();
		String[] sdfile = f.list();
		ArrayList<ListItem> listCur = new ArrayList<>();
		if (sdfile != null) {
			for (int i = 0; i < sdfile.length; i++) {
				// Skips hidden dot-files and any name containing "hwbk".
				if (sdfile[i].contains("hwbk") || sdfile[i].startsWith(".")) {
					continue;
				}
				ListItem mListItem = new ListItem();
				mListItem.setUrl(files[i].getAbsolutePath());
				mListItem.setName(sdfile[i]);
				mListItem.setFpath("");
				// The sort key is taken from the digits in the file name (see getNum).
				mListItem.setTime(getNum(sdfile[i]));
				mListItem.setSize("");
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(files[i]);
					// available() on a freshly opened stream gives the readable byte count, which
					// is kept as the size string.
					size = fis.available();
					mListItem.setSize("" + size);
				} catch (Exception e1) {
					e1.printStackTrace();
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				// Files whose size reads zero are deleted from disk during the scan and not listed;
				// an entry that cannot be opened is kept.
				if (fis != null && size <= 0) {
					FileUtils.deleteFile(files[i]);
					continue;
				}
				// .tmp files are deleted and never listed.
				if (sdfile[i].toLowerCase().endsWith(".tmp")) {
					FileUtils.deleteFile(new File(path + File.separator + sdfile[i]));
				} else {
					listCur.add(mListItem);
				}
				// Sorts newest first by the digit string.
				Collections.sort(listCur, new ComparatorTime());
			}
		}
		// This local variable hides the field. It finds the same view so the click listener below
		// can capture it.
		final ListView listView = findViewById(R.id.custom_list);
		listData.clear();
		listData.addAll(listCur);
		// A new adapter is built on every reload, so checked state from the previous adapter does
		// not carry over.
		mCustomListAdapter = new AlbumListLocalFileAdapter(this, listData);
		mCustomListAdapter.paixu();
		mCustomListAdapter.setOnCheckedDataListener(new AlbumListLocalFileAdapter.OnCheckedDataListener() {
			@Override
			public void checkedData(List<ListItem> checkedData) {
				// A null report is ignored. Otherwise mCheckedData shares the list object the
				// adapter passed in.
				if (checkedData != null) {
					mCheckedData = checkedData;
				}
			}
		});
		listView.setAdapter(mCustomListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int positions, long id) {
				ListItem entityCur = (ListItem) listView.getItemAtPosition(positions);
				Log.e(TAG, "本地地址:" + Util.local_movie_path + "/" + entityCur.getName());
				// Names containing "JPG" open GalleryActivity with their list position. Everything
				// else opens SuperVideoDetailsActivity with a path in the movie folder.
				if(Util.isContainExactWord(entityCur.getName(),"JPG")){
					Intent photoIntent = new Intent(LocalFileActivity.this, GalleryActivity.class);
					Bundle photoBundl = new Bundle();
					photoBundl.putString("name", entityCur.getName());
					photoBundl.putString("url", Util.local_photo_path + "/" + entityCur.getName());
					photoBundl.putString("type", "local");
					photoBundl.putBoolean("isExists", true);
					photoBundl.putInt("position", positions);
					photoIntent.putExtras(photoBundl); //跳转图片查看详情
					startActivity(photoIntent);
				}else{
					Intent intent = new Intent(LocalFileActivity.this, SuperVideoDetailsActivity.class);
					Bundle bundl = new Bundle();
					bundl.putString("name", entityCur.getName());
					bundl.putString("type", "local");
					bundl.putBoolean("isExists", true);
					bundl.putString("url", Util.local_movie_path + "/" + entityCur.getName());
					intent.putExtras(bundl);
					startActivity(intent);
				}
			}
		});
		// The active tab's background is fully opaque (255) and the other is dimmed to alpha 100.
		if (type) {
			button_photo.getBackground().setAlpha(255);
			button_movie.getBackground().setAlpha(100);
		} else {
			button_photo.getBackground().setAlpha(100);
			button_movie.getBackground().setAlpha(255);
		}
	}

	/**
	 * Keeps only the digits of the name and uses them when there are more than seven. Otherwise it
	 * returns "00000000". "CAR_12345678_9.MP4" gives "123456789"; "clip12.mp4" gives "00000000".
	 */
	private String getNum(String str) {
		String s = "00000000";
		if (!TextUtils.isEmpty(str)) {
			String number = str.replaceAll("[^0-9]", "");
			if (number.length() > 7) {
				s = number;
			}
		}
		return s;
	}

	/**
	 * One worker thread, so the card query and mode-change requests never overlap.
	 */
	ExecutorService single = Executors.newSingleThreadExecutor();
	/**
	 * Handles events delivered through NVTKitModel.setWifiEventListener. The message object is
	 * read as text.
	 */
	private Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	String code = msg.obj.toString();
        	Log.e(TAG, "本地文件夹界面信息:" + code);
        	// On "22", and only while MyApp.isTurnFront is false, it broadcasts "22" on EventBus,
        	// sets play mode 1 and page 0, and returns to MainActivity.
        	if (code.equals("22")){
        		if(!MyApp.isTurnFront){
        			Log.e(TAG, "现象:" + code);
    				EventBus.getDefault().post("22");
					NVTKitModel.setPlayMode(1);
    				MyApp.page=0;
    				Intent intent = new Intent();
    				intent.setClass(MyApp.getApp(), MainActivity.class);
    				startActivity(intent);
    				finish();
    			}
        	}
        }
    };
	/**
	 * Scratch value written by initAllList for each scanned file and shared across loop
	 * iterations.
	 */
	private long size;

	/**
	 * Closes the screen when the Wi-Fi network disconnects, but only in "should" mode.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
				if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					System.out.println("网络状态改变");
					// networkInfo对象中会包含当前网络状态的信息，详细可查看方法文档
					NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
						if ("should".equals(change)) {
							finish();
						}
					} else if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {

					}
				} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
					int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
					if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
						System.out.println("系统关闭wifi");
					} else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
						System.out.println("系统开启wifi");
					}
				}
			}
		}
	};

	/**
	 * Compares the getNum keys as strings, in descending order. Because the comparison is
	 * lexicographic, "9" sorts above "123456789", so equal-length keys order as numbers and keys
	 * of different lengths do not.
	 */
	class ComparatorTime implements Comparator<ListItem> {
		@Override
		public int compare(ListItem k1, ListItem k2) {
			// 按文件名中的时间数字降序排序
			return k2.getTime().compareTo(k1.getTime());
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mReceiver != null) {
			// Pairs with the registerReceiver call in onCreate.
			unregisterReceiver(mReceiver);
		}
		// Lets a queued mode request finish, then ends the worker thread.
		single.shutdown();
	}

}
