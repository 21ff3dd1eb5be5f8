/*
 * Drives a pager for picking a friend. Each dataList slot holds either an Integer status code,
 * shown as a placeholder page, or a list of users, shown as a pull-to-refresh list. Page 0 lists
 * the current global user's followers and page 1 their fans, and each of these pages keeps its
 * UserListViewAdapter in a field. Pulling to refresh fetches on a new thread and then posts to
 * handler. That Runnable writes the result back with setPagerData and either updates the kept
 * adapter or swaps the slot to code 2. Tapping a user other than the current one hands that user
 * to the activity's goBackWithResult.
 */
package com.bravifen.adapter;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravifen.R;
import com.bravifen.activity.ChooseFriendActivity;
import com.bravifen.activity.FriendsActivity;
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

public class ChooseFriendViewPagerAdapter extends TalpicPagerAdapter<List<Object>> {

    private ChooseFriendActivity context;
    private Global global;
    /**
     * Created on the thread that builds the adapter, so Runnables posted from refresh threads run
     * on that thread's looper, where views and adapters are updated.
     */
    private final Handler handler = new Handler();
    /**
     * Set when page 0 is built in showUserList and null before that; refresh results for page 0
     * are pushed into it rather than rebuilding the page.
     */
    private UserListViewAdapter followersAdapter;
    private UserListViewAdapter fansAdapter;

    public ChooseFriendViewPagerAdapter(ChooseFriendActivity context, List<Object> list) {
        super(context, list);
        // A null list is replaced by an empty one, so getCount and the other accessors work on
        // zero pages instead of a null list.
        if(list == null) {
            dataList = new ArrayList<Object>(0);
        }

        this.context = context;
        this.global = context.getGlobal();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = null;
        // An Integer slot is a status code for tipInfoView, and any other non-null value is cast
        // unchecked to a user list. A null slot leaves v null.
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
        // Out-of-range positions are ignored, so a late refresh result for page 1 on a one-slot
        // list changes nothing.
        if(position >= 0 && position < getCount()) {
            dataList.set(position, data);
        }
    }

    @Override
    public Object getPagerData(int position) {
        // Unlike setPagerData this has no bounds check; an index of getCount or more throws
        // IndexOutOfBoundsException.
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
    }

    /**
     * 根据不同提示消息类型显示不同布局
     * @Methods Name tipInfoView
     * @param tipType 提示消息类型
     * @return View
     */
    private View tipInfoView(int position, int tipType) {
        View v = null;
        // Codes: 0 loading, 1 login, 2 no data. Codes 3 and 4 reuse the no-data layout with
        // server-connection-failed or get-data-failed text and a retry label. Any other code
        // returns null.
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

        // Any layout that has a retry view gets the listener, code 2's no-data page included, and
        // the listener remembers which page to reload.
        if(v != null) {
            View retry = v.findViewById(R.id.retry);
            if(retry != null) {
                retry.setOnClickListener(new ClickListener(position));
            }
        }
        return v;
    }
    /**
     * Only positions 0 and 1 keep their adapter in a field and get a user id and load type.
     * Building the same position again replaces the kept adapter.
     */
    private View showUserList(int position, List<TalpicModel.TM_User> list) {
        View v = mInflater.inflate(R.layout.pull_list_view, null);
        PullToRefreshListView pullListView = (PullToRefreshListView) v.findViewById(R.id.pullListView);
        ListView listView = pullListView.getRefreshableView();
        UserListViewAdapter adapter = new UserListViewAdapter(mActivity, list);
        adapter.setAbsListView(listView);
        adapter.setTalpicService(mTalpicService);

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
        }
        listView.setAdapter(adapter);
        // Both listeners are tied to the page position, which later selects the pager slot, the
        // service call and the kept adapter.
        UserItemClickListener l = new UserItemClickListener(position);
        listView.setOnItemClickListener(l);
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
                    // The reload runs only when the hosting activity is a FriendsActivity;
                    // otherwise the click has no effect.
                    if(mActivity instanceof FriendsActivity) {
                        ((FriendsActivity) mActivity).getDataFromServer(position, true);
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
            // List positions count header rows, so the header count is subtracted to index the
            // page data; with one header, position 3 maps to index 2.
            int i = position - ((ListView) parent).getHeaderViewsCount();

            TalpicModel.TM_User user = null;
            // The user is read from the pager slot, not from the list adapter, so the slot and the
            // adapter's list must stay in step, as the refresh code keeps them.
            Object listObj = getPagerData(pagePosition);
            if(listObj instanceof List<?>) {
                Object obj = ((List<?>) listObj).get(i);
                if(obj instanceof TalpicModel.TM_User) {
                    user = (TalpicModel.TM_User) obj;
                }
            }

            // Choosing the current user is ignored; any other user is returned to
            // ChooseFriendActivity.
            if(user != null && global.getUser_2().getFUid() != user.getFUid()) {
                context.goBackWithResult(user);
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
            // The service call runs off the looper thread. Each pull starts a new thread, and each
            // outcome ends in a post to handler.
            new Thread() {
                public void run() {
                    // Without a connection only the refresh indicator is stopped, and the page
                    // keeps its data.
                    if (!context.isServerConnected()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pullToRefreshView.onRefreshComplete();
                            }
                        });
                    } else {
                        List<TalpicModel.TM_User> tempList = null;
                        // A position other than 0 or 1 leaves tempList null, which is then handled
                        // like a failed call.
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
                                // A non-empty list is stored and pushed into the kept adapter in
                                // place. An empty list turns the slot into code 2 and notifies the
                                // pager. A null result changes nothing, so the old list stays
                                // visible.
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
                                // Stops the pull indicator on each outcome of the fetch.
                                pullToRefreshView.onRefreshComplete();
                            }
                        });
                    }
                }
            }.start();
        }
    }

}
