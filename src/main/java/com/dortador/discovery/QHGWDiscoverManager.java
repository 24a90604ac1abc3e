/*
 * Finds gateways by multicast: start opens a socket joined to a fixed group and launches one
 * background thread that sends a probe and waits briefly for a reply, round after round. Each
 * reply is parsed into a GatewayContext and passed to every listener whose key is empty or equals
 * the reply's k value. The loop ends after MAX_RETRY rounds or when its flag is cleared, then
 * every listener gets onEnd on that thread.
 */
package com.dortador.discovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QHGWDiscoverManager {

	/**
	 * Eager singleton; the private constructor makes getInstance the only way to reach the shared
	 * socket, thread and listeners.
	 */
	private static QHGWDiscoverManager instance = new QHGWDiscoverManager();
	private static String MULTICAST_ADDRESS = "224.1.2.3";
	private MulticastSocket  mServerSocket;
	/**
	 * Used both as the local bound port and as the destination port of each probe.
	 */
	private int mServerPort = 8989;
	// Copied on change, so a screen may leave while the search thread calls the listeners.
	private List<GatewayDiscoverListener> mDiscoveryListeners = new CopyOnWriteArrayList<GatewayDiscoverListener>();
	private GatewayDiscoverThread mGatewayDiscoverThread = null;
	private int mRetryCounter = 0;
	private int MAX_RETRY = 50;
	
	private QHGWDiscoverManager() 
	{
		
	}
	
	/**
	 * Splits a reply like "m=X&v=1&k=ab" into pairs; "b" alone maps to "", "a=1=2" keeps "1", and
	 * a repeated key keeps its last value.
	 */
	public Map<String,String> queryToMap(String query){
	    Map<String, String> result = new HashMap<String, String>();
	    for(String param : query.split("&")) {
	        String pair[] = param.split("=");
	        if(pair.length>1) {
	            result.put(pair[0], pair[1]);
	        }else{
	            result.put(pair[0], "");
	        }
	    }
	    return result;
	}
	
	/**
	 * Closes the socket and clears the thread's flag; the thread is not interrupted, so it exits
	 * on its next loop check.
	 */
	public void clean()
	{
		if(mServerSocket != null)
		{
			mServerSocket.close();
			mServerSocket = null;
		}
			
		
		if(mGatewayDiscoverThread != null){
			mGatewayDiscoverThread.end();
			mGatewayDiscoverThread = null;
		}
	}
	
	public void addListener(GatewayDiscoverListener listener)
	{
		mDiscoveryListeners.add(listener);
	}
	
	public void removeListener(GatewayDiscoverListener listener)
	{
		mDiscoveryListeners.remove(listener);
	}
	
	public void start() throws GatewayDiscoverException
	{
		// The counter is an outer field read by the thread, so resetting it gives each new search
		// its full MAX_RETRY rounds.
		mRetryCounter = 0;
		startMUDPServer();
	}
	
	public void stop()
	{
		// Unlike clean, the socket stays open; the loop stops after the current receive, and
		// listeners still get onEnd.
		if(mGatewayDiscoverThread != null)
		{
			mGatewayDiscoverThread.mEnabled = false;
		}
	}
	private class GatewayDiscoverThread extends Thread{
		private boolean mEnabled = true;
		
		private void search() throws IOException
		{
			byte[] data = "dortador:search:".getBytes();

			InetAddress ia = InetAddress.getByName( MULTICAST_ADDRESS );
			InetSocketAddress address = new InetSocketAddress( ia, mServerPort );

			DatagramPacket packet = new DatagramPacket( data, data.length, address );
			mServerSocket.send( packet );
		}
		
		@Override
		public void run()
		{
			System.out.println("Searching");
			try {
				// Bounds each receive so the loop can recheck the flag and retry limit; if this
				// fails, receive may block with no limit.
				mServerSocket.setSoTimeout(300);
			} catch (SocketException e1) {
				e1.printStackTrace();
			}
			
			// With no replies each round lasts about one timeout, so a search runs roughly 50 ×
			// 300 ms = 15 s; an early reply shortens a round but still counts.
			while(mEnabled && mRetryCounter < MAX_RETRY)
			{
				try {
					search();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				mRetryCounter++;
				// A reply longer than 2048 bytes is cut to the buffer, and its excess bytes are
				// lost.
				byte[] recvData = new byte[ 2048 ];
				DatagramPacket packet = new DatagramPacket( recvData, recvData.length );
				// A timeout throws SocketTimeoutException, an IOException that the empty handler
				// below swallows, so a silent round just moves on to the next probe.
				try {
					mServerSocket.receive(packet);
					
					int len = packet.getLength();
					
					if(len > 0)
					{
						String data = new String(packet.getData(),0,len);
						
						Map<String, String> map = queryToMap(data);
						
						GatewayContext context = new GatewayContext(map.get("m"), map.get("v"), map.get("k") , map.get("i") );
						
						// No deduplication: a gateway that replies in several rounds triggers
						// onMatch each time.
						for(GatewayDiscoverListener listener : mDiscoveryListeners)
						{
							String gwk = listener.getGatewayKey();
							
							// Listeners without a gateway key receive every gateway
							if( null == gwk || gwk.equals("") || context == null)
							{
								listener.onMatch(context);
							}
							else if(gwk.equals(context.getGatewayKey()))
							{
								listener.onMatch(context);
							}
						}
					}
				}
				catch (IOException e) 
				{
				}
			}
			
			// End
			for(GatewayDiscoverListener listener: mDiscoveryListeners)
			{
				listener.onEnd();
			}
		}
		
		public void end() {
			this.mEnabled = false;
		}	
	}
	
	private void startMUDPServer() throws GatewayDiscoverException
	{
		// Stops any previous search first, so at most one discovery thread uses the socket.
		clean();
		
		if(mGatewayDiscoverThread == null)
		{
			MulticastSocket socket;
			try {
				socket = new MulticastSocket( mServerPort);
				
				InetAddress ia = InetAddress.getByName( MULTICAST_ADDRESS );
				socket.joinGroup( ia );
				// The argument disables loopback, asking the platform not to deliver this host's
				// own probes back to the socket.
				socket.setLoopbackMode(true);
				mServerSocket = socket;
				
				mGatewayDiscoverThread = new GatewayDiscoverThread();
				mGatewayDiscoverThread.start();

			} 
			catch (IOException e) 
			{
				// Setup failure gives listeners onEnd with no onMatch, and start returns without
				// throwing.
				for(GatewayDiscoverListener listener: mDiscoveryListeners)
				{
					listener.onEnd();
				}
			}
			
			
		}
				
	}
	

	public static QHGWDiscoverManager getInstance()
	{
		return instance;
	}
}
