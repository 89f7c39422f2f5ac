/*
 * Collects the fields of a new post and sends them in one form POST. onCreate takes the module
 * choices from a YueResponse passed in the launching intent. The module and date pickers fill
 * moduleId and startTime through their callbacks, while the edit texts are read only when the post
 * button is tapped. onClickPost sends all six values to the "/yue/post" endpoint and shows the
 * loader while the request runs. On success it closes the screen; on error it toasts a message
 * chosen by the kind of failure.
 */
package cn.garrolix.sunny.activity;

import cn.garrolix.sunny.Application;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.http.callback.BooleanCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.YueModule;
import cn.garrolix.sunny.component.http.response.YueResponse;
import cn.garrolix.sunny.component.utils.NetworkUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.request.BaseRequest;
import com.lzy.okhttputils.request.PostRequest;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Registered as the date picker's listener, so the chosen day arrives in onDateSet.
 */
public class YuePostActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {
    private static final String TAG = "YuePostActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yue_post);

        setTitle("约吗发布");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The launching intent must carry a YueResponse under the "data" key; when its module list
        // is null, the field stays null and onClickModule shows no picker.
        YueResponse data = (YueResponse) getIntent().getSerializableExtra("data");
        if (data.modules != null) {
            modules = data.modules;
        }

        moduleText = (TextView) findViewById(R.id.moduleText);
        dateText = (TextView) findViewById(R.id.dateText);
        countText = (EditText) findViewById(R.id.countText);
        addressText = (EditText) findViewById(R.id.addressText);
        titleText = (EditText) findViewById(R.id.titleText);
        contentText = (EditText) findViewById(R.id.contentText);
    }

    private TextView moduleText;
    private EditText countText;
    private EditText titleText;
    private EditText contentText;
    private EditText addressText;
    private TextView dateText;
    private List<YueModule> modules;

    public void onClickModule(View v) {
        if (modules != null && modules.size() > 0) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < modules.size(); i++) {
                // Each name is added at the same index as its module, so the dialog's which
                // position maps straight back to modules.
                items.add(i, modules.get(i).name);
            }
            new MaterialDialog.Builder(this)
                    .items(items)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View doalogView, int which, CharSequence text) {
                            YueModule module = modules.get(which);
                            if (module != null) {
                                moduleText.setText(module.name);
                                // moduleId keeps the id, not the shown name; it stays null until a
                                // module is picked and is sent as-is by onClickPost.
                                moduleId = module.id;
                            }
                        }
                    }).show();
        }
    }

    public void onClickDate(View v) {
        Calendar minDate = Calendar.getInstance();
        // Adding one to the day relies on Calendar's lenient default, so the last day of a month
        // rolls into the first of the next; the earliest pickable day is tomorrow.
        minDate.set(Calendar.DAY_OF_MONTH, minDate.get(Calendar.DAY_OF_MONTH) + 1);

        // The dialog opens on that earliest allowed day rather than on today, which lies before
        // the minimum.
        DatePickerDialog dpd = DatePickerDialog.newInstance(this, minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH));
        dpd.setMinDate(minDate);

        Calendar maxDate = Calendar.getInstance();
        // The latest pickable day is the same calendar day one year from now.
        maxDate.set(Calendar.YEAR, maxDate.get(Calendar.YEAR) + 1);
        dpd.setMaxDate(maxDate);

        dpd.show(getFragmentManager(), "Datepickerdialog");
    }

    private String moduleId;
    /**
     * Null until a date is chosen; onDateSet stores it as year-month-day without zero padding.
     */
    private String startTime;

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based
        startTime = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
        // Shows the same string that is stored in startTime, so the label and the posted value
        // match; for example, month index 2 and day 5 give "-3-5" at the end.
        dateText.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
    }

    public void onClickPost(View v) {
        PostRequest request = OkHttpUtils.post(Application.APIURL + "/yue/post");

        // Values are sent as stored, so moduleId and startTime go out as null if their pickers
        // were never used.
        request.params("module_id", moduleId);
        request.params("start_time", startTime);
        // The edit texts are read only at tap time, so every edit made before the tap is posted.
        request.params("count", countText.getText().toString());
        request.params("address", addressText.getText().toString());
        request.params("title", titleText.getText().toString());
        request.params("content", contentText.getText().toString());

        request.execute(new BooleanCallback(getApplicationContext()) {

            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                Log.e(TAG, "onResponse：before");
                // The loader is shown before the request goes out, and onAfter hides it again.
                showLoader();
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable Boolean simpleResponse, Call call, @Nullable Response response, @Nullable Exception e) {
                // Hides the loader shown in onBefore.
                hideLoader();
                Log.e(TAG, "onResponse：after");
                hideLoader();
            }

            @Override
            public void onResponse(boolean isFromCache, Boolean simpleResponse, Request request, Response response) {
                Log.e(TAG, "onResponse：complete");
                Toast.makeText(getBaseContext(), "发布成功", Toast.LENGTH_SHORT).show();
                // Success only closes this screen; the response body is not used.
                YuePostActivity.this.finish();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                // The checks run in order, so an offline device gets the check-your-network
                // message even when e is also a ConnectException. A ResponseException shows its
                // own message, other exceptions add theirs in brackets, and a null e gets the
                // plain message.
                if (NetworkUtils.getNetworkType(getBaseContext()) == -1)
                    Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                else if (e instanceof ConnectException)
                    Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                else if (e instanceof ResponseException)
                    Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                else if (e != null)
                    Toast.makeText(getBaseContext(), "无法连接网络(" + e.getLocalizedMessage() + ")", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
