package com.torvito.sdk.core;

public enum Error {
    OFFLINE,
    EMPTY,
    DATA,
    NETWORK
}
