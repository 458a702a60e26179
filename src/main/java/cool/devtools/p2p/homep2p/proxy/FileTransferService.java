/*
 * Moves files between this node and a peer through the default P2P client, using a text-header
 * protocol whose inbound messages all enter through handleMessage. Local calls (requestFileList,
 * uploadFile, requestFileDownload) register a pending future or a Transfer and send a request. The
 * peer's replies come back into handleMessage, which dispatches on the first header field and, for
 * per-task messages, looks up the Transfer by taskId and hands it to handleTaskMessage. Each
 * Transfer's status moves from pending to transferring to a single terminal value under the
 * Transfer's own monitor, and finish makes that last step happen once. The receiver must open its
 * file and send FILE_READY before the sender starts its background send loop.
 */
package cool.devtools.p2p.homep2p.proxy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cool.devtools.p2p.homep2p.client.P2pClient;
import cool.devtools.p2p.homep2p.service.P2pNetworkService;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 文件传输服务：浏览对端目录、上传文件到对端、从对端下载文件。
 *
 * 消息格式与 TCP 代理相同（文本头 + ":\n" + 二进制体），均以 FILE_ 开头，由 MessageRouter 路由到 "file-transfer"：
 * <pre>
 * FILE_LIST:req:\n路径                  → FILE_LIST_RESP:req:\n{files, resolvedPath, writable} 或 {error}
 * FILE_UPLOAD:task:size:\n{path, name}  → 接收方建好文件后回 FILE_READY:task:\n
 * FILE_DOWNLOAD:task:\n路径              → FILE_OFFER:task:size:\n文件名，请求方建好临时文件后回 FILE_READY
 * FILE_DATA:task:offset:\n数据           发送方收到 FILE_READY 后按 60KB 分片发送
 * FILE_DONE:task:\n                     接收方收齐全部字节后回复
 * FILE_STOP:task:cancelled|failed:\n原因  任一方取消或出错
 * </pre>
 * 分片可能经 KCP 或中继到达、先后不定，因此按头部的 offset 写入，收齐 size 字节即完成。
 */
@Slf4j
@Service
public class FileTransferService {

    /** 在每个 P2pClient 上注册的处理器名（与 MessageRouter 中 FILE_ 前缀的路由键一致） */
    public static final String HANDLER_NAME = "file-transfer";

    /**
     * Payload bytes per FILE_DATA message, 61440. A 150000-byte file goes out as 61440, 61440 and
     * 27120 bytes at offsets 0, 61440 and 122880.
     */
    private static final int CHUNK_SIZE = 60 * 1024;
    /** 等待对端应答的超时（秒） */
    private static final long REPLY_TIMEOUT_SEC = 30;
    /**
     * Serialises list replies and upload request bodies, and parses list and upload JSON.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Used only by send to reach the default client, so every outgoing message depends on that
     * client being up.
     */
    @Autowired
    private P2pNetworkService p2pNetworkService;

    /** 所有传输任务（本节点发起的，以及为对端服务的），key = taskId */
    private final Map<String, Transfer> transfers = new ConcurrentHashMap<>();
    /** 等待对端目录列表应答，key = 请求ID */
    private final Map<String, CompletableFuture<String>> pendingLists = new ConcurrentHashMap<>();
    /**
     * Each accepted FILE_READY runs one sendFile loop here, so several transfers can stream at
     * once. Daemon threads do not hold the JVM open, and destroy interrupts them.
     */
    private final ExecutorService senders = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "file-transfer-send");
        t.setDaemon(true);
        return t;
    });

    /** 本节点发送文件数据的速度上限（字节/秒，0=不限速） */
    private volatile long maxUploadSpeedBytesPerSec;

    /**
     * uploadFile returns this instead of throwing; success only means the request went out, not
     * that the file arrived.
     */
    public static class UploadResult {
        public boolean success;
        /** 成功时为任务ID，失败时为错误信息 */
        public String message;

        public UploadResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    /**
     * Fields are volatile because send threads, message threads and progress pollers read them
     * without a lock. Status changes are made inside synchronized blocks on the owning Transfer.
     */
    public static class TransferProgress {
        /** pending / transferring / completed / failed / cancelled */
        public volatile String status = "pending";
        public volatile String fileName;
        public volatile long fileSize;
        public volatile long bytesTransferred;
        public volatile String errorMsg;
        /**
         * Set when the owning Transfer is built, because a TransferProgress is created in
         * Transfer's field initialiser.
         */
        public final long startTime = System.currentTimeMillis();
    }

    /**
     * Snapshot of a completed receive built by getDownloadInfo; path is where the bytes were
     * written.
     */
    public static class DownloadFileInfo {
        public String fileName;
        public long size;
        public Path path;
    }

    /** 一个传输任务：本节点发送 file，或接收数据写入 file */
    private static class Transfer {
        /**
         * Incoming task messages are acted on only when their source peer equals this id.
         */
        final String peerId;
        final boolean receiving;
        final Path file;
        final TransferProgress progress = new TransferProgress();
        /**
         * Sum of bytes written, independent of arrival order. Completion is judged from this sum,
         * not from the highest offset seen.
         */
        final AtomicLong received = new AtomicLong();
        /**
         * Stays null until startReceiving opens it, and sending transfers never open it, so finish
         * closes it only when it is set.
         */
        volatile FileChannel channel;

        Transfer(String peerId, boolean receiving, Path file, String fileName, long size) {
            this.peerId = peerId;
            this.receiving = receiving;
            this.file = file;
            progress.fileName = fileName;
            progress.fileSize = size;
        }
    }

    @PreDestroy
    public void destroy() {
        // Interrupts running sendFile threads; one sleeping for the speed limit gets
        // InterruptedException and aborts its task as failed.
        senders.shutdownNow();
    }

    // ==================== 本节点发起 ====================

    /**
     * 请求对端 path 目录的列表，返回对端的 JSON 应答
     */
    public String requestFileList(String peerId, String path) throws Exception {
        String reqId = UUID.randomUUID().toString();
        CompletableFuture<String> future = new CompletableFuture<>();
        // The future is stored before the request is sent so that a fast reply always finds it.
        pendingLists.put(reqId, future);
        try {
            send(peerId, path.getBytes(StandardCharsets.UTF_8), "FILE_LIST", reqId);
            // Blocks for up to 30 seconds; a TimeoutException reaches the caller. The finally
            // block removes the entry, so a late reply finds no future and is dropped.
            String json = future.get(REPLY_TIMEOUT_SEC, TimeUnit.SECONDS);
            // listFolder on the peer reports failures as an "error" field instead of a file list;
            // that is turned into an IOException here.
            JsonNode error = MAPPER.readTree(json).get("error");
            if (error != null) {
                throw new IOException(error.asText());
            }
            return json;
        } finally {
            pendingLists.remove(reqId);
        }
    }

    /**
     * 开始把本地文件上传到对端的 remotePath 目录（同名），立即返回
     */
    public UploadResult uploadFile(String peerId, String localFilePath, String remotePath) {
        try {
            Path file = Path.of(localFilePath);
            String name = file.getFileName().toString();
            // A missing or unreadable local file makes Files.size throw; the catch below turns
            // that into a failed UploadResult.
            Transfer t = new Transfer(peerId, false, file, name, Files.size(file));
            // Starts the 30-second wait for the peer's FILE_READY.
            String taskId = register(t);
            byte[] body = MAPPER.writeValueAsBytes(Map.of("path", remotePath, "name", name));
            // The header carries the task id and the byte count, e.g. FILE_UPLOAD:<taskId>:1024:,
            // and the JSON body names the remote directory and file name.
            send(peerId, body, "FILE_UPLOAD", taskId, String.valueOf(t.progress.fileSize));
            return new UploadResult(true, taskId);
        } catch (Exception e) {
            log.error("[文件传输] 上传失败: peer={}, file={}", peerId, localFilePath, e);
            return new UploadResult(false, e.getMessage());
        }
    }

    /**
     * 开始从对端下载 remotePath 到本地临时文件，返回任务ID
     */
    public String requestFileDownload(String peerId, String remotePath) throws IOException {
        // The bytes land in a temp file; finish deletes it unless the task completes.
        Path tmp = Files.createTempFile("p2p-download-", ".tmp");
        // Keeps the text after the last '/' or '\\', so "C:\\data\\a.txt" gives "a.txt"; with no
        // separator both indexes are -1, and -1 + 1 = 0 keeps the whole string.
        String name = remotePath.substring(Math.max(remotePath.lastIndexOf('/'), remotePath.lastIndexOf('\\')) + 1);
        // Size 0 is a placeholder; the peer's FILE_OFFER supplies the real size and name.
        String taskId = register(new Transfer(peerId, true, tmp, name, 0));
        // If send throws here, the task is already registered, so the timer fails it after 30
        // seconds and finish deletes the temp file.
        send(peerId, remotePath.getBytes(StandardCharsets.UTF_8), "FILE_DOWNLOAD", taskId);
        return taskId;
    }

    public TransferProgress getProgress(String taskId) {
        Transfer t = transfers.get(taskId);
        // Returns the live progress object, so callers see later updates; null for an unknown
        // task.
        return t == null ? null : t.progress;
    }

    public byte[] getDownloadResult(String taskId) throws IOException {
        // Loads the whole file into memory; an unfinished or unknown task throws
        // IllegalStateException from getDownloadInfo.
        return Files.readAllBytes(getDownloadInfo(taskId).path);
    }

    public DownloadFileInfo getDownloadInfo(String taskId) {
        Transfer t = transfers.get(taskId);
        // Any receiving task qualifies once completed, including an upload this node accepted from
        // a peer, whose path is then the destination file.
        if (t == null || !t.receiving || !"completed".equals(t.progress.status)) {
            throw new IllegalStateException("下载未完成或任务不存在: " + taskId);
        }
        DownloadFileInfo info = new DownloadFileInfo();
        info.fileName = t.progress.fileName;
        info.size = t.progress.fileSize;
        info.path = t.file;
        return info;
    }

    /**
     * 取消进行中的传输，并通知对端停止
     */
    public void cancelTransfer(String taskId) {
        Transfer t = transfers.get(taskId);
        if (t != null) {
            // For a task that has already ended, finish returns false inside abort, so nothing is
            // sent to the peer.
            abort(taskId, t, "cancelled", null);
        }
    }

    public long getMaxUploadSpeedBytesPerSec() {
        return maxUploadSpeedBytesPerSec;
    }

    public void setMaxUploadSpeedBytesPerSec(long bytesPerSec) {
        // Negative input is clamped to 0, which sendFile treats as no limit.
        maxUploadSpeedBytesPerSec = Math.max(0, bytesPerSec);
    }

    // ==================== 消息处理（本节点与对端共用） ====================

    /**
     * 处理 FILE_ 开头的消息，注册在每个 P2pClient 上；异常只记录，不抛出（否则消息会落入文本消息队列）
     */
    public void handleMessage(byte[] data) {
        // A null source id means the message cannot be tied to a peer, and it is dropped below.
        String peerId = P2pClient.getMessageSourcePeerId();
        int headerEnd = 0;
        // Finds the first newline; bytes before it are the header and bytes after it are the body.
        while (headerEnd < data.length && data[headerEnd] != '\n') {
            headerEnd++;
        }
        // A packet with no newline has no body separator and is ignored.
        if (peerId == null || headerEnd == data.length) {
            log.warn("[文件传输] 消息来源未知或格式错误，忽略");
            return;
        }
        // String.split drops trailing empty strings, so "FILE_DATA:abc:61440:" gives three fields.
        // A message with too few fields throws ArrayIndexOutOfBoundsException, which the catch
        // below logs.
        String[] h = new String(data, 0, headerEnd, StandardCharsets.UTF_8).split(":");
        int bodyStart = headerEnd + 1;
        try {
            switch (h[0]) {
                // Listing is answered inline on this thread; listFolder reports bad paths in the
                // reply rather than throwing.
                case "FILE_LIST" -> send(peerId, listFolder(text(data, bodyStart)), "FILE_LIST_RESP", h[1]);
                case "FILE_LIST_RESP" -> {
                    // No future means the requester already timed out or never asked, so the reply
                    // is discarded.
                    CompletableFuture<String> future = pendingLists.get(h[1]);
                    if (future != null) {
                        future.complete(text(data, bodyStart));
                    }
                }
                // A non-numeric size raises NumberFormatException, which is logged, and no reply
                // is sent.
                case "FILE_UPLOAD" -> acceptUpload(peerId, h[1], Long.parseLong(h[2]), text(data, bodyStart));
                case "FILE_DOWNLOAD" -> serveDownload(peerId, h[1], text(data, bodyStart));
                default -> {
                    // All other types are per-task messages keyed by taskId. A mismatched sender
                    // is ignored, so one peer cannot drive another peer's task.
                    Transfer t = transfers.get(h[1]);
                    if (t == null || !t.peerId.equals(peerId)) {
                        log.debug("[文件传输] 未知任务，忽略: {} {}", h[0], h[1]);
                        return;
                    }
                    handleTaskMessage(h, t, data, bodyStart);
                }
            }
        } catch (Exception e) {
            log.error("[文件传输] 处理 {} 失败: {}", h[0], e.getMessage(), e);
        }
    }

    private void handleTaskMessage(String[] h, Transfer t, byte[] data, int bodyStart) throws IOException {
        String taskId = h[1];
        switch (h[0]) {
            case "FILE_OFFER" -> {
                // Runs on the downloading side: takes the real size and name from the offer, then
                // opens the temp file and answers FILE_READY.
                t.progress.fileSize = Long.parseLong(h[2]);
                t.progress.fileName = text(data, bodyStart);
                startReceiving(taskId, t);
            }
            case "FILE_READY" -> {
                // Only the first FILE_READY seen while pending starts a send. A duplicate, or one
                // arriving after a cancel or timeout, starts nothing. Moving to transferring also
                // stops register's timer from failing the task.
                synchronized (t) {
                    if (!"pending".equals(t.progress.status)) {
                        return;
                    }
                    t.progress.status = "transferring";
                }
                senders.execute(() -> sendFile(taskId, t));
            }
            // Wraps the body in place without copying; the offset comes from the third header
            // field.
            case "FILE_DATA" -> writeChunk(taskId, t, Long.parseLong(h[2]), ByteBuffer.wrap(data, bodyStart, data.length - bodyStart));
            // Sender side: the receiver has all the bytes; finish ignores this if the task already
            // ended.
            case "FILE_DONE" -> finish(t, "completed", null);
            // Takes cancelled or failed from the header as the local status. finish does not send
            // anything back, so two nodes never bounce FILE_STOP messages.
            case "FILE_STOP" -> finish(t, h[2], bodyStart == data.length ? null : text(data, bodyStart));
            default -> log.warn("[文件传输] 未知消息类型: {}", h[0]);
        }
    }

    /**
     * 列出本机目录，返回应答 JSON（出错时为 {error}）
     */
    private byte[] listFolder(String path) throws IOException {
        // LinkedHashMap keeps the JSON keys in insertion order: files, resolvedPath, writable.
        Map<String, Object> result = new LinkedHashMap<>();
        try {
            // An empty path means the filesystem root; relative paths resolve against the process
            // working directory, and normalize collapses "..", so "/home/a/../b" becomes
            // "/home/b".
            Path dir = Path.of(path.isEmpty() ? "/" : path).toAbsolutePath().normalize();
            if (!Files.isDirectory(dir)) {
                throw new IOException("目录不存在: " + dir);
            }
            if (!Files.isReadable(dir)) {
                throw new IOException("目录不可读: " + dir);
            }
            List<Map<String, Object>> files = new ArrayList<>();
            try (Stream<Path> entries = Files.list(dir)) {
                // Entries are sorted by path before being turned into maps; one map per entry.
                entries.sorted().map(Path::toFile).forEach(f -> files.add(Map.of(
                        "name", f.getName(),
                        "directory", f.isDirectory(),
                        "size", f.length(),
                        "lastModified", f.lastModified())));
            }
            result.put("files", files);
            result.put("resolvedPath", dir.toString());
            result.put("writable", Files.isWritable(dir));
        } catch (Exception e) {
            // Any failure, including I/O while listing, becomes {"error": message}, which
            // requestFileList turns into an IOException.
            result.put("error", e.getMessage());
        }
        return MAPPER.writeValueAsBytes(result);
    }

    /** 对端上传：在目标目录建同名文件后回复 FILE_READY */
    private void acceptUpload(String peerId, String taskId, long size, String body) throws IOException {
        JsonNode req = MAPPER.readTree(body);
        // A body without "path" throws NullPointerException; handleMessage logs it, no reply is
        // sent, and the uploader fails after its 30-second wait.
        Path dir = Path.of(req.get("path").asText()).toAbsolutePath().normalize();
        if (!Files.isDirectory(dir) || !Files.isWritable(dir)) {
            // Refusal records no Transfer; the uploader's FILE_STOP branch marks its task failed
            // with this text.
            send(peerId, ("目标目录不存在或不可写: " + dir).getBytes(StandardCharsets.UTF_8), "FILE_STOP", taskId, "failed");
            return;
        }
        // 只取文件名部分，防止写出目标目录之外
        String name = new File(req.get("name").asText()).getName();
        // An existing file with this name is truncated when startReceiving opens it.
        Transfer t = new Transfer(peerId, true, dir.resolve(name), name, size);
        // Stored under the uploader's taskId, so both nodes key the task the same way.
        transfers.put(taskId, t);
        log.info("[文件传输] 接收对端 {} 上传: {} ({} bytes)", peerId, t.file, size);
        // Sends FILE_READY, which makes the uploader start its sendFile loop.
        startReceiving(taskId, t);
    }

    /** 对端下载：校验文件后回复 FILE_OFFER，等待 FILE_READY 再发送 */
    private void serveDownload(String peerId, String taskId, String path) throws IOException {
        Path file = Path.of(path).toAbsolutePath().normalize();
        if (!Files.isRegularFile(file) || !Files.isReadable(file)) {
            send(peerId, ("文件不存在或不可读: " + file).getBytes(StandardCharsets.UTF_8), "FILE_STOP", taskId, "failed");
            return;
        }
        // Sending side with no timer; it stays pending until the requester answers FILE_READY.
        Transfer t = new Transfer(peerId, false, file, file.getFileName().toString(), Files.size(file));
        transfers.put(taskId, t);
        log.info("[文件传输] 对端 {} 下载: {} ({} bytes)", peerId, file, t.progress.fileSize);
        // The size goes in the header and the bare file name in the body; FILE_OFFER on the
        // requester then opens its temp file.
        send(peerId, t.progress.fileName.getBytes(StandardCharsets.UTF_8), "FILE_OFFER", taskId, String.valueOf(t.progress.fileSize));
    }

    // ==================== 传输 ====================

    /** 登记本节点发起的任务；对端 30 秒内未应答则判定失败 */
    private String register(Transfer t) {
        // Random UUIDs serve as task ids on both nodes.
        String taskId = UUID.randomUUID().toString();
        transfers.put(taskId, t);
        // Runs once on the common pool after 30 seconds. The check and abort hold the Transfer's
        // lock, so a FILE_READY or startReceiving racing with it is seen either before or after,
        // never halfway. Once transferring, no overall timeout applies.
        CompletableFuture.delayedExecutor(REPLY_TIMEOUT_SEC, TimeUnit.SECONDS).execute(() -> {
            synchronized (t) {
                if ("pending".equals(t.progress.status)) {
                    abort(taskId, t, "failed", "对端未在" + REPLY_TIMEOUT_SEC + "秒内响应");
                }
            }
        });
        return taskId;
    }

    /** 打开接收文件并通知发送方开始；空文件直接完成 */
    private void startReceiving(String taskId, Transfer t) throws IOException {
        // Guards against a repeated FILE_OFFER or one arriving after a timeout or cancel.
        synchronized (t) {
            if (!"pending".equals(t.progress.status)) {
                return;
            }
            // The channel is opened before the status changes, so a task seen as transferring
            // always has a channel to write to.
            t.channel = FileChannel.open(t.file, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING);
            t.progress.status = "transferring";
        }
        // FILE_READY goes out only after the file is open, so data the sender sends next can be
        // written.
        send(t.peerId, new byte[0], "FILE_READY", taskId);
        // A zero-length write runs the completion check: for a 0-byte file, 0 >= 0, so the task
        // completes and FILE_DONE is sent at once; for larger files it changes nothing.
        writeChunk(taskId, t, 0, ByteBuffer.allocate(0));
    }

    /** 按 offset 写入分片，收齐后完成并回复 FILE_DONE */
    private void writeChunk(String taskId, Transfer t, long offset, ByteBuffer chunk) throws IOException {
        // Captured before writing because writing consumes the buffer's remaining bytes.
        int len = chunk.remaining();
        try {
            while (chunk.hasRemaining()) {
                // Positional writes do not move the channel position, so out-of-order chunks land
                // at their own offsets; the loop covers partial writes.
                offset += t.channel.write(chunk, offset);
            }
        } catch (IOException e) {
            // A write that fails after the task ended, for example on a channel closed by cancel,
            // is dropped without a second abort.
            if ("transferring".equals(t.progress.status)) {
                abort(taskId, t, "failed", "写入失败: " + e.getMessage());
            }
            return;
        }
        // With size 150000 and chunks of 61440, 27120 and 61440 arriving in that order, the total
        // goes 61440, 88560, 150000, and the third one completes the task whatever the order.
        t.progress.bytesTransferred = t.received.addAndGet(len);
        // finish returns true for only one caller, so two threads crossing the size together still
        // send a single FILE_DONE.
        if (t.progress.bytesTransferred >= t.progress.fileSize && finish(t, "completed", null)) {
            log.info("[文件传输] 接收完成: {} ({} bytes)", t.file, t.progress.fileSize);
            send(t.peerId, new byte[0], "FILE_DONE", taskId);
        }
    }

    /** 发送文件数据（发送线程中执行），遵守速度上限 */
    private void sendFile(String taskId, Transfer t) {
        byte[] buf = new byte[CHUNK_SIZE];
        long offset = 0;
        try (InputStream in = Files.newInputStream(t.file)) {
            int n;
            // Status is checked before each chunk, so a cancel or FILE_STOP stops sending after
            // the current chunk. readNBytes fills the buffer except at end of file, so only the
            // last chunk is short.
            while ("transferring".equals(t.progress.status) && (n = in.readNBytes(buf, 0, CHUNK_SIZE)) > 0) {
                long chunkStart = System.currentTimeMillis();
                // A copy is sent because buf is reused for the next read.
                send(t.peerId, Arrays.copyOf(buf, n), "FILE_DATA", taskId, String.valueOf(offset));
                offset += n;
                // Counts bytes sent, not acknowledged; the task stays transferring until FILE_DONE
                // arrives from the receiver.
                t.progress.bytesTransferred = offset;
                long limit = maxUploadSpeedBytesPerSec;
                if (limit > 0) {
                    // Each chunk should take n*1000/limit ms. With limit 122880 and n 61440 that
                    // is 500 ms, so if sending took 120 ms it sleeps 380. The limit is reread per
                    // chunk, so a change applies mid-transfer.
                    Thread.sleep(Math.max(0, n * 1000L / limit - (System.currentTimeMillis() - chunkStart)));
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before recording the failure.
            Thread.currentThread().interrupt();
            abort(taskId, t, "failed", "发送被中断");
        } catch (Exception e) {
            log.error("[文件传输] 发送失败: task={}, file={}", taskId, t.file, e);
            abort(taskId, t, "failed", "发送失败: " + e.getMessage());
        }
    }

    /** 本端结束任务并通知对端停止 */
    private void abort(String taskId, Transfer t, String status, String errorMsg) {
        // Only the call that actually ends the task notifies the peer, so repeated cancels send
        // one FILE_STOP.
        if (finish(t, status, errorMsg)) {
            byte[] reason = errorMsg == null ? new byte[0] : errorMsg.getBytes(StandardCharsets.UTF_8);
            // The status goes in the third header field, which the peer's FILE_STOP branch adopts
            // as its own status.
            send(t.peerId, reason, "FILE_STOP", taskId, status);
        }
    }

    /**
     * 进入终态（仅一次）：关闭文件，未完成的接收文件删除
     *
     * @return 本次是否改变了状态
     */
    private boolean finish(Transfer t, String status, String errorMsg) {
        synchronized (t) {
            // Any status other than pending or transferring is terminal.
            if (!"pending".equals(t.progress.status) && !"transferring".equals(t.progress.status)) {
                return false;
            }
            t.progress.status = status;
            t.progress.errorMsg = errorMsg;
            try {
                if (t.channel != null) {
                    t.channel.close();
                }
                // A receiving task that did not complete deletes what it wrote: the temp file for
                // a download, or the destination file for an accepted upload.
                if (t.receiving && !"completed".equals(status)) {
                    Files.deleteIfExists(t.file);
                }
            } catch (IOException e) {
                log.warn("[文件传输] 清理文件失败: {} - {}", t.file, e.getMessage());
            }
        }
        // Logged outside the lock to keep the critical section short.
        if (errorMsg != null) {
            log.warn("[文件传输] 任务{}: {} - {}", status, t.file, errorMsg);
        }
        return true;
    }

    private static String text(byte[] data, int from) {
        // Decodes from index from to the end; from equal to the length gives an empty string.
        return new String(data, from, data.length - from, StandardCharsets.UTF_8);
    }

    /** 发送 FILE_ 消息：字段以 ':' 连接，":\n" 后接消息体 */
    private void send(String peerId, byte[] body, String... fields) {
        P2pClient client = p2pNetworkService.getDefaultClient();
        if (client == null) {
            // handleMessage catches this and logs it; local callers see it thrown.
            throw new IllegalStateException("P2P 客户端未启动");
        }
        // Fields ("FILE_DATA", id, "61440") give "FILE_DATA:id:61440:\n", with a colon before the
        // newline.
        byte[] header = (String.join(":", fields) + ":\n").getBytes(StandardCharsets.UTF_8);
        // One allocation: copyOf sizes the array for header plus body, and the body is copied in
        // after the header.
        byte[] packet = Arrays.copyOf(header, header.length + body.length);
        System.arraycopy(body, 0, packet, header.length, body.length);
        client.sendData(peerId, packet);
    }
}
