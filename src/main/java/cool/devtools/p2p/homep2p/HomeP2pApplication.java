/*
 * Starts the Spring Boot application and turns on scheduled-task support, so methods marked for
 * scheduling run on a timer.
 */
package cool.devtools.p2p.homep2p;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * HomeP2p应用主类。
 * 启用Spring的定时任务调度功能。
 */
@SpringBootApplication
@EnableScheduling  // 启用定时任务支持
public class HomeP2pApplication {
    public static void main(String[] args) {
        SpringApplication.run(HomeP2pApplication.class, args);
    }
}
