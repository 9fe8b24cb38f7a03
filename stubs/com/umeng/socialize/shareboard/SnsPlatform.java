// Stand-in for Umeng share's com.umeng.socialize.shareboard.SnsPlatform (the SDK is not served here):
// one platform cell of the share board.
package com.umeng.socialize.shareboard;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SnsPlatform {

    public SHARE_MEDIA mPlatform;
}
