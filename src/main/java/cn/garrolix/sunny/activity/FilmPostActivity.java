/*
 * Lets the user pick one video, then publishes it as a film through two chained requests. The add
 * button launches a system content picker, and onActivityResult resolves the returned Uri to a
 * path and stores the File in selectedFiles, swapping the add button for the preview block; the
 * delete button reverses that. saveData first uploads the selected files. Only from the upload's
 * onResponse does it send the title, the content and the returned attachment values to film-save,
 * and success of that second request shows a toast and closes the screen.
 */
package cn.garrolix.sunny.activity;

import cn.garrolix.sunny.Application;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.http.callback.BooleanCallback;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.response.AttachResponse;
import cn.garrolix.sunny.component.utils.FileUtls;
import cn.garrolix.sunny.component.utils.NetworkUtils;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.request.BaseRequest;
import com.lzy.okhttputils.request.PostRequest;

import java.io.File;
import java.net.ConnectException;
import java.util.LinkedList;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class FilmPostActivity extends BaseActivity {

    private static final String TAG = "FilmPostActivity";
    /**
     * Ties the picker result back in onActivityResult; results with any other request code are
     * ignored there.
     */
    private static final int REQUEST_VIDEO = 2;
    /**
     * Picking adds at the front and delete removes the front. The add button stays hidden while a
     * file is held, so the UI keeps one selection at a time.
     */
    private LinkedList<File> selectedFiles = new LinkedList<>();
    private EditText titleView;
    private EditText contentView;
    private ImageView addBtn;
    private ImageView deleteBtn;
    private RelativeLayout imageBlock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_film_post);
        setTitle("微电影发布");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        titleView = (EditText) findViewById(R.id.disclose_title);
        contentView = (EditText) findViewById(R.id.disclose_content);
        addBtn = (ImageView) findViewById(R.id.add_btn);
        deleteBtn = (ImageView) findViewById(R.id.delete_btn);
        imageBlock = (RelativeLayout) findViewById(R.id.image_block);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                // Accepts any video MIME type; the result comes back through onActivityResult with
                // REQUEST_VIDEO.
                i.setType("video/*");
                i.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(i, REQUEST_VIDEO);
            }
        });
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the most recently added file, then shows the add button and hides the
                // preview so another video can be picked.
                selectedFiles.removeFirst();
                addBtn.setVisibility(View.VISIBLE);
                imageBlock.setVisibility(View.GONE);
            }
        });


    }

    /**
     * Public, with a View argument, which fits a click handler declared in the layout; it only
     * forwards to saveData.
     */
    public void onClickSave(View v) {
        saveData();
    }

    public void saveData() {
        // Nothing is sent without a video; the user only gets a toast asking them to choose one.
        if(selectedFiles.size() == 0) {
            Toast.makeText(getBaseContext(), "请选择视频", Toast.LENGTH_SHORT).show();
        } else {
            PostRequest request = OkHttpUtils.post(Application.UURL + "/upload/extend");
            // Every file in selectedFiles goes under the same "file[]" field of one multipart
            // POST.
            request.addFileParams("file[]", selectedFiles);
            request.execute(new JsonCallback<AttachResponse>(AttachResponse.class, getApplicationContext()) {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    Log.e(TAG, "onResponse：before");
                    // The progress loader opened here is updated by upProgress and closed in
                    // onAfter.
                    showProgressLoader();
                }

                @Override
                public void onAfter(boolean isFromCache, @Nullable AttachResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                    hideLoader();
                    Log.e(TAG, "onResponse：after");
                    hideProgressLoader();
                }

                @Override
                public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                    // progress is a fraction: 0.437 gives Math.round(43.7) = 44 and the label
                    // "上传中(44%)".
                    updateProgressLoader("上传中(" + Math.round(progress * 100) + "%)");
                }

                @Override
                public void onResponse(boolean isFromCache, AttachResponse responseData, Request request, Response response) {
                    Log.e(TAG, "onResponse：complete");
                    // The save request is built only after the upload succeeds, because it needs
                    // the attachment values the upload returned. The title and content fields are
                    // read at this moment, not when save was tapped.
                    PostRequest subrequest = OkHttpUtils.post(Application.APIURL + "/home/movie/film-save");
                    subrequest.params("title", titleView.getText().toString());
                    subrequest.params("content", contentView.getText().toString());
                    // params is called once per attachment with the same "attachs[]" key, using
                    // each element's toString. A null or empty list sends only the title and
                    // content.
                    if (responseData.attachs != null && responseData.attachs.size() > 0) {
                        for (int i = 0; i < responseData.attachs.size(); i++) {
                            subrequest.params("attachs[]", responseData.attachs.get(i).toString());
                        }
                    }
                    subrequest.execute(new BooleanCallback(getApplicationContext()) {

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
                            // Closing the screen happens only on success; on error the screen
                            // stays open with its inputs, so the user can tap save again.
                            finish();
                        }

                        @Override
                        public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                            super.onError(isFromCache, call, response, e);
                            if (NetworkUtils.getNetworkType(getBaseContext()) == -1) {
                                Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                            } else if (e instanceof ConnectException) {
                                Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                            } else if (e instanceof ResponseException) {
                                Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            } else if (e != null) {
                                // Unlike the list screen, failures of other types append the
                                // exception's own message to the toast.
                                Toast.makeText(getBaseContext(), "无法连接网络(" + e.getLocalizedMessage() + ")", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

                @Override
                public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                    super.onError(isFromCache, call, response, e);
                    if (NetworkUtils.getNetworkType(getBaseContext()) == -1) {
                        Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                    } else if (e instanceof ConnectException) {
                        Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                    } else if (e instanceof ResponseException) {
                        Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    } else if (e != null) {
                        // Upload failures use the same message order as the save request; in this
                        // case the save request is never built.
                        Toast.makeText(getBaseContext(), "无法连接网络(" + e.getLocalizedMessage() + ")", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, where resultCode is not RESULT_OK, leaves the selection and the
        // buttons unchanged.
        if (requestCode == REQUEST_VIDEO && resultCode == RESULT_OK) {
            try {
                Uri uri = data.getData();
                // FileUtls.getPath resolves the Uri to a path string. A null path or a path to a
                // file that does not exist both show the "cannot resolve file path" toast and add
                // nothing.
                String path = FileUtls.getPath(FilmPostActivity.this, uri);
                if (path != null) {
                    File fileToUpload = new File(path);
                    if (fileToUpload.exists()) {
                        selectedFiles.addFirst(fileToUpload);
                        addBtn.setVisibility(View.GONE);
                        imageBlock.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(getBaseContext(), "无法解析文件路径", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getBaseContext(), "无法解析文件路径", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.e("Exception", e.getMessage(), e);
            }
        }
    }
}
