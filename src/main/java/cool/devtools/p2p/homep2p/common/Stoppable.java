/*
 * Declares one stop() operation for components that can be halted.
 */
package cool.devtools.p2p.homep2p.common;

public interface Stoppable {
    void stop();
}
