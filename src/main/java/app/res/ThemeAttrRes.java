/*
 * Theme attribute identifier that ViewUtils.getThemeAccent resolves against the current theme.
 */
package app.res;

public abstract class ThemeAttrRes {
    public static final int themeAccentAttr = 2130968869;
}
