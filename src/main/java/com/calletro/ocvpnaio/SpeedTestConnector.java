package com.calletro.ocvpnaio;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens count parallel connections that feed one tracker, so progress, speed and completion
 * reflect the combined bytes.
 */
public class SpeedTestConnector {
	List<TestChannel> connections = new ArrayList<TestChannel>();
	
	public void startConnections(String host, int port, String remote, int count, SpeedTestService.SpeedResultTracker listener) {
		ProgressTracker tracker = new ProgressTracker();
		tracker.listener = listener;
		
		// All connections report into one shared tracker
		for (int i = 0; i < count; i++) {
			connections.add(new TestChannel(host, port, remote, i, tracker));
		}
	}
	
	static class TestChannel {
		/**
		 * Each connection owns a single-thread event loop, which is shut down in close.
		 */
		NioEventLoopGroup eventLoopGroup = new NioEventLoopGroup(1);
		ChannelFuture future;
		
		public TestChannel(String host, int port, String remote, int index, ProgressTracker tracker) {
			try {
				Bootstrap b = new Bootstrap();
				b.group(eventLoopGroup);
				b.channel(NioSocketChannel.class);
				b.handler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) throws Exception {
						ch.pipeline().addLast(new SpeedTestHandler(index, tracker, TestChannel.this));
					}
				});
				
				// connect is asynchronous, so the constructor returns before the channel is
				// connected.
				future = b.connect(host, port);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Blocks until the channel has closed. The event loop is shut down even if the wait is
		 * interrupted.
		 */
		public void close() {
			try {
				future.channel().close();
				future.channel().closeFuture().sync();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				eventLoopGroup.shutdownGracefully();
			}
		}
	}
	
	public static class ProgressTracker {
		
		public SpeedTestService.SpeedResultTracker listener;
		
		/**
		 * -1 marks a length that is not yet known.
		 */
		public Long targetBytes = -1L;
		public long bytesRead = 0;
		
		public long startTime;
		
		public float speed;
		
		long createdAt;
		
		public volatile boolean finished = false;
		
		public ProgressTracker() {
			startTime = System.currentTimeMillis();
			createdAt = System.currentTimeMillis();
		}
		
		/**
		 * Each connection calls this from its own event loop, so the count is kept under the
		 * tracker's lock and the success is reported once.
		 */
		public synchronized void addBytes(int n) {
			bytesRead += n;
			// Bytes per millisecond since the tracker was created
			speed = bytesRead*1.0f / (System.currentTimeMillis() - startTime);
			
			listener.onProgress(bytesRead, targetBytes);
			
			if (!finished && bytesRead >= targetBytes) {
				finished = true;
				listener.onSuccess();
			}
		}
		
		public synchronized void setTargetBytes(Long targetBytes) {
			// Only the first reported length is kept
			if (this.targetBytes < 0) {
				this.targetBytes = targetBytes;
			}
		}
	}
	
	public void closeAll() {
		for (TestChannel channel : connections) {
			channel.close();
		}
		// Cleared after closing, so a later startConnections starts from an empty list.
		connections.clear();
	}
}
