package com.b.a.a;

/**
 * Stand-in for the analytics SDK's share event.
 */
public final class ac {

    @Override
    public String toString() {
        return "share";
    }
}
