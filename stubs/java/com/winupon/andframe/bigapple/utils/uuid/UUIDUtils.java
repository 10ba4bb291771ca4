// Stand-in for the bigapple framework's UUIDUtils (not served by any registry): makes the ids the app
// gives to scan batches and page files.
package com.winupon.andframe.bigapple.utils.uuid;

import java.util.UUID;

public final class UUIDUtils {

    private UUIDUtils() {
    }

    /** A new random id: a version 4 UUID as 32 lower-case hex digits, no dashes. */
    public static String createId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
