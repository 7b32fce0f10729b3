/*
 * Lets the user pick a single photo and shows it scaled to the screen under a clip frame. On OK it
 * crops the framed area from a screenshot of the window and saves the crop as a JPEG on external
 * storage. A signed-in user then has the file uploaded, and the activity finishes with the avatar
 * id the server returns. Otherwise the activity finishes at once and hands the file path back to
 * its caller. The picker opens from onCreate, and if no photo comes back onActivityResult closes
 * the activity.
 */
package com.dalvotia.app.and.dailylife.helper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.BaseActivity;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.clip.ClipView;
import com.dalvotia.app.and.dailylife.helper.clip.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import me.iwf.photopicker.utils.PhotoPickerIntent;

import org.json.JSONException;
import org.json.JSONObject;

public class AvatarCuttingActivity extends BaseActivity implements JSONTask.IJSONResponse {
	/**
	 * Private request code for the photo picker. It is separate from Constants.CALL_AVATAR.
	 */
	private static final int  CALL_AVATAR 	= 0;

	private ImageView mImageView;
	private View mOkView;
	private String mPhotoPath 	= "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mImageView = (ImageView) findViewById(R.id.civSource);

		mOkView = findViewById(R.id.txvOK);
		mOkView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guards against pressing OK before a photo has been loaded.
				if(mPhotoPath.length() == 0) {
					G.showToastText("没有选择任何图片");
					return;
				}
		        Bitmap tempBitmap = clipBitmap();

		        // The crop is compressed to JPEG at quality 100 and decoded back into a new
		        // bitmap, which is later saved at quality 85. The cropped bitmap is recycled once
		        // it has been compressed.
		        ByteArrayOutputStream baos = new ByteArrayOutputStream();          
		        tempBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				tempBitmap.recycle();
				
                byte[] bitmapByte = baos.toByteArray();          
                Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapByte, 0, bitmapByte.length);
                
                String avatarFilename = saveBitmap2file(bitmap); 
                bitmap.recycle();
                if(avatarFilename.length() == 0) {
                	G.showToastText("保存失败");
                	return;
                }
                
                // When signed in, the file is uploaded with the session and the reply arrives in
                // handleHttpResult. Otherwise the path goes back to the caller under the "path"
                // extra.
                if(G.isLogin()) {
                	JSONTask task = JSONTask.getTaskWithSession(AvatarCuttingActivity.this);
                	task.setLoading(true);
                	task.addFile(avatarFilename);
    				task.execute("svr/user/my/avatar");
                } else {
                	Intent intent = new Intent();
                	intent.putExtra("path", avatarFilename);
                	setResult(RESULT_OK, intent);
                	finish();
                }

			}
		});
		
		selectPhoto();
	}
	
	/**
	 * 选择图片
	 */
	private void selectPhoto() {
		PhotoPickerIntent intent = new PhotoPickerIntent(this);
		intent.setPhotoCount(1);
		intent.setShowCamera(true);
		startActivityForResult(intent, CALL_AVATAR);
	}
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_avatar_cutting;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CALL_AVATAR:
			// A cancel, null data or an empty path all fall through to finish().
			if(resultCode == RESULT_OK && data != null) {
				ArrayList<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
				Log.i("Avatar", "照片路径：" + photos);
				mPhotoPath = photos.get(0);
				if(mPhotoPath.length() > 0) {
					Bitmap srcBitmap = ImageUtils.getScaledBitmap(mPhotoPath, UtilsHelper.getScreenWidth(), UtilsHelper.getScreenHeight());
					mImageView.setImageBitmap(srcBitmap);
					return;
				}
			}
			// 未选择图片则关闭界面
			finish();
		}
	}

	@Override
	public void handleHttpResult(int command, Object json) throws JSONException {
		JSONObject jsonObject = (JSONObject) json;
		// When "ok" is false nothing happens and the screen stays open. On success the new avatar
		// id is stored and returned under the "avatar" extra.
		if(jsonObject.getBoolean("ok")) {
			String avatar = jsonObject.getString("avatar");
			G.preference.setString(G.KEY_AVATAR, avatar);
            Intent intent = new Intent();
            intent.putExtra("avatar", avatar);
            setResult(RESULT_OK, intent);
            finish();
		}
	}
	
    /**
     * 保存Bitmap到File中
     * 
     * @param bitmap
     * @return 文件名
     */
    private String saveBitmap2file(Bitmap bitmap) {
        // The file name is fixed, so each save replaces the previous file; it is deleted first.
        File file = new File(Environment.getExternalStorageDirectory() + "/avatar.jpg");
         
        if(file.exists()) file.delete();
        try (FileOutputStream out = new FileOutputStream(file)) {
             bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
             out.flush();
             String filename = file.getAbsolutePath();
             Log.i("Avatar", "已经保存成功，保存路径为：" + filename);
             return filename;
        } catch (FileNotFoundException e) {
             Log.i("Avatar", "操作失败");
             e.printStackTrace();                
        } catch (IOException e) {
             Log.i("Avatar", "保存失败");
             e.printStackTrace();
        }
        // An empty string signals failure, and the OK handler checks for it.
        return "";
    }
	
	/**
	 * 截图并裁剪Bitmap
	 * 
	 * @return   裁剪后的bitmap
	 */
    private Bitmap clipBitmap() {
        Bitmap screenShoot = takeScreenShot();         
        ClipView clipview = (ClipView) this.findViewById(R.id.clvClip);

        // The crop rectangle is the clip view's frame in window coordinates, taken from the
        // full-window screenshot.
        return Bitmap.createBitmap(screenShoot, clipview.getTopX(), getClipViewTopY(clipview), clipview.frameWidth, clipview.frameHeight);
   }
    
    private int getClipViewTopY(ClipView clipview) {
        Rect frame = new Rect();
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        final int statusBarHeight = frame.top;

        // Adds the status bar height and 44dp, converted by UtilsHelper.dp2px, to the clip view's
        // top. For example, a top of 200 px with a 60 px status bar and 132 px for the 44dp starts
        // the crop at y=392.
        return clipview.getTopY() + statusBarHeight + ((int) UtilsHelper.dp2px(44.0f));
    }

    /**
     * 截取屏幕内容
     * 
     * @return  Bitmap
     */
    private Bitmap takeScreenShot(){
        // Builds the drawing cache of the whole decor view. createBitmap then copies it into a
        // bitmap that the crop can use.
        View view = this.getWindow().getDecorView();  
        view.setDrawingCacheEnabled(true);  
        view.buildDrawingCache();
        return Bitmap.createBitmap(view.getDrawingCache());  
    }

}
