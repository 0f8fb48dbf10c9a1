/*
 * Keeps one Apache MINA text-line connection to the server and relays its events to a
 * SessionCallback. connect reads host and port from the "settings" preferences and can block for
 * up to 70 seconds, so callers should keep it off the UI thread. After that, sendMessage writes
 * through the shared session, incoming lines arrive in messageReceived, and the connected flag
 * follows the session events.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * Single shared connector and handler. The session is static, so every instance reads and writes
 * the same session. Every listener call goes to the one SessionCallback assigned.
 */
public class SocketClient extends IoHandlerAdapter {

	
	public IoConnector connector;
	public static IoSession session;
	public boolean connected;
	public static SocketClient instance = null;
	
	/**
	 * Lazily creates the shared instance; synchronized so two threads cannot both build one.
	 */
	public static synchronized SocketClient getInstance()  { 
	       if (instance != null) 
	           return instance;
		   
	       instance = new SocketClient(); 
	       return instance; 
	   } 
	
	public SocketClient() {
		connector = new NioSocketConnector();
		connector.setHandler(this);
		// Every message is framed as one UTF-8 line, so each sendMessage string goes out as a line
		// and messageReceived gets one line per call.
		connector.getFilterChain().addLast("codec", new ProtocolCodecFilter
                (new TextLineCodecFactory( Charset.forName( "UTF-8" ))));
	}
	

	public void disconnect(){
		try{
			if(session!=null && connector!=null){
				session.closeOnFlush();
			}
		}catch (Exception e) {
		}
	}
	
	public void connect(Context context) {
		try{
			SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
			AppUtils.serverIp = prefs.getString("SERVER_IP", "203.0.113.10");
			// Integer.valueOf throws on a non-numeric stored port, which reaches the catch just
			// like a failed connect.
			AppUtils.port = Integer.valueOf(prefs.getString("SERVER_PORT", "5004"));

			ConnectFuture future = connector.connect(new InetSocketAddress(AppUtils.serverIp, AppUtils.port));
			future.await(70L, TimeUnit.SECONDS);
			session = future.getSession();
		}catch (Exception e) {
			// Any failure clears connected and gives the listener a fixed END message with a null
			// session instead of throwing.
			connected = false;
			if(listener!=null){
				listener.onMessage(null, "END:00000000000000000");
			}
			
		}
	}
	
	/**
	 * With a null session the message is only logged; a session that is no longer active or
	 * connected is reported to the listener as closed instead of written.
	 */
	public void sendMessage(String msg){
		Log.d("VisiAppMessages", "--> "+msg);
		if(session!=null){
			if(session.isActive() && session.isConnected()){
				session.write(new StringBuffer(msg));
			}else{
				if(listener!=null){
					listener.onClose(session);
				}
			}
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		cause.printStackTrace();
		if(listener!=null){
			listener.onClose(session);
		}
	}

	@Override
	public void messageReceived(IoSession session, Object message) {
		connected = true;
		Log.d("VisiAppMessages", "<-- "+message);
		if(listener!=null){
			listener.onMessage(session, message.toString());
		}
	}

	@Override
	public void messageSent(IoSession session, Object message) {
		if(listener!=null){
			listener.onOpen(session);
		}
	}

	@Override
	public void sessionClosed(IoSession session) {
		if(listener!=null){
			listener.onClose(session);
		}
		connected = false;
	}

	@Override
	public void sessionCreated(IoSession session) {
		// connected turns true on creation, opening, idle and each received message, and false on
		// close or a failed connect.
		connected = true;
		if(listener!=null){
			SessionCallback callback = listener;
		}
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) {
		connected = true;
	}

	@Override
	public void sessionOpened(IoSession session) {
		connected = true;
		if(listener!=null){
			SessionCallback callback = listener;
		}
	}
	
	public SessionCallback listener;

}
