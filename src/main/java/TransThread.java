import hypercast.HyperCastConfig;
import hypercast.OverlaySocket;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * One ttcp node as ParamsClass sets it: transmits or receives numbered buffers over TCP (protocol
 * 0), UDP (1), multicast (2) or the overlay socket (3), echoes or reads the echoes, and writes the
 * stats and the record files.
 *
 * A message is a header of type, seq, node ID, payload length, and two clocks, then the payload.
 * Data carries the sender's clock at sending; an echo carries that clock back and the receiver's
 * clock at arrival.
 */
public class TransThread implements Runnable, OverlaySocket.Listener
{
	static final int DATA = 0;
	static final int ECHO = 1;
	static final int END = 2;
	static final int HEADER = 32;

	public boolean monitor = false;

	ParamsClass params;
	int myID;
	OverlaySocket olSocket;
	DatagramSocket udpSocket;
	PrintWriter logFile, eventFile, seqFile, bwFile, delayFile, interceptFile;

	// the current run
	long runStart = System.currentTimeMillis();
	long runStartNano;
	long lastNano;
	int packets;
	long bytes;
	int maxSeq;
	int runs = 0;
	Timer bwTimer;

	public TransThread(ParamsClass params)
	{
		this.params = params;
		logFile = open(params.LogFileName, true);
		eventFile = open(params.EventFileName, false);
		seqFile = open(params.SeqFileName, false);
		delayFile = open(params.DelayFileName, false);
		interceptFile = open(params.InterceptFileName, false);
		if (params.BWPeriod > 0)
		{
			bwFile = params.BWFileName == null ? new PrintWriter(System.out, true) : open(params.BWFileName, false);
			bwFile.println("Time(s)\tBW(kbps)\tBW(KBps)");
		}
	}

	/** A line-flushed writer on file, or null when there is no file name. */
	static PrintWriter open(String file, boolean append)
	{
		if (file == null)
			return null;
		try
		{
			return new PrintWriter(new FileWriter(file, append), true);
		}
		catch (IOException e)
		{
			System.err.println("Can't open file: " + e.toString());
			return null;
		}
	}

	/** Appends a line to the log file; nothing when there is none. */
	public void saveStatsToFile(String line)
	{
		if (logFile != null)
			logFile.println(line);
	}

	void event(String text)
	{
		if (eventFile != null)
			eventFile.println(System.currentTimeMillis() + "\t" + text);
	}

	/** Joins the overlay with listener, from the monitor's config when monitored, else from -prop's. */
	public void initOLSocket(TransThread listener) throws IOException
	{
		HyperCastConfig config = monitor ? HyperCastConfig.lastConfig : HyperCastConfig.createConfig(params.OLConfig);
		olSocket = config.createOverlaySocket(listener, params.overrides, params.FixKey);
		myID = olSocket.getLogicalAddress();
		System.out.println("Overlay logical address: " + myID);
		event("logical address " + myID);
	}

	public void run()
	{
		saveStatsToFile("" + new Date() + "\n" + params.getFormatedStatsHeader());
		event("start");
		try
		{
			if (params.protocol == 3)
			{
				initOLSocket(this);
			}
			else
			{
				byte[] address = InetAddress.getLocalHost().getAddress();
				myID = address[address.length - 1] & 0xff;
			}
			if (params.isRcv)
				receive();
			else
				transmit();
		}
		catch (Exception e)
		{
			System.err.println("ttcp: " + e.toString());
		}
		if (olSocket != null)
			olSocket.close();
		if (udpSocket != null)
			udpSocket.close();
	}

	/** A receiver is done after its -c runs; without -c, never. */
	boolean done()
	{
		return params.isRcv && !params.isRepeat && runs >= Math.max(1, params.repeatTime);
	}

	void receive() throws Exception
	{
		if (params.protocol == 0)
		{
			ServerSocket server = new ServerSocket(params.port);
			while (!done())
			{
				Socket s = server.accept();
				read(new DataInputStream(new BufferedInputStream(s.getInputStream())), new DataOutputStream(s.getOutputStream()));
				s.close();
				endRun(0);
			}
		}
		else if (params.protocol == 3)
		{
			synchronized (this)
			{
				while (!done())
					wait();
			}
		}
		else
		{
			if (params.protocol == 2)
			{
				MulticastSocket socket = new MulticastSocket(params.port);
				socket.joinGroup(InetAddress.getByName(params.MCASTAddr));
				udpSocket = socket;
			}
			else
			{
				udpSocket = new DatagramSocket(params.port);
			}
			read(udpSocket, null);
		}
	}

	void transmit() throws Exception
	{
		// where each buffer goes; a TCP run opens its own connection
		Vector dests = new Vector();
		if (params.protocol == 3)
		{
			// the logical addresses after -t, or every member when none is given
			for (int i = 0; i < params.hostList.size(); i++)
				dests.addElement(Integer.valueOf((String)params.hostList.elementAt(i)));
			if (dests.isEmpty())
				dests.addElement(Integer.valueOf(OverlaySocket.ALL));
		}
		else if (params.protocol != 0)
		{
			// the hosts after -t, or the one destination of a bare "-m -t"
			for (int i = 0; i < params.hostList.size(); i++)
				dests.addElement(new InetSocketAddress((String)params.hostList.elementAt(i), params.port));
			if (dests.isEmpty())
				dests.addElement(new InetSocketAddress(params.host, params.port));
			udpSocket = new DatagramSocket();
			readInBackground(udpSocket);
		}

		int rounds = 0;
		while (params.isRepeat || rounds < Math.max(1, params.repeatTime))
		{
			for (int rate = params.rateFrom; ; rate += params.rateStep)
			{
				if (runs > 0)
					Thread.sleep(1000); // so that the receiver is ready
				sendRun(rate, dests);
				if (params.rateStep <= 0 || rate + params.rateStep > params.rateTo)
					break;
			}
			rounds++;
		}
	}

	/** One pass of -n buffers at rate kbps of payload (0 = as fast as possible). */
	void sendRun(int rate, Vector dests) throws Exception
	{
		Socket tcp = null;
		Thread echoReader = null;
		if (params.protocol == 0)
		{
			tcp = new Socket(params.host, params.port);
			dests = new Vector();
			dests.addElement(new DataOutputStream(tcp.getOutputStream()));
			echoReader = readInBackground(new DataInputStream(new BufferedInputStream(tcp.getInputStream())));
		}
		startRun("run start, rate " + rate);
		for (int seq = 0; seq < params.numBuf; seq++)
		{
			byte[] m = message(DATA, seq, myID, System.currentTimeMillis(), 0, params.bufSize);
			for (int i = 0; i < dests.size(); i++)
			{
				send(m, dests.elementAt(i));
				packets++;
				bytes += params.bufSize;
			}
			if (rate > 0 && params.protocol != 0)
			{
				long wait = runStartNano + 8000000L * (seq + 1) * params.bufSize / rate - System.nanoTime();
				if (wait > 0)
					Thread.sleep(wait / 1000000, (int)(wait % 1000000));
			}
		}
		lastNano = System.nanoTime();
		if (tcp != null)
		{
			tcp.shutdownOutput();
		}
		else
		{
			byte[] end = message(END, params.numBuf, myID, System.currentTimeMillis(), 0, 0);
			for (int k = 0; k < 3; k++)
				for (int i = 0; i < dests.size(); i++)
					send(end, dests.elementAt(i));
		}
		endRun(rate);
		// late echoes
		if (tcp != null)
		{
			echoReader.join(1000);
			tcp.close();
		}
		else
		{
			Thread.sleep(1000);
		}
	}

	static byte[] message(int type, int seq, int id, long time, long time2, int len)
	{
		ByteBuffer b = ByteBuffer.allocate(HEADER + len);
		b.putInt(type).putInt(seq).putInt(id).putInt(len).putLong(time).putLong(time2);
		return b.array();
	}

	/** Sends m on a TCP stream, to a socket address, or to an overlay logical address. */
	void send(byte[] m, Object to) throws IOException
	{
		if (to instanceof DataOutputStream)
		{
			((DataOutputStream)to).write(m);
		}
		else if (to instanceof SocketAddress)
		{
			udpSocket.send(new DatagramPacket(m, m.length, (SocketAddress)to));
		}
		else
		{
			olSocket.sendTo(((Integer)to).intValue(), m);
		}
	}

	Thread readInBackground(final Object source)
	{
		Thread reader = new Thread()
		{
			public void run()
			{
				read(source, null);
			}
		};
		reader.setDaemon(true);
		reader.start();
		return reader;
	}

	/**
	 * Hands each message from source, a DatagramSocket or a TCP stream, to handle() until the
	 * source closes or the receiver is done. Replies go to the datagram's sender, or to out.
	 */
	void read(Object source, DataOutputStream out)
	{
		byte[] buf = new byte[65536];
		try
		{
			while (!done())
			{
				if (source instanceof DatagramSocket)
				{
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					((DatagramSocket)source).receive(p);
					handle(ByteBuffer.wrap(buf, 0, p.getLength()), p.getSocketAddress());
				}
				else
				{
					DataInputStream in = (DataInputStream)source;
					in.readFully(buf, 0, HEADER);
					in.skipNBytes(ByteBuffer.wrap(buf).getInt(12));
					handle(ByteBuffer.wrap(buf, 0, HEADER), out);
				}
			}
		}
		catch (IOException e)
		{
			// closed, or the end of a TCP run
		}
	}

	/** The overlay socket's listener: takes what is addressed to this node or to all. */
	public void messageArrived(int source, int destination, byte[] data)
	{
		ByteBuffer m = ByteBuffer.wrap(data);
		try
		{
			if (destination == myID || destination == OverlaySocket.ALL)
				handle(m, Integer.valueOf(source));
			else if (interceptFile != null && m.getInt(0) == DATA)
				interceptFile.println(m.getInt(4) + "\t" + m.getInt(8) + "\t" + destination + "\t" + (System.currentTimeMillis() - runStart));
		}
		catch (IOException e)
		{
			System.err.println("ttcp: " + e.toString());
		}
	}

	synchronized void handle(ByteBuffer m, Object from) throws IOException
	{
		int type = m.getInt();
		int seq = m.getInt();
		int id = m.getInt();
		int len = m.getInt();
		long sent = m.getLong();
		long arrived = m.getLong();
		long now = System.currentTimeMillis();
		if (type == ECHO)
		{
			if (delayFile != null)
				delayFile.println(id + "\t" + seq + "\t" + params.bufSize + "\t" + (now - runStart) + "\t" + (sent - runStart) + "\t" + (arrived - sent) + "\t" + (now - sent));
		}
		else if (!params.isRcv)
		{
			// a transmitter takes only echoes
		}
		else if (type == DATA)
		{
			if (packets == 0)
				startRun("run start");
			lastNano = System.nanoTime();
			packets++;
			bytes += len;
			maxSeq = Math.max(maxSeq, seq);
			if (seqFile != null)
				seqFile.println(seq + "\t" + id + "\t" + myID + "\t" + (now - runStart));
			send(message(ECHO, seq, myID, sent, now, 0), from);
		}
		else
		{
			// the first of the three end messages ends the run, the others find no run
			endRun(0);
		}
	}

	void startRun(String text)
	{
		runStart = System.currentTimeMillis();
		runStartNano = System.nanoTime();
		packets = 0;
		bytes = 0;
		maxSeq = -1;
		event(text);
		if (bwFile != null)
		{
			bwTimer = new Timer(true);
			bwTimer.scheduleAtFixedRate(new TimerTask()
			{
				long last = 0;

				public void run()
				{
					long moved = bytes;
					float KBps = (float)(moved - last) / params.BWPeriod;
					last = moved;
					bwFile.println((System.currentTimeMillis() - runStart) / 1000.0f + "\t" + KBps * 8 + "\t" + KBps);
				}
			}, params.BWPeriod, params.BWPeriod);
		}
	}

	/** Prints and logs the stats of the run that has data, if any. */
	synchronized void endRun(int rate)
	{
		if (packets == 0)
			return;
		if (bwTimer != null)
			bwTimer.cancel();
		float ms = (lastNano - runStartNano) / 1000000.0f;
		float KBps = bytes / ms;
		String stats = packets + "\t" + bytes + "\t";
		if (params.isRcv)
			stats += (maxSeq + 1 - packets) + "\t" + ms / 1000 + "\t" + KBps + "\t" + KBps * 8;
		else
			stats += ms / 1000 + "\t" + KBps + "\t" + KBps * 8 + "\t" + rate;
		runs++;
		packets = 0;

		String[] names = params.getFormatedStatsHeader().split("\t");
		String[] values = stats.split("\t");
		String text = "";
		for (int i = 0; i < names.length; i++)
			text += (i > 0 ? ", " : "") + values[i] + " " + names[i];
		System.out.println((params.isRcv ? "ttcp-r" : "ttcp-t") + " run " + runs + ": " + text);
		saveStatsToFile(stats);
		event("run end");
		notifyAll();
	}
}
