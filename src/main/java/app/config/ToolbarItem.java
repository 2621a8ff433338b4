/*
 * Plain bean for one toolbar item: label, url, icon, icon position and a badge flag, each stored
 * and returned as given with no defaults, so strings start null.
 */
package app.config;

public class ToolbarItem {
    private String icon;
    private String iconPosition;
    private String label;
    /**
     * A plain boolean, so isShowBadge returns false until setShowBadge(true) is called.
     */
    private boolean showBadge;
    private String url;

    public String getUrl() {
        return this.url;
    }

    public String getIconPosition() {
        return this.iconPosition;
    }

    public String getIcon() {
        return this.icon;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean isShowBadge() {
        return this.showBadge;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setIconPosition(String iconPosition) {
        this.iconPosition = iconPosition;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setShowBadge(boolean showBadge) {
        this.showBadge = showBadge;
    }
}
