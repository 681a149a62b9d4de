// Stand-in for Google Play services' WebImage: an image by url.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
    public WebImage(Uri url) { }
}
