/*
 * Fetches one JPEG frame from the camera, shows it in a window and saves it under the client path.
 * getSnapshot opens the HTTP stream with the inherited sendHTTPGetRequestByChannel and fills a
 * byte buffer until the header block and Content-Length bytes of body have arrived. It reads the
 * size and time headers to name the file, shows the body through Snapobject in a JFrame sized by
 * setJFrameSize, then writes the body to disk. setSnapShot picks the profile id that is requested
 * and setRecordPath changes the target folder; the next getSnapshot call reads both.
 */
package record;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class Snapshot extends RecordBaseObject{
	
	private int port;
	private SocketChannel jpegChannel;
	
	private JFrame f;
	private Image image;
	private String date = "";
	/**
	 * Body length from the Content-Length header; zero means it is not yet known, which keeps the
	 * read loop going.
	 */
	private int ContentLength;
	private File cFile;
	private FileOutputStream out;
	private Container content;

	//TimeZone(Seconds) = minuteswest * 60;
	private int minuteswest;
	
	/**
	 * Frame size sent in the x-width and x-height headers, or -1 when they are missing or can't be
	 * parsed.
	 */
	private int xWidth;
	private int xHeight;
	
	private String id;
	
	public Snapshot(String clienthost, String clientPort, String clientPath, String clientHTTPAuthorization, int imageWidth, int imageHeight )
	{
		this.clienthost = clienthost;
		this.clientPort = clientPort;
		this.clientPath = clientPath;
		this.clientHTTPAuthorization = clientHTTPAuthorization;
		this.imageHeight = imageHeight;
		this.imageWidth = imageWidth;
		// Profile "3" is requested until setSnapShot sets another.
		this.id = "3";
		this.minuteswest = 0;
		this.xWidth = -1;
		this.xHeight = -1;
		
	}

	public void setSnapShot(String id, String codec, int imageWidth, int imageHeight)
	{
		// Only a codec containing "jpg" updates the size and profile id; any other codec resets
		// the id to "3" and keeps the size.
		if( codec.indexOf("jpg") != -1)
		{
			this.imageWidth = imageWidth;
			this.imageHeight = imageHeight;
			this.id = id;
		}
		else
		{
			this.id = "3";
		}
	}
	
	public void getSnapshot()
	{
		// Runs inside doPrivileged, so the network and file access are checked against this
		// class's own permissions and not those of the frames that called it.
		AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				try
				{
					
					ContentLength = 0;
					port = Integer.parseInt(clientPort); 
	                
					// Get JPEG streaming
					jpegChannel = sendHTTPGetRequestByChannel("/image/jpeg.cgi?profileid="+id, clientHTTPAuthorization, true);

					// A failed request returns null; it is retried every 500 ms without limit.
					while( jpegChannel == null )
					{
						System.out.println("Wait for streaming jpeg, wait 500ms");
						Thread.sleep(500);
						jpegChannel = sendHTTPGetRequestByChannel("/image/jpeg.cgi?profileid="+id, clientHTTPAuthorization, true);
					}

					// buf gathers the whole reply, headers and body. It starts at the suggested
					// size for the configured resolution and grows below when needed.
					byte[] buf = new byte[getBufferSuggestSize(imageWidth, imageHeight)];
			        ByteBuffer jpegBuffer = ByteBuffer.allocate(10*1024);
			        byte[] buffer = new byte[10*1024];
	                String datetime = "";
	                int iFindIndex = -1;
	                boolean boolBodyLen = false;
	                int contentBody = 0;
					String hDate = "";
					String minuteTime = "";
					String datebuffer = "";
					String millisecond = "";
					String fileName="",outfile="";
					int usec=0;
					
					String strPathDelimiter = System.getProperty("file.separator");					
	                while (true)
	                {	
	                	// The whole buffer is searched for CRLFCRLF on each pass until it is
	                	// found; on the first pass buf holds only zeros, so nothing matches. Once
	                	// found, iFindIndex is where the terminator starts and the body begins at
	                	// iFindIndex + 4.
	                	if( boolBodyLen == false)
						{
							String strBody = "\r\n\r\n";
							iFindIndex = byteArrayIndex(buf, strBody.getBytes());
				 		}
						
				 		if( iFindIndex != -1 )
				 		{
				 			if(boolBodyLen == false)
				 			{
				 				boolBodyLen = true;
				 				
				 				String mydata = new String(buf);
				 				//Content-Length
				                String contentLen = "Content-Length:";
				              	ContentLength = Integer.parseInt(getHeaderValue(mydata, contentLen));
				                try
				                {
									String xwidth = "x-width:";
									xWidth = Integer.parseInt(getHeaderValue(mydata, xwidth));
									String xheight= "x-height:";
									xHeight = Integer.parseInt(getHeaderValue(mydata, xheight));
								}
				                catch(Exception e)
				                {
				                	System.out.println("Query size parameter fail, using default date value. Exception:"+e);
				                	xWidth = -1;
				                	xHeight = -1;
				                }
				                
				                // When the camera sends a larger frame than configured, buf grows
				                // to the suggested size for that frame; the sent size then
				                // replaces imageWidth and imageHeight, which also size the window.
				                if( xHeight != -1 )
				                {
				               		int xSize = xWidth*xHeight;
				                	int isetSize = imageHeight * imageWidth;
				                	if(xSize > isetSize)
				                	{
				                 		// set buffersize, suggestSize
				                		int bufferSize = getBufferSuggestSize(xWidth, xHeight);
				                   		buf = Arrays.copyOf( buf, bufferSize );
				                  		System.out.println("bufferSize:"+bufferSize+"  xHeight:"+xHeight);
				                 	}
				                
				                 	if(xWidth!=imageWidth)
				                 	{
				                  		imageWidth = xWidth;
				                 	}
				                   	if(xHeight!=imageHeight)
				                   	{
				                   		imageHeight = xHeight;
				                   	}
				                }
				                 
				                //get date
				                try
				                {
									String timeMill = "usec:";
									date = getHeaderValue(mydata, "Date:");
									usec = Integer.parseInt(getHeaderValue(mydata, timeMill));
									String timeZone = "x-tz-minuteswest:";
									minuteswest = Integer.parseInt(getHeaderValue(mydata, timeZone));
									// The Date header is parsed as an absolute instant. Adding
									// -minuteswest minutes and then taking off the local raw
									// offset makes the local-zone formatters print the camera's
									// own clock. Example: minuteswest -480 on a machine at raw
									// offset 0 adds 8 hours, so 01:00 UTC prints as 09:00.
									// Daylight saving is not taken off, since only the raw offset
									// is subtracted.
									int TimeZone = 0 - minuteswest * 60 * 1000;
									
									Locale locale = new Locale("en");
									SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", locale);
									Date cameraTime = sdf.parse(date);
									Calendar calendar = Calendar.getInstance();
									
									int isMilli = TimeZone+(0-calendar.getTimeZone().getRawOffset());
									calendar.setTime(cameraTime);
									calendar.add(Calendar.MILLISECOND, isMilli);
									cameraTime = calendar.getTime();

									SimpleDateFormat tf = new SimpleDateFormat("yyyyMMdd_HHmmss");
									SimpleDateFormat hf = new SimpleDateFormat("HH");
									hDate = new SimpleDateFormat("yyyyMMdd").format(cameraTime); 
									minuteTime = hf.format(cameraTime);
									datebuffer = tf.format(cameraTime);
								}
				                catch(Exception e)
								{
				                	// If any of these headers is missing or won't parse, the name
				                	// uses the local clock with milliseconds, and hDate and
				                	// minuteTime stay empty.
				                	System.out.println("Query date parameter fail, using default date value. Exception:"+e);
									Date myDate = new Date();
									SimpleDateFormat smd = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
									datebuffer = smd.format(myDate); 
								}  
				                
				                // usec is in microseconds; dividing by 1000 gives milliseconds,
				                // padded to three digits, so 45000 becomes 45 and then "045".
				                usec /= 1000;
				                
				                millisecond="";
				          		if(usec < 10)
				           		{	millisecond += "00";}
				          		else if(usec < 100)
				          			{millisecond += "0";}
				              	millisecond += usec;
				                
				              	fileName = datebuffer + "_" + millisecond;
				              	
				                //end date
				            }
				 		}
				 		
						// jpegBuffer is a 10 KB staging area; only the readCount new bytes are
						// added to buf at contentBody, and buf grows to at least twice its size
						// when they wouldn't fit.
						int readCount = jpegChannel.read(jpegBuffer);
						if( readCount > 0 )
						{
							jpegBuffer.rewind();
							jpegBuffer.get(buffer);
							int requiredSize = contentBody + readCount;
							if( requiredSize > buf.length )
							{
								buf = Arrays.copyOf(buf, Math.max(requiredSize, buf.length * 2));
							}
							System.arraycopy(buffer, 0, buf, contentBody, readCount);
							contentBody+=readCount;
						}
						jpegBuffer.clear();
						// Stops once the bytes after the header block reach Content-Length; while
						// ContentLength is 0 this can't happen. Example: terminator at 200 and
						// Content-Length 5000 stop the loop when contentBody reaches 5204.
						if(contentBody-iFindIndex-4 >= ContentLength && ContentLength !=0 )
						{
							break;
						}
						// End of stream is checked after the completeness test, so a reply that is
						// complete is kept even if the camera closes right after it.
						if( readCount == -1 )
						{
							throw new EOFException("the camera closed the connection before the whole picture");
						}
					}
	                
	                if( contentBody + 8 > buf.length )
	                {
	                	buf = Arrays.copyOf(buf, contentBody + 8);
	                }
	                // Moves the body to the start of buf, so its first contentBody-iFindIndex-4
	                // bytes are exactly the JPEG used for both the image and the file.
	                System.arraycopy(buf, iFindIndex+4, buf, 0, contentBody-iFindIndex-4);

	          		jpegChannel.close();
	           		image = Toolkit.getDefaultToolkit().createImage(buf,0,contentBody-iFindIndex-4);

	           		// Create path
	           		StringBuilder snapshotFilePath = new StringBuilder();
	           		// The file is clientPath/yyyyMMdd/HH/yyyyMMdd_HHmmss_mmm.jpg, taken from the
	           		// camera's clock when the date headers parsed.
	           		snapshotFilePath.append(clientPath);
	           		snapshotFilePath.append(strPathDelimiter);
				
	          		snapshotFilePath.append(hDate);
	          		snapshotFilePath.append(strPathDelimiter);
					snapshotFilePath.append(minuteTime);
					snapshotFilePath.append(strPathDelimiter);
					snapshotFilePath.append(fileName);
					snapshotFilePath.append(".jpg");
	           		outfile = snapshotFilePath.toString();
		   		
	           		StringBuilder folderPath = new StringBuilder();
	           		folderPath.append(clientPath);
	           		folderPath.append(strPathDelimiter);
	           		folderPath.append(hDate);
	           		folderPath.append(strPathDelimiter);
	           		folderPath.append(minuteTime);
	           		String folderPathStr = folderPath.toString();
			
	           		File cFilePath = new File(folderPathStr);
	           		// The hour folder and its parents are created if missing; if that fails,
	           		// nothing is shown or saved.
	           		if (!cFilePath.exists() && !cFilePath.mkdirs())
	           		{
	           			System.out.println("CreateFolder: Folder creates fail.");
	           			return null;
	           		}
	           		System.out.println("snapshot path:"+outfile);
	           		f = new JFrame(outfile);
	           		content=f.getContentPane();
	           		content.setLayout(new BorderLayout());
	           		// The window title is the output path, and Snapobject paints the image at the
	           		// window's origin.
	           		content.add(new Snapobject(image), BorderLayout.CENTER);
					setJFrameSize(f);
	           		f.setVisible(true);
	           	
	   				// The same body bytes shown in the window are written unchanged to the .jpg
	   				// file.
	   				cFile = new File(outfile);
	   				out = new FileOutputStream(cFile);
	   				out.write(buf, 0, contentBody-iFindIndex-4);
	   				out.close();
				} 
				catch (Exception e)
				{
					System.out.println("Snapshot Exception: " + e.getMessage());
					e.printStackTrace();
				}
				finally
				{
					// Closing again here covers the early-return and exception paths; closing a
					// channel or stream that is already closed has no effect.
					try
					{
						if( jpegChannel != null )
							jpegChannel.close();
						if( out != null )
							out.close();
					}
					catch (Exception e)
					{
						System.out.println("Snapshot close: " + e);
					}
				}
				return null;
			}
		});
	}
	/**
	 * Draws one image at the top-left and passes itself as the ImageObserver, so it repaints as
	 * the Toolkit image finishes decoding.
	 */
	public class Snapobject extends JComponent
	{
      Image snapimage;
      public Snapobject(Image img)
      {
          snapimage = img;
      }
      public void paint(Graphics g)
      {
          g.drawImage(snapimage,0,0,this);
      }
   }
	
	/**
	 * Adds a per-OS allowance to the image size for the window frame; a 640x480 image on Linux
	 * gets a 651x509 frame. Only an os.name of exactly "Windows" gets 8 by 34; every other Windows
	 * name gets 16 by 36.
	 */
	public void setJFrameSize(JFrame fre)
	{
		//set JComponent size
    	String strOSName = System.getProperty("os.name");
    	int currentOS;	//1:Linux || 2:Windows || 3:Mac || 4:other
    	if (strOSName.indexOf("Linux") != -1 )
    	{
			currentOS = 1;
    	}
    	else if(strOSName.indexOf("Windows") != -1)
			currentOS = 2;
        else if (strOSName.indexOf("Mac OS") != -1) 
        	currentOS = 3;
    	else 
    		currentOS = 4; 
    	
    	switch(currentOS)
    	{
		    case 1:	//OS Linux
		   		fre.setSize(this.imageWidth+11, this.imageHeight+29);
				break;
		    case 2:	//OS windows
		    	if(strOSName.compareTo( "Windows Vista") == 0)
		   		{
			   		fre.setSize(this.imageWidth+16, this.imageHeight+36);
		   		}
		   		else if(strOSName.compareTo( "Windows") == 0)
		   		{
			   		fre.setSize(this.imageWidth+8, this.imageHeight+34);
		   		}
		   		else
		   		{
			   		fre.setSize(this.imageWidth+16, this.imageHeight+36);
		   		}
				break;
		    case 3:	//OS MAC
		    	fre.setSize(this.imageWidth+2, this.imageHeight+24);
				break;
		    default:
		    	fre.setSize(this.imageWidth+9, this.imageHeight+29);
    	}
	}

	/**
	 * Sets the root folder that later snapshots are saved under.
	 */
	public void setRecordPath(String Path)
	{
		this.clientPath = Path;
		System.out.println("snapshot setPath="+this.clientPath);
	}
	
	
}
