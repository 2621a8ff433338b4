/*
 * Shows one line of HTML-formatted text on a card, with optional colours from the section data. In
 * dark theme the configured colours are skipped and the layout's own colours stay.
 */
package app.home.sections;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.rpulsaonline.app.R;

import app.adapters.HomeSectionBuilder;

public class RunningTextSection {
    /**
     * The colours are strings for Color.parseColor, or "transparent" for the background. A null or
     * empty value leaves the layout's colour unchanged.
     */
    public static class RunningTextData {
        public String text;
        public String textColor;
        public String backgroundColor;
    }
    
    public final View root;
    public final RunningTextData data;
    public final HomeSectionBuilder pageContext;
    private final MaterialCardView card;
    private final TextView textView;
    
    public RunningTextSection(HomeSectionBuilder builder, RunningTextData data) {
        this.pageContext = builder;
        this.data = data;
        this.root = View.inflate(builder.activity, R.layout.main_content_running_text, null);
        
        this.card = root.findViewById(R.id.materialCardView);
        this.textView = root.findViewById(R.id.text);
    }
    
    public RunningTextSection bind() {
        if (!pageContext.dataSource.isDarkTheme()) {
            if (data.backgroundColor != null && !data.backgroundColor.isEmpty()) {
                // "transparent" becomes the colour value 0, which is a fully transparent ARGB
                // value. It is set on both the view background and the card background.
                if (data.backgroundColor.equals("transparent")) {
                    card.setBackgroundColor(0);
                    card.setCardBackgroundColor(0);
                } else {
                    // Color.parseColor throws IllegalArgumentException for a string it does not
                    // recognise, and the exception propagates out of bind.
                    int color = Color.parseColor(data.backgroundColor);
                    card.setCardBackgroundColor(
                        android.content.res.ColorStateList.valueOf(color)
                    );
                }
            }
            
            if (data.textColor != null && !data.textColor.isEmpty()) {
                textView.setTextColor(Color.parseColor(data.textColor));
            }
        }
        
        Spanned html;
        // API 24 and later use the version that takes a mode flag; older versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            html = Html.fromHtml(data.text, Html.FROM_HTML_MODE_LEGACY);
        } else {
            html = Html.fromHtml(data.text);
        }
        
        textView.setText(html);
        // A TextView with marquee ellipsizing scrolls only while it is selected, and single-line
        // mode keeps the text on one row.
        textView.setSelected(true);
        textView.setSingleLine();
        
        return this;
    }
}
