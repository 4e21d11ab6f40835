package com.RalriVia;

import android.content.Context;
import android.content.Intent;

final class ShareIntents {
    static Intent createShareIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text));
        // Wrapped in a chooser titled options_menu_share, so the user picks the target app each
        // time.
        return Intent.createChooser(intent, context.getString(R.string.options_menu_share));
    }
}
