import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JApplet;

import record.Recording;
import record.SetPath;
import record.Snapshot;

public class Record extends JApplet implements Runnable
{
	private SetPath objPath;
	private Snapshot objSnapShot;
	private Recording objRecording;
	private Thread trdRecord;
	private Thread trdWaitSetPath;
	private Thread trdSetPath;
	
	public String strLocalPath;
	private String strHost;
	private String strPort;
	private String strClientPath;
	private String productID;
	private int imageHeight;
	private int imageWidth;
	private String strPageContext;
	
	//Lock
	private Lock lock;
	private Condition goSetPath;

	private String strAudioFormat = "pcm";
		
	//parameter of ProfileInfo
	private int id = 3;
	private String codec = "jpg";
	private int width = imageWidth;
	private int height = imageHeight;
	
	/*
	 * Function - Initialization
	 * 	
	 * args	   	- None 	
	 * 
	 * return  	- None
	 *
	 */	
	public void init()
	{
		System.out.println("recording start");
		
		////////////////////////////////////////////////
		// get parameter & set value
		setClientParam();
		
		lock = new ReentrantLock();
		goSetPath = lock.newCondition(); 

		objPath = new SetPath(this.strLocalPath, this, productID);
		strClientPath = objPath.clientPath;
		
		trdWaitSetPath = new Thread(this);
		trdWaitSetPath.start();
		
		this.objSnapShot = new Snapshot(strHost, strPort, strClientPath, strPageContext, imageWidth, imageHeight);
		this.objRecording = new Recording(strHost, strPort, strClientPath, strPageContext, imageWidth, imageHeight, this, strAudioFormat);
		trdRecord = new Thread(this);
		trdRecord.start();
		
		width = imageWidth;
		height = imageHeight;
	}
	
	/*
	 * Function - start 
	 * 	
	 * args		- None 	
	 * 
	 * return  	- None
	 *
	 */	
	public void start()
	{
	}
	
	/*
	 * Function -	 run
	 * 	
	 * args			- None 	
	 * 
	 * return  		- None
	 *
	 */	
	public void run()
	{
		Thread currentThread = Thread.currentThread();
		if( currentThread == trdRecord )
		{
			this.objRecording.recordingThread();
		}
		else if( currentThread == trdWaitSetPath )
		{
			mainThread();
		}
		else if( currentThread == trdSetPath )
		{
			objPath.createAndSetPath( objSnapShot, objRecording );
		}
	}
	
	public void mainThread()
	{		
		try
		{
			while( true )
			{
				lock.lock();
				goSetPath.await();
				//continue setPath Scenario
				trdSetPath = new Thread(this); 
				trdSetPath.start();
			}
		}
		catch( Exception e )
		{
			System.out.println("mainThread setPath: " + e);
		}
	}
	
	/*
	 * Function -	 destroy
	 * 	
	 * args			- None 	
	 * 
	 * return  		- None
	 *
	 */	
	public void destroy()
	{
		this.objRecording.destoryThread();
		trdWaitSetPath.interrupt();
	}
	
	public void sleep(int time)
	{
		try
		{
			Thread.sleep(time);
		}
		catch(InterruptedException e)
		{
			System.err.println("nonsafeSleep: interrupted error");
		}
	}
	
	/*
	 * Function -	 stop
	 * 	
	 * args			- None 	
	 * 
	 * return  		- None
	 *
	 */	
	public void stop()
	{
		this.objRecording.stopWriteAvi();
		this.objRecording.isDestoryFlag = true;
	}
	
	/*
	 * Function -	 snapshot
	 * 	
	 * args			- None 	
	 * 
	 * return  		- None
	 *
	 */	
	public void snapshot()
	{
		this.objSnapShot.getSnapshot();	
	}
	
	/*
	 * Function -	 setSnapShot(String, String, int , int)
	 * 	
	 * args			- String id, String codec, int width, int height 	
	 * 
	 * return  		- None
	 *
	 */	
	public void setSnapShot(String id, String codec, int width, int height)
	{		
		this.objSnapShot.setSnapShot(id, codec, width, height);
	}
	
	/*
	 * Function -	 SelectDirectory
	 * 	
	 * args			- String Path
	 * 
	 * return  		- None
	 *
	 */	
	public void SelectDirectory(String Path)
	{
		this.strClientPath = this.objPath.clientPath;
				
		//send a signal for setPath Scenario
		lock.lock();
		goSetPath.signal();
		lock.unlock();
	}
	
	/*
	 * Function -	 StopRecordStreamIn
	 * 	
	 * args					- None
	 * 
	 * return  				- None
	 *
	 */	
	public void StopRecordStreamIn()
	{
		this.objRecording.stopWriteAvi();
	}
	
	/*
	 * Function -	 setProfileInfo(int, String, int , int)
	 * 	
	 * args			- int id, String codec, int width, int height 	
	 * 
	 * return  		- None
	 *
	 */	
	public void setProfileInfo(int id, String codec, int width, int height)
	{		
		this.id = id;
		this.codec = codec;
		this.width = width;
		this.height = height;
	}
	
	/*
	 * Function -	 RecordStreamIn
	 * 	
	 * args			- None
	 * 
	 * return  		- None
	 *
	 */	
	public void RecordStreamIn()
	{
		this.objRecording.startWriteAVI(this.id, this.codec, this.width, this.height);	
	}
	
	/*
	 * Function -	 setClientParam
	 * 	
	 * args			- None
	 * 
	 * return  		- None
	 *
	 */	
	private void setClientParam()
	{
		//set information
		this.strHost = getParameter("RemoteHost");
		this.strPort = getParameter("RemotePort");
		////////////////////////////////////////////////
		this.strAudioFormat = getParameter("AudioFormat");
		if( strAudioFormat == "" || strAudioFormat == null || 
				(( strAudioFormat.indexOf("msadpcm") == -1) && (strAudioFormat.indexOf("mulaw") == -1)))
			this.strAudioFormat = "pcm";
		
		// if port do not have, get port from CodeBase
		if( "".equals(this.strPort) || this.strPort == null) 
		{
			int port = this.getCodeBase().getPort(); 
			if( port <= 0)
				this.strPort = "80";
			else
				this.strPort = String.valueOf(port);
		}
		
		// if host do not have get host from CodeBase
		if( "".equals(this.strHost) || this.strHost == null) 
		{
				this.strHost = this.getCodeBase().getHost();
		}
		
		productID = getParameter("productID");
		strPageContext = getParameter("pageContext");
		imageHeight = Integer.parseInt(getParameter("imageHeight"));
		imageWidth = Integer.parseInt(getParameter("imageWidth"));
	}
	
	/*
	 * Function -	 StoringPath
	 * 	
	 * args					- None
	 * 
	 * return  				- objPath.clientPath
	 *
	 */	
	public String StoringPath()
	{
		return this.objPath.clientPath;
	}	
		
}
