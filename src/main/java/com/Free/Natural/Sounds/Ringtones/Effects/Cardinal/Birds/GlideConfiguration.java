/*
 * Configures Glide to decode images preferring ARGB_8888 bitmaps, which keep alpha and full color
 * at four bytes per pixel. It registers no extra components.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

//for customized Glide configuration
public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(Context context, Glide glide) {
	}
}
