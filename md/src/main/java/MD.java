/*
 * Fetches JPEG frames from a camera server over a raw HTTP socket and shows them as the applet
 * background. It lets the user mark motion detection areas by dragging rectangles that snap to a
 * grid of fixed-size blocks. init reads the applet parameters, builds the block grid (BlockRegion)
 * and the layer store (ImageRendered), then starts GetImageThread and InitRegionThread.
 * GetImageThread fetches one frame each time its bGetImage flag is raised; InitRegionThread
 * decodes the region1 hex string into blocks and waits for the first frame. Mouse handlers, script
 * calls and both threads share those objects through volatile fields and rebuild the picture with
 * the synchronized CombineImage, which paint then draws.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

/**
 * The applet is its own mouse listener. Its Runnable run and its start, destroy and Stop methods
 * have empty bodies, so all background work happens in the two inner Thread classes.
 */
public class MD extends JApplet implements Runnable, MouseListener, MouseMotionListener {
	/**
	 * Value of the pageContext parameter, sent unchanged as the Authorization header value. It is
	 * volatile because GetImageThread reads it.
	 */
	public volatile String	gsHTTPAuthorization	= null;
	/**
	 * Inserted into the request path as /image/jpeg.cgi?profileid=<value>. A frame is fetched only
	 * while this and gsHTTPAuthorization are both non-empty.
	 */
	public volatile String	gsProfileID			= null;
	/**
	 * Hex form of the selected blocks, one digit per four blocks. It is accepted only when its
	 * length equals nBlockCntW * nBlockCntH / 4. init and SetMotionDetectionData write it;
	 * InitRegionThread reads it.
	 */
	public volatile String	gsRegion1			= null;
	/**
	 * Anchor and current corner of the drag, in applet pixels. After mouseReleased they hold
	 * block-aligned edges instead of raw mouse positions.
	 */
	private int				nMDAreaBeginX		= 0;
	private int				nMDAreaBeginY		= 0;
	private int				nMDAreaEndX			= 0;
	private int				nMDAreaEndY			= 0;
	/**
	 * During a drag this is the plain difference between the corners; after release it is the
	 * inclusive pixel count (difference + 1).
	 */
	private int				nMDAreaWidth		= 0;
	private int				nMDAreaHeight		= 0;
	/**
	 * Size from the previous drag event, used to skip redrawing when the rectangle size has not
	 * changed.
	 */
	private int				nPrvMDAreaWidth		= 0;
	private int				nPrvMDAreaHeight	= 0;
	/**
	 * Set to false while paint runs; mouseDragged ignores events until paint sets it back to true.
	 */
	private boolean			bIsImageDrew		= true;
	private BlockRegion		cBlockRegion		= null;
	private volatile ImageRendered	cImageRendered		= null;
	/**
	 * When true, a released rectangle sets its blocks to '1'; when false, it clears them to '0'.
	 * SetMDMouseState changes it.
	 */
	private boolean			bisMDSelect			= true;
	private GetImageThread	cGetImageThread		= null;
	private InitRegionThread cInitRegionThread	= null;

	public void init() {
		System.out.println("\ninit: MD.jar");
		System.out.println("init: os.name = " + System.getProperty("os.name"));
		System.gc();
		// The fetch thread is created here but not yet started, with no request pending. It exists
		// even if init returns early, because stop() dereferences it unconditionally.
		cGetImageThread = new GetImageThread(false);
		String sParamBlockWidth = getParameter("blockWidth");
		String sParamBlockHeight = getParameter("blockHeight");
		if (sParamBlockWidth == null || sParamBlockWidth.length() == 0)
			sParamBlockWidth = "8";
		if (sParamBlockHeight == null || sParamBlockHeight.length() == 0)
			sParamBlockHeight = "8";
		int nBlockWidth = Integer.parseInt(sParamBlockWidth);
		int nBlockHeight = Integer.parseInt(sParamBlockHeight);
		// A size that is not a multiple of 8 falls back to 8: blockWidth "12" becomes 8, while
		// "16" is kept. A non-numeric value makes parseInt throw NumberFormatException.
		if ((nBlockWidth % 8) != 0)
			nBlockWidth = 8;
		if ((nBlockHeight % 8) != 0)
			nBlockHeight = 8;
		// The grid is sized from the applet's dimensions at init time. For example, 640x480 with
		// 8x8 blocks gives 80x60 = 4800 blocks.
		cBlockRegion = new BlockRegion(nBlockWidth, nBlockHeight, getWidth(), getHeight());
		cImageRendered = new ImageRendered();
		String sParamRemoteHost = getParameter("RemoteHost");
		String sParamRemotePort = getParameter("RemotePort");
		// Without RemotePort, the code base URL's port is used. getPort returns -1 when the URL
		// names no port, which selects "80".
		if (sParamRemotePort == null || sParamRemotePort.length() == 0) {
			int nPort = getCodeBase().getPort();
			if (nPort <= 0)
				sParamRemotePort = "80";
			else
				sParamRemotePort = String.valueOf(nPort);
		}
		if (sParamRemoteHost == null || sParamRemoteHost.length() == 0)
			sParamRemoteHost = getCodeBase().getHost();

		if (sParamRemoteHost == null || sParamRemotePort == null) {
			cGetImageThread.bStopGetImageThrd = true;
		} else {
			// If pageContext or profileid is missing, init returns before either thread starts, so
			// no frame is ever fetched and no mouse listener is added.
			gsHTTPAuthorization = getParameter("pageContext");
			if (gsHTTPAuthorization == null || gsHTTPAuthorization.length() == 0) {
				System.out.println("init: The pageContext parameter is not setting.");
				return;
			}

			gsProfileID = getParameter("profileid");
			if (gsProfileID == null || gsProfileID.length() == 0) {
				System.out.println("init: The profileid parameter is not setting.");
				return;
			}
			// SetParameter must run before start() so the thread sees host, port and target size.
			// Raising bGetImage makes the first loop pass request a frame at once.
			cGetImageThread.SetParameter(sParamRemoteHost, sParamRemotePort, cBlockRegion.nRegionW, cBlockRegion.nRegionH);
			cGetImageThread.bGetImage = true;
			cGetImageThread.start();
			// The region thread starts before region1 is read and polls gsRegion1 every 500 ms
			// until it appears.
			cInitRegionThread = new InitRegionThread();
			cInitRegionThread.start();
			gsRegion1 = getParameter("region1");
			// With no region1, bIgnoreRegion lets the region thread skip its wait and go straight
			// to waiting for the first frame. This path returns before the mouse listeners are
			// registered.
			if (gsRegion1 == null || gsRegion1.length() == 0) {
				System.out.println("init: The region1 parameter is not setting.");
				cInitRegionThread.bIgnoreRegion = true;
				return;
			}
			// If the region thread is inside its 500 ms poll sleep, the interrupt makes its catch
			// block break the wait loop, so it decodes gsRegion1 without further delay.
			if (cInitRegionThread.getState() == Thread.State.TIMED_WAITING)
				cInitRegionThread.interrupt();
			addMouseListener(this);
			addMouseMotionListener(this);
		}
	} // END init().

	public void start() {
	}

	public void run() {
	}

	public void destroy() {
	}

	/**
	 * Clearing bGetImage ends GetOneImage's retry loop, and the stop flag ends the run loops. The
	 * interrupts wake threads blocked in sleep so they see the flags sooner.
	 */
	public void stop() {
		cGetImageThread.bGetImage = false;
		cGetImageThread.bStopGetImageThrd = true;
		if (cGetImageThread.getState() == Thread.State.TIMED_WAITING)
			cGetImageThread.interrupt();
		if (cInitRegionThread != null) {
			cInitRegionThread.bStopInitRegionThrd = true;
			if (cInitRegionThread.getState() == Thread.State.TIMED_WAITING)
				cInitRegionThread.interrupt();
		}
		if (Thread.currentThread().getState() == Thread.State.TIMED_WAITING)
			Thread.currentThread().interrupt();

		// Only the overlay layers are dropped; cBGImage is left in place.
		cImageRendered.ClearAllAlphaImage();
		System.gc();
		this.Stop();
	} // END stop().

	// Code for graphic.
	public void paint(Graphics g) {
		bIsImageDrew = false;
		try {
			if (cImageRendered != null) {
				if ((cImageRendered.bisCombined) && (cImageRendered.cCombinedAlphaImage != null))
					g.drawImage(cImageRendered.cCombinedAlphaImage, 0, 0, this);
			} else {
				System.out.println("paint: cImageRendered == null");
			}
		} catch (OutOfMemoryError oomErr) {
			System.out.println("paint: OutOfMemoryError: " + oomErr);
			System.out.println("paint: No enough memory for drawing image.");
			this.ShowMessageDialog("No enough memory for drawing image. Please restart the browser.");
		} catch (Exception e) {
			System.err.println("paint: Exception: " + e);
		}
		bIsImageDrew = true;
	}

	public void update(Graphics g) {
		System.out.println("update: ");
		paint(g);
	}

	public void mouseMoved(MouseEvent e) {
	}

	/**
	 * The end point is clamped into the grid, and the rubber band is redrawn only when its size
	 * changes. Example: begin (10,10) with the mouse at (4,30) gives width 6, height 20 and
	 * top-left (4,10). Draw3DRect replaces the current overlay with just this outline.
	 * CombineImage(true, true, true) then stacks the committed selection, the outline and the
	 * latest frame.
	 */
	public void mouseDragged(MouseEvent e) {
		if (bIsImageDrew) {
			nMDAreaEndX = cBlockRegion.CheckXRange(e.getX());
			nMDAreaEndY = cBlockRegion.CheckYRange(e.getY());
			nPrvMDAreaWidth = nMDAreaWidth;
			nPrvMDAreaHeight = nMDAreaHeight;
			if (nMDAreaEndX >= nMDAreaBeginX)
				nMDAreaWidth = nMDAreaEndX - nMDAreaBeginX;
			else
				nMDAreaWidth = nMDAreaBeginX - nMDAreaEndX;
			if (nMDAreaEndY >= nMDAreaBeginY)
				nMDAreaHeight = nMDAreaEndY - nMDAreaBeginY;
			else
				nMDAreaHeight = nMDAreaBeginY - nMDAreaEndY;
			// Mirroring the end across the anchor keeps the same size, so that event does not
			// redraw. For example, the end moving from x=14 to x=6 with the anchor at x=10 leaves
			// the width at 4.
			if ((nMDAreaWidth != nPrvMDAreaWidth) || (nMDAreaHeight != nPrvMDAreaHeight)) {
				this.Draw3DRect(cBlockRegion.nRegionW, cBlockRegion.nRegionH, GetTopLeftX(nMDAreaBeginX, nMDAreaEndX),
						GetTopLeftY(nMDAreaBeginY, nMDAreaEndY), nMDAreaWidth, nMDAreaHeight, Color.RED, AlphaComposite
								.getInstance(AlphaComposite.SRC), false);
				try {
					if (cImageRendered.CombineImage(cBlockRegion.nRegionW, cBlockRegion.nRegionH, true, true, true)) {
						repaint();
					} else {
						System.out.println("mouseDragged:  CombineImage failed.");
					}
				} catch (OutOfMemoryError oomErr) {
					System.out.println("mouseDragged: " + oomErr);
					System.out.println("mouseDragged: No enough memory for creating Buffered  image.");
					this.ShowMessageDialog("No enough memory for creating Buffered image. Please restart the browser.");
				}
			}
		}
	}

	public void mouseEntered(MouseEvent e) {
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Records the anchor and collapses the end onto it, so the first drag event measures from this
	 * point.
	 */
	public void mousePressed(MouseEvent e) {
		nMDAreaBeginX = e.getX();
		nMDAreaBeginY = e.getY();
		nMDAreaEndX = nMDAreaBeginX;
		nMDAreaEndY = nMDAreaBeginY;
	}

	/**
	 * Snaps the rectangle outward to whole blocks. With 8-pixel blocks, a drag from x=10 to x=25
	 * gives begin GetBlockMinX(10)=8, end GetBlockMaxX(25)=31 and width 31-8+1=24, which is three
	 * blocks. Dragging from 25 to 10 yields the same edges through the else branch.
	 */
	public void mouseReleased(MouseEvent e) {
		nMDAreaEndX = e.getX();
		nMDAreaEndY = e.getY();
		if (nMDAreaEndX >= nMDAreaBeginX) {
			nMDAreaEndX = cBlockRegion.GetBlockMaxX(nMDAreaEndX);
			nMDAreaBeginX = cBlockRegion.GetBlockMinX(nMDAreaBeginX);
		} else {
			nMDAreaEndX = cBlockRegion.GetBlockMinX(nMDAreaEndX);
			nMDAreaBeginX = cBlockRegion.GetBlockMaxX(nMDAreaBeginX);
		}
		if (nMDAreaEndY >= nMDAreaBeginY) {
			nMDAreaEndY = cBlockRegion.GetBlockMaxY(nMDAreaEndY);
			nMDAreaBeginY = cBlockRegion.GetBlockMinY(nMDAreaBeginY);
		} else {
			nMDAreaEndY = cBlockRegion.GetBlockMinY(nMDAreaEndY);
			nMDAreaBeginY = cBlockRegion.GetBlockMaxY(nMDAreaBeginY);
		}
		if (nMDAreaEndX >= nMDAreaBeginX)
			nMDAreaWidth = nMDAreaEndX - nMDAreaBeginX + 1;
		else
			nMDAreaWidth = nMDAreaBeginX - nMDAreaEndX + 1;
		if (nMDAreaEndY >= nMDAreaBeginY)
			nMDAreaHeight = nMDAreaEndY - nMDAreaBeginY + 1;
		else
			nMDAreaHeight = nMDAreaBeginY - nMDAreaEndY + 1;
		// Marks or clears the covered blocks in the bit string and regenerates the hex string.
		cBlockRegion.ConvertAreaToBlock(GetTopLeftX(nMDAreaBeginX, nMDAreaEndX), GetTopLeftY(nMDAreaBeginY, nMDAreaEndY),
				nMDAreaWidth, nMDAreaHeight);
		// Redraws the overlay from the whole bit string, so it holds every selected block and not
		// only this rectangle. For that reason the following CombineImage passes false for the
		// previous-layer flag.
		this.DrawBlockByBinaryStr(cBlockRegion.sBinaryString, cBlockRegion.nRegionW, cBlockRegion.nRegionH, cBlockRegion.nBlockW,
				cBlockRegion.nBlockH, cBlockRegion.nBlockCntW, cBlockRegion.nBlockCntH);
		try {
			if (cImageRendered.CombineImage(cBlockRegion.nRegionW, cBlockRegion.nRegionH, true, true, false)) {
				// The current overlay is dropped after combining. SetPrvMDAlphaImage then saves
				// the merged temp layer as the committed selection, which later drags draw beneath
				// their rubber band.
				cImageRendered.cMDAlphaImage = null;
				repaint();
			} else {
				cImageRendered.cMDAlphaImage = null;
				System.out.println("mouseReleased:  CombineImage failed.");
			}
			cImageRendered.SetPrvMDAlphaImage(cBlockRegion.nRegionW, cBlockRegion.nRegionH);
		} catch (OutOfMemoryError oomErr) {
			System.out.println("mouseReleased: " + oomErr);
			System.out.println("mouseReleased: No enough memory for creating Buffered  image.");
			this.ShowMessageDialog("No enough memory for creating Buffered image. Please restart the browser.");
		}
	}

	public void mouseClicked(MouseEvent e) {
	}

	// Tool function for graphic.
	public int GetTopLeftX(int nBeginX, int nEndX) {
		if (nEndX < nBeginX) {
			return nEndX;
		} else {
			return nBeginX;
		}
	}

	public int GetTopLeftY(int nBeginY, int nEndY) {
		if (nEndY < nBeginY) {
			return nEndY;
		} else {
			return nBeginY;
		}
	}

	/**
	 * Replaces the current overlay with a new fully transparent ARGB image the size of the region
	 * and outlines one rectangle on it. The SRC composite writes the paint's pixels directly.
	 */
	public void Draw3DRect(int nImageWidth, int nImageHeight, int nTopLeftX, int nTopLeftY, int nWidth, int nHeight,
			Paint cPaint, Composite cComposite, boolean bRaised) {
		cImageRendered.cMDAlphaImage = new BufferedImage(nImageWidth, nImageHeight, BufferedImage.TYPE_4BYTE_ABGR);
		cImageRendered.cMDAlphaImage.getGraphics().dispose();
		Graphics2D g2d = cImageRendered.cMDAlphaImage.createGraphics();
		g2d.setPaint(cPaint);
		g2d.setComposite(cComposite);
		g2d.draw3DRect(nTopLeftX, nTopLeftY, nWidth, nHeight, bRaised);
		g2d.dispose();
		System.gc();
	}

	/**
	 * s lists blocks row by row, one character each, with nBlockCntX per row, and '1' means
	 * selected. Nothing changes if the image is smaller than the grid or s is empty or longer than
	 * the block count. A shorter s also leaves the overlay untouched, because only an exact-length
	 * string is drawn. An all-'0' string clears the overlay to null.
	 */
	public void DrawBlockByBinaryStr(String s, int nImageWidth, int nImageHeight, int nBlockWidth, int nBlockHeight,
			int nBlockCntX, int nBlockCntY) {
		int nLineX = 0;
		int nLineY = 0;
		Graphics2D g2d = null;
		char cPrvBin = '0';
		if (nImageWidth < nBlockWidth * nBlockCntX)
			return;
		if (nImageHeight < nBlockHeight * nBlockCntY)
			return;
		if ((s.length() <= 0) || (s.length() > (nBlockCntX * nBlockCntY)))
			return;
		if (s.length() == (nBlockCntX * nBlockCntY)) {
			int nMDPos = s.indexOf('1');
			if (nMDPos == -1) {
				cImageRendered.cMDAlphaImage = null;
				return;
			}
			cImageRendered.cMDAlphaImage = new BufferedImage(nImageWidth, nImageHeight, BufferedImage.TYPE_4BYTE_ABGR);
			g2d = cImageRendered.cMDAlphaImage.createGraphics();
			g2d.setPaint(Color.RED);
			for (int nPos = 0; nPos < s.length(); nPos++) {
				// A selected block gets a half-transparent XOR fill inset by one pixel on every
				// side, plus a raised outline over its full cell.
				if (s.charAt(nPos) == '1') {
					g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.XOR, 0.5f));
					g2d.fill3DRect(nLineX + 1, nLineY + 1, nBlockWidth - 2, nBlockHeight - 2, true);
					g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
					g2d.draw3DRect(nLineX, nLineY, nBlockWidth - 1, nBlockHeight - 1, true);
				} else {
					g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
					// An unselected block draws a red line on its left edge when the block to its
					// left, in the same row, is selected. The nPos % nBlockCntX test stops a block
					// at the end of the previous row from counting.
					if ((cPrvBin == '1') && ((nPos % nBlockCntX) != 0))
						g2d.drawLine(nLineX, nLineY, nLineX, nLineY + nBlockHeight - 1);
					// An unselected block also draws a red line on its top edge when the block
					// directly above it is selected.
					if ((nPos >= nBlockCntX) && (s.charAt(nPos - nBlockCntX) == '1'))
						g2d.drawLine(nLineX, nLineY, nLineX + nBlockWidth - 1, nLineY);
				}
				cPrvBin = s.charAt(nPos);
				nLineX += nBlockWidth;

				// After the last block of a row, x returns to 0 and y moves down for the next row.
				if ((nPos % nBlockCntX) == (nBlockCntX - 1)) {
					nLineX = 0;
					nLineY = (nPos / (nBlockCntX - 1)) * nBlockHeight;
				}
			}
			g2d.dispose();
			System.gc();
		}
	}

	// Code for getting preview image.
	class InitRegionThread extends Thread {
		public boolean	bStopInitRegionThrd	= false;
		public boolean	bIgnoreRegion		= false;

		public void run() {
			int nCount = 0;
			// Before getting Region1 parameters when starting applet, wait
			// Region1 settings for about 30 seconds.
			while ((!bStopInitRegionThrd)
					&& ((gsRegion1 == null || gsRegion1.length() == 0) && (!bIgnoreRegion))) {
				try {
					if (!bStopInitRegionThrd)
						sleep(500);
				} catch (InterruptedException e) {
					System.out.println("InitRegionThread: " + "wait Region1, " + e);
					break;
				}
				nCount++;
				if (nCount >= 60) {
					System.out.println("InitRegionThread: nCount = " + nCount);
					return;
				}
			}
			// Returns when gsRegion1 is set but its length is not the expected hex digit count,
			// for example 4800 / 4 = 1200 digits for an 80x60 grid. A null value passes on, and
			// the later checks then skip decoding.
			if (!((gsRegion1 == null) || ((gsRegion1 != null) && (gsRegion1.length() == (cBlockRegion.nBlockCntW
					* cBlockRegion.nBlockCntH / cBlockRegion.nBlockCntOfHex))))) {
				System.out.println("InitRegionThread: gsRegion1.length() = " + gsRegion1.length());
				return;
			}
			nCount = 0;
			try {
				if (cBlockRegion != null) {
					if ((!bStopInitRegionThrd) && (gsRegion1 != null) && (gsRegion1.length() != 0)) {
						cBlockRegion.sHexString = gsRegion1;
						cBlockRegion.HexToBinaryString(cBlockRegion.sHexString);
					}
				} else {
					return;
				}
				if (cImageRendered != null) {
					if ((!bStopInitRegionThrd) && (gsRegion1 != null) && (gsRegion1.length() != 0))
						DrawBlockByBinaryStr(cBlockRegion.sBinaryString, cBlockRegion.nRegionW,
								cBlockRegion.nRegionH, cBlockRegion.nBlockW, cBlockRegion.nBlockH,
								cBlockRegion.nBlockCntW, cBlockRegion.nBlockCntH);
				} else {
					return;
				}
				// Get preview image and draw motion detection areas on it.
				// When starting applet, wait the preview image for about 30 seconds.
				while ((!bStopInitRegionThrd) && (nCount < 600)) {
					if (cImageRendered.CombineImage(cBlockRegion.nRegionW, cBlockRegion.nRegionH,
							true, true, false)) {
						cImageRendered.cMDAlphaImage = null;
						repaint();
						cImageRendered
								.SetPrvMDAlphaImage(cBlockRegion.nRegionW, cBlockRegion.nRegionH);
						break;
					} else {
						// If the fetch thread has finished a request without producing a
						// background, a new request is raised so the wait loop can still succeed.
						if (!(cGetImageThread.bGetImage)
								&& (cImageRendered.cBGImage == null)) {
							System.out
									.println("InitRegionThread:  cGetImageThread.bGetImage = "
											+ cGetImageThread.bGetImage + "; cBGImage == null");
							cGetImageThread.bGetImage = true;
						}
						// Need to wait for getting jpeg image.
						try {
							sleep(50);
						} catch (InterruptedException e) {
							System.out.println("InitRegionThread: " + "CombineImage, " + e);
						}
					}
					nCount++;
				}
				if (nCount >= 600) {
					System.out.println("InitRegionThread: nCount = " + nCount);
					return;
				}
			} catch (OutOfMemoryError oomErr) {
				System.out.println("InitRegionThread: " + oomErr);
				System.out.println("InitRegionThread: No enough memory for creating Buffered  image.");
				ShowMessageDialog("No enough memory for creating Buffered image. Please restart the browser.");
				return;
			}
		}
	};

	// Code for getting jpeg image.
	class GetImageThread extends Thread {
		public volatile boolean	bStopGetImageThrd	= false;
		public volatile boolean	bGetImage;
		/**
		 * Built once from gsProfileID on the first request and reused afterward; a later change of
		 * profile does not rebuild it.
		 */
		private String			sURL				= "";
		private String			sRemoteHost;
		private String			sRemotePort;
		private int				nImageWidth;
		private int				nImageHeight;
		private HTTPClass		cHTTPClass			= null;

		/**
		 * bStart is the initial request flag; init passes false and raises it only after
		 * SetParameter.
		 */
		GetImageThread(boolean bStart) {
			bGetImage = bStart;
			cHTTPClass = new HTTPClass();
		}

		public void SetParameter(String sRHost, String sRPort, int nWidth, int nHeight) {
			sRemoteHost = sRHost;
			sRemotePort = sRPort;
			nImageWidth = nWidth;
			nImageHeight = nHeight;
		}

		public void run() {
			Image cImage = null;
			// Get a jpeg frame whenever one is requested.
			while (!bStopGetImageThrd) {
				if (bGetImage && (!bStopGetImageThrd) && gsHTTPAuthorization != null
						&& gsHTTPAuthorization.length() != 0 && gsProfileID != null
						&& (gsProfileID.length() != 0)) {
					// Before getting one jpeg image, ensure that can get all settings which
					// is needed.
					if (sURL == null || sURL.length() == 0)
						sURL = "/image/jpeg.cgi?profileid=" + gsProfileID;
					byte[] byteReceived = GetOneImage(sURL, sRemoteHost, sRemotePort,
							gsHTTPAuthorization);
					// The frame is published only if the request was not cancelled during the
					// download. A failed decode keeps the previous cBGImage.
					if (byteReceived != null && bGetImage && (!bStopGetImageThrd)) {
						cImage = CreateImage(byteReceived, nImageWidth, nImageHeight);
						if (cImage != null) {
							cImageRendered.cBGImage = cImage;
							cImage = null;
						}
					}
					bGetImage = false;
					System.gc();
				} // END if(bGetImage == true).
				try {
					if (!bStopGetImageThrd)
						sleep(500);
				} catch (InterruptedException e) {
				}
			}
		} // END run().

		/**
		 * Retries while bGetImage stays raised: connect, send the request, read the header up to
		 * the blank line, then check the status, type and length before reading exactly
		 * Content-Length body bytes. Any mismatch closes the stream, waits 10 s and tries again.
		 * Out of memory returns null at once.
		 */
		public byte[] GetOneImage(String sURL, String sRemoteHost, String sRemotePort,
				String sAuthorization) {
			byte[] cImage = null;
			Socket cSocket = null;
			BufferedInputStream in = null;
			int nCount = 0;
			String sRequest = cHTTPClass.GetHTTPRequestMsg(sURL, sRemoteHost, sRemotePort,
					sAuthorization); // HTTP request string.
			while (bGetImage) {
				try {
					// Connect to the server.
					cSocket = cHTTPClass.SendHTTPBySocket(sRemoteHost, sRemotePort, sRequest,
							sRequest.length());
					// Read HTTP response message.
					in = new BufferedInputStream(cSocket.getInputStream());
					String sResponse = cHTTPClass.GetHTTPResponse(in);
					if ((sResponse != "") && bGetImage) {
						// Analyze the response and get the content of the image and
						// its size.
						String[] sResponseContents = sResponse.split("\r\n");
						// The status line must contain both "200" and "OK", for example "HTTP/1.1
						// 200 OK".
						if ((sResponseContents[0].indexOf("200") != -1)
								&& (sResponseContents[0].indexOf("OK") != -1)) {
							if (cHTTPClass.GetHeaderFieldValue(sResponseContents, "Content-Type:")
									.indexOf("image/jpeg") != -1) {
								// Content-Length: ByteOfImageData
								int nContentLength = Integer.parseInt(cHTTPClass
										.GetHeaderFieldValue(sResponseContents, "Content-Length:"));
								if (nContentLength > 0) {
									cImage = new byte[nContentLength];
									nCount = 0; // Number to be read from
									// inputstream is byte data size.
									if (bGetImage)
										nCount = cHTTPClass.read(in, cImage, nContentLength);
									if (nCount != nContentLength)
										System.out
												.println("GetOneImage: nCount = -1 or nCount != nContentLength, nCount = "
														+ nCount
														+ "; nContentLength = "
														+ nContentLength);
									else {
										in.close();
										return cImage;
									}
								} // END if(nContentLength > 0).
							} // END if(Content-Type is image/jpeg).
						} // END if(sResponseContents[0].indexOf("200") != -1).
					} // END if(sResponse != "").
				} // END try{.
				catch (OutOfMemoryError oomErr) {
					System.out.println("GetOneImage: " + oomErr);
					System.out
							.println("GetOneImage: No enough memory for getting one image. free memory = "
									+ Runtime.getRuntime().freeMemory());
					ShowMessageDialog("No enough memory for getting one image. Please restart the browser.");
					return null;
				} catch (NumberFormatException e) {
					System.out.println("GetOneImage: " + e);
				} catch (MalformedURLException e) {
					System.out.println("GetOneImage: " + e);
				} catch (Exception e) {
					System.out.println("GetOneImage: " + e);
				}

				// The 10 s pause runs only while the request is still wanted; the interrupt from
				// stop() cuts it short.
				try {
					if (in instanceof BufferedInputStream)
						in.close();
					if (bGetImage)
						sleep(10000); // For reconnect.
				} catch (IOException e) {
					System.out.println("GetOneImage: " + "in.close() error: " + e);
					try {
						cSocket.close();
					} catch (IOException e2) {
						System.out.println("GetOneImage: " + "cSocket.close() error: " + e2);
					} // END try{..}catch(IOException e){..}.
				} // END try{..}catch(IOException e){..}.
				catch (InterruptedException e) {
					System.out.println("GetOneImage: " + e);
				} // END try{..}catch(InterruptedException e){..}.
				System.out.println("GetOneImage: Reconnect to get image. bGetImage = "
						+ bGetImage);
			} // END while(bGetImage == true).
			return cImage;
		}

		/**
		 * Toolkit decodes the bytes asynchronously, and getScaledInstance resizes them to the
		 * region. prepareImage is then polled every 50 ms, up to 200 times (about 10 s), until the
		 * scaled image is ready. Returns null if the request is cancelled, the wait times out
		 * (with a dialog) or memory runs out.
		 */
		public Image CreateImage(byte[] cImageData, int nImageWidth, int nImageHeight) {
			Image cImage = null;
			int nCount = 0;
			try {
				if (bGetImage) {
					cImage = Toolkit.getDefaultToolkit().createImage(cImageData, 0,
							cImageData.length);
					cImage = cImage.getScaledInstance(nImageWidth, nImageHeight,
							Image.SCALE_SMOOTH);
				}
				if (bGetImage) {
					boolean bIsImagePrepared = false;
					while ((!(bIsImagePrepared = Toolkit.getDefaultToolkit().prepareImage(cImage,
							nImageWidth, nImageHeight, null))) && bGetImage) {
						if (bGetImage)
							sleep(50);
						nCount++;
						if (nCount >= 200) {
							System.out.println("GetImageThread: CreateImage: Can't prepareImage.");
							ShowMessageDialog("Can't create image. Please restart the browser.");
							return null;
						}
					}
					if (bIsImagePrepared)
						return cImage;
				}
			} catch (OutOfMemoryError oomErr) {
				System.out.println("GetImageThread: CreateImage: " + oomErr);
				System.out.println("GetImageThread: CreateImage: No enough memory for drawing image.");
				ShowMessageDialog("No enough memory for creating image. Please restart the browser.");
			} catch (InterruptedException e) {
			}
			return null;
		} // END CreateImage().

	}; // END class GetImageThread.

	// Class for coding or decoding of Hyper Text Transport Protocol(HTTP).
	public class HTTPClass {
		/**
		 * Reads exactly nLen bytes into cSrc, each chunk capped at the remaining count. nReadSize
		 * stays equal to nLen - nSize; when a chunk equals it, nSize reaches nLen and the method
		 * returns. Example: nLen 1000, 600 available, then 900 available capped to 400, returns
		 * 1000. Returns -1 at end of stream or after 100 empty polls of 100 ms in a row (about 10
		 * s); the counter resets after each successful chunk.
		 */
		public int read(BufferedInputStream in, byte[] cSrc, int nLen)
			throws IOException, OutOfMemoryError {
			int nCount = 0;
			int nSize = 0;
			int nRead = 0;
			int nReadSize = 0;
			nReadSize = nLen;
			while (in instanceof BufferedInputStream) {
				if (in.available() > 0) {
					nRead = in.available();
					if (nRead > nReadSize)
						nRead = nReadSize;
					if ((nRead = in.read(cSrc, nSize, nRead)) != -1) {
						nSize += nRead;
						if (nRead < nReadSize)
							nReadSize -= nRead;
						if (nSize == nLen)
							return nSize;
						if (nSize > nLen) {
							System.out.println("HTTPClass: read: nSize > nLen, " + "nSize = "
									+ nSize + "; nLen = " + nLen);
							return -1;
						}
						nCount = 0;
					} else {
						break;
					}
				} else {
					nonsafeSleep(100);
					nCount++;
					if (nCount >= 100) {
						break;
					}
				}
			} // END while(cStream instanceof BufferedInputStream).
			return -1;
		}

		/**
		 * Copies bytes one at a time into cUtilsBuff until sBoundary has been seen, and returns
		 * the index where the boundary starts. For "HTTP/1.1 200 OK\r\n\r\n" the match completes
		 * at index 18, giving 18+1-4 = 15. Reading single bytes stops exactly after the boundary,
		 * so the body stays in the stream for read(). Returns -1 on buffer overflow, on end of
		 * stream, or after 200 empty polls of 50 ms.
		 */
		public int getOneBoundary(BufferedInputStream cResStream, String sBoundary,
				byte[] cUtilsBuff) throws IOException {
			int nCount = 0;
			int nAvailable = 0; // Data size available to be read from input.
			int got = 0; // Data byte read.
			int nFound = 0; // Data position.
			int nBufferPtr = 0; // Buffer position.
			// Wait for buffer to have something for a time period.
			while ((nAvailable = cResStream.available()) == 0) {
				nonsafeSleep(50);
				nCount++;
				if (nCount == 200) {
					System.err.println("getOneBoundary: nCount = " + nCount + "; nAvailable = "
							+ nAvailable);
					return -1;
				}
			}
			if (cResStream instanceof BufferedInputStream) {
				got = cResStream.read();
				nAvailable--;
				while (got != -1) {
					if (nBufferPtr >= cUtilsBuff.length) {
						System.err.println("getOneBoundary: Buffer size overflow.");
						return -1;
					}
					cUtilsBuff[nBufferPtr] = (byte) got;
					if (sBoundary.charAt(nFound) == got)
						nFound++;
					else
						nFound = 0;
					if (nFound == sBoundary.length()) {
						return nBufferPtr + 1 - sBoundary.length();
					}
					nBufferPtr++;
					// Wait for buffer to have something for a time period.
					if (nAvailable == 0) {
						nCount = 0;
						while ((nAvailable = cResStream.available()) == 0) {
							nonsafeSleep(50);
							nCount++;
							if (nCount == 200) {
								System.err.println("getOneBoundary: nCount = " + nCount
										+ "; nAvailable = " + nAvailable);
								return -1;
							}
						}
					}
					if (!(cResStream instanceof BufferedInputStream))
						return -1;
					got = cResStream.read();
					nAvailable--;
				}
				if (got == -1)
					System.err.println("getOneBoundary: got = " + got + "; nAvailable = "
							+ nAvailable);
				return -1;
			}
			return -1;
		} // END getOneBoundary().

		/**
		 * Builds a GET request ending in a blank line. A null authorization omits the header
		 * silently; an empty one omits it with a log line.
		 */
		public String GetHTTPRequestMsg(String sURL, String sRemoteHost, String sRemotePort,
				String sAuthorization) {
			String sResult = "GET " + sURL + " HTTP/1.1\r\n" + "Accept: */*\r\n" + "Host: "
					+ sRemoteHost + ":" + sRemotePort + "\r\n"
					+ "User-Agent: IP Camera Viewer\r\n" + "Connection: keep-alive\r\n";
			if (sAuthorization != null) {
				if (sAuthorization.length() == 0)
					System.out.println("GetHTTPRequestMsg: HTTP Authorization is disabled.");
				else
					sResult += "Authorization: " + sAuthorization + "\r\n";
			}
			sResult += "\r\n";
			return sResult;
		} // END GetHTTPRequestMsg().

		/**
		 * Takes the first line containing sFieldName anywhere, case-sensitively, and returns the
		 * trimmed text after its first colon; for example "Content-Length: 2048" gives "2048".
		 * Returns "" when no line matches.
		 */
		public String GetHeaderFieldValue(String[] sResponseContents, String sFieldName) {
			String sFieldValue = "";
			for (int i = 0; i < sResponseContents.length; i++) {
				if (sResponseContents[i].indexOf(sFieldName) != -1) {
					sFieldValue = sResponseContents[i].substring(sResponseContents[i]
							.indexOf(":") + 1).trim();
					return sFieldValue;
				}
			}
			return sFieldValue;
		}

		/**
		 * Returns the header text including the final "\r\n\r\n", or "" on failure. A header
		 * longer than 1024 bytes overflows the buffer and counts as failure.
		 */
		public String GetHTTPResponse(BufferedInputStream in) throws IOException {
			String sResponse = null;
			int nPos = 0;
			int nHttpHeaderSize = 1024;
			byte[] cHttpHeader = new byte[nHttpHeaderSize];

			nPos = getOneBoundary(in, "\r\n\r\n", cHttpHeader);
			if (nPos == -1)
				return "";
			sResponse = new String(cHttpHeader, 0, nPos + 4); // "\r\n\r\n" size = 4.

			return sResponse;
		} // END GetHTTPResponse().

		/**
		 * Returns null instead of throwing when the host cannot be resolved or the connection
		 * fails.
		 */
		public Socket GetSocket(String cServer, int nPort) throws OutOfMemoryError {
			Socket cSocket = null;
			try {
				cSocket = new Socket(cServer, nPort);
			} catch (UnknownHostException e) {
				System.out.println("GetSocket:: " + e);
			} catch (IOException e) {
				System.out.println("GetSocket: " + e);
			}
			return cSocket;
		} // END GetSocket().

		/**
		 * Retries every 10 s until the request is written or the fetch thread's stop flag is set.
		 * It is therefore tied to the outer cGetImageThread, and it returns null if stopped before
		 * connecting. nMsgLen is the request's character count, used as its byte count.
		 */
		public Socket SendHTTPBySocket(String sRemoteHost, String sRemotePort, String sHttpReq,
				int nMsgLen) throws OutOfMemoryError {
			byte[] cMsg = new byte[nMsgLen];
			Socket cSocket = null;
			PrintStream cPrintStream = null;
			while (!cGetImageThread.bStopGetImageThrd) {
				try {
					// Connect to the server.
					cSocket = GetSocket(sRemoteHost, Integer.parseInt(sRemotePort));
					// Connect has failed, then sleep to try again in 10 seconds.
					if (cSocket == null) {
						nonsafeSleep(10000);
						continue;
					}
					// Access an output stream for use in sending a message.
					cPrintStream = GetPrintStream(cSocket);
					if (cPrintStream == null) {
						System.out.println("SendHTTPBySocket: cPrintStream == null");
						cSocket.close();
						nonsafeSleep(10000);
						continue;
					}
					// Clear the output stream.
					cPrintStream.flush();
					// Copy the request into the message buffer.
					System.arraycopy(sHttpReq.getBytes(), 0, cMsg, 0, nMsgLen);
					// Send the message.
					cPrintStream.write(cMsg, 0, nMsgLen);
					cPrintStream.flush();
					break;
				} // END try{..}.
				catch (MalformedURLException e) {
					System.out.println("SendHTTPBySocket: " + e);
				} catch (Exception e) {
					System.out.println("SendHTTPBySocket: " + e);
					if (cPrintStream != null)
						cPrintStream.close();
					nonsafeSleep(10000);
				}
			} // END while(!cGetImageThread.bStopGetImageThrd).

			return cSocket;
		} // END SendHTTPBySocket().

		/**
		 * Autoflush is on; returns null when the socket's output stream cannot be obtained.
		 */
		public PrintStream GetPrintStream(Socket cSocket) throws OutOfMemoryError {
			PrintStream cPrintStream = null;
			try {
				// A print stream is for use in sending a message.
				cPrintStream = new PrintStream(cSocket.getOutputStream(), true);
			} catch (MalformedURLException e) {
				System.out.println("GetPrintStream: " + e);
			} catch (IOException e) {
				System.out.println("GetPrintStream: " + e);
			}
			return cPrintStream;
		} // END GetPrintStream().

		/**
		 * An interrupt only ends the current sleep. It is swallowed here, so the callers' retry
		 * and poll loops keep running until their own limits or flags end them.
		 */
		private void nonsafeSleep(long nTime) {
			try {
				Thread.sleep(nTime);
			} catch (InterruptedException e) {
			}
		}
	}; // END class HTTPClass.

	// Create a image rendered for actual display.
	public class ImageRendered {
		public volatile Image			cBGImage			= null;
		public volatile BufferedImage	cPrvAlphaImage		= null;
		public volatile BufferedImage	cMDAlphaImage		= null;
		public volatile BufferedImage	cTempAlphaImage		= null;
		public volatile BufferedImage	cCombinedAlphaImage	= null;
		public volatile boolean			bisCombined			= false;

		/**
		 * cBGImage is kept, so a later CombineImage with the background flag can still rebuild the
		 * plain frame.
		 */
		public void ClearAllAlphaImage() {
			if (cCombinedAlphaImage != null)
				cCombinedAlphaImage = null;
			if (cMDAlphaImage != null)
				cMDAlphaImage = null;
			if (cTempAlphaImage != null)
				cTempAlphaImage = null;
			if (cPrvAlphaImage != null)
				cPrvAlphaImage = null;
			System.gc();
		}

		/**
		 * Does nothing unless a merged temp layer exists. Otherwise it copies that layer into a
		 * new committed layer and drops the temp.
		 */
		public void SetPrvMDAlphaImage(int nPrvMDAlphaImageWidth, int nPrvMDAlphaImageHeight)
				throws OutOfMemoryError {
			Graphics2D g2d = null;
			if (cTempAlphaImage == null)
				return;
			cPrvAlphaImage = new BufferedImage(nPrvMDAlphaImageWidth, nPrvMDAlphaImageHeight,
					BufferedImage.TYPE_4BYTE_ABGR);
			g2d = cPrvAlphaImage.createGraphics();
			g2d.drawImage(cTempAlphaImage, 0, 0, null);
			cTempAlphaImage = null;
			System.gc();
		}

		/**
		 * Synchronized so the event thread, InitRegionThread and script calls cannot interleave
		 * rebuilds. It fails if the background is required but missing. It builds the temp overlay
		 * from the committed layer (when bPrvImageFlag is set) plus the current overlay, then
		 * draws the frame into a new combined image and the temp overlay over it. bisCombined is
		 * false while rebuilding, so paint skips a half-built image.
		 */
		public synchronized boolean CombineImage(int nCombinedImageWidth,
				int nCombinedImageHeight, boolean bCombineBGImageFlag,
				boolean bCombineMDAlphaImageFlag, boolean bPrvImageFlag)
				throws OutOfMemoryError {
			Graphics2D g2d = null;
			if (bCombineBGImageFlag && cBGImage == null)
				return false;
			if (bCombineMDAlphaImageFlag) {
				cTempAlphaImage = new BufferedImage(nCombinedImageWidth, nCombinedImageHeight,
						BufferedImage.TYPE_4BYTE_ABGR);
				g2d = cTempAlphaImage.createGraphics();
				if (bPrvImageFlag)
					if (cPrvAlphaImage != null)
						g2d.drawImage(cPrvAlphaImage, 0, 0, null);
					else
						System.out
								.println("ImageRendered: CombineImage(): cPrvAlphaImage == null, bPrvImageFlag = "
										+ bPrvImageFlag);
				if (cMDAlphaImage != null)
					g2d.drawImage(cMDAlphaImage, 0, 0, null);
				g2d.dispose();
			}
			if (bCombineBGImageFlag) {
				if (cBGImage != null) {
					bisCombined = false;
					cCombinedAlphaImage = new BufferedImage(nCombinedImageWidth,
							nCombinedImageHeight, BufferedImage.TYPE_4BYTE_ABGR);
					g2d = cCombinedAlphaImage.createGraphics();
					g2d.drawImage(cBGImage, 0, 0, null);
				} else {
					System.out.println("ImageRendered: CombineImage(): 2, cBGImage == null");
					return false;
				}
			}
			if (bCombineMDAlphaImageFlag) {
				// When the background was drawn, bisCombined was just cleared, so neither branch
				// runs and the overlay lands on the frame's graphics. Without the background flag,
				// a fresh transparent combined image is created for the overlay alone.
				if (bisCombined) {
					bisCombined = false;
					cCombinedAlphaImage = new BufferedImage(nCombinedImageWidth,
							nCombinedImageHeight, BufferedImage.TYPE_4BYTE_ABGR);
					g2d = cCombinedAlphaImage.createGraphics();
				} else if (!bCombineBGImageFlag) {
					bisCombined = false;
					cCombinedAlphaImage = new BufferedImage(nCombinedImageWidth,
							nCombinedImageHeight, BufferedImage.TYPE_4BYTE_ABGR);
					g2d = cCombinedAlphaImage.createGraphics();
				}
				g2d.drawImage(cTempAlphaImage, 0, 0, null);
			}
			bisCombined = true;
			g2d.dispose();
			System.gc();
			return true;
		}
	}; // END class ImageRendered.

	/**
	 * Grid of selectable blocks. sBinaryString holds one character per block, row by row, with '1'
	 * for selected. sHexString packs four blocks per hex digit, with the first block as the most
	 * significant bit; "10000001" corresponds to "81".
	 */
	public class BlockRegion {
		public int		nBlockW				= 0;
		public int		nBlockH				= 0;
		/**
		 * Integer division, so pixels past the last whole block on the right or bottom belong to
		 * no block.
		 */
		public int		nBlockCntW			= 0;
		public int		nBlockCntH			= 0;
		public int		nRegionW			= 0;
		public int		nRegionH			= 0;
		public String	sBinaryString		= "";
		public String	sHexString			= "";
		public int		nBlockCntOfHex		= 4;
		private int		nVal				= 0;

		BlockRegion(int nBlockWidth, int nBlockHeight, int nWidth, int nHeight) {
			nBlockW = nBlockWidth;
			nBlockH = nBlockHeight;
			nBlockCntW = nWidth / nBlockWidth;
			nBlockCntH = nHeight / nBlockHeight;
			nRegionW = nWidth;
			nRegionH = nHeight;
		}

		/**
		 * Clamps x into 0 .. nRegionW-1.
		 */
		public int CheckXRange(int nBlockX) {
			if (nBlockX >= nRegionW)
				nBlockX = nRegionW - 1;
			if (nBlockX < 0)
				nBlockX = 0;
			return nBlockX;
		}

		public int CheckYRange(int nBlockY) {
			if (nBlockY >= nRegionH)
				nBlockY = nRegionH - 1;
			if (nBlockY < 0)
				nBlockY = 0;
			return nBlockY;
		}

		/**
		 * Left pixel of the block containing x; with 8-wide blocks, x=13 gives 8.
		 */
		public int GetBlockMinX(int nBlockX) {
			if (nBlockX < 0)
				nBlockX = 0;
			return (nBlockX / nBlockW) * nBlockW;
		}

		public int GetBlockMinY(int nBlockY) {
			if (nBlockY < 0)
				nBlockY = 0;
			return (nBlockY / nBlockH) * nBlockH;
		}

		/**
		 * Right pixel of the block containing x; with 8-wide blocks, x=13 gives 15.
		 */
		public int GetBlockMaxX(int nBlockX) {
			if (nBlockX > nRegionW)
				nBlockX = nRegionW - 1;
			return (nBlockX / nBlockW + 1) * nBlockW - 1;
		}

		public int GetBlockMaxY(int nBlockY) {
			if (nBlockY > nRegionH)
				nBlockY = nRegionH - 1;
			return (nBlockY / nBlockH + 1) * nBlockH - 1;
		}

		/**
		 * Zeroes every bit and every hex digit while keeping both lengths; length mismatches are
		 * only logged.
		 */
		public void ClearBlockRegion() {
			sBinaryString = sBinaryString.replaceAll("1", "0");
			if (sBinaryString.length() != (nBlockCntW * nBlockCntH))
				System.out.println("BlockRegion: sBinaryString.length() = " + sBinaryString.length() + "; " + sBinaryString);
			char[] c = sHexString.toCharArray();
			for (int i = 0; i < c.length; i++)
				c[i] = '0';
			sHexString = new String(c);
			if (sHexString.length() != ((nBlockCntW * nBlockCntH) / nBlockCntOfHex))
				System.out.println("BlockRegion: sHexString.length() = " + sHexString.length() + "; " + sHexString);
		}

		/**
		 * Rebuilds the bit string from scratch, four bits per digit, left-padded with zeros: "a3"
		 * gives "10100011". A character that is not a hex digit makes parseInt throw
		 * NumberFormatException. Length mismatches are only logged.
		 */
		public void HexToBinaryString(String sHex) {
			String sBinary = "";
			if (sHex.compareTo(sHexString) != 0)
				sHexString = sHex;
			sBinaryString = "";
			for (int i = 0; i < sHex.length(); i++) {
				nVal = Integer.parseInt(String.valueOf(sHex.charAt(i)), 16);
				sBinary = Integer.toBinaryString(nVal);
				if (sBinary.length() < nBlockCntOfHex)
					for (int j = 0; j < (nBlockCntOfHex - sBinary.length()); j++)
						sBinaryString += "0";
				sBinaryString += sBinary;
			}
			if (sHexString.length() != ((nBlockCntW * nBlockCntH) / nBlockCntOfHex))
				System.out.println("BlockRegion: sHexString.length() = " + sHexString.length() + "; " + sHexString);
			if (sBinaryString.length() != (nBlockCntW * nBlockCntH))
				System.out.println("BlockRegion: sBinaryString.length() = " + sBinaryString.length() + "; " + sBinaryString);
		}

		/**
		 * Converts each group of four bits to one lowercase hex digit. The bit string's length
		 * must be a multiple of 4, or the last substring call throws.
		 */
		public void BinaryStringToHex(String sBit) {
			if (sBit.compareTo(sBinaryString) != 0)
				sBinaryString = sBit;
			sHexString = "";
			for (int i = 0; i < sBit.length(); i += nBlockCntOfHex) {
				nVal = Integer.parseInt(sBit.substring(i, i + nBlockCntOfHex), 2);
				sHexString += Integer.toHexString(nVal);
			}
			if (sHexString.length() != ((nBlockCntW * nBlockCntH) / nBlockCntOfHex))
				System.out.println("BlockRegion: sHexString.length() = " + sHexString.length() + "; " + sHexString);
			if (sBinaryString.length() != (nBlockCntW * nBlockCntH))
				System.out.println("BlockRegion: sBinaryString.length() = " + sBinaryString.length() + "; " + sBinaryString);
		}

		/**
		 * The start index comes from the top-left pixel's block row and column. Example with 8x8
		 * blocks and 80 columns: x=8, y=16, w=24, h=16 gives nPos = 2*80+1 = 161, and blocks
		 * 161..163 and 241..243 are set. The hex string is then regenerated to match.
		 */
		public void ConvertAreaToBlock(int nBlockX, int nBlockY, int nBlockWidth, int nBlockHeight) {
			int nCntBlockW = 0;
			int nCntBlockH = 0;
			int nPos = 0;
			nPos = nBlockY / nBlockH * nBlockCntW + nBlockX / nBlockW;
			nCntBlockW = nBlockWidth / nBlockW;
			nCntBlockH = nBlockHeight / nBlockH;
			char[] c = sBinaryString.toCharArray();
			for (int i = 0; i < nCntBlockH; i++) {
				for (int j = nPos + i * nBlockCntW; j < (nPos + i * nBlockCntW + nCntBlockW); j++) {
					if (MD.this.bisMDSelect)
						c[j] = '1';
					else
						c[j] = '0';
				}
			}
			sBinaryString = new String(c);
			if (sBinaryString.length() != (nBlockCntW * nBlockCntH))
				System.out.println("ConvertAreaToBlock: sBinaryString.length() = " + sBinaryString.length() + "; " + sBinaryString);
			this.BinaryStringToHex(sBinaryString);
			if (sHexString.length() != ((nBlockCntW * nBlockCntH) / nBlockCntOfHex))
				System.out.println("ConvertAreaToBlock: sHexString.length() = " + sHexString.length() + "; " + sHexString);
		}
	}

	/**
	 * Used by ReloadBG's wait loops; an interrupt ends only the current sleep.
	 */
	private static void nonsafeSleep(long nTime) {
		try {
			Thread.sleep(nTime);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Modal warning with no parent window; it is also called from the worker threads.
	 */
	public void ShowMessageDialog(String msg) {
		JOptionPane.showMessageDialog(null, msg, "Warning", JOptionPane.WARNING_MESSAGE);
	}

	public void Stop() {
	}

	// Scripting API.
	public String GetMotionDetectionData() {
		return cBlockRegion.sHexString;
	}

	/**
	 * Accepts only a string of exactly the expected hex length. It then either wakes the region
	 * thread from its poll sleep or, if that thread has ended, starts a new one to decode and draw
	 * the data.
	 */
	public void SetMotionDetectionData(String sData, int nLen) {
		if (sData == null || sData.length() == 0)
			return;
		if (sData.length() != (cBlockRegion.nBlockCntW * cBlockRegion.nBlockCntH / cBlockRegion.nBlockCntOfHex))
			return;
		gsRegion1 = sData;
		if (cInitRegionThread.getState() == Thread.State.TIMED_WAITING)
			cInitRegionThread.interrupt();
		else if (cInitRegionThread.getState() == Thread.State.TERMINATED) {
			// After start-up the region thread has ended: run it again for the new data.
			cInitRegionThread = new InitRegionThread();
			cInitRegionThread.start();
		}
	}

	/**
	 * Drops all overlays, zeroes the grid and recombines with the background flag only, so the
	 * plain frame is shown and the next drag starts with no committed selection.
	 */
	public void ClearAllMDMatrix() {
		cImageRendered.ClearAllAlphaImage();
		cBlockRegion.ClearBlockRegion();
		try {
			if (cImageRendered.CombineImage(cBlockRegion.nRegionW, cBlockRegion.nRegionH, true, false, false))
				repaint();
			else
				System.out.println("ClearAllMDMatrix:  CombineImage failed.");
		} catch (OutOfMemoryError oomErr) {
			System.out.println("mouseDragged: " + oomErr);
			System.out.println("mouseDragged: No enough memory for creating Buffered  image.");
			this.ShowMessageDialog("No enough memory for creating Buffered image. Please restart the browser.");
		}
	}

	/**
	 * 0 selects blocks on release; any other value clears them.
	 */
	public void SetMDMouseState(int nMDMouse) {
		if (nMDMouse == 0)
			bisMDSelect = true;
		else
			bisMDSelect = false;
	}

	/**
	 * If no request is pending, it raises one, wakes the fetch thread from its 500 ms sleep and
	 * waits up to 100 x 100 ms for the flag to drop. On timeout it withdraws the request and
	 * returns -1. It then retries combining every 50 ms, up to 200 times. Returns 0 once the
	 * committed selection is shown over the frame, which is the previous frame if decoding failed.
	 */
	public int ReloadBG() {
		int nCount = 0;
		if (!cGetImageThread.bGetImage) {
			cGetImageThread.bGetImage = true;
			if (cGetImageThread.getState() == Thread.State.TIMED_WAITING)
				cGetImageThread.interrupt();
			while ((nCount < 100) && (cGetImageThread.bGetImage)) {
				nonsafeSleep(100);
				nCount++;
			}
			if (nCount >= 100) {
				System.out.println("ReloadBG: nCount = " + nCount);
				cGetImageThread.bGetImage = false;
				return -1;
			}
		}
		try {
			nCount = 0;
			while (nCount < 200) {
				if (cImageRendered.CombineImage(cBlockRegion.nRegionW, cBlockRegion.nRegionH, true, true, true)) {
					repaint();
					break;
				} else {
					System.out.println("ReloadBG:  CombineImage failed.");
				}
				nonsafeSleep(50);
				nCount++;
			}
			if (nCount >= 200) {
				System.out.println("ReloadBG: nCount = " + nCount);
				return -1;
			}
		} catch (OutOfMemoryError oomErr) {
			System.out.println("ReloadBG: " + oomErr);
			System.out.println("ReloadBG: No enough memory for creating Buffered  image.");
			ShowMessageDialog("No enough memory for creating Buffered image. Please restart the browser.");
			return -1;
		}
		return 0;
	}
}; // END class MD extends JApplet.
