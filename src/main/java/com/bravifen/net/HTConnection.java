package com.bravifen.net;

import com.bravifen.exception.TalpicException;
import com.bravifen.model.protoBuf.TalpicC2S_Message;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.HeapChannelBufferFactory;
import com.bravifen.util.Debuger;
import com.bravifen.util.NameBasedThreadFactory;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

/**
 *
 * This is not thread safe. only one thread can call send and other api at most time
 *
 */
public class HTConnection {

    private SocketChannel socketChannel;
    private Selector selector;
    private volatile boolean running = true;
    private boolean autoReconnect = false; //if detect connection lost, how to do
    private volatile ConnectStatus status = ConnectStatus.NOT_CONNECT; //a marker of connect status

    private String[] host;
    private int port;

    //packet handlers
    private LinkedList<PacketEncoder> encoderList = new LinkedList<PacketEncoder>();
    private LinkedList<PacketDecoder> decoderList = new LinkedList<PacketDecoder>();

    //handlers
    private ConnectionHandler handler = null;

    //thread worker pool to send request
    private ExecutorService workers;

    //data buffer
    private ChannelBuffer inputBuffer = ChannelBuffers.dynamicBuffer(HeapChannelBufferFactory.getInstance());
    private ByteBuffer readBuffer; //reuse to save mem
    private int ioBuffSize = 10240;

    //read listener
    private ConnectionListener connListener = null;

    //waitor map
    private Map<Integer, DefaultFuture<ProtobufPacket>> requestWaitMap = new ConcurrentHashMap<Integer, DefaultFuture<ProtobufPacket>>(6);

    private ReentrantLock waitConnectLock = new ReentrantLock();

    /**
     * sync method
     */
    public void connect(String[] host, int port) throws Exception {
        this.host = host;
        this.port = port;

        if (status == ConnectStatus.CONNECTING || status == ConnectStatus.CONNECTED) {
            return;
        }

        try {
            // These are JVM-wide system properties, so they also affect every socket opened later
            // by any code in the process.
            System.setProperty("java.net.preferIPv4Stack", "true");
            System.setProperty("java.net.preferIPv6Addresses", "false");

            status = ConnectStatus.CONNECTING;

            //this may take long time if address is not correct
            Debuger.getInstance().d("INIT_CONN", "before open");
            socketChannel = SocketChannel.open();
            Debuger.getInstance().d("INIT_CONN", "end open");
            socketChannel.configureBlocking(false); //non blocking, driven by the selector
            Debuger.getInstance().d("INIT_CONN", "end config block");
            // The read buffer is allocated with this size only on the first read, so a later
            // connect with a different receive buffer size keeps the old one.
            ioBuffSize = socketChannel.socket().getReceiveBufferSize();
            Debuger.getInstance().d("INIT_CONN", "end get buffer size");
            boolean connRet = false;
            UnresolvedAddressException e_temp = null;
            //try each host until one resolves
            for (int i = 0; i < host.length; i++) {
                e_temp = null;
                try {
                    //Now, channel must do channel.finishConnect(); before read or write
                    //this statement too can take long time if connection can not be established
                    connRet = socketChannel.connect(new InetSocketAddress(host[i], port));
                } catch (UnresolvedAddressException e) {
                    Debuger.getInstance().d("INIT_CONN", "channel connect Exception: ", e);
                    e_temp = e;
                    continue;
                }
                break;
            }
            if (null != e_temp) {
                throw e_temp;
            }
            Debuger.getInstance().d("INIT_CONN", "end channel connect: " + connRet);
            // The channel is non-blocking, so the connect usually finishes later. status stays
            // CONNECTING until the listener thread handles the connect.
            selector = Selector.open();
            Debuger.getInstance().d("INIT_CONN", "end selector open");
            //register for connect event (or write event if already connected), the listener thread finishes the connect
            socketChannel.register(selector, connRet ? SelectionKey.OP_WRITE : SelectionKey.OP_CONNECT); // only after connected, the rw key should be added
            Debuger.getInstance().d("INIT_CONN", "socket channel register");

            running = true;

            connListener = new ConnectionListener("HTConnection-listener-"+Integer.toHexString(this.hashCode()));
            connListener.start();
            Debuger.getInstance().d("INIT_CONN", "conn listener start");
        } catch (Exception e) {
            Debuger.getInstance().d("INIT_CONN", "init connect Exception: ", e);
            if (socketChannel != null) {
                try {
                    socketChannel.close();
                } catch (Exception closeEx) {
                    Debuger.getInstance().d("INIT_CONN", "close channel Exception: ", closeEx);
                }
            }
            status = ConnectStatus.NOT_CONNECT;
            throw e;
        }
    }

    /**
     * sync method
     */
    public void reconnect() {
        reconnect(true);
    }

    /**
     * sync method
     */
    public void reconnect(boolean wait) {
        // Exceptions go to the handler and are not thrown. With wait, this polls 50 x 100 ms = 5 s
        // and returns even if the connection is still not up.
        try {
            close();
            connect(host, port);
            if (wait) {
                int count = 0;
                while (status != ConnectStatus.CONNECTED && count < 50) {//wait up to 5 sec
                    Thread.sleep(100);
                    count++;
                }
            }
        } catch (Exception e) {
            if (handler != null) {
                handler.onException(e);
            }
        }
    }

    /**
     * sync method
     */
    public void close() {
        close(true);
    }

    /**
     * sync method
     */
    protected void close(boolean wait) {
        Debuger.getInstance().i("CLOSE_CONNECTION", "close connection, wait: " + wait + " status: " + status);
        // With wait set, close does nothing unless the connection is CONNECTED. The listener
        // thread passes false so it can close in any state.
        if (status != ConnectStatus.CONNECTED && wait) return;
        try {
            socketChannel.close();
            // status and running must change before the wakeup. Otherwise the listener could
            // return from select and loop again.
            status = ConnectStatus.CLOSING; //makes sure listener stop soon
            running = false;
            selector.wakeup(); //wake up to stop listen thread
            //wake up all waiters
            for (DefaultFuture<ProtobufPacket> future : requestWaitMap.values()) {
                future.set(null);
            }
            requestWaitMap.clear();
            if (workers != null) {
                workers.shutdownNow();
                workers = null;
            }

            //clear buffer
            inputBuffer.clear();

            //wait for background thread stop
            int count = 0;
            int retryMaxCount = 10;
            int waitPer = 100;
            // With wait false the loop is skipped, which is needed when the listener thread closes
            // itself. The longest wait is 10 x 100 ms = 1000 ms.
            while (wait && connListener.getState() == Thread.State.RUNNABLE && count < retryMaxCount) {
                Thread.sleep(waitPer);
                count++;
            }
            // On timeout, status stays CLOSING and onClosed is not called. The exception is only
            // reported to the handler.
            if (count == retryMaxCount) {
                Debuger.getInstance().e("CLOSE_CONNECTION", "close connection failed with wait " + (retryMaxCount * waitPer) + "(ms)");
                throw new Exception("close connection failed with wait " + (retryMaxCount * waitPer) + "(ms)");
            }
            status = ConnectStatus.NOT_CONNECT;
            if (handler != null) {
                handler.onClosed();
            }
            Debuger.getInstance().i("CLOSE_CONNECTION", "close done with status: " + status);
        } catch (Exception e) {
            if (handler != null) {
                handler.onException(e);
            }
        }
    }

    /**
     * sync method
     * encode the packet and send it out,
     */
    public Future<ProtobufPacket> send(ProtobufPacket packet) throws Exception {
        //check if status is connected
        if (status != ConnectStatus.CONNECTED) {
            boolean exception = true;
            if (autoReconnect) {
                //try reconnect
                waitConnectLock.lock();
                try {
                    if (status != ConnectStatus.CONNECTED) {
                        if (status != ConnectStatus.CONNECTING) {
                            reconnect();
                        }
                        //wait for reconnected
                        int retryCount = 100;
                        int count = 0;
                        while (status != ConnectStatus.CONNECTED && count < retryCount) {//wait up to 10 sec
                            Thread.sleep(100);
                            count++;
                        }
                    }
                    exception = (status != ConnectStatus.CONNECTED);
                } finally {
                    waitConnectLock.unlock();
                }
            }
            if (exception) {
                throw new TalpicException("not connected, status: " + status);
            }
        }
        //encode packet to ChannelBuffer
        ChannelBuffer buffer = encodePacket(packet);
        //create task and start a thread to send it
        Runnable task = createSendTask(buffer);
        ExecutorService sendWorkers = workers;
        if (sendWorkers == null) {
            throw new TalpicException("not connected, status: " + status);
        }

        DefaultFuture<ProtobufPacket> future = new DefaultFuture<ProtobufPacket>();
        // Futures are keyed by packet id. A second send with the same id replaces the earlier
        // future, and that earlier future is never completed.
        requestWaitMap.put(packet.getId(), future);
        sendWorkers.submit(task); // only once the future waits, so a fast answer finds it
        Debuger.getInstance().d("PACKET", "send packet: " + packet.getId());
        return future;
    }

    /**
     * should run in reader thread
     */
    private void handleReadEvent(SelectionKey key) throws Exception {
        ByteBuffer dst = getReadBuffer();
        int ret = 0;
        int readBytes = 0;
        boolean fail = false;
        try {
            // Stops on a full buffer as well as when no data is left. The key stays readable, so
            // the remaining bytes come on the next select.
            while ((ret = socketChannel.read(dst)) > 0) {
                readBytes += ret;
                if (!dst.hasRemaining()) {
                    break;
                }
            }
        } catch (Exception e) {
            fail = true; // read failed, treat socket as closed
            handler.onException(e);
        }
        if (readBytes > 0) {
            dst.flip();
            // decodeResponse returns early on an incomplete packet, so inputBuffer may still hold
            // its start when these new bytes are appended.
            inputBuffer.discardReadBytes(); //read done, all bytes has been decoded
            inputBuffer.writeBytes(dst);

            //decode result
            decodeResponse();
        }

        // ret < 0 means end of stream. close(false) is used because this runs on the listener
        // thread, which a waiting close would wait for.
        if ((ret < 0) || fail) { //maybe socket is closed
            key.cancel();
            close(false);
        }
    }

    /**
     * real custom to decode response
     */
    private void decodeResponse() throws Exception {
        // Example: two whole packets plus half of a third give two wakeups; the loop then returns
        // and waits for more data.
        while (inputBuffer.readable()) { //in loop to convert buffer to packets
            int originReadIndex = inputBuffer.readerIndex();
            Object o = null;
            // Decoders form a chain. The first gets inputBuffer and each later one gets the
            // previous result. With no decoders, o stays null and nothing is ever consumed.
            for (int i = 0; i < decoderList.size(); i++) {
                PacketDecoder decoder = decoderList.get(i);
                if (i == 0) {
                    o = decoder.decode(inputBuffer); //first decoder decode buffer to packet
                }
                else {
                    o = decoder.decode(o); //other decoder decode the previous result
                }
            }
            if (o == null) {
                //partial read, exit
                if (inputBuffer.readerIndex() == originReadIndex) {
                    return;
                }
                //decode successfully for a streamed read
            }
            else {
                //decode successfully for a non streamed read
                if (inputBuffer.readerIndex() == originReadIndex) {
                    // when a response decode ok and not consume any buffer,will throw execption
                    throw new Exception("decode return object, but not consume any buffer");
                }
                if (o != null) {
                    wakeUpWaiter((ProtobufPacket) o);
                }
            }
        }
    }

    /**
     * notify the wait thread
     */
    private void wakeUpWaiter(ProtobufPacket object) {
        DefaultFuture<ProtobufPacket> future = requestWaitMap.get(object.getId());
        Debuger.getInstance().d("PACKET", "wakeup packet with id: " + object.getId() + ", future: " + future);
        if (future != null) {
            future.set(object);
        } else if (object.getData().getClass().equals(TalpicC2S_Message.TCS_Notify.class)) {
            TalpicC2S_Message.TCS_Notify resp = (TalpicC2S_Message.TCS_Notify) object.getData();
            handler.onReceivePushMessage(resp.getMessageList());
        }
        // Removing the entry makes each id complete at most once.
        requestWaitMap.remove(object.getId());
    }

    /**
     * ByteBuffer for each read
     */
    private ByteBuffer getReadBuffer() {
        if (readBuffer == null) {
            readBuffer = ByteBuffer.allocate(ioBuffSize);
        }
        readBuffer.clear();
        return readBuffer;
    }

    private ChannelBuffer encodePacket(ProtobufPacket packet) throws Exception {
        Object o = null;
        // The first encoder gets the ProtobufPacket and each later one gets the previous result.
        // The last one must return a ChannelBuffer or the cast below throws. With no encoders,
        // null is returned.
        for (int i = 0; i < encoderList.size(); i++) {
            PacketEncoder encoder = encoderList.get(i);
            if (i == 0) {
                o = encoder.encode(packet);//first encoder encode packet to channelbuffer
            }
            else {
                o = encoder.encode(o);
            }
        }
        return (ChannelBuffer) o;
    }

    private Runnable createSendTask(final ChannelBuffer dataToSend) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    ByteBuffer b = dataToSend.toByteBuffer();
                    // On a non-blocking channel write may send 0 bytes, so this loop can spin
                    // until the socket accepts more.
                    while (b.hasRemaining()) {
                        socketChannel.write(b); // this method maybe send partial iobuffer
                    }
                } catch (Exception e) {
                    handler.onException(e);
                    if (autoReconnect) {
                        reconnect();
                    } else {
                        close();
                    }
                }
            }
        };
        return task;
    }

    //------------------------------------
    //  setters & getters
    //-------------------------------------

    public void setHandler(ConnectionHandler handler) {
        this.handler = handler;
    }

    public void addEncoderFirst(PacketEncoder encoder) {
        encoderList.addFirst(encoder);
    }

    public void addEncoderLast(PacketEncoder encoder) {
        encoderList.addLast(encoder);
    }

    public void addEncoder(PacketEncoder encoder) {
        addEncoderLast(encoder);
    }

    public void addDecoderFirst(PacketDecoder decoder) {
        decoderList.addFirst(decoder);
    }

    public void addDecoderLast(PacketDecoder decoder) {
        decoderList.addLast(decoder);
    }

    public void addDecoder(PacketDecoder decoder) {
        addDecoderLast(decoder);
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public boolean isConnected() {
        return status == ConnectStatus.CONNECTED;
    }

    public boolean isConnectingOrConnected() {
        return status == ConnectStatus.CONNECTED || status == ConnectStatus.CONNECTING;
    }

    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer("Connection, connected: ");
        buff.append(isConnected()).append(" ");
        if (socketChannel != null) {
            buff.append(socketChannel.socket());
        }
        return buff.toString();
    }

    //--------------------------------------
    //  inner class or interface
    //--------------------------------------

    //default connection listen for read event
    private class ConnectionListener extends Thread {

        private final Selector ownSelector = selector;

        public ConnectionListener(String name) {
            super(name);
        }

        @Override
        public void run() {
            while (running) {
                try {
                    selector.select();
                    Set<SelectionKey> keys = selector.selectedKeys();
                    Iterator<SelectionKey> it = keys.iterator();
                    while (it.hasNext()) {
                        SelectionKey key = it.next();
                        // The key must be removed, or the selector keeps it in the selected set
                        // and it is handled again on the next pass.
                        it.remove();
                        if (key.isConnectable() || key.isWritable()) {
                            if (socketChannel.isConnectionPending()) {
                                socketChannel.finishConnect();
                            }
                            // The interest switches from connect to read here. Reads are only
                            // wanted once the connection has finished.
                            socketChannel.register(selector, SelectionKey.OP_READ);
                            // workers must exist before status becomes CONNECTED, because send
                            // submits to workers as soon as it sees CONNECTED. It is a single
                            // thread, so packets go out in the order they were sent.
                            workers = Executors.newSingleThreadExecutor(new NameBasedThreadFactory("HTConnection " + Arrays.toString(host) + ":" + port));
                            status = ConnectStatus.CONNECTED;
                            if (handler != null) {
                                handler.onConnected();
                            }
                        }
                        if (key.isReadable()) {
                            handleReadEvent(key);
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the loop closes at once, without waiting, since the wait
                    // would be for this very thread.
                    if (handler != null) {
                        handler.onException(e);
                    }
                    close(false); //must immediately close
                }
            }
            try {
                ownSelector.close();
            } catch (Exception e) {
                Debuger.getInstance().d("CLOSE_CONNECTION", "close selector Exception: ", e);
            }
        }
    }

    //connection status
    enum ConnectStatus {NOT_CONNECT, CONNECTING, CONNECTED, CLOSING}
}
