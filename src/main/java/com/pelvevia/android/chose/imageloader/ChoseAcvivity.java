/*
 * Lets the user pick pictures from the device or take one. onCreate reads max and now from the
 * intent to get canChose, then loadPictures fills pictures from the media store, and the inner
 * PicAdapter shows them behind a camera cell at grid position 0. Taps on other cells toggle paths
 * in chosen, up to canChose, and the done button in the custom action bar returns them. A
 * successful camera shot ends the screen at once with its file path. Grid position p maps to
 * pictures index p − 1 throughout.
 */
package com.pelvevia.android.chose.imageloader;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.ImageDisplayer;
import com.pelvevia.android.utils.Utility;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择图片 (several): the phone's pictures in a grid, newest first, with a camera cell in front.
 * Up to max − now pictures can be ticked. Returns 2001 {SOURCE_FILE} for a photo just taken, or
 * 2002 {image: String[]} for the ticked pictures.
 */
public class ChoseAcvivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Request code for the camera, checked again in onActivityResult.
	 */
	private static final int TAKE_PHOTO = 1;

	/**
	 * For example, max 3 and now 1 give 2. A now above max is clamped to 0, so the count never
	 * goes negative.
	 */
	private int canChose;
	/**
	 * Filled once in onCreate; each grid position is its index plus one.
	 */
	private List<String> pictures = new ArrayList<String>();
	/**
	 * Ticked paths in the order they were ticked, which is also the order of the returned array.
	 */
	private List<String> chosen = new ArrayList<String>();
	private PicAdapter adapter;
	private TextView doneBtn;
	/**
	 * Set by takePhoto before the camera starts and read back in onActivityResult, so it names the
	 * file the camera was told to write.
	 */
	private File photoFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chose_pictures);
		int max = getIntent().getIntExtra("max", 3);
		int now = getIntent().getIntExtra("now", 0);
		canChose = Math.max(0, max - now);
		// initActionBar creates doneBtn, which showCount needs, so it has to run before any tap
		// can call showCount.
		initActionBar();
		GridView grid = (GridView) findViewById(R.id.chose_grid);
		adapter = new PicAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		loadPictures();
	}

	private void initActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));
		View mainActionBarView = LayoutInflater.from(this).inflate(R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);
		mainActionBarView.findViewById(R.id.return_main).setVisibility(View.VISIBLE);
		mainActionBarView.findViewById(R.id.title_menu1).setVisibility(View.GONE);
		doneBtn = (TextView) mainActionBarView.findViewById(R.id.title_textsRight1);
		doneBtn.setVisibility(View.VISIBLE);
		doneBtn.setOnClickListener(this);
		TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("选择图片");
		showCount();
	}

	private void showCount() {
		// For example, 1 ticked out of 2 allowed shows "完成(1/2)".
		doneBtn.setText("完成(" + chosen.size() + "/" + canChose + ")");
	}

	/** The pictures of the media store, newest first. */
	private void loadPictures() {
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media.DATA }, null, null,
					MediaStore.Images.Media.DATE_ADDED + " DESC");
			// A null cursor skips the loop. Only paths whose file exists are kept, so deleted
			// files don't show up as empty cells.
			while (cursor != null && cursor.moveToNext()) {
				String path = cursor.getString(0);
				if (path != null && new File(path).exists()) {
					pictures.add(path);
				}
			}
		} catch (Exception e) {
			// A failure keeps whatever paths were read before it, and finally still closes the
			// cursor.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// The grid was attached while the list was still empty, so it has to be told to redraw.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the camera cell, not a picture.
		if (position == 0) {
			takePhoto();
			return;
		}
		String path = pictures.get(position - 1);
		// Tapping a ticked picture always unticks it, even at the cap. A new tick is refused with
		// a toast once chosen.size() reaches canChose.
		if (chosen.contains(path)) {
			chosen.remove(path);
		} else if (chosen.size() < canChose) {
			chosen.add(path);
		} else {
			toast("最多只能选择" + canChose + "张图片");
		}
		showCount();
		adapter.notifyDataSetChanged();
	}

	private void takePhoto() {
		// With no room left the camera is not opened, so a shot can't push the total over max.
		if (canChose == 0) {
			toast("最多只能选择" + canChose + "张图片");
			return;
		}
		// Uses external storage when Utility.isHasSdcard reports a card, otherwise the app's cache
		// directory. The file name comes from Utility.getStringDate1.
		String root = Utility.isHasSdcard() ? Environment.getExternalStorageDirectory()
				.getAbsolutePath() : getCacheDir().getAbsolutePath();
		File dir = new File(root + "/pelvevia/tempfiles/");
		dir.mkdirs();
		photoFile = new File(dir, "IMG" + Utility.getStringDate1() + ".jpg");
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera write the full picture to photoFile, which is why
		// onActivityResult checks that the file exists.
		camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		try {
			// Caught so a device with no camera app shows a toast instead of crashing.
			startActivityForResult(camera, TAKE_PHOTO);
		} catch (Exception e) {
			e.printStackTrace();
			toast("无法打开相机");
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_textsRight1) {
			// Nothing ticked finishes without setResult, so the caller receives the default
			// cancelled result.
			if (chosen.isEmpty()) {
				finish();
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("image", chosen.toArray(new String[chosen.size()]));
			setResult(2002, intent);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled shot, a missing file or any other request leaves the screen open with the
		// ticks unchanged.
		if (requestCode == TAKE_PHOTO && resultCode == Activity.RESULT_OK && photoFile != null
				&& photoFile.exists()) {
			Intent intent = new Intent();
			intent.putExtra("SOURCE_FILE", photoFile.getAbsolutePath());
			setResult(2001, intent);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The same page name is passed to onPageEnd in onPause, so the two calls pair up.
		MobclickAgent.onPageStart("选择图片页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("选择图片页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void cancleRequest() {
	}

	class PicAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One cell more than there are pictures, for the camera cell at position 0.
			return pictures.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// The camera cell has no picture path, so it returns null.
			return position == 0 ? null : pictures.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ChoseAcvivity.this).inflate(
						R.layout.chose_picture_item, parent, false);
			}
			ImageView pic = (ImageView) convertView.findViewById(R.id.chose_itemPic);
			View check = convertView.findViewById(R.id.chose_itemCheck);
			TextView camera = (TextView) convertView.findViewById(R.id.chose_itemCamera);
			// Every branch sets the camera label, the image and the tick, so a recycled cell shows
			// nothing left over from its previous position.
			if (position == 0) {
				camera.setVisibility(View.VISIBLE);
				pic.setImageDrawable(null);
				check.setVisibility(View.GONE);
			} else {
				camera.setVisibility(View.GONE);
				String path = pictures.get(position - 1);
				ImageDisplayer.getInstance(ChoseAcvivity.this).displayBmp(pic, path, path);
				// The tick is read from chosen on every bind, which is why onItemClick calls
				// notifyDataSetChanged after toggling.
				check.setVisibility(chosen.contains(path) ? View.VISIBLE : View.GONE);
			}
			return convertView;
		}
	}
}
