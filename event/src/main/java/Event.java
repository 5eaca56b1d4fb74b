/*
 * Keeps a web page's input, motion and recording indicators in step with a stream of event lines
 * from the remote host. init resolves the host and port from applet parameters or the code base,
 * and reads the authorization string. start then launches one background thread, which waits for
 * that string, sends a GET for /cgi/web_event.cgi over a plain socket and reads the response line
 * by line. Each key=value line becomes a call to a page JavaScript function. After 35 seconds of
 * silence, every indicator is reset to off and the request is sent again with a video reload. stop
 * clears a volatile flag that every retry and read loop checks.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class Event extends JApplet implements Runnable
{
  /**
   * Host the event socket connects to: the RemoteHost parameter if it is non-empty, otherwise the
   * code base host.
   */
  public String sRemoteHost = null;
  public String sRemotePort = null;
  /**
   * Set by init when the host cannot be resolved; start then creates no thread.
   */
  private boolean bNoStartThread = false;

  /**
   * CheckHTTPAuthorization polls this field until it is non-null, and subscribeWebEvent passes it
   * into the request headers.
   */
  private String gsHTTPAuthorization = null; // 只會於 html 裡面的 pageContext 設定時指定數值內容 (保留 null)，且之後不再更動

  public void init()
  {
    System.out.println("init: event.jar");
    sRemoteHost = getParameter("RemoteHost");
    sRemotePort = getParameter("RemotePort");

    /* 沒有指定 param RemotePort 就取 CodeBase 的 port number，若沒有則給預設值 */
    if(sRemotePort == null || sRemotePort.length() == 0) {
      int iRemotePort = getCodeBase().getPort();
      if(iRemotePort <= 0) {
        iRemotePort = 80;
        sRemotePort = String.valueOf(iRemotePort);
      } else {
        sRemotePort = String.valueOf(iRemotePort);
      }
    }

    /* 沒有指定 param RemoteHost 就取 CodeBase 的 hostname or IP */
    if(sRemoteHost == null || sRemoteHost.length() == 0) {
      sRemoteHost = getCodeBase().getHost();
    }

    // The port block above always leaves a non-null string, so only a null host can take this
    // branch.
    if (sRemoteHost == null || sRemotePort == null) {
      bNoStartThread = true;
      return;
    }

    /* 取得 HTML page context 中的要交給被呼喚 Java Applet function 處理的 HTTP authorization 資訊*/
    gsHTTPAuthorization = getParameter("pageContext");
    // A missing pageContext leaves the field null, so CheckHTTPAuthorization later waits its full
    // minute and the subscription thread ends without connecting.
    if ( gsHTTPAuthorization == null )
      System.out.println("init: The pageContext parameter is not setting.");

    return;
  }

  public void start()
  {
    // Starts the thread only if init succeeded and either webEvent is exactly "1" or the text
    // after the last slash of the document file contains index.cgi; for example, /view/index.cgi
    // matches and /view/live.html does not.
    if( bNoStartThread != true &&
        ((getParameter("webEvent") != null &&
          getParameter("webEvent").compareTo("1") == 0) ||
         (getDocumentBase().getFile().substring(getDocumentBase().getFile().lastIndexOf("/") + 1).indexOf("index.cgi") != -1))
      ) {
      // Thread for the subscription of web event function
      m_trdWebEvent = new Thread(this);
      m_trdWebEvent.start();
    }
  }

  public void run() {
    Thread me = Thread.currentThread();
    // Only the thread created in start does any work, so a call to run from any other thread
    // returns at once.
    if (me == m_trdWebEvent) {
      subscribeWebEvent();
    }
  }

  public void destroy()
  {
    return;
  }

  public void stop()
  {
    // terminate the threads created by Event.java

    // control loop to terminate thread m_trdWebEvent
    m_bWebEventThreadRun = false;
    return;
  }

  /**
   * Calls the named function on the hosting page's window with the given string arguments and
   * returns its result as text. A null name, no window, a null result, JSException or
   * RuntimeException all give null, and callers in this class ignore the value.
   */
  public String CallJavaScriptAPI(String sFunctionName, String[] sArgsToJS)
  throws OutOfMemoryError
  {
    JSObject cJSobj = null;
    String sResp;
    if( sFunctionName == null ) {
      System.out.println("Event.java: CallJavaScriptAPI: sFunctionName can't be null.");
      return null;
    }

    try
    {
      cJSobj = JSObject.getWindow(this);
      if(cJSobj == null) {
        System.out.println("Event.java: CallJavaScriptAPI: cJSobj = null");
        return null;
      }
      // +++ Invoke JavaScript method.
      Object cResult = cJSobj.call(sFunctionName, sArgsToJS);
      if(cResult == null ) {
        sResp = null;
      } else {
        sResp = cResult.toString();
      }
    }
    catch (JSException e)
    {
      System.out.println("Event.java: CallJavaScriptAPI: " + e);
      sResp = null;
    }
    catch (RuntimeException e)
    {
      System.out.println("Event.java: CallJavaScriptAPI: " + e);
      sResp = null;
    }
    return sResp;
  }

  public int CheckHTTPAuthorization()
  {
    int iTmo = 0;
    int iResult = 0;
    while( gsHTTPAuthorization == null )
    {
      nonsafeSleep(500);
      // Polls every 500 ms, so 120 polls give about 60 seconds before the method shows a status
      // message and returns -1; it returns 0 as soon as the field is set.
      if( ++iTmo == 120 ) {
        String sMessage = "No HTTP Authorization Information.";
        showStatus(sMessage);
        System.err.println("CheckHTTPAuthorization: " + sMessage);
        iResult = -1;
        break;
      }
    }
    return iResult;
  }

  public String GetHTTPRequestMsg(String sTarget,
                                  String gsRemoteHost,
                                  String sRemotePort,
                                  String gsHTTPAuthorization)
  {
    String sRequest =
      "GET " + sTarget + " HTTP/1.1\r\n" + // HTTP requirement, try to force a keep-alive connection.
      "Accept: */*\r\n" +
      "Host: " + gsRemoteHost + ":" + sRemotePort + "\r\n" +
      "User-Agent: IP Camera Viewer\r\n" +
      "Connection: keep-alive\r\n";

    // A null value omits the header silently, while an empty string omits it and logs that
    // authorization is disabled.
    if (gsHTTPAuthorization != null) {
      if (gsHTTPAuthorization.length() != 0) // 若 HTTP authorization 有設定，就加上 Authorization header
        sRequest += "Authorization: " + gsHTTPAuthorization + "\r\n";
      else
        System.out.println("GetHTTPRequestMsg: HTTP Authorization is disabled.");
    }
    // The empty line ends the header block; the server reads the request only up to it.
    sRequest += "\r\n";
    return sRequest;
  }

  public PrintStream GetPrintStream(Socket cSocket)
  throws OutOfMemoryError
  {
    PrintStream cPrintStream = null;
    try
    {
      // Autoflush is on; an IOException returns null, which SendHTTPBySocket treats as a failed
      // attempt and retries.
      cPrintStream = new PrintStream( cSocket.getOutputStream(), true );
    }
    catch (IOException e)
    {
      System.out.println("GetPrintStream: " + e);
    }
    return cPrintStream;
  }

  /* bForceReloadVideo: 若有非預期的狀況，想強制影像更新，就設定為 true;  若無功能的更動，這個參數可以保持為 false，並無作用 */
  /* Retries until the request has been sent and returns the connected socket, or null once stopped. */
  public Socket SendHTTPBySocket(String sRemoteHost,
                                 String sRemotePort,
                                 String sRequest,
                                 int iRequestLength,
                                 boolean bForceReloadVideo)
  throws OutOfMemoryError
  {
    byte[] bRequest = new byte[iRequestLength];
    Socket cSocket = null;
    PrintStream cPrintStream = null;
    String[] sArgsToJS = new String[1];
    boolean bSetReloadImg = false;

    // The single "1" argument goes to reloadImg.
    sArgsToJS[0] = "1";
    // Returns once the request is written; while the host is unreachable this retries every 3
    // seconds until stop() clears m_bWebEventThreadRun, and then returns null.
    while (m_bWebEventThreadRun) {
      try {
        cSocket = GetSocket(sRemoteHost, Integer.parseInt(sRemotePort));
        if (cSocket == null) {
          System.out.println("SendHTTPBySocket: cSocket == null");
          nonsafeSleep(3000);
        } else {
          // Once a reload is requested, bSetReloadImg stays set, so reloadImg runs on every
          // connected attempt of this call, each time before the request is written.
          if( bForceReloadVideo )
            bSetReloadImg = true;
          if( bSetReloadImg == true ) {
            CallJavaScriptAPI("reloadImg",sArgsToJS);
            System.out.println("reload video");
          }
          cPrintStream = GetPrintStream(cSocket);
          if (cPrintStream == null) {
            System.out.println("SendHTTPBySocket: cPrintStream == null");
            cSocket.close();
            nonsafeSleep(3000);
          } else {
            // +++ send the request to server
            cPrintStream.flush();
            // Copies the first iRequestLength bytes of the request, encoded with the platform
            // default charset; subscribeWebEvent passes the request's length().
            System.arraycopy(sRequest.getBytes(), 0, bRequest, 0, iRequestLength);
            cPrintStream.write(bRequest, 0, iRequestLength);
            cPrintStream.flush();
            // The socket stays open, and the caller now owns it and reads the response from it.
            return cSocket;
          }
        }
      }
      catch( Exception se ) {
        // Any failure here, such as a write error or a port string that is not numeric, closes the
        // print stream if one exists and retries after 3 seconds.
        System.out.println("SendHTTPBySocket: " + se);
        if (cPrintStream != null) {
          cPrintStream.close();
        }
        nonsafeSleep(3000);
      }
    } // while
    return null;
  }

  /* Display message in a message dialog */
  public void ShowMessageDialog(String sMessage)
  {
    // With no parent component, the dialog is not tied to the applet's window.
    JOptionPane.showMessageDialog(null, sMessage, "Warning", JOptionPane.WARNING_MESSAGE);
    return;
  }

  private static void nonsafeSleep(long millis)
  {
    try {
      // An interrupt is logged and swallowed, so the sleep can end early and the caller continues
      // as if it had finished.
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      System.err.println("nonsafeSleep: interrupted error");
    }
    return;
  }

  // Returns null if the connection can't be opened
  public Socket GetSocket(String hostName, int port)
  throws OutOfMemoryError
  {
    Socket cSocket = null;
    try
    {
      // Connects synchronously; an unknown host or a refused connection throws IOException and
      // yields null, while other exceptions reach the caller.
      cSocket = new Socket(hostName, port);
    }
    catch (IOException e)
    {
    }
    return cSocket;
  }

  /* Subscribes to the web event stream and forwards the events to JavaScript. */
  public void subscribeWebEvent()
  {
    Socket cSocket = null;
    BufferedReader cBuffReader = null;

    // Each pair holds an input number and a state, where "0" is off and "1" is on; the pairs are
    // built once and reused for every checkGPInput call.
    String[] sArgsGpInput1Off = new String[2];
    sArgsGpInput1Off[0] = "1";
    sArgsGpInput1Off[1] = "0";

    String[] sArgsGpInput1On = new String[2];
    sArgsGpInput1On[0] = "1";
    sArgsGpInput1On[1] = "1";

    String[] sArgsGpInput2Off = new String[2];
    sArgsGpInput2Off[0] = "2";
    sArgsGpInput2Off[1] = "0";

    String[] sArgsGpInput2On = new String[2];
    sArgsGpInput2On[0] = "2";
    sArgsGpInput2On[1] = "1";

    String[] sArgsGpInput3Off = new String[2];
    sArgsGpInput3Off[0] = "3";
    sArgsGpInput3Off[1] = "0";

    String[] sArgsGpInput3On = new String[2];
    sArgsGpInput3On[0] = "3";
    sArgsGpInput3On[1] = "1";

    String[] sArgsGpInput4Off = new String[2];
    sArgsGpInput4Off[0] = "4";
    sArgsGpInput4Off[1] = "0";

    String[] sArgsGpInput4On = new String[2];
    sArgsGpInput4On[0] = "4";
    sArgsGpInput4On[1] = "1";

    // One-argument off and on states for swapImageMotion and swapImageNotifyRecord.
    String[] sArgsOffArg = new String[1];
    sArgsOffArg[0] = "0";

    String[] sArgsOnArg = new String[1];
    sArgsOnArg[0] = "1";

    long lRecvTime = 0L;

    boolean bForceReloadVideo = false;
    String sStringLine;

    String[] sRecord;
    int iRequestLength;

    // Gives up before connecting when no authorization arrives within about 60 seconds.
    if( CheckHTTPAuthorization() == -1 )
      return;
    String sRequest = GetHTTPRequestMsg("/cgi/web_event.cgi",
                                        sRemoteHost,
                                        sRemotePort,
                                        gsHTTPAuthorization);
    // The request is built once and resent unchanged on every reconnect.
    iRequestLength = sRequest.length();

    while (m_bWebEventThreadRun) {
      try {
        cSocket = SendHTTPBySocket(sRemoteHost,
                                   sRemotePort,
                                   sRequest,
                                   iRequestLength,
                                   bForceReloadVideo);
        // The reader also receives the HTTP status and header lines, which go through the same key
        // matching as event lines.
        cBuffReader = new BufferedReader(new InputStreamReader(new DataInputStream(cSocket.getInputStream())));

        // +++ start to read the response data from Server
        long lStart = System.currentTimeMillis();

        // Cleared once SendHTTPBySocket has used it, so a reload happens only on the reconnect
        // that follows a timeout.
        bForceReloadVideo = false;
        while (cSocket.isConnected() && m_bWebEventThreadRun) {
          while (m_bWebEventThreadRun) {
            // ready() keeps readLine from blocking, so the loop can still notice stop and check
            // the timeout.
            if (cBuffReader.ready()) {
              // Every received line, keep_alive included, restarts the 35-second silence timer.
              lStart = System.currentTimeMillis();
              sStringLine = cBuffReader.readLine().trim();
              if (!sStringLine.equals("keep_alive") && sStringLine.length() != 0) {
                // example
                //   md1=on
                //   motion_detected_1=on
                //   in_recording=on
                //   input1=on
                //   gp_input_1=on
                sRecord = sStringLine.split("=");
                // For example, "md1 = on" splits into "md1 " and " on", which are trimmed to "md1"
                // and "on" and lead to swapImageMotion("1").
                sRecord[0] = sRecord[0].trim();
                if (sRecord.length > 1) {
                  sRecord[1] = sRecord[1].trim();
                }

                try {
                // Any key containing "input" is routed here, but only gp_input_N or inputN with N
                // from 1 to 4 causes a call; for example, "gp_input_3=off" calls
                // checkGPInput("3","0"). Values other than on or off are ignored.
                if (sRecord[0].indexOf("input") != -1) {
                  if (sRecord[0].equals("gp_input_1") || sRecord[0].equals("input1")) {
                    if (sRecord[1].equals("on"))
                      CallJavaScriptAPI("checkGPInput", sArgsGpInput1On);
                    else
                    if (sRecord[1].equals("off"))
                      CallJavaScriptAPI("checkGPInput", sArgsGpInput1Off);
                  } else
                  if (sRecord[0].equals("gp_input_2") || sRecord[0].equals("input2")) {
                    if (sRecord[1].equals("on"))
                      CallJavaScriptAPI("checkGPInput", sArgsGpInput2On);
                    else
                    if (sRecord[1].equals("off"))
                      CallJavaScriptAPI("checkGPInput", sArgsGpInput2Off);
                  } else
                  if (sRecord[0].equals("gp_input_3") || sRecord[0].equals("input3")) {
                    if (sRecord[1].equals("on"))
                      CallJavaScriptAPI("checkGPInput", sArgsGpInput3On);
                    else
                    if (sRecord[1].equals("off"))
                      CallJavaScriptAPI("checkGPInput", sArgsGpInput3Off);
                  } else
                  if (sRecord[0].equals("gp_input_4") || sRecord[0].equals("input4")) {
                    if (sRecord[1].equals("on"))
                      CallJavaScriptAPI("checkGPInput", sArgsGpInput4On);
                    else
                    if (sRecord[1].equals("off"))
                      CallJavaScriptAPI("checkGPInput", sArgsGpInput4Off);
                  }
                } else
                if (sRecord[0].equals("motion_detected_1") || sRecord[0].equals("md1")) {
                  if (sRecord[1].equals("on"))
                    CallJavaScriptAPI("swapImageMotion", sArgsOnArg);
                  else
                  if (sRecord[1].equals("off"))
                    CallJavaScriptAPI("swapImageMotion", sArgsOffArg);
                } else
                if (sRecord[0].equals("in_recording") || sRecord[0].equals("recording")) {
                  if (sRecord[1].equals("on"))
                    CallJavaScriptAPI("swapImageNotifyRecord", sArgsOnArg);
                  else
                  if (sRecord[1].equals("off"))
                    CallJavaScriptAPI("swapImageNotifyRecord", sArgsOffArg);
                }

                } catch(OutOfMemoryError outOfMemErr) {
                  // Running out of memory during event handling closes the reader, warns the user
                  // and ends the thread for good, with no reconnect.
                  System.out.println("subscribeWebEvent: " + outOfMemErr);

                  try {
                    cBuffReader.close();
                  } catch(Exception e) {
                    System.err.println("subscribeWebEvent: cBuffReader close error: " + e);
                  }

                  ShowMessageDialog("No enough memory for web event. Please restart the browser.");
                  return;
                }
              } // if
              // read the next line at once without sleeping
              continue;
            }

            // Nothing is ready to read, so the loop waits half a second and then checks how long
            // the line has been silent.
            nonsafeSleep(500);

            long lEndTime = System.currentTimeMillis();
            // With the last line at time 0 and a check about every 500 ms, the first check past 35
            // seconds, near 35.5 s, treats the connection as broken.
            if (lEndTime - lStart > 35000) {
              System.out.println("subscribeWebEvent: connection broken.!!");
              bForceReloadVideo = true;

              // Every indicator is set to off so the page does not keep showing stale states while
              // the thread reconnects.
              CallJavaScriptAPI("checkGPInput", sArgsGpInput1Off);
              CallJavaScriptAPI("checkGPInput", sArgsGpInput2Off);
              CallJavaScriptAPI("checkGPInput", sArgsGpInput3Off);
              CallJavaScriptAPI("checkGPInput", sArgsGpInput4Off);
              CallJavaScriptAPI("swapImageMotion", sArgsOffArg);
              CallJavaScriptAPI("swapImageNotifyRecord", sArgsOffArg);
              break;
            }
          } // mainloop
          // isConnected stays true once a socket has connected, so this break is how the middle
          // loop ends; the outer loop then either reconnects with a forced reload or exits because
          // of stop.
          if (!m_bWebEventThreadRun || bForceReloadVideo) {
            cBuffReader.close();
            nonsafeSleep(3000);
            break;
          }
        }

      }
      catch(OutOfMemoryError outOfMemErr) {
        System.out.println("subscribeWebEvent: " + outOfMemErr);
        System.out.println("subscribeWebEvent: No enough memory for web event.");
        ShowMessageDialog("No enough memory for web event. Please restart the browser.");
        return;
      }
      catch (Exception e) {
        // Other failures, such as a read error, close the reader and retry the whole subscription
        // after 3 seconds.
        System.err.println("subscribeWebEvent: I/O error: " + e);

        try {
          cBuffReader.close();
        } catch(Exception e2) {
          System.err.println("subscribeWebEvent: cBuffReader close error: " + e2);
        }
        nonsafeSleep(3000);
      }
    } // while
    return;
  }

  public int testInstalledJRE()
  {
    return 1;
  }

  /**
   * Created in start; run compares the current thread against it.
   */
  private Thread m_trdWebEvent;

  /**
   * volatile, so the false written by stop on the browser's thread is seen by the subscription
   * thread's loops.
   */
  private volatile boolean m_bWebEventThreadRun = true;
}
