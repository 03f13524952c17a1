/*
 * Shows a grid of media thumbnails from one folder, taken from the FolderPath intent extra or the
 * public Downloads directory, and lets the user tick up to ten of them for upload. onCreate
 * resolves the folder, collects media paths and fills ThumbnailAdapter. The adapter's click
 * handlers and the upload button share the checked array, indexed by grid position. On upload the
 * ticked paths are handed to MultiplePhotosUploader as a string list, and this screen finishes.
 */
package com.sellevex.estorage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afteroffice.estorage.R;
import com.sellevex.estorage.photos.MultiplePhotosUploader;
import com.sellevex.estorage.util.FileTypes;
import com.sellevex.fileapi.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class VideoImageView extends Activity {
	private GridView grid;
	private ThumbnailAdapter adapter;
	/**
	 * Selection flag per grid position, written by thumbnail taps and read by getView and the
	 * upload button.
	 */
	private boolean[] checked;
	/**
	 * Cap on ticked items, enforced in the thumbnail click handler and filled into the limit
	 * message.
	 */
	private final int maxImages = 10;
	private String folderPath = "";
	private String fileName;
	private SharedPreferences preferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoimageview);
		preferences = AppUtils.getPreferences(this);
		String mediaPaths = "";
		// Must run before the title is set and the folder is listed, since it fills both
		// folderPath and fileName.
		resolveFolder();
		((TextView) findViewById(R.id.txtAlbumName)).setText(fileName);
		
		// listFiles returns null when the path is not a readable directory; in that case, or for
		// an empty folder, neither the adapter nor the upload handler is created.
		final File[] files = new File(folderPath).listFiles();
		if (files != null && files.length != 0) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (FileTypes.isMediaFile(file.getName())) {
					mediaPaths += file.getPath() + ",";
				}
			}
			// Sized by every file in the folder, not just media, so entries past the last media
			// position stay false and are never matched against paths in the upload loop.
			this.checked = new boolean[files.length];
			// Paths are collected as one comma-joined string. split drops the trailing empty
			// entry, so "/a.jpg,/b.mp4," gives two paths, and a folder without media gives none.
			final String[] paths = mediaPaths.isEmpty() ? new String[0] : mediaPaths.split(",");
			grid = (GridView) findViewById(R.id.PhoneImageGrid);
			// The adapter constructor registers a scroll listener on grid, so grid has to be
			// assigned first.
			adapter = new ThumbnailAdapter(this);
			grid.setAdapter(adapter);
			for (int i = 0; i < paths.length; i++) {
				adapter.addPath(paths[i]);
			}
			
			ImageButton uploadButton = (ImageButton) findViewById(R.id.uploadButton);
			uploadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final int len = checked.length;
					String selectedPaths = "";
					int cntChecked = 0;
					for (int i = 0; i < len; i++) {
						if (checked[i]) {
							cntChecked++;
							// Selected paths are joined with a trailing comma, for example
							// "/a.jpg,/b.mp4,", and passed on as the upload's path list.
							selectedPaths += paths[i] + ",";
						}
					}
					// With nothing ticked, only a toast is shown and the screen stays open.
					if (cntChecked == 0) {
						final Toast toast = Toast.makeText(VideoImageView.this,
								getText(R.string.nothing_upload),
								Toast.LENGTH_SHORT);
						toast.show();
					} else {
						Intent intent = new Intent(VideoImageView.this,
								MultiplePhotosUploader.class);				
						// split drops the final empty entry, so "/a.jpg,/b.mp4," becomes the list
						// [/a.jpg, /b.mp4].
						intent.putStringArrayListExtra("pathList", new ArrayList<>(Arrays.asList(selectedPaths.split(","))));
						// This screen is finished, so back from the uploader does not return to
						// the grid.
						finish();
						startActivity(intent);
					}
				}
			});
		}
		
	}

	/**
	 * Reads folder and title from the intent; when FolderPath is absent it falls back to the
	 * public Downloads directory, titled with that directory's name.
	 */
	private void resolveFolder() {
		folderPath = getIntent().getStringExtra("FolderPath");
		fileName = getIntent().getStringExtra("filename");
		if (folderPath != null) {
			folderPath = getIntent().getStringExtra("FolderPath");
			// A root path of "/" gets a second separator, giving "//".
			if (folderPath.length() == 1 && folderPath.equals(File.separator)) {
				folderPath += File.separatorChar;
			}
			if (fileName == null) {
				fileName = "";
			}
		} else {
			if (!Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS).exists()) {
				if (!Environment
						.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_DOWNLOADS).mkdir()) {
					// finish does not end this method, so folderPath is still set to the Downloads
					// path after a failed mkdir.
					Toast.makeText(this, R.string.sd_card_unaccessible,
							Toast.LENGTH_LONG).show();
					finish();
				}
			}
			folderPath = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
					+ File.separatorChar;
			fileName = Environment.DIRECTORY_DOWNLOADS;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back finishes this screen and reports the event as consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				finish();
			} catch (Exception e) {
			}
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	public class ThumbnailAdapter extends BaseAdapter {
		ArrayList<String> paths = new ArrayList<String>();

		private LayoutInflater inflater;
		private HashSet<Integer> checkedPositions = new HashSet<Integer>();
		/**
		 * Built once when the adapter is created, with maxImages filled into the string resource's
		 * format argument.
		 */
		final String limitMessage = getString(R.string.select_max_images, maxImages);
		ThumbnailLoader imageLoader;
		private boolean scrolling = false;
		private boolean thumbsVisible = true;

		AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		};

		public ThumbnailAdapter(Context context) {
			inflater = (LayoutInflater) VideoImageView.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader = ThumbnailLoader.getInstance(context);
			grid.setOnScrollListener(scrollListener);
		}

		void addPath(String path) {
			paths.add(path);
		}

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.galleryitem, null);
				viewHolder.thumbImage = (ImageView) convertView
						.findViewById(R.id.thumbImage);
				viewHolder.checkBox = (CheckBox) convertView
						.findViewById(R.id.itemCheckBox);
				viewHolder.videoIcon = (ImageView) convertView.findViewById(R.id.thumbVideoIcon);
				convertView.setTag(viewHolder);
			} else {
				// A recycled cell still carries the previous position's click handler, image, tick
				// and video badge, so each is reset before rebinding.
				viewHolder = (ViewHolder) convertView.getTag();
				viewHolder.thumbImage.setOnClickListener(null);
				viewHolder.thumbImage.setImageDrawable(null);
				viewHolder.checkBox.setChecked(false);
				viewHolder.videoIcon.setVisibility(View.INVISIBLE);
			}
			imageLoader.loadThumbnail(viewHolder.thumbImage,
					paths.get(position));
			// The tick is restored from checked, so selections survive scrolling and view reuse.
			viewHolder.checkBox.setChecked(checked[position]);
			if (FileTypes.isVideoFile(paths.get(position))) {
				viewHolder.videoIcon.setVisibility(View.VISIBLE);
			}
			viewHolder.thumbImage
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							CheckBox cb = viewHolder.checkBox;
							// Unticking is always allowed, but ticking is refused once maxImages
							// positions are held: with positions 0 to 9 ticked, a tap on position
							// 10 only shows limitMessage.
							boolean isChecked = !checked[position];
							if (isChecked
									&& checkedPositions.size() >= maxImages) {
								Toast.makeText(VideoImageView.this,
										limitMessage, Toast.LENGTH_SHORT)
										.show();
								return;
							}
							if (!isChecked) {
								checkedPositions.remove(position);
							} else {
								checkedPositions.add(position);
							}
							cb.setChecked(isChecked);
							checked[position] = isChecked;
						}
					});
			viewHolder.position = position;
			return convertView;
		}
	}

	/**
	 * Caches a cell's child views in its tag, so getView looks them up only when it inflates a new
	 * cell.
	 */
	class ViewHolder {
		ImageView thumbImage;
		CheckBox checkBox;
		int position;
		ImageView videoIcon;
	}
}
