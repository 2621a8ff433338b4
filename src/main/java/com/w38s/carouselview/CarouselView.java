package com.w38s.carouselview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.rpulsaonline.app.R;

import app.carousel.CarouselOffset;
import app.carousel.IndicatorAnimation;

public class CarouselView extends FrameLayout {
    private static final long AUTO_PLAY_DELAY = 3000;
    private final RecyclerView recyclerView;
    private final LinearLayoutManager layoutManager;
    private final LinearLayout indicator;
    private final LinearSnapHelper snapHelper = new LinearSnapHelper();
    private final int dotSize;
    private int size;
    private int resource;
    private int spacing;
    private int currentItem;
    private boolean autoPlay;
    private boolean enableSnapping;
    private boolean scaleOnScroll;
    private IndicatorAnimation indicatorAnimation;
    private CarouselOffset carouselOffset = CarouselOffset.CENTER;
    private CarouselViewListener listener;
    private final Runnable autoPlayTask = new Runnable() {
        @Override
        public void run() {
            recyclerView.smoothScrollToPosition((currentItem + 1) % size);
            postDelayed(this, AUTO_PLAY_DELAY);
        }
    };

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotSize = (int) (6 * context.getResources().getDisplayMetrics().density);
        layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setClipToPadding(false);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(spacing / 2, 0, spacing / 2, 0);
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                onCarouselScrolled();
            }
        });
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        indicator = new LinearLayout(context);
        addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setIndicatorAnimationType(IndicatorAnimation indicatorAnimation) {
        this.indicatorAnimation = indicatorAnimation;
    }

    public void setCarouselOffset(CarouselOffset carouselOffset) {
        this.carouselOffset = carouselOffset;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void hideIndicator(boolean hide) {
        indicator.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    public void setEnableSnapping(boolean enableSnapping) {
        this.enableSnapping = enableSnapping;
    }

    public void setScaleOnScroll(boolean scaleOnScroll) {
        this.scaleOnScroll = scaleOnScroll;
    }

    public void setCarouselViewListener(CarouselViewListener listener) {
        this.listener = listener;
    }

    public void setCurrentItem(int item) {
        currentItem = item;
        layoutManager.scrollToPositionWithOffset(item, 0);
    }

    public void show() {
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(resource, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                listener.onBindView(holder.itemView, position);
            }

            @Override
            public int getItemCount() {
                return size;
            }
        });
        indicator.removeAllViews();
        for (int i = 0; i < size; i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setCornerRadius(dotSize);
            dot.setColor(MaterialColors.getColor(this, R.attr.colorPrimary, Color.GRAY));
            View view = new View(getContext());
            view.setBackground(dot);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
            params.setMargins(dotSize / 2, dotSize, dotSize / 2, dotSize);
            indicator.addView(view, params);
        }
        if (enableSnapping) {
            snapHelper.attachToRecyclerView(recyclerView);
        }
        recyclerView.post(() -> {
            View child = recyclerView.getChildAt(0);
            if (carouselOffset == CarouselOffset.CENTER && child != null) {
                int padding = (recyclerView.getWidth() - child.getWidth()) / 2;
                recyclerView.setPadding(padding, 0, padding, 0);
            }
            layoutManager.scrollToPositionWithOffset(currentItem, 0);
        });
        removeCallbacks(autoPlayTask);
        if (autoPlay && size > 1) {
            postDelayed(autoPlayTask, AUTO_PLAY_DELAY);
        }
    }

    private void onCarouselScrolled() {
        int center = recyclerView.getWidth() / 2;
        int closest = Integer.MAX_VALUE;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            int distance = Math.abs((child.getLeft() + child.getRight()) / 2 - center);
            if (scaleOnScroll) {
                float scale = 1f - 0.2f * Math.min(1f, (float) distance / recyclerView.getWidth());
                child.setScaleX(scale);
                child.setScaleY(scale);
            }
            if (distance < closest) {
                closest = distance;
                currentItem = recyclerView.getChildAdapterPosition(child);
            }
        }
        for (int i = 0; i < indicator.getChildCount(); i++) {
            View dot = indicator.getChildAt(i);
            boolean selected = i == currentItem;
            dot.getLayoutParams().width = selected && indicatorAnimation == IndicatorAnimation.THIN_WORM ? dotSize * 3 : dotSize;
            dot.setAlpha(selected ? 1f : 0.4f);
            dot.requestLayout();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(autoPlayTask);
        if (autoPlay && size > 1) {
            postDelayed(autoPlayTask, AUTO_PLAY_DELAY);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(autoPlayTask);
        super.onDetachedFromWindow();
    }

    public interface CarouselViewListener {
        void onBindView(View view, int position);
    }
}
