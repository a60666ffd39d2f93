/*
 * Runs the ttcp test tool from the command line in one of two ways. One way converts a recorded
 * sequence-number or delay log into a derived table and exits: gaps, delivery rate, bandwidth, or
 * windowed or smoothed delay. The other way fills a ParamsClass from the options and runs a
 * TransThread until it finishes. main creates an instance and calls go, and go parses the dash
 * options from left to right into local variables. Some options react to values set by earlier
 * ones, so their order matters. The values reach params only after parsing ends. Each static
 * converter reads a tab-separated file line by line, silently skips lines it cannot parse, and
 * writes a header row and then data rows.
 */
import hypercast.HyperCastConfig;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class ttcp
{
 /**
  * Instance entry point, so go can use the instance field overrides_file and the instance methods
  * readOverrides and startMonitorMode.
  */
 public static void main(String[] argv)
    {
    	ttcp ttcp = new ttcp();
    	ttcp.go(argv);
    }
    
	/**
	 * go calls this after the TransThread is built and before anything is started on it, so the
	 * monitor flag is already set when the thread first runs. It also builds the HyperCast
	 * configuration from the given properties file.
	 */
	public void startMonitorMode(TransThread transThread, String configFile)
	{
		transThread.monitor = true;
		HyperCastConfig.createConfig(configFile);
	}

    /**
     * A zero, empty or null local means the option was not given; the matching params setter is
     * then skipped, or receives that value. Converter options stop the program as soon as their
     * conversion ends. Otherwise the parsed values go into params, and the transfer runs either on
     * a thread (normal mode) or stays idle forever (monitor transmitter).
     */
    public void go(String[] argv)
    {
        int	index 		= 0;
        int	mode 		= 0;
        boolean isRcv	= true;
		int err 		= 0;
		int buflen 		= 0;
		int numbuf 		= 0;
        int port 		= 0;
        String host 	= "";
		String MCASTAddr= "";
		String LogFileName = null;
		String SeqFileName = null;
		String BWFileName = null;
		String DelayFileName = null;
		
		String EventFileName = null;
		String InterceptFileName = null;
		
		int BWPeriod = 0;
		
		boolean isRepeat = true;
		int repeatTime = 0;
		int rateFrom = 0; // The sending rate
		int rateTo = 0; // The ending sending rate when looping
		// Default step, used when -R gives a start and an end rate but no step.
		int rateStep = 25; // The increment of sending rate when looping
		
        // One timestamp per run, used to build every default file name, for example
        // ttcp_log_<cur_time>.txt, so separate runs do not overwrite each other's files.
        long cur_time = System.currentTimeMillis();
    	boolean isMonitor = false;
        // Used only with -monitor. It is replaced when a non-dash argument follows -monitor.
        String monitorConfigFile = "RunServerSocket.prop.txt";
        
		// With no arguments at all, the usage text is printed and the program exits with status 1.
		if (argv.length == 0 )
		{
			Usage();
			System.exit(1);
		}
		ParamsClass params = new ParamsClass();
		// Set on every run, whether or not -d is given.
		params.backupDelayFile = "ttcp_delay_"+cur_time;
	
	    System.out.println("Overlay TTCP");

	    boolean fixKey = false;
        // Parsing stops at the first argument that does not begin with "-", and everything after
        // it is ignored. Options that take a value check that the next argument exists and is not
        // itself an option. When the value is missing, index is left on the next option, so that
        // option is still parsed.
        while (index < argv.length && argv[index].startsWith("-"))
        {
        	String arg = argv[index++];
        
			/* set overrides file */
        	if (arg.equals("-or"))
        	{
        		// Without a file name, overrides_file becomes null, and readOverrides then returns
        		// an empty string.
        		if(index < argv.length && ! argv[index].startsWith("-"))
        		{
    				overrides_file = argv[index++];
        		}
        		else
        		{
        			overrides_file = null;
        		}
        	}
        	else if(arg.equals("-fk"))
        	{
        		fixKey = true;
        	}
        	else if (arg.equals("-monitor"))
        	{
            	System.out.println("Start monitor mode");        					
        		
        		isMonitor = true;
                if(index < argv.length && ! argv[index].startsWith("-"))
                {
                	monitorConfigFile = argv[index++];
                }
        	}
        	else if (arg.equals("-prop"))
        	{
                if(index < argv.length && ! argv[index].startsWith("-"))
                {
                	params.setOLConfig(argv[index++]);
                }
        	}        	
			/* set the buffer size */
            else if (arg.equals("-l"))
            {
				// A non-numeric value makes Integer.parseInt throw NumberFormatException. Nothing
				// in go catches it, so the program ends there; the same holds for every numeric
				// option below.
				if((index < argv.length) && ! argv[index].startsWith("-"))
				{
                    buflen = Integer.parseInt(argv[index++]);
                    // Sizes below 2 are raised to 2; for example, "-l 1" or "-l 0" both result in
                    // a buffer length of 2.
                    if( buflen < 2 )
                    {
                        buflen = 2;
                        System.out.println("Change the packet size to 2!");
                    }
				}
				else
				{
                    System.err.println("-l requires a buffer length");
                    err = 1;
				}
            }
			/* set the number of buffers */
            else if (arg.equals("-n"))
            {
                if((index < argv.length) && ! argv[index].startsWith("-"))
                {
                    numbuf = Integer.parseInt(argv[index++]);
                }
                else
                {
                    System.err.println("-n requires a number of buffers");
                    err = 1;
                }
            }
			/* set the port number */
            else if (arg.equals("-p"))
            {
                // Only the presence of a next argument is checked, so the next argument is parsed
                // as the port even if it starts with "-".
                if(index < argv.length)
                {
                    port = Integer.parseInt(argv[index++]);
                }
                else
                {
                    System.err.println("-p requires a port number");
                    err = 1;
                }
            }
			/* set the transmit mode */
            else if (arg.equals("-t"))
            {
				/* receive mode is turned off */
					
                if((index < argv.length) && ! argv[index].startsWith("-"))
                {
                    // Takes every following non-option argument as a destination. The first is
                    // also kept in host, and all of them go into the host list.
                    host = argv[index++];
                    params.addToHostList(host);
                    while ((index < argv.length) && ! argv[index].startsWith("-") )
                    {
						params.addToHostList( argv[index++] );
                    }
                }
                else if ( mode == 2)
                {
                	host = "224.228.19.79";
                	System.err.println("multicast destination set to default " + host);
            	 }
            	 else
                 if( mode != 3)
                 {
                	 System.err.println("-t requires a hostname or address");
                	 err = 1;
                 }
                 // Every -t switches to transmit mode, even when an error was just reported.
                 isRcv = false;
            }
			/* set receive mode */
            else if (arg.equals("-r"))
            {
			  	isRcv = true;
            }
			/* set UDP mode */
            else if (arg.equals("-u"))
            {
              	mode = 1;
            }
			/* set Multicast mode */
            else if (arg.equals("-m"))
            {
         		mode = 2;

                if((index < argv.length) && ! argv[index].startsWith("-"))
                {
                    MCASTAddr = argv[index++];
                }
				else if ( isRcv == true )
				{
	   				MCASTAddr = "224.228.19.79";
                    System.err.println("multicast address set to default " + MCASTAddr);
				}
           }
			 /* set Overlay mode */
            else if (arg.equals("-o"))
            {
         		mode = 3;
            }            
		   /* set sending rate for UDP mode. */
            else if (arg.equals("-R"))
            {
				// One value gives a fixed rate: "-R 100" sets from 100, to 100, step 0. Two values
				// loop with step 25: "-R 100 200" sets 100, 200, 25. Three values set all three.
				if((index < argv.length) && ! argv[index].startsWith("-"))
				{
                    rateFrom = Integer.parseInt(argv[index++]);
					if((index < argv.length) && ! argv[index].startsWith("-"))
					{
	                    rateTo = Integer.parseInt(argv[index++]);
						if((index < argv.length) && ! argv[index].startsWith("-"))
						{
		                    rateStep = Integer.parseInt(argv[index++]);
						}
						else
						{
							rateStep = 25;
						}
					}
					else
					{
						rateTo = rateFrom;
						rateStep = 0;
					}
				}
                else
                {
                    System.err.println("-R requires a sending rate");
                    err = 1;
                }
            }
            else if (arg.equals("-h"))
            {
                Usage();
                System.exit(1);
            }
            else if (arg.equals("-c"))
            {
             	// Any -c turns off endless repeating. Without a count, repeatTime stays 0.
             	isRepeat = false;
             
    			if((index < argv.length) && ! argv[index].startsWith("-"))
				{
                    repeatTime = Integer.parseInt(argv[index++]);
 				}
           }
            else if (arg.equals("-f"))
            {
				// The event file name is derived from the log name; for example, "-f run.txt"
				// gives the event file EVENT_run.txt.
				if ((index < argv.length) && ! argv[index].startsWith("-"))
				{
					LogFileName	= argv[index++];
					EventFileName = "EVENT_" + LogFileName;
				}
				else
				{
					LogFileName	= "ttcp_log_"+cur_time+".txt";		
					EventFileName = "ttcp_event_"+cur_time+".txt";				
				}
				System.err.println("log: "+LogFileName);
				System.err.println("event: "+EventFileName);
           }
            else if (arg.equals("-int"))
            {
				if((index < argv.length) && ! argv[index].startsWith("-"))
				{
					   InterceptFileName = argv[index++];
                }
				else
				{
					  InterceptFileName = "ttcp_intercept_"+cur_time+".txt";
				}
				System.err.println("intercept: "+InterceptFileName);  
		   }
			/* set sequence number file */
            else if (arg.equals("-s"))
            {

				if((index < argv.length) && ! argv[index].startsWith("-"))
				{
					SeqFileName	= argv[index++];
				}
				else
				{
					SeqFileName = "ttcp_seq_"+cur_time;
				}
		        System.err.println("record sequence number to: "+SeqFileName);

            }
			/* set bandwidth number file */
            else if (arg.equals("-bw"))
            {
				// The checkpoint interval is required and the file name is optional. The default
				// file name is used only for a receiver. After an earlier -t with no file name,
				// BWFileName stays null, and the printed name shows null.
				if ((index < argv.length) && ! argv[index].startsWith("-"))
				{
					BWPeriod = Integer.parseInt(argv[index++]);
					if((index < argv.length) && ! argv[index].startsWith("-"))
					{
						BWFileName	= argv[index++];
					}
					else if(isRcv == true)
					{
						BWFileName = "ttcp_bw_"+cur_time;
					}
					System.err.println("record bandwidth number to: "+BWFileName);
				} 
				else
				{
                    System.err.println("-bw requires a bandwidth checkpoint interval");
                    err = 1;
                }
				
            }
            else if (arg.equals("-d"))
            {
            	// isRcv starts true, so -d is accepted only after -t. Otherwise the break leaves
            	// the option loop with err set, and the program exits with status 1 just after the
            	// loop.
            	if (isRcv == true)
				{
					System.err.println("only transmitter can record delays");
					err = 1;
					break;
				}
				if ((index < argv.length) && ! argv[index].startsWith("-"))
				{
					DelayFileName	= argv[index++];
				}
				else
				{
					DelayFileName = "ttcp_delay_"+cur_time;
				}
				      
		        System.err.println("record delay to: "+DelayFileName);    

            }
            else if (arg.equals("-s2gap"))		//transfer sequence to gap file
            {
				// Each converter option runs its conversion right away and exits with status 1,
				// even on success; any later arguments are never parsed. The optional argument
				// after the input file replaces the derived output name.
				if((index < argv.length) && ! argv[index].startsWith("-"))
				{
					String input	= argv[index++];
					String output = input + "_GAP.txt";
					
					if((index < argv.length) &&  ! argv[index].startsWith("-"))
						output = argv[index++];

					sq2Gap(input, output);
					System.exit(1);
				}
				else
				{
                    System.err.println("-s2gap requires a input file name");
                    err = 1;
				}
            }
			else if (arg.equals("-s2d"))		//transfer sequence to density file
            {
            	// Window size in sequence numbers; the first value is required.
            	int gapLength = 50;
            	
				if((index < argv.length) && ! argv[index].startsWith("-"))
				{
					gapLength = Integer.parseInt(argv[index++]);
					if((index < argv.length) && ! argv[index].startsWith("-"))
					{
						String input	= argv[index++];
						String output = input + "_DS.txt";
						
						if((index < argv.length) &&  ! argv[index].startsWith("-"))
							output = argv[index++];
	
						sq2Ds_SW(input, output, gapLength);
						System.exit(1);
					}
					else
					{
	                    System.err.println("-s2d requires a input file name");
	                    err = 1;
					}
				}
				else
				{
                    System.err.println("-s2d requires a interval number");
                    err = 1;
				}
            }
            else if (arg.equals("-d2sw"))		//transfer delay to delay file
            {
            	int gapLength = 50;
            	String result_filter = null;
            	
				// Comparing with argv.length-1 makes sure that both the window size and the filter
				// word are present; only the first of them is checked for a leading dash. A filter
				// of "none" means no filtering.
				if((index < argv.length-1) && ! argv[index].startsWith("-") )
				{
					gapLength = Integer.parseInt(argv[index++]);
					result_filter = argv[index++];
					
					if(result_filter.equals("none"))
						result_filter = null;
					
					if((index < argv.length) && ! argv[index].startsWith("-"))
					{
						String input	= argv[index++];
						String output = input + "_SW.txt";
						
						if((index < argv.length) &&  ! argv[index].startsWith("-"))
							output = argv[index++];
	
						dl2SW(input, output, gapLength, result_filter);
						System.exit(1);
					}
					else
					{
	                    System.err.println("-d2sw requires a input file name");
	                    err = 1;
					}
				}
				else
				{
                    System.err.println("-d2sw requires a interval number and destination");
                    err = 1;
				}
            }
			else if (arg.equals("-s2bw"))		//transfer sequence to bd file
            {
            	// Bytes counted per received packet when a bandwidth figure is computed. An
            	// optional last argument replaces it.
            	int bytesize = 512;
            	int gapLength = 50;
						
				if((index < argv.length) && ! argv[index].startsWith("-"))
				{
					gapLength = Integer.parseInt(argv[index++]);
					if((index < argv.length) && ! argv[index].startsWith("-"))
					{
						String input	= argv[index++];
						String output = input + "_BW.txt";
						
						if((index < argv.length) &&  ! argv[index].startsWith("-"))
							output = argv[index++];
						
						if((index < argv.length) &&  ! argv[index].startsWith("-"))
							bytesize = Integer.parseInt(argv[index++]);
						
						sq2BW_SW(input, output, gapLength, bytesize);
						System.exit(1);
					}
					else
					{
	                    System.err.println("-s2bw requires a input file name");
	                    err = 1;
					}
				}
				else
				{
                    System.err.println("-s2bw requires a interval number");
                    err = 1;
				}
            }
			else if (arg.equals("-d2tsw"))		//transfer delay to timesequence window file
            {
            	long timegap = 10000;
            	long timestep = 1000;
            	String result_filter = null;
            	
				// Window length in ms, then step in ms, then the filter word; the length-1 check
				// again ensures that the step and the filter both exist.
				if((index < argv.length) && ! argv[index].startsWith("-"))
				{
					timegap = Integer.parseInt(argv[index++]);
					if((index < argv.length-1) && ! argv[index].startsWith("-"))
					{
						timestep = Integer.parseInt(argv[index++]);
						result_filter = argv[index++];
					
						if(result_filter.equals("none"))
							result_filter = null;
					
						if((index < argv.length) && ! argv[index].startsWith("-"))
						{
							String input	= argv[index++];
							String output = input + "_BWT.txt";
						
							if((index < argv.length) &&  ! argv[index].startsWith("-"))
								output = argv[index++];
	
							dl2TSW(input, output, timegap, timestep, result_filter);
							System.exit(1);
						}
						else
						{
		                    System.err.println("-d2tsw requires a input file name");
		                    err = 1;
						}
					}
					else
					{
	                    System.err.println("-d2tsw requires a time step nubmber");
	                    err = 1;
					}
				}
				else
				{
                    System.err.println("-d2tsw requires a time interval number");
                    err = 1;
				}
			}
			else if (arg.equals("-s2bwt"))		//transfer sequence to bd file
            {
				int bytesize = 512;
            	long timegap = 10000;
            	long timestep = 1000;
                
				if((index < argv.length) && ! argv[index].startsWith("-"))
				{
					timegap = Integer.parseInt(argv[index++]);
					if((index < argv.length) && ! argv[index].startsWith("-"))
					{
						timestep = Integer.parseInt(argv[index++]);
						if((index < argv.length) && ! argv[index].startsWith("-"))
						{
							String input	= argv[index++];
							String output = input + "_BWT.txt";
						
							if((index < argv.length) &&  ! argv[index].startsWith("-"))
								output = argv[index++];
							
							if((index < argv.length) &&  ! argv[index].startsWith("-"))
								bytesize = Integer.parseInt(argv[index++]);
	
							sq2BW_TSW(input, output, timegap, timestep, bytesize);
							System.exit(1);
						}
						else
						{
		                    System.err.println("-s2bwt requires a input file name");
		                    err = 1;
						}
					}
					else
					{
	                    System.err.println("-s2bwt requires a time step nubmber");
	                    err = 1;
					}
				}
				else
				{
                    System.err.println("-s2bwt requires a time interval number");
                    err = 1;
				}
            }
			else if (arg.equals("-smd"))		//smooth delay file
            {
            	int gapLength = 50;
            	int destination = 0;
            	
				// The index+1 check ensures both the window size and the receiver ID are present.
				// The default output name is prefixed with sm_ and the receiver ID.
				if((index+1 < argv.length) && ! argv[index].startsWith("-"))
				{
					gapLength = Integer.parseInt(argv[index++]);
					destination = Integer.parseInt(argv[index++]);
					
					if((index < argv.length) && ! argv[index].startsWith("-"))
					{
						String input	= argv[index++];
						String output = "sm_" + destination + "_" + input;
						
						if((index < argv.length) &&  ! argv[index].startsWith("-"))
							output = argv[index++];
	
						smoothDelay(input, output, gapLength, destination);
						System.exit(1);
					}
					else
					{
	                    System.err.println("-smd requires a input file name");
	                    err = 1;
					}
				}
				else
				{
                    System.err.println("-smd requires a interval number");
                    err = 1;
				}
            }
            else
            {
				// An unknown option ends the program at once with status 1, without looking at
				// err.
				System.err.println("Invalid argument: " + arg);
				System.exit(1);
            }
        }
		// Errors reported inside the loop are all printed first, and only then end the run here.
		if (err != 0)
		{
			System.exit(1);
		}
	
		// These settings are passed only when they were given, so ParamsClass keeps its own values
		// otherwise.
		if ( buflen != 0 )
		{
			params.setBufSize(buflen);
		}
		if ( numbuf != 0 )
		{
			params.setNumBuf(numbuf);
		}
		if ( port != 0 )
		{
			params.setPort(port);
		}
		// setTR is called only for transmit mode. Receive mode relies on whatever ParamsClass
		// starts with.
		if ( isRcv == false )
		{
			params.setTR(isRcv);
		}
		if ( host.equals("") != true)
		{
			params.setHost(host);
		}
		if ( MCASTAddr.equals("") != true)
		{
			params.setMCASTAddr( MCASTAddr );
		}
		// isRepeat is true unless -c was given.
		params.setStop(isRepeat);
		params.setLogFile(LogFileName);
		params.setEventFile(EventFileName);
		params.setInterceptFile(InterceptFileName);
		params.setSeqFile(SeqFileName);
		params.setBWFile(BWFileName);
		params.setBWPeriod(BWPeriod);
		params.setDelayFile(DelayFileName);
		params.setRepeatTime(repeatTime);
		params.setProtocol(mode);
		params.setRate(rateFrom, rateTo, rateStep);	
		params.FixKey = fixKey;
		// Overrides are read only in overlay mode. The file is ttcp_overrides.txt unless -or named
		// another file or none.
		if ( mode == 3)
		{
			params.overrides = readOverrides(overrides_file);
		}
        TransThread transThread = new TransThread(params);
		if( isMonitor)
		{
			startMonitorMode( transThread, monitorConfigFile);			
		}
		
		// A monitor-mode transmitter never starts the transfer thread. It writes a stats header
		// and opens the overlay socket (overlay mode only). It then sleeps in 10-second steps
		// forever, so the code below is not reached. Any failure while opening the socket is
		// printed and the wait goes on.
		if( isMonitor && isRcv == false)
		{
			transThread.saveStatsToFile(""+(new Date())+"\n"+params.getFormatedStatsHeader());
			try
			{
				if ( mode == 3)
				{			
					transThread.initOLSocket(transThread);
				}
			}
			catch(Throwable t)
			{
				t.printStackTrace();
				System.out.print(t.toString());
			}

			while(true)
			try
			{
				Thread.sleep(10000);
			}
			catch(InterruptedException E)
			{
			}
		}
		// Runs the transfer on its own thread, checks once a second whether it is still alive, and
		// exits with status 0 once it has ended.
		Thread TransTask = new Thread(transThread);
		TransTask.start();
	 	while(TransTask.isAlive())
		try {
             Thread.sleep(1000);        /* sleep 1 second */
		     }
		catch( InterruptedException E){};
		System.exit(0);
   }

  	/**
  	 * Initial overrides file. -or can replace it, or set it to null.
  	 */
  	String overrides_file = "ttcp_overrides.txt";

	/**
	 * Joins all lines of the file with "&"; for example, the lines "a=1" and "b=2" give "a=1&b=2".
	 * A null file name or an empty file gives "". If reading fails, the error is printed and
	 * whatever was joined so far is returned. The reader is closed in every case.
	 */
	public String readOverrides( String file)
	{
		 BufferedReader br = null;
		 String output = "";
		 if( file == null)
		 	 return output;
		 
		 try
		 {
			 br = new BufferedReader(new FileReader(file));
			 output = br.readLine();
			 if( output == null)
				 output = "";			 			 
             String line = br.readLine();
             while(line != null)
             {
				 output = output + "&" + line;
                 line = br.readLine();
             }
            System.out.println("Overrides: "+output);
		 }
		 catch( Exception e)
		 {
			 System.err.println("Can't read from "+file+" : "+e.toString());
		 }
		 finally
		 {
			 try
			 {
				 if( br != null)
					 br.close();
			 }
			 catch( Exception e){};
		 }
		 
		 return output;
	}
	
  /**
   * Prints an option summary to standard output. Both callers exit with status 1 right after it.
   */
  public static void Usage()
  {
		System.out.println("Usage: java ttcp <options>");
		System.out.println("  -u         using UDP (default TCP)");
		System.out.println("  -m [addr]  using Multicast (default TCP, default addr=224.228.19.79)");
		System.out.println("  -o         using Overlay ");
		System.out.println("  -R <start_rate> [end_rate]       sending rate only used with UDP (default 0 (ASAP))");
		System.out.println("  -r         Receive mode");
		System.out.println("  -t <hostname or IP addr>   Transmit mode");
		System.out.println("  -l #       Buffer Size (default 512)");
		System.out.println("  -n #       Number of Buffers (default 1024)");
		System.out.println("  -p #       TCP Port Number (default 5001)");
		System.out.println("  -c [#]     Repeat # Times(default is never stop)");
		System.out.println("  -f [file]  Log Statistics Result (default file=ttcp_log_<timestamp>.txt)");
		System.out.println("  -s [file]  Record Sequence Number (default file=ttcp_seq_<timestamp>.txt)");
		System.out.println("  -bw <interval> [file]  Record the Bandwidth at every <interval> ms time");
		System.out.println("  -s2d <interval> <sq_file> [output_file] Convert the sequence number file to density file");
		System.out.println("  -d <delay_file>");
		System.out.println("  -smd <interval> <receiver ID> <delay_file> [output_file] Smooth delay file");
		System.out.println("  -monitor   Start in Monitor Mode");
		System.out.println("  -prop < file>       specify the the config file to create overlay socket");
		System.out.println("  -h         Print this message");
  }
  
  
  
  /**
   * Each input line holds a sequence number, a host ID, a destination and an arrival time in ms,
   * separated by tabs. Windows are timegap ms long, start at time 0 and advance by timestep ms.
   * Arrival times are kept in a list, and the oldest are dropped from its front. This works only
   * if the lines are in nondecreasing arrival-time order.
   */
  static void sq2BW_TSW( String in_file, String out_file, long timegap, long timestep, int bytesize)
  {
  	System.out.println("Convert sequence number file <" + in_file + "> to sliding window bandwidth file <" + out_file +"> with interval of " + timegap + "ms and step of " + timestep + "ms");
  	
  	
  	BufferedReader in_br = null;
	PrintWriter out_br = null;
	Vector arrivals = new Vector();
	long start_time = 0;
	
	try
	{
		in_br = new BufferedReader(new InputStreamReader(new FileInputStream(in_file)));
		out_br = new PrintWriter(new FileOutputStream(out_file));
		out_br.println("Time(s)" +"\t"+ "BW(kbps)" +"\t"+ "BW(KBps)");
		
		String line = in_br.readLine();
		while(line != null)
		{
			try
			{
				StringTokenizer st = new StringTokenizer(line, "\t");
							
				// The value is discarded; the call only makes a line with a non-numeric first
				// field throw, so that line is skipped.
				Integer.parseInt(st.nextToken());
				st.nextToken();	// Host ID
				st.nextToken(); // Destination
				Long arr_time = Long.parseLong(st.nextToken());
								
				// At most one window is closed per input line. A pause longer than one step
				// therefore yields one row for that line, not one row per step.
				if(arr_time >= start_time + timegap)
				{
					// Bytes per ms equal kilobytes per second. For example, 100 packets of 512
					// bytes in a 10000 ms window give 5.12 KBps and 40.96 kbps.
					float throughput = 1.0f * bytesize * arrivals.size() / timegap;
					out_br.println(""+ (start_time / 1000.0f) + "\t" + (throughput * 8) + "\t" + throughput);
					start_time += timestep;
					
					// drop all old packet info
					while(arrivals.size() > 0 && ((Long)arrivals.elementAt(0)).longValue() < start_time)
						arrivals.removeElementAt(0);									
				}
				// Added after any window was closed, so this arrival counts toward the windows
				// that follow.
				arrivals.addElement(new Long(arr_time));
			}
			catch(Exception e)
			{}
						
			line = in_br.readLine();
		}
	}catch(Exception e)
	{System.err.println("Can't open file: " + e.toString());}
	finally
	{
		try
		{
			if(in_br != null)
				in_br.close();
			if(out_br != null)
				out_br.close();
		}
		catch(Exception e)
		{System.err.println("Can't close file: " + e.toString());}
	}
  }
    
  /**
   * Sliding window over the last windows_width sequence numbers. The ring count holds 1 for each
   * received number, and last_time holds its arrival time, or -1 if none. received_length is the
   * sum of count. start_time is the arrival time from the slot being overwritten, that is, the
   * oldest received packet still in view. Each row is bytes received divided by the time elapsed
   * since start_time.
   */
  static void sq2BW_SW( String in_file, String out_file, int windows_width, int bytesize)
  {
  	int[] count = new int[windows_width];
  	long[] last_time = new long[windows_width];
  	int pos = 0;
  	
  	System.out.println("Convert sequence number file <" + in_file + "> to sliding window bandwidth file <" + out_file +"> with interval of " + windows_width);
  	
  	for(int i=0; i<windows_width; i++)
  	{
  		last_time[i] = -1;
  		count[i] = 0;
  	}
  	
  	BufferedReader in_br = null;
	PrintWriter out_br = null;
	
	
	try
	{
		in_br = new BufferedReader(new InputStreamReader(new FileInputStream(in_file)));
		out_br = new PrintWriter(new FileOutputStream(out_file));		
		out_br.println("Seq" +"\t"+ "BW(kbps)" +"\t"+ "BW(KBps)");
		
		int last_seq = -1;
		int received_length = 0;
		long start_time = 0;
		
		String line = in_br.readLine();
		while(line != null)
		{
			try
			{
				StringTokenizer st = new StringTokenizer(line, "\t");
							
				Integer Seq = Integer.parseInt(st.nextToken());
				st.nextToken();	// Host ID
				st.nextToken(); // Destination
				Long arr_time = Long.parseLong(st.nextToken());
				
				// The step from the previous sequence number: 1 for the next number, more than 1
				// after losses. Zero or negative steps (repeats or reordering) fall through both
				// branches, so those lines change nothing.
				int LossLength = (Seq.intValue() - last_seq);
					
				// The first valid line only sets the reference sequence number and start time; its
				// packet is not counted.
				if(last_seq < 0)
				{
					last_seq = Seq.intValue();
					start_time = arr_time.longValue();
				}	
				else if(LossLength > 0)
				{													
					// One slot per sequence number in the gap. Only the last slot receives the
					// current packet; the skipped numbers become empty slots. With width 3, after
					// seq 0 at t0 and seq 1 at t1, seq 3 writes rows 1 and 2 with 1 and then 2
					// packets over t3-t0.
					for(int i=0; i<LossLength; i++)
					{
						received_length -= count[pos];						

						if(last_time[pos] >= 0)
							start_time = last_time[pos];
						
						if(i == LossLength - 1)
						{
							received_length ++;
							count[pos] = 1;
							last_time[pos] = arr_time.longValue();
						}
						else
						{
							count[pos] = 0;
							last_time[pos] = -1;
						}
							
						pos ++;
						if(pos >= count.length)
							pos = 0;
												
						int gst = (last_seq + i + 1);
						
						// No row is written when no time has passed since start_time, which avoids
						// a division by zero.
						if(arr_time.longValue() - start_time > 0)
						{
							float throughput = 1.0f * received_length * bytesize / (arr_time.longValue() - start_time);
							out_br.println("" + (gst-1) + "\t" + (throughput * 8) + "\t" + throughput);
						}
					}
					
					last_seq = Seq.intValue();
				}
			}
			catch(Exception e)
			{}
				
			line = in_br.readLine();
		}
	}catch(Exception e)
	{System.err.println("Can't open file: " + e.toString());}
	finally
	{
		try
		{
			if(in_br != null)
				in_br.close();
			if(out_br != null)
				out_br.close();
		}
		catch(Exception e)
		{System.err.println("Can't close file: " + e.toString());}
	}
  }
  
	/**
	 * Delay lines carry a tag, a sequence number, one field, the arrival time in ms, two further
	 * fields and the delay. Writes the mean delay of each window of timegap ms, advanced by
	 * timestep ms; an empty window is written as 0. Unless result_filter is null, only lines whose
	 * first field equals it are used.
	 */
	static void dl2TSW( String in_file, String out_file, long timegap, long timestep, String result_filter)
	{
		System.out.println("Convert delay file <" + in_file + "> to time sliding window file <" + out_file +"> with interval of " + timegap + "ms and step of " + timestep + "ms");
		  	
		BufferedReader in_br = null;
		PrintWriter out_br = null;
		
		Vector arrivals = new Vector();
		Vector delays = new Vector();
		long dsum = 0;
		
		long start_time = 0;
		
		try
		{
			in_br = new BufferedReader(new InputStreamReader(new FileInputStream(in_file)));
		 	out_br = new PrintWriter(new FileOutputStream(out_file));
			
		 	out_br.println("Time(s)" +"\t"+ "RTT(ms)");
		
			String line = in_br.readLine();
			while(line != null)
			{
				try
				{
					StringTokenizer st = new StringTokenizer(line, "\t");	
					String filter = st.nextToken();
					
					Integer.parseInt(st.nextToken());
					st.nextToken();
					Long arr_time = Long.parseLong(st.nextToken());
					st.nextToken();
					st.nextToken();
					Long dl = Long.parseLong(st.nextToken());
	
					// continue skips the readLine at the bottom of the loop, so the next line must
					// be read here first. Otherwise the same line would be processed forever.
					if( result_filter != null && !result_filter.equals(filter))
					{
						line = in_br.readLine();
						continue;
					}
					
					// The window from start_time to start_time+timegap is closed only when a later
					// arrival is read. The mean comes from dsum and the arrivals still kept; an
					// empty window writes 0.
					if(arr_time >= start_time + timegap)
					{
						float avg_dl = 0;
						
						if(arrivals.size() > 0)
						{
							avg_dl = (float)dsum/arrivals.size();
						}							
						
						out_br.println("" + (start_time/1000.0f) + "\t" + (avg_dl));
						
						start_time += timestep;
												
						// drop all old packet info
						while(arrivals.size() > 0 && ((Long)arrivals.elementAt(0)).longValue() < start_time)
						{
							// arrivals and delays are parallel lists, so both are dropped together
							// and dsum loses the matching delay.
							arrivals.removeElementAt(0);
							dsum -= ((Long)delays.elementAt(0)).longValue();
							delays.removeElementAt(0);
						}
					}			
					// The current delay joins the running sum after any window was closed, so it
					// counts toward the next window.
					dsum += dl.longValue();
					
					arrivals.addElement(new Long(arr_time.longValue()));
					delays.addElement(new Long(dl.longValue()));
				}catch(Exception e)
				{}
				
				line = in_br.readLine();
			}
		}catch(Exception e)
		{System.err.println("Can't open file: " + e.toString());}
		finally
		{
			try
			{		
				if(in_br != null)
					in_br.close();
				if(out_br != null)	
		   		out_br.close();
			}
			catch(Exception e)
			{System.err.println("Can't close file: " + e.toString());}
		}
	}
  	
	/**
	 * Sliding mean over the last count_window sequence numbers. dels holds each number's delay; 0
	 * means lost, or a delay of exactly 0. Only nonzero slots are counted in count_sum. Each line
	 * holds a filter tag, a sequence number, four skipped fields and the delay.
	 */
	static void dl2SW( String in_file, String out_file, int count_window, String result_filter)
	{
		long[] dels = new long[count_window];
		int pos = 0;
		
		System.out.println("Convert delay file <" + in_file + "> to sliding window delay file <" + out_file +"> with interval of " + count_window);
		  	
		BufferedReader in_br = null;
		PrintWriter out_br = null;
		
		for(int i=0; i<count_window; i++)
		{	
			dels[i] = 0;
		}
		
		try
		{
			in_br = new BufferedReader(new InputStreamReader(new FileInputStream(in_file)));
		 	out_br = new PrintWriter(new FileOutputStream(out_file));
			
		 	out_br.println("Seq" +"\t"+ "RTT(ms)");
		 	
			// Starting from -1, the first line with seq N advances N+1 slots and writes rows 0 to
			// N.
			int last_seq = -1;
		 	long dsum = 0;
		 	int count_sum = 0;
		 	
		 	float last_dl = 0;
		 	
			String line = in_br.readLine();
			while(line != null)
			{
				try
				{
					StringTokenizer st = new StringTokenizer(line, "\t");
					
					String filter = st.nextToken();
					
					Integer Seq = Integer.parseInt(st.nextToken());
										
					st.nextToken();
					st.nextToken();
					st.nextToken();
					st.nextToken();
					Long dl = Long.parseLong(st.nextToken());

					// The next line is read before continue, because continue skips the readLine
					// at the bottom of the loop.
					if( result_filter != null && !result_filter.equals(filter))
					{
						line = in_br.readLine();
						continue;
					}
					
					int LossLength = (Seq.intValue() - last_seq);
															
					if(LossLength > 0)
					{							
						// Trace with count_window 2: seq 0 with delay 10 writes "0 10". Then seq 2
						// with delay 30 writes "1 10" (slot 1 is empty, so the mean stays 10/1).
						// Next it writes "2 30", because slot 0 drops the 10 and takes the 30.
						for(int i=0; i<LossLength; i++)
						{				
							dsum -= dels[pos];
							
							if(dels[pos] > 0)
								count_sum --;
							
							if(i == LossLength - 1)
							{
								dsum += dl.longValue();
								dels[pos] = dl.longValue();
								if(dl.longValue() > 0)
									count_sum ++;
							}
							else
							{
								dels[pos] = 0;
							}
							
							pos ++;
							if(pos >= dels.length)
								pos = 0;
													
							int gst = (last_seq + i + 1);
							
							float avg_dl;
							// When the window holds no nonzero delays, the previous mean is
							// repeated instead of dividing by zero.
							if(count_sum > 0)
								avg_dl = (float)dsum/count_sum;
							else
								avg_dl = last_dl;
							
							last_dl = avg_dl;
							
							out_br.println("" + gst + "\t" + avg_dl);
						}
						
						last_seq = Seq.intValue();
					}		
				}catch(Exception e)
				{}
					
				line = in_br.readLine();
			}
		}catch(Exception e)
		{System.err.println("Can't open file: " + e.toString());}
		finally
		{
			try
			{
				if(in_br != null)
					in_br.close();	
				if(out_br != null)
					out_br.close();
			}
			catch(Exception e)
			{System.err.println("Can't close file: " + e.toString());}
		}
	}
  	
  	
  	
  	/**
  	 * The sequence number is the text before the first tab; a line without a tab throws and is
  	 * skipped. count is a ring with 1 for each received number among the last count_window
  	 * numbers. Each row gives the fraction received and its complement, loss.
  	 */
  	static void sq2Ds_SW( String in_file, String out_file, int count_window)
  	{
  		int[] count = new int[count_window];
  		int pos = 0;
  		
  		System.out.println("Convert sequence number file <" + in_file + "> to sliding window loss rate file <" + out_file +"> with interval of " + count_window);
  		  	
  		BufferedReader in_br = null;
		PrintWriter out_br = null;
		  	
		for(int i=0; i<count_window; i++)
		{
			count[i] = 0;
		}
		try
		{
			in_br = new BufferedReader(new InputStreamReader(new FileInputStream(in_file)));
		 	out_br = new PrintWriter(new FileOutputStream(out_file));
			
		 	out_br.println("Seq" +"\t"+ "Delivery Rate" + "\t" + "Loss Rate");
			
			int last_seq = -1;
		 	int count_sum = 0;
		
			String line = in_br.readLine();
			while(line != null)
			{
				int start = line.indexOf("\t");
				
				try
				{
					Integer Seq = Integer.parseInt(line.substring(0,start));
					
					int LossLength = (Seq.intValue() - last_seq);
															
					if(LossLength > 0)
					{							
						// Shifts the window by one slot for every sequence number in the gap. Only
						// the last slot is marked received.
						for(int i=0; i<LossLength; i++)
						{				
							count_sum -= count[pos];
							
							if(i == LossLength - 1)
							{
								count_sum ++;
								count[pos] = 1;
							}
							else
							{
								count[pos] = 0;
							}
							
							pos ++;
							if(pos >= count.length)
								pos = 0;
													
							// Near the start the divisor is smaller than the full window. With
							// count_window 4 and seqs 0, 1 and 3, the rows are "-1 1.0 0.0", "0
							// 1.0 0.0", "1 0.5 0.5" and "2 0.75 0.25".
							int gst = (last_seq + i + 1);
							int count_w = gst;
							if(gst>=count_window-1)
								count_w = count_window;
							else
								count_w = Seq.intValue() + 1;
								
							float delivery_rate = (float) count_sum/count_w;
							
							out_br.println("" + (gst-1) + "\t" + delivery_rate + "\t" + (1-delivery_rate));
						}
						
						last_seq = Seq.intValue();
					}		
				}catch(Exception e)
				{}
				
				line = in_br.readLine();
			}
		}catch(Exception e)
		{System.err.println("Can't open file: " + e.toString());}
  		finally
		{
  			try
			{
  				if(in_br != null)
					in_br.close();
  				
  				if(out_br != null)	
  					out_br.close();
			}
			catch(Exception e)
			{System.err.println("Can't close file: " + e.toString());}
		}
  	}
  	
  	
  	
  	/**
  	 * Fixed blocks of gap sequence numbers starting at 0, with density equal to the received count
  	 * divided by gap. The last block is never written, because a block is closed only when a later
  	 * number falls past it.
  	 */
  	static void sq2Ds( String in_file, String out_file, int gap)
  	{
  		System.out.println("Convert sequence number file <" + in_file + "> to density file <" + out_file +"> with interval of " + gap);
  		  	
  		BufferedReader in_br = null;
  		PrintWriter out_br = null;
  		
  		try
  		{
  			in_br = new BufferedReader(new InputStreamReader(new FileInputStream(in_file)));
  			out_br = new PrintWriter(new FileOutputStream(out_file));
  			
  			out_br.println("Seq" +"\t"+ "Density" + "\t" + "Loss Ratio");
  	
  			int gstart = 0;
  			int count = 0;
  			
  			String line = in_br.readLine();
  			while(line != null)
  			{
  				int start = line.indexOf("\t");
  				
  				try
  				{
  					Integer Seq = Integer.parseInt(line.substring(0,start));
  					
  					// close every interval that ends before this sequence number
  					while(Seq.intValue() - gstart >= gap)
  					{
  						float density = (float)count/gap;
  						
  						out_br.println("" + gstart + "\t" + density + "\t" + (1-density));
  						
  						gstart += gap;
  						count = 0;
  					}
  					count ++;
  				}catch(Exception e)
  				{}
  				
  				line = in_br.readLine();
  			}
  		}catch(Exception e)
  		{System.err.println("Can't open file: " + e.toString());}
  		finally
  		{
  			try
  			{
  				if(in_br != null)
					in_br.close();
  				
  				if(out_br != null)	
  					out_br.close();
  			}
  			catch(Exception e)
  			{System.err.println("Can't close file: " + e.toString());}
  		}
  	}
  	
  	
  	/**
  	 * Writes one row per sequence number, with the size of a gap that ends there, or 0.
  	 */
  	static void sq2Gap( String in_file, String out_file)
  	{
  		System.out.println("Convert sequence number file <" + in_file + "> to gap file <" + out_file);
  		  	
  		BufferedReader in_br = null;
  		PrintWriter out_br = null;
  		
  		try
  		{
  			in_br = new BufferedReader(new InputStreamReader(new FileInputStream(in_file)));
  			out_br = new PrintWriter(new FileOutputStream(out_file));
  			
  			out_br.println("Start Seq" +"\t"+ "Gap Length");
  	
  			int last_seq = -1;
  			
  			String line = in_br.readLine();
  			while(line != null)
  			{
  				int start = line.indexOf("\t");
  				
  				try
  				{
  					Integer Seq = Integer.parseInt(line.substring(0,start));
  										
  					// After a jump, writes the first missing number with the gap length, then zero
  					// rows up to the current number. For example, last 3 and then seq 7 writes "4
  					// 3", "5 0", "6 0" and "7 0".
  					if(Seq.intValue() - last_seq > 1)
  					{
  						out_br.println("" + (last_seq + 1) + "\t" + (Seq.intValue() - last_seq - 1));
  						for(int i=last_seq+2; i<=Seq.intValue(); i++)
  						{
  							out_br.println("" + i + "\t" + 0);
  						}
  					}
  					else
  					{
  						// A consecutive, repeated or lower number gets one zero row under its own
  						// value.
  						out_br.println("" + Seq.intValue() + "\t" + 0);
  					}
  					
  					last_seq = Seq.intValue();
  				}catch(Exception e)
  				{}
  				
  				line = in_br.readLine();
  			}
  		}catch(Exception e)
  		{System.err.println("Can't open file: " + e.toString());}
  		finally
  		{
  			try
  			{
  				if(in_br != null)
					in_br.close();
  				if(out_br != null)
  					out_br.close();
  			}
  			catch(Exception e)
  			{System.err.println("Can't close file: " + e.toString());}
  		}
  	}
	
	
	/**
	 * Averages delays per block of gap sequence numbers for one receiver. The last block is left
	 * unwritten, because a block closes only when a later number falls past it.
	 */
	static void smoothDelay( String in_file, String out_file, int gap, int destination_id)
  	{
  		System.out.println("Smooth delay file <" + in_file + "> to file <" + out_file +"> with interval of " + gap + " for receiver " + destination_id);
  		  	
  		BufferedReader in_br = null;
  		PrintWriter out_br = null;
  		
  		try
  		{
  			in_br = new BufferedReader(new InputStreamReader(new FileInputStream(in_file)));
  			out_br = new PrintWriter(new FileOutputStream(out_file));
  			
  			out_br.println("Receiver" +"\t"+ "Seq" + "\t" + "AvgDelay");
  	
  			int gstart = 0;
  			int count = 0;
  			int sum_delay = 0;
  			
  			String line = in_br.readLine();
  			while(line != null)
  			{
  				// Finds the tabs in each line. Field 1 is the receiver, field 2 the sequence
  				// number and field 6 the delay, so a line needs at least six tabs. If one is
  				// missing, substring throws and the line is skipped.
  				int start1 = line.indexOf("\t");
  				int start2 = line.indexOf("\t", start1+1);
  				int start3 = line.indexOf("\t", start2+1);
  				int start4 = line.indexOf("\t", start3+1);
  				int start5 = line.indexOf("\t", start4+1);
  				int start6 = line.indexOf("\t", start5+1);
  				
  				try
  				{
  					int destination = Integer.parseInt(line.substring(0,start1));
  					int seq = Integer.parseInt(line.substring(start1+1,start2));
  					int del = Integer.parseInt(line.substring(start5+1,start6));
  											
  					// Lines for other receivers are dropped. The next line is read first because
  					// continue skips the readLine at the bottom of the loop.
  					if(destination != destination_id)
  					{
  						line = in_br.readLine();
  						continue;
  					}
  					
  					// close every interval that ends before this sequence number
  					while(seq - gstart >= gap)
  					{
  						float avg_del = (float)sum_delay/count;
  						
  						out_br.println("" + destination + "\t" + gstart + "\t" + avg_del);
  						
  						gstart += gap;
  						count = 0;
  						sum_delay = 0;
  					}
  					count ++;
  					sum_delay += del;
  				}catch(Exception e)
  				{}
  				
  				line = in_br.readLine();
  			}
  		}catch(Exception e)
  		{System.err.println("Can't open file: " + e.toString());}
  		finally
  		{
  			try
  			{
  				if(in_br != null)
					in_br.close();
  				
  				if(out_br != null)	
  					out_br.close();
  			}
  			catch(Exception e)
  			{System.err.println("Can't close file: " + e.toString());}
  		}
  	}
	
	
  	
}
