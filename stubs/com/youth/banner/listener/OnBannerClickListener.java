// Stand-in for the Banner library (com.youth.banner 1.4.x), written from this app's calls.
package com.youth.banner.listener;

public interface OnBannerClickListener {
    /**
     * @param position 1-based position of the tapped image in the list given to setImages
     */
    void OnBannerClick(int position);
}
