/*
 * Streams audio from a network camera over HTTP and plays it through a Java Sound speaker line.
 * init reads the applet parameters, picks PCM, MS ADPCM or mu-law decoding, and allocates
 * twelve-slot ring buffers. Play starts two threads on this same Runnable. AudioThread connects,
 * checks the HTTP response, then repeatedly finds a 4-byte sync marker, parses a 40-byte frame
 * header and copies one fixed-size payload block into the next free slot. SndThread opens a line
 * shaped by the first parsed header and plays ready slots in ring order, decoding each to 16-bit
 * little-endian PCM. The threads coordinate through volatile run and pause flags, per-slot status
 * codes, and a ready count changed under the applet's monitor.
 */
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Random;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JApplet;
import javax.swing.JOptionPane;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * Both worker threads run this same object; run tells them apart by comparing the current thread
 * with the two stored thread references.
 */
public class Audio extends JApplet implements Runnable{
    /**
     * Filled from applet parameters, with fallbacks to the code base host and port; the port is
     * kept as text and parsed on each connection.
     */
    public String RemoteHost=null,RemotePort=null;
    private Thread m_trdAudio, m_trdSound;
    /**
     * Cleared by Stop or by an OutOfMemoryError to end the network loop; SendHTTPBySocket and the
     * wait loops also poll it.
     */
    private volatile boolean m_bAudioThreadRun=false;
    /**
     * SndThread's read position in the playback ring; it is advanced inside synchronized(this)
     * blocks.
     */
    private volatile int m_aud_idx = 0;
    private String g_sHTTPAuthorization=null;
    /**
     * Bytes per ring slot and per frame payload: 1024 for pcm, 262 for msadpcm and 512 for mulaw.
     * initAudioParameter sets it before init allocates the buffers.
     */
    private int nAudioBuffSize = 1024;
    private int nAudioBuffCount=12;
    /**
     * Number of slots waiting to be played; AudioThread increments it and SndThread decrements it,
     * both under the applet's lock.
     */
    private volatile int aud_cnt = 0;
    private int m_record_aud_idx = 0;
    private int record_aud_cnt = 0;
    /**
     * index_a is AudioThread's write position in the playback ring.
     */
    private int index_v=0, index_a=0;
    /**
     * Set once a frame header has been parsed; StartSDL waits for it so the line can use the
     * header's sample rate and channel count.
     */
    private boolean bisGetAudioHeader=false;
    TAUHeader au_head = new TAUHeader();
    /**
     * Besides 0 and 1, the value 3 marks a slot while it is being copied or played, so that
     * neither the writer's ==0 test nor the reader's ==1 test matches it.
     */
    private volatile int m_aud_sts[] = null;	//0: free ; 1: full
    /**
     * Pause flag, raised by Stop, StopLiveStreamIn or a failed line open. While it is set,
     * SndThread closes the line and AudioThread stops storing blocks and empties the ring.
     */
    private volatile boolean m_bStopPlaySnd=false;
    /**
     * AudioThread lowers this after storing the first block since a reset and then drops blocks
     * until SndThread sees the line running and raises it again.
     */
    private volatile boolean bIsSDLRunning=true;
    /**
     * Playback ring: nAudioBuffCount slots of nAudioBuffSize bytes each, with matching timestamp,
     * length and status arrays.
     */
    byte audbuf[][]=null;
    private long m_aud_ts[] = null;
    private int m_aud_len[] = null;
    /**
     * Blocks are copied to the record ring only while this equals 2.
     */
    private int m_recordFlag=0;
    /**
     * In the record ring, 2 marks a filled slot and 3 a slot being filled.
     */
    private int m_record_aud_sts[] = null;
    private long m_record_aud_ts[] = null;
    private int m_record_aud_len[] = null;
    byte record_audbuf[][]=null;
    /**
     * Speaker line. StartSDL opens it inside SndThread; it is closed and set to null on pause,
     * after repeated stalls, and when SndThread exits.
     */
    private SourceDataLine m_line = null;
    /**
     * Set when no host or port can be found; start then returns without starting threads.
     */
    private boolean bNoStartThread=false;
    private volatile boolean m_bSndThreadRun=false;
    /**
     * Set when ring allocation fails, so the microphone parameter is then never checked and the
     * run flags stay false.
     */
    private boolean bNoStartAudioThread=false;
    /**
     * Set when the microphone parameter is "1"; Play then raises both run flags on every start.
     */
    private boolean bListen=false;
    private String strAudioFormat = "pcm";
    /**
     * Shared 1024-byte decoder output. SndThread writes it to the line before the next decode
     * overwrites it.
     */
    private byte decodedData[] = null;
    /**
     * shortData receives the 512 samples that one 262-byte ADPCM block expands to.
     */
    int sampleData[] = null;
    short shortData[] = null;
    /**
     * Slot 0 holds the clipped coefficient index read from the block's first byte.
     */
    private int block_predictor[];

    //--------------------------------------------------------------------------------------------
    public void init() {

	// getParameter returns null for a parameter that is absent, so each value is checked before
	// use.
	RemoteHost = getParameter("RemoteHost");
	RemotePort = getParameter("RemotePort");
	strAudioFormat = getParameter("AudioFormat");

	// Any value that contains neither "msadpcm" nor "mulaw" falls back to "pcm"; the null test
	// comes before indexOf so a missing parameter does not throw.
	if (strAudioFormat == "" || strAudioFormat == null
		|| ((strAudioFormat.indexOf("msadpcm")==-1) &&
		    (strAudioFormat.indexOf("mulaw")==-1))) {
	    strAudioFormat = "pcm";
	}
	System.out.println("init:Audio, audio format:"+strAudioFormat);
	// Must run before the ring buffers are allocated, because it changes nAudioBuffSize for the
	// compressed formats.
	initAudioParameter(strAudioFormat);

	// With no RemotePort, the code base port is used; a code base without an explicit port reports
	// -1, which gives "80".
	if ("".equals(RemotePort) || RemotePort == null) {
	    int nPort = this.getCodeBase().getPort();
	    if (nPort<=0) {
	    	RemotePort = "80";
	    }
	    else {
		RemotePort = String.valueOf(nPort);
	    }
        }
        if ("".equals(RemoteHost) || RemoteHost == null) {
            RemoteHost = this.getCodeBase().getHost();
        }
        // Without both values no connection can be made, so start is told to skip thread creation.
        if (RemoteHost == null || RemotePort == null) {
		bNoStartThread = true;
		return;
        }
        else {
	    // An OutOfMemoryError gives up after one message. bNoStartAudioThread stays true, so the
	    // threads are not enabled.
	    while (true) {
	    try {
	    	//A new set of audio buffer
	    	audbuf = new byte[nAudioBuffCount][nAudioBuffSize];
	    	//An audio buffer for record
	    	record_audbuf = new byte[nAudioBuffCount][nAudioBuffSize];

	    	m_aud_sts = new int[nAudioBuffCount];
            	m_aud_len = new int[nAudioBuffCount];
	    	m_aud_ts = new long[nAudioBuffCount];

	    	m_record_aud_sts = new int[nAudioBuffCount];
            	m_record_aud_len = new int[nAudioBuffCount];
	    	m_record_aud_ts = new long[nAudioBuffCount];
	    }
	    catch (OutOfMemoryError e) {
		System.out.println("init: OutOfMemoryError: "+e);
		bNoStartAudioThread = true;
		System.out.println("init: No enough memory for audio streaming.");
		ShowMessageDialog("No enough memory for audio streaming. Please restart the browser.");
		break;
	    }
	    break;
	    }
	    // Sent verbatim as the Authorization header value; both threads wait on it in
	    // CheckHTTPAuthorization before doing any work.
	    g_sHTTPAuthorization = this.getParameter("pageContext");
	    if (g_sHTTPAuthorization == null) {
		System.out.println("init: The pageContext parameter is not setting.");
	    }
	    try {
		if (bNoStartAudioThread == false) {
		    // Only the exact value "1" enables listening; otherwise the run flags stay false and
		    // Play starts no thread.
		    String str = this.getParameter("microphone");
		    if ((str == null) || (str.compareTo("1") != 0) ) {
			System.out.println("init: IPCam microphone disabled.");
		    } else {
		        m_bAudioThreadRun = true;
		        m_bSndThreadRun = true;
		        bListen = true;
		     }
	         }
	    } catch(Exception e) {
			System.err.println(e);
	    }
        }
    }
    /**
     * Sizes the per-block buffers for the format held in strAudioFormat; pcm keeps the 1024-byte
     * default and needs no decoder state.
     */
    public void initAudioParameter(String sFormat) {
	if (strAudioFormat.indexOf("msadpcm") != -1) {
		status = new ADPCMChannelStatus[1];
        	status[0] = new ADPCMChannelStatus();
		sampleData = new int[1024];
		shortData = new short[512];
		decodedData = new byte[1024];

		block_predictor = new int[2];
		// One block is a 7-byte header (predictor, delta, two samples) plus 255 data bytes of two
		// nibbles each, which gives 2 + 510 = 512 samples, or 1024 output bytes.
		nAudioBuffSize = 262;
	}
	else if (strAudioFormat.indexOf("mulaw") != -1) {
		muLawToPcmMap = new short[256];
		decodedData = new byte[1024];

		// Each mu-law byte becomes one 16-bit sample, so 512 input bytes fill the 1024-byte
		// decodedData.
		nAudioBuffSize = 512;
		int i = 0;
		// The table index is the signed byte value plus 128, so byte -128 lands at index 0;
		// muLawDecode uses the same offset.
		for (byte b = (byte) 0x80; b < (byte) 0x7f; b++) {
		    i = b;
		    i += 128;
		    muLawToPcmMap[i] = createMuLawTableEntry(b);
		}
	}
    }


    //--------------------------------------------------------------------------------------------
    public void start() {
	// Set by init when no host or port is known.
	if (bNoStartThread)
		return;
	Play();
    }
    //--------------------------------------------------------------------------------------------
    public int Play() {
	// Stop clears the run flags, so each start raises them again when listening is enabled.
	if (bListen) {
		m_bAudioThreadRun = true;
		m_bSndThreadRun = true;
		m_bStopPlaySnd = false;
	}
	// Each thread gets a fresh Thread object so that run can match it by identity; a thread
	// matching neither field does nothing.
	if (m_bAudioThreadRun) {
		m_trdAudio = new Thread(this);
		m_trdAudio.start();
	}
	if (m_bSndThreadRun) {
		m_trdSound = new Thread(this);
		m_trdSound.start();
	}

	return(0);
    }
    //--------------------------------------------------------------------------------------------
    public void run() {
	// Both threads enter here; the identity check sends each to its own loop.
	Thread thisThread = Thread.currentThread();
	if (thisThread==m_trdAudio) {
		AudioThread();
	}
	else if (thisThread==m_trdSound) {		
                SndThread();
	}
    }
    //--------------------------------------------------------------------------------------------
    public void stop() {
    	System.out.println("stop: isActive = "+this.isActive());
    	Stop();
    }
    //--------------------------------------------------------------------------------------------
    public void Stop() {
	// The pause flag is raised only when a line exists; clearing the run flags lets both loops
	// finish their current pass and exit.
	if (m_line!=null) {
		m_bStopPlaySnd = true;
	}
	m_bAudioThreadRun = false;
	m_bSndThreadRun = false;
    }
    //--------------------------------------------------------------------------------------------
    public void GetAudioHead(
		byte[]	rawbuf,
		TAUHeader au_head
    ) {
		// The header is 40 bytes of little-endian fields at fixed offsets: seven 4-byte fields,
		// four 2-byte fields and one more 4-byte field.
		byte[] bb = new byte[4];
		byte[] bb2 = new byte[2];
		int i;

		for (i=0; i<4; i++)
			bb[i] = rawbuf[i];
		au_head.ulHdrID = byte2int(bb);

		for (i=4; i<8; i++)
			bb[i-4] = rawbuf[i];
        au_head.ulHdrLength = byte2int(bb);

		for (i=8; i<12; i++)
			bb[i-8] = rawbuf[i];
        au_head.ulDataLength = byte2int(bb);

		for (i=12; i<16; i++)
			bb[i-12] = rawbuf[i];
		au_head.ulSequenceNumber = byte2int(bb);

		for (i=16; i<20; i++)
			bb[i-16] = rawbuf[i];
		// Both time fields are read as unsigned 32-bit values into longs.
		au_head.ulTimeSec = byte2long(bb);

		for (i=20; i<24; i++)
			bb[i-20] = rawbuf[i];
		au_head.ulTimeUSec = byte2long(bb);

		for (i=24; i<28; i++)
			bb[i-24] = rawbuf[i];
        au_head.ulDataCheckSum = byte2int(bb);

		for (i=28; i<30; i++)
			bb2[i-28] = rawbuf[i];
        // The 2-byte fields are sign-extended into ints, except the sample rate below.
        au_head.usFormat = byte2short(bb2);

		for (i=30; i<32; i++)
			bb2[i-30] = rawbuf[i];
        au_head.usChannels = byte2short(bb2);

		for (i=32; i<34; i++)
			bb2[i-32] = rawbuf[i];
        // The mask keeps rates above 32767 positive: bytes 0x44 0xAC give the short -21436, and
        // the mask turns it into 44100.
        au_head.usSampleRate = byte2short(bb2) & 0xffff;

		for (i=34; i<36; i++)
			bb2[i-34] = rawbuf[i];
        au_head.usSampleBits = byte2short(bb2);

		for (i=36; i<40; i++)
			bb[i-36] = rawbuf[i];
		au_head.ulReserved = byte2int(bb);
	}
    //--------------------------------------------------------------------------------------------
    /*
    * convert byte to int
    */
    public static int byte2int(byte[] b) {
         // Little-endian: b[0] is the low byte, so {1,0,0,0} gives 1 and {0xFF,0xFF,0xFF,0xFF}
         // gives -1.
         int value= ((b[3] & 0xff) << 24) | ((b[2] & 0xff)<<16) |  ((b[1] &0xff)<<8) | (b[0]&0xff) ;
         return value;
    }
    //--------------------------------------------------------------------------------------------
    /*
     * convert byte to long
     */
    public static long byte2long(byte[] b) {

	// Same byte order as byte2int, but widened to long before shifting, so {0xFF,0xFF,0xFF,0xFF}
	// gives 4294967295 rather than -1.
	long value= ((((long)b[3] & 0xff) << 24) | (((long) b[2] & 0xff)<<16) |  (((long)b[1] &0xff)<<8) | (((long)b[0])&0xff)) ;
	return value;
    }
    //--------------------------------------------------------------------------------------------
    public static short byte2short(byte[] b)
    {
    // b[0] is the low byte: {0x34,0x12} gives 0x1234.
    short s = 0;
    short s0 = (short)(b[0] & 0xff);
    short s1 = (short)(b[1] & 0xff);
    s1 <<= 8;
    s = (short) (s0 | s1);
    return s;
    }
    //--------------------------------------------------------------------------------------------
    /*
     *convert int to 4byte
     */
    public static byte[] intToByteArray(int i, boolean bLittleEndian){
	  	 // For example, 0x12345678 becomes 78 56 34 12 when little-endian and 12 34 56 78
	  	 // otherwise.
	  	 byte[] byteArray = new byte[4];
	  	 if (!bLittleEndian) {
	  		 byteArray[0] = (byte) ( (i >>> 24)) ;
	           byteArray[1] = (byte) (( i >> 16 ) & 0xFF) ;
	           byteArray[2] = (byte) ((i >> 8 ) & 0xFF) ;
	           byteArray[3] =(byte) (i & 0xFF) ;
	  	 }
	  	 else {
	  		 byteArray[0] = (byte) (i & 0xFF) ;
	           byteArray[1] = (byte) (( i >> 8 ) & 0xFF) ;
	           byteArray[2] = (byte) ((i >> 16 ) & 0xFF) ;
	  		 byteArray[3] =(byte) (i >>> 24) ;
	  	 }
	  	 return byteArray;
	  }
    //--------------------------------------------------------------------------------------------
    public int StartSDL() {
    	// Returns -1 when no line can be opened or started, and 0 when the line is running or the
    	// thread was stopped or paused first.
    	AudioFormat af=null;
	while (m_bSndThreadRun) {
	    // Polls every 20 ms until AudioThread has parsed a first frame header, or the thread is
	    // stopped.
	    if (bisGetAudioHeader == true) {
		// If any of rate, bits or channels is zero, 8000 Hz mono is used. The line is always
		// 16-bit signed little-endian, the form every decode path writes.
		if (au_head.usSampleRate !=0 && au_head.usSampleBits!=0 && au_head.usChannels!=0) {
		    af = new AudioFormat(au_head.usSampleRate, 16,au_head.usChannels, true, false);
		} else {
		    af = new AudioFormat(8000, 16,1, true, false);
		}

		// Checked before opening so that a pause raised while waiting for the header opens no
		// device.
		if (m_bStopPlaySnd) {
			return(-1);
		}
		m_line=GetSDLFromAF(af);
		if (m_line == null) {
		    return(-1);
		}

		FloatControl gainCtrl=GetSDLGainCtrl(m_line);
		if (gainCtrl !=null) {
		    // Sets the gain to half of the control's maximum value.
		    gainCtrl.setValue(gainCtrl.getMaximum()/2.0f);
		}

		// A pause raised while the line was being opened closes it again at once.
		if (m_bStopPlaySnd) {
			m_line.stop();
			m_line.close();
			m_line = null;
			System.out.println("StartSDL: Close Source DataLine.");
			return(0);
		}
		// A line that failed to stay open counts as a failure, which makes SndThread turn
		// listening off.
		if (m_line.isOpen()) {
			 m_line.start();
			 m_line.drain();
			 break;
		} else {
			 return (-1);
		}

	    }
	    else {
		nonsafeSleep(20);
	    }
	}
	return(0);
    }
    //--------------------------------------------------------------------------------------------
    public FloatControl GetSDLGainCtrl(SourceDataLine SDL) {
   	// Returns null when the line has no master gain control; StartSDL then leaves the volume
   	// alone.
   	FloatControl gainCtrl = null;
   	try {
		if (SDL.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
			gainCtrl = (FloatControl) SDL.getControl(FloatControl.Type.MASTER_GAIN);
			if (gainCtrl==null) {
				System.out.println("GetSDLGainCtrl: Can not get the gain control of target data line!");
			}
		} else {
			System.out.println("GetSDLGainCtrl: Target data line doesn't support FloatControl.Type.MASTER_GAIN control!");
		}
    	} catch (OutOfMemoryError e) {
		System.out.println("GetSDLGainCtrl: OutOfMemoryError: "+e);
		showStatus("No enough memory for getting the Gain control of Speaker device.");
	}
	return(gainCtrl);
    }
    //--------------------------------------------------------------------------------------------
    public SourceDataLine GetSDLFromAF(AudioFormat af) throws OutOfMemoryError {
		// Returns an opened line, or null when the format is unsupported or the device is busy.
		SourceDataLine SDL=null;
		DataLine.Info info=null;
    	        try {
    	        	info = new DataLine.Info(javax.sound.sampled.SourceDataLine.class, af);
    	        if (!AudioSystem.isLineSupported(info)) {
    	        	System.out.println("GetSDLFromAF: AudioSystem.isLineSupported("+info+") = "+AudioSystem.isLineSupported(info));
					return(null);
    	        }
    	        SDL = (SourceDataLine) AudioSystem.getLine(info);
    	        if (SDL != null) {
  	        	SDL.open(af);
			}
			else {
				System.out.println("GetSDLFromAF: Can not get source data line!");
			}
			return(SDL);
    	} catch (LineUnavailableException e) {
    		System.out.println("GetSDLFromAF: "+e);
    		return(null);
    	}
    }
    //--------------------------------------------------------------------------------------------
    public void clearARecordBuffer() {
	 int i;
	 for (i=0; i<nAudioBuffCount; i++) {
	     m_record_aud_sts[i] = 0;
	     m_record_aud_ts[i] = 0;
	     m_record_aud_len[i] = 0;
	 }
    }
    //--------------------------------------------------------------------------------------------
    private static int SeekToByteArray(java.io.BufferedInputStream in, byte[] bb, byte[] buffer) throws IOException {
		// nCount counts the bytes consumed; nCount2 is how many leading bytes of bb match the
		// bytes just read.
		int c=-1;
		int nCount=0, nCount2=0;
		while ((in instanceof java.io.BufferedInputStream) && (c=in.read()) != -1) {
		    	buffer[nCount] = (byte) c;
			if (bb[nCount2] != (byte) c) {
				// Falls back to the longest start of bb that ends at this byte, as in 00 00 00 01.
				for (; nCount2 > 0; nCount2--) {
					int i = 0;
					while (i < nCount2 && bb[i] == buffer[nCount-nCount2+1+i]) i++;
					if (i == nCount2) break;
				}
			}
			else {
				nCount2 ++;
			}
			nCount ++;
			if (nCount == buffer.length) {
				break;
			}
			if (nCount2 == bb.length) {
				break;
			}
		}
		// c is -1 only when read hit end of stream; a match or a full buffer leaves the last byte
		// read in c.
		if (c == -1) {
			return (-1);
		}
		return (nCount);
	}
    //--------------------------------------------------------------------------------------------
    public void clearABuffer() {
	 int i;
	 for (i=0; i<nAudioBuffCount; i++) {
	     m_aud_sts[i] = 0;
	     m_aud_ts[i] = 0;
	     m_aud_len[i] = 0;
	 }
    }
    //--------------------------------------------------------------------------------------------
    public String GetHeaderFieldValue(String sHTTPResponse, String sAttributeName) {
  	// Scans the lines after the status line and returns the trimmed text after the first colon of
  	// the first line containing the name, e.g. "Content-Type: text/plain" gives "text/plain";
  	// returns "" when no line matches.
  	String sT = null;
  	int i;

  	String[] s = sHTTPResponse.split("\r\n");

	//[0]: HTTP/1.1 200 OK
	//[1]: Content-Type: text/plain
	//[2]: Connection: Keep-Alive
	//[3]: Keep-Alive: timeout=15, max=100

  	for (i=1; i<s.length; i++) {
  		if (s[i].indexOf(sAttributeName) != -1) {
  			sT = s[i].substring(s[i].indexOf(":")+1).trim();
  			break;
  		}
  	}
  	if (sT == null) {
  		sT = "";
  	}
  	return (sT);
    }
    //--------------------------------------------------------------------------------------------
    public String GetStatusLine(String sHTTPResponse) {
	// The status line is the text before the first CRLF, e.g. "HTTP/1.1 200 OK".
	String sT;
	String[] s = sHTTPResponse.split("\r\n");
	sT = s[0];

	return (sT);
    }
    //--------------------------------------------------------------------------------------------
    public Socket SendHTTPBySocket(String sServer, String sPort, String sHTTP, int nLength) throws OutOfMemoryError {
	// Returns the connected socket once the request is written, or null if the run flag is cleared
	// before any connection succeeds; failures are retried every 3 s.
	Socket cSocket=null;
	PrintStream cPrintStream=null;
	byte[] byReq = new byte[nLength];

	// Retries every 3 s until a connection is made and the request is written, or the thread is
	// stopped.
	while (m_bAudioThreadRun) {
		try {
    	    cSocket = GetSocket(sServer, Integer.parseInt(sPort));
    	    if (cSocket == null) {
				nonsafeSleep(3000);
				continue;
			}
		    cPrintStream = GetPrintStream(cSocket);
			if (cPrintStream == null) {
				System.out.println("SendHTTPBySocket: cPrintStream == null");
				cSocket.close();
				nonsafeSleep(3000);
				continue;
			}
			cPrintStream.flush();
			// Sends the first nLength bytes of the request's default-charset encoding.
			System.arraycopy(sHTTP.getBytes(), 0, byReq, 0, nLength);
			cPrintStream.write(byReq, 0, nLength);
			cPrintStream.flush();

			break;

		} catch (Exception e) {
			System.out.println("SendHTTPBySocket: "+e);
			if (cPrintStream != null)
				cPrintStream.close();
			nonsafeSleep(3000);
		}
	}//while
	return(cSocket);
    }
    //--------------------------------------------------------------------------------------------
    public String GetHTTPResponse(BufferedInputStream in) throws IOException {
		// Collects the response header up to the blank line into a 1024-byte buffer; a longer
		// header makes getOneBoundary give up.
		String sHTTPResponse=null;
		byte[] buffer;
		int nLen;

		buffer = new byte[1024];	//Magic number
		nLen = getOneBoundary(in, "\r\n\r\n", buffer);
		// getOneBoundary returns the index of the last byte before the blank line, e.g. 1 for
		// "AB\r\n\r\n", so nLen + 4 keeps the header text with its line ending.
		sHTTPResponse = new String(buffer, 0, nLen + 4);
		return(sHTTPResponse);
    }
    //--------------------------------------------------------------------------------------------
    public int getOneBoundary(BufferedInputStream in, String sBoundary, byte[]buffer)  throws IOException {
	// Returns the index of the last byte before sBoundary, or -1 after about 6 s without data, on
	// buffer overflow, or at end of stream.
	int c=0;
	int nCount=0, nCount2=0;
	int nLeftCnt=0, nCnt=0;

	// Waits in 60 ms steps, 100 at most, before the first read.
	while ((nLeftCnt=in.available()) == 0) {
	    	nonsafeSleep(60);
		nCnt ++;
		if (nCnt == 100) {	//Magic number
		    	return(-1);
		}
	}
	if (in instanceof java.io.BufferedInputStream) {
		c = in.read();
	}
	// nLeftCnt counts the bytes known to be available, so the method pauses to poll only after
	// consuming all of them.
	nLeftCnt--;
	while (c != -1) {
		if (nCount >= buffer.length) {
			System.err.println("getOneBoundary: Buffer size overflow.");
			return (-1);	//Magic number
		}
		buffer[nCount] = (byte) c;
		// On a mismatch the match count restarts from zero.
		if (sBoundary.charAt(nCount2) != c) {
			nCount2 = 0;
		}
		else {
			nCount2 ++;
		}

		if (nCount2 == sBoundary.length()) {
			return(nCount - sBoundary.length());
		}
		nCount ++;

		if (nLeftCnt == 0) {
			nCnt = 0;
			while ((nLeftCnt=in.available()) == 0) {
			      	nonsafeSleep(60);
				  nCnt ++;
				  if (nCnt == 100) {	//Magic number
					  return(-1);
				  }
			}
		}
		if (in instanceof java.io.BufferedInputStream) {
			c = in.read();
		}
		nLeftCnt--;
	}
	return(-1);
    }
    //--------------------------------------------------------------------------------------------
    public PrintStream GetPrintStream(Socket cTSocket) throws OutOfMemoryError {

		PrintStream cPrintStream = null;
		try {
    		// The second argument turns on automatic flushing.
    		cPrintStream = new PrintStream(cTSocket.getOutputStream(), true);
		} catch (IOException e) {
	    	System.out.println("GetPrintStream: "+e);
    	}
    	return(cPrintStream);
    }
    //--------------------------------------------------------------------------------------------
	public Socket GetSocket(String sRemoteHost, int nRemotePort) throws OutOfMemoryError {
    	Socket cTSocket=null;
    	try {
    		// Any IOException, including an unknown host or a refused connection, leaves the
    		// result null; SendHTTPBySocket then waits and retries.
    		cTSocket = new Socket(sRemoteHost, nRemotePort);
    	} catch (IOException e) {
    	}
    	return(cTSocket);
    }
    //--------------------------------------------------------------------------------------------
    public String GetHTTPRequestMsg(
	String sResource,
	String sServer,
	String sPort,
	String sAuthorization
    ) {
	String sHTTP;

	// The request ends with an empty line, added after the optional Authorization header.
	sHTTP = "GET " + sResource + " HTTP/1.1\r\n" +
		"Accept: */*\r\n" +
		"Host: " + sServer + ":" + sPort + "\r\n" +
		"User-Agent: IP Camera Viewer\r\n" +
		"Connection: keep-alive\r\n";

	// A null value adds no header and no message; an empty value adds no header but logs that
	// authorization is off.
	if (sAuthorization != null) {
	    if (sAuthorization.length() != 0) {
		sHTTP += "Authorization: " + sAuthorization + "\r\n";
	    }
	    else {
		System.out.println("GetHTTPRequestMsg: HTTP Authorization is disabled.");
	    }
	}
	sHTTP = sHTTP + "\r\n";
	return(sHTTP);
    }
    //--------------------------------------------------------------------------------------------
    public int CheckHTTPAuthorization() {
		int nWaitCount=0;
	// Polls every 500 ms for up to 120 tries, about 60 s, then reports failure so the calling
	// thread exits.
	while (g_sHTTPAuthorization == null) {
	    nonsafeSleep(500);
	    nWaitCount ++;
	    if (nWaitCount == 120) {
			showStatus("No HTTP Authorization Information.");
			System.err.println("CheckHTTPAuthorization: No HTTP Authorization Information.");
			return (-1);
	    }
	}
	return (0);
    }
    //--------------------------------------------------------------------------------------------
    private static void nonsafeSleep(long millis) {
    	try {
    	    // An interrupt is only logged; the caller carries on as if the full sleep had passed.
    	    Thread.sleep(millis);
    	} catch (InterruptedException ie) {
    		System.err.println("nonsafeSleep: interrupted error");
    	}
    }
    //--------------------------------------------------------------------------------------------
    public void ShowMessageDialog(String sMessage) {
    	JOptionPane.showMessageDialog(null, sMessage, "Warning", JOptionPane.WARNING_MESSAGE);
    }
    //--------------------------------------------------------------------------------------------
    public void AudioThread() {
		Socket cSocket=null;
		java.io.BufferedInputStream in=null;
		// Seeded from the clock; used only to spread the retry delays after read errors.
		Random rand = new Random(System.currentTimeMillis());
		String sHTTP="";
		int nStatus=0;
		byte[] readbuf, seekbuf;
		int nCount=0;

		if (CheckHTTPAuthorization() == -1) {
		    return;
		}
		try {
			// readbuf holds the 40-byte header and then the payload, so every block size (262, 512
			// or 1024) must be at least 40.
			readbuf = new byte[nAudioBuffSize];
			seekbuf = new byte[nAudioBuffSize];
		}
		catch (OutOfMemoryError exc) {
			System.out.println("AudioThread: No enough memory for readbuf. free memory = "+Runtime.getRuntime().freeMemory());
			ShowMessageDialog("No enough memory for audio streaming. Please restart the browser.");
			return;
		}
		// The request is built once, with the path chosen by getAudioSrc, and resent on every
		// reconnect.
		sHTTP=GetHTTPRequestMsg(getAudioSrc(strAudioFormat), RemoteHost, RemotePort,g_sHTTPAuthorization);
		// Each pass connects, streams until the stream ends, stalls or fails, then closes the
		// stream and connects again.
		while (m_bAudioThreadRun) {
			// Resends the request until a response arrives with a status line containing 200 and
			// OK and a Content-Type header; any other response closes the stream and retries.
			reconnect:
			while (m_bAudioThreadRun) {
			try {
				cSocket = SendHTTPBySocket(RemoteHost, RemotePort, sHTTP, sHTTP.length());
				if (cSocket == null) {
					return;
				}
				
				in = new BufferedInputStream(cSocket.getInputStream());
				// Polls every 500 ms until the response's first bytes arrive.
				while (in instanceof java.io.BufferedInputStream && m_bAudioThreadRun) {
					if (in.available()==0) {
						nonsafeSleep(500);
							continue;
					}
					nStatus = -1; //Error
					String sHTTPResponse;
					String sStatusLine;
					if (in instanceof java.io.BufferedInputStream) {
						sHTTPResponse = GetHTTPResponse(in); //Header
						if (sHTTPResponse != "") {
							sStatusLine = GetStatusLine(sHTTPResponse);
								// The status line must contain both "200" and "OK"; the body is
								// accepted only if a Content-Type value is present too.
								if (sStatusLine.indexOf("200") != -1 && sStatusLine.indexOf("OK") != -1){	//Magic number: HTTP OK
								String sContentType =
								GetHeaderFieldValue(sHTTPResponse, "Content-Type:");	//Magic number
								if (sContentType != "") {
									nStatus = 0;
								}
							}
						}
					}
					if (nStatus != 0) {
						if (in instanceof java.io.BufferedInputStream) {
							in.close();
						}
						System.out.println("AudioThread: disconnect audio");
							continue reconnect;
					}
					break;
				}
				if (!(in instanceof java.io.BufferedInputStream)) {
					return;
				}
			} catch (OutOfMemoryError e) {
				System.out.println("AudioThread: OutOfMemoryError: "+e);
				System.out.println("AudioThread: No enough memory for audio streaming.");
				try {
					if (in instanceof java.io.BufferedInputStream) {
						in.close();
					}
				} catch (IOException es) {
					System.out.println("AudioThread: in.close() IOException: "+es);
					try {
						cSocket.close();
					} catch (IOException ei) {
						System.out.println("AudioThread: cSocket.close() IOException: "+ei);
					}
				}
				m_bAudioThreadRun = false;
				ShowMessageDialog("No enough memory for audio streaming. Please restart the browser.");
				break;
			} catch (IOException e) {
			    	System.out.println("AudioThread: IOException: "+e);
				try {
					if (in instanceof java.io.BufferedInputStream) {
						in.close();
					}
				} catch (IOException es) {
					System.out.println("AudioThread: in.close() IOException: "+es);
					try {
						cSocket.close();
					} catch (IOException ei) {
						System.out.println("AudioThread: cSocket.close() IOException: "+ei);
				    	}
				}
				System.out.println("AudioThread: disconnect audio");
				continue;
			}
			break;
		} //while (m_bAudioThreadRun)
			try {
				// Every new connection starts with an empty playback and record ring and waits
				// again for a first header.
				nCount = 0;
				int nCount2 = 0;
				synchronized (this) {
					m_aud_idx = 0;
					aud_cnt = 0;
				}
				m_record_aud_idx = 0;
				record_aud_cnt = 0;
				index_a = 0;
				int nBytes;
				bisGetAudioHeader = false;
				int nAudioThreadRun=0;

				//New audio buffer
				clearABuffer();
				clearARecordBuffer();

		   	byte[] intbuf;
		    	// The little-endian bytes of this constant are the frame header's first field, so
		    	// finding them marks the start of a header.
		    	intbuf = intToByteArray(0xf6010000, true);

				while (m_bAudioThreadRun) {
				    if (in instanceof java.io.BufferedInputStream) {
					// Do nothing.
				    } else {
					break;
				    }
					// Waits for a full header's worth of bytes; after 100 polls of 60 ms the
					// connection is dropped and re-requested.
					if (in.available()<40){	//header size
						nonsafeSleep(60);
						nCount2 ++ ;
						if (nCount2 == 100) {	//Magic number
							System.out.println("AudioThread: 40, in.available() = "+in.available());
							break;
						}
						continue;
					}

					// End of stream ends this connection.
					if ( (nBytes=SeekToByteArray(in, intbuf, seekbuf)) == -1 ) {
						break;
					}
					else if (nBytes != seekbuf.length ) { //audio header was found before seekbuf was full
						// A count of exactly 4 means the marker came right after the previous
						// block; more means bytes were skipped to find it.
						if (nBytes!=4) {
							System.out.println("AudioThread: nCount = "+nBytes);
						}
						// The marker becomes the first header field, and the next 36 bytes
						// complete the 40-byte header.
						System.arraycopy(seekbuf, nBytes-4, readbuf, 0, 4);

						if (in instanceof java.io.BufferedInputStream) {
							in.read(readbuf,4,36);		//read rest of header
						}
						else {
							break;
						}
					}
					else {	//full seek buffer
						// No marker within nAudioBuffSize bytes ends this connection.
						break;
					}

					nCount = 0;
					GetAudioHead(readbuf, au_head);
					bisGetAudioHeader = true;

				    // Timestamp in milliseconds, e.g. 5 s and 250000 µs give 5250.
				    long ts = au_head.ulTimeSec*1000+au_head.ulTimeUSec/1000;

				    // The payload is read only once a full nAudioBuffSize block is buffered. After
				    // about 6 s without it the stream loop ends and the request is sent again.
				    while (in.available() < nAudioBuffSize && m_bAudioThreadRun == true) {
					nonsafeSleep(60);
					nCount ++ ;
					if (nCount == 100) {	//Magic number
					    System.out.println("AudioThread: "+nAudioBuffSize+", in.available() = "+in.available());
					    break;
					}
				    }
				    if (nCount == 100) {	//Magic number
					break;
				    }
				    nCount2 = 0;

				    if (in instanceof java.io.BufferedInputStream) {
					// The payload overwrites the header bytes in readbuf, which GetAudioHead has
					// already parsed.
					in.read(readbuf,0,nAudioBuffSize);		//read sync data
				    } else {
					break;
				    }
			
				    // A block is stored only in a free slot, while not paused, and while the line
				    // runs or before the first block; otherwise it is dropped. Status 3 guards the
				    // slot during the copy.
				    if (m_aud_sts[index_a]==0 && aud_cnt<=nAudioBuffCount && m_bStopPlaySnd==false && bIsSDLRunning==true) {	//empty
						m_aud_sts[index_a] = 3;
						System.arraycopy(readbuf,0,audbuf[index_a],0,nAudioBuffSize);
						m_aud_ts[index_a]=ts;
						m_aud_len[index_a]=nAudioBuffSize;
						m_aud_sts[index_a] = 1;	//Ready
						synchronized (this) { aud_cnt++; }

						index_a = (index_a + 1) % nAudioBuffCount;

						// After the first stored block, later blocks are dropped until SndThread
						// confirms the line is running.
						if (nAudioThreadRun == 0) {
							nAudioThreadRun ++;
							bIsSDLRunning = false;
						}
					}
					//For audio recording
					if ( m_recordFlag == 2 && m_record_aud_sts[m_record_aud_idx] ==0 && record_aud_cnt <=nAudioBuffCount && m_bStopPlaySnd==false) { //empty
					    m_record_aud_sts[m_record_aud_idx] = 3;
					    System.arraycopy(readbuf, 0,record_audbuf[m_record_aud_idx], 0, nAudioBuffSize);
					    m_record_aud_ts[m_record_aud_idx]=ts;
					    m_record_aud_len[m_record_aud_idx]=nAudioBuffSize;
					    m_record_aud_sts[m_record_aud_idx] = 2;	//Ready
					    record_aud_cnt ++;
					    m_record_aud_idx = (m_record_aud_idx + 1) % nAudioBuffCount;
					}
					//When click Pause button, clear audio buffer
					if (m_bStopPlaySnd==true && aud_cnt > 0) {
						synchronized (this) {
							aud_cnt = 0;
							index_a = 0;
							nAudioThreadRun = 0;
							clearABuffer();
							m_aud_idx = 0;
						}
					}
				}

				if (in instanceof java.io.BufferedInputStream) {
				    in.close();
				}
				// A stream that ended, stalled or lost its marker is closed and the outer loop
				// connects again.
				continue;
			} catch (OutOfMemoryError e) {
			    	System.out.println("AudioThread: OutOfMemoryError: "+e);
			    	System.out.println("AudioThread: No enough memory for audio streaming.");
				try {
					if (in instanceof java.io.BufferedInputStream) {
						in.close();
					}
				} catch (IOException es) {
					System.out.println("AudioThread: in.close() IOException: "+es);
					try {
						cSocket.close();
					} catch (IOException ei) {
						System.out.println("AudioThread: cSocket.close() IOException: "+ei);
					}
				}
				ShowMessageDialog("No enough memory for audio streaming. Please restart the browser.");
				return;
			} catch (IOException e) {
				System.out.println("AudioThread: e = "+e);
				try {
					if (in instanceof java.io.BufferedInputStream) {
						in.close();
					}
				} catch (IOException es) {
					System.out.println("AudioThread: in.close() error: "+es);
					try {
						cSocket.close();
					} catch (IOException ei) {
						System.out.println("AudioThread: cSocket.close() error: "+ei);
					}
				}
				// nextInt() % 2000 lies between -1999 and 1999, so the delay is between 1001 and
				// 4999 ms.
				nonsafeSleep(3000+rand.nextInt()%2000);
				System.out.println("AudioThread: disconnect audio");
				continue;
			}
		}
    }
    //--------------------------------------------------------------------------------------------
    public String getAudioSrc(String sFormat)
    {
    	// The request path depends on the same substring tests as initAudioParameter.
    	String strAudSrc="";

    	if (strAudioFormat.indexOf("msadpcm") != -1) {
    		strAudSrc = "/audio/ACAS-MSADPCM.cgi";
    	}
    	else if (strAudioFormat.indexOf("mulaw") != -1) {
    		strAudSrc = "/audio/ACAS-ULAW.cgi";
    	}
    	else {
    		strAudSrc = "/audio/ACAS.cgi";
    	}
    	return strAudSrc;
    }
    //--------------------------------------------------------------------------------------------
    public void SndThread() {
    	// nAudioStallCount counts checks that found the line stopped; nSndThreadRun counts lines
    	// closed after stalls, and the fifth turns listening off.
    	int nAudioStallCount=0;
    	int nSndThreadRun=0;

        if (CheckHTTPAuthorization() == -1) {
		    return;
		}
    	
    	 // Each pass handles at most one slot and sleeps 100 ms when nothing was ready.
    	 while (m_bSndThreadRun) {
    	     try {
    		// While paused the line is closed and the loop polls every 2 s; LiveStreamIn clears
    		// the flag and the next pass opens a new line.
    		if (m_bStopPlaySnd==true) {
    			if (m_line!=null) {
    				m_line.stop();
    				m_line.close();
    				m_line = null;
    			}
    			if (m_bSndThreadRun==true) {
    				nonsafeSleep(2000);
    			}
    			continue;
    		}
    		if ((m_line == null) && m_bStopPlaySnd==false) {
    			// After five stall reopens, or when no line can be opened, listening is turned
    			// off, and the page's JavaScript function listen is called with no arguments.
    			if (nSndThreadRun == 5|| StartSDL()==-1) {  //Magic number
					m_bStopPlaySnd = true;
					JSObject window=null;
					try{
						window = JSObject.getWindow(this);
						if (window != null) {
							window.call("listen", null);
						}
			    	    } catch (OutOfMemoryError e) {
			    	    	System.out.println("SndThread: OutOfMemoryError: "+e);
			    	    	ShowMessageDialog("No enough memory for disable listening button. Please restart the browser.");
			    	    } catch(NullPointerException e) {
			    	    	System.out.println("SndThread: NullPointerException: "+e);
			    	    } catch(JSException e) {
			    	    	System.out.println("SndThread: JSException: "+e);
			    	    }
					System.out.println("SndThread: Can't get Source DataLine.");
					showStatus("Can't get speaker device.");
					nAudioStallCount = 0;
					nSndThreadRun = 0;
					continue;
				}
		}
		else if ((m_line.isRunning() == false) && (m_line.isActive() == false)) {
		    // The line is neither running nor active. After nAudioBuffCount such checks it is
		    // closed, the thread waits 5 s, and the next pass opens a new line; below that count
		    // playback still goes on.
		    System.out.println("SndThread: m_aud_sts["+m_aud_idx+"] = "+m_aud_sts[m_aud_idx]+"; aud_cnt = "+aud_cnt);
		    System.out.println("SndThread: after m_line.write: m_line.isRunning = "+m_line.isRunning()+"; m_line.isActive = "+m_line.isActive());
		    nAudioStallCount ++;
		    if (nAudioStallCount == nAudioBuffCount) {
			nAudioStallCount = 0;
			m_line.stop();
			m_line.close();
			m_line = null;
			nonsafeSleep(5000);
			nSndThreadRun ++;
			continue;
		    }
		} else {
		    // Tells AudioThread it may store blocks again.
		    bIsSDLRunning = true;
		}

		//for playing the audio stream
		 if (m_aud_sts[m_aud_idx] ==1 && aud_cnt>0) { //for audio
		     // A slot with status 1 is played unless the thread is paused while the line runs; in
		     // both cases it is released and the read position moves on.
		     if (!(m_bStopPlaySnd==true && bIsSDLRunning==true)) {
		     	m_aud_sts[m_aud_idx] = 3;

			// Each 262-byte block expands to 512 samples, written as 1024 bytes with the low byte
			// first.
			if (strAudioFormat.indexOf("msadpcm") != -1) {
				decodeBlock(1, audbuf[m_aud_idx], shortData, 262);
				for (int j=0;j<512;j++) {
					decodedData[2*j]= (byte) (shortData[j]&0xff);
					decodedData[2*j+1]= (byte) (shortData[j]>>8);
				}
				m_line.write(decodedData, 0, 1024);
			}
			else if (strAudioFormat.indexOf("mulaw") != -1) {
				// Mu-law doubles the length: a 512-byte slot becomes 1024 bytes of PCM.
				m_line.write(muLawDecode(audbuf[m_aud_idx]), 0,
					     m_aud_len[m_aud_idx]*2);
			}
			else {
				m_line.write(audbuf[m_aud_idx], 0,
					     m_aud_len[m_aud_idx]);
			}
		     }

			 // The slot is freed before the count drops, so AudioThread never finds a counted slot
			 // marked free.
			 m_aud_sts[m_aud_idx] = 0;
			synchronized (this) {
				if(aud_cnt > 0) aud_cnt--;
				m_aud_idx = (m_aud_idx + 1) % nAudioBuffCount;
			}
			continue;
		}
		// A free slot while the count is still positive is skipped, so the read position can catch
		// up with the writer.
		if (m_aud_sts[m_aud_idx] ==0 && aud_cnt>0) {  //for receive stall
			System.out.println("SndThread: next audio buffer.");
			m_aud_sts[m_aud_idx] = 0;
			synchronized (this) {
				if (aud_cnt > 0) aud_cnt--;
				m_aud_idx = (m_aud_idx + 1) % nAudioBuffCount;
			}
		}
		// Nothing was ready; waits before looking again.
		nonsafeSleep(100);
	    } catch (OutOfMemoryError e) {
		System.out.println("SndThread: OutOfMemoryError: "+e);
		System.out.println("SndThread: No enough memory for playing audio.");
		ShowMessageDialog("No enough memory for playing audio. Please restart the browser.");
		break;
	    }
    	 }
    	 // The line is released when the loop ends from Stop or out of memory.
    	 if (m_line!=null) {
    		m_line.stop();
			m_line.close();
			m_line = null;
    	 }
    }
    /**
     * Fields follow the 40-byte frame header in order, as filled by GetAudioHead; the us-prefixed
     * fields come from 2-byte fields.
     */
    class TAUHeader {
		int		ulHdrID;
		int		ulHdrLength;
		int		ulDataLength;
		int		ulSequenceNumber;
		long		ulTimeSec;
		long		ulTimeUSec;
		int		ulDataCheckSum;
		int		usFormat;
		int		usChannels;
		int 	usSampleRate;
		int		usSampleBits;
		int		ulReserved;
    }
    //--------------------------------------------------------------------------------------------
    public void decodeBlock(int channels, byte[] in,
				     short out[], int blockSize) {
	// Decodes one mono MS ADPCM block: a 7-byte header sets the predictor state, then each data
	// byte yields two samples through adpcm_ms_expand_nibble.
	int inPos = 0, outPos = 0;
	// For a mono 262-byte block this gives 255 data bytes, or 510 decoded samples.
	int samples = blockSize - 7 * channels;

	// The coefficient index is clipped to 0..6 to stay inside AdaptCoeff1 and AdaptCoeff2; a
	// negative byte becomes 0.
	block_predictor[0] = clip(in[inPos++], 0, 6);
	block_predictor[1] = 0;

	// The initial delta is an unsigned little-endian 16-bit value.
	status[0].idelta = (in[inPos] & 0xFF)  | (in[inPos+1] << 8) & 0xFF00;
	inPos += 2;
	status[0].coeff1 = AdaptCoeff1[block_predictor[0]];
	status[0].coeff2 = AdaptCoeff2[block_predictor[0]];

	// Both seed samples are signed little-endian 16-bit values.
	status[0].sample1  = (short) ((in[inPos] & 0xFF) | (in[inPos+1] << 8) & 0xFF00);
	inPos += 2;
	status[0].sample2 = (short) ((in[inPos] & 0xFF) | (in[inPos+1] << 8) & 0xFF00);
	inPos += 2;

	outPos = 0;
	// The older sample, sample2, is output first, so the two seeds appear in time order.
	out[outPos++] = status[0].sample2;
	out[outPos++] = status[0].sample1;

	while (samples-- > 0) {
		// The high nibble is decoded before the low nibble of the same byte.
		out[outPos++] = adpcm_ms_expand_nibble(status[0],(char) ((in[inPos] >> 4) & 0xf));
		out[outPos++] = adpcm_ms_expand_nibble(status[0],(char) (in[inPos++] & 0x0f));
	}

	return ;
    }
    //--------------------------------------------------------------------------------------------
    class ADPCMChannelStatus {
    	/**
    	 * Predictor state for one channel, carried from nibble to nibble within a block and reset
    	 * by each block header.
    	 */
    	int predictor;
    	short sample1;
    	short sample2;
    	int coeff1;
    	int coeff2;
    	int idelta;
    }
    //--------------------------------------------------------------------------------------------
    private short adpcm_ms_expand_nibble(ADPCMChannelStatus c, char nibble) {
	// Predicts from the last two samples, adds the signed nibble times the step, then adapts the
	// step.
	int predictor;

	// The coefficients are scaled by 256: with sample1 1000, sample2 500 and coefficients 256 and
	// 0, the prediction is 1000.
	predictor = ((c.sample1 * c.coeff1) + (c.sample2 * c.coeff2)) / 256;
	// The nibble is a signed 4-bit value: 0x0..0x7 stay 0..7 and 0x8..0xF become -8..-1, so 0xC
	// adds -4 steps.
	predictor += ((nibble & 0x08)>0?(nibble - 0x10):(nibble)) * c.idelta;
	predictor = CLAMP_TO_SHORT(predictor);

	c.sample2 = c.sample1;
	c.sample1 = (short)predictor;
	// The step scales by the table entry over 256: a step of 100 with nibble 0 becomes 230*100>>8
	// = 89; it never drops below 16.
	c.idelta = (stepAdjustTable[nibble] * c.idelta) >> 8;   // /256
	if (c.idelta < 16)
		c.idelta = 16;

	return (short)predictor;
    }
    //--------------------------------------------------------------------------------------------
    private int CLAMP_TO_SHORT(int value) {
    	// Keeps a predicted sample within the signed 16-bit range -32768..32767.
    	if (value > 32767)
    		value = 32767;
    	else if (value < -32768)
    		value = -32768;

    	return value;
    }
    //--------------------------------------------------------------------------------------------
    private static final int[] stepAdjustTable = {
    	230, 230, 230, 230, 307, 409, 512, 614,
    	768, 614, 512, 409, 307, 230, 230, 230
    };
    //--------------------------------------------------------------------------------------------
    private static final int[] AdaptCoeff1 = {
  	256, 512, 0, 192, 240, 460, 392
    };
    //--------------------------------------------------------------------------------------------
    private static final int[] AdaptCoeff2 = {
    	0, -256, 0, 64, 0, -208, -232
    };
    //--------------------------------------------------------------------------------------------
    ADPCMChannelStatus[] status = null;
    //--------------------------------------------------------------------------------------------
    private int clip(int c, int min, int max) {
    	// Limits c to the range min..max.
    	int result = c;
    	if (c < min)
    		result = min;
    	else if (c > max)
    		result = max;
    	return result;
    }

    /**
     * Holds 256 entries indexed by the byte value plus 128; filled by initAudioParameter.
     */
    private short muLawToPcmMap[];

    /**
     * Writes two bytes per input byte into the shared decodedData, low byte first, so the input
     * must hold at most 512 bytes.
     */
    private byte[] muLawDecode(byte[] in) {
	for (int j=0;j<in.length;j++) {
		int i = in[j];
		i += 128;
		decodedData[2*j] = (byte) (muLawToPcmMap[i]&0xff);
		decodedData[2*j+1] = (byte) (muLawToPcmMap[i]>>8);
	}
	return decodedData;
    }
    /**
     * Complements the byte, takes bits 4 to 6 as the exponent and the low 4 bits plus 16 as the
     * mantissa, then shifts and offsets. For example, byte 0 gives u = -1, e = 7, m = 31, c =
     * 31612, and a positive result because bit 7 of u is set.
     */
    private short createMuLawTableEntry(int i) {
	int s;
	int u = ~i;
	int e = (u >> 4) & 0x07;
	int m = 16 + (u & 0x0f);
	int c = (m << (e+3)) - 128 - 4;
	s = ((u & 0x80)==0)?-c:c;
	return (short) s;
    }

    //--------------------------------------------------------------------------------------------
    public void LiveStreamIn() {
	// Clearing the pause lets SndThread reopen a line if it closed one and lets AudioThread store
	// blocks again.
	m_bStopPlaySnd = false;
	if (m_line != null && m_line.isOpen()) {
		 m_line.start(); 
	}
    }
    /**
     * Stopping the line lets SndThread close it on its next pass, and AudioThread empties the
     * playback ring.
     */
    public void StopLiveStreamIn() {
	m_bStopPlaySnd = true;
	if (m_line != null && m_line.isOpen()) {
		 m_line.stop(); 
	}
    }
}
