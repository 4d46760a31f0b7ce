/*
 * Holds a user's name, token and role set, with nulls replaced by defaults at construction so the
 * getters never return null.
 */
package pelvevia.launcher;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class UserSession {

    private final String username;
    private final String token;
    private final Set<String> roles;

    public UserSession(String username, String token, Set<String> roles) {
        this.username = username == null ? "Player" : username;
        this.token = token == null ? "" : token;
        // Roles are trimmed and null or blank ones dropped, so {" admin ", "", null} yields
        // {admin}.
        Set<String> safeRoles = new LinkedHashSet<String>();
        if (roles != null) {
            for (String role : roles) {
                if (role != null && role.trim().length() > 0) {
                    safeRoles.add(role.trim());
                }
            }
        }
        this.roles = Collections.unmodifiableSet(safeRoles);
    }

    public String getUsername() {
        return username;
    }

    public String getToken() {
        return token;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public boolean hasAnyRole(Set<String> requiredRoles) {
        // An empty or null requirement always passes; otherwise one role matching while ignoring
        // case is enough, so VIP satisfies {vip, mod}.
        if (requiredRoles == null || requiredRoles.isEmpty()) {
            return true;
        }
        for (String required : requiredRoles) {
            for (String role : roles) {
                if (role.equalsIgnoreCase(required)) {
                    return true;
                }
            }
        }
        return false;
    }
}
