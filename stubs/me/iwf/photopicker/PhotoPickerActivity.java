/*
 * Stand-in for the PhotoPicker library: the picker screen, built in code. It lists the image files
 * of the device's pictures folder (Environment.DIRECTORY_PICTURES), newest first, one row each (a
 * thumbnail and a CheckBox with the file name); tapping a row ticks it, up to the photo count. The
 * "完成" button returns the ticked paths, in the order ticked, as the string-list extra
 * "SELECTED_PHOTOS" with RESULT_OK. Back returns RESULT_CANCELED. No camera entry is offered.
 */
package me.iwf.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhotoPickerActivity extends Activity {

    public static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";
    public static final String EXTRA_MAX_COUNT = "photo_count";
    public static final String EXTRA_SHOW_CAMERA = "show_camera";

    private static final int DEFAULT_MAX_COUNT = 9;
    private static final List<String> IMAGE_EXTENSIONS =
            Arrays.asList(".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp");

    private final List<File> mPhotos = new ArrayList<>();
    private final ArrayList<String> mSelected = new ArrayList<>();
    private int mMaxCount;

    private ListView mListView;
    private TextView mCountView;
    private Button mDoneButton;
    private PhotoAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMaxCount = getIntent().getIntExtra(EXTRA_MAX_COUNT, DEFAULT_MAX_COUNT);
        listPhotos();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        mCountView = new TextView(this);
        int padding = dp(12);
        mCountView.setPadding(padding, padding, padding, padding);
        root.addView(mCountView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mListView = new ListView(this);
        root.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        TextView emptyView = new TextView(this);
        emptyView.setText("没有图片");
        emptyView.setGravity(Gravity.CENTER);
        root.addView(emptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        mListView.setEmptyView(emptyView);

        mAdapter = new PhotoAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(mPhotos.get(position).getAbsolutePath());
            }
        });

        mDoneButton = new Button(this);
        mDoneButton.setText("完成");
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putStringArrayListExtra(KEY_SELECTED_PHOTOS, new ArrayList<>(mSelected));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        root.addView(mDoneButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        updateCount();
    }

    private void listPhotos() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName().toLowerCase();
            int dot = name.lastIndexOf('.');
            if (f.isFile() && dot >= 0 && IMAGE_EXTENSIONS.contains(name.substring(dot))) {
                mPhotos.add(f);
            }
        }
        Collections.sort(mPhotos, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.lastModified() != b.lastModified()) {
                    return a.lastModified() > b.lastModified() ? -1 : 1;
                }
                return a.getName().compareTo(b.getName());
            }
        });
    }

    private void toggle(String path) {
        if (mSelected.contains(path)) {
            mSelected.remove(path);
        } else if (mSelected.size() >= mMaxCount) {
            Toast.makeText(this, "最多只能选择" + mMaxCount + "张照片", Toast.LENGTH_SHORT).show();
        } else {
            mSelected.add(path);
        }
        mAdapter.notifyDataSetChanged();
        updateCount();
    }

    private void updateCount() {
        mCountView.setText("已选择 " + mSelected.size() + "/" + mMaxCount);
        // Nothing to return until a photo is ticked.
        mDoneButton.setEnabled(mSelected.size() > 0);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * Decodes an image file scaled down so that neither side is much above maxSize pixels; null if
     * it cannot be read.
     */
    static Bitmap decode(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= maxSize || options.outHeight / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPhotos.size();
        }

        @Override
        public Object getItem(int position) {
            return mPhotos.get(position).getAbsolutePath();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(PhotoPickerActivity.this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                int padding = dp(6);
                row.setPadding(padding, padding, padding, padding);
                ImageView thumb = new ImageView(PhotoPickerActivity.this);
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                row.addView(thumb, new LinearLayout.LayoutParams(dp(64), dp(64)));
                CheckBox check = new CheckBox(PhotoPickerActivity.this);
                // The row takes the taps, so the list's item click ticks it.
                check.setClickable(false);
                check.setFocusable(false);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                lp.leftMargin = dp(12);
                row.addView(check, lp);
            }
            File file = mPhotos.get(position);
            ((ImageView) row.getChildAt(0)).setImageBitmap(decode(file.getAbsolutePath(), dp(64)));
            CheckBox check = (CheckBox) row.getChildAt(1);
            check.setText(file.getName());
            check.setChecked(mSelected.contains(file.getAbsolutePath()));
            return row;
        }
    }
}
