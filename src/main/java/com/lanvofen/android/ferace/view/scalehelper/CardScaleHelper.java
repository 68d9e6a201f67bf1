package com.lanvofen.android.ferace.view.scalehelper;

import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Card gallery on a horizontal RecyclerView: a swipe always comes to rest with one card in the
 * middle, and the cards shrink as they move away from the middle. It starts on the card set by
 * setCurrentItemPos.
 */
public class CardScaleHelper {
    /** Scale of a card one card's width or more away from the middle. */
    private static final float SIDE_SCALE = 0.9f;

    private final LinearSnapHelper mSnapHelper = new LinearSnapHelper();
    private RecyclerView mRecyclerView;
    private int mCurrentItemPos;

    public void setCurrentItemPos(int position) {
        mCurrentItemPos = position;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mSnapHelper.attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                scaleCards();
            }

            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                View middle = mSnapHelper.findSnapView(rv.getLayoutManager());
                if (newState == RecyclerView.SCROLL_STATE_IDLE && middle != null) {
                    mCurrentItemPos = rv.getChildAdapterPosition(middle);
                }
            }
        });
        // The start card can only be centred once the cards have been laid out.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.getLayoutManager().scrollToPosition(mCurrentItemPos);
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        centre();
                    }
                });
            }
        });
    }

    private void centre() {
        RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();
        View card = lm.findViewByPosition(mCurrentItemPos);
        if (card != null) {
            int[] distance = mSnapHelper.calculateDistanceToFinalSnap(lm, card);
            mRecyclerView.scrollBy(distance[0], distance[1]);
        }
        scaleCards();
    }

    private void scaleCards() {
        float middle = mRecyclerView.getWidth() / 2f;
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            View card = mRecyclerView.getChildAt(i);
            float away = Math.abs(card.getLeft() + card.getWidth() / 2f - middle) / Math.max(1, card.getWidth());
            float scale = 1 - (1 - SIDE_SCALE) * Math.min(1, away);
            card.setScaleX(scale);
            card.setScaleY(scale);
        }
    }
}
