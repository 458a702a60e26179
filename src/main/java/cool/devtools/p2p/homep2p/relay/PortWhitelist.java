/*
 * Holds the set of allowed ports, parsed at startup from p2p.allowed-ports and replaceable later
 * through updatePorts. The Spring bean stores itself in a static field during init, so getInstance
 * returns null until init has run. Updates swap in a whole new set instead of changing the current
 * one, and both references are volatile, so readers see either the old set or the new one.
 */
package cool.devtools.p2p.homep2p.relay;

import jakarta.annotation.PostConstruct;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class PortWhitelist {
    private static volatile PortWhitelist instance;

    /**
     * The empty default yields an empty whitelist, and isAllowed then returns false for every
     * port.
     */
    @Value("${p2p.allowed-ports:}")
    private String rawPorts;

    private volatile Set<Integer> allowedPorts = Collections.emptySet();

    @PostConstruct
    public void init() {
        instance = this;
        this.allowedPorts = parse(rawPorts);
        if (allowedPorts.isEmpty()) {
            log.warn("端口白名单为空，拒绝所有外部连接");
        } else {
            log.info("已加载端口白名单 {} 个端口: {}", allowedPorts.size(), allowedPorts);
        }
    }

    public static PortWhitelist getInstance() {
        return instance;
    }

    public boolean isAllowed(int port) {
        return allowedPorts.contains(port);
    }

    public boolean isEmpty() {
        return allowedPorts.isEmpty();
    }

    public Set<Integer> getAllowedPorts() {
        // Wraps the set current at call time; a later updatePorts replaces the field rather than
        // changing that set, so an already returned view keeps the old ports.
        return Collections.unmodifiableSet(allowedPorts);
    }

    /** 热更新白名单 */
    public synchronized void updatePorts(Set<Integer> ports) {
        // Synchronization only orders concurrent writers; readers rely on the volatile field
        // instead.
        Set<Integer> old = this.allowedPorts;
        // The argument is copied, so later changes to the caller's set don't reach the whitelist;
        // null clears it.
        this.allowedPorts = ports == null ? Collections.emptySet() : new LinkedHashSet<>(ports);
        log.info("端口白名单已热更新: {} -> {}", old, this.allowedPorts);
    }

    private Set<Integer> parse(String raw) {
        if (raw == null || raw.trim().isEmpty()) return Collections.emptySet();
        Set<Integer> result = new LinkedHashSet<>();
        // Splits on any run of ASCII commas, full-width commas or whitespace. For example, "80,
        // 443，8080 70000" yields [80, 443, 8080] and logs 70000 as out of range.
        for (String part : raw.split("[,，\\s]+")) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) continue;
            try {
                int port = Integer.parseInt(trimmed);
                if (port >= 1 && port <= 65535) result.add(port);
                else log.warn("忽略越界端口: {}", trimmed);
            } catch (NumberFormatException e) {
                log.warn("忽略非法端口: {}", trimmed);
            }
        }
        return result;
    }
}
