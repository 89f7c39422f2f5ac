/*
 * Shows a pull-to-refresh list of emcees fetched as JSON from the emcee index endpoint, and opens
 * a detail screen for a tapped entry. onCreateView builds the list and stores the root in the
 * inherited view field so the loading and error overlays can find their container. initData does
 * the first load behind the loading overlay and falls back to the error overlay, whose tap calls
 * initData again. refreshData sends the same request from the pull gesture, with only the header
 * animation and toasts. Both paths write into the one emcees list the adapter reads, then call
 * notifyDataChanged.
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
import cn.garrolix.sunny.activity.EmceeDetailActivity;
import cn.garrolix.sunny.adapter.EmceeListAdapter;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.Emcee;
import cn.garrolix.sunny.component.http.response.EmceeResponse;
import cn.garrolix.sunny.component.utils.NetworkUtils;
import cn.garrolix.sunny.component.views.refresh.RefreshHeader;

import com.liaoinstan.springview.widget.SpringView;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.request.BaseRequest;
import com.lzy.okhttputils.request.GetRequest;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class EmceeFragment extends BaseFragment {

    private final static String TAG = "EmceeFragment";
    /**
     * The endpoint is the application's base API URL plus the emcee index path, and both loads
     * request it.
     */
    private final String apiUrl = Application.APIURL + "/emcee/index";


    private EmceeListAdapter adapter;
    /**
     * notifyDataChanged sets this to true once a response has filled the list, and nothing in this
     * class sets it back.
     */
    public Boolean initialized = false;
    /**
     * The adapter shares this list by reference, so it is cleared and refilled in place rather
     * than replaced.
     */
    private List<Emcee> emcees = new ArrayList<>();
    private SpringView refreshLayout;

    /**
     * This factory only records the title in the field and uses no arguments bundle.
     */
    public static EmceeFragment getInstance(String title) {
        EmceeFragment f = new EmceeFragment();
        f.mTitle = title;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        // The root is assigned to the inherited field because BaseFragment's showLoading and
        // showError look up the container through it.
        view = inflater.inflate(R.layout.fragment_emcee, null);

        refreshLayout = (SpringView)view.findViewById(R.id.refresh_layout);
        refreshLayout.setHeader(new RefreshHeader(getContext()));
        refreshLayout.setType(SpringView.Type.FOLLOW);

        // The pull listener wires only refresh, and onLoadmore is empty, so pulling up triggers no
        // request.
        refreshLayout.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }

            @Override
            public void onLoadmore() {
            }
        });
        ListView listView= (ListView) view.findViewById(R.id.listview);
        adapter = new EmceeListAdapter(getContext(), emcees);
        listView.setAdapter(adapter);
        //显示 某个Emcee 的详情
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The position indexes straight into emcees, which lines up with the adapter's
                // rows because both use the same list. The emcee is passed as a Serializable extra
                // under the key emcee.
                bundle.putSerializable("emcee", emcees.get(position));
                intent.putExtras(bundle);
                intent.setClass(getContext(), EmceeDetailActivity.class);
                startActivity(intent);
            }
        });
        return view;
    }



    @Override
    public void initData(){

        // NO_CACHE makes the first load go to the network instead of serving a cached copy.
        GetRequest request = OkHttpUtils.get(apiUrl).cacheMode(CacheMode.NO_CACHE);
        request.execute(new JsonCallback<EmceeResponse>(EmceeResponse.class, getContext()){

                            @Override
                            public void onBefore(BaseRequest request) {
                                super.onBefore(request);
                                // The overlay goes up before the request starts, and onAfter
                                // removes it.
                                showLoading();
                                Log.e(TAG,"onResponse："+"before");
                            }

                            @Override
                            public void onAfter(boolean isFromCache, @Nullable EmceeResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                                hideLoading();
                                Log.e(TAG,"onResponse："+"after");
                            }

                            @Override
                            public void onResponse(boolean isFromCache, EmceeResponse responseData, Request request, Response response) {
                                // A fragment left while its request ran has no context, so the response is dropped.
                                if (getContext() == null) return;
                                Log.e(TAG,"onResponse："+"complete");
                                // Clearing before the add means a response with a null emcees list
                                // leaves the screen empty instead of showing old rows.
                                emcees.clear();
                                if(responseData.emcees != null) {
                                    emcees.addAll(responseData.emcees);
                                }
                                // This runs the outer fragment's notifyDataChanged, which redraws
                                // the list and sets initialized.
                                EmceeFragment.this.notifyDataChanged();
                            }

                            @Override
                            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                                super.onError(isFromCache, call, response, e);
                                // The context check comes before showError because both the
                                // overlay and the toasts need a live context.
                                if (getContext() == null) return;
                                // The error overlay is added before the toast so that tapping it
                                // reruns initData.
                                showError();
                                // Messages are chosen in order: a network type of -1 wins over
                                // everything, then ConnectException, then a ResponseException
                                // shows its own message, then any other exception gets a timeout
                                // message, and a null exception gets a generic one. For example, a
                                // SocketTimeoutException while a network is present is not a
                                // ConnectException, so it reaches the fourth branch.
                                if (NetworkUtils.getNetworkType(getContext()) == -1) {
                                    Toast.makeText(getContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                                }else if(e instanceof ConnectException) {
                                    Toast.makeText(getContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                                }else if(e instanceof  ResponseException){
                                    Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                }else if (e != null) {
                                    Toast.makeText(getContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                                }else {
                                    Toast.makeText(getContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                                }
                            }


                        }
        );
    }

    private void refreshData(){
        // Unlike initData, this sets no cacheMode, so the library's default mode applies. It shows
        // no overlay because the pull header already shows progress.
        OkHttpUtils.get(apiUrl).execute(new JsonCallback<EmceeResponse>(EmceeResponse.class, getContext()) {
                                            @Override
                                            public void onBefore(BaseRequest request) {
                                                super.onBefore(request);
                                                Log.e(TAG,"onResponse："+"before");
                                            }

                                            @Override
                                            public void onAfter(boolean isFromCache, @Nullable EmceeResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                                                // The header animation is ended in onAfter, which
                                                // runs after this request finishes.
                                                refreshLayout.onFinishFreshAndLoad();
                                                Log.e(TAG,"onResponse："+"after");
                                            }


                                            @Override
                                            public void onResponse(boolean isFromCache, EmceeResponse responseData, Request request, Response response) {
                                                if (getContext() == null) return;
                                                Log.e(TAG,"onResponse："+"complete");
                                                emcees.clear();
                                                if(responseData.emcees != null) {
                                                    emcees.addAll(responseData.emcees);
                                                }
                                                EmceeFragment.this.notifyDataChanged();
                                            }

                                            @Override
                                            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                                                super.onError(isFromCache, call, response, e);
                                                // On failure a refresh only shows a toast, using the
                                                // same message order as initData, and keeps the
                                                // current rows without adding an error overlay.
                                                if (getContext() == null) return;
                                                if (NetworkUtils.getNetworkType(getContext()) == -1) {
                                                    Toast.makeText(getContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                                                }else if(e instanceof ConnectException) {
                                                    Toast.makeText(getContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                                                }else if(e instanceof  ResponseException){
                                                    Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                                }else if (e != null) {
                                                    Toast.makeText(getContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                                                }else {
                                                    Toast.makeText(getContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
        );
    }
    /**
     * Redraws rows from the shared emcees list and records that at least one load has succeeded.
     */
    private void notifyDataChanged() {
        adapter.notifyDataSetChanged();
        initialized = true;
    }
}
