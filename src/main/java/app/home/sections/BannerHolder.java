/*
 * Builds a home-screen banner carousel from BannerData. The constructor inflates the layout, and
 * renderWhenLaidOut waits until the frame has a nonzero width. configureCarousel then sizes the
 * items from the settings in device pixels and installs a per-item callback. That callback styles
 * each card, loads its image with Picasso and routes clicks to the data source's openLink.
 * BannerSettings.fromJson fills the settings from JSON with defaults, and items and settings must
 * be filled before the first layout pass reads them.
 */
package app.home.sections;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rpulsaonline.app.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.w38s.carouselview.CarouselView;

import java.util.ArrayList;

import app.adapters.HomeSectionBuilder;

import app.carousel.CarouselOffset;
import app.carousel.IndicatorAnimation;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerHolder
{
    public final HomeSectionBuilder context;
    public final BannerData data;
    public final View root;
    public final View frameLayout;
    public final CarouselView carousel;
    
    public BannerHolder(final HomeSectionBuilder context, final BannerData data) {
        this.context = context;
        this.data = data;
        // Views are looked up once from the inflated layout; the carousel stays unconfigured until
        // renderWhenLaidOut sees a nonzero frame width.
        this.root = View.inflate(context.activity, R.layout.main_content_banner, null);
        this.frameLayout = this.root.findViewById(R.id.frameLayout);
        this.carousel = this.root.findViewById(R.id.carouselView);
    }
    
    /**
     * availableWidth is the frame's measured width in pixels. The density is truncated to an int
     * (2.75 becomes 2) and multiplies the settings sizes. If the scaled width does not fit, the
     * item takes the full available width and a third of it as height: 1200 × 3 = 3600 > 1080
     * gives 1080 × 360. Otherwise the scaled width and height are used as they are.
     */
    private void configureCarousel(final int availableWidth) {
        final int density = (int)this.context.activity.getResources().getDisplayMetrics().density;
        final BannerData.BannerSettings settings = this.data.settings;
        final int width = settings.width * density;
        final int height = settings.height * density;
        // START applies only when offsetType is "left" and scaleOnScroll is off; every other
        // combination centers the items.
        final CarouselOffset offset = (settings.scaleOnScroll || !settings.offsetType.equals("left")) ? CarouselOffset.CENTER : CarouselOffset.START;
        final int itemWidth;
        final int itemHeight;
        if (width > availableWidth) {
            itemWidth = availableWidth;
            itemHeight = availableWidth / 3;
        }
        else {
            itemWidth = width;
            itemHeight = height;
        }
        // setSize receives the item count capped at 5, so 8 items give 5 and 3 items give 3.
        this.carousel.setSize((this.data.items.size() <= 5) ? this.data.items.size() : 5);
        this.carousel.setResource(R.layout.center_carousel_item);
        this.carousel.setIndicatorAnimationType(IndicatorAnimation.THIN_WORM);
        this.carousel.setCarouselOffset(offset);
        this.carousel.setSpacing(0);
        this.carousel.setAutoPlay(settings.autoPlay);
        this.carousel.hideIndicator(settings.hideIndicator);
        this.carousel.setEnableSnapping(true);
        this.carousel.setScaleOnScroll(settings.scaleOnScroll);
        // The listener captures the item size and offset computed above, so every item shares
        // them; the carousel calls it with each item view and its position.
        this.carousel.setCarouselViewListener((view, position) -> this.styleBannerItem(itemWidth, itemHeight, offset, view, position));
        this.carousel.setVisibility(View.VISIBLE);
        this.carousel.show();
        // current_item is treated as 1-based: 3 selects index 2, and 0 or any negative value
        // selects index 0.
        int currentItem = this.data.settings.currentItem;
        if (currentItem > 0) {
            --currentItem;
        }
        else {
            currentItem = 0;
        }
        this.carousel.setCurrentItem(currentItem);
    }
    
    private void onBannerClick(final int position, final View view) {
        this.context.dataSource.openLink(this.data.items.get(position).link);
    }
    
    /**
     * Changes the card's layout params in place to the shared item size. With scaleOnScroll, both
     * side margins become 0. With a START offset, the first item's left margin and the last item's
     * right margin are doubled, for example 8 to 16, and a single-item list gets both.
     */
    private void styleBannerItem(int width, final int height, final CarouselOffset offset, final View view, final int position) {
        final View cardView = view.findViewById(R.id.materialCardView);
        final ImageView imageView = view.findViewById(R.id.imageView);
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)cardView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        final BannerData data = this.data;
        if (data.settings.scaleOnScroll) {
            layoutParams.rightMargin = (layoutParams.leftMargin = 0);
        }
        else if (offset == CarouselOffset.START) {
            if (position == 0) {
                layoutParams.leftMargin *= 2;
            }
            if (position == data.items.size() - 1) {
                // width serves here only as a temporary for the doubled margin; the card width was
                // already assigned above.
                width = layoutParams.rightMargin * 2;
                layoutParams.rightMargin = width;
            }
        }
        // The image URL goes through dataSource.resolveUrl before Picasso loads it, and a failed
        // load shows the broken-image drawable.
        final RequestCreator requestCreator = Picasso.get().load(this.context.dataSource.resolveUrl(this.data.items.get(position).imageUrl));
        requestCreator.error(R.drawable.image_broken);
        requestCreator.into(imageView);
        // Cards with an empty link get no click listener, so tapping them does nothing.
        if (!this.data.items.get(position).link.isEmpty()) {
            cardView.setOnClickListener(clicked -> this.onBannerClick(position, clicked));
        }
    }
    
    /**
     * Registers a global layout listener and forces a layout pass. Passes with width 0 are
     * ignored. The first pass with a real width removes the listener, so configureCarousel runs
     * only once, and then sets frameLayout to GONE. Returns this for chaining.
     */
    public BannerHolder renderWhenLaidOut() {
        this.frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (BannerHolder.this.frameLayout.getWidth() == 0) {
                    return;
                }
                BannerHolder.this.frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                BannerHolder.this.configureCarousel(BannerHolder.this.frameLayout.getWidth());
                BannerHolder.this.frameLayout.setVisibility(View.GONE);
            }
        });
        this.frameLayout.requestLayout();
        return this;
    }
    
    /**
     * items starts empty and settings starts as a plain BannerSettings rather than the fromJson
     * defaults, so its offsetType is null and its numbers are 0 until filled.
     */
    public static class BannerData
    {
        public ArrayList<BannerItem> items;
        public BannerSettings settings;
        
        public BannerData() {
            this.items = new ArrayList<BannerItem>();
            this.settings = new BannerSettings();
        }
        
        public static class BannerItem
        {
            public String imageUrl;
            public String link;
        }
        
        public static class BannerSettings
        {
            public String offsetType;
            public boolean scaleOnScroll;
            public boolean autoPlay;
            public boolean hideIndicator;
            public int currentItem;
            public int width;
            public int height;
            
            /**
             * Missing keys fall back to offset_type "left", scale_on_scroll and auto_play false,
             * current_item 0, width 1200 and height 400. The default 3:1 ratio matches the
             * third-of-width height used when the banner does not fit. A present key of the wrong
             * type makes its getter throw JSONException.
             */
            public static BannerSettings fromJson(final JSONObject jsonObject) throws JSONException {
                final BannerSettings bannerSettings = new BannerSettings();
                String offsetType;
                if (jsonObject.has("offset_type")) {
                    offsetType = jsonObject.getString("offset_type");
                }
                else {
                    offsetType = "left";
                }
                bannerSettings.offsetType = offsetType;
                int currentItem = 0;
                bannerSettings.scaleOnScroll = (jsonObject.has("scale_on_scroll") && jsonObject.getBoolean("scale_on_scroll"));
                bannerSettings.autoPlay = (jsonObject.has("auto_play") && jsonObject.getBoolean("auto_play"));
                // Unlike the other flags, hide_indicator defaults to true when it is absent.
                bannerSettings.hideIndicator = (!jsonObject.has("hide_indicator") || jsonObject.getBoolean("hide_indicator"));
                if (jsonObject.has("current_item")) {
                    currentItem = jsonObject.getInt("current_item");
                }
                bannerSettings.currentItem = currentItem;
                int width;
                if (jsonObject.has("width")) {
                    width = jsonObject.getInt("width");
                }
                else {
                    width = 1200;
                }
                bannerSettings.width = width;
                int height;
                if (jsonObject.has("height")) {
                    height = jsonObject.getInt("height");
                }
                else {
                    height = 400;
                }
                bannerSettings.height = height;
                return bannerSettings;
            }
        }
    }
}
