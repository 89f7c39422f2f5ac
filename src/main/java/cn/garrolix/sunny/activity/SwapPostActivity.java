/*
 * Lets the user pick photos, previews them in a grid, and uploads them with a title and text to
 * the swap-save endpoint. selectedMedias holds the preview bitmaps and selectedFiles holds the
 * matching files, both in the same order because every pick is pushed to the front of both. Grid
 * taps either ask for storage permission or open the system picker. onActivityResult turns the
 * returned URI into a file and a preview. saveData checks the file count against minMediaNumber
 * and maxMediaNumber, posts a multipart form, and closes the screen on success.
 */
package cn.garrolix.sunny.activity;

import cn.garrolix.sunny.Application;

import android.Manifest;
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

public class SwapPostActivity extends BaseActivity {
    private final static String TAG = "SwapPostActivity";
    /**
     * Request codes used for the permission request and the picker; onActivityResult uses them to
     * tell image picks from video picks.
     */
    private static final int REQUEST_IMAGE = 1;
    private static final int REQUEST_VIDEO = 2;

    /**
     * Inclusive bounds on the file count, enforced by saveData. The maximum is also passed to the
     * grid adapter.
     */
    public Integer minMediaNumber = 1;
    public Integer maxMediaNumber = 6;
    private EditText titleView;
    private EditText contentView;

    private GridView mediaView;
    private MediaGridAdapter mediaAdapter;

    /**
     * Preview list shown by the grid. It starts with only the add icon, and picks are inserted in
     * front of it.
     */
    private LinkedList<Bitmap> selectedMedias = new LinkedList<>();
    /**
     * Files to upload, index-aligned with selectedMedias. The grid adapter also receives this
     * list.
     */
    private LinkedList<File> selectedFiles = new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swap_post);
        setTitle("同城换客发布");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        titleView = (EditText) findViewById(R.id.disclose_title);
        contentView = (EditText) findViewById(R.id.disclose_content);
        mediaView = (GridView) findViewById(R.id.medias);

        // 添加初始化图片
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_img_add);
        // The add icon is the first entry, and later picks are placed before it.
        selectedMedias.add(bm);
        mediaAdapter = new MediaGridAdapter(this, selectedMedias, maxMediaNumber, selectedFiles);
        mediaView.setAdapter(mediaAdapter);

        mediaView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Without write-storage permission, a tap only requests it and does not open the
                // picker, so the user must tap again once it is granted. Any cell triggers this,
                // not just the add icon.
                if (ContextCompat.checkSelfPermission(SwapPostActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(SwapPostActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_IMAGE);
                } else {
                    Intent intent = new Intent();
                    // Limits the picker to images. ACTION_GET_CONTENT returns a content URI to
                    // onActivityResult under REQUEST_IMAGE.
                    intent.setType("image/*");//限制上传格式
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent, REQUEST_IMAGE);
                }
            }
        });
    }

    /**
     * Takes a View so it can serve as a click handler, and just calls saveData.
     */
    public void onClickSave(View v) {
        this.saveData();
    }

    public void saveData() {
        // 验证逻辑
        if (selectedFiles.size() < minMediaNumber) {
            Toast.makeText(getBaseContext(), "您至少要选择" + minMediaNumber + "张照片", Toast.LENGTH_SHORT).show();
            return;
        } else if (selectedFiles.size() > maxMediaNumber) {
            Toast.makeText(getBaseContext(), "您最多只能选择" + maxMediaNumber + "张照片", Toast.LENGTH_SHORT).show();
            return;
        }


        String url = Application.APIURL + "/home/exchange/swap-save";
        PostRequest request = OkHttpUtils.post(url);
        // Title and content are sent as typed, even when empty. Only the file count is checked.
        request.params("title", titleView.getText().toString());
        request.params("content", contentView.getText().toString());
        // Every selected file goes under the single field name file[], newest pick first.
        request.addFileParams("file[]", selectedFiles);
        request.execute(new BooleanCallback(getApplicationContext()) {

            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                Log.e(TAG, "onResponse：before");
                // The loader shown here is hidden in onAfter.
                showLoader();
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable Boolean responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                hideLoader();
                Log.e(TAG, "onResponse：after");
                hideLoader();
            }

            @Override
            public void onResponse(boolean isFromCache, Boolean aBoolean, Request request, Response response) {
                Log.e(TAG, "onResponse：complete");
                Toast.makeText(getBaseContext(), "发布成功",
                        Toast.LENGTH_SHORT).show();

                // Closes the screen once the post succeeds. The value of aBoolean is not checked.
                finish();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                // Same message order as the list screen, except that other exceptions also show
                // their message text.
                if (NetworkUtils.getNetworkType(getBaseContext()) == -1) {
                    //GPRS/WIFI网络连接失败！请检查网络
                    Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                } else if (e instanceof ConnectException) {
                    Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                } else if (e instanceof ResponseException) {
                    Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                } else if (e != null) {
                    Toast.makeText(getBaseContext(), "无法连接网络(" + e.getLocalizedMessage() + ")", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
            try {
                // A null data intent throws here and falls into the catch, which leaves both lists
                // unchanged.
                Uri uri = data.getData();
                // Converts the content URI to a file path. A null path or a missing file only
                // shows a toast.
                String path = FileUtls.getPath(this, uri);
                if (path != null) {
                    // 验证文件并构建预览图像
                    File file = new File(path);
                    if (file.exists()) {
                        // The preview is decoded from the URI stream, not from the path. Both
                        // lists are updated only after decoding, so a throw keeps them aligned.
                        InputStream stream = getContentResolver().openInputStream(uri);
                        Bitmap bitmap = BitmapFactory.decodeStream(stream);
                        stream.close();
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
            // Runs after the catch as well, so the grid redraws whatever the outcome.
            mediaAdapter.notifyDataSetChanged();
        }
        if (requestCode == REQUEST_VIDEO && resultCode == RESULT_OK) {
            try {
                Uri uri = data.getData();
                String path = FileUtls.getPath(this, uri);
                if (path != null) {
                    // 验证文件并构建预览图像
                    File file = new File(path);
                    if (file.exists()) {
                        // Video picks get a fixed icon as their preview instead of a decoded
                        // frame.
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
            mediaAdapter.notifyDataSetChanged();
        }
    }
}
