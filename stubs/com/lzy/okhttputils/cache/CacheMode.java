// Stand-in for okhttputils (com.lzy.net:okhttputils), written from this app's calls.
package com.lzy.okhttputils.cache;

/** The app only asks for NO_CACHE: every request goes to the network. */
public enum CacheMode {
    NO_CACHE
}
