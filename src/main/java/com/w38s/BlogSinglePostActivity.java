/*
 * Shows a single blog post fetched by numeric id, or by slug when no id is given, together with
 * the full category list. While the request runs, the toolbar shows the title, author and date
 * from the intent, or placeholders. When exactly one post comes back, bindPost fills the toolbar
 * and renders the post HTML in a WebView. It also adds one button per known category, matched by
 * category id. Category buttons open BlogActivity filtered by slug and close this screen. Every
 * failure shows a toast and leaves through onBackPressed.
 */
package com.w38s;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.rpulsaonline.app.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.Item;
import app.config.Order;
import utils.ApiClient;
import utils.BaseJsInterface;
import utils.ToastHelper;

public class BlogSinglePostActivity extends BaseActivity {

    /**
     * Holds each category id as a string, at the same index as its Item in categories, so a post's
     * category ids can be looked up with indexOf.
     */
    ArrayList<String> categoryNames;
    ArrayList<Item> categories = new ArrayList<>();
    Order post;

    private void bindPost() {

        View blank = findViewById(R.id.blank);
        // The placeholder slides down by its own height while fading in. Only when the animation
        // ends is the real content shown and the placeholder removed.
        blank.animate()
            .translationY(blank.getHeight())
            .setDuration(600)
            .alpha(1)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    findViewById(R.id.content).setVisibility(View.VISIBLE);
                    blank.setVisibility(View.GONE);
                }
            });

        // Built here rather than in the request callback, so it reflects whatever category list is
        // current when the post is bound.
        categoryNames = new ArrayList<>();
        for(int i = 0; i < categories.size(); i ++)
            categoryNames.add(String.valueOf(
                categories.get(i).getQuantity()));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(post.getTitle());
            getSupportActionBar().setSubtitle(getResources().getString(R.string.posted_by).replace(
                "{AUTHOR}", post.getAuthor()).replace("{DATE}", post.getDate()));
        }

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Pages in the WebView can call methods of BaseJsInterface through the JavaScript name
        // "w38s".
        webView.addJavascriptInterface(new BaseJsInterface(this), "w38s");
        webView.getSettings().setUserAgentString("WebView");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from navigating itself, so every link the page
                // opens is handed to session.openLink.
                session.openLink(url);
                return true;
            }
        });
        session.loadHtml(this, webView, post.getContent());
        LinearLayout layoutCategory = findViewById(R.id.category);
        // A post with no categories gets a single button for the "uncategorized" filter.
        if(post.getCategories().isEmpty()) {

            MaterialButton categoryButton = (MaterialButton) View.inflate(appContext, R.layout.category, null);
            categoryButton.setText(R.string.uncategorized);
            categoryButton.setOnClickListener(this::openUncategorized);
            layoutCategory.addView(categoryButton);

        } else
        for(int i = 0; i < post.getCategories().size(); i ++) {

            // Post categories are matched by id text. With categories id 3 "News" and id 7 "Tips",
            // categoryNames is ["3", "7"], so a post category "7" gives index 1 and a "Tips"
            // button. An id not in the list gets no button.
            int indexOf = categoryNames.indexOf(post.getCategories().get(i));
            if(indexOf >= 0) {

                MaterialButton categoryButton = (MaterialButton) View.inflate(appContext, R.layout.category, null);
                categoryButton.setText(categories.get(indexOf).getLabel());
                categoryButton.setOnClickListener((view) -> openCategory(indexOf, view));
                layoutCategory.addView(categoryButton);

            }

        }

    }

    private void fetchPost(String queryId, String queryType) {

        Map<String, String> requestParams = session.buildRequestParams();
        requestParams.put("requests[0]", "blog_category");
        // The query type picks which key the post is requested by. Any value other than "slug"
        // falls back to id.
        requestParams.put("requests[blog][" + (queryType.equals("slug") ? "slug" : "id") + "]", queryId);
        new ApiClient(this)
            .request(session.getApiUrl("get"),
            requestParams, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String response) {

                    try {

                        JSONObject json = new JSONObject(response);
                        if(json.getBoolean("success")) {

                            // If the response has no categories, the list stays as it was (empty
                            // on first load), so no category buttons can match.
                            if(json.has("blog_category")) {

                                JSONArray cat = json.getJSONObject("blog_category").getJSONArray("results");
                                categories = new ArrayList<>();
                                for(int i = 0; i < cat.length(); i ++) {

                                    JSONObject categoryJson = cat.getJSONObject(i);
                                    Item category = new Item();
                                    category.setQuantity(categoryJson.getInt("id"));
                                    category.setLabel(categoryJson.getString("name"));
                                    category.setDescription(categoryJson.getString("slug"));
                                    category.setPosition(categoryJson.getInt("total_posts"));
                                    categories.add(category);

                                }

                            }

                            JSONArray results = json.getJSONObject("blog").getJSONArray("results");
                            // Anything other than exactly one result, including none, is treated
                            // as an error and closes the screen.
                            if(results.length() == 1) {

                                JSONObject post = results.getJSONObject(0);
                                // The local JSON variable named post hides the field, so the field
                                // is reached through the outer instance.
                                BlogSinglePostActivity.this.post = new Order();
                                BlogSinglePostActivity.this.post.setId(post.getInt("id"));
                                BlogSinglePostActivity.this.post.setTitle(post.getString("title"));
                                BlogSinglePostActivity.this.post.setContent(post.getString("content"));
                                BlogSinglePostActivity.this.post.setSlug(post.getString("slug"));
                                BlogSinglePostActivity.this.post.setAuthor(post.getString("author"));
                                BlogSinglePostActivity.this.post.setThumbnail(post.getString("thumbnail"));
                                JSONArray category = post.getJSONArray("category");
                                // This local list of category ids hides the categories field; the
                                // field keeps the parsed Item list.
                                ArrayList<String> categories = new ArrayList<>();
                                for(int j = 0; j < category.length(); j ++)
                                    categories.add(category.getString(j));
                                BlogSinglePostActivity.this.post.setCategories(categories);
                                BlogSinglePostActivity.this.post.setCommentCount(post.getInt("total_comments"));
                                BlogSinglePostActivity.this.post.setDate(post.getString("date"));
                                bindPost();

                            } else {
                                ToastHelper.make(appContext, (getResources().getString(R.string.error)),
                                    0, ToastHelper.STYLE_INFO).show();
                                onBackPressed();
                            }

                        } else {
                            ToastHelper.make(appContext, json.getString("message"),
                                0, ToastHelper.STYLE_INFO).show();
                            onBackPressed();
                        }

                    } catch(JSONException e) {
                        ToastHelper.make(appContext, e.getMessage(),
                            0, ToastHelper.STYLE_INFO).show();
                        onBackPressed();
                    }

                }
                @Override
                public void onError(String error) {
                    ToastHelper.make(appContext, error, 0, ToastHelper.STYLE_INFO).show();
                    onBackPressed();
                }
            });

    }

    private void openUncategorized(View view) {

        // Finishing here means back from the filtered list does not return to this post.
        Intent intent = new Intent(appContext, BlogActivity.class);
        intent.putExtra("category", "uncategorized");
        startActivity(intent);
        finish();

    }

    private void openCategory(int index, View view) {

        Intent intent = new Intent(appContext, BlogActivity.class);
        // The Item's description holds the category slug, which BlogActivity sends as its category
        // filter.
        intent.putExtra("category", categories.get(index).getDescription());
        startActivity(intent);
        finish();

    }

    private void goBack(View v) {

        onBackPressed();

    }

    /**
     * Every exit, including the toolbar arrow and error paths, plays the right-slide animation. It
     * mirrors the left-slide played in onCreate.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.blog_single_post_activity);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::goBack);

        Intent intent = getIntent();

        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Title and subtitle extras only fill the toolbar until the fetched post replaces
            // them. A missing title, or a missing author or date, shows the placeholder text.
            if(intent.getStringExtra("title") != null)
            getSupportActionBar().setTitle(intent.getStringExtra("title"));
            else getSupportActionBar().setTitle(R.string.dot3);

            if(intent.getStringExtra("author") != null && intent.getStringExtra("date") != null)
            getSupportActionBar().setSubtitle(
                getResources().getString(R.string.posted_by).replace("{AUTHOR}",
                    Objects.requireNonNull(intent.getStringExtra(
                        "author"))).replace("{DATE}",
                    Objects.requireNonNull(intent.getStringExtra(
                        "date"))));
            else getSupportActionBar().setSubtitle(R.string.dot3);

        }

        String queryType = "id";
        String queryId;

        // Because getIntExtra returns 0 when the extra is absent, an id of 0 counts as no id and
        // the slug is tried instead.
        if(intent.getIntExtra("id", 0) != 0)
            queryId = String.valueOf(intent.getIntExtra("id", 0));
        else
        if(intent.getStringExtra("slug") != null) {
            queryType = "slug";
            queryId = intent.getStringExtra("slug");
        } else {
            ToastHelper.make(appContext, (getResources().getString(R.string.error)),
                0, ToastHelper.STYLE_INFO).show();
            // Returning stops any request from starting after the screen has begun closing.
            onBackPressed();
            return;
        }

        fetchPost(queryId, queryType);

    }

}
