// Stand-in for the Bukkit API (not the real server).
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    /** As plugin.yml writes it: true, false, op, not op; null for anything else. */
    public static PermissionDefault getByName(String name) {
        // Bukkit also accepts operator and admin forms, which give null here.
        return switch (name.toLowerCase(Locale.ROOT).replace(" ", "").replace("_", "")) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op", "isop" -> OP;
            case "notop", "!op" -> NOT_OP;
            default -> null;
        };
    }
}
