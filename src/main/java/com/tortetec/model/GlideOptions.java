package com.tortetec.model;

import com.bumptech.glide.request.RequestOptions;

/**
 * Request options type that GlideRequests keeps as its default options. No app-specific option
 * extensions exist, so it adds nothing to RequestOptions.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
