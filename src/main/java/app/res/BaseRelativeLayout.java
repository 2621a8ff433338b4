/*
 * Abstract RelativeLayout base whose only constructor passes a null Context upward.
 */
package app.res;

import android.widget.RelativeLayout;

public abstract class BaseRelativeLayout extends RelativeLayout {
    protected BaseRelativeLayout() {
        super(null);
    }
}
