/*
 * Carries length-prefixed frames over one non-blocking TCP SocketChannel, either one already
 * accepted or one it opens to a remote URI. start connects when a URI is given and registers the
 * channel for OP_READ with a selector thread obtained from SelectorManager. Each readMessage call
 * reads a 4-byte length and then that many body bytes through a fixed read buffer, and hands the
 * body to the TransportListener. Sends copy a 4-byte length and the payload into a growable write
 * buffer under writelock and drain it to the channel. Read failures stop the transport, remove it
 * from TransportMap and report to the exception listener when one is set.
 */
package com.dc.messageserver.core.impl.transport;

import com.dc.messageserver.core.impl.command.DCMessage;
import com.dc.messageserver.core.impl.processor.MessageSelector;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.core.interfaces.transport.TransportExceptionListener;
import com.dc.messageserver.core.interfaces.transport.TransportListener;
import com.dc.messageserver.util.IntByteConvertor;
import com.dc.messageserver.util.TransportMap;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * <p>description:TCP消息通道</p>
 */
public class TCPTransport implements Transport {
	
	private static Logger log=Logger.getLogger(TCPTransport.class);	
	
	private boolean isUseLocalHost;
	private MessageSelector messageSelector;
	
	/**
	 * Fixed 10260-byte read buffer; bodies longer than its capacity are read in capacity-sized
	 * chunks into the message array.
	 */
	private ByteBuffer readBuffer=
		ByteBuffer.allocate(10260);
	private URI remoteURI;
	private long writeTimeout=1000;
	private Socket socket;
	private SocketChannel socketChannel;
	private SelectorThread selectorThread;
	private TransportListener transportListener;

	private TransportExceptionListener exceptionListener=null;
	
	/**
	 * Current write buffer size; writeToBuffer doubles it whenever a frame does not fit, and the
	 * larger size is kept for later frames.
	 */
	private int bufferSize=10260;
	private ByteBuffer writerBuffer=ByteBuffer.allocate(bufferSize);
	
	/**
	 * 
	 * <p>Description:<p>传入通信通道对象
	 * @param socketChannel
	 * @throws IOException
	 */
	TCPTransport(SocketChannel socketChannel)throws IOException
	{
		this.socketChannel=socketChannel;
		socket=socketChannel.socket();
		// Nagle is disabled so small frames go out at once, and the channel is made non-blocking,
		// which a selector registration requires.
		socket.setTcpNoDelay(true);		
		socketChannel.configureBlocking(false);
		this.selectorThread =SelectorManager.getInstance().getSelector(); 
	}
	/**
	 * 
	 * <p>Description:<p>启动通道并配置
	 * @param remoteURI 
	 * @throws IOException
	 */
	TCPTransport(URI remoteURI)throws IOException
	{
		this.remoteURI=remoteURI;		
		socketChannel=SocketChannel.open();
		// In non-blocking mode connect returns at once, which is why connect() loops on
		// finishConnect.
		socketChannel.configureBlocking(false);		
		this.socket=socketChannel.socket();		  
		socket.setTcpNoDelay(true);
		
		this.selectorThread =SelectorManager.getInstance().getSelector(); 
	}	
	public void close()throws IOException
	{
		// Cancelling this channel's key deregisters it from the selector thread's selector at its
		// next selection.
		Selector selector = selectorThread.getSelector();
		SelectionKey key = socketChannel.keyFor(selector);
		if(key!=null){
			synchronized(key){
				key.cancel();
			}
		}
		// Once running is false, onError returns without stopping or reporting again.
		if( running ){
			running=false;
		}
		
		if(socket!=null)
		{
			// Output is shut down only while connected, since shutdownOutput on an unconnected
			// socket throws.
			if(socket.isConnected())
				socket.shutdownOutput();
			socket.close();
		}
		if(socketChannel!=null)
		{
			socketChannel.close();
		}		 
	}
	private void connect()throws IOException,InterruptedException
	{
		// Only a transport built from a URI connects here; an accepted channel is just registered.
		if(remoteURI!=null)
		{
			String host = resolveHostName(remoteURI.getHost());
			SocketAddress sockAddr=new InetSocketAddress (host,remoteURI.getPort());		    			    
			socketChannel.connect(sockAddr); 			 
			while (!socketChannel.finishConnect()) ;
			if(log.isInfoEnabled()){
				log.info("finish connect to remote url " + sockAddr);
			}
		}
		selectorThread.registChannel(socketChannel,SelectionKey.OP_READ , this);
	}
	public String getLocalAddress()
	{
		// Any failure, such as a closed channel, yields an empty string.
		try {			
			return socketChannel.socket().getLocalAddress().toString()
					+":"+socketChannel.socket().getLocalPort();
		} catch (Throwable e) {
			return "";
		} 
	}
	public String getRemoteAddress()
	{
		try {
			SocketAddress remoteSocketAddress = socketChannel.socket().getRemoteSocketAddress();
			if(remoteSocketAddress==null){
				return "";
			}
			return remoteSocketAddress.toString();
		} catch (Throwable e) {
			return "";
		}
	}
	public TransportListener getTransportListener() {		
		return transportListener;
	}	 
	/**
	 * With isUseLocalHost set and the URI host equal to this machine's host name, "localhost" is
	 * used instead; otherwise the host is returned unchanged.
	 */
	private String resolveHostName(String host) throws UnknownHostException {
        String localName = InetAddress.getLocalHost().getHostName();
        if (localName != null && isUseLocalHost && localName.equals(host)) {
            return "localhost";
        }
        return host;
    }

	/**
	 * Blocks until the first readMessage call sets addtoMapFinish or onError notifies syn; the
	 * second check inside the lock avoids waiting after the flag was already set. Returns false if
	 * woken by an error or interrupt before any read.
	 */
	public boolean check() 
	{
		if(!addtoMapFinish.get())
		{
			synchronized(syn)
			{
				if(!addtoMapFinish.get())
				{
					try {
						syn.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();						
					}
				}
			}			
		}
		return addtoMapFinish.get();
	}
	private AtomicBoolean addtoMapFinish=new AtomicBoolean();
	private byte[] syn=new byte[0];
	public void readMessage()
	{
		// Only the first call flips the flag and wakes a thread waiting in check; notify wakes a
		// single waiter.
		if(addtoMapFinish.compareAndSet(false,true))
		{
			synchronized(syn)
			{
				syn.notify();
			}		
		}		
		byte[] msg =null;
		int msgLength=0;
		log.info("read message  from "+this+"begin.");
		
			
		
		// readLock keeps two callers from interleaving reads into the shared readBuffer.
		synchronized(readLock)
		{
			readBuffer.clear();	
			// Limit 4 makes the loop read exactly the length prefix and none of the body.
			readBuffer.limit(4);
			int total=0; 
			try{
				// A non-blocking read may return 0, so this repeats until 4 bytes arrive; -1 means
				// the peer closed the stream.
				do{							
					int count = socketChannel.read(readBuffer);					 
					if( count == -1 ) {
						onError(new EOFException());
						return;				
					}
					total += count;
				}while(total<4); 
			}catch(IOException ioe){
				onError(ioe);
				return;
			} 
			readBuffer.flip();			 
			// getInt uses the buffer's default big-endian order.
			msgLength=readBuffer.getInt(0);
			
			// Negative lengths and lengths at or above this bound stop the transport before any
			// body array is allocated.
			if(msgLength < 0 || msgLength >= 1246907721){
				onError(new IOException("invalid message length "+msgLength));
				return;
			}
			// A zero length is a frame without body; nothing is delivered.
			if(msgLength == 0){			
				return;
			}			
			msg = new byte[msgLength];			 
			int capacity = readBuffer.capacity();
			// With capacity 10260, a 25000-byte body is read as two full chunks at offsets 0 and
			// 10260, then 4480 bytes at offset 20520; a body of exactly 10260 bytes goes through
			// the loop once with no remainder.
			if(capacity > msgLength){		
				if(!readBuffer(msg,msgLength ,0))
					return;
			}else{
				int i=0;
				for(;i<msgLength/capacity;i++){
					if(!readBuffer(msg,capacity,i*capacity))
						return;
				}
				int offset=(i*capacity);
				int remainBytes=msgLength-offset;
				if(remainBytes>0){
					if(!readBuffer(msg,remainBytes,offset))
						return;
				}
			}
		}
		log.info("read message  from "+this+" finish!\n length is"+
				+msgLength);
		// A one-byte body is read but not passed to the listener.
		if(msgLength==1)
			return;
		getTransportListener().onCommand(msg);		
	}
	private byte[] readLock=new byte[0];
	/**
	 * Wakes a thread waiting in check; then, only while running is true, stops the transport and
	 * reports the error. After stop has closed the transport, running is false and later errors
	 * end here.
	 */
	private void onError(Exception ioe)
	{
		synchronized(syn)
		{
			syn.notify();
		}
		if(!running)
			return;
		stop();
		if(exceptionListener!=null)
			exceptionListener.onAsyncException(ioe);
	}
	/**
	 * Reads exactly limited bytes into the cleared readBuffer, looping over partial non-blocking
	 * reads, then copies them into msg at offset; returns false after onError on end of stream or
	 * an I/O error, so the caller abandons the message.
	 */
	private boolean readBuffer(byte[] msg, int limited,int offset) {
		 
		int total=0;
		readBuffer.clear();
		readBuffer.limit(limited);
		do{	
			try {
				int count = socketChannel.read(readBuffer);
				if( count == -1 ) {
					onError(new EOFException());
					return false;
				}
				total+= count; 
			} catch (IOException e) {  
				log.error(" read message from"+this+" error...");
				onError(e);
				return false;
			}			 
		}while(total<limited) ;
		readBuffer.flip();
		readBuffer.get(msg,offset,limited);
		return true;
	}
	private byte[] writelock=new byte[0];
	
	public void sendOneWay(byte[] marshal) throws IOException {
		int length=marshal.length;
		byte [] bytesLength = new byte[4];
		boolean bError=false;
		// writelock serializes senders, since every frame shares writerBuffer and frames must not
		// interleave on the channel.
		synchronized(writelock)
		{			
			try {
				//fill the bytesLength..
				IntByteConvertor.int2Byte(length, bytesLength,0);
				writeToBuffer(bytesLength);
				writeToBuffer(marshal);
			} catch (Exception e) {
				// A failure here is only printed; nothing is written and the caller gets no
				// exception.
				bError=true;
				e.printStackTrace();				
			}
			if(!bError){
				writeToChannel();
			}
		}
		if(log.isInfoEnabled()){
			log.info("sendoneway marshal finish.");
		}
	}
	public void sendOneWay(DCMessage message) throws IOException{	 
		boolean bError=false;
		synchronized(writelock){
			try {			 
				byte[] header = message.getHeader();
				// If the message holds other types, these casts throw ClassCastException, which
				// the catch below turns into an IOException.
				byte[] appHeader = (byte[])message.getAppHeader();
				byte[] appBody = (byte[])message.getAppBody();
				// The prefix counts header, application header and body together, not the 4 prefix
				// bytes.
				int length=header.length+appHeader.length+appBody.length; 
				byte[] appHeaderLength = new byte[Integer.SIZE/8]; 
				IntByteConvertor.int2Byte(length, appHeaderLength, 0);  
				writeToBuffer(appHeaderLength);
				//marshal including the type of message and application header information		
				writeToBuffer(header);
				writeToBuffer(appHeader); 
				//message body to send
				writeToBuffer(appBody);	
			} catch (Throwable e) {
				bError=true;
				e.printStackTrace();				
				// drop what was put in the buffer: the message is not sent
				writerBuffer.clear();
				throw new IOException("build message to send error.", e);
			}		  
			writeToChannel();
		}
		if(log.isInfoEnabled()){
			log.info("send DCmessage finished " );
		}
	}
	/**
	 * Writes marshal in pieces no larger than the write buffer's capacity, flushing each piece to
	 * the channel before the next.
	 */
	private void sendPartsMessage(byte[] marshal) throws IOException{
		
		int capacity=writerBuffer.capacity();
		if(capacity<Integer.SIZE/8){
			String errorMsg="Size of WriterBuffe is too small...";
			log.error(errorMsg);
			throw new IOException(errorMsg);
		}
		if(capacity>=marshal.length){
			writerByteBuffer(marshal , marshal.length,0); 
		}else{
			int loop=marshal.length/capacity;
			int i=0;
			for(;i<loop;i++){
				writerByteBuffer(marshal, capacity, i*capacity);
			}
			int offset=(i*capacity);
			int remainBytes=marshal.length-offset;
			if(remainBytes>0){
				writerByteBuffer(marshal, remainBytes,offset);
			}	  			
		}
		
	}
	private void writeToBuffer(byte[] seqs)  
	{ 
		int limit = writerBuffer.limit();
		int position = writerBuffer.position();
		// grow the buffer until the bytes fit
		while(limit-position < seqs.length){
			ByteBuffer src=writerBuffer;
			// Flip makes the bytes buffered so far the source for put; e.g. 10000 bytes buffered
			// in 10260 and a 500-byte array: they move into a 20520-byte buffer, leaving 10520
			// free.
			writerBuffer.flip();
			bufferSize*=2;
			writerBuffer = ByteBuffer.allocate(bufferSize);
			writerBuffer.put(src); 
			limit = writerBuffer.limit();
			position = writerBuffer.position();
			src=null;
		}
		writerBuffer.put(seqs);			
		if(log.isInfoEnabled()){
			log.info("write bytes to buffer finish.");
		}		
	}

	private Logger logger=Logger.getLogger(TCPTransport.class);
	private void writeToChannel() throws IOException{		
		// Non-blocking writes may send part or none of the frame, so the loop repeats; consecutive
		// zero-byte writes are counted only for logging.
		writerBuffer.flip();		
		int len = 0;		
		int attempts = 0;
		try{
			while( writerBuffer.hasRemaining()){ 
				len = socketChannel.write(writerBuffer);				
				if (len < 0) {
					throw new EOFException();
				}
				if (len == 0) {
					attempts++;
					logger.info("retry write to channel for times "+attempts);
				}else{
					attempts=0;
				}		
			}  
		}finally{
			// Clearing in finally resets the buffer for the next frame even when the write throws.
			writerBuffer.clear();
		}
		if(log.isInfoEnabled()){

			log.info("write buffer to channel finish.");
		}
	}
	 
	/**
	 * Copies capacity bytes of marshal starting at offset and flushes them immediately.
	 */
	private void writerByteBuffer(byte[] marshal,int capacity,int offset)throws IOException{
		writerBuffer.put(marshal,offset ,capacity);
		writeToChannel();
	}
	public void setSelector(MessageSelector selector)
	{
		this.messageSelector=selector;
	}
	public void setTransportListener(
			TransportListener transportCommandListener) {
		this.transportListener=transportCommandListener;
	}
	private volatile boolean running=true;
	/**
	 * start connects only on the false-to-true change and stop closes only on the true-to-false
	 * change.
	 */
	private AtomicBoolean isStarted=new AtomicBoolean(false); 
	
	public void start() throws ServerException {
		if(isStarted.compareAndSet(false, true))
		{
			try
			{
				connect();			
			}
			catch(Exception e)
			{
				e.printStackTrace();
				log.error("Start TCP transport error.",e);
				// The cause is logged but not attached to the ServerException.
				throw new ServerException("Start TCP transport error.");
			}
		}	
		
	}
	public void stop() {
		if(isStarted.compareAndSet(true, false))
		{
			try {
				close();
				log.info("stop channel "+this+" finish.");
			} catch (Throwable e) {
				log.error("Stop channel "+this+" error!",e);				
			}			
		}		
		// Removal from TransportMap happens even when the transport was never started or is
		// already stopped.
		TransportMap.getInstance().remove(this);
	}
	public MessageSelector getSelector() {
		return messageSelector;
	}
	public void setTransportExceptionListener(
			TransportExceptionListener exceptionListener) {
		this.exceptionListener=exceptionListener;
		
	}
	public TransportExceptionListener getTransportExceptionListener() {
		return exceptionListener;
	}
	/**
	 * An accepted channel counts as closed by socket state alone; a client transport also counts
	 * as closed while not started.
	 */
	public boolean isClosed() {	    
		boolean netFailed=(socket.isClosed() || !socketChannel.isConnected());
		if (remoteURI == null) {
            //server socket
            return netFailed ;
        } else {
            return !isStarted.get()||netFailed;
        }
	}
	public String toString()
	{
		// Falls back to the hash code when no channel or socket exists.
		if(socketChannel==null||socketChannel.socket()==null)
			return String.valueOf(this.hashCode());
		else
			return "localAddress:["+this.getLocalAddress()+"] remoteAddress["+this.getRemoteAddress()+"]";
	}
}
