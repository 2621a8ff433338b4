/*
 * Describes a menu entry and its nested menus, parsed from a JSON array by fromJsonArray. The
 * parser reads each object's display strings with empty-string defaults, then recurses into at
 * most one child array, chosen by a fixed key order, and stores the children as bottomMenu,
 * subCategories or gridSubCategories. ItemStyle is a separate serializable holder of size, state
 * and text fields with mostly chainable setters. A JSONException during parsing is rethrown
 * without a throws clause, so callers see no checked exception but can still receive one at run
 * time.
 */
package app.config;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuItem2 implements Serializable {

    /**
     * Only id, title, icon, badge, link, textColor and backgroundColor are filled by
     * fromJsonArray; subtitle, color, tag, target, description and caption stay null unless their
     * setters are called.
     */
    private String id;
    private String title;
    private String subtitle;
    private String icon;
    private String color;
    private String link;
    private String tag;
    private String target;
    private String badge;
    private String backgroundColor;
    private String textColor;

    private String description;
    private String caption;

    /**
     * Not set by fromJsonArray, so parsed items stay false.
     */
    private boolean clickable;

    /**
     * Filled from sub_category or contents; stays null when neither is the chosen child key.
     */
    private ArrayList subCategories;
    /**
     * Filled from grid_sub_category or grid_subcategory.
     */
    private ArrayList gridSubCategories;
    /**
     * Filled from bottom_menu, popup_menu, bottom_sub_category or popup_sub_category; all four
     * keys land in this same list.
     */
    private ArrayList bottomMenu;

    /**
     * Set only by setContents; fromJsonArray puts a contents array into subCategories instead.
     */
    private ArrayList contents;

    /**
     * Not set by fromJsonArray, so parsed items keep position 0.
     */
    private int position;

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getBadge() {
        return this.badge;
    }

    public ArrayList getBottomMenu() {
        return this.bottomMenu;
    }

    public String getCaption() {
        return caption;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public ArrayList getGridSubCategories() {
        return this.gridSubCategories;
    }

    public String getIcon() {
        return this.icon;
    }

    public int getPosition() {
        return this.position;
    }

    public String getId() {
        return this.id;
    }

    public String getLink() {
        return this.link;
    }

    public String getTitle() {
        return this.title;
    }

    public String getColor() {
        return color;
    }

    public String getTarget() {
        return target;
    }

    public String getDescription() {
        return this.description;
    }

    public ArrayList getSubCategories() {
        return this.subCategories;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getTag() {
        return this.tag;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBadge(String s) {
        this.badge = s;
    }

    public void setBottomMenu(ArrayList l) {
        this.bottomMenu = l;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setGridSubCategories(ArrayList s) {
        this.gridSubCategories = s;
    }

    public void setIcon(String s) {
        this.icon = s;
    }

    /**
     * Numbers default to 0, flags to false and strings to null until set; most setters return this
     * so they can be chained.
     */
    public static class ItemStyle implements Serializable {

        /**
         * width and height are plain ints with no unit or range check; the fields are
         * package-private, so code in app.config can read them directly.
         */
        int width;
        int height;

        boolean visible;
        boolean enabled;
        boolean expanded;

        boolean selectable;
        boolean highlighted;

        String key;
        String value;
        String label;
        String placeholder;
        String hint;

        public String getKey() {
            return this.key;
        }

        public String getLabel() {
            return this.label;
        }

        public String getPlaceholder() {
            return this.placeholder;
        }

        public String getValue() {
            return this.value;
        }

        public int getWidth(){
            return this.width;
        }

        public int getHeight(){
            return this.height;
        }

        public String getHint() {
            return this.hint;
        }

        public boolean isVisible() {
            return visible;
        }

        public boolean isEnabled(){
            return this.enabled;
        }

        public boolean isHighlighted() {
            return this.highlighted;
        }

        public boolean isExpanded() {
            return this.expanded;
        }

        public boolean isSelectable() {
            return this.selectable;
        }

        public ItemStyle setKey(String key) {
            this.key = key;
            return this;
        }

        /**
         * Unlike the other setters this returns void, so it can't sit inside a setter chain and
         * must be its own statement.
         */
        public void setLabel(String label) {
            this.label = label;
        }

        public ItemStyle setPlaceholder(String s){
            this.placeholder = s;
            return this;
        }

        public ItemStyle setVisible(boolean b) {
            this.visible = b;
            return this;
        }

        public ItemStyle setValue(String value) {
            this.value = value;
            return this;
        }

        public ItemStyle setWidth(int i) {
            this.width = i;
            return this;
        }

        public ItemStyle setEnabled(boolean b) {
            this.enabled = b;
            return this;
        }

        public ItemStyle setHighlighted(boolean b) {
            this.highlighted = b;
            return this;
        }

        public ItemStyle setExpanded(boolean b) {
            this.expanded = b;
            return this;
        }

        public ItemStyle setHeight(int i) {
            this.height = i;
            return this;
        }

        public ItemStyle setHint(String s) {
            this.hint = s;
            return this;
        }

        public ItemStyle setSelectable(boolean b) {
            this.selectable = b;
            return this;
        }

    }

    public void setClickable(boolean b) {
        this.clickable = b;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setPosition(int i) {
        this.position = i;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContents(ArrayList l) {
        this.contents = l;
    }

    public void setColor(String s) {
        this.color = s;
    }

    public void setTarget(String s) {
        this.target = s;
    }

    public void setDescription(String description){
        this.description = description;
    }

    public void setSubCategories(ArrayList subCategories) {
        this.subCategories = subCategories;
    }

    public void setTextColor(String s) {
        this.textColor = s;
    }

    /**
     * Maps each element of o, which must be a JSON object, to a MenuItem2 in the same order; an
     * empty array gives an empty list. A null o throws NullPointerException on o.length().
     */
    public static ArrayList fromJsonArray(JSONArray o) {

        try {

            ArrayList items = new ArrayList();
            int length = o.length();

            for (int i = 0; i < length; i++) {

                JSONObject obj = o.getJSONObject(i);

                MenuItem2 item = new MenuItem2();

                // The title falls back to text, then to an empty string, e.g. {"text":"Home"}
                // gives title Home.
                item.setTitle(obj.has("title") ? obj.getString("title") : obj.has("text") ? obj.getString("text") : "");
                item.setId(obj.has("id") ? obj.getString("id") : "");
                item.setIcon(obj.has("icon") ? obj.getString("icon") : "");
                item.setBadge(obj.has("badge") ? obj.getString("badge") : "");
                item.setTextColor(obj.has("text_color") ? obj.getString("text_color") : "");
                item.setBackgroundColor(obj.has("background_color") ? obj.getString("background_color") : "");
                // The link likewise falls back to url when link is absent.
                item.setLink(obj.has("link") ? obj.getString("link") : obj.has("url") ? obj.getString("url") : "");

                // Only the first key in this chain that holds a non-empty array is used: with a
                // non-empty bottom_menu and a non-empty sub_category only bottomMenu is set, but
                // with an empty bottom_menu the sub_category is used. A skipped empty array leaves
                // the field null rather than an empty list, and a key present with a non-array
                // value throws JSONException.
                if ((obj.has("bottom_menu") && obj.getJSONArray("bottom_menu").length() > 0)) {
                    // Each child array is parsed by the same method, so nesting goes as deep as
                    // the JSON does.
                    item.setBottomMenu(fromJsonArray(obj.getJSONArray("bottom_menu")));
                } else if ((obj.has("popup_menu") && obj.getJSONArray("popup_menu").length() > 0)) {
                    item.setBottomMenu(fromJsonArray(obj.getJSONArray("popup_menu")));
                }else if ((obj.has("bottom_sub_category") && obj.getJSONArray("bottom_sub_category").length() > 0)) {
                    item.setBottomMenu(fromJsonArray(obj.getJSONArray("bottom_sub_category")));
                } else if ((obj.has("popup_sub_category") && obj.getJSONArray("popup_sub_category").length() > 0)) {
                    item.setBottomMenu(fromJsonArray(obj.getJSONArray("popup_sub_category")));
                } else if ((obj.has("sub_category") && obj.getJSONArray("sub_category").length() > 0)) {
                    item.setSubCategories(fromJsonArray(obj.getJSONArray("sub_category")));
                } else if ((obj.has("grid_sub_category") && obj.getJSONArray("grid_sub_category").length() > 0)) {
                    item.setGridSubCategories(fromJsonArray(obj.getJSONArray("grid_sub_category")));
                }else if ((obj.has("grid_subcategory") && obj.getJSONArray("grid_subcategory").length() > 0)) {
                    item.setGridSubCategories(fromJsonArray(obj.getJSONArray("grid_subcategory")));
                }else if ((obj.has("contents") && obj.getJSONArray("contents").length() > 0)) {
                    item.setSubCategories(fromJsonArray(obj.getJSONArray("contents")));
                }

                items.add(item);

            }

            return items;

        } catch (JSONException e) {

            // sneakyThrow throws the original JSONException itself and never returns; the throw
            // keyword here only satisfies Java's rule that the method must return or throw on this
            // path.
            throw sneakyThrow(e);

        }

    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original exception object is thrown
        // unchanged; T is inferred as an unchecked type at the call site, which is why no throws
        // clause is needed.
        throw (T) thrown;
    }

}
