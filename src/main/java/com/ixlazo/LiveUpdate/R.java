package com.ixlazo.LiveUpdate;

public final class R {
    private R() {
    }
}
