/*
 * Builds the home screen's sections from a JSON layout and places their views in a LinearLayout.
 * renderSections walks the layout array and turns each entry into a typed data object chosen by
 * its "id", then passes it to addSection. createSectionView matches the data's class to a section
 * holder and appends that holder's root view. Category entries are the exception: they add their
 * sections directly, either one section from the entry or one per category in the AppStore. Every
 * section shares this builder's activity, store and checkout listener, and replaceSection swaps
 * the view at a given index.
 */
package app.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.rpulsaonline.app.R;

import java.util.ArrayList;

import app.config.AppStore;
import app.config.MenuItem2;
import app.home.dialogs.Checkout;
import app.home.sections.BannerHolder;
import app.home.sections.CategoryHolder;
import app.home.sections.ProductHorizontalSection;
import app.home.sections.ProductVerticalSection;
import app.home.sections.RunningTextSection;
import app.home.sections.TopMenuHolder;
import app.home.sections.WebViewSection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeSectionBuilder {
    public final Activity activity;
    /**
     * Fetched once in the constructor, this store supplies the username, config values, products
     * and categories read while rendering.
     */
    public final AppStore dataSource;
    public final LinearLayout container;
    /**
     * Passed to every product section so its items can start checkout.
     */
    public final Checkout.CheckoutListener sectionListener;

    public String hook = "onCreate";

    public HomeSectionBuilder(Activity activity, LinearLayout container, Checkout.CheckoutListener listener) {
        this.activity = activity;
        this.container = container;
        this.sectionListener = listener;
        this.dataSource = AppStore.getInstance(activity);
    }

    public void addSection(Object data) {
        final View view = createSectionView(data);
        // Data of an unrecognised type produces no view and is dropped.
        if (view != null) container.addView(view);
    }

    public void replaceSection(int position, Object data) {
        // The old view is removed only when a new one was built, so unrecognised data leaves the
        // container unchanged.
        final View view = createSectionView(data);
        if (view != null) {
            container.removeViewAt(position);
            container.addView(view, position);
        }
    }

    private View createSectionView(Object data) {
        View view = null;
        if (data instanceof BannerHolder.BannerData) {
            // Banners are built through renderWhenLaidOut instead of bind, unlike the other
            // section types listed here.
            view = new BannerHolder(this, (BannerHolder.BannerData) data).renderWhenLaidOut().root;
        } else if (data instanceof RunningTextSection.RunningTextData) {
            view = new RunningTextSection(this, (RunningTextSection.RunningTextData) data).bind().root;
        } else if (data instanceof WebViewSection.WebViewData) {
            view = new WebViewSection(this, (WebViewSection.WebViewData) data).bind().root;
        } else if (data instanceof ProductVerticalSection.VerticalSectionData) {
            view = new ProductVerticalSection(this, (ProductVerticalSection.VerticalSectionData) data).bind().root;
        } else if (data instanceof ProductHorizontalSection.HorizontalSectionData) {
            view = new ProductHorizontalSection(this, (ProductHorizontalSection.HorizontalSectionData) data).bind().root;
        } else if (data instanceof CategoryHolder.CategoryData) {
            view = new CategoryHolder(this, (CategoryHolder.CategoryData) data).bind().root;
        } else if (data instanceof TopMenuHolder.TopMenuData) {
            view = new TopMenuHolder(this, (TopMenuHolder.TopMenuData) data).bind().root;
        }
        // Returns null for any data type not matched above.
        return view;
    }

    public void renderSections(JSONArray layout) throws JSONException {
        // Entries are handled in array order, so sections appear in the container in the order the
        // layout lists them. A missing required key throws JSONException and stops the loop, while
        // sections added before that point stay in the container.
        for (int i = 0; i < layout.length(); i++) {
            final JSONObject item = layout.getJSONObject(i);
            final String id = item.getString("id");
            Object data = null;
            // Unknown ids leave data null, so nothing is added for them.
            switch (id) {
                case "banner":
                    final JSONArray images = item.getJSONArray("data");
                    // An empty image list produces no banner. Each image object must have both
                    // "image" and "url". A missing "config" is replaced by an empty object before
                    // it is parsed into settings.
                    if (images.length() > 0) {
                        data = new BannerHolder.BannerData();
                        for (int j = 0; j < images.length(); j++) {
                            final BannerHolder.BannerData.BannerItem bannerItem = new BannerHolder.BannerData.BannerItem();
                            bannerItem.imageUrl = images.getJSONObject(j).getString("image");
                            bannerItem.link = images.getJSONObject(j).getString("url");
                            ((BannerHolder.BannerData) data).items.add(bannerItem);
                        }
                        final JSONObject config = item.has("config") ? item.getJSONObject("config") : new JSONObject();
                        ((BannerHolder.BannerData) data).settings = BannerHolder.BannerData.BannerSettings.fromJson(config);
                    }
                    break;

                case "running_text":
                // Both ids build the same marquee section. The "text" key is required and empty
                // text skips the section. The two colours are copied only when they are present in
                // "config".
                case "text_marquee":
                    if (!item.getString("text").isEmpty()) {
                        data = new RunningTextSection.RunningTextData();
                        ((RunningTextSection.RunningTextData) data).text = item.getString("text");
                        if (item.has("config")) {
                            if (item.getJSONObject("config").has("text_color")) {
                                ((RunningTextSection.RunningTextData) data).textColor = item.getJSONObject("config").getString("text_color");
                            }
                            if (item.getJSONObject("config").has("background_color")) {
                                ((RunningTextSection.RunningTextData) data).backgroundColor = item.getJSONObject("config").getString("background_color");
                            }
                        }
                    }
                    break;

                case "webview":
                    // The "data" string is used as the page address.
                    data = new WebViewSection.WebViewData();
                    ((WebViewSection.WebViewData) data).url = item.getString("data");
                    break;

                case "product":
                    // Product sections are never built when the username is "demo", compared
                    // without regard to case.
                    if (!dataSource.getUsername().equalsIgnoreCase("demo")) {
                        final JSONArray products = item.getJSONArray("data");
                        if (products.length() > 0) {
                            // Only the exact value "horizontal" picks the horizontal section, and
                            // any other orientation gets the vertical one. Product ids are read as
                            // ints and kept in layout order.
                            if (item.getString("orientation").equals("horizontal")) {
                                data = new ProductHorizontalSection.HorizontalSectionData();
                                ((ProductHorizontalSection.HorizontalSectionData) data).checkoutListener = this.sectionListener;
                                ((ProductHorizontalSection.HorizontalSectionData) data).title = item.getString("title");
                                for (int p = 0; p < products.length(); p++) {
                                    ((ProductHorizontalSection.HorizontalSectionData) data).products.add(p, products.getInt(p));
                                }
                            } else {
                                data = new ProductVerticalSection.VerticalSectionData();
                                ((ProductVerticalSection.VerticalSectionData) data).checkoutListener = this.sectionListener;
                                ((ProductVerticalSection.VerticalSectionData) data).title = item.getString("title");
                                for (int p = 0; p < products.length(); p++) {
                                    ((ProductVerticalSection.VerticalSectionData) data).products.add(p, products.getInt(p));
                                }
                            }
                        }
                    }
                    break;

                case "category":
                    // The "show" flag in the xproducts config decides the category layout; when
                    // the flag is absent, the default is true only for the demo user. For example,
                    // a demo user with no flag gets one section per stored category, while any
                    // other user gets the single section described by this entry.
                    JSONObject productStatus = (JSONObject) dataSource.getConfigValue("xproducts", new JSONObject());
                    boolean showXProduct = productStatus.has("show") ? productStatus.getBoolean("show") : dataSource.getUsername().equalsIgnoreCase("demo");
                    if (showXProduct) {
                        // Both paths add their sections themselves, so data stays null and nothing
                        // is added a second time at the end of the loop.
                        addContentSections();
                    } else {
                        addCategorySection(item);
                    }
                    break;

                default:
                    break;
            }
            if (data != null) addSection(data);
        }
    }

    /**
     * Turns one category layout entry into a single category section, styled from the entry's
     * "data" object or from fixed defaults.
     */
    private void addCategorySection(JSONObject item) throws JSONException {
        final CategoryHolder.CategoryData category = new CategoryHolder.CategoryData();
        final JSONObject settings;
        final int defaultSpans = 4;
        // Falls back to the localised category string when the entry has no title.
        category.title = item.has("title") ? item.getString("title") : activity.getString(R.string.category);
        // get throws when "data" is absent, so category entries must carry that key even when its
        // value is not an object.
        if (item.get("data") instanceof JSONObject) {
            settings = item.getJSONObject("data");
            // max_visible and circle_icon are required here. span_count defaults to 4, and
            // use_margin, show_title and show_divider each default to true when absent.
            category.style.setWidth(settings.getInt("max_visible"));
            category.style.setHeight(settings.has("span_count") ? settings.getInt("span_count") : defaultSpans);
            category.style.setVisible(settings.getBoolean("circle_icon"));
            category.style.setSelectable(!settings.has("use_margin") || settings.getBoolean("use_margin"));
            category.style.setExpanded(!settings.has("show_title") || settings.getBoolean("show_title"));
            category.style.setHighlighted(!settings.has("show_divider") || settings.getBoolean("show_divider"));
            if (settings.has("colors")) {
                final JSONObject colors = settings.getJSONObject("colors");
                // Each colour missing from "colors" is set to null, whereas a missing "colors"
                // object leaves the style's colours as they were.
                category.style.setKey(colors.has("background") ? colors.getString("background") : null);
                category.style.setLabel(colors.has("border") ? colors.getString("border") : null);
                category.style.setHint(colors.has("title") ? colors.getString("title") : null);
                category.style.setValue(colors.has("divider") ? colors.getString("divider") : null);
                category.style.setPlaceholder(colors.has("category") ? colors.getString("category") : null);
            }
        } else {
            // These defaults apply when "data" is not an object: width 0, height 4 and every flag
            // set to true.
            category.style.setWidth(0);
            category.style.setHeight(4);
            category.style.setVisible(true);
            category.style.setSelectable(true);
            category.style.setExpanded(true);
            category.style.setHighlighted(true);
        }
        // Set on both paths, so these sections are never enabled, unlike the ones from
        // addContentSections.
        category.style.setEnabled(false);
        if (item.has("contents") && item.getJSONArray("contents").length() > 0) {
            // The "more" array must hold the label at index 0 and the address at index 1. Without
            // it, the section has no more link.
            if (item.has("more")) {
                category.more.label = item.getJSONArray("more").getString(0);
                category.more.url = item.getJSONArray("more").getString(1);
            } else {
                category.more = null;
            }
            category.items = MenuItem2.fromJsonArray(item.getJSONArray("contents"));
        } else {
            category.more = null;
            // With no contents, every stored product becomes a menu item that copies its id, icon
            // and title and has an empty link.
            final ArrayList<MenuItem2> products = dataSource.getProducts();
            for (MenuItem2 product : products) {
                MenuItem2 item2 = new MenuItem2();
                item2.setId(product.getId());
                item2.setIcon(product.getIcon());
                item2.setTitle(product.getTitle());
                item2.setLink("");
                category.items.add(item2);
            }
        }
        addSection(category);
    }

    /**
     * Adds one section per stored category. Each section gets its title, its contents as items, no
     * more link and a new style of width 32 and height 4 with every flag set to true.
     */
    private void addContentSections() throws JSONException {
        JSONArray categories = dataSource.getCategories();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            CategoryHolder.CategoryData categoryData = new CategoryHolder.CategoryData();
            categoryData.title = category.getString("title");
            categoryData.more = null;
            categoryData.items = MenuItem2.fromJsonArray(category.getJSONArray("contents"));
            categoryData.style = new MenuItem2.ItemStyle();
            categoryData.style.setWidth(32);
            categoryData.style.setHeight(4);
            categoryData.style.setVisible(true);
            categoryData.style.setEnabled(true);
            categoryData.style.setExpanded(true);
            categoryData.style.setHighlighted(true);
            categoryData.style.setSelectable(true);
            addSection(categoryData);
        }
    }
}
