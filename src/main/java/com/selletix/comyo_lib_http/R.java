package com.selletix.comyo_lib_http;

public final class R {
    private R() {}
}
