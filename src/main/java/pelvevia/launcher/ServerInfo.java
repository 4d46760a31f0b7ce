/*
 * Holds one configured game server, normalized at construction, and decides whether a given user
 * session may see it.
 */
package pelvevia.launcher;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ServerInfo {

    private final String id;
    private final String name;
    private final String description;
    private final String host;
    private final int port;
    private final boolean enabled;
    private final Set<String> requiredRoles;
    private final String channel;

    public ServerInfo(String id, String name, String description, String host, int port, boolean enabled,
                      Set<String> requiredRoles, String channel) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.host = host;
        this.port = port;
        this.enabled = enabled;
        // Roles are copied into a new ordered set and wrapped read-only, so later changes to the
        // caller's set do not leak in; null becomes empty, which makes the server visible to every
        // session.
        this.requiredRoles = Collections.unmodifiableSet(requiredRoles == null
                ? new LinkedHashSet<String>()
                : new LinkedHashSet<String>(requiredRoles));
        // Channel ends up exactly test or stable: null, blank or any other value such as beta
        // becomes stable, while " TEST " becomes test.
        this.channel = "test".equals(channel == null ? "stable" : channel.trim().toLowerCase()) ? "test" : "stable";
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Set<String> getRequiredRoles() {
        return requiredRoles;
    }

    public String getChannel() {
        return channel;
    }

    public String getAddress() {
        return host + ':' + port;
    }

    public boolean isVisibleTo(UserSession session) {
        // A disabled server or a null session is hidden; otherwise a server with required roles
        // needs at least one case-insensitive match among the session's roles.
        return enabled && session != null && session.hasAnyRole(requiredRoles);
    }
}
