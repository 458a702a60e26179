/*
 * Checks that P2pMessageService keeps every message a client delivers on one thread while another
 * thread reads the queue at the same time. The test puts a mocked network service into the
 * service, registers the message callback for peer "A", captures the consumer handed to the mocked
 * client, then feeds it from its own thread and adds up what receiveMessages returns.
 */
package cool.devtools.p2p.homep2p.service;

import cool.devtools.p2p.homep2p.client.P2pClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class P2pMessageServiceTest {

    @Test
    @SuppressWarnings("unchecked")
    void messagesArrivingWhileTheQueueIsReadAreAllKept() throws Exception {
        P2pNetworkService network = mock(P2pNetworkService.class);
        P2pClient client = mock(P2pClient.class);
        when(network.getClient("A")).thenReturn(client);
        P2pMessageService service = new P2pMessageService();
        // The mock is written straight into the field named p2pNetworkService, so that
        // initializeMessageCallback reaches the stubbed client for "A".
        ReflectionTestUtils.setField(service, "p2pNetworkService", network);
        service.initializeMessageCallback("A");
        ArgumentCaptor<Consumer<byte[]>> incoming = ArgumentCaptor.forClass(Consumer.class);
        // The captured consumer is the only way to push bytes in the way the client's network
        // thread would.
        verify(client).setOnMessageCallback(incoming.capture());

        // The client's network thread delivers while a request thread keeps reading the queue
        int count = 9_000;
        Thread delivery = new Thread(() -> {
            for (int i = 0; i < count; i++) {
                incoming.getValue().accept(("m" + i).getBytes(StandardCharsets.UTF_8));
            }
        });
        delivery.start();
        List<String> received = new ArrayList<>();
        // Polling while the sender is still running makes reads overlap with writes.
        while (delivery.isAlive()) {
            received.addAll(service.receiveMessages("A"));
        }
        delivery.join();
        // A final read after join picks up messages delivered after the loop's last pass.
        received.addAll(service.receiveMessages("A"));
        // Exactly 9,000 means no message was lost or returned twice.
        assertThat(received).hasSize(count);
    }
}
