package com.calletro.ocvpnaio;

import android.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

/**
 * There is one handler per connection, and all of them share the same tracker.
 */
public class SpeedTestHandler extends ChannelInboundHandlerAdapter {
	Long baseValue = null;
	Long header = null;
	
	int index;
	
	SpeedTestConnector.ProgressTracker stats;
	
	SpeedTestConnector.TestChannel connection;
	
	boolean closed = false;
	
	public SpeedTestHandler(int index, SpeedTestConnector.ProgressTracker stats, SpeedTestConnector.TestChannel connection) {
		this.index = index;
		this.stats = stats;
		this.connection = connection;
	}
	
	@Override
	public void channelActive(ChannelHandlerContext ctx) {
	}
	
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		// The read ends here, so its buffer is released whatever happens to it.
		try {
			// Once any connection reaches the target, the other connections close on their next read.
			if (stats.finished) {
				closeConnection();
				return;
			}
			
			if (msg instanceof ByteBuf) {
				ByteBuf b = (ByteBuf) msg;
				// The first message starts with the total length as a long
				if (header == null) {
					// readLong consumes 8 bytes, so the header is not counted in bytesRead. The first
					// message must carry at least 8 readable bytes.
					long fileLen = b.readLong();
					header = fileLen;
					stats.setTargetBytes(header);
				}
				
				stats.addBytes(b.readableBytes());
				
				if (stats.finished) {
					closeConnection();
				}
			}
		} finally {
			ReferenceCountUtil.release(msg);
		}
	}
	
	public void closeConnection() {
		// The flag keeps close from running twice for the same connection.
		if (!closed) {
			connection.close();
			closed = true;
		}
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		Log.d("ClientHandler", "err: " + cause.getMessage());
		cause.printStackTrace();
	}
}
