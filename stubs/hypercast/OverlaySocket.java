/*
 * Part of the stand-in for the outside HyperCast overlay library (see HyperCastConfig). Every
 * member joins one UDP multicast group; each message carries its source and destination logical
 * address (ALL for every member) and reaches every member, and the listener gets each message from
 * another member and decides what is its own.
 */
package hypercast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.ByteBuffer;

public class OverlaySocket implements Runnable
{
	/** The destination of a message to every member. */
	public static final int ALL = -1;

	public interface Listener
	{
		void messageArrived(int source, int destination, byte[] data);
	}

	MulticastSocket socket;
	InetAddress group;
	int port;
	int address;
	Listener listener;

	OverlaySocket(InetAddress group, int port, int address, Listener listener) throws IOException
	{
		this.group = group;
		this.port = port;
		this.address = address;
		this.listener = listener;
		socket = new MulticastSocket(port);
		socket.joinGroup(group);
		Thread receiver = new Thread(this);
		receiver.setDaemon(true);
		receiver.start();
	}

	public int getLogicalAddress()
	{
		return address;
	}

	public void sendTo(int destination, byte[] data) throws IOException
	{
		ByteBuffer b = ByteBuffer.allocate(8 + data.length);
		b.putInt(address).putInt(destination).put(data);
		socket.send(new DatagramPacket(b.array(), b.capacity(), group, port));
	}

	public void close()
	{
		socket.close();
	}

	/** Hands every message of another member to the listener until the socket is closed. */
	public void run()
	{
		byte[] buf = new byte[65536];
		try
		{
			while (true)
			{
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				ByteBuffer b = ByteBuffer.wrap(buf, 0, p.getLength());
				int source = b.getInt();
				int destination = b.getInt();
				if (source != address)
				{
					byte[] data = new byte[b.remaining()];
					b.get(data);
					listener.messageArrived(source, destination, data);
				}
			}
		}
		catch (IOException e)
		{
			// closed
		}
	}
}
