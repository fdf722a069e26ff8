package com.renrirex.ruanruo.activity.renrirex.pics;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.utils.PicUtils;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.dravivan.renrirex.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Picture picker. Lists the device's pictures folder by folder (the fullest folder first), with a
 * camera tile at the head of the grid.
 * In: "canCheckedCount" (1 = single pick that replaces, N = up to N), "oldPics" (optional, the
 * current selection). Out: RESULT_OK with "newPics", the whole selection as absolute paths;
 * RESULT_CANCELED with no data when the user backs out.
 */
public class PicsActivity extends Activity implements OnClickListener {

	/** The selection as absolute "dir/name" paths, shared with PicsGridAdapter. */
	public static List<String> mSelectedImages = new ArrayList<String>();
	/** The confirm view; PicsGridAdapter writes the "完成 (n/N)" count on it. */
	public static TextView checkedImgCount;

	private static final int TAKE_PHOTO = 111;
	private static final int SCANNED = 112;

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == TAKE_PHOTO) {
				takePhoto();
			} else if (msg.what == SCANNED) {
				if (loading.isShowing()) {
					loading.dismiss();
				}
				@SuppressWarnings("unchecked")
				List<Folder> folders = (List<Folder>) msg.obj;
				mFolders.clear();
				mFolders.addAll(folders);
				showFolder(mFolders.isEmpty() ? null : mFolders.get(0));
			}
		}
	};

	private int canCheckedCount;
	private boolean hadOldPics;
	private String mCapturePath;

	private GridView mGridView;
	private TextView mChooseDir;
	private TextView mTotalCount;
	private View mBottomLy;
	private PopupWindow mDirPopup;
	private CustomLoadingDialog loading;
	private final List<Folder> mFolders = new ArrayList<Folder>();

	/** One folder holding pictures: its path and the file names in it, newest first. */
	private static class Folder {
		String dir;
		List<String> names = new ArrayList<String>();

		String name() {
			return dir.substring(dir.lastIndexOf('/') + 1);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pics);

		Intent intent = getIntent();
		canCheckedCount = intent.getIntExtra("canCheckedCount", 1);
		ArrayList<String> oldPics = intent.getStringArrayListExtra("oldPics");
		hadOldPics = oldPics != null && !oldPics.isEmpty();
		if (savedInstanceState != null) {
			// The camera may have pushed this screen out of memory; the static list is gone then.
			mCapturePath = savedInstanceState.getString("capturePath");
			oldPics = savedInstanceState.getStringArrayList("selected");
		}
		mSelectedImages.clear();
		if (oldPics != null) {
			mSelectedImages.addAll(oldPics);
		}

		mGridView = (GridView) findViewById(R.id.id_gridView);
		mChooseDir = (TextView) findViewById(R.id.id_choose_dir);
		mChooseDir.setOnClickListener(this);
		mTotalCount = (TextView) findViewById(R.id.id_total_count);
		mBottomLy = findViewById(R.id.id_bottom_ly);
		findViewById(R.id.back).setOnClickListener(this);
		checkedImgCount = (TextView) findViewById(R.id.done);
		checkedImgCount.setOnClickListener(this);
		if (canCheckedCount > 1 && !mSelectedImages.isEmpty()) {
			checkedImgCount.setText("完成 (" + mSelectedImages.size() + "/" + canCheckedCount + ")");
		} else {
			checkedImgCount.setText("完成 ");
		}

		loading = new CustomLoadingDialog(this);
		loading.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				mHandler.obtainMessage(SCANNED, scanFolders()).sendToTarget();
			}
		}).start();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("capturePath", mCapturePath);
		outState.putStringArrayList("selected", new ArrayList<String>(mSelectedImages));
	}

	/** Walks the device's storage for pictures and groups them by folder, fullest first. */
	private List<Folder> scanFolders() {
		Map<String, Folder> byDir = new LinkedHashMap<String, Folder>();
		scan(Environment.getExternalStorageDirectory(), byDir);
		List<Folder> folders = new ArrayList<Folder>(byDir.values());
		Collections.sort(folders, new Comparator<Folder>() {
			@Override
			public int compare(Folder a, Folder b) {
				return b.names.size() - a.names.size();
			}
		});
		return folders;
	}

	private void scan(File dir, Map<String, Folder> byDir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		// Newest first within a folder.
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		for (File file : files) {
			String name = file.getName();
			if (name.startsWith(".") || name.equals("Android")) {
				continue;
			}
			if (file.isDirectory()) {
				scan(file, byDir);
			} else if (name.toLowerCase().matches(".+\\.(jpg|jpeg|png)")) {
				Folder folder = byDir.get(dir.getPath());
				if (folder == null) {
					folder = new Folder();
					folder.dir = dir.getPath();
					byDir.put(folder.dir, folder);
				}
				folder.names.add(name);
			}
		}
	}

	/** Fills the grid with the camera tile and the folder's pictures; null shows the tile alone. */
	private void showFolder(Folder folder) {
		List<String> items = new ArrayList<String>();
		items.add("");
		String dir = "";
		if (folder != null) {
			items.addAll(folder.names);
			dir = folder.dir;
			mChooseDir.setText(folder.name());
			mTotalCount.setText(folder.names.size() + "张");
		} else {
			mChooseDir.setText("");
			mTotalCount.setText("0张");
		}
		mGridView.setAdapter(new PicsGridAdapter(this, items, R.layout.grid_item, dir, canCheckedCount));
	}

	private void showDirPopup() {
		if (mFolders.isEmpty()) {
			return;
		}
		if (mDirPopup == null) {
			View content = getLayoutInflater().inflate(R.layout.list_dir, null);
			ListView list = (ListView) content.findViewById(R.id.id_list_dir);
			list.setAdapter(new CommonAdapter<Folder>(this, mFolders, R.layout.list_dir_item, true) {
				@Override
				public void convert(ViewHolder helper, Folder item, int position) {
					helper.setImageByUrl(R.id.id_dir_item_image, item.dir + "/" + item.names.get(0));
					TextView name = helper.getView(R.id.id_dir_item_name);
					name.setText(item.name());
					TextView count = helper.getView(R.id.id_dir_item_count);
					count.setText(item.names.size() + "张");
				}
			});
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					mDirPopup.dismiss();
					showFolder(mFolders.get(position));
				}
			});
			int height = RenrirexContext.screenHeight > 0 ? RenrirexContext.screenHeight * 7 / 10
					: ViewGroup.LayoutParams.WRAP_CONTENT;
			mDirPopup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, height, true);
			// A background lets a touch outside the list close it.
			mDirPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			mDirPopup.setOutsideTouchable(true);
		}
		mDirPopup.showAtLocation(mBottomLy, Gravity.BOTTOM | Gravity.LEFT, 0, mBottomLy.getHeight());
	}

	private void takePhoto() {
		if (canCheckedCount > 1 && mSelectedImages.size() >= canCheckedCount) {
			Toast.makeText(this, "不能超过" + canCheckedCount + "张", Toast.LENGTH_SHORT).show();
			return;
		}
		mCapturePath = PicUtils.getTempFileForCapture();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCapturePath)));
		startActivityForResult(intent, TAKE_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != TAKE_PHOTO || resultCode != RESULT_OK || mCapturePath == null) {
			return;
		}
		File photo = new File(mCapturePath);
		if (!photo.isFile() || photo.length() == 0) {
			Toast.makeText(this, "拍照失败", Toast.LENGTH_SHORT).show();
			return;
		}
		if (canCheckedCount == 1) {
			mSelectedImages.clear();
		}
		mSelectedImages.add(mCapturePath);
		// The photo is not in the listed folders, so the picker closes with it at once.
		confirm();
	}

	/**
	 * Returns the selection. Nothing selected counts as a cancel, except in a multi pick that
	 * came with pictures, where the empty list tells the caller to drop them.
	 */
	private void confirm() {
		if (mSelectedImages.isEmpty() && !(canCheckedCount > 1 && hadOldPics)) {
			setResult(RESULT_CANCELED);
		} else {
			Intent data = new Intent();
			data.putStringArrayListExtra("newPics", new ArrayList<String>(mSelectedImages));
			setResult(RESULT_OK, data);
		}
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.done:
			confirm();
			break;
		case R.id.id_choose_dir:
			showDirPopup();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if (mDirPopup != null && mDirPopup.isShowing()) {
			mDirPopup.dismiss();
		}
		if (loading.isShowing()) {
			loading.dismiss();
		}
		if (checkedImgCount != null && checkedImgCount.getContext() == this) {
			checkedImgCount = null;
		}
		super.onDestroy();
	}
}
