// Stand-in for Umeng share's share board (the SDK's obfuscated class that the existing
// PlatformClickListener, in this same package, names "a"; the SDK is not served here): the members the
// listener uses: b the Context, c the board's window, and access$3000 handing the clicked platform to the
// board's share routine. No share platform app exists here, so sharing logs the platform.
package com.umeng.socialize.shareboard.a;

import android.content.Context;
import android.util.Log;
import android.widget.PopupWindow;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.shareboard.SnsPlatform;

public class a {

    final Context b;
    final PopupWindow c;

    public a(Context context, PopupWindow window) {
        this.b = context;
        this.c = window;
    }

    static void access$3000(a board, SnsPlatform platform, SHARE_MEDIA media) {
        board.share(platform, media);
    }

    private void share(SnsPlatform platform, SHARE_MEDIA media) {
        Log.i("ShareBoard", "share to " + media);
    }
}
