/*
 * Shows a pull-to-refresh list of subjects loaded from the /home/subject endpoint and opens
 * SubjectDetailActivity for a tapped row. onCreateView builds the refresh layout and list first.
 * initData then fetches once with a loading state and, on later calls, only notifies the adapter,
 * while a pull gesture calls refreshData. Both paths refill the shared subjects list in place and
 * finish in notifyDataChanged, which is also where the initialized flag is set.
 */
package cn.garrolix.sunny.fragment;

import cn.garrolix.sunny.Application;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.activity.SubjectDetailActivity;
import cn.garrolix.sunny.adapter.SubjectListAdapter;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.Subject;
import cn.garrolix.sunny.component.http.response.HomeSubjectResponse;
import cn.garrolix.sunny.component.utils.NetworkUtils;
import cn.garrolix.sunny.component.views.refresh.RefreshHeader;

import com.liaoinstan.springview.widget.SpringView;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.request.BaseRequest;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class HomeSubjectFragment extends BaseFragment {

    private static final String TAG = "HomeSubjectFragment";
    private final String apiUrl = Application.APIURL + "/home/subject";

    /**
     * Set only in notifyDataChanged. A failed first load leaves it false, so the next initData
     * call fetches again.
     */
    public Boolean initialized = false;
    private SubjectListAdapter adapter;
    private SpringView refreshLayout;
    /**
     * The same instance is given to SubjectListAdapter. It is cleared and refilled but never
     * reassigned, so row positions index into it directly.
     */
    private List<Subject> subjects = new ArrayList<>();

    /**
     * Stores the title in the inherited mTitle, which onCreateView applies as the activity title.
     */
    public static HomeSubjectFragment getInstance(String title) {
        HomeSubjectFragment f = new HomeSubjectFragment();
        f.mTitle = title;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home_subject, null);
        //设置标题
        getActivity().setTitle(mTitle);

        //下拉刷新
        refreshLayout = (SpringView)view.findViewById(R.id.refresh_layout);
        refreshLayout.setHeader(new RefreshHeader(getContext()));
        refreshLayout.setType(SpringView.Type.FOLLOW);
        // Only pull-down refresh is handled; load-more does nothing.
        refreshLayout.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }

            @Override
            public void onLoadmore() {}
        });

        //Subjects列表
        ListView listView = (ListView)view.findViewById(R.id.listview);
        adapter = new SubjectListAdapter(getContext(), subjects);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //跳转到Subject详情
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The tapped Subject is passed whole as a Serializable extra under the key
                // "subject".
                bundle.putSerializable("subject", subjects.get(position));
                intent.putExtras(bundle);
                intent.setClass(getContext(), SubjectDetailActivity.class);
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void initData() {
        // Later calls skip the request and only notify the adapter about the data it already
        // holds.
        if (!initialized) {
            OkHttpUtils.get(apiUrl).cacheMode(CacheMode.NO_CACHE)
                    .execute(new JsonCallback<HomeSubjectResponse>(HomeSubjectResponse.class, getContext()) {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                            showLoading();
                            Log.e(TAG, "onResponse：before");
                        }

                        @Override
                        public void onAfter(boolean isFromCache, @Nullable HomeSubjectResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                            // Runs on success and on failure, so the loading state always ends.
                            hideLoading();
                            Log.e(TAG, "onResponse：after");
                        }

                        @Override
                        public void onResponse(boolean isFromCache, HomeSubjectResponse responseData, Request request, Response response) {
                            // A fragment left while its request ran has no context, so the response is dropped.
                            if (getContext() == null) return;
                            Log.e(TAG, "onResponse：complete");
                            // A null subjects field leaves the list empty rather than keeping the
                            // earlier rows.
                            subjects.clear();
                            if (responseData.subjects != null) {
                                subjects.addAll(responseData.subjects);
                            }
                            notifyDataChanged();
                        }

                        @Override
                        public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                            super.onError(isFromCache, call, response, e);
                            if (getContext() == null) return;
                            // Only the first load shows the error state. Refresh failures further
                            // down only show a toast and keep the current rows.
                            showError();

                            // Checked in this order: the network-type check, then a
                            // ConnectException, then a ResponseException whose own message is
                            // shown, then any other exception, and finally no exception at all.
                            if (NetworkUtils.getNetworkType(getContext()) == -1) {
                                Toast.makeText(getContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                            } else if (e instanceof ConnectException) {
                                Toast.makeText(getContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                            } else if (e instanceof ResponseException) {
                                Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            } else if (e != null) {
                                Toast.makeText(getContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else {
            notifyDataChanged();
        }
    }

    private void refreshData(){
        // No cache mode and no loading state are set here. The pull header is the feedback, and
        // onAfter closes it.
        OkHttpUtils.get(apiUrl)
                .execute(new JsonCallback<HomeSubjectResponse>(HomeSubjectResponse.class, getContext()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        Log.e(TAG, "onResponse：before");
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable HomeSubjectResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                        // Closes the pull animation whether the request succeeded or failed.
                        refreshLayout.onFinishFreshAndLoad();
                        Log.e(TAG, "onResponse：after");
                    }

                    @Override
                    public void onResponse(boolean isFromCache, HomeSubjectResponse responseData, Request request, Response response) {
                        // A fragment that has lost its context drops the response instead of
                        // touching the list.
                        if (getContext() == null) return;
                        Log.e(TAG, "onResponse：complete");
                        subjects.clear();
                        if (responseData.subjects != null) {
                            subjects.addAll(responseData.subjects);
                        }
                        notifyDataChanged();
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        if (getContext() == null) return;

                        if (NetworkUtils.getNetworkType(getContext()) == -1) {
                            Toast.makeText(getContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                        } else if (e instanceof ConnectException) {
                            Toast.makeText(getContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                        } else if (e instanceof ResponseException) {
                            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        } else if (e != null) {
                            Toast.makeText(getContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Unlike the special tab, this tab has no banner, so notifying the adapter is the only view
     * update needed before the flag is set.
     */
    private void notifyDataChanged(){
        //列表
        adapter.notifyDataSetChanged();

        //标识初始化完成
        initialized = true;
    }
}
