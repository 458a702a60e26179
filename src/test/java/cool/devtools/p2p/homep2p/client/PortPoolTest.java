/*
 * Checks PortPool over the two ports 15900 to 15901. A second reserve of a port returns false,
 * allocate skips reserved ports, an exhausted pool throws IllegalStateException, and unreserve
 * makes a port allocatable again.
 */
package cool.devtools.p2p.homep2p.client;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class PortPoolTest {

    @Test
    void reservedPortsAreSkippedUntilUnreservedAndAnEmptyPoolRefuses() {
        PortPool pool = new PortPool(15900, 15901);
        assertThat(pool.reserve(15900)).isTrue();
        assertThat(pool.reserve(15900)).isFalse();
        assertThat(pool.allocate()).isEqualTo(15901);
        assertThatThrownBy(pool::allocate).isInstanceOf(IllegalStateException.class);

        pool.unreserve(15900);
        assertThat(pool.allocate()).isEqualTo(15900);
    }
}
