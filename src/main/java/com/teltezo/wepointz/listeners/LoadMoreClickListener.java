package com.teltezo.wepointz.listeners;

/**
 * Told when the load-more footer of a paged list is tapped.
 */
public interface LoadMoreClickListener {
    void onLoadMoreClick();
}
