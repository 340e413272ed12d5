package com.veltarex.shopandgive.util.glide;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module, from which Glide's annotation processor writes GlideApp.
 */
@GlideModule
public final class TGMGlideModule extends AppGlideModule {
}
