/*
 * Drives the friends pager. Each dataList slot holds either an Integer status code, shown as a
 * placeholder page, or a list of users, shown as a pull-to-refresh list. Page 0 shows the current
 * global user's followers, page 1 their fans, and page 2 nearby users found with the activity's
 * geo info, with load-more turned off. Pages 0 and 1 refresh on a background thread whose result
 * is posted to handler and written back with setPagerData. Page 2 instead clears the geo info and
 * asks FriendsActivity to reload. Tapping a user opens UserActivity for that user.
 */
package com.bravifen.adapter;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravifen.R;
import com.bravifen.activity.FriendsActivity;
import com.bravifen.activity.UserActivity;
import com.bravifen.base.Global;
import com.bravifen.base.TalpicPagerAdapter;
import com.bravifen.model.protoBuf.TalpicModel;
import com.bravifen.service.TalpicService;
import com.bravifen.util.Constant;
import com.bravifen.widget.pulltorefresh.PullToRefreshAdapterViewBase;
import com.bravifen.widget.pulltorefresh.PullToRefreshBase;
import com.bravifen.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class FriendsViewPagerAdapter extends TalpicPagerAdapter<List<Object>> {

    private FriendsActivity context;
    private Global global;
    /**
     * Tied to the looper of the constructing thread; refresh threads post through it so adapter
     * and view changes run there.
     */
    private final Handler handler = new Handler();
    private UserListViewAdapter followersAdapter;
    private UserListViewAdapter fansAdapter;
    /**
     * Kept for page 2 so that setTalpicService can reach it; that page's refresh goes through the
     * activity, not through this adapter.
     */
    private UserListViewAdapter nearsAdapter;

    public FriendsViewPagerAdapter(FriendsActivity context, List<Object> list) {
        super(context, list);
        // Substitutes an empty list for null, so getCount reports zero pages instead of working on
        // a null list.
        if(list == null) {
            dataList = new ArrayList<Object>(0);
        }

        this.context = context;
        this.global = context.getGlobal();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = null;
        // Slot rule: an Integer is a status code, and any other non-null value is cast unchecked
        // to a user list. A null slot leaves v null.
        Object data = dataList.get(position);
        if(data != null) {
            if(data instanceof Integer) {
                Integer tipType = (Integer) data;
                v = tipInfoView(position, tipType);
            } else {
                List<TalpicModel.TM_User> list = (List<TalpicModel.TM_User>) data;
                v = showUserList(position, list);
            }
        }
        container.addView(v, 0);
        return v;
    }

    @Override
    public void setPagerData(int position, Object data) {
        // Writes outside 0 to getCount()-1 are dropped silently.
        if(position >= 0 && position < getCount()) {
            dataList.set(position, data);
        }
    }

    @Override
    public Object getPagerData(int position) {
        // No bounds check here, so callers must pass the position of a page that exists.
        return dataList.get(position);
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public void setTalpicService(TalpicService talpicService) {
        super.setTalpicService(talpicService);
        if (followersAdapter != null) {
            followersAdapter.setTalpicService(talpicService);
        }
        if (fansAdapter != null) {
            fansAdapter.setTalpicService(talpicService);
        }
        if (nearsAdapter != null) {
            nearsAdapter.setTalpicService(talpicService);
        }
    }

    /**
     * 根据不同提示消息类型显示不同布局
     * @Methods Name tipInfoView
     * @param tipType 提示消息类型
     * @return View
     */
    private View tipInfoView(int position, int tipType) {
        View v = null;
        // 0 loading, 1 login prompt, 2 no data. Codes 3 and 4 reuse the no-data layout with
        // connection-failed or load-failed text and a retry label. Other codes give null.
        switch (tipType) {
            case 0: {
                v = mInflater.inflate(R.layout.viewpager_loading, null);
                break;
            }
            case 1: {
                v = mInflater.inflate(R.layout.viewpager_login, null);
                break;
            }
            case 2: {
                v = mInflater.inflate(R.layout.viewpager_nodata, null);
                break;
            }
            case 3: {
                v = mInflater.inflate(R.layout.viewpager_nodata, null);
                ((TextView) v.findViewById(R.id.showTxt)).setText(R.string.tip_server_connect_failed);
                ((TextView) v.findViewById(R.id.retry)).setText(R.string.retry);
                break;
            }
            case 4: {
                v = mInflater.inflate(R.layout.viewpager_nodata, null);
                ((TextView) v.findViewById(R.id.showTxt)).setText(R.string.get_data_failed);
                ((TextView) v.findViewById(R.id.retry)).setText(R.string.retry);
                break;
            }
        }

        // The retry listener goes on whichever layout has a retry view, code 2's page included.
        if(v != null) {
            View retry = v.findViewById(R.id.retry);
            if(retry != null) {
                retry.setOnClickListener(new ClickListener(position));
            }
        }
        return v;
    }

    private View showUserList(int position, List<TalpicModel.TM_User> list) {
        View v = mInflater.inflate(R.layout.pull_list_view, null);
        PullToRefreshListView pullListView = (PullToRefreshListView) v.findViewById(R.id.pullListView);
        ListView listView = pullListView.getRefreshableView();
        UserListViewAdapter adapter = new UserListViewAdapter(mActivity, list);
        adapter.setAbsListView(listView);
        adapter.setTalpicService(mTalpicService);

        // Page 2 also gets the activity's current geo info and has load-more off. Positions beyond
        // 2 get an adapter that is not kept.
        switch (position) {
            case 0: {
                followersAdapter = adapter;
                followersAdapter.setUserId(global.getUser_2().getFUid());
                followersAdapter.setLoadType(Constant.LoadMoreType.USER_TYPE_FOLLOWER);
                break;
            }
            case 1: {
                fansAdapter = adapter;
                fansAdapter.setUserId(global.getUser_2().getFUid());
                fansAdapter.setLoadType(Constant.LoadMoreType.USER_TYPE_FANS);
                break;
            }
            case 2: {
                nearsAdapter = adapter;
                nearsAdapter.setUserId(global.getUser_2().getFUid());
                nearsAdapter.setGpsInfo(context.getTalpicGeoInfo());
                nearsAdapter.setLoadType(Constant.LoadMoreType.USER_TYPE_SEARCH);
                nearsAdapter.setNeedLoadMore(false);
                break;
            }
        }
        listView.setAdapter(adapter);
        UserItemClickListener l = new UserItemClickListener(position);
        listView.setOnItemClickListener(l);
        // Each listener keeps the page position, which picks the slot, the reload path and the
        // kept adapter.
        pullListView.setOnRefreshListener(new MyOnRefreshListener(position, pullListView));
        return v;
    }

    /**
     * 错误显示界面中提供重试点击响应类
     */
    private class ClickListener implements View.OnClickListener {

        private int position;
        public ClickListener(int position) {
            this.position = position;
        }
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case  R.id.retry : {
                    // Page 2 drops its geo info before asking the activity to reload, matching
                    // what pull-to-refresh does for that page.
                    if(context != null) {
                        if(position == 2) {
                            context.setTalpicGeoInfo(null);
                        }
                        context.getDataFromServer(position, true);
                    }
                    break;
                }
            }
        }
    }

    private class UserItemClickListener implements AdapterView.OnItemClickListener {

        private int pagePosition;

        public UserItemClickListener(int pagePosition) {
            this.pagePosition = pagePosition;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Subtracts header rows so the list position indexes the page's user list; with one
            // header, position 3 maps to index 2.
            int i = position - ((ListView) parent).getHeaderViewsCount();

            TalpicModel.TM_User user = null;
            // Reads from the pager slot, which is why the refresh code updates the slot and the
            // kept adapter together.
            Object listObj = getPagerData(pagePosition);
            if(listObj instanceof List<?>) {
                Object obj = ((List<?>) listObj).get(i);
                if(obj instanceof TalpicModel.TM_User) {
                    user = (TalpicModel.TM_User) obj;
                }
            }

            if(user != null) {
                Intent intent = new Intent(mActivity, UserActivity.class);
                intent.putExtra("INTENT_USER_INFO", user);
                // If a UserActivity is already in the task, the activities above it are closed
                // rather than stacking another on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mActivity.startActivity(intent);
                mActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        }
    }

    private class MyOnRefreshListener implements PullToRefreshBase.OnRefreshListener {

        private int position;
        private PullToRefreshAdapterViewBase<?> pullToRefreshView;

        private MyOnRefreshListener(int position, PullToRefreshAdapterViewBase<? > pullToRefreshView) {
            this.position = position;
            this.pullToRefreshView = pullToRefreshView;
        }

        @Override
        public void onRefresh() {
            // Page 2 reloads through the activity after its geo info is cleared, and the indicator
            // stops at once instead of waiting for the data.
            if(position == 2) {
                context.setTalpicGeoInfo(null);
                context.getDataFromServer(2, true);
                pullToRefreshView.onRefreshComplete();
            } else {
                // Pages 0 and 1 fetch off the looper thread. Each pull starts a new thread, and
                // each outcome posts back to handler.
                new Thread() {
                    public void run() {
                        // When offline, only the indicator is stopped and the page keeps its data.
                        if(!context.isServerConnected()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    pullToRefreshView.onRefreshComplete();
                                }
                            });
                        } else {
                            List<TalpicModel.TM_User> tempList = null;
                            switch (position) {
                                case 0: {
                                    tempList = mTalpicService.getUserFollowers(global.getUser_2().getFUid(), null, null);
                                    break;
                                }
                                case 1: {
                                    tempList = mTalpicService.getUserFans(global.getUser_2().getFUid(), null, null);
                                    break;
                                }
                            }

                            final List<TalpicModel.TM_User> listResult = tempList;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A non-empty list is stored and pushed into the kept adapter
                                    // without rebuilding the page. An empty list turns the slot
                                    // into code 2 and the pager is notified. A null result changes
                                    // nothing, and the old list stays.
                                    if (listResult != null && !listResult.isEmpty()) {
                                        setPagerData(position, listResult);
                                        switch (position) {
                                            case 0: {
                                                followersAdapter.setList(listResult);
                                                followersAdapter.notifyDataSetChanged();
                                                break;
                                            }
                                            case 1: {
                                                fansAdapter.setList(listResult);
                                                fansAdapter.notifyDataSetChanged();
                                                break;
                                            }
                                        }
                                    } else {
                                        Integer result = null;
                                        if (listResult == null) {
                                            //服务器错误
                                        } else if (listResult.isEmpty()) {
                                            result = 2;
                                        }
                                        if (result != null) {
                                            setPagerData(position, result);
                                            notifyDataSetChanged();
                                        }
                                    }
                                    // Stops the indicator on each outcome of the fetch.
                                    pullToRefreshView.onRefreshComplete();
                                }
                            });
                        }
                    }
                }.start();
            }
        }
    }
}
