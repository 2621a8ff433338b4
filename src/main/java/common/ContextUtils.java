package common;

import android.content.Context;

public class ContextUtils {

    public static Context getApplicationContext(Context context) {
        Context application = context.getApplicationContext();
        return application != null ? application : context;
    }
}
