/*
 * Exercises file listing, upload, download, cancellation and upload throttling between two nodes.
 * Node A is driven through its REST endpoints under /api/p2p/file. Node B's FileTransferService
 * receives messages through B's client under the service's handler name. B's service gets a mocked
 * network service that only returns B's client, so everything it sends goes through that client.
 * Test files live in a per-test temporary folder that both nodes reach by path, because they share
 * one JVM and file system. Each transfer is started over REST, which returns a taskId that the
 * later progress, result and cancel calls use.
 */
package cool.devtools.p2p.homep2p.proxy;

import com.fasterxml.jackson.databind.JsonNode;

import cool.devtools.p2p.homep2p.NodeTestSupport;
import cool.devtools.p2p.homep2p.client.P2pClient;
import cool.devtools.p2p.homep2p.service.P2pNetworkService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * Node A (the application) moves files to and from a second node B over A's relay: B is a plain
 * P2pClient with its own FileTransferService registered the way P2pNetworkService registers A's.
 */
class FileTransferTest extends NodeTestSupport {
    /**
     * Numbers B's peer id, so each test gets a distinct id such as FILEPEER1, then FILEPEER2.
     */
    private static final AtomicInteger PEER_COUNT = new AtomicInteger();

    @TempDir
    Path dir;
    private String peerB;
    private P2pClient clientB;
    private FileTransferService serviceB;
    /**
     * Holds the texts that B's client hands to its message callback. It is copy-on-write so the
     * test can read it while callbacks add to it.
     */
    private final List<String> textsAtB = new CopyOnWriteArrayList<>();

    @BeforeEach
    void startNodeB() throws Exception {
        nodeA();
        peerB = "FILEPEER" + PEER_COUNT.incrementAndGet();
        clientB = startPeer(peerB, null);
        clientB.setOnMessageCallback(data -> textsAtB.add(new String(data, StandardCharsets.UTF_8)));
        P2pNetworkService networkB = mock(P2pNetworkService.class);
        when(networkB.getDefaultClient()).thenReturn(clientB);
        serviceB = new FileTransferService();
        // Injects the mock into the service's private field, so B's service sends through clientB.
        ReflectionTestUtils.setField(serviceB, "p2pNetworkService", networkB);
        // Routes messages addressed to the file handler name to B's service. Other data still
        // reaches the message callback, as the last test checks.
        clientB.registerMessageHandler(FileTransferService.HANDLER_NAME, serviceB::handleMessage);
        // Reads A's received-message queue once before the test starts; the exact-contents check
        // in the last test starts from whatever this read leaves.
        call(get("/api/p2p/message/receive/" + network.getClientId()));
    }

    @Test
    void listsAFolderOfThePeer() throws Exception {
        Files.writeString(dir.resolve("f.txt"), "abc");
        Files.createDirectory(dir.resolve("sub"));
        JsonNode list = call(get("/api/p2p/file/list").param("peerId", peerB).param("path", dir.toString()));
        assertThat(list.get("success").asBoolean()).isTrue();
        assertThat(list.get("currentPath").asText()).isEqualTo(dir.toString());
        assertThat(list.get("writable").asBoolean()).isTrue();
        // f.txt holds the three bytes of abc, hence size 3, and the sub folder must be flagged as
        // a directory.
        assertThat(list.get("files").toString())
                .contains("\"name\":\"f.txt\"", "\"size\":3", "\"name\":\"sub\"", "\"directory\":true");
    }

    @Test
    void listOfAMissingFolderFailsWithAMessage() {
        JsonNode list = call(get("/api/p2p/file/list").param("peerId", peerB).param("path", dir.resolve("nope").toString()));
        assertThat(list.get("success").asBoolean()).isFalse();
        assertThat(list.get("error").asText()).contains("目录不存在");
    }

    @Test
    void uploadWritesTheFileIntoThePeerFolder() {
        byte[] data = randomBytes(200_000);
        awaitStatus(upload(data, "up.bin"), "done");
        // The upload lands under its fileName inside remotePath, which is the shared temp folder.
        assertThat(dir.resolve("up.bin")).hasBinaryContent(data);
    }

    @Test
    void downloadFetchesThePeerFile() throws Exception {
        byte[] data = randomBytes(200_000);
        Files.write(dir.resolve("down.bin"), data);
        String taskId = call(get("/api/p2p/file/download").param("peerId", peerB)
                .param("remotePath", dir.resolve("down.bin").toString())).get("taskId").asText();
        awaitStatus(taskId, "done");
        // The result endpoint returns the downloaded bytes Base64-encoded in its data field. The
        // stream endpoint returns the same bytes raw, with the remote file name in
        // Content-Disposition.
        assertThat(Base64.getDecoder().decode(call(get("/api/p2p/file/result").param("taskId", taskId)).get("data").asText()))
                .isEqualTo(data);
        var stream = mvc.perform(get("/api/p2p/file/result/stream").param("taskId", taskId)).andReturn().getResponse();
        assertThat(stream.getContentAsByteArray()).isEqualTo(data);
        assertThat(stream.getHeader("Content-Disposition")).contains("down.bin");
    }

    @Test
    void cancelStopsTheTransferOnBothSides() throws Exception {
        Files.write(dir.resolve("slow.bin"), randomBytes(1_000_000));
        // At 200,000 bytes per second, B needs about five seconds for the 1,000,000-byte file,
        // which leaves time to cancel mid-transfer.
        serviceB.setMaxUploadSpeedBytesPerSec(200_000);
        String taskId = call(get("/api/p2p/file/download").param("peerId", peerB)
                .param("remotePath", dir.resolve("slow.bin").toString())).get("taskId").asText();
        // Waits until some bytes have arrived, so the cancel hits a running transfer.
        await(() -> progress(taskId).get("transferred").asLong() > 0, 5_000);
        call(post("/api/p2p/file/cancel").param("taskId", taskId));
        assertThat(progress(taskId).get("status").asText()).isEqualTo("cancelled");
        // The same taskId names the transfer on B, whose own progress must also turn to cancelled.
        await(() -> "cancelled".equals(serviceB.getProgress(taskId).status), 5_000);
        long sent = serviceB.getProgress(taskId).bytesTransferred;
        // If B were still sending, bytesTransferred would grow during this pause. Equal counts
        // below one million show that it stopped early.
        Thread.sleep(700);
        assertThat(serviceB.getProgress(taskId).bytesTransferred).isEqualTo(sent).isLessThan(1_000_000);
    }

    @Test
    void uploadSpeedLimitSlowsTheUpload() {
        call(post("/api/p2p/file/maxUploadSpeed").contentType(MediaType.APPLICATION_JSON).content("{\"speedMBps\":0.5}"));
        try {
            assertThat(call(get("/api/p2p/file/maxUploadSpeed")).get("speedMBps").asDouble()).isEqualTo(0.5);
            long start = System.currentTimeMillis();
            // 320 KiB at this limit needs about 625 ms, so the 550 ms floor leaves slack for timer
            // rounding.
            awaitStatus(upload(randomBytes(320 * 1024), "limited.bin"), "done");
            // 320 KiB at 512 KiB/s
            assertThat(System.currentTimeMillis() - start).isGreaterThanOrEqualTo(550);
        } finally {
            // Restores the 0 setting in a finally block, so a failed assertion does not leave the
            // 0.5 limit in place for later tests.
            call(post("/api/p2p/file/maxUploadSpeed").contentType(MediaType.APPLICATION_JSON).content("{\"speedMBps\":0}"));
        }
    }

    @Test
    void textMessagesAreStillQueuedBesideFileMessages() throws Exception {
        String a = network.getClientId();
        Files.write(dir.resolve("back.bin"), randomBytes(100_000));
        // B starts a download from A while A uploads to B, so file messages flow both ways before
        // the text checks.
        String download = serviceB.requestFileDownload(a, dir.resolve("back.bin").toString());
        awaitStatus(upload(randomBytes(100_000), "beside.bin"), "done");
        // B's own progress reports completed, whereas A's REST progress reports done.
        await(() -> "completed".equals(serviceB.getProgress(download).status), 10_000);

        // Sends one plain text each way: B to A through its client, and A to B through the message
        // endpoint.
        clientB.sendData(a, "hello".getBytes(StandardCharsets.UTF_8));
        call(post("/api/p2p/message/send").param("sourcePeerId", a).param("targetPeerId", peerB).param("message", "hi"));
        await(() -> !textsAtB.isEmpty(), 5_000);
        // Gives any stray message time to arrive before the exact-contents checks.
        Thread.sleep(300);
        // A's queue must hold only hello, with no file traffic mixed in.
        assertThat(call(get("/api/p2p/message/receive/" + a)).get("messages").toString()).isEqualTo("[\"hello\"]");
        assertThat(textsAtB).containsExactly("hi");
    }

    private String upload(byte[] data, String fileName) {
        // Sends the raw bytes as an octet-stream body into the temp folder and returns the taskId
        // from the reply.
        return call(post("/api/p2p/file/upload").param("peerId", peerB).param("remotePath", dir.toString())
                .param("fileName", fileName).contentType(MediaType.APPLICATION_OCTET_STREAM).content(data))
                .get("taskId").asText();
    }

    /**
     * Polls A's progress endpoint for up to 10 seconds.
     */
    private void awaitStatus(String taskId, String status) {
        await(() -> status.equals(progress(taskId).get("status").asText()), 10_000);
    }

    private JsonNode progress(String taskId) {
        return call(get("/api/p2p/file/progress").param("taskId", taskId));
    }

    private static byte[] randomBytes(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes the content repeatable: the same size always yields the same
        // bytes.
        new Random(size).nextBytes(data);
        return data;
    }
}
