// Stand-in for the XXPermissions library's old callback interface (com.hjq.permissions), not served by any registry.
package com.hjq.permissions;

import java.util.List;

public interface OnPermission {
    /** Some or all of the requested permissions are granted; all tells which. */
    void hasPermission(List<String> granted, boolean all);

    /** Some permissions are denied; quick is true when the system will not ask for one of them again. */
    void noPermission(List<String> denied, boolean quick);
}
