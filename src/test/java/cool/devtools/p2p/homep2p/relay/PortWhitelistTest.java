/*
 * Checks how PortWhitelist parses its raw port text. load builds a fresh whitelist, sets rawPorts
 * and runs init(), and the shared instance is restored after each test.
 */
package cool.devtools.p2p.homep2p.relay;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;

class PortWhitelistTest {
    private final PortWhitelist running = PortWhitelist.getInstance();

    @AfterEach
    void restoreRunningWhitelist() {
        ReflectionTestUtils.setField(PortWhitelist.class, "instance", running);
    }

    private static PortWhitelist load(String raw) {
        PortWhitelist whitelist = new PortWhitelist();
        ReflectionTestUtils.setField(whitelist, "rawPorts", raw);
        whitelist.init();
        return whitelist;
    }

    @Test
    void parsesMixedSeparatorsAndDropsBadPorts() {
        // The full-width comma, the space and the comma all split entries. 0, 70000 and abc are
        // dropped and the second 80 is ignored, leaving 80, 443, 8080 in input order.
        PortWhitelist whitelist = load("80，443 8080,0,70000,abc,80");
        assertThat(whitelist.getAllowedPorts()).containsExactly(80, 443, 8080);
        assertThat(whitelist.isAllowed(70000)).isFalse();
    }

    @Test
    void anEmptyListDeniesEveryPort() {
        assertThat(load("").isAllowed(80)).isFalse();
    }
}
