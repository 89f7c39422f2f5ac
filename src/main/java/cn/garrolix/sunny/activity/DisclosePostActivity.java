/*
 * Lets the user write a disclosure with a title, body text and picked media files, then uploads
 * them as one multipart POST to the disclose save endpoint. Two lists are kept side by side:
 * selectedMedias holds grid thumbnails and selectedFiles holds the files to upload. Both receive
 * new picks at the front, so the add icon placed in selectedMedias during onCreate stays in the
 * last grid cell. Tapping that cell asks for storage permission or opens the picker,
 * onActivityResult adds the pick, and saveData checks the count and posts, closing the screen on
 * success.
 */
package cn.garrolix.sunny.activity;

import cn.garrolix.sunny.Application;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.adapter.MediaGridAdapter;
import cn.garrolix.sunny.component.http.callback.BooleanCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.utils.FileUtls;
import cn.garrolix.sunny.component.utils.NetworkUtils;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.request.BaseRequest;
import com.lzy.okhttputils.request.PostRequest;

import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.LinkedList;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class DisclosePostActivity extends BaseActivity {

  /**
   * Used both as the picker request code and as the permission request code.
   */
  private static final int REQUEST_IMAGE = 1;
  /**
   * Code whose result is shown with a fixed video icon instead of a decoded frame.
   */
  private static final int REQUEST_VIDEO = 2;
  private static final String TAG = "DisclosePostActivity";
  /**
   * Bounds checked against selectedFiles in saveData; maxMediaNumber is also given to the grid
   * adapter.
   */
  public Integer minMediaNumber = 0;
  public Integer maxMediaNumber = 4;
  private EditText titleView;
  private EditText contentView;
  private GridView mediaView;
  private MediaGridAdapter mediaAdapter;
  /**
   * Always one entry longer than selectedFiles because of the trailing add icon. After two picks
   * it holds [pick2, pick1, addIcon] while selectedFiles holds [file2, file1].
   */
  private LinkedList<Bitmap> selectedMedias = new LinkedList<>();
  private LinkedList<File> selectedFiles = new LinkedList<>();


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_disclose_post);
    setTitle("爆料发布");
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    this.titleView = (EditText) findViewById(R.id.disclose_title);
    this.contentView = (EditText) findViewById(R.id.disclose_content);
    this.mediaView = (GridView) findViewById(R.id.medias);
    Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_img_add);
    // Added before any pick, so each later addFirst keeps this icon at the end.
    selectedMedias.add(bm);
    this.mediaAdapter = new MediaGridAdapter(this, selectedMedias, maxMediaNumber, selectedFiles);
    this.mediaView.setAdapter(mediaAdapter);
    this.mediaView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the last cell, the add icon, reacts to taps; tapping a chosen thumbnail does
        // nothing here.
        if (position == mediaAdapter.getCount() - 1) {

          // Without WRITE_EXTERNAL_STORAGE this tap only requests the permission and does not open
          // the picker.
          if (ContextCompat.checkSelfPermission(DisclosePostActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                  != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(DisclosePostActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_IMAGE);
          } else {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, REQUEST_IMAGE);
          }
        }
      }
    });


  }

  public void onClickSave(View v) {
    saveData();
  }

  public void saveData() {
    // Counts selectedFiles, so the add icon is not included. With minMediaNumber at 0 this check
    // cannot fail.
    if (selectedFiles.size() < minMediaNumber) {
      Toast.makeText(getBaseContext(), "您至少要选择" + minMediaNumber + "张照片", Toast.LENGTH_SHORT).show();
      return;
    }

    if (selectedFiles.size() > maxMediaNumber) {
      Toast.makeText(getBaseContext(), "您最多只能选择" + maxMediaNumber + "张照片", Toast.LENGTH_SHORT).show();
      return;
    }

    PostRequest request = OkHttpUtils.post(Application.APIURL + "/home/disclose/save");
    request.params("title", titleView.getText().toString());
    request.params("content", contentView.getText().toString());
    // All chosen files go under the single repeated field name "file[]".
    request.addFileParams("file[]", selectedFiles);
    // Built on the application context because the activity finishes as soon as the post succeeds.
    request.execute(new BooleanCallback(getApplicationContext()) {

      @Override
      public void onBefore(BaseRequest request) {
        super.onBefore(request);
        Log.e(TAG, "onResponse：before");
        showLoader();
      }

      @Override
      public void onAfter(boolean isFromCache, @Nullable Boolean responseData, Call call, @Nullable Response response, @Nullable Exception e) {
        hideLoader();
        Log.e(TAG, "onResponse：after");
        hideLoader();
      }

      @Override
      public void onResponse(boolean isFromCache, Boolean responseData, Request request, Response response) {
        Log.e(TAG, "onResponse：complete");
        Toast.makeText(getBaseContext(), "发布成功", Toast.LENGTH_SHORT).show();
        // Closes the form after a successful post; the list screen does not reload on its own.
        finish();
      }

      @Override
      public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
        super.onError(isFromCache, call, response, e);
        if (NetworkUtils.getNetworkType(getBaseContext()) == -1) {
          Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
          return;
        }

        if (e instanceof ConnectException) {
          Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
          return;
        }

        if (e instanceof ResponseException) {
          Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
          return;
        }

        // Unlike the list screen, the exception message is added to the toast here.
        if (e != null) {
          Toast.makeText(getBaseContext(), "无法连接网络(" + e.getLocalizedMessage() + ")", Toast.LENGTH_SHORT).show();
          return;
        }

        Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Image pick: the content URI is resolved to a file path, and a file that does not exist gets
    // the same toast as an unresolved path. The thumbnail is decoded in full size from the content
    // resolver stream.
    if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {

      try {
        Uri selectedImage = data.getData();
        String path = FileUtls.getPath(this, selectedImage);
        if (path != null) {
          File file = new File(path);
          if (file.exists()) {
            ContentResolver resolver = getContentResolver();
            InputStream stream = resolver.openInputStream(selectedImage);
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            // Both lists get addFirst one after the other with nothing that can throw in between,
            // so a thumbnail and its file are always added together and stay at the same index.
            selectedMedias.addFirst(bitmap);
            selectedFiles.addFirst(file);
          } else {
            Toast.makeText(getBaseContext(), "无法解析文件路径", Toast.LENGTH_SHORT).show();
          }
        } else {
          Toast.makeText(getBaseContext(), "无法解析文件路径", Toast.LENGTH_SHORT).show();
        }

      } catch (Exception e) {
        Log.e("Exception", e.getMessage(), e);
      }

      this.mediaAdapter.notifyDataSetChanged();
    }

    if (requestCode == REQUEST_VIDEO && resultCode == RESULT_OK) {

      try {
        Uri selectedVideoUri = data.getData();
        String path = FileUtls.getPath(this, selectedVideoUri);
        if (path != null) {
          File file = new File(path);
          if (file.exists()) {
            // Video picks get a fixed icon as their thumbnail, so no frame is decoded.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_selected_video);
            selectedMedias.addFirst(bitmap);
            selectedFiles.addFirst(file);
          } else {
            Toast.makeText(getBaseContext(), "无法解析文件路径", Toast.LENGTH_SHORT).show();
          }
        } else {
          Toast.makeText(getBaseContext(), "无法解析文件路径", Toast.LENGTH_SHORT).show();
        }

      } catch (Exception e) {
        Log.e("Exception", e.getMessage(), e);
      }

      this.mediaAdapter.notifyDataSetChanged();
    }

  }

}
