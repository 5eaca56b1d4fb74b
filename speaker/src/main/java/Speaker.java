/*
 * Captures microphone audio and streams it to the remote host as an HTTP POST to /dev/speaker.cgi,
 * with each audio chunk framed by a 40-byte ACAS header. init resolves host, port, the
 * authorization value and the speaker switch from applet parameters, and start launches one worker
 * thread through Play when the switch is on. The worker waits for an authorization value, then
 * idles until StartStreamOut clears the stop flag. It then connects, opens the capture line,
 * writes the HTTP header and sends one packet per buffer read until a stop call, end of stream or
 * a stream error. Stop, StopStreamOut and SetHTTPAuthorization run on other threads and reach the
 * worker only through volatile fields that its loops re-check.
 */
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JApplet;
import javax.swing.JOptionPane;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * The class is its own Runnable, so run is the worker's entry point and the thread identity check
 * there separates it from other callers.
 */
public class Speaker extends JApplet implements Runnable {
    /**
     * Taken from the RemoteHost and RemotePort parameters, falling back to the code base in init;
     * the worker joins them into the Host header and the socket address.
     */
    public String RemoteHost = null;
    public String RemotePort = null;
    /**
     * Bytes per capture read. At 8000 Hz, 16-bit mono, 1024 bytes is 512 samples, or 64 ms of
     * sound. The 1068-byte send buffer must hold 40 plus this value.
     */
    private int nAudioBuffSize = 1024;
    private int nAudioBuffCount = 12;
    /**
     * Set only when init cannot resolve host or port; start then never calls Play.
     */
    private boolean bNoStartThread = false;
    private boolean bNoStartAudioThread = false;
    private SourceDataLine m_line = null;
    private boolean m_bImageThreadRun = true;
    /**
     * Starts true, so a freshly started worker sleeps in 3-second steps until StartStreamOut
     * clears it.
     */
    private volatile boolean bStopMicrophoneToIPCam = true;
    /**
     * Set by init only when speaker=1, cleared by Stop; once false, the worker returns at its next
     * check.
     */
    private volatile boolean m_bMicrophoneThreadRun = false;
    private Thread m_trdMicrophone = null;
    private boolean m_bStopPlaySnd = false;
    /**
     * Null makes the worker wait in CheckHTTPAuthorization; an empty string sends no Authorization
     * header.
     */
    private volatile String g_sHTTPAuthorization = null;
    public int RC = 0;
    private int nCopyIdx = 0;

    public void init() {
        System.out.println("init:Speaker");
        this.RemoteHost = this.getParameter("RemoteHost");
        this.RemotePort = this.getParameter("RemotePort");
        // The empty-string test comes first, so a null parameter cannot throw here.
        if ("".equals(this.RemotePort) || this.RemotePort == null) {
            int nPort = this.getCodeBase().getPort();
            if (nPort <= 0) {
                this.RemotePort = "80";
            } else {
                this.RemotePort = String.valueOf(nPort);
            }
        }
        if ("".equals(this.RemoteHost) || this.RemoteHost == null) {
            this.RemoteHost = this.getCodeBase().getHost();
        }
        // If either value is still null, the applet stays silent rather than starting a worker
        // with no address.
        if (this.RemoteHost == null || this.RemotePort == null) {
            this.bNoStartThread = true;
            return;
        }
        this.g_sHTTPAuthorization = this.getParameter("pageContext");
        if (this.g_sHTTPAuthorization == null) {
            System.out.println("init: The pageContext parameter is not setting.");
        }
        try {
            String sSpeaker = this.getParameter("speaker");
            // Only the exact string "1" enables streaming; "true" or " 1" leave it off.
            if (sSpeaker != null && sSpeaker.compareTo("1") == 0) {
                this.m_bMicrophoneThreadRun = true;
            } else {
                System.out.println("init: IPCam speaker disabled.");
            }
        }
        catch (Exception e) {
            System.err.println(e);
        }
    }

    public void start() {
        if (!this.bNoStartThread) {
            this.Play();
        }
    }

    public void destroy() {
    }

    public void stop() {
        this.Stop();
    }

    @Override
    public void run() {
        // Work happens only on the thread stored by Play; run() called from any other thread
        // returns at once.
        if (Thread.currentThread() == this.m_trdMicrophone) {
            this.ReadMicrophoneToIPCam();
        }
    }

    /**
     * Creates a new worker on each call while the run flag is set, and returns 0 whether or not
     * one was started.
     */
    public int Play() {
        if (this.m_bMicrophoneThreadRun) {
            this.m_trdMicrophone = new Thread(this);
            this.m_trdMicrophone.start();
        }
        return 0;
    }

    /**
     * Nothing is interrupted or joined. The worker notices the flags at its next check, which can
     * come after a blocking read or a sleep of up to 15 seconds.
     */
    public void Stop() {
        this.bStopMicrophoneToIPCam = true;
        this.m_bMicrophoneThreadRun = false;
    }

    /**
     * Example: 0x12345678 gives 78 56 34 12 when little-endian and 12 34 56 78 otherwise; >>> for
     * the top byte keeps sign bits out.
     */
    public static byte[] intToByteArray(int Value, boolean bLittle) {
        byte[] byArray = new byte[4];
        if (bLittle) {
            byArray[0] = (byte)(Value & 0xFF);
            byArray[1] = (byte)(Value >> 8 & 0xFF);
            byArray[2] = (byte)(Value >> 16 & 0xFF);
            byArray[3] = (byte)(Value >>> 24);
        } else {
            byArray[0] = (byte)(Value >>> 24);
            byArray[1] = (byte)(Value >> 16 & 0xFF);
            byArray[2] = (byte)(Value >> 8 & 0xFF);
            byArray[3] = (byte)(Value & 0xFF);
        }
        return byArray;
    }

    /**
     * Only the low 16 bits of Value are written. Example: 8000 (0x1F40) gives 40 1F when
     * little-endian.
     */
    public static byte[] shortToByteArray(int Value, boolean bLittle) {
        byte[] byArray = new byte[2];
        if (bLittle) {
            byArray[0] = (byte)(Value & 0xFF);
            byArray[1] = (byte)(Value >> 8 & 0xFF);
        } else {
            byArray[0] = (byte)(Value >> 8 & 0xFF);
            byArray[1] = (byte)(Value & 0xFF);
        }
        return byArray;
    }

    // Builds the 40-byte little-endian ACAS header that precedes each audio packet.
    public static byte[] GetACASByteArray(int nLength, int nPayloadLength, int nSequence, int nVer, int nEnc, int nEventID, short wChannels, short wSampleRate, short wBitsPerSample) {
        int nDst = 0;
        byte[] bsHeader = new byte[40];
        // Offset 0 holds this fixed constant, and offsets 4 to 24 hold the seven int arguments in
        // order.
        byte[] bsDst = Speaker.intToByteArray(0xF6010000, true);
        System.arraycopy(bsDst, 0, bsHeader, nDst, bsDst.length);
        nDst += bsDst.length;
        bsDst = Speaker.intToByteArray(nLength, true);
        System.arraycopy(bsDst, 0, bsHeader, nDst, bsDst.length);
        nDst += bsDst.length;
        bsDst = Speaker.intToByteArray(nPayloadLength, true);
        System.arraycopy(bsDst, 0, bsHeader, nDst, bsDst.length);
        nDst += bsDst.length;
        bsDst = Speaker.intToByteArray(nSequence, true);
        System.arraycopy(bsDst, 0, bsHeader, nDst, bsDst.length);
        nDst += bsDst.length;
        bsDst = Speaker.intToByteArray(nVer, true);
        System.arraycopy(bsDst, 0, bsHeader, nDst, bsDst.length);
        nDst += bsDst.length;
        bsDst = Speaker.intToByteArray(nEnc, true);
        System.arraycopy(bsDst, 0, bsHeader, nDst, bsDst.length);
        nDst += bsDst.length;
        bsDst = Speaker.intToByteArray(nEventID, true);
        System.arraycopy(bsDst, 0, bsHeader, nDst, bsDst.length);
        nDst += bsDst.length;
        // Offset 28 holds a fixed 16 rather than a caller value; channels, sample rate and bits
        // per sample follow at offsets 30, 32 and 34.
        bsDst = Speaker.shortToByteArray(16, true);
        System.arraycopy(bsDst, 0, bsHeader, nDst, bsDst.length);
        nDst += bsDst.length;
        bsDst = Speaker.shortToByteArray(wChannels, true);
        System.arraycopy(bsDst, 0, bsHeader, nDst, bsDst.length);
        nDst += bsDst.length;
        // Only the low 16 bits reach the header, so 8000 is encoded as 40 1F.
        bsDst = Speaker.shortToByteArray(wSampleRate, true);
        System.arraycopy(bsDst, 0, bsHeader, nDst, bsDst.length);
        nDst += bsDst.length;
        bsDst = Speaker.shortToByteArray(wBitsPerSample, true);
        System.arraycopy(bsDst, 0, bsHeader, nDst, bsDst.length);
        nDst += bsDst.length;
        // A zero int at offset 36 fills the header out to 40 bytes.
        bsDst = Speaker.intToByteArray(0, true);
        System.arraycopy(bsDst, 0, bsHeader, nDst, bsDst.length);
        nDst += bsDst.length;
        return bsHeader;
    }

    public TargetDataLine GetTDLFromAF(AudioFormat aiAudioFormat) throws OutOfMemoryError {
        DataLine.Info DataLineInfo = null;
        TargetDataLine cTargetDL = null;
        try {
            // Returns null without throwing when the line type is unsupported or unavailable. A
            // returned line is opened but not started, so the caller must call start() before
            // reading.
            DataLineInfo = new DataLine.Info(TargetDataLine.class, aiAudioFormat);
            if (!AudioSystem.isLineSupported(DataLineInfo)) {
                System.out.println("GetTDLFromAF: AudioSystem.isLineSupported(" + DataLineInfo + ") = " + AudioSystem.isLineSupported(DataLineInfo));
            } else {
                cTargetDL = (TargetDataLine)AudioSystem.getLine(DataLineInfo);
                System.out.println("GetTDLFromAF: Get target data line!");
                if (cTargetDL != null) {
                    cTargetDL.open(aiAudioFormat);
                } else {
                    System.out.println("GetTDLFromAF: Can not get target data line!");
                }
            }
        }
        catch (LineUnavailableException e) {
            System.out.println("GetTDLFromAF: " + e);
            return null;
        }
        return cTargetDL;
    }

    public FloatControl GetTDLGainCtrl(TargetDataLine cTargetDL) {
        FloatControl cGainCtrl = null;
        try {
            // Returns null when the line has no MASTER_GAIN control, so callers must null-check
            // before setting gain.
            if (cTargetDL.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                cGainCtrl = (FloatControl)cTargetDL.getControl(FloatControl.Type.MASTER_GAIN);
                if (cGainCtrl == null) {
                    System.out.println("GetTDLGainCtrl: Can not get the gain control of target data line!");
                }
            } else {
                System.out.println("GetTDLGainCtrl: Target data line doesn't support FloatControl.Type.MASTER_GAIN control!");
            }
        }
        catch (OutOfMemoryError e) {
            System.out.println("GetTDLGainCtrl: OutOfMemoryError: " + e);
            this.showStatus("No enough memory for getting the Gain control of Microphone device.");
        }
        return cGainCtrl;
    }

    public Socket GetSocket(String sHostName, int nPort) throws OutOfMemoryError {
        Socket cSocket = null;
        try {
            // Connection failures are swallowed and reported as null; callers retry after a pause.
            cSocket = new Socket(sHostName, nPort);
        }
        catch (IOException e) {
        }
        return cSocket;
    }

    public PrintStream GetPrintStream(Socket cSocket) throws OutOfMemoryError {
        PrintStream cPrintStream = null;
        try {
            // Auto-flush is on, so each write(byte[], int, int) is flushed at once. Write errors
            // do not throw; they set a flag read through checkError().
            cPrintStream = new PrintStream(cSocket.getOutputStream(), true);
        }
        catch (IOException e) {
            System.out.println("GetPrintStream: " + e);
        }
        return cPrintStream;
    }

    public AudioInputStream GetSourceAIS(TargetDataLine cTargetDL) throws OutOfMemoryError {
        AudioInputStream cSourceAIS = null;
        if (cTargetDL == null) {
            return cSourceAIS;
        }
        // The returned stream reads straight from the capture line. Each read blocks until the
        // line has delivered the requested bytes.
        cSourceAIS = new AudioInputStream(cTargetDL);
        return cSourceAIS;
    }

    public void ShowMessageDialog(String strMessage) {
        JOptionPane.showMessageDialog(null, strMessage, "Warning", JOptionPane.WARNING_MESSAGE);
    }

    public void SetHTTPAuthorization(String strAuth) {
        this.g_sHTTPAuthorization = strAuth;
    }

    private static void nonsafeSleep(long ms) {
        try {
            // On interrupt the sleep ends early and the interrupt status is cleared, so callers
            // continue as if the sleep had finished.
            Thread.sleep(ms);
        }
        catch (InterruptedException interruptedException) {
            System.err.println("nonsafeSleep: interrupted error");
        }
    }

    /**
     * Polls every 500 ms. After 120 checks, about 60 seconds, it gives up with -1, and
     * ReadMicrophoneToIPCam then returns without streaming.
     */
    public int CheckHTTPAuthorization() {
        int nCount = 0;
        while (this.g_sHTTPAuthorization == null) {
            Speaker.nonsafeSleep(500L);
            if (++nCount != 120) continue;
            this.showStatus("No HTTP Authorization Information.");
            System.err.println("CheckHTTPAuthorization: No HTTP Authorization Information.");
            return -1;
        }
        return 0;
    }

    public String GetHTTPRequestMsg(String strRequestFunction, String strHostName, String strPort, String strHttpAuth) {
        // Builds a GET request with the same Host and User-Agent form as the worker's POST and
        // ends it with a blank line.
        String sHTTPRequest = "GET " + strRequestFunction + " HTTP/1.1\r\n";
        sHTTPRequest = sHTTPRequest + "Accept: */*\r\n";
        sHTTPRequest = sHTTPRequest + "Host: " + strHostName + ":" + strPort + "\r\n";
        sHTTPRequest = sHTTPRequest + "User-Agent: IP Camera Viewer\r\n";
        sHTTPRequest = sHTTPRequest + "Connection: keep-alive\r\n";
        // Null leaves the Authorization header out silently; an empty string leaves it out and
        // logs that.
        if (strHttpAuth != null) {
            if (strHttpAuth.length() != 0) {
                sHTTPRequest = sHTTPRequest + "Authorization: " + strHttpAuth + "\r\n";
            } else {
                System.out.println("GetHTTPRequestMsg: HTTP Authorization is disabled.");
            }
        }
        sHTTPRequest = sHTTPRequest + "\r\n";
        return sHTTPRequest;
    }

    public Socket SendHTTPBySocket(String sHostName, String sPort, String sRequest, int nByteSize) throws OutOfMemoryError {
        byte[] readbufHTTP = new byte[nByteSize];
        Socket cSocket = null;
        PrintStream cPrintStream = null;
        do {
            try {
                // Keeps trying every 3 seconds until a socket and stream exist, so it never
                // returns null and can block indefinitely.
                cSocket = this.GetSocket(sHostName, Integer.parseInt(sPort));
                if (cSocket != null) {
                    cPrintStream = this.GetPrintStream(cSocket);
                    if (cPrintStream != null) {
                        cPrintStream.flush();
                        // Exactly nByteSize bytes of the request's default-charset encoding are
                        // copied and written. Any exception in this block leads to a 3-second
                        // pause and another attempt.
                        System.arraycopy(sRequest.getBytes(), 0, readbufHTTP, 0, nByteSize);
                        cPrintStream.write(readbufHTTP, 0, nByteSize);
                        cPrintStream.flush();
                        return cSocket;
                    }
                    System.out.println("SendHTTPBySocket: cPrintStream == null");
                    cSocket.close();
                }
            }
            catch (Exception e) {
                System.out.println("SendHTTPBySocket: " + e);
                if (cPrintStream != null) {
                    cPrintStream.close();
                }
                Speaker.nonsafeSleep(3000L);
                continue;
            }
            Speaker.nonsafeSleep(3000L);
        } while (true);
    }

    public void ReadMicrophoneToIPCam() {
        Socket cSocket = null;
        String headerHTTP = null;
        int nBytesRead = 0;
        int nTotalSend = 0;
        PrintStream cPrintStream = null;
        byte[] readbufHTTP = null;
        TargetDataLine cTargetDL = null;
        AudioInputStream cSourceAIS = null;
        FloatControl cGainCtrl = null;
        byte[] readbuf = null;
        if (this.CheckHTTPAuthorization() == -1) {
            return;
        }
        try {
            // 1068 bytes fits one 40-byte ACAS header plus the 1024-byte audio buffer. The same
            // buffer carries the HTTP header on the first pass, so that header must fit too.
            readbufHTTP = new byte[1068];
            readbuf = new byte[this.nAudioBuffSize];
        }
        catch (OutOfMemoryError e) {
            System.out.println("ReadMicrophoneToIPCam: OutOfMemoryError: " + e);
            System.out.println("ReadMicrophoneToIPCam: No enough memory for readbuf. free memory = " + Runtime.getRuntime().freeMemory());
            this.ShowMessageDialog("No enough memory for audio streaming. Please restart the browser.");
            return;
        }
        headerHTTP = "POST /dev/speaker.cgi HTTP/1.1\r\n";
        headerHTTP = headerHTTP + "Accept: */*\r\n";
        headerHTTP = headerHTTP + "Host: " + this.RemoteHost + ":" + this.RemotePort + "\r\n";
        headerHTTP = headerHTTP + "User-Agent: IP Camera Viewer\r\n";
        headerHTTP = headerHTTP + "Content-Type: audio/ACAS\r\n";
        headerHTTP = headerHTTP + "Content-Length: 4\r\n";
        headerHTTP = headerHTTP + "Connection: Keep-Alive\r\n";
        if (this.g_sHTTPAuthorization != null) {
            if (this.g_sHTTPAuthorization.length() != 0) {
                headerHTTP = headerHTTP + "Authorization: " + this.g_sHTTPAuthorization + "\r\n";
            } else {
                System.out.println("ReadMicrophoneToIPCam: HTTP Authorization is disabled.");
            }
        }
        // End of headers followed by the 4-byte body announced in Content-Length.
        // ACAS packets are written after this body on the same connection.
        headerHTTP = headerHTTP + "\r\n0000";
        // Each pass of this loop is one connection attempt. Each continue returns here, where the
        // run flag is checked again.
        do {
            if (!this.m_bMicrophoneThreadRun) return;
            // While streaming is stopped, the worker falls through to the 3-second sleep at the
            // bottom and polls again.
            if (!this.bStopMicrophoneToIPCam) {
                try {
                    cSocket = this.GetSocket(this.RemoteHost, Integer.parseInt(this.RemotePort));
                    if (cSocket == null) {
                        System.out.println("ReadMicrophoneToIPCam: cSocket == null");
                        Speaker.nonsafeSleep(3000L);
                        continue;
                    }
                    cPrintStream = this.GetPrintStream(cSocket);
                    if (cPrintStream == null) {
                        System.out.println("ReadMicrophoneToIPCam: cPrintStream == null");
                        cSocket.close();
                        Speaker.nonsafeSleep(3000L);
                        continue;
                    }
                    // 8000 Hz, 16-bit, one channel, signed, little-endian; its channels, rate and
                    // sample size are copied into every ACAS header.
                    AudioFormat audioFormat = new AudioFormat(8000.0f, 16, 1, true, false);
                    cTargetDL = this.GetTDLFromAF(audioFormat);
                    if (cTargetDL == null) {
                        System.out.println("ReadMicrophoneToIPCam: Can't get Target DataLine.");
                    } else {
                        cGainCtrl = this.GetTDLGainCtrl(cTargetDL);
                        if (cGainCtrl != null) {
                            // Gain is pushed to the control's maximum whenever the control exists.
                            cGainCtrl.setValue(cGainCtrl.getMaximum());
                        }
                        cSourceAIS = this.GetSourceAIS(cTargetDL);
                        if (cSourceAIS == null) {
                            System.out.println("ReadMicrophoneToIPCam: Can't get Source Input Stream.");
                        }
                    }
                    // Without a capture line the worker releases what it opened, sets the stop
                    // flag so it idles instead of retrying at once, and asks the page to react.
                    if (cTargetDL == null || cSourceAIS == null) {
                        if (cTargetDL != null) {
                            cTargetDL.close();
                        }
                        if (cSourceAIS != null) {
                            cSourceAIS.close();
                        }
                        cPrintStream.close();
                        this.bStopMicrophoneToIPCam = true;
                        try {
                            JSObject win = JSObject.getWindow(this);
                            if (win != null) {
                                // Calls the page's JavaScript function "stream" with no arguments.
                                // Failures to reach the page are logged, except OutOfMemoryError,
                                // which ends the worker.
                                win.call("stream", null);
                            }
                        }
                        catch (OutOfMemoryError e) {
                            System.out.println("ReadMicrophoneToIPCam: OutOfMemoryError: " + e);
                            this.bStopMicrophoneToIPCam = true;
                            this.m_bMicrophoneThreadRun = false;
                            return;
                        }
                        catch (NullPointerException e) {
                            System.out.println("ReadMicrophoneToIPCam: NullPointerException: " + e);
                        }
                        catch (JSException e) {
                            System.out.println("ReadMicrophoneToIPCam: JSException: " + e);
                        }
                        this.showStatus("Can't get microphone device.");
                        continue;
                    }
                    // Read before start() so each ACAS header can describe the stream actually
                    // delivered.
                    AudioFormat sourceFormat = cSourceAIS.getFormat();
                    cTargetDL.start();
                    int loopCount = 0;
                    nBytesRead = 0;
                    cPrintStream.flush();
                    do {
                        // The inner loop ends on a Stop call, end of stream, a StopStreamOut call,
                        // or a write error reported by checkError().
                        if (!this.m_bMicrophoneThreadRun) break;
                        if (nBytesRead == -1) break;
                        if (this.bStopMicrophoneToIPCam) break;
                        if (cPrintStream.checkError()) break;
                        // Blocks until a full buffer is captured, about 64 ms at the default size.
                        nBytesRead = cSourceAIS.read(readbuf, 0, readbuf.length);
                        if (nBytesRead >= 0) {
                            // The first buffer read is not sent: this pass writes the HTTP header
                            // and its 4-byte body, then waits 2 seconds before audio follows.
                            if (loopCount == 0) {
                                int nHeaderLength = headerHTTP.length();
                                System.arraycopy(headerHTTP.getBytes(), 0, readbufHTTP, 0, nHeaderLength);
                                cPrintStream.write(readbufHTTP, 0, nHeaderLength);
                                Speaker.nonsafeSleep(2000L);
                                ++loopCount;
                            } else {
                                int nDstPos = 0;
                                // Sequence numbers start at 1, since pass 0 sent the HTTP header.
                                // The payload length field is readbuf.length.
                                byte[] bsACASHeader = Speaker.GetACASByteArray(40, readbuf.length, loopCount, 0, 0, 0, (short)sourceFormat.getChannels(), (short)sourceFormat.getSampleRate(), (short)sourceFormat.getSampleSizeInBits());
                                int nLength = bsACASHeader.length;
                                System.arraycopy(bsACASHeader, 0, readbufHTTP, nDstPos, nLength);
                                nDstPos += nLength;
                                // Each packet is 40 + 1024 = 1064 bytes at the default buffer
                                // size.
                                System.arraycopy(readbuf, 0, readbufHTTP, nDstPos, readbuf.length);
                                nDstPos += readbuf.length;
                                cPrintStream.write(readbufHTTP, 0, nDstPos);
                                ++loopCount;
                            }
                            // Counts bytes captured, including the first buffer that was read but
                            // not sent.
                            nTotalSend += nBytesRead;
                            continue;
                        }
                        // A negative count is -1 (end of stream); after a 1-second pause the
                        // loop's -1 check ends the session.
                        System.out.println("ReadMicrophoneToIPCam: nBytesRead = " + nBytesRead);
                        Speaker.nonsafeSleep(1000L);
                    } while (true);
                    System.out.println("ReadMicrophoneToIPCam: cPrintStream.checkError() = " + cPrintStream.checkError());
                    // Closing the PrintStream closes the socket's output stream, and with it the
                    // socket.
                    cPrintStream.close();
                    cSourceAIS.close();
                    // After a Stop call the worker ends. After StopStreamOut it goes back to
                    // idling. Only a lost connection or end of stream leads to the 15-second wait
                    // before reconnecting.
                    if (!this.m_bMicrophoneThreadRun) return;
                    if (this.bStopMicrophoneToIPCam) continue;
                    System.out.println("ReadMicrophoneToIPCam: nonsafeSleep(15000)");
                    Speaker.nonsafeSleep(15000L);
                    continue;
                }
                catch (IOException e) {
                    // After an I/O failure the worker closes the session and loops back to
                    // reconnect without a pause.
                    System.out.println("ReadMicrophoneToIPCam: I/O error: " + e);
                    cPrintStream.close();
                    try {
                        cSourceAIS.close();
                    }
                    catch (IOException e1) {
                        System.out.println("ReadMicrophoneToIPCam: cSourceAIS close error: " + e1);
                    }
                    continue;
                }
                catch (OutOfMemoryError e) {
                    // Running out of memory mid-stream closes the session, warns the user and ends
                    // the worker for good.
                    System.out.println("ReadMicrophoneToIPCam: OutOfMemoryError: " + e);
                    System.out.println("ReadMicrophoneToIPCam: No enough memory for talk streaming. free memory = " + Runtime.getRuntime().freeMemory());
                    cPrintStream.close();
                    try {
                        cSourceAIS.close();
                    }
                    catch (IOException e1) {
                        System.out.println("ReadMicrophoneToIPCam: cSourceAIS close error: " + e1);
                    }
                    this.ShowMessageDialog("No enough memory for talk streaming. Please restart the browser.");
                    return;
                }
            }
            Speaker.nonsafeSleep(3000L);
        } while (true);
    }

    public void StartStreamOut() {
        // Lets an idle worker connect on its next 3-second poll; it has no effect unless init
        // enabled the speaker and Play started the thread.
        this.bStopMicrophoneToIPCam = false;
    }

    public void StopStreamOut() {
        // The streaming loop sees this at its next check, closes the connection and returns to
        // idling without ending the thread.
        this.bStopMicrophoneToIPCam = true;
    }
}
