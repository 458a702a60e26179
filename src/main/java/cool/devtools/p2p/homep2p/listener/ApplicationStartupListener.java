/*
 * Starts the P2P relay server once Spring Boot reports the application ready, but only when the
 * property relay.auto-start is true. Any exception from startRelayServer is logged and swallowed,
 * so a relay failure never stops the application from running.
 */
package cool.devtools.p2p.homep2p.listener;

import cool.devtools.p2p.homep2p.service.P2pNetworkService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * 应用启动监听器
 * 在应用启动时按配置自动启动 P2P 中继服务
 */
@Component
@Slf4j
public class ApplicationStartupListener {

    @Autowired
    private P2pNetworkService p2pNetworkService;

    /**
     * Defaults to false when the property is absent, so the relay does not start unless it is
     * configured.
     */
    @Value("${relay.auto-start:false}")
    private boolean relayAutoStart;

    /**
     * 应用就绪事件监听器
     * 在应用完全启动后执行
     */
    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        // When this is false the method does nothing, not even logging.
        if (relayAutoStart) {
            try {
                log.info("Starting P2P relay server on application startup");
                p2pNetworkService.startRelayServer();
                log.info("P2P relay server started successfully");
            } catch (Exception e) {
                // Swallowed on purpose, so the application keeps running without a relay.
                log.error("Failed to start relay server", e);
            }
        }
    }
}
