/*
 * Lists the images saved in the wozhuo/wallpaper folder on external storage, previews one on
 * request, and applies or deletes it. initView starts a worker thread running searchFile, which
 * decodes each file, makes a thumbnail and posts it as what 2 to mHandler. mHandler appends each
 * thumbnail to mList on the main thread. A what 1 message with a list position in arg1 opens the
 * preview overlay and records mSelectPosition, which the Apply and Delete buttons in onClick then
 * use. Back closes the overlay before it leaves the screen.
 */
package com.evlatec.ui;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.b5m.mylauncher.R;
import com.evlatec.adapter.WallpaperDownloadedAdapter;
import com.evlatec.struct.WallpaperStruct;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WallPaperDownloadedActivity extends FragmentActivity implements OnClickListener{
	private static final String TAG = "[myLauncher][WallPaperDownloadedActivity]";
	
    Context mContext;
    
    /**
     * Backing list of the adapter; only mHandler and onClick change it, both on the main thread.
     */
    List<WallpaperStruct> mList = new ArrayList<WallpaperStruct>();
	
	int mScreenWidth = 0;
	int mScreenHeight = 0;
	/**
	 * Stays -1 until a what 1 message picks an item; onClick reads it as an index into mList.
	 */
	int mSelectPosition = -1;
    
	ListView mListView;
	RelativeLayout mPreviewLayout;
	ImageView mPreview;
	TextView mApply, mDelete;
	
	SharedPreferences mPref;
	Editor mEditor; 
	
	WallpaperDownloadedAdapter mAdapter;
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wallpaper_downloaded_activity);
        
        mContext = this; 
        
        mPref = getSharedPreferences("mylauncher", Context.MODE_PRIVATE);
        mEditor = mPref.edit();
        
    	//获取屏幕分辨率
    	WindowManager wm = ((Activity) mContext).getWindowManager();
        Display display = wm.getDefaultDisplay();
        // The screen size is only logged; nothing else in this class reads it.
        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();
        Log.d(TAG, "WallPaperDownloadedActivity() : mScreenWidth = " + mScreenWidth + ", mScreenHeight = " + mScreenHeight);
        
    	initView();
    }
	
	@Override 
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void initView() {
		mListView = (ListView) findViewById(R.id.list);
		
		mPreviewLayout = (RelativeLayout) findViewById(R.id.preview_layout);
		mPreview = (ImageView) findViewById(R.id.preview_img);
		
    	mApply = (TextView) findViewById(R.id.apply);
    	mApply.setOnClickListener(this);
    	
    	mDelete = (TextView) findViewById(R.id.delete);
    	mDelete.setOnClickListener(this);
		
        mAdapter= new WallpaperDownloadedAdapter(this, mList, mHandler);
		mListView.setAdapter(mAdapter);
		
		// searchFile runs off the main thread because it fully decodes every image; any exception,
		// such as the NullPointerException when listFiles returns null for a missing folder, is
		// logged here and the list stays empty.
		new Thread(new Runnable() {
			public void run() {
				try {
					searchFile();
				} catch (Exception exception) {
					Log.d(TAG, "initView() : exception = " + exception);
				}
			}
		}).start();
	}
	
    // Handler:显示提示、预览图及刷新列表
    Handler mHandler = new Handler() {
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
			Log.d(TAG, "mHandler msg.what = " + msg.what);
			
			if (msg.what == 0) {
            	// what 0 expects msg.obj to hold the toast text.
            	Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1) {
            	// arg1 must be a valid index into mList; the position is stored after the preview
            	// is shown.
            	showPreviewLayout(mList.get(msg.arg1).filePath);
            	mSelectPosition = msg.arg1;
            } else if (msg.what == 2) {
            	mList.add((WallpaperStruct) msg.obj);
            	mAdapter.notifyDataSetChanged();
            }
        }
    };    
    
    //获取内置SD卡路径
	public static String getInnerSDCardPath() {
	    return Environment.getExternalStorageDirectory().getPath();
	}
	
	//搜索下载的文件夹下面的所有文件，并显示在界面上
    private void searchFile() {
    	File[] files;
    	String filename = null;
    	String name = null;
    	String sdPath = getInnerSDCardPath();
    	// Only this one folder is walked: a subfolder decodes to null and is skipped like any
    	// other non-image.
    	String path = sdPath + "/wozhuo/wallpaper/";
    	Bitmap bmp = null;
    	Message msg;
    	WallpaperStruct struct = null;
    	
    	Log.d(TAG, "searchFile() : path = " + path);
		files = new File(path).listFiles();
		
		for (File file : files) {
			filename = file.getPath();
			Log.d(TAG, "searchFile() : filename = " + filename);
			
			// Each file is fully decoded to test that it is an image and to build the thumbnail;
			// the full-size bitmap is not kept in the list.
			bmp = BitmapFactory.decodeFile(filename, null);
			if (bmp == null) {	// not an image: not listed
				continue;
			}
			// The name is the text after the last slash, e.g. ".../wallpaper/a.jpg" gives "a.jpg".
			name = filename.substring(filename.lastIndexOf("/") + 1);
			
			struct = new WallpaperStruct();
			struct.name = name;
			struct.compressBmp = compressBitmap(bmp);
			struct.filePath = filename;
			
			// the handler adds it to mList on the UI thread, where the list view reads it
			msg = mHandler.obtainMessage();
			msg.what = 2;
			msg.obj = struct;
			mHandler.sendMessage(msg);
		}
		
		if (bmp != null) {
			bmp.recycle();
		}
    }
	
    //删除SD上的指定文件
    private boolean deleteFileFromPath(String path) {
    	// Returns false when the path is missing or is a directory; otherwise it returns the
    	// result of File.delete.
    	boolean result = false;
    	
    	File file = new File(path);
    	if (file.exists()) {
    		if (file.isFile()) {
    			result = file.delete();
    		}
    	}
    	
    	return result;
    }
    
    //显示预览图layout
	private void showPreviewLayout(String filePath) {
		mPreviewLayout.setVisibility(View.VISIBLE);
		
		// The full image is decoded from disk again because the list keeps only thumbnails; if
		// decodeFile returns null, the view shows no image.
		Bitmap bmp = BitmapFactory.decodeFile(filePath, null);
        Log.d(TAG, "showPreviewLayout() : filePath = " + filePath + ", bmp = " + bmp);
		mPreview.setImageBitmap(bmp);
	}
	
    //隐藏预览图layout
	private void hidePreviewLayout() {
		mPreviewLayout.setVisibility(View.GONE);
	}

    //压缩图片
    private Bitmap compressBitmap(Bitmap bmp) {
    	Matrix matrix = new Matrix();
  	    
    	// Both axes are scaled to a tenth with filtering on: a 1080 x 1920 image gives a 108 x 192
    	// thumbnail, and that scaled bitmap is what is returned.
    	float widthScale = ((float) 0.1);
    	float heightScale = ((float) 0.1);	
    	
    	matrix.setScale(widthScale, heightScale);
    	
    	ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
    	bmp.compress(Bitmap.CompressFormat.JPEG, 85, baos);
    	
    	Bitmap bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	
    	baos.reset();
    	bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
    	
    	return bitmap;
    }
    
    //设置壁纸
    private void setWallPaper(String filePath) {
    	WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
    	
    	Log.d(TAG, "setWallPaper() : filePath = " + filePath);

    	// A file that no longer decodes leaves bSuccess false and shows the failure toast; an
    	// IOException from setBitmap shows the toast itself and returns.
    	Bitmap bmp = BitmapFactory.decodeFile(filePath, null);
        
        boolean bSuccess = false;
        if (bmp != null) {
	        try {
	        	wallpaperManager.setBitmap(bmp);
	        	bSuccess = true;
	        } catch (IOException exception) {
	        	Log.d(TAG, "setWallPaper() : exception io = " + exception);
	    		Toast.makeText(this, getResources().getString(R.string.set_wallpaper_fail), Toast.LENGTH_SHORT).show();
	        	return;
	        }
        } 
    	
    	if (!bSuccess) {
    		showToast(getResources().getString(R.string.set_wallpaper_fail));
        } else {
        	showToast(getResources().getString(R.string.set_wallpaper_success));
        }
	}
    
    //显示消息
    private void showToast(String text) {
    	Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
    
	public void onClick(View view) {
		int id = view.getId();
		boolean result;
		
		switch (id) {
		case R.id.apply:
			// mSelectPosition must point at a listed item; the full-size decode and setBitmap run
			// on the main thread, and the overlay closes after either outcome.
			setWallPaper(mList.get(mSelectPosition).filePath);
			hidePreviewLayout();
			break;
			
		case R.id.delete:
			// The entry leaves the list only when the file was really deleted, so the list matches
			// the folder; on failure the overlay stays open.
			result = deleteFileFromPath(mList.get(mSelectPosition).filePath);
			Log.d(TAG, "onClick(delete) : result = " + result);
			if (result) {
				mList.remove(mList.get(mSelectPosition));
				mAdapter.notifyDataSetChanged();
				showToast(getResources().getString(R.string.delete_success));
				hidePreviewLayout();
			} else {
	    		showToast(getResources().getString(R.string.delete_fail));
			}
			break;
		}
	}
	
	/**
	 * 重载onKeyDown
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed while the preview is open, so the first press only closes the
			// overlay and a second one leaves the screen.
			if (mPreviewLayout.getVisibility() == View.VISIBLE) {//返回时如果预览图界面显示，则隐藏预览图
				hidePreviewLayout();
				result = true;
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
}
