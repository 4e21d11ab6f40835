package com.RalriVia;

final class AdConstants {
    /**
     * Base provider priority; on equal priority AdSupport.preload keeps the provider listed
     * earlier.
     */
    static final int DEFAULT_PRIORITY = 0;
}
