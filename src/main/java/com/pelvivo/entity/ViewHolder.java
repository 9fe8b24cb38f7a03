/*
 * Caches one news row's title, text and image views for reuse.
 */
package com.pelvivo.entity;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder
{
	TextView tv_title, tv_content;
	ImageView iv_img;
}
