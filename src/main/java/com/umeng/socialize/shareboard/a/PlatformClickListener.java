/*
 * Handles a tap on one platform entry. It always calls dismiss on the c field of the owning a
 * instance, then either shows a short network-unavailable toast or passes the platform and its
 * SHARE_MEDIA to a.access$3000.
 */
package com.umeng.socialize.shareboard.a;

import android.view.View;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.DeviceConfig;

class PlatformClickListener implements View.OnClickListener {
    final a shareBoard;
    final SnsPlatform snsPlatform;

    PlatformClickListener(a shareBoard, SnsPlatform platform) {
        this.shareBoard = shareBoard;
        this.snsPlatform = platform;
    }

    public void onClick(View view) {
        this.shareBoard.c.dismiss();
        SHARE_MEDIA media = this.snsPlatform.mPlatform;
        // SMS skips the network check, so it goes on to access$3000 even when DeviceConfig reports
        // no network. Every other platform stops at the toast.
        if(!DeviceConfig.isNetworkAvailable(this.shareBoard.b) && media != SHARE_MEDIA.SMS) {
            Toast.makeText(this.shareBoard.b, "您的网络不可用,请检查网络连接...", Toast.LENGTH_SHORT).show();
        } else {
            a.access$3000(this.shareBoard, this.snsPlatform, media);
        }

    }
}
