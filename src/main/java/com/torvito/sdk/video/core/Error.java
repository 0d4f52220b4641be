/*
 * Failure kinds a Result carries; NoticeApi returns OFFLINE, NETWORK and DATA.
 */
package com.torvito.sdk.video.core;

public enum Error {
    OFFLINE,
    EMPTY,
    DATA,
    NETWORK
}
