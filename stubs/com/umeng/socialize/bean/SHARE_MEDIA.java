// Stand-in for Umeng share's com.umeng.socialize.bean.SHARE_MEDIA (the SDK is not served here): the
// share platforms the code names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    /**
     * Only SMS exists in this stub; the real SHARE_MEDIA enum lists many more share platforms.
     */
    SMS
}
