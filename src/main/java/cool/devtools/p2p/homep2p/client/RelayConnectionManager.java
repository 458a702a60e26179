package cool.devtools.p2p.homep2p.client;

import cool.devtools.p2p.homep2p.model.P2pMessage;
import cool.devtools.p2p.homep2p.nat.NatInfo;
import cool.devtools.p2p.homep2p.transport.MessageCodec;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * 中继连接管理器。
 * <p>
 * 负责管理与中继服务器之间的连接生命周期，包括连接建立、注册、
 * 心跳维持以及中继不可用时的自动重连。同时提供通过中继转发数据的能力。
 * </p>
 */
@Slf4j
public class RelayConnectionManager {

	private static final long HEARTBEAT_INTERVAL = 30000; // 30秒心跳
	private static final int MAX_RECONNECT_RETRIES = 50; // 中继最大重连次数
	private static final long INITIAL_RECONNECT_DELAY_MS = 2000;
	private static final long MAX_RECONNECT_DELAY_MS = 30000;

	/** 中继心跳 ACK 超时阈值：超过此时间未收到 ACK 即判定通道假死 */
	private static final long HEARTBEAT_ACK_TIMEOUT_MS = HEARTBEAT_INTERVAL * 3;

	/** 本地 PeerId */
	private final String peerId;

	/** 中继服务器 IP */
	private final String relayServerIp;

	/** 中继服务器端口 */
	private final int relayServerPort;

	/** 事件循环组 */
	private EventLoopGroup eventLoopGroup;

	/** 本地 NAT 信息提供者 */
	private final Supplier<NatInfo> localNatInfoSupplier;

	/** 中继断开时的回调 */
	private final Consumer<RelayConnectionManager> onRelayDisconnectedCallback;

	/** 中继连接通道 */
	@Getter
	private volatile Channel relayChannel;

	/** 连接密码 MD5 提供者 */
	private final Supplier<String> passwordMd5Supplier;

	/** 流量统计提供者：[上传字节数, 下载字节数]，随心跳上报 */
	@Setter
	private Supplier<long[]> trafficStatsSupplier;

	/** 心跳定时任务 */
	private ScheduledFuture<?> heartbeatFuture;

	/** 中继心跳 ACK 最后收到时间（假死检测用） */
	private volatile long lastHeartbeatAckTime = System.currentTimeMillis();

	/** 心跳 ACK 是否已启用（收到过 ACK 后才开启超时检测） */
	private volatile boolean heartbeatAckSupported = false;

	/** 心跳是否启用（用于在发现坏连接后立即停止心跳，避免空跑） */
	@Setter
	private volatile boolean heartbeatEnabled = true;

	/** 重连中标志 */
	@Getter
	private final AtomicBoolean isRestarting = new AtomicBoolean(false);

	/**
	 * 中继写缓冲队列。
	 * <p>
	 * 消息入队后若 drainScheduled 标志位可抢占则调度 drain 任务。
	 * drain 任务在 eventLoop 线程中批量出队：每次抓取当前所有消息，逐条 channel.write()，最后 flush()，
	 * 批内只 flush 一次。
	 */
	private final ConcurrentLinkedQueue<P2pMessage> writeBuffer = new ConcurrentLinkedQueue<>();

	/**
	 * drain 调度标志：true 表示有 drain 任务在 eventLoop 队列中或正在执行。
	 * sendDataViaRelay 入队后 CAS 抢占此位，保证任意时刻最多只有一个 drain 任务。
	 */
	private final AtomicBoolean drainScheduled = new AtomicBoolean(false);

	/** 中继通道写失败标记：由 drain 任务在写出异常时置 true，之后 sendDataViaRelay 直接返回 false */
	private volatile boolean relayWriteFailed = false;

	/**
	 * 构造 RelayConnectionManager 实例。
	 *
	 * @param peerId                   本地 PeerId
	 * @param relayServerIp            中继服务器 IP
	 * @param relayServerPort          中继服务器端口
	 * @param eventLoopGroup           事件循环组
	 * @param localNatInfoSupplier     本地 NAT 信息提供者
	 * @param onRelayDisconnectedCallback 中继断开时的回调
	 * @param passwordMd5Supplier      连接密码 MD5 提供者
	 */
	public RelayConnectionManager(String peerId, String relayServerIp, int relayServerPort,
			EventLoopGroup eventLoopGroup, Supplier<NatInfo> localNatInfoSupplier,
			Consumer<RelayConnectionManager> onRelayDisconnectedCallback,
			Supplier<String> passwordMd5Supplier) {
		this.peerId = peerId;
		this.relayServerIp = relayServerIp;
		this.relayServerPort = relayServerPort;
		this.eventLoopGroup = eventLoopGroup;
		this.localNatInfoSupplier = localNatInfoSupplier;
		this.onRelayDisconnectedCallback = onRelayDisconnectedCallback;
		this.passwordMd5Supplier = passwordMd5Supplier;
	}

	/**
	 * 连接中继服务器。
	 * <p>
	 * 失败时使用指数退避重试，最多 {@value #MAX_RECONNECT_RETRIES} 次。
	 * </p>
	 *
	 * @param clientHandler 客户端业务处理器
	 */
	public void connectToRelay(P2pClientHandler clientHandler) {
		int attempt = 0;
		long delay = INITIAL_RECONNECT_DELAY_MS;
		Exception lastException = null;

		// At most 50 attempts. With the delay capped at 30 s, the sleeps add up to about 23.5
		// minutes, 2+4+8+16 s plus 45 × 30 s, and this thread is blocked for all of that time.
		while (attempt < MAX_RECONNECT_RETRIES) {
			// 另一轮重连（如手动重连）已建立中继通道时停止本轮，每个客户端只保留一条中继连接
			if (isActive()) {
				log.info("中继通道已建立，停止本轮重连 (attempt {}/{})", attempt, MAX_RECONNECT_RETRIES);
				return;
			}
			attempt++;
			ChannelFuture future = null;
			try {
				Bootstrap bootstrap = new Bootstrap();
				bootstrap.group(eventLoopGroup).channel(NioSocketChannel.class)
						.handler(new ChannelInitializer<SocketChannel>() {
							@Override
							protected void initChannel(SocketChannel ch) {
								ch.pipeline().addLast(new MessageCodec.Decoder(), new MessageCodec.Encoder(),
										clientHandler);
							}
						});

				future = bootstrap.connect(relayServerIp, relayServerPort);
				future.sync();
				relayChannel = future.channel();
				relayWriteFailed = false; // 重新建立通道后重置写失败标记
				// 重置心跳 ACK 状态：避免上一轮连接的 lastAck 让新连接误判假死；
				// heartbeatAckSupported 重置后由新连接的 ack 重新点亮。
				heartbeatAckSupported = false;
				lastHeartbeatAckTime = System.currentTimeMillis();
				log.info("Connected to relay server {}:{} (attempt {}/{})", relayServerIp, relayServerPort, attempt,
						MAX_RECONNECT_RETRIES);
				// 发送注册消息（失败则继续重试）
				registerToRelay();
				startHeartbeat();
				return;
			} catch (InterruptedException e) {
				log.error("Failed to connect to relay server (attempt {}/{}): interrupted", attempt,
						MAX_RECONNECT_RETRIES);
				Thread.currentThread().interrupt();
				return;
			} catch (Exception e) {
				lastException = e;
				// 已连上但注册失败：关闭本轮通道，避免重试后遗留打开的连接
				if (future != null && future.channel().isOpen()) {
					future.channel().close();
				}
				// No sleep after the last attempt. The loop falls through to the final error log.
				if (attempt < MAX_RECONNECT_RETRIES) {
					log.warn("中继连接失败 (attempt {}/{}), {}ms 后重试: {}", attempt, MAX_RECONNECT_RETRIES, delay,
							e.getMessage());
					try {
						Thread.sleep(delay);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
						return;
					}
					// 指数退避：2s -> 4s -> 8s -> ... -> 30s（封顶）
					delay = Math.min(delay * 2, MAX_RECONNECT_DELAY_MS);
				}
			}
		}

		log.error("无法连接中继服务器 {}:{} (已重试 {} 次): {}", relayServerIp, relayServerPort, MAX_RECONNECT_RETRIES,
				lastException != null ? lastException.getMessage() : "unknown");
	}

	/**
	 * 发送注册消息到中继服务器。
	 * <p>
	 * 构造包含本地 NAT 信息、密码 MD5、心跳 ACK 支持标记的 REGISTER 消息，
	 * 同步写入通道并等待完成。
	 * </p>
	 */
	public void registerToRelay() {
		// Throws rather than returning quietly, so connectToRelay treats a channel that dropped
		// right after connect as a failed attempt.
		if (relayChannel == null || !relayChannel.isActive()) {
			log.error("Cannot register to relay: channel is not active");
			throw new IllegalStateException("Relay channel is not active");
		}

		P2pMessage registerMsg = P2pMessage.builder().type(P2pMessage.MessageType.REGISTER).sourceId(peerId)
				.natInfo(localNatInfoSupplier.get())
				.passwordMd5(passwordMd5Supplier != null ? passwordMd5Supplier.get() : null).supportHeartbeatAck(true)
				.timestamp(System.currentTimeMillis()).build();

		try {
			// 同步等待注册消息写入完成
			relayChannel.writeAndFlush(registerMsg).sync();
			log.info("Registration message sent to relay server");
		} catch (InterruptedException e) {
			log.error("Failed to send registration message: {}", e.getMessage());
			Thread.currentThread().interrupt();
			throw new RuntimeException("Registration interrupted", e);
		} catch (Exception e) {
			log.error("Failed to send registration message: {}", e.getMessage(), e);
			throw new RuntimeException("Registration failed: " + e.getMessage(), e);
		}
	}

	/**
	 * 发送消息到中继服务器。
	 *
	 * @param msg 消息对象
	 */
	public void sendMessage(P2pMessage msg) {
		// Messages sent while the channel is down are dropped, not queued. The channel is read once,
		// so a concurrent closeChannel cannot null it between the check and the write.
		Channel ch = relayChannel;
		if (ch != null && ch.isActive()) {
			ch.writeAndFlush(msg);
		} else {
			log.warn("Cannot send message to relay: channel is not active");
		}
	}

	/**
	 * 启动中继心跳任务。
	 * <p>
	 * 每 {@value #HEARTBEAT_INTERVAL} 毫秒发送一次心跳，携带本地 NAT 信息、
	 * 流量统计等。如果中继 ACK 超时或通道失效，触发自动重连。
	 * </p>
	 */
	public void startHeartbeat() {
		if (eventLoopGroup == null || eventLoopGroup.isShutdown()) {
			return;
		}
		// 取消旧的心跳任务，防止多次 startHeartbeat 调用产生重复定时任务
		if (heartbeatFuture != null && !heartbeatFuture.isCancelled()) {
			heartbeatFuture.cancel(false);
		}
		heartbeatEnabled = true;
		heartbeatFuture = eventLoopGroup.scheduleAtFixedRate(() -> {
			// 心跳已被禁用，退出本次执行
			if (!heartbeatEnabled) {
				log.debug("心跳已被禁用，退出心跳循环");
				return;
			}
			// Read once: a concurrent closeChannel nulling the field would otherwise throw here and
			// end the fixed-rate task for good.
			Channel ch = relayChannel;
			if (ch != null && ch.isActive()) {
				// 收到过第一次 ACK 才开启超时判断
				if (heartbeatAckSupported
						&& System.currentTimeMillis() - lastHeartbeatAckTime > HEARTBEAT_ACK_TIMEOUT_MS) {
					log.warn("中继心跳 ACK 超时({}s)，判定通道假死，触发重连",
							HEARTBEAT_ACK_TIMEOUT_MS / 1000);
					// Skipped while a restart is already in progress, so one dead channel does not
					// fire the disconnect callback on every tick.
					if (!isRestarting.get()) {
						triggerRelayDisconnected();
					}
					// No heartbeat is sent on a channel judged dead. The task keeps running until
					// it is cancelled or disabled.
					return;
				}
				P2pMessage.P2pMessageBuilder builder = P2pMessage.builder().type(P2pMessage.MessageType.HEARTBEAT)
						.sourceId(peerId).natInfo(localNatInfoSupplier.get()).timestamp(System.currentTimeMillis());
				// 附带流量统计（随心跳上报）
				if (trafficStatsSupplier != null) {
					long[] stats = trafficStatsSupplier.get();
					// Index 0 is upload bytes and index 1 is download bytes. A null or too-short
					// array sends the heartbeat without statistics.
					if (stats != null && stats.length >= 2) {
						builder.uploadBytes(stats[0]);
						builder.downloadBytes(stats[1]);
					}
				}
				P2pMessage heartbeat = builder.build();
				try {
					ch.writeAndFlush(heartbeat).addListener(f -> {
						// 发送失败仅记录日志；重连由通道失效或 ACK 超时检测触发
						if (f.isSuccess()) {
							log.debug("中继心跳已发送: peer={}", peerId);
						} else {
							log.error("Heartbeat send failed: {}",
								f.cause() != null ? f.cause().getMessage() : "unknown");
						}
					});
				} catch (Exception e) {
					log.error("Heartbeat send failed: {}", e.getMessage());
				}
			} else {
				// 中继通道失效，主动触发重连
				log.warn("中继通道失效，无法发送心跳，触发重连机制");
				if (!isRestarting.get()) {
					triggerRelayDisconnected();
				}
			}
		}, HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL, TimeUnit.MILLISECONDS);
		log.info("中继心跳已启动");
	}

	/**
	 * 收到中继心跳 ACK 时调用，刷新存活时间戳并激活 ACK 超时检测。
	 */
	public void onHeartbeatAck() {
		lastHeartbeatAckTime = System.currentTimeMillis();
		if (!heartbeatAckSupported) {
			heartbeatAckSupported = true;
			log.info("中继心跳 ACK 检测已启用（假死自动重连生效）");
		}
	}

	/**
	 * 停止中继心跳任务。
	 */
	public void stopHeartbeat() {
		heartbeatEnabled = false; // 立即禁用心跳，同时让运行中的回调退出
		if (heartbeatFuture != null && !heartbeatFuture.isCancelled()) {
			heartbeatFuture.cancel(false);
			heartbeatFuture = null;
		}
		log.info("中继心跳任务已停止");
	}

	/**
	 * 判断中继通道是否活跃。
	 *
	 * @return 通道是否活跃
	 */
	public boolean isActive() {
		Channel ch = relayChannel;
		return ch != null && ch.isActive();
	}

	/**
	 * 通过中继服务器转发数据到目标端。
	 *
	 * @param targetPeerId 目标 PeerId
	 * @param data         原始数据
	 * @return 消息是否已进入中继写缓冲
	 */
	public boolean sendDataViaRelay(String targetPeerId, byte[] data) {
		Channel ch = relayChannel;
		if (ch == null || !ch.isActive()) {
			log.debug("中继通道不可用，无法转发");
			return false;
		}
		// 写失败短路：drain 任务在写出异常时置 true，之后调用快速返回
		if (relayWriteFailed) {
			return false;
		}

		P2pMessage relayMsg = P2pMessage.builder().type(P2pMessage.MessageType.RELAY_DATA).sourceId(peerId)
				.targetId(targetPeerId).payload(data)
				.timestamp(System.currentTimeMillis()).build();
		// 入队 + 按需调度 drain：相比每消息 writeAndFlush，批量 drain 减少 flush 次数
		writeBuffer.add(relayMsg);
		scheduleDrain();
		// True means only that the message was enqueued. It can still be discarded by closeChannel
		// or by a failed batch write.
		return true;
	}

	/**
	 * 在中继 channel 的 eventLoop 线程中调度一个 drain 任务。
	 * <p>
	 * 通过 drainScheduled CAS 保证同一时刻最多只有一个 drain 任务在 eventLoop 队列中。
	 * 若当前已有 drain 任务，直接返回，新消息留在队列等待已调度任务批量捞取。
	 * </p>
	 */
	private void scheduleDrain() {
		// CAS 抢占：未调度则由本次调度，已调度则新消息留队，由在途任务一并捞取
		if (!drainScheduled.compareAndSet(false, true)) {
			return;
		}
		// Take a local copy of the channel so the queued task keeps writing to the channel it
		// checked, even if closeChannel nulls relayChannel or a reconnect replaces it in the
		// meantime.
		Channel ch = relayChannel;
		if (ch == null || !ch.isActive()) {
			// 通道失效：重置标志，剩余消息留在队列，由 startHeartbeat 定时器检测重连
			drainScheduled.set(false);
			return;
		}
		ch.eventLoop().execute(() -> {
			// 释放标志必须先于拉取队列：确保入队后能正确调度下一轮 drain，避免消息积压无人消费
			drainScheduled.set(false);
			try {
				P2pMessage msg;
				while ((msg = writeBuffer.poll()) != null) {
					ch.write(msg);
				}
				// 批量 flush 一次性提交所有已 write 的消息
				ch.flush();
			} catch (Exception e) {
				relayWriteFailed = true;
				log.error("中继批量写出失败: {}, 原因: {}", peerId, e.getMessage());
			}
		});
	}

	/**
	 * 向中继发送 NAT 信息请求（不阻塞）。
	 *
	 * @param targetPeerId      目标 PeerId
	 * @param localNatInfo      本地 NAT 信息
	 * @param connectPasswordMd5 连接密码 MD5
	 */
	public void requestRemoteNatInfo(String targetPeerId, NatInfo localNatInfo, String connectPasswordMd5) {
		// Returns without sending while the relay is down. The caller is expected to repeat the
		// request later.
		Channel ch = relayChannel;
		if (ch == null || !ch.isActive()) {
			log.debug("中继未就绪，等待中继恢复后重试: {}", targetPeerId);
			return;
		}
		P2pMessage natRequest = P2pMessage.builder().type(P2pMessage.MessageType.NAT_REQUEST).sourceId(peerId)
				.targetId(targetPeerId).natInfo(localNatInfo).passwordMd5(connectPasswordMd5)
				.timestamp(System.currentTimeMillis()).build();
		try {
			ch.writeAndFlush(natRequest).addListener(f -> {
				// 记录发送结果
				if (f.isSuccess()) {
					log.info("发送 NAT 请求给中继: {} -> {}", peerId, targetPeerId);
				} else {
					log.error("Failed to send NAT request: {}",
							f.cause() != null ? f.cause().getMessage() : "unknown");
				}
			});
		} catch (Exception e) {
			log.error("Failed to send NAT request: {}", e.getMessage(), e);
		}
	}

	/**
	 * 触发中继断开回调。
	 */
	public void triggerRelayDisconnected() {
		if (onRelayDisconnectedCallback != null) {
			onRelayDisconnectedCallback.accept(this);
		}
	}

	/**
	 * 关闭中继通道。
	 */
	public void closeChannel() {
		if (relayChannel != null) {
			// 清空写缓冲并释放调度标志：断开后排队的消息无意义，避免重连后把过期数据写出。
			// drainScheduled 必须重置：若 drain 任务在途但 channel 关闭，标志会锁死阻塞后续 scheduleDrain。
			writeBuffer.clear();
			// If a queued drain task later runs on the closed channel, it finds the queue empty or
			// hits a write error. In the error case relayWriteFailed stays true until
			// connectToRelay resets it on the next successful connect.
			drainScheduled.set(false);
			try {
				relayChannel.close();
			} catch (Exception ignored) {
				// 关闭异常忽略
			}
			// Nulling the field makes isActive and every send path report the relay as unavailable
			// until connectToRelay sets a new channel.
			relayChannel = null;
		}
	}

	/**
	 * 更新事件循环组。
	 *
	 * @param eventLoopGroup 新的事件循环组
	 */
	public void updateEventLoopGroup(EventLoopGroup eventLoopGroup) {
		// Affects only later connects and heartbeats. A heartbeat already scheduled keeps running
		// on the old group until it is cancelled.
		this.eventLoopGroup = eventLoopGroup;
	}

}
