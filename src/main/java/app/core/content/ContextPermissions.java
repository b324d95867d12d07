/*
 * Checks whether this process holds a named permission by delegating to ContextCompat, which
 * returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
 */
package app.core.content;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * The platform's permission check for this process.
 */
public final class ContextPermissions {
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
