/*
 * Lets the user write a post with a title, body text and between minMediaNumber and maxMediaNumber
 * picked images or videos, then publishes it in two HTTP steps. Picks arrive in onActivityResult,
 * which puts a preview bitmap at the front of selectedMedias and the file at the front of
 * selectedMediaFiles. This keeps both lists in the same order and leaves the add icon last in
 * selectedMedias. saveData checks the input and uploads every file in one multipart POST. Only
 * after that upload succeeds does it send a second POST with the title, the content and the
 * attachment values the server returned. Reaching the second request's response closes the
 * activity, and errors in either step are shown as toasts.
 */
package cn.garrolix.sunny.activity;

import cn.garrolix.sunny.Application;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.adapter.MediaGridAdapter;
import cn.garrolix.sunny.component.http.callback.BooleanCallback;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.response.AttachResponse;
import cn.garrolix.sunny.component.utils.FileUtls;
import cn.garrolix.sunny.component.utils.NetworkUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.request.BaseRequest;
import com.lzy.okhttputils.request.PostRequest;

import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class TakerPostActivity extends BaseActivity {
    private static final String TAG = "TakerPostActivity";
    /**
     * These request codes let onActivityResult tell an image pick from a video pick.
     */
    private static final int REQUEST_IMAGE = 1;
    private static final int REQUEST_VIDEO = 2;
    private GridView mediaView;
    private EditText titleView;
    private EditText contentView;
    private MediaGridAdapter mediaAdapter;

    /**
     * These are inclusive bounds that saveData checks against selectedMediaFiles. maxMediaNumber
     * is also passed to the adapter.
     */
    public Integer minMediaNumber = 1;
    public Integer maxMediaNumber = 6;

    //所有的照片+视频，包括添加
    private LinkedList<Bitmap> selectedMedias = new LinkedList<>();
    //仅包括照片+视频
    private LinkedList<File> selectedMediaFiles = new LinkedList<>();

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taker_post);
        setTitle("拍客发布");

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        titleView = (EditText) findViewById(R.id.disclose_title);
        contentView = (EditText) findViewById(R.id.disclose_content);

        mediaView = (GridView) findViewById(R.id.medias);
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_img_add);
        // The add icon goes in before any media, and picks are inserted with addFirst, so it stays
        // the last element. The click listener treats the last grid position as this add cell.
        selectedMedias.add(bm);
        // Both lists and the upper bound go to the adapter. onActivityResult changes the lists and
        // then calls notifyDataSetChanged so the grid redraws.
        mediaAdapter = new MediaGridAdapter(this, selectedMedias, maxMediaNumber, selectedMediaFiles);
        mediaView.setAdapter(mediaAdapter);

        mediaView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // only the trailing "add" cell opens the picker
                if(position != mediaAdapter.getCount() - 1) return;

                List<String> items = new ArrayList<String>();

                // Dialog index 0 opens the image picker and index 1 opens the video picker,
                // matched by `which` in the callback below.
                items.add(0, "上传图片");
                items.add(1, "上传视频");

                new MaterialDialog.Builder(TakerPostActivity.this)
                        .items(items)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View doalogView, int which, CharSequence text) {
                                if( which == 0 ){
                                    Intent intent = new Intent();
                                    intent.setType("image/*");
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                    // ACTION_GET_CONTENT with a MIME type lets any content
                                    // provider return a URI. The result comes back through
                                    // onActivityResult under REQUEST_IMAGE.
                                    startActivityForResult(intent, REQUEST_IMAGE);
                                }else if( which == 1 ){
                                    Intent intent = new Intent();
                                    intent.setType("video/*");
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                    startActivityForResult(intent, REQUEST_VIDEO);
                                }
                            }
                        })
                        .show();


            }
        });
    };

    public void onClickSave(View v) {
        saveData();
    }

    /**
     * Checks run in order: title, then content, then file count. The first failure shows a toast
     * and returns before any network call. With the defaults of 1 and 6, zero files or seven files
     * are rejected, and one to six go on to upload.
     */
    public void saveData() {
        final String title = titleView.getText().toString();
        final String content = contentView.getText().toString();

        if(title.isEmpty()) {
            Toast.makeText(getBaseContext(),  "请输入标题", Toast.LENGTH_SHORT).show();
            return;
        }

        if(content.isEmpty()) {
            Toast.makeText(getBaseContext(),  "请输入内容", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only real files are counted here; selectedMedias also holds the add icon and is not used
        // for this check.
        if(selectedMediaFiles.size() < minMediaNumber) {
            Toast.makeText(getBaseContext(),  "您至少要选择"+minMediaNumber+"张照片", Toast.LENGTH_SHORT).show();
            return;

        }else if(selectedMediaFiles.size() > maxMediaNumber) {
            Toast.makeText(getBaseContext(), "您最多只能选择" + maxMediaNumber + "张照片", Toast.LENGTH_SHORT).show();
            return;
        }

        PostRequest request = OkHttpUtils.post(Application.UURL + "/upload/extend");

        // All files go under the same field name "file[]" in one multipart request, in list order,
        // which is newest pick first.
        request.addFileParams("file[]", selectedMediaFiles);
        // JsonCallback parses the reply into AttachResponse. onBefore shows the progress loader,
        // upProgress updates its text, and onAfter hides the loaders once the request ends.
        request.execute(new JsonCallback<AttachResponse>(AttachResponse.class, getApplicationContext()) {

            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                Log.e(TAG, "onResponse：before");
                showProgressLoader();
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable AttachResponse response, Call call, @Nullable Response rawResponse, @Nullable Exception e) {
                hideLoader();
                Log.e(TAG, "onResponse：after");
                hideProgressLoader();
            }

            @Override
            public void upProgress(long currentSize, long total, float progress, long networkSpeed) {
                // progress is a fraction that is scaled to a whole percent. For example, 0.456
                // becomes 45.6, which rounds to 46 and is shown as "上传中(46%)".
                updateProgressLoader("上传中(" + Math.round(progress*100) + "%)");
            }

            // Runs only when the upload succeeds. title and content are the final locals captured
            // in saveData, so edits made during the upload are not sent.
            @Override
            public void onResponse(boolean isFromCache, final AttachResponse response, Request request, Response rawResponse) {
                Log.e(TAG, "onResponse：complete");

                PostRequest subrequest = OkHttpUtils.post(Application.APIURL + "/home/movie/taker-save");
                subrequest.params("title", title);
                subrequest.params("content", content);

                // Each attachment is sent as a repeated "attachs[]" parameter built with toString,
                // in the order the server returned them. If the list is null or empty, the post
                // goes out with only title and content.
                if(response.attachs != null && response.attachs.size() > 0) {
                    for(int i=0; i<response.attachs.size(); i++) {
                        subrequest.params("attachs[]", response.attachs.get(i).toString());
                    }
                }

                // The success value passed to onResponse is not read. Reaching onResponse shows
                // the published toast and finishes the activity.
                subrequest.execute(new BooleanCallback(getApplicationContext()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        Log.e(TAG, "onResponse：before");
                        showLoader();
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable Boolean success, Call call, @Nullable Response response, @Nullable Exception e) {
                        hideLoader();
                        Log.e(TAG, "onResponse：after");
                        hideLoader();
                    }

                    @Override
                    public void onResponse(boolean isFromCache, Boolean success, Request request, Response response) {
                        Log.e(TAG, "onResponse：complete");
                        Toast.makeText(getBaseContext(), "发布成功", Toast.LENGTH_SHORT).show();
                        TakerPostActivity.this.finish();
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);

                        // The checks go from most to least specific. A network type of -1 from
                        // NetworkUtils comes first, then ConnectException, then ResponseException
                        // with its own message. After that comes any other exception with its
                        // message appended, and last a null exception.
                        if( NetworkUtils.getNetworkType(getBaseContext()) == -1 ) {
                            Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                        }else if(e instanceof ConnectException) {
                            Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                        }else if(e instanceof ResponseException) {
                            Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }else if(e != null) {
                            Toast.makeText(getBaseContext(),  "无法连接网络(" + e.getLocalizedMessage() + ")", Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(getBaseContext(),  "无法连接网络", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            // If the upload fails, the second request is never sent, and the same message chain as
            // the save step's error handler picks the toast.
            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);

                if( NetworkUtils.getNetworkType(getBaseContext()) == -1 ) {
                    Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                }else if(e instanceof ConnectException) {
                    Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                }else if(e instanceof ResponseException) {
                    Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }else if(e != null) {
                    Toast.makeText(getBaseContext(),  "无法连接网络(" + e.getLocalizedMessage() + ")", Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(getBaseContext(),  "无法连接网络", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null path or a missing file only shows a toast. Any thrown exception, such as from a
        // null data Intent or a failing stream, is logged and swallowed.
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
            try {
                Uri uri = data.getData();
                String path = FileUtls.getPath(this, uri);

                if(path != null){
                    File file = new File(path);

                    if (file.exists()) {
                        // The preview is decoded from the content URI stream rather than from the
                        // resolved path.
                        InputStream stream = getContentResolver().openInputStream(uri);
                        Bitmap bitmap = BitmapFactory.decodeStream(stream);
                        stream.close();
                        // Inserting at the front of both lists keeps index i of selectedMediaFiles
                        // paired with index i of selectedMedias, with the add icon still last. No
                        // count limit applies here; saveData rejects anything above
                        // maxMediaNumber.
                        selectedMedias.addFirst(bitmap);
                        selectedMediaFiles.addFirst(file);
                    } else {
                        Toast.makeText(getBaseContext(),  "无法解析文件路径", Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(getBaseContext(),  "无法解析文件路径", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.e("Exception", e.getMessage(),e);
            }

            // The grid is refreshed even when the pick failed or threw.
            mediaAdapter.notifyDataSetChanged();
        }

        if (requestCode == REQUEST_VIDEO && resultCode == RESULT_OK) {

            try {
                Uri uri = data.getData();
                String path = FileUtls.getPath(this, uri);
                if(path != null){
                    File file = new File(path);

                    if (file.exists()) {
                        // Videos are shown with the fixed ic_selected_video icon, not a frame from
                        // the file.
                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_selected_video);
                        selectedMedias.addFirst(bitmap);
                        selectedMediaFiles.addFirst(file);
                    } else {
                        Toast.makeText(getBaseContext(),  "无法解析文件路径", Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(getBaseContext(),  "无法解析文件路径", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.e("Exception", e.getMessage(),e);
            }

            // As with images, the grid is refreshed whatever the outcome of the block above.
            mediaAdapter.notifyDataSetChanged();
        }
    }



}
