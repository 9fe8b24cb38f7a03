// Stand-in for lib_zxing's com.uuzuche.lib_zxing.DisplayUtil (the library is not served here):
// dp to px.
package com.uuzuche.lib_zxing;

import android.content.Context;

public class DisplayUtil {

    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }
}
