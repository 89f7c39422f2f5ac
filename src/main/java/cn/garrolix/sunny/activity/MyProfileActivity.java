/*
 * Shows the signed-in user's avatar, name and gender from locally stored preferences and lets each
 * one be changed. The avatar is picked and cropped with ImagePicker, then uploaded; gender is
 * chosen from a list and posted; name editing is handed to another activity. The two request codes
 * route the results back through onActivityResult. After each successful upload, the User the
 * server returns is written back to SharedPreference so later screens see the change.
 */
package cn.garrolix.sunny.activity;

import cn.garrolix.sunny.Application;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.PicassoImageLoader;
import cn.garrolix.sunny.component.SharedPreference;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.User;
import cn.garrolix.sunny.component.utils.NetworkUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.view.CropImageView;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.request.PostRequest;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class MyProfileActivity extends BaseActivity {
    /**
     * The two request codes let onActivityResult tell an avatar pick from a name edit.
     */
    public static final int REQUEST_CODE_SELECT = 100;
    public static final int REQUEST_CODE_NAME = 200;
    private final static String TAG = "MyProfileActivity";
    private ImageView avatarView;
    private TextView nameView;
    private TextView genderView;

    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        setTitle("个人信息");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        avatarView = (ImageView)findViewById(R.id.avatar);
        nameView = (TextView)findViewById(R.id.name_text);
        genderView = (TextView)findViewById(R.id.gender_text);

        // ImagePicker is a shared instance, so these settings are applied again on each create.
        // They give a single-image pick without the camera, cropped to a 256 by 256 rectangle with
        // a 256 by 256 output.
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new PicassoImageLoader());
        imagePicker.setShowCamera(false);
        imagePicker.setCrop(true);
        imagePicker.setSaveRectangle(true);
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);
        imagePicker.setFocusWidth(256);
        imagePicker.setFocusHeight(256);
        imagePicker.setOutPutX(256);
        imagePicker.setOutPutY(256);
        imagePicker.setMultiMode(false);

        // With no stored user, the views keep their layout defaults.
        user = SharedPreference.getUser(getBaseContext());
        if(user != null) {
            if(avatarView != null) {
                // An empty avatar string loads the bundled no-avatar image; otherwise the url is
                // loaded with that image as the placeholder.
                if(user.avatar.isEmpty()) {
                    Picasso.with(getBaseContext()).load(R.mipmap.ic_no_avatar).into(avatarView);
                } else {
                    Picasso.with(getBaseContext()).load(user.avatar).placeholder(R.mipmap.ic_no_avatar).into(avatarView);
                }
            }
            if(nameView != null) {
                nameView.setText(user.name);
            }
            if(genderView != null) {
                genderView.setText(user.gender);
            }
        }
    }

    public void onClickAvatar(View v) {
        Intent intent = new Intent(this, ImageGridActivity.class);
        System.out.print(user.avatar);
        startActivityForResult(intent, REQUEST_CODE_SELECT);
    }

    /**
     * Passes the current user to the name editor; the edited user comes back in onActivityResult
     * under the same "user" key.
     */
    public void onClickName(View v) {
        Intent it = new Intent(this, MyProfileNameActivity.class);
        it.putExtra("user", user);
        startActivityForResult(it, REQUEST_CODE_NAME);
    }

    /**
     * Shows the gender list and posts the chosen text. On success the view is set and the returned
     * user is stored.
     */
    public void onClickGender(View v) {
        new MaterialDialog.Builder(this)
                .items(R.array.genders)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View doalogView, int which, CharSequence text) {
                        PostRequest request = OkHttpUtils.post(Application.APIURL + "/my/profile/gender");
                        request.params("gender", text.toString());
                        request.execute(new JsonCallback<User>(User.class, getApplicationContext()) {
                            @Override
                            public void onResponse(boolean isFromCache, User responseData, Request request, Response response) {
                                Log.e(TAG, "onResponse：complete");
                                genderView.setText(text.toString());
                                // Stores the server's copy of the user, not a locally edited one,
                                // so the saved preferences match what the server accepted.
                                SharedPreference.setUser(responseData, getBaseContext());
                                Toast.makeText(getBaseContext(),   "修改性别成功", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                                // Same order of error checks as the other screens, except that the
                                // timeout toast also includes the exception's message.
                                super.onError(isFromCache, call, response, e);
                                int networkType = NetworkUtils.getNetworkType(getBaseContext());
                                if(networkType == -1) {
                                    Toast.makeText(getBaseContext(),   "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                                } else if(e instanceof ConnectException) {
                                    Toast.makeText(getBaseContext(),   "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                                } else if(e instanceof ResponseException) {
                                    Toast.makeText(getBaseContext(),   e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                } else if(e != null){
                                    Toast.makeText(getBaseContext(),   "无法连接网络(" + e.getLocalizedMessage() + ")", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getBaseContext(),   "无法连接网络", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        // Runs right after the request is queued, so the view shows the choice
                        // before the server replies, whatever the outcome.
                        genderView.setText(text);
                    }
                })
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a picker result with item data for the avatar request code starts an upload.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS && data != null && requestCode == REQUEST_CODE_SELECT) {
            try {
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                // Multi mode is off, so only the first item is used; an empty list does nothing.
                if(images.size() > 0) {
                    final ImageItem avatarSrc = images.get(0);
                    // The stream is opened before the upload and decoded only on success. A
                    // missing file throws here, so no upload starts and the catch below prints the
                    // trace.
                    final FileInputStream fis = new FileInputStream(avatarSrc.path);

                    PostRequest request = OkHttpUtils.post(Application.APIURL + "/my/profile/avatar");
                    request.params("avatar", new File(avatarSrc.path));
                    request.execute(new JsonCallback<User>(User.class, getApplicationContext()) {
                        @Override
                        public void onResponse(boolean isFromCache, User responseData, Request request, Response response) {
                            Log.e(TAG, "onResponse：complete");
                            // The local cropped file is shown rather than reloading the url from
                            // the response.
                            avatarView.setImageBitmap(BitmapFactory.decodeStream(fis));
                            SharedPreference.setUser(responseData, getBaseContext());
                            Toast.makeText(getBaseContext(),   "修改头像成功", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                            super.onError(isFromCache, call, response, e);
                            int networkType = NetworkUtils.getNetworkType(getBaseContext());
                            if(networkType == -1) {
                                Toast.makeText(getBaseContext(),   "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                            } else if(e instanceof ConnectException) {
                                Toast.makeText(getBaseContext(),   "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                            } else if(e instanceof ResponseException) {
                                Toast.makeText(getBaseContext(),   e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            } else if(e != null){
                                Toast.makeText(getBaseContext(),   "无法连接网络(" + e.getLocalizedMessage() + ")", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getBaseContext(),   "无法连接网络", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        // The data check covers a cancelled edit that returns no intent; otherwise the returned
        // user replaces the field and the name view is updated.
        if(data != null && requestCode == REQUEST_CODE_NAME) {
            user = (User)data.getSerializableExtra("user");
            if(nameView != null) {
                nameView.setText(user.name);
            }
        }
    }
}
