/*
 * Shows a full-size picture downloaded from a path that another screen passes in. GoThere puts the
 * path into the intent extras, and onCreate reads it and binds the views. It then deletes any
 * earlier local copy and starts a background download through _Runtime.addTask. The task sends
 * download progress to the progress bar. When it finishes, it hides the bar, decodes the saved
 * file and displays it, or shows an error notice.
 */
package com.norroro.kxg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.util.FileHelper;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util._Runtime;

public class act_15_view_picture extends act_00_base {

    /**
     * One fixed local name serves the delete in onCreate, the download target and the decode, so
     * each viewing reuses the same file.
     */
    private static final String _rawFileName = "raw_pic.jpg";
    protected ImageView _rawImage;
    protected HorizontalScrollView _horizontalScroll;
    protected ProgressBar _progress;
    private String _rawPath = "";

    public static void GoThere(Activity from, String path) {
        Intent i = new Intent(_Runtime.getAppContext(), act_15_view_picture.class);
        Bundle d = new Bundle();
        d.putString("path", path);
        from.startActivity(i.putExtras(d));
    }

    private void initialParameters() {
        // Expects the activity to have been started through GoThere, which supplies the "path"
        // extra.
        _rawPath = getIntent().getExtras().getString("path");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_15_view_picture);

        // Must run before the task starts, since doInBackground reads _rawPath.
        initialParameters();

        _navigator = (NavigationBar) findViewById(R.id.act_15_navigator_2);
        _navigator.setTitleText("查看原图");
        setBackButtonOnNavigator();

        _rawImage = (ImageView) findViewById(R.id.act_15_raw_image);
        _progress = (ProgressBar) findViewById(R.id.act_15_progress);
        _horizontalScroll = (HorizontalScrollView) findViewById(R.id.act_15_horizontal_scroll);

        // drop any previously downloaded copy before fetching a fresh one
        FileHelper.deleteFile(_rawFileName, "see raw image");
        _Runtime.addTask(new AsyncDownloadMessage().execute());
    }


    private class AsyncDownloadMessage extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            return _Runtime.NET.downloadFile(_rawPath, _rawFileName, new MiscHelper.SomethingListener() {
                @Override
                public boolean doSomething(Object args) {
                    // publishProgress hands the value to the UI thread, where onProgressUpdate
                    // applies it to the bar.
                    publishProgress(MiscHelper.parseInt(String.valueOf(args), 0));
                    return false;
                }
            });
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Skips updates that arrive after the task was cancelled.
            if (!this.isCancelled())
                _progress.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            _progress.setVisibility(View.GONE);
            // The bar is hidden before this check, so a failed download leaves only the notice.
            if(!result) {
                MiscHelper.showNews("图片下载异常");
                return;
            }
            Bitmap b = BitmapFactory.decodeFile(FileHelper.getLocalPath(_rawFileName));
            // decodeFile returns null when the saved file is missing or cannot be read as an
            // image.
            if (b == null) {
                MiscHelper.showNews("图片下载异常");
                return;
            }

            Drawable drawable = new BitmapDrawable(_Runtime.getAppContext().getResources(), b);
            _rawImage.setImageDrawable(drawable);

            // fit the scroll container's height to the image
            ViewGroup.LayoutParams params = _horizontalScroll.getLayoutParams();
            // The drawable's intrinsic height comes from the bitmap's height, scaled for the
            // resources' display density.
            params.height = drawable.getIntrinsicHeight();
            _horizontalScroll.setLayoutParams(params);
        }
    }
}
