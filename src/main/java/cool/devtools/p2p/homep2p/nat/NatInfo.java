/*
 * Holds one peer's NAT description as a Lombok data object with a builder and both constructors,
 * so it can be built field by field or copied whole.
 */
package cool.devtools.p2p.homep2p.nat;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class NatInfo {
    private NatType natType;
    private String privateIp;
    private String publicIp;
    /**
     * Hole punching reads only the first element as the remote UDP port.
     */
    private int[] publicPort;
    private int localListenPort;
    private boolean supportPunching;

    @Override
    public String toString() {
        // Arrays.toString prints the port values rather than the array's identity hash.
        return "NatInfo{" +
                "natType=" + natType +
                ", privateIp='" + privateIp + '\'' +
                ", publicIp='" + publicIp + '\'' +
                ", publicPort=" + Arrays.toString(publicPort) +
                ", localListenPort=" + localListenPort +
                ", supportPunching=" + supportPunching +
                '}';
    }
}
