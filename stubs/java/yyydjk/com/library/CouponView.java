// Stand-in for CouponView (yyydjk.com.library), which no registry here serves: only the members this app calls.
package yyydjk.com.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CouponView extends LinearLayout {

    public CouponView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
