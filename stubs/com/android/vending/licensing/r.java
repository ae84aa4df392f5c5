/*
 * Stand-in for the licence library's policy (outside code that cannot be had here). The checker
 * stand-in never reaches a licence server, so there is no answer for a policy to keep.
 */
package com.android.vending.licensing;

public final class r {
}
