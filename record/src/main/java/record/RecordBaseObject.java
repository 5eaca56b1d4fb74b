/*
 * Shared helpers for talking to the camera and handling its replies. sendHTTPGetRequestByChannel
 * opens a SocketChannel to the camera through createSocketChannel and sends an HTTP GET on it.
 * byteArrayIndex and getHeaderValue find and read the header block of the reply that a subclass
 * reads from that channel. getBufferSuggestSize picks a frame buffer size from the resolution.
 * getDefalutSavePath picks a local save folder, asking the page's JavaScript through
 * callJavaScriptAPI and creating folders with checkPath. Subclasses must fill the public
 * connection fields before sending a request.
 */
package record;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class RecordBaseObject {

	/**
	 * Host and port go into both the socket address and the Host header; the port must parse as an
	 * int or createSocketChannel throws NumberFormatException.
	 */
	public String clienthost;
	public String clientPort;
	public String clientPath;
	/**
	 * Snapshot passes this as the authorization argument, so it becomes the Authorization header
	 * unless it is null or the text "0".
	 */
	public String clientHTTPAuthorization;
	
	/**
	 * Configured frame size, used by subclasses to size their receive buffer through
	 * getBufferSuggestSize.
	 */
	public int imageWidth;
	public int imageHeight;
	
	/*
	 * Function -	 sendHTTPGetRequestByChannel
	 * 	
	 * args			- path, authorization, isBlock
	 * 
	 * return  		- socketChannel
	 */	
	public SocketChannel sendHTTPGetRequestByChannel(String path, String authorization, boolean isBlock)
	{
		SocketChannel channel = null;
		try
		{
			// createSocketChannel retries every 10 seconds until it connects, so this call can
			// block as long as the camera is unreachable; the loop below then polls isConnected
			// every 500 ms.
			channel = this.createSocketChannel(this.clienthost, this.clientPort, isBlock);
			while(!channel.isConnected())
			{
				System.out.println("setHTTPGetRequest: "+channel.isConnected());
				System.out.println("SocketChannel not ready");
				sleep(500);
			}
			
			// A plain HTTP/1.1 GET with keep-alive, encoded as ASCII; the empty line added after
			// the optional Authorization header ends the header block.
			String strHTTPHeaders = "Accept: */*\r\n"+ 
				"Host: " + this.clienthost+":"+this.clientPort+"\r\n"+
				"User-Agent: IP Camera Viewer\r\n"+
				"Connection: keep-alive\r\n";
			
			String strGetRequestHeader = "GET "+path+" HTTP/1.1\r\n"+strHTTPHeaders;

			// The text "0" counts as no credentials, so no Authorization header is sent.
			if( authorization != null && !"0".equals(authorization))
			{
				strGetRequestHeader += "Authorization: "+authorization+"\r\n";
			}
			else
			{
				System.out.println("GetHTTPRequestMsg: HTTP Authorization is disabled.");
			}
			strGetRequestHeader += "\r\n";
			byte[] httpMessage = strGetRequestHeader.getBytes("ASCII");	
			ByteBuffer httpBuffer = ByteBuffer.allocate(httpMessage.length);
			httpBuffer.put(httpMessage);
			httpBuffer.flip();
			// send the request
			channel.write(httpBuffer);

			// On a non-blocking channel one write may send only part of the buffer, so the rest is
			// retried every 500 ms until the buffer is drained.
			while ((httpBuffer.hasRemaining()) && (channel.write(httpBuffer) != (-1)))
			{
				System.out.println("httpBuffer not flush wait 500ms");
				Thread.sleep(500);
			}
			return channel;
		}
		catch(IOException e)
		{
			System.out.println("sendHTTPGetRequestByChannel:"+ e);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println("sendHTTPGetRequestByChannel: " + e);
		}
		// Reached only after an exception: any opened channel is closed and the caller gets null,
		// which Snapshot answers by retrying.
		try
		{
			if( channel != null )
				channel.close();
		}
		catch(IOException e)
		{
			System.out.println("sendHTTPGetRequestByChannel close: " + e);
		}
		return null;
	}
	
	
	/*
	 * Function -	 byteArrayIndex
	 * 	
	 * args			- src, finds
	 * 
	 * return  		- if find index>=0, else index < 0
	 */	
	public int byteArrayIndex(byte[] src, byte[] finds)
	{
		// Finds the first place finds occurs in src and returns where it starts. For each start i,
		// index moves forward while bytes match; on a full match index is finds.length past i, so
		// index - finds.length equals i. Example: src {1,2,3,2,3} and finds {2,3} match at i=1,
		// index ends at 3, result 1. It returns -1 on null input, on a finds longer than src, or
		// on no match, and an empty finds matches at 0.
		try 
		{
			int index = 0;
			int flag = 1;
			
			if (src == null || finds == null)
			{
				return -1;
			}

			if ( finds.length > src.length)
				return -1;

			for (int i = 0; i < src.length; i++) 
			{
				index = i;
				flag = 1;
				for (int j = 0; j < finds.length; j++) 
				{
					if (index == src.length)
					{
						flag = 0;
						break;
					}

					if (!(src[index] == finds[j])) 
					{
						flag = 0;
						break;
					} 
					else 
					{
						if (index < src.length) 
						{
							index++;
						}
					}
				}
				if (flag != 0)
					{
					return index - finds.length; 
					}
			}
			return -1;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println("byteArrayIndex: " + e);
		}
		return -1;
	}
	
	/**
	 * The same search, but it starts at src_i and compares each byte with a char of finds, so only
	 * characters 0 to 127 can match. The result counts from src_i: src bytes "xxabc", finds "bc"
	 * and src_i 1 give a match at 3 and a return of 2.
	 */
	public int getByteArrayIndex(byte[] src, String finds, int src_i)
	{
		try 
		{
			int index = 0;
			int flag = 1;
			
			if (src == null || finds == null)
			{
				return -1;
			}

			if ( finds.length() > src.length)
				return -1;

			for (int i = src_i; i < src.length; i++) 
			{
				index = i;
				flag = 1;
				for (int j = 0; j < finds.length(); j++) 
				{
					if (index == src.length)
					{
						flag = 0;
						break;
					}
					if (!(src[index] == finds.charAt(j))) 
					{
						flag = 0;
						break;
					} 
					else 
					{
						if (index < src.length) 
						{
							index++;
						}
					}
				}
				if (flag != 0)
					{
					return (index - finds.length()) - src_i;
					}
			}
			return -1;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println("byteArrayIndex: " + e);
		}
		return -1;
	}
	
	/**
	 * The byte-array form of the search above; it also starts at src_i and returns the offset from
	 * src_i, not from 0.
	 */
	public int getByteArrayIndex(byte[] src, byte[] finds, int src_i)
	{
		try 
		{
			int index = 0;
			int flag = 1;
			
			if (src == null || finds == null)
			{
				return -1;
			}

			if ( finds.length > src.length)
				return -1;

			for (int i = src_i; i < src.length; i++) 
			{
				index = i;
				flag = 1;
				for (int j = 0; j < finds.length; j++) 
				{
					if (index == src.length)
					{
						flag = 0;
						break;
					}

					if (!(src[index] == finds[j])) 
					{
						flag = 0;
						break;
					} 
					else 
					{
						if (index < src.length) 
						{
							index++;
						}
					}
				}
				if (flag != 0)
					{
					return (index - finds.length) - src_i;
					}
			}
			return -1;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println("byteArrayIndex: " + e);
		}
		return -1;
	}


	/**
	 * Returns the text after the first case-sensitive occurrence of name, up to the next CRLF,
	 * trimmed. Example: "Content-Length: 1234\r\n" with name "Content-Length:" gives "1234". If no
	 * CRLF follows, substring throws StringIndexOutOfBoundsException to the caller.
	 */
	public String getHeaderValue(String header, String name)
	{
		String strVT = header;
		int iIndex = strVT.indexOf(name);
		
		strVT = strVT.substring(iIndex + name.length());
		iIndex = strVT.indexOf("\r\n");
		strVT = strVT.substring(0,iIndex).trim();
		return strVT;
	}
	
	/**
	 * SocketChannel.open(address) blocks until connected, and only then is the channel switched to
	 * non-blocking when isBlock is false. Every IOException is logged and retried after 10 seconds
	 * without limit, so the method returns only when connected.
	 */
	public SocketChannel createSocketChannel(String host, String port, boolean isBlock) throws java.io.IOException
	{
		int iPort = Integer.parseInt(port);
		boolean isSocketChannelConnect = false;
		
		while (!isSocketChannelConnect)
		{
			try
			{
				SocketChannel client = SocketChannel.open(new InetSocketAddress(host, iPort));
				isSocketChannelConnect = true;
				
				if(!isBlock)
					client.configureBlocking(false);

				return client;
			}
			catch(IOException ex)
			{
				System.out.println("connect fail sleep 10 sec");
				sleep(10*1000);
			}
		}
		return null;
	}
	
	/**
	 * An exact width-x-height match takes the size at the same row and column of the paired
	 * tables; for example 320x240 gives 40960. Otherwise the size depends on width alone: 800x600
	 * falls in 704 < width <= 1024 and gives 307200, and any width up to 352 gives 122880.
	 */
	public int getBufferSuggestSize(int m_width, int m_height)
	{
		int suggestBufferSize = 1*1024*1024;
		
		String Resolution = m_width+"x"+m_height;
		int[][]resolutionBuf = {
		{122880, 40960, 16384, 16384},
		{512000, 128000, 46080, 46080},
		{133120, 46080, 20480, 20480},
		{158720, 53248, 20480, 20480},
		{158720, 53248, 20480, 20480},
		{307200, 107520, 40960, 40960}};
		
		String[][]SetResolution = {
			{"640x480","320x240","160x120","80x60"},
			{"1280x1024","640x512","320x256","160x128"},
			{"704x480","352x240","176x120","88x60"},
			{"704x576","352x288","176x144","88x72"},
			{"704x576","352x288","176x144","88x72"},
			{"1024x768","512x384","256x192","128x96"}};
		
		int i, j;
		for(i=0;i<6;i++)
		{
			for(j=0;j<4;j++)
			{
				if(Resolution.compareTo(SetResolution[i][j])==0)
				{
					suggestBufferSize = resolutionBuf[i][j];
					return suggestBufferSize;
				}
			}
		}
		
		//Default suggestBufferSize
		if(m_width > 1280)
		{	suggestBufferSize = 1024*1000; }
		else if(m_width > 1024 && m_width <= 1280)
		{	suggestBufferSize = 512*1000; }
		else if(m_width > 704 && m_width <= 1024)
		{	suggestBufferSize = 307200; }
		else if(m_width > 640 && m_width <= 704)
		{	suggestBufferSize = 158720; }
		else if(m_width > 352 && m_width <= 640)
		{	suggestBufferSize = 320*400; }
		else
		{	suggestBufferSize = 122880; }
		
		return suggestBufferSize;
	}

	/**
	 * The default is user.home/My Documents/folderName. A path returned by the page's
	 * readCookie("savePath") is used instead unless it is empty or the text "null". The chosen
	 * path is created if missing; if that fails, the default is tried, and then user.home itself
	 * is returned without a check.
	 */
	public String getDefalutSavePath(String folderName)
	{
		StringBuilder cPath = new StringBuilder();
		cPath.append(System.getProperty("user.home"));
		cPath.append(System.getProperty("file.separator"));
		cPath.append("My Documents");
		cPath.append(System.getProperty("file.separator"));
		cPath.append(folderName);
		String defalutSavePath = cPath.toString();
		String functionName = "readCookie";
		String[] functionArgs = {"savePath"};
		String ret = this.callJavaScriptAPI(functionName, functionArgs, this);
		if( ret.length() == 0 || ret.equals("null"))
		{
			ret = defalutSavePath;
		}
		
		if(!checkPath(ret))
		{
			ret = defalutSavePath;
			if(!checkPath(ret))
				ret = System.getProperty("user.home");
		}
		return ret;
	}
	/**
	 * Returns real null only for a null function name. A missing window, a null result, a
	 * JSException or any RuntimeException (a failed cast of applet to JApplet included) all give
	 * the four-letter text "null", so callers compare against that text.
	 */
	public String callJavaScriptAPI(String sFunctionName, String[] sFunctionArgs, Object applet) throws java.lang.OutOfMemoryError
	{
		if(sFunctionName == null)
		{
			System.out.println("Record.java: callJavaScriptAPI: sFunctionName can't be null.");
			return null;
		}
		try
		{
			//Get the browser window of the applet
			JSObject cJSobj = JSObject.getWindow((JApplet)applet);
			if (cJSobj == null)
			{
				System.out.println("Record.java: callJavaScriptAPI: cJSobj = null");
				return "null";
			}
	
			//Call the JavaScript function
			Object cJSDR = cJSobj.call(sFunctionName, sFunctionArgs);
			
		    if(cJSDR == null)
		    {
		    	return "null";
		    }
			return cJSDR.toString();
		}
		catch (JSException e)
		{
				System.out.println("Record.java: callJavaScriptAPI: " + e);
				return "null";
		}catch (java.lang.RuntimeException re)
		{
			System.out.println("Record.java: callJavaScriptAPI: " + re);
			return "null";
		}
	}
	
	public void showDialog(String strMsg)
	{
		JOptionPane.showMessageDialog(null, strMsg, "Warning", JOptionPane.WARNING_MESSAGE);
	}
	
	/**
	 * Splits value into four bytes. For example, 0x01020304 gives {04,03,02,01} little-endian and
	 * {01,02,03,04} big-endian; the byte casts keep only the low 8 bits of each shifted part.
	 */
	public static byte[] intToByteArray(int value, boolean littleEndian)
	{
		byte[] byteArray= null;
		if( littleEndian )
		{
			//LittleEndian
			byteArray = new byte[] {
					(byte)(value & 0xFF), 
					(byte)((value >> 8) & 0xFF), 
					(byte)((value >> 16) & 0xFF), 
					(byte)(value >>> 24)};
		}
		else
		{
			//BigEndian
			byteArray = new byte[] {
					(byte)(value >>> 24), 
					(byte)(value >> 16), 
					(byte)(value >> 8), 
					(byte)value};
		}
		return byteArray;
	}

	/**
	 * An interrupt only ends the sleep early and is logged; the interrupted status is not
	 * restored, so callers' loops go on.
	 */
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
	
	/**
	 * Creates the directory and any missing parents; it returns false only when mkdirs fails, for
	 * example when cPath names an existing regular file.
	 */
	public boolean checkPath(String cPath)
	{
		File fp = new File(cPath);
		if(!fp.exists() || !fp.isDirectory()) 
		{
			if( !fp.mkdirs() )
			{
				System.out.println("CheckPath: folder create fail.");
				return false;
			}
		}
		return true;
	}
	
}
