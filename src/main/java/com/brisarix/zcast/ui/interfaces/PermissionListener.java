/*
 * Callback asking the implementer to request one permission under a given request code.
 */
package com.brisarix.zcast.ui.interfaces;

public interface PermissionListener {
    void requirePermission(int requestCode, String permission);
}
