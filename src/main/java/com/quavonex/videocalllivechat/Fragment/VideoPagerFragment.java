/*
 * Hosts a vertical ViewPager2 of VideoFragment pages, one for each entry in the activity's
 * mTimeLineData. The adapter keeps every page it creates in videoFragmentMap, keyed by position.
 * onPageSelected uses that map to start the selected page and pause its two neighbours. When
 * browsing other users' videos, reaching one of the last five positions asks the activity for more
 * entries. refreshPagerAll rebuilds all pages and then returns to the position that was showing.
 */
package com.quavonex.videocalllivechat.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.quavonex.videocalllivechat.Activity.main.RecommendVideoActivity;
import com.quavonex.videocalllivechat.Base.BaseFragment;
import com.quavonex.videocalllivechat.Model.TimeLineData;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;

import java.util.LinkedHashMap;
import java.util.Map;

public class VideoPagerFragment extends BaseFragment {
    public final String TAG = VideoPagerFragment.class.getSimpleName();
    private VideoFragment mCurrentVideoFragment;
    private int mCurrentVideoIndex = 0;

    public ViewPager2 mVideoPager;
    public VideoPagerAdapter mVideoPagerAdapter;
    private SwipeRefreshLayout mVideoTopRefresh;
    /**
     * Set only through newInstance; while it is null the adapter reports zero items and page
     * selection does nothing.
     */
    public RecommendVideoActivity mActivity;


    public static VideoPagerFragment newInstance(RecommendVideoActivity activity) {
        VideoPagerFragment mFragment = new VideoPagerFragment();
        mFragment.mActivity = activity;

        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        setStatusBarColor(getResources().getColor(R.color.statusbar_color_2));
        View mView = inflater.inflate(R.layout.fragment_video_pager, container, false);
        mVideoPagerAdapter = new VideoPagerAdapter(getActivity());
        mVideoPager = mView.findViewById(R.id.video_vertical_pager);
        mVideoPager.setAdapter(mVideoPagerAdapter);
        mVideoPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        // Keeping one page alive on each side means neighbours usually exist in the map, so
        // showVideo can pause them by index.
        mVideoPager.setOffscreenPageLimit(1);
        mVideoPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                if (mActivity != null) {
                    showVideo(position);
                    // For example, with 20 entries, selecting position 15 or later requests more;
                    // this is skipped in own-video mode.
                    if(!mActivity.isShowMyVideo && position >= mActivity.mTimeLineData.size() - 5){
                        mActivity.getMoreHostList();
                    }
                }
            }
        });

        mVideoTopRefresh = mView.findViewById(R.id.video_top_refresh);
        // The listener only hides the spinner after 500 ms, and the layout is disabled just below,
        // so a swipe cannot trigger it.
        mVideoTopRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mVideoTopRefresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mVideoTopRefresh.setRefreshing(false);
                    }
                }, 500L);

            }
        });
        mVideoTopRefresh.setEnabled(false);

        View video_exit_btn = mView.findViewById(R.id.video_exit_btn);
        video_exit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

        return mView;
    }

    /**
     * getItem returns null for any position without a created page, including -1 on the first page
     * and one past the end on the last, so the null checks cover both edges.
     */
    public void showVideo(int index) {
        mCurrentVideoIndex = index;
        mCurrentVideoFragment = mVideoPagerAdapter.getItem(index);
        if (mVideoPagerAdapter.getItem(index - 1) != null)
            mVideoPagerAdapter.getItem(index - 1).pauseVideo();
        if (mVideoPagerAdapter.getItem(index + 1) != null)
            mVideoPagerAdapter.getItem(index + 1).pauseVideo();
        if (mCurrentVideoFragment != null) {
            CustomLog.d(TAG, "startVideo() : position = " + index + " selected");
            mCurrentVideoFragment.startVideo();
        }
    }

    public void showNext() {
        mVideoPager.setCurrentItem(mVideoPager.getCurrentItem() + 1);
    }

    /**
     * Detaching the adapter and clearing the map makes createFragment build fresh VideoFragments
     * from the current activity data. The saved position is restored from a runnable posted 200 ms
     * later, rather than set at once.
     */
    public void refreshPagerAll() {
        final int currentItem = mVideoPager.getCurrentItem();
        mVideoPager.setAdapter(null);
        mVideoPagerAdapter.videoFragmentMap.clear();

        mVideoPager.setAdapter(mVideoPagerAdapter);
        mVideoPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                mVideoPager.setCurrentItem(currentItem);
            }
        }, 200L);
    }

    public class VideoPagerAdapter extends FragmentStateAdapter {
        /**
         * Filled only by createFragment and emptied only by refreshPagerAll, so an entry can
         * outlive a page whose fragment has been destroyed.
         */
        public Map<Integer, VideoFragment> videoFragmentMap = new LinkedHashMap<>();

        VideoPagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @Override
        public int getItemCount() {
            if (mActivity != null) {
                return mActivity.mTimeLineData.size();
            } else return 0;
        }

        @Override
        public Fragment createFragment(int position) {
            CustomLog.d(TAG, "VideoPagerAdapter --- createFragment: " + position);

            // A cached fragment is returned again for the same position, so getItem and the pager
            // refer to the same instance.
            if (videoFragmentMap.containsKey(position)) {
                return videoFragmentMap.get(position);
            } else {
                // Without an activity, the page gets an empty TimeLineData.
                TimeLineData timeLineData = new TimeLineData();
                if (mActivity != null) {
                    timeLineData = mActivity.mTimeLineData.get(position);
                }

                VideoFragment fragment = VideoFragment.newInstance(
                        VideoPagerFragment.this,
                        position,
                        timeLineData,
                        new VideoFragment.RecommendVideoCallback() {
                            @Override
                            public void onError(int index) {
                            }
                        });
                videoFragmentMap.put(position, fragment);
                return fragment;
            }
        }

        /**
         * Returns null for any position that createFragment has not yet filled, or that has not
         * been filled again since the map was cleared.
         */
        public VideoFragment getItem(int index) {
            return videoFragmentMap.get(index);
        }
    }
}
