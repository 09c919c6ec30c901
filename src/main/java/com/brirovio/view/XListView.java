/*
 * Adds pull-to-refresh and load-more to a ListView by tracking raw vertical finger movement in
 * onTouchEvent. The header is a zero-height container inside a non-selectable header row. Dragging
 * down at the top grows it by the finger distance divided by 1.8, and releasing past the content's
 * fixed height starts a refresh that keeps the header open until stopRefresh. The footer adds up
 * upward drag at the last row, and releasing past 50 pixels, or tapping the footer, loads more
 * until stopLoadMore. Load-more starts disabled; callers enable it with setPullLoadEnable and
 * receive both events through IXListViewListener.
 */
package com.brirovio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirovio.xiaoer.R;

/**
 * 支持下拉刷新、上拉（或点击底部）加载更多的ListView
 */
public class XListView extends ListView {
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;
	private static final int[] HEADER_HINTS = {R.string.header_hint_refresh_normal,
			R.string.header_hint_refresh_ready, R.string.header_hint_refresh_loading};
	private static final int[] FOOTER_HINTS = {R.string.footer_hint_load_normal,
			R.string.footer_hint_load_ready, R.string.footer_hint_load_loading};
	private static final float OFFSET_RATIO = 1.8f; // 手指移动距离与头部拉出高度之比
	private static final int PULL_LOAD_MORE_DELTA = 50; // 上拉超过该距离松开即加载更多

	/**
	 * -1 means no gesture is in progress; it is reset on every release and seeded from the first
	 * event seen.
	 */
	private float mLastY = -1;
	private IXListViewListener mListener;

	// 头部：高度随下拉变化的容器，内容固定高度
	private final View mHeaderContainer;
	private final View mHeaderArrow;
	private final View mHeaderProgress;
	private final TextView mHeaderHint;
	private final TextView mHeaderTime;
	/**
	 * Fixed content height from the layout params; it is both the release threshold for a refresh
	 * and the height held open while refreshing.
	 */
	private final int mHeaderHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mRefreshing;

	// 底部
	private final View mFooterContent;
	private final View mFooterProgress;
	private final TextView mFooterHint;
	private boolean mEnablePullLoad;
	private boolean mLoadingMore;
	/**
	 * Upward distance added up during one gesture at the bottom; reset on release.
	 */
	private float mFooterPull;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeaderContainer = View.inflate(context, R.layout.vw_header, null);
		mHeaderArrow = mHeaderContainer.findViewById(R.id.header_arrow);
		mHeaderProgress = mHeaderContainer.findViewById(R.id.header_progressbar);
		mHeaderHint = (TextView) mHeaderContainer.findViewById(R.id.header_hint_text);
		mHeaderTime = (TextView) mHeaderContainer.findViewById(R.id.header_hint_time);
		mHeaderHeight = mHeaderContainer.findViewById(R.id.header_content).getLayoutParams().height;
		LinearLayout header = new LinearLayout(context);
		// The container starts at height 0, so nothing shows until it is pulled, and the
		// LinearLayout wrapper lets that height change inside the list's header row.
		header.addView(mHeaderContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		// false keeps the header row from being selectable.
		addHeaderView(header, null, false);

		View footer = View.inflate(context, R.layout.vw_footer, null);
		mFooterContent = footer.findViewById(R.id.contentView);
		mFooterProgress = footer.findViewById(R.id.footer_progressbar);
		mFooterHint = (TextView) footer.findViewById(R.id.footer_hint_text);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
		// Hides the footer content, so load-more is off until a caller enables it.
		setPullLoadEnable(false);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		if (enable) {
			// Enabling again clears any loading flag left from an earlier load and resets the
			// hint.
			mLoadingMore = false;
			setFooterState(STATE_NORMAL);
		}
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	public void stopRefresh() {
		// Does nothing unless a refresh is running, so a header that is only being pulled is left
		// alone.
		if (mRefreshing) {
			mRefreshing = false;
			setHeaderState(STATE_NORMAL);
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mLoadingMore) {
			// The footer stays visible; only its state goes back to normal.
			mLoadingMore = false;
			setFooterState(STATE_NORMAL);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Seeds the last position when no down event was seen, so the first move measures from its
		// own point rather than from -1.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastY = ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				float deltaY = ev.getRawY() - mLastY;
				mLastY = ev.getRawY();
				int visibleHeight = mHeaderContainer.getLayoutParams().height;
				// Header handling applies at the top while the header is open or the finger moves
				// down, so an open header also shrinks as the finger moves back up.
				if (mEnablePullRefresh && getFirstVisiblePosition() == 0 && (visibleHeight > 0 || deltaY > 0)) {
					// 下拉头部
					setHeaderHeight((int) (visibleHeight + deltaY / OFFSET_RATIO));
					if (!mRefreshing) {
						// While refreshing, the hint stays in the loading state even as the header
						// is dragged.
						setHeaderState(mHeaderContainer.getLayoutParams().height > mHeaderHeight ? STATE_READY : STATE_NORMAL);
					}
				} else if (mEnablePullLoad && !mLoadingMore && deltaY < 0 && getLastVisiblePosition() == getCount() - 1) {
					// 在底部上拉
					mFooterPull -= deltaY;
					// For example, three 20-pixel moves upward total 60, which passes 50, so the
					// hint switches to ready.
					setFooterState(mFooterPull > PULL_LOAD_MORE_DELTA ? STATE_READY : STATE_NORMAL);
				}
				break;
			default:
				// Any action other than down or move, such as up or cancel, ends the gesture.
				mLastY = -1;
				int height = mHeaderContainer.getLayoutParams().height;
				if (height > 0) {
					// 拉过头部高度松开即刷新，刷新中保留头部
					if (!mRefreshing && height > mHeaderHeight) {
						mRefreshing = true;
						setHeaderState(STATE_LOADING);
						if (mListener != null) {
							mListener.onRefresh();
						}
					}
					// While refreshing, the header snaps to at most the content height; otherwise
					// it collapses. With an 80-pixel content height, a release at 120 holds at 80,
					// and a release at 60 with no refresh hides it.
					setHeaderHeight(mRefreshing ? Math.min(height, mHeaderHeight) : 0);
				}
				// More than 50 pixels of upward pull starts loading; startLoadMore itself ignores
				// the call when load-more is disabled or already running.
				if (mFooterPull > PULL_LOAD_MORE_DELTA) {
					startLoadMore();
				} else if (!mLoadingMore) {
					setFooterState(STATE_NORMAL);
				}
				mFooterPull = 0;
				break;
		}
		// Normal list scrolling still runs; the header and footer handling only adds to it.
		return super.onTouchEvent(ev);
	}

	private void startLoadMore() {
		if (mLoadingMore || !mEnablePullLoad) {
			return;
		}
		mLoadingMore = true;
		setFooterState(STATE_LOADING);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
		// Negative heights from dragging up are clamped to zero.
		lp.height = Math.max(height, 0);
		mHeaderContainer.setLayoutParams(lp);
	}

	private void setHeaderState(int state) {
		mHeaderArrow.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
		// The arrow turns half a circle in the ready state.
		mHeaderArrow.setRotation(state == STATE_READY ? 180 : 0);
		mHeaderProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		// The state indexes the hint arrays, so states must stay 0, 1 and 2 in the order normal,
		// ready, loading.
		mHeaderHint.setText(HEADER_HINTS[state]);
	}

	private void setFooterState(int state) {
		mFooterProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
		mFooterHint.setText(FOOTER_HINTS[state]);
	}

	/**
	 * 下拉刷新和加载更多的回调
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
