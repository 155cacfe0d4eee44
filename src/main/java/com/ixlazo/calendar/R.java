package com.ixlazo.calendar;

public final class R {
  private R() {}
}
