/*
 * Holds the settings of one node as fields with defaults, changed one at a time through the
 * setters and read directly by TransThread, which turns isRcv, protocol, repeat and rate into the
 * shape of its runs.
 */
import java.util.Vector;

/**
 * The settings of one ttcp node, filled by ttcp.go() and read by TransThread. The defaults are
 * those of ttcp.Usage().
 */
public class ParamsClass
{
	int bufSize = 512;
	int numBuf = 1024;
	int port = 5001;
	boolean isRcv = true;
	String host = "";
	Vector hostList = new Vector();
	String MCASTAddr = "224.228.19.79";
	String OLConfig = "RunServerSocket.prop.txt";
	int protocol = 0; // 0 TCP, 1 UDP, 2 Multicast, 3 Overlay

	/**
	 * While true a transmitter repeats forever and a receiver's done() never holds, so a receiver
	 * only ends when this is false.
	 */
	boolean isRepeat = true;
	/**
	 * The run count when isRepeat is false; TransThread takes values below 1 as 1.
	 */
	int repeatTime = 0;
	/**
	 * A transmitter sends one run at each rate from rateFrom by rateStep up to rateTo, for example
	 * 400, 800, 400 gives runs at 400 and 800 kbps; a step of 0 or less gives a single run at
	 * rateFrom, and a rate of 0 means unpaced.
	 */
	int rateFrom = 0;
	int rateTo = 0;
	int rateStep = 0;

	String LogFileName;
	String EventFileName;
	String InterceptFileName;
	String SeqFileName;
	String BWFileName;
	/**
	 * Period in ms of the bandwidth timer; 0 opens no bandwidth file.
	 */
	int BWPeriod = 0;
	String DelayFileName;

	public boolean FixKey = false;
	public String backupDelayFile;
	public String overrides = "";

	public void setBufSize(int bufSize) { this.bufSize = bufSize; }
	public void setNumBuf(int numBuf) { this.numBuf = numBuf; }
	public void setPort(int port) { this.port = port; }
	public void setTR(boolean isRcv) { this.isRcv = isRcv; }
	public void setHost(String host) { this.host = host; }
	public void addToHostList(String host) { hostList.addElement(host); }
	public void setMCASTAddr(String MCASTAddr) { this.MCASTAddr = MCASTAddr; }
	public void setOLConfig(String OLConfig) { this.OLConfig = OLConfig; }
	public void setProtocol(int protocol) { this.protocol = protocol; }
	public void setStop(boolean isRepeat) { this.isRepeat = isRepeat; }
	public void setRepeatTime(int repeatTime) { this.repeatTime = repeatTime; }
	public void setLogFile(String name) { LogFileName = name; }
	public void setEventFile(String name) { EventFileName = name; }
	public void setInterceptFile(String name) { InterceptFileName = name; }
	public void setSeqFile(String name) { SeqFileName = name; }
	public void setBWFile(String name) { BWFileName = name; }
	public void setBWPeriod(int period) { BWPeriod = period; }
	public void setDelayFile(String name) { DelayFileName = name; }

	public void setRate(int from, int to, int step)
	{
		rateFrom = from;
		rateTo = to;
		rateStep = step;
	}

	/** The names of the fields of a stats line, tab-separated, as TransThread writes them. */
	public String getFormatedStatsHeader()
	{
		// Both headers have six names, because endRun pairs each name with the stats value at the
		// same index.
		if (isRcv)
			return "Packets\tBytes\tLost\tSeconds\tKBps\tkbps";
		return "Packets\tBytes\tSeconds\tKBps\tkbps\tRate(kbps)";
	}
}
