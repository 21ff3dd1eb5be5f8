/*
 * Owns one HTConnection, set to reconnect automatically, that talks ProtobufPacket frames through
 * an encoder/decoder chain, and acts as that connection's event handler. Each onConnected bumps a
 * generation counter, clears the init and auth flags, and starts a thread running initStream.
 * initStream sends the stream request up to three times and marks the client inited only if no
 * newer connection began meanwhile. doRequest sends a message and blocks for the reply with a
 * timeout scaled to the request size. Pushed messages are handed to an optional listener.
 */
package com.bravifen.net;

import android.util.Log;

import com.bravifen.listener.net.OnMessageReceiveListener;
import com.bravifen.model.protoBuf.TalpicC2S_User;
import com.bravifen.model.protoBuf.TalpicModel;
import com.bravifen.util.Constant;
import com.bravifen.util.Debuger;
import com.google.protobuf.MessageLite;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TalpicClient implements ConnectionHandler {
    public final static String LOG_TAG = "HTClient";

    public final static int SUCCESSFUL = 0;
    /**
     * Minimum timeout in milliseconds used when doRequest computes one from the request size.
     */
    public static final int DEFAULT_TIMEOUT = 10000;

    // 服务器IP
    private static final String[] host = Constant.HOST;
    private static final int port = 5233;
    
    private static final TimeUnit DEFAULT_UNIT = TimeUnit.MILLISECONDS;
    private HTConnection connection = null;
    private volatile boolean isInited = false;
    private volatile boolean isAuthed = false;
    /**
     * Incremented under the instance lock on every connect. initStream captures it, so a reply
     * from an older connection cannot mark a newer one inited.
     */
    private volatile int connectGeneration = 0;
    
    /**
     * Set only when a request gets a non-null response.
     */
    private long lastRequestTime;
    private OnMessageReceiveListener messageReceiveListener;
    /**
     * Sent in every stream request made by initStream.
     */
    private int fPrivilege;
    
    /**
     * The codec chain and handler are installed before connect, so the first onConnected already
     * sees them. A failed connect is logged and swallowed, leaving a constructed client.
     */
    public TalpicClient(int fPrivilege) {
    	this.fPrivilege = fPrivilege;
		connection = new HTConnection();
		connection.setAutoReconnect(true);
		initHandler();

		try {
			Debuger.getInstance().d("HTClient.init", "host is : "
					+ TalpicClient.host + ", port is " + TalpicClient.port);
			connection.connect(TalpicClient.host, TalpicClient.port);
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
			Debuger.getInstance().e(
					"INIT_CONNECTION",
					"init connection to " + TalpicClient.host + ":"
							+ TalpicClient.port + " failed", e);
		}
	}
	
    public TalpicClient() {
	    // Uses privilege 7.
	    this(7);
	}

	public void setNotifyReceiveListener(final OnMessageReceiveListener l)
    {
    	this.messageReceiveListener = l;
    }
    
    public void removeNotifyReceiveListener()
    {
    	this.messageReceiveListener = null;
    }
    
    public long getLastRequestTime() {
    	return this.lastRequestTime;
    }
    
    public int getFPrivilege() {
    	return this.fPrivilege;
    }

    private void initHandler() {
    	connection.addEncoder(new DefaultEncoder());
    	connection.addEncoder(new DefaultFrameEncoder());
    	connection.addDecoder(new DefaultFrameDecoder());
    	connection.addDecoder(new DefaultDecoder());
	    connection.setHandler(this);
	}
    
	public boolean initStream() 
	{
		TalpicC2S_User.TCQ_Stream.Builder streamBuilder = TalpicC2S_User.TCQ_Stream.newBuilder();
		streamBuilder.setFPrivilege(this.fPrivilege);
		// Snapshot taken before any attempt; it is compared after success under the same lock that
		// onConnected uses to increment it.
		int generation = connectGeneration;
		int tryTimes = 0;
        // At most three attempts. A null reply, a non-SUCCESS code and a thrown exception each use
        // one attempt, and only success exits early. The return value is the flag itself, so it
        // reflects the current connection's state, not just this call's outcome.
        while (true) {
            if (tryTimes < 3) {
                tryTimes++;
                try {
                    TalpicC2S_User.TCA_Stream resp = (TalpicC2S_User.TCA_Stream) this.doRequest(streamBuilder.build());
                    if (resp != null) {
                        if (resp.getFCode() == TalpicModel.TM_Result_Code.SUCCESS) {
                            synchronized (this) {
                                if (generation == connectGeneration) {
                                    isInited = true;
                                }
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
	                e.printStackTrace();
                }
            } else {
                break;
            }
        }
		return isInited;
	}
	
	@Override
	public void onException(Exception e) {
		if (null != e) {
		    Debuger.getInstance().e(LOG_TAG, "", e);
		}
		Debuger.getInstance().e(LOG_TAG, "exception on connection", e);
	}

	@Override
	public void onConnected() {
		//need to re-init stream?
		synchronized (this) {
			// Bumping the generation and clearing the flags in one locked block keeps an in-flight
			// initStream from setting isInited for this new connection. initStream runs on its own
			// thread because it can block for up to three request timeouts.
			connectGeneration++;
			setInited(false);
		}
		Debuger.getInstance().i(LOG_TAG, "connection connected……");
		new Thread() {
			@Override
			public void run() {
				initStream();
			}
		}.start();
	}
	
	@Override
	public void onClosed() {
		Debuger.getInstance().i(LOG_TAG, "connection closed, current session: ");
	}

	public MessageLite doRequest(MessageLite request) throws Exception {
		int requestSize = request.getSerializedSize();
		return this.doRequest(request, requestSize, 0);
	}

	/**
	 * 
	 * @param request
	 *            request object
	 * @param requestSize
	 *            serialized size in bytes; if <= 0,
	 *            request.getSerializedSize() is used
	 * @param defauleTimeOut
	 *            timeout in milliseconds; if <= 0, it is computed from the
	 *            request size
	 */
	public MessageLite doRequest(MessageLite request, int requestSize, int defauleTimeOut) throws Exception {
	    // Size-based timeout, with the KB value floored by integer division. For 30 KB: (5 + 30/2)
	    // * 1000 = 20000 ms. For 4 KB: (5 + 2) * 1000 = 7000 ms, raised to 10000.
	    int timeout = defauleTimeOut;
	    if (defauleTimeOut <= 0) {
	        // 根据发送的字节数自动计算
            if (requestSize <= 0) {
                requestSize = request.getSerializedSize();
            }
            requestSize /= 1024;
            timeout = (5 + requestSize / 2) * 1000;
            if (timeout < DEFAULT_TIMEOUT) {
                timeout = DEFAULT_TIMEOUT;
            }
        }

		// Need to wait for respond.
		Future<ProtobufPacket> future;
        // Throws before anything is sent if the request's class is not registered in
        // ProtobufPacket.
        future = connection.send(ProtobufPacket.newInstance(request));
		MessageLite response = null;
		ProtobufPacket ret;
		try {
			// Blocks the calling thread until the reply arrives or the timeout elapses.
			ret = future.get(timeout, DEFAULT_UNIT);
			if (ret != null) {
                response = ret.getData();
                lastRequestTime = System.currentTimeMillis();
            }
			return response;
		} catch (TimeoutException e) {
			Debuger.getInstance().e("RECONNECT",
					"(time out) return is null, begin reconnect", e);
			// The timeout is logged and rethrown unchanged.
			throw e;
		} catch (Exception e) {
			Debuger.getInstance().e("doRequest", "exception occured", e);
			throw e;
		}
	}
	
    public Future<ProtobufPacket> doRequestAsync(MessageLite request) throws Exception {
        return connection.send(ProtobufPacket.newInstance(request));
    }
	
	public boolean isAuthed() {
		return isAuthed;
	}

	public void setAuthed(boolean isAuthed) {
		if (this.isAuthed != isAuthed) {
			this.isAuthed = isAuthed;
		}
	}
	
	public boolean isInited() {
		return isInited;
	}

	/**
	 * Clearing inited also clears authed. Setting inited to true leaves authed as it was.
	 */
	public void setInited(boolean isInited) {
		if (this.isInited != isInited) {
			this.isInited = isInited;
		}
		if (!this.isInited) {
			setAuthed(false);
		}
	}
	
	public void reConnect() {
	    connection.reconnect();
	}

	public void stop() {
	    connection.close();
	}

    @Override
    public void onReceivePushMessage(List<TalpicModel.TM_Message> messages) {
        if( messageReceiveListener != null && messages != null ) {
            messageReceiveListener.onMessageReceived(messages);
        }
    }
}
