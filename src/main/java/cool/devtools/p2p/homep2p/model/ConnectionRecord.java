/*
 * Plain Lombok data bean for a saved connection to a peer, with an all-args and a no-args
 * constructor.
 */
package cool.devtools.p2p.homep2p.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Unknown JSON fields are dropped instead of failing, so stored records carrying extra fields
 * still load.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ConnectionRecord {

    private String peerId;          // 对端 ID
    private String password;        // 连接密码
    private String alias;           // 自定义备注名
    private long lastAccessTime;
}
