package com.b.a;

/**
 * Stand-in for the crash-reporting kit that App starts; it does nothing of its own.
 */
public final class a_2 {
}
