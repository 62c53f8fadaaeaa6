package com.cyvotro.views;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;

/**
 * Scroll listener of the paged photo grids. When the grid is scrolled to its end while more pages
 * are flagged, it asks for the next page once, then waits for notifyMorePages() or noMorePages()
 * from the reply. Pull to refresh is enabled only while the grid is at its top.
 */
public class EndlessScrollListener implements AbsListView.OnScrollListener {

	public interface RefreshList {
		void onRefresh(int pageNumber);
	}

	private final AbsListView listView;
	private final SwipeRefreshLayout refreshLayout;
	private final RefreshList refreshList;
	private boolean morePages = false;
	// The first page is loaded by the caller, so the first request here is for page 2.
	private int pageNumber = 1;

	public EndlessScrollListener(AbsListView listView, SwipeRefreshLayout refreshLayout, RefreshList refreshList) {
		this.listView = listView;
		this.refreshLayout = refreshLayout;
		this.refreshList = refreshList;
	}

	/** The last reply has pages after it: the next scroll to the end asks for one. */
	public void notifyMorePages() {
		morePages = true;
	}

	/** The last reply was the last page: scrolling to the end asks for nothing. */
	public void noMorePages() {
		morePages = false;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The grid counts as at the top only when the first row is visible and its top edge is not
		// scrolled above the padding. An empty grid also counts. Elsewhere a pull scrolls the grid
		// and does not refresh.
		boolean atTop = firstVisibleItem == 0
				&& (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() >= listView.getPaddingTop());
		refreshLayout.setEnabled(atTop);

		// The flag is cleared before asking, so repeated scroll events at the end ask only once.
		// pageNumber goes up first, so the first request here is for page 2.
		if (morePages && firstVisibleItem + visibleItemCount >= totalItemCount) {
			morePages = false;
			pageNumber++;
			refreshList.onRefresh(pageNumber);
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
