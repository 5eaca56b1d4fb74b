/*
 * Records an audio stream and a video stream, each read from its own HTTP response on a
 * SocketChannel, into a ring of AVI files that each cover up to one clock minute. A worker thread
 * runs recordingThread. It waits on a condition until startWriteAVI signals it, then polls both
 * channels with one Selector. It rebuilds framed audio blocks and video frames from partial reads
 * and hands each one, with its timestamp, to writeToAVIFile. writeToAVIFile keeps a separate ring
 * position for audio and for video, opens a slot when a stream enters a new minute, and closes a
 * slot only after both streams have left it. Write results come back as status codes that tell the
 * loop to keep going, reconnect one stream, or stop and restart the whole session.
 */
package record;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The connection fields (clienthost, clientPort, clientPath, clientHTTPAuthorization, imageWidth,
 * imageHeight) and helpers such as sendHTTPGetRequestByChannel, byteArrayIndex, getByteArrayIndex,
 * getHeaderValue and sleep are not declared here, so they come through RecordBaseObject.
 */
public class Recording extends RecordBaseObject {

	/**
	 * Bytes kept after the current video frame; it is only read by the video exception log
	 * message.
	 */
	private int leftoverLength;
	/**
	 * True while a session should run. startWriteAVI sets it under the lock; stopWriteAvi or the
	 * loop itself clears it. It is volatile so the worker thread sees changes made by other
	 * threads.
	 */
	private volatile boolean recordFlag;
	/**
	 * Set by destoryThread; the worker checks it after each wake-up and after each session, then
	 * releases everything and returns.
	 */
	public volatile boolean isDestoryFlag;
	private Lock lock;
	private Condition goRecord;
	private SocketChannel audioChannel;
	private SocketChannel videoChannel;
	private Selector selector;
	/**
	 * When true, the next session start closes and reopens that channel; initCommonParameter sets
	 * both to true, so every session opens fresh connections.
	 */
	private boolean isReconnectAudio;
	private boolean isReconnectVideo;
	/**
	 * Attachment of the key being handled. It is compared with == against the literals; this works
	 * because the keys are registered with those same literal constants and String.toString
	 * returns the string itself.
	 */
	private String channelSeletor;
	/**
	 * Byte patterns searched for in the reassembly buffers to find the start of each audio block
	 * and each mp4/h264 video frame.
	 */
	private byte[] audioSign;
	private byte[] videoSign;
	/**
	 * Full audio block length on the wire: a 40-byte header followed by audioSize payload bytes,
	 * e.g. 1024 + 40 = 1064 for plain PCM.
	 */
	private int AUDIO_SIZE;
	private static final int AVIFILETIME = 60;
	/**
	 * Byte count of the latest channel read, or -1 at end of stream; shared by the audio and video
	 * branches.
	 */
	private int readed;
	private byte[] audioDataBuf;
	private byte[] videoDataBuf;
	private boolean isAudioHttpHeaderOK;
	private boolean isVideoHttpHeaderOK;
	private Aviapi[] AVIWriter;
	private long currentDataSec;
	private long currentDataUsec;
	/**
	 * Video reassembly state: videoFrameBuffer holds videoReadedInBuffer valid bytes,
	 * isVideoHeaderOK tells whether the current frame's header has been parsed, and
	 * videoCurrentIndex is a header length or search start depending on that phase.
	 */
	int videoCurrentIndex;
	int videoReadedInBuffer;
	boolean startVideoStreaming;
	byte[] videoFrameBuffer;
	VideoInfo imageInfo;
	mp4Info mp4Info;
	boolean getDataOK;
	boolean isVideoHeaderOK;
	/**
	 * Audio reassembly state: audioFrameBuffer gathers reads until a signature is found. When a
	 * block straddles reads, isWriteAudio is true, audioFrame holds its first audioCurrentIndex
	 * bytes, and later reads complete it.
	 */
	int audioCurrentIndex;
	boolean startAudioStreaming;
	byte[] audioFrameBuffer;
	byte[] audioFrame;
	boolean isWriteAudio;
	int audioReadedInBuffer;
	AudioInfo audioInfo;
	/**
	 * MJPEG part delimiter, stored with the leading "--"; initAudioParameters resets it to empty.
	 */
	String boundary;
	String audioFormat = "pcm";

	/**
	 * Number of slots in the file ring; the constructor sets it and nothing changes it afterwards.
	 */
	private int aviapiCount;

	// indexes into AVIFile[] for the current and last video/audio file
	private int vLastIndex;
	private int aLastIndex;
	private int vNowIndex;
	private int aNowIndex;

	/**
	 * Status codes from the write path. RECONNECT_AUDIO and RECONNECT_VIDEO reopen one stream;
	 * DISCONNECT and RECONNECT_ALL_AND_SLEEP end the session; RECONNECT_ALL and
	 * RECONNECT_ALL_AND_SLEEP then restart it.
	 */
	private static final int KEEP_GOING = 2;
	private static final int DISCONNECT = 3;
	private static final int RECONNECT_AUDIO = 4;
	private static final int RECONNECT_VIDEO = 5;
	private static final int RECONNECT_ALL = 6;

	private static final int RECONNECT_ALL_AND_SLEEP = 7;
	private static final int DROP_DATA = 8;
	/**
	 * Last status from a write or from the MJPEG size check; after the key loop it decides whether
	 * to sleep and restart.
	 */
	private int RecordStatus;

	/**
	 * Wall-clock milliseconds of the last successful read on each channel, used by
	 * checkTimeOutReconnect.
	 */
	private long videoCurrentTime;
	private long audioCurrentTime;
	/**
	 * Capacity of one video frame copy; initVideoParameters recomputes it from the image size and
	 * makes videoFrameBuffer twice as large.
	 */
	private int suggestBufferSize;

	private class VideoInfo {
		long sec;
		long usec;
		int contentLength;
		int width;
		int height;
		int timeOffsetMin;
	}

	/**
	 * Binary header of an mp4/h264 frame. A frame whose sec and usec are both zero is stored by
	 * getMP4Vol instead of being written.
	 */
	private class mp4Info {
		long sec;
		long usec;
		int contentLength;
		short frameType;
		String dataPath;
		int timeOffsetMin;
	}

	private class AudioInfo {
		long sec;
		long usec;
		short usChannels;
		short usSampleBits;
		int usSampleRate;
		int ulSequenceNumber;
		short usFormat;
		int timeOffsetMin;
	}

	/**
	 * One slot of the file ring. aviOpenTime 0 marks the slot empty. audioFull and videoFull
	 * record that audio or video has moved past this slot, and the file is closed only when both
	 * are set.
	 */
	public class AVIClass {
		public Aviapi AVIWriter = new Aviapi();
		public boolean videoFull = false;
		public boolean audioFull = false;
		public long aviOpenTime = 0;
		public long closingTime;
		public long thelastDataSec = 0;
		public long thelastDataUSsec = 0;
		/**
		 * Set when opening or writing the file fails, so later data for this slot is skipped until
		 * the slot is reopened.
		 */
		public boolean isIgoreData;
		/**
		 * Whether this file has already received mp4Vol with an I-frame.
		 */
		public boolean isWritedVol;

		public AVIClass() {
			closingTime = 0;
			isIgoreData = false;
			isWritedVol = false;
		}
	}

	/**
	 * Payload bytes per audio block; initAudioDecorderParameter sets it for each format.
	 */
	private int audioSize = 1024;
	private String videoType = "mp4"; // mjpg, mp4, h264

	private int prifileID = 1;
	/**
	 * mp4 configuration bytes captured by getMP4Vol (at most 50) and written with the first type-0
	 * frame of each file.
	 */
	private byte[] mp4Vol;
	private boolean isGetVol;
	private int volLeng;

	/**
	 * Frame type treated as a non-I frame; writeToAVIFile treats type 0 as the I-frame that
	 * carries mp4Vol.
	 */
	private short NOT_IFRAME = 1;

	private boolean isStart = false;

	public AVIClass[] AVIFile;

	// callback
	public Object cParent;

	// constructor
	public Recording(String clienthost, String clientPort, String clientPath,
			String clientAuth, int imageWidth, int imageHeight, Object obj,
			String audioFormat) {
		// Stores connection settings, sizes the audio path for the format and creates the lock and
		// condition. The file ring is built later, by initCommonParameter at each session start.
		cParent = obj;

		this.imageHeight = imageHeight;
		this.imageWidth = imageWidth;

		this.clienthost = clienthost;
		this.clientPort = clientPort;
		this.clientPath = clientPath;
		this.audioFormat = audioFormat;
		// The field must be set first because initAudioDecorderParameter reads the audioFormat
		// field, not its argument.
		initAudioDecorderParameter(this.audioFormat);
		System.out.println("init Record.jar AudioFormat: " + audioFormat
				+ "  mp4");

		System.out.println("clientPath :" + clientPath);

		clientHTTPAuthorization = clientAuth;

		recordFlag = false;
		isDestoryFlag = false;
		lock = new ReentrantLock();
		goRecord = lock.newCondition();

		// audio and video start signature
		audioSign = intToByteArray(0xF6010000, true);
		videoSign = intToByteArray(0xF5010000, true);

		mp4Info = new mp4Info();

		// With three slots, audio and video can write to different minute files while an older
		// file waits to be closed.
		aviapiCount = 3;

		// Default frame capacity until initVideoParameters replaces it with
		// getBufferSuggestSize(imageWidth, imageHeight).
		suggestBufferSize = 120 * 1024;
	}

	// msadpcm parameter
	private byte[] decodedData = null;
	private short[] muLawToPcmMap;
	int[] sampleData = null;
	short[] shortData = null;
	private int block_predictor[];
	private static final int stepAdjustTable[] = new int[] { 230, 230, 230, 230, 307, 409, 512, 614, 768, 614, 512,
			409, 307, 230, 230, 230 };
	private static final int AdaptCoeff1[] = new int[] { 256, 512, 0, 192, 240, 460, 392 };
	private static final int AdaptCoeff2[] = new int[] { 0, -256, 0, 64, 0, -208, -232 };

	class ADPCMChannelStatus {
		int predictor;
		short sample1;
		short sample2;
		int coeff1;
		int coeff2;
		int idelta;
	}

	ADPCMChannelStatus[] status = null;

	/**
	 * msadpcm is tested before pcm because "msadpcm" also contains "pcm". A format matching none
	 * of the three keeps the current audioSize. AUDIO_SIZE is always recomputed at the end.
	 */
	public void initAudioDecorderParameter(String format) {
		if (audioFormat.indexOf("msadpcm") != -1) {
			status = new ADPCMChannelStatus[1];
			status[0] = new ADPCMChannelStatus();

			sampleData = new int[1024];
			shortData = new short[1024 / 2];
			decodedData = new byte[1024];
			block_predictor = new int[2];
			// An msadpcm block is a 7-byte header plus 255 data bytes. decodeBlock turns it into 2
			// + 2*255 = 512 samples, which fill shortData and, stored as 16-bit little-endian, the
			// 1024-byte decodedData.
			audioSize = 256 + 6;
		} else if (audioFormat.indexOf("mulaw") != -1) {
			muLawToPcmMap = new short[256];
			decodedData = new byte[1024];
			// Each mu-law byte decodes to one 16-bit sample, so 512 input bytes fill the 1024-byte
			// decodedData.
			audioSize = 512;
			int unsignedIndex = 0;
			for (byte muLaw = -128; muLaw < 127; muLaw++) {
				// The byte widens with its sign, so adding 128 maps -128 onto index 0 and -1 onto
				// index 127.
				unsignedIndex = muLaw;
				unsignedIndex += 128;

				muLawToPcmMap[unsignedIndex] = createMuLawTableEntry(muLaw);
			}
		} else if (audioFormat.indexOf("pcm") != -1) {
			audioSize = 1024;
		}

		AUDIO_SIZE = audioSize + 40;
	}

	// init parameter
	public void initCommonParameter() {
		// Builds a fresh ring of empty slots and resets the shared per-session state. It must run
		// before any write, because writeToAVIFile and closeAllAviFile index AVIFile directly.
		AVIFile = new AVIClass[aviapiCount];
		for (int i = 0; i < aviapiCount; i++) {
			AVIFile[i] = new AVIClass();
			AVIFile[i].aviOpenTime = 0;
		}

		vLastIndex = aviapiCount;
		aLastIndex = aviapiCount;
		// Both streams start at slot 0, whose closingTime of 0 makes the first timestamped write
		// cross over, so the first file actually opens in slot 1.
		vNowIndex = 0;
		aNowIndex = 0;

		currentDataSec = 0;
		currentDataUsec = 0;

		isAudioHttpHeaderOK = false;
		isVideoHttpHeaderOK = false;
		isReconnectAudio = true;
		isReconnectVideo = true;

		readed = 0;
	}

	/**
	 * Each pass of the outer loop is one recording session; the labeled mainloop polls the
	 * selector until that session ends.
	 */
	public void recordingThread() {

		try {

			while (true) {
				// await releases the lock while waiting. Both signalling methods take the same
				// lock, so a signal cannot slip in between the flag test and the wait.
				lock.lock();

				if (!recordFlag) {
					System.out.println("stop record");
					goRecord.await();

					// Every newly started session begins with a clean status.
					RecordStatus = KEEP_GOING;

					System.out.println("start record");
				}
				lock.unlock();

				// After destoryThread wakes the worker, the loop ends here before any connection
				// is made.
				if (isDestoryFlag) {
					break;
				}

				System.out.println("videoType:" + videoType + " prifileID:"
						+ prifileID + " width:" + imageWidth + " height"
						+ imageHeight);

				// Parser state and the file ring are rebuilt before connecting, so nothing from an
				// earlier session carries over.
				initVideoParameters();
				initAudioParameters();

				initCommonParameter();

				if (isReconnectAudio) {
					closeChannelSocket(audioChannel);
					audioChannel = sendHTTPGetRequestByChannel(getAudioSrc(),
							clientHTTPAuthorization, false);
					isReconnectAudio = !isReconnectAudio;
				}

				if (isReconnectVideo) {
					closeChannelSocket(videoChannel);
					videoChannel = sendHTTPGetRequestByChannel(getVideoSrc(),
							clientHTTPAuthorization, false);
					isReconnectVideo = !isReconnectVideo;
				}

				// A new selector is opened for each session. Both channels are registered with the
				// attachment strings that later tell their keys apart.
				selector = Selector.open();

				videoChannel.register(selector, SelectionKey.OP_READ,
						"videoStream");
				audioChannel.register(selector, SelectionKey.OP_READ,
						"audioStream");

				videoCurrentTime = audioCurrentTime = System
						.currentTimeMillis();
				mainloop: while (true) {

					// Waits at most 2 s, so timeouts are still checked when neither stream sends
					// data.
					selector.select(2000);

					Set<SelectionKey> selectedKeys = selector.selectedKeys();

					Iterator<SelectionKey> it = selectedKeys.iterator();

					// With no channel ready, both streams are checked for silence; the result
					// changes nothing, since the key loop below has no keys.
					if (!it.hasNext()) {
						if (checkTimeOutReconnect(selector, videoCurrentTime,
								audioCurrentTime, "") == -1) {
							continue;
						}
					}

					// Keys are handled only while recording is wanted. A stop request leaves the
					// remaining keys and moves on to the shutdown code below.
					while (it.hasNext() && recordFlag) {

						SelectionKey key = it.next();

						// The selector never clears its selected-key set itself, so a key left in
						// it would be handled again on the next pass.
						it.remove();

						if (!key.isReadable()) {
							continue;
						}

						channelSeletor = key.attachment().toString();

						SocketChannel ch = (SocketChannel) key.channel();

						// A stream silent for more than 10 s is reconnected, and its key is
						// skipped because its channel was just replaced.
						if (checkTimeOutReconnect(selector, videoCurrentTime,
								audioCurrentTime, channelSeletor) == -1) {
							continue;
						}

						if (channelSeletor == "audioStream") {
							try {

								// Reads at most audioSize bytes per event; audioDataBuf receives
								// the whole buffer, but only the first readed bytes are valid.
								ByteBuffer buf = ByteBuffer
										.allocate(audioSize);
								buf.clear();
								audioDataBuf = new byte[audioSize];

								if (!ch.isConnected()) {
									continue;
								}

								try {
									readed = ch.read(buf);
								} catch (Exception e) {
									reconnectSocket(selector, "audio");
									continue;
								}

								// End of stream is skipped here; the silence timeout later
								// reconnects the stream.
								if (readed == -1) {
									continue;
								}

								audioCurrentTime = System.currentTimeMillis();

								buf.rewind();
								buf.get(audioDataBuf);

								// Until streaming starts, each read is checked for the HTTP status
								// and the end of the response headers. Data still falls through to
								// the block search below.
								if (!startAudioStreaming) {
									if (!isAudioHttpHeaderOK) {
										isAudioHttpHeaderOK = checkHttpOK(
												audioDataBuf, "200 OK");
									}

									if (isAudioHttpHeaderOK) {
										audioCurrentIndex = byteArrayIndex(
												audioDataBuf,
												"audio/ACAS".getBytes());
										// Only the end-of-headers search decides whether streaming
										// has started.
										audioCurrentIndex = byteArrayIndex(
												audioDataBuf,
												"\r\n\r\n".getBytes());
										if (audioCurrentIndex == -1) {
											continue;
										}
										startAudioStreaming = true;

										try {
											// Minutes west of UTC from the response header, passed
											// to every write; 0 when the header is missing or not
											// a number.
											audioInfo.timeOffsetMin = Integer
													.parseInt(getHeaderValue(
															new String(
																	audioDataBuf),
															"x-tz-minuteswest:"));
										} catch (Exception e) {
											audioInfo.timeOffsetMin = 0;
											System.out
													.println("get time offset fail");
										}
									}
								}

								// Not in the middle of a block: append the read and look for the
								// block signature.
								if (!isWriteAudio) {
									System.arraycopy(audioDataBuf, 0,
											audioFrameBuffer,
											audioReadedInBuffer, readed);
									audioReadedInBuffer += readed;

									audioCurrentIndex = byteArrayIndex(
											audioFrameBuffer, audioSign);

									if (audioCurrentIndex == -1) {
										continue;
									}

									// Too few bytes from the signature to the end: keep the
									// partial block and reuse audioCurrentIndex as its length.
									// Example with PCM: 300 bytes buffered and the signature at
									// 100 give 200 < 1064, so audioFrame gets 200 bytes and
									// audioCurrentIndex becomes 200.
									if (audioReadedInBuffer
											- audioCurrentIndex < AUDIO_SIZE) {
										System.arraycopy(audioFrameBuffer,
												audioCurrentIndex, audioFrame,
												0, audioReadedInBuffer
														- audioCurrentIndex);

										audioCurrentIndex = audioReadedInBuffer
												- audioCurrentIndex;

										isWriteAudio = true;

										continue;
									}

									// A whole block is buffered: copy it out, decode its header
									// and write it.
									System.arraycopy(audioFrameBuffer,
											audioCurrentIndex, audioFrame, 0,
											AUDIO_SIZE);

									parsingAudioParameter(audioInfo,
											audioFrame);

									RecordStatus = writeAudioBlock(audioFrame,
											audioInfo, audioInfo.timeOffsetMin);

									// Any status other than these three falls through and
									// recording continues.
									if (RecordStatus == RECONNECT_AUDIO) {
										reconnectSocket(selector, "audio");
										continue;
									}

									if (RecordStatus == DISCONNECT) {
										recordFlag = false;
										continue;
									}

									if (RecordStatus == RECONNECT_ALL_AND_SLEEP) {
										recordFlag = false;
										continue;
									}

									// Compacts the buffer: bytes after the written block move to
									// the front, and the count shrinks by the signature offset
									// plus AUDIO_SIZE.
									audioCurrentIndex += AUDIO_SIZE;

									byte[] audioBackupBuffer = new byte[audioSize * 3];

									System.arraycopy(audioFrameBuffer,
											audioCurrentIndex, audioBackupBuffer,
											0, audioReadedInBuffer - audioCurrentIndex);

									Arrays.fill(audioFrameBuffer, (byte) 0x30);
									Arrays.fill(audioFrame, (byte) 0x30);

									System.arraycopy(audioBackupBuffer, 0,
											audioFrameBuffer, 0,
											audioReadedInBuffer - audioCurrentIndex);
									audioReadedInBuffer -= audioCurrentIndex;

									isWriteAudio = false;
									continue;
								} else {
									// Completing a split block: a read that still falls short is
									// appended. Otherwise only the missing bytes are taken, and
									// the rest of the read seeds the next search. Example: 200
									// bytes held, AUDIO_SIZE 1064, and a 1024-byte read supply 864
									// bytes and leave 160.
									if (readed < AUDIO_SIZE - audioCurrentIndex) {
										System.arraycopy(audioDataBuf, 0,
												audioFrame, audioCurrentIndex,
												readed);
										audioCurrentIndex += readed;
										continue;
									} else {
										System.arraycopy(audioDataBuf, 0,
												audioFrame, audioCurrentIndex,
												AUDIO_SIZE - audioCurrentIndex);

										parsingAudioParameter(audioInfo,
												audioFrame);

										RecordStatus = writeAudioBlock(
												audioFrame, audioInfo,
												audioInfo.timeOffsetMin);

										if (RecordStatus == RECONNECT_AUDIO) {
											reconnectSocket(selector, "audio");
											continue;
										}

										if (RecordStatus == DISCONNECT) {
											recordFlag = false;
											continue;
										}

										if (RecordStatus == RECONNECT_ALL_AND_SLEEP) {
											recordFlag = false;
											continue;
										}

										Arrays.fill(audioFrameBuffer, (byte) 0x30);
										Arrays.fill(audioFrame, (byte) 0x30);

										System.arraycopy(audioDataBuf,
												AUDIO_SIZE - audioCurrentIndex,
												audioFrameBuffer, 0, readed
														- (AUDIO_SIZE - audioCurrentIndex));

										audioReadedInBuffer = readed
												- (AUDIO_SIZE - audioCurrentIndex);
										isWriteAudio = false;
										continue;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								System.out.println("audio exception: " + e
										+ " videoCurrentIndex:"
										+ videoCurrentIndex);
							}
						} else if (channelSeletor == "videoStream") {
							try {
								// Video reads take at most 1024 bytes and pass through the same
								// response-header detection before going into videoFrameBuffer.
								ByteBuffer buf = ByteBuffer.allocate(1024);
								videoDataBuf = new byte[1024];

								try {
									readed = ch.read(buf);
								} catch (Exception e) {
									reconnectSocket(selector, "video");
									continue;
								}

								if (readed == -1) {
									continue;
								}

								videoCurrentTime = System.currentTimeMillis();
								buf.rewind();
								buf.get(videoDataBuf);

								if (!startVideoStreaming) {
									if (!isVideoHttpHeaderOK) {
										isVideoHttpHeaderOK = checkHttpOK(
												videoDataBuf, "200 OK");
									}
									if (isVideoHttpHeaderOK) {
										int headerIndex = 0;

										// mp4 and h264 streams carry binary frame headers after
										// the response; any other type is parsed as multipart
										// MJPEG with text part headers.
										if (videoType.indexOf("mp4") != -1
												|| videoType.indexOf("h264") != -1) {

											if (videoType.indexOf("mp4") != -1) {
												headerIndex = byteArrayIndex(
														videoDataBuf,
														"video/ACVS".getBytes());
											} else {
												headerIndex = byteArrayIndex(
														videoDataBuf,
														"video/ACVS-H264".getBytes());
											}

											headerIndex = byteArrayIndex(
													videoDataBuf,
													"\r\n\r\n".getBytes());
											if (headerIndex == -1) {
												continue;
											}

											try {
												mp4Info.timeOffsetMin = Integer
														.parseInt(getHeaderValue(
																new String(
																		videoDataBuf),
																"x-tz-minuteswest:"));
											} catch (Exception e) {
												mp4Info.timeOffsetMin = 0;
												System.out
														.println("get time offset fail");
											}

											startVideoStreaming = true;
										} else {
											headerIndex = byteArrayIndex(
													videoDataBuf,
													"boundary=".getBytes());
											if (headerIndex == -1) {
												continue;
											}

											headerIndex = byteArrayIndex(
													videoDataBuf,
													"\r\n\r\n".getBytes());
											if (headerIndex == -1) {
												continue;
											}
											boundary = "--"
													+ getHeaderValue(new String(
															videoDataBuf),
															"boundary=");

											String videoInfo = new String(
													videoDataBuf);
											imageInfo.height = Integer.parseInt(getHeaderValue(
															videoInfo,
															"x-height:"));
											imageInfo.width = Integer.parseInt(getHeaderValue(
															videoInfo,
															"x-width:"));

											// A size different from the configured one is adopted,
											// and the session restarts with RECONNECT_ALL so its
											// buffers are sized for the new dimensions; break
											// leaves the key loop at once.
											if (imageInfo.height != imageHeight
													|| imageInfo.width != imageWidth) {
												imageHeight = imageInfo.height;
												imageWidth = imageInfo.width;

												recordFlag = false;
												RecordStatus = RECONNECT_ALL;
												break;
											}

											if (headerIndex == -1) {
												continue;
											}

											try {
												imageInfo.timeOffsetMin = Integer.parseInt(getHeaderValue(
																videoInfo,
																"x-tz-minuteswest:"));
											} catch (Exception e) {
												imageInfo.timeOffsetMin = 0;
												System.out.println("get time offset fail");
											}

											startVideoStreaming = true;
										}
									}
								}

								// First phase of a frame: find its start, parse its header, and
								// shift the buffer so the frame begins at offset 0.
								if (!isVideoHeaderOK) {
									System.arraycopy(videoDataBuf, 0,
											videoFrameBuffer,
											videoReadedInBuffer, readed);
									videoReadedInBuffer += readed;

									if (videoType.indexOf("mp4") != -1
											|| videoType.indexOf("h264") != -1) {
										videoCurrentIndex = byteArrayIndex(
												videoFrameBuffer, videoSign);
										if (videoCurrentIndex == -1) {
											continue;
										}
										parsingMP4Info(mp4Info, videoFrameBuffer,
												videoCurrentIndex);
									} else {
										videoCurrentIndex = getByteArrayIndex(
												videoFrameBuffer, boundary, 0);
										if (videoCurrentIndex == -1) {
											continue;
										}

										// The result is added to the boundary position, so it is
										// used as an offset from the search start; the extra 4
										// skips the blank line itself.
										int doubleCRLFIndex = getByteArrayIndex(
												videoFrameBuffer, "\r\n\r\n",
												videoCurrentIndex);
										if (doubleCRLFIndex == -1) {
											continue;
										}

										videoCurrentIndex += doubleCRLFIndex;
										videoCurrentIndex += 4; // to image data
																// start

										parsingVideoInfo(imageInfo,
												videoFrameBuffer);
									}

									isVideoHeaderOK = true;

									// After the shift, the mp4/h264 signature sits at 0, while for
									// MJPEG the image data does and the part headers are dropped.
									System.arraycopy(videoFrameBuffer,
											videoCurrentIndex, videoFrameBuffer,
											0, videoReadedInBuffer
													- videoCurrentIndex);

									videoReadedInBuffer -= videoCurrentIndex;

									// Sets where the search for the next frame start begins: past
									// the 40-byte mp4 header when the whole frame is already
									// buffered, otherwise at the end of the buffered data.
									if (videoType.indexOf("mp4") != -1
											|| videoType.indexOf("h264") != -1) {
										if (videoReadedInBuffer >= mp4Info.contentLength) {
											videoCurrentIndex = 40;
										} else {
											videoCurrentIndex = videoReadedInBuffer;
										}
									} else {
										videoCurrentIndex = videoReadedInBuffer;
									}
									continue;
								} else {
									if (getDataOK) {
										getDataOK = false;
										isVideoHeaderOK = false;
										videoCurrentIndex = 0;
										continue;
									}

									// Second phase: append reads until at least contentLength
									// bytes are buffered, then find the next frame start, which
									// bounds the current frame.
									System.arraycopy(videoDataBuf, 0,
											videoFrameBuffer,
											videoReadedInBuffer, readed);
									videoReadedInBuffer += readed;

									int nextImageStartIndex = 0;

									if (videoType.indexOf("mp4") != -1
											|| videoType.indexOf("h264") != -1) {
										if (videoReadedInBuffer < mp4Info.contentLength) {
											continue;
										}

										nextImageStartIndex = getByteArrayIndex(
												videoFrameBuffer, videoSign,
												videoCurrentIndex);
										// A match beyond the buffered bytes is treated as not
										// found yet, and -1 below also waits for more data.
										if (nextImageStartIndex > videoReadedInBuffer) {
											continue;
										}
									} else {
										if (videoReadedInBuffer < imageInfo.contentLength) {
											continue;
										}

										nextImageStartIndex = getByteArrayIndex(
												videoFrameBuffer, this.boundary,
												videoCurrentIndex);
									}

									if (nextImageStartIndex == -1) {
										continue;
									}

									// Bytes from the next frame start onward are saved before
									// writing, so they can become the start of the next frame.
									byte[] videoBackupBuffer = new byte[suggestBufferSize];

									leftoverLength = (videoReadedInBuffer - (nextImageStartIndex + videoCurrentIndex));
									System.arraycopy(videoFrameBuffer,
											nextImageStartIndex
													+ videoCurrentIndex,
											videoBackupBuffer,
											0,
											videoReadedInBuffer
													- (nextImageStartIndex + videoCurrentIndex));

									if (videoType.indexOf("mp4") != -1
											|| videoType.indexOf("h264") != -1) {
										// A frame with a zero timestamp holds configuration data
										// and is stored in mp4Vol rather than written;
										// RecordStatus keeps its earlier value.
										if (mp4Info.sec == 0 && mp4Info.usec == 0) {
											getMP4Vol(videoFrameBuffer, mp4Info.contentLength);
										} else {
											RecordStatus = writeVideoFrame(videoFrameBuffer, mp4Info.contentLength, mp4Info, mp4Info.timeOffsetMin);
										}
									} else {
										RecordStatus = writeVideoFrame(videoFrameBuffer, imageInfo.contentLength, imageInfo, imageInfo.timeOffsetMin);
									}

									if (RecordStatus == RECONNECT_VIDEO) {
										reconnectSocket(selector, "video");
										continue;
									}

									if (RecordStatus == DISCONNECT) {
										recordFlag = false;
										continue;
									}

									if (RecordStatus == RECONNECT_ALL_AND_SLEEP) {
										recordFlag = false;
										continue;
									}

									// Moves the saved bytes to the front and returns to the first
									// phase for the next frame.
									Arrays.fill(videoFrameBuffer, (byte) 0x30);

									System.arraycopy(videoBackupBuffer, 0,
											videoFrameBuffer, 0,
											videoReadedInBuffer
													- (nextImageStartIndex + videoCurrentIndex));

									videoReadedInBuffer -= (nextImageStartIndex + videoCurrentIndex);

									getDataOK = false;
									isVideoHeaderOK = false;
									videoCurrentIndex = 0;
									continue;
								}

							} catch (Exception e) {
								e.printStackTrace();

								System.out.println("video exception: " + e
										+ " videoCurrentIndex:"
										+ videoCurrentIndex
										+ "  videoReadedInBuffer:"
										+ videoReadedInBuffer + " boundary:"
										+ boundary + "  mp4Info.contentLength:"
										+ mp4Info.contentLength
										+ "  videoReadedInBuffer - (imageIndex + videoCurrentIndex):"
										+ leftoverLength);
								System.out.println("videoFrameBuffer:"
										+ new String(videoFrameBuffer));

							}
						}
					}

					// Session end: close both channels, the selector and every open file, then
					// wait in 500 ms steps while both channels still report connected.
					if (!recordFlag) {
						closeChannelSocket(videoChannel);
						closeChannelSocket(audioChannel);
						selector.close();
						closeAllAviFile();

						while (true) {
							if (videoChannel.isConnected()
									&& audioChannel.isConnected()) {
								sleep(500);
								System.out.println("closing....");
							} else {
								break;
							}
						}

						isReconnectAudio = true;
						isReconnectVideo = true;

					} else if (!isDestoryFlag && recordFlag) {
						// still recording: wait for the next selected keys
						continue mainloop;
					}

					// A file-open IOException waits 10 s before the automatic restart.
					if (RecordStatus == RECONNECT_ALL_AND_SLEEP) {
						System.out
								.println("will re-try connect, sleep 10 sec");
						sleep(10 * 1000);
					}

					// Both restart codes turn recording back on, so the outer loop starts a new
					// session without waiting for startWriteAVI. Any other ending leaves
					// recordFlag false, and the thread waits.
					if (RecordStatus == RECONNECT_ALL
							|| RecordStatus == RECONNECT_ALL_AND_SLEEP) {
						recordFlag = true;
						RecordStatus = KEEP_GOING;
					}
					break;
				}

				// Destroy request: release everything and leave the thread.
				if (isDestoryFlag) {
					closeChannelSocket(videoChannel);
					closeChannelSocket(audioChannel);
					selector.close();
					closeAllAviFile();
					break;
				}
			}
		} catch (Exception e) {
			System.out.println("recordingThread:" + e);
			e.printStackTrace();
		}
	}

	/**
	 * Copies the volLeng bytes after the 40-byte header into mp4Vol and rejects lengths that fit
	 * neither array; for example, 60 is refused because mp4Vol holds 50.
	 */
	public void getMP4Vol(byte[] byteBuf, int volLeng) {
		if (volLeng < 0 || volLeng > mp4Vol.length
				|| volLeng > byteBuf.length - 40) {
			System.out.println("getMP4Vol: invalid vol length " + volLeng);
			return;
		}
		System.arraycopy(byteBuf, 40, mp4Vol, 0, volLeng);
		this.volLeng = volLeng;
	}

	/**
	 * mp4 is tested before h264, and any other type uses the MJPEG path. Example: mp4 with profile
	 * 1 gives "/video/ACVS.cgi?profileid=1".
	 */
	public String getVideoSrc() {
		String videoSrc = "";
		if (videoType.indexOf("mp4") != -1) {
			videoSrc = "/video/ACVS.cgi";
		} else if (videoType.indexOf("h264") != -1) {
			videoSrc = "/video/ACVS-H264.cgi";
		} else {
			videoSrc = "/video/mjpg.cgi";
		}

		return videoSrc + "?profileid=" + prifileID;
	}

	/**
	 * Tests msadpcm before mulaw and defaults to the plain audio path.
	 */
	public String getAudioSrc() {
		String audioSrc = "";
		if (audioFormat.indexOf("msadpcm") != -1) {
			audioSrc = "/audio/ACAS-MSADPCM.cgi";
		} else if (audioFormat.indexOf("mulaw") != -1) {
			audioSrc = "/audio/ACAS-ULAW.cgi";
		} else {
			audioSrc = "/audio/ACAS.cgi";
		}

		return audioSrc;
	}

	/**
	 * Closes the socket and then the channel, each only if still open; null is ignored, and an
	 * IOException is only logged.
	 */
	private void closeChannelSocket(SocketChannel ch) {
		try {
			if (ch != null) {
				if (!ch.socket().isClosed()) {
					ch.socket().close();
				}
				if (ch.isOpen()) {
					ch.close();
				}
			}
		} catch (IOException e) {
			System.out.println("closeChannelSocket fail ");
		}
	}

	/**
	 * Reconnects a stream whose last read is more than 10 000 ms old. It returns -1 if any
	 * reconnect happened, else 1. An empty keySelector checks both streams; a stream name checks
	 * only that stream. Example: last video read at 5 000 and now 15 001 give 10 001 > 10 000. The
	 * parameters shadow the fields, so the reset writes this.videoCurrentTime.
	 */
	private int checkTimeOutReconnect(Selector selector, long videoCurrentTime,
			long audioCurrentTime, String keySelector) {

		boolean isTimeout = false;

		long currentTime = System.currentTimeMillis();

		if (currentTime - videoCurrentTime > 10000
				&& (keySelector == "videoStream" || keySelector == "")) {
			System.out.println("video Reconnect, cause checkTimeOutReconnect");
			reconnectSocket(selector, "video");

			this.videoCurrentTime = currentTime;

			isTimeout = true;

			if (keySelector == "videoStream") {
				return -1;
			} else if (keySelector == "") {
				isTimeout = true;
			}
		}

		if (currentTime - audioCurrentTime > 10000
				&& (keySelector == "audioStream" || keySelector == "")) {
			System.out.println("audio Reconnect, cause checkTimeOutReconnect");
			reconnectSocket(selector, "audio");

			this.audioCurrentTime = currentTime;

			if (keySelector == "audioStream") {
				return -1;
			} else if (keySelector == "") {
				isTimeout = true;
			}
		}

		if (isTimeout) {
			return -1;
		} else {
			return 1;
		}

	}

	/**
	 * Resets video parsing and reallocates its buffers from the current image size; runs at each
	 * session start and after each video reconnect.
	 */
	public void initVideoParameters() {
		videoCurrentIndex = 0;
		videoReadedInBuffer = 0;
		startVideoStreaming = false;

		suggestBufferSize = getBufferSuggestSize(imageWidth, imageHeight);
		videoFrameBuffer = new byte[suggestBufferSize * 2];

		imageInfo = new VideoInfo();
		getDataOK = false;
		isVideoHeaderOK = false;

		// Stored configuration data is dropped; volLeng 0 means none is attached until getMP4Vol
		// runs again.
		mp4Vol = new byte[50];
		volLeng = 0;
		isGetVol = false;
	}

	/**
	 * Resets audio parsing and reallocates its buffers; runs at each session start and after each
	 * audio reconnect.
	 */
	public void initAudioParameters() {
		audioCurrentIndex = 0;
		startAudioStreaming = false;
		audioFrameBuffer = new byte[audioSize * 3];
		audioFrame = new byte[AUDIO_SIZE];
		isWriteAudio = false;
		audioReadedInBuffer = 0;
		audioInfo = new AudioInfo();
		boundary = "";
	}

	/**
	 * Fills the writer's parameters for slot there and opens its file. A file that cannot be
	 * created still returns KEEP_GOING, with the slot set to ignore data; only an IOException
	 * returns RECONNECT_ALL_AND_SLEEP.
	 */
	private int aviOpen(int there, long sec, long usec, int timeOffsetMin) {

		Calendar c;

		try {
			AVIFile[there].AVIWriter.ai.audio.nBlockAlign = 2; // bits(16)/8 * channels(1)
			AVIFile[there].AVIWriter.ai.audio.wFormatTag = 1;
			AVIFile[there].AVIWriter.ai.audio.nAvgBytesPerSec = 16000; // sampleRate(8000)*bits(16)/8*channels(1)
			AVIFile[there].AVIWriter.ai.audio.wBitsPerSample = 16; // bit
			AVIFile[there].AVIWriter.ai.fps = 30;
			AVIFile[there].AVIWriter.ai.sec = sec;
			AVIFile[there].AVIWriter.ai.usec = usec;
			AVIFile[there].AVIWriter.ai.mp4.m_mp4para.width = imageWidth;
			AVIFile[there].AVIWriter.ai.mp4.m_mp4para.height = imageHeight;
			AVIFile[there].AVIWriter.ai.audio.nSamplesPerSec = 8000;
			AVIFile[there].AVIWriter.ai.audio.nChannels = 1;

			AVIFile[there].AVIWriter.ai.audio.cbSize = 32;
			// Timestamps are in milliseconds: sec 100 and usec 250000 give 100250.
			AVIFile[there].AVIWriter.ai.vts = AVIFile[there].AVIWriter.ai.sec * 1000
					+ usec / 1000;
			AVIFile[there].AVIWriter.ai.first_video_frame_time_stamp = AVIFile[there].AVIWriter.ai.vts;

			AVIFile[there].aviOpenTime = sec;

			c = Calendar.getInstance();
			c.setTimeInMillis(AVIFile[there].AVIWriter.ai.sec * 1000);

			Date d = c.getTime();
			SimpleDateFormat sdf = new SimpleDateFormat("ss");
			// Example: opened at a timestamp whose second is 15, closingTime becomes sec + 44, and
			// data stamped after it crosses to the next slot.
			String s = sdf.format(d);

			// close at the end of the current minute
			AVIFile[there].closingTime = sec
					+ (60 - Integer.parseInt(s) - 1);

			// aviOpenTime is reset on failure so the slot counts as empty again.
			if (AVIFile[there].AVIWriter.aviOpen(AVIFile[there].AVIWriter.ai,
					clientPath, timeOffsetMin, audioFormat, videoType) == -1) {
				AVIFile[there].aviOpenTime = 0;

				System.out
						.println("create folder or file fail, will stop record at this file");

				showRecordFailMsg(AVIFile[there].AVIWriter.ai.fileName);

				AVIFile[there].isIgoreData = true;
				return KEEP_GOING;
			}

			AVIFile[there].isIgoreData = false;

			// A successful open hides any earlier disk error message.
			hindRecordFailMsg();

		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("cause by Recoroding, aviOpen Exception, maybe disc writing error, restart record and reconnect: "
					+ e);
			return (RECONNECT_ALL_AND_SLEEP);
		}

		return KEEP_GOING;
	}

	private int writeVideoFrame(byte[] videoFrameBuffer, int frameSize,
			VideoInfo imageInfo, int timeOffsetMin) {
		// Copies one MJPEG image from the start of the buffer and writes it as video with
		// NOT_IFRAME. An out-of-range size drops the frame, and write exceptions also return
		// KEEP_GOING.
		byte[] buf = new byte[suggestBufferSize];

		if (frameSize < 0 || frameSize > buf.length
				|| frameSize > videoFrameBuffer.length) {
			System.out.println("writeVideoFrame: invalid frame size " + frameSize + ", frame dropped");
			return KEEP_GOING;
		}

		System.arraycopy(videoFrameBuffer, 0, buf, 0, frameSize);

		currentDataSec = imageInfo.sec;
		currentDataUsec = imageInfo.usec;

		int writeStatus = 0;
		try {
		writeStatus = writeToAVIFile(buf, currentDataSec, currentDataUsec,
				'V', frameSize, timeOffsetMin, NOT_IFRAME, 0);
		}catch (Exception e){
			System.out.println("writeVideoFrame fail, will keep going,  Exception:"+e);
			writeStatus = KEEP_GOING;
		}
		
		return writeStatus;

	}

	private int writeVideoFrame(byte[] videoFrameBuffer, int frameSize,
			mp4Info imageInfo, int timeOffsetMin) {
		// Like the MJPEG version, but the payload starts after the 40-byte header and the header's
		// frame type is passed on.
		byte[] buf = new byte[suggestBufferSize];

		if (frameSize < 0 || frameSize > buf.length
				|| frameSize > videoFrameBuffer.length - 40) {
			System.out.println("writeVideoFrame: invalid frame size " + frameSize + ", frame dropped");
			return KEEP_GOING;
		}

		System.arraycopy(videoFrameBuffer, 40, buf, 0, frameSize);

		currentDataSec = imageInfo.sec;
		currentDataUsec = imageInfo.usec;

		int writeStatus = 0;
		try {
		writeStatus = writeToAVIFile(buf, currentDataSec, currentDataUsec,
				'V', frameSize, timeOffsetMin, imageInfo.frameType, 0);
		}catch(Exception e){
			System.out.println("writeVideoFrame fail, will keep going,  Exception:"+e);
			writeStatus = KEEP_GOING;
		}
		
		return writeStatus;
	}

	// decodes and writes one audio block
	private int writeAudioBlock(byte[] audioFrame, AudioInfo audioInfo,
			int timeOffsetMin) {
		// Takes the payload after the 40-byte header. mu-law and msadpcm are decoded into the
		// shared decodedData first; plain PCM is written as is. Exceptions are logged and reported
		// as KEEP_GOING.
		byte[] audioBuf = new byte[audioSize];

		System.arraycopy(audioFrame, 40, audioBuf, 0, audioSize);

		currentDataSec = audioInfo.sec;
		currentDataUsec = audioInfo.usec;

		int writeStatus = 0;

		try {

			if (audioFormat.indexOf("mulaw") != -1) {
				byte[] pcmDataBuf = muLawDecode(audioBuf);

				writeStatus = writeToAVIFile(pcmDataBuf, currentDataSec,
						currentDataUsec, 'A', pcmDataBuf.length, timeOffsetMin,
						NOT_IFRAME, audioInfo.ulSequenceNumber);
			} else if (audioFormat.indexOf("msadpcm") != -1) {
				
				decodeBlock(1, audioBuf, shortData, audioSize);
				// Each 16-bit sample is stored low byte first; -2 becomes 0xFE followed by 0xFF.
				for (int i = 0; i < 1024 / 2; i++) {
					decodedData[2 * i] = (byte) (shortData[i] & 0x00ff);
					decodedData[2 * i + 1] = (byte) (shortData[i] >> 8);
				}
				
				writeStatus = writeToAVIFile(decodedData, currentDataSec,
						currentDataUsec, 'A', decodedData.length, timeOffsetMin,
						NOT_IFRAME, audioInfo.ulSequenceNumber);

			} else {
				writeStatus = writeToAVIFile(audioBuf, currentDataSec,
						currentDataUsec, 'A', audioSize, timeOffsetMin,
						NOT_IFRAME, audioInfo.ulSequenceNumber);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("writeAudioBlock fail,will keep going Exception:"+e);
			writeStatus = KEEP_GOING;
		}

		return writeStatus;
	}

	// write data
	public int writeToAVIFile(byte[] buf, long sec, long usec, char type,
			int size, int timeOffsetMin, short frameType, int sequenceNumber) {

		// Uses the slot of the data's own stream and moves that stream to the next slot once the
		// timestamp passes closingTime. It returns a reconnect code for stale data,
		// RECONNECT_ALL_AND_SLEEP when opening throws, and KEEP_GOING otherwise, even after write
		// errors.
		int now = 0;

		if (type == 'A') {
			now = aNowIndex;
		} else {
			now = vNowIndex;
		}

		// Data more than 2 s older than the slot's open time gets the stream reconnected instead
		// of written.
		if (isOldData(sec, now)) {

			System.out.println("reconnect cause old data,type: " + type);

			if (type == 'A') {
				return RECONNECT_AUDIO;
			}

			return RECONNECT_VIDEO;
		}

		// Crossing: mark this stream done with its slot (closing the file if the other stream is
		// done too), then advance this stream only.
		if (isCrossWriteAvi(sec, AVIFile[now].closingTime)) {

			checkAndClose(now, sec, usec, type, frameType);

			int n2 = nextIndex(now);
			int n3 = nextIndex(n2);

			if (AVIFile[n3].aviOpenTime < sec
					&& AVIFile[n3].aviOpenTime != 0) {
				System.out.println("cross two block");
			}

			if (type == 'A') {
				aLastIndex = now;
				aNowIndex = nextIndex(now);
				now = aNowIndex;
			} else {
				vLastIndex = now;
				vNowIndex = nextIndex(now);
				now = vNowIndex;
			}

			// The first stream to reach a slot opens it, and the other finds it open. If this
			// stream already marked the slot full, the ring has wrapped, so the old file is closed
			// and reopened.
			if (isAVIFileEmpty(now)) {
				if (aviOpen(now, sec, usec, timeOffsetMin) == RECONNECT_ALL_AND_SLEEP) {
					System.out
							.println("open fail! close by isAVIFileEmpty function, will restart and sleep");
					return RECONNECT_ALL_AND_SLEEP;
				}
			} else if (isOldBuffer(type, now)) { // now buffer is full
				aviClose(now);

				if (aviOpen(now, sec, usec, timeOffsetMin) == RECONNECT_ALL_AND_SLEEP) {
					System.out
							.println("open fail! close by isOldBuffer function,will restart and sleep");
					return RECONNECT_ALL_AND_SLEEP;
				}
			}
		}
		
		// An earlier open or write failure on this slot: drop data until it is reopened.
		if(AVIFile[now].isIgoreData){
			return KEEP_GOING;
		}

		try {
			AVIFile[now].AVIWriter.ai.usec = usec;
			AVIFile[now].AVIWriter.ai.sec = sec;
			AVIFile[now].AVIWriter.ai.vts = sec * 1000 + usec / 1000;
			AVIFile[now].AVIWriter.ai.seq = sequenceNumber;

			// In mp4 mode, NOT_IFRAME video frames are dropped until the file has received its
			// configuration data.
			if (videoType.indexOf("mp4") != -1) {
				if (!AVIFile[now].isWritedVol && type == 'V'
						&& frameType == NOT_IFRAME) {
					return KEEP_GOING;
				}
			}

			if (type == 'A') {
				// write audio
				AVIFile[now].AVIWriter.aviAudioWrite(AVIFile[now].AVIWriter.ai, buf, size);
			} else {
				// write video
				if (videoType.indexOf("mp4") != -1) {
					// The first type-0 frame in a file carries mp4Vol and marks the file as having
					// it.
					if (frameType == 0 && type == 'V'
							&& !AVIFile[now].isWritedVol) {
						AVIFile[now].AVIWriter.aviVideoWrite(AVIFile[now].AVIWriter.ai, buf,
								size, mp4Vol, volLeng);
						AVIFile[now].isWritedVol = true;
					} else {
						AVIFile[now].AVIWriter.aviVideoWrite(AVIFile[now].AVIWriter.ai, buf,
								size, null, 0);
					}
				} else {
					// write jpeg
					AVIFile[now].AVIWriter.aviVideoWrite(AVIFile[now].AVIWriter.ai, buf,
							size, null, 0);
				}
			}

			// Kept so aviClose can stamp the file with its last data time.
			AVIFile[now].thelastDataSec = sec;
			AVIFile[now].thelastDataUSsec = usec;
			
		} catch (IOException e) {
			// A write error stops further data to this slot and shows the disk error message, but
			// recording continues.
			AVIFile[now].isIgoreData = true;
			showRecordFailMsg(AVIFile[now].AVIWriter.ai.fileName);
			
			e.printStackTrace();
			System.out.println("Exception cause by writing File, will keep trying,data my be drop, data type="
							+ type + "  writeToAVIFile  Exception: " + e + " index:"+now);
		}
		
		return KEEP_GOING;
	}

	/**
	 * True when this stream already left the slot, which means it has come around the ring to a
	 * file still open.
	 */
	private boolean isOldBuffer(char type, int now) {
		if (type == 'A') {
			if (AVIFile[now].audioFull) {
				return true;
			}
		} else {
			if (AVIFile[now].videoFull) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: aviOpenTime 1000 and sec 997 give -3 < -2, so the data is old. An empty slot has
	 * aviOpenTime 0, so no positive sec counts as old there.
	 */
	private boolean isOldData(long sec, int now) {
		if ((sec - AVIFile[now].aviOpenTime) < -2) {
			return true;
		}

		return false;
	}

	private boolean isAVIFileEmpty(int now) {
		if (AVIFile[now].aviOpenTime == 0) {
			return true;
		}

		return false;
	}

	/**
	 * The flag is set only for an open slot; the file is closed once both streams have left it.
	 */
	private void checkAndClose(int index, long sec, long usec, char type,
			short iFrame) {
		if (AVIFile[index].aviOpenTime != 0) {
			if (type == 'A') {
				AVIFile[index].audioFull = true;
			} else {
				AVIFile[index].videoFull = true;
			}
		}

		if (AVIFile[index].audioFull && AVIFile[index].videoFull) {
			aviClose(index);
		}
	}

	/**
	 * Strictly greater, so data in the closing second itself still goes to this slot.
	 */
	private boolean isCrossWriteAvi(long sec, long closingTime) {
		boolean isCross = false;

		if (sec > closingTime) {
			isCross = true;
		}

		return isCross;
	}

	/**
	 * Ring successor; with three slots the order is 0, 1, 2, 0.
	 */
	private int nextIndex(int now) {
		if (now == aviapiCount - 1) {
			now = 0;
		} else {
			now += 1;
		}

		return now;
	}

	/**
	 * Ring predecessor; 0 wraps to aviapiCount - 1.
	 */
	private int frontIndex(int now) {
		if (now == 0) {
			now = aviapiCount - 1;
		} else {
			now -= 1;
		}

		return now;
	}

	/**
	 * Replaces one stream's channel, registers it with the same selector and resets that stream's
	 * parser, leaving the other stream alone. type is compared by reference, and any value but the
	 * literal "video" reconnects audio. Failures are only logged.
	 */
	public void reconnectSocket(Selector selector, String type) {
		try {
			
			if (type == "video") {
				closeChannelSocket(videoChannel);
				videoChannel = sendHTTPGetRequestByChannel(getVideoSrc(),
						clientHTTPAuthorization, false);
				videoChannel.register(selector, SelectionKey.OP_READ,
						"videoStream");

				initVideoParameters();

				System.out.println("video Reconnect OK");
			} else {
				closeChannelSocket(audioChannel);
				audioChannel = sendHTTPGetRequestByChannel(getAudioSrc(),
						clientHTTPAuthorization, false);
				audioChannel.register(selector, SelectionKey.OP_READ,
						"audioStream");

				initAudioParameters();

				System.out.println("audio reconnect OK");
			}
		} catch (Exception e) {
			
			System.out.println("reconnectSocket Exception:"+e);
			
		}
	}

	// parses the header fields of an audio block
	public static void parsingAudioParameter(AudioInfo audioInfo,
			byte[] audioFrame) {
		// Fields sit at fixed offsets of the 40-byte block header: sequence at 12, seconds at 16,
		// microseconds at 20, and 16-bit format, channels and sample bits at 28, 30 and 32. The
		// frame needs at least 34 bytes.
		byte[] tmp1 = new byte[4];
		byte[] tmp2 = new byte[2];

		System.arraycopy(audioFrame, 12, tmp1, 0, 4);
		audioInfo.ulSequenceNumber = byte2int(tmp1);

		System.arraycopy(audioFrame, 16, tmp1, 0, 4);
		audioInfo.sec = byte2long(tmp1);

		System.arraycopy(audioFrame, 20, tmp1, 0, 4);
		audioInfo.usec = byte2long(tmp1);

		System.arraycopy(audioFrame, 28, tmp2, 0, 2);
		audioInfo.usFormat = byte2short(tmp2);

		System.arraycopy(audioFrame, 30, tmp2, 0, 2);
		audioInfo.usChannels = byte2short(tmp2);

		System.arraycopy(audioFrame, 32, tmp2, 0, 2);
		audioInfo.usSampleBits = byte2short(tmp2);
	}

	/**
	 * Stamps the file with its last data time, ending the video timeline at the next whole second.
	 * The slot is reset to empty before the writer closes the file, so it stays reset even if the
	 * close throws.
	 */
	private void aviClose(int there) {

		long sec = AVIFile[there].thelastDataSec;
		long usec = AVIFile[there].thelastDataUSsec;

		try {

			AVIFile[there].AVIWriter.ai.sec = sec;
			AVIFile[there].AVIWriter.ai.usec = usec;
			AVIFile[there].AVIWriter.ai.vts = sec * 1000 + usec / 1000;
			// Example: sec 1000 gives an end stamp of 1001000 ms.
			AVIFile[there].AVIWriter.ai.end_video_frame_time_stamp = (AVIFile[there].AVIWriter.ai.sec + 1) * 1000;

			AVIFile[there].audioFull = false;
			AVIFile[there].videoFull = false;
			AVIFile[there].isWritedVol = false;
			AVIFile[there].aviOpenTime = 0;
			AVIFile[there].closingTime = 0;
			AVIFile[there].thelastDataSec = 0;
			AVIFile[there].thelastDataUSsec = 0;

			AVIFile[there].AVIWriter.aviClose(AVIFile[there].AVIWriter.ai);
		} catch (IOException e) {
			System.out.println("aviClose Exception: " + e);
		}
	}

	/**
	 * Empty slots are skipped; AVIFile must already exist, which initCommonParameter guarantees.
	 */
	public void closeAllAviFile() {
		for (int i = 0; i < aviapiCount; i++) {
			if (AVIFile[i].aviOpenTime != 0) {
				aviClose(i);
			}
		}
	}

	// little-endian
	public static int byte2int(byte[] res) {
		// Example: bytes 0x10, 0x27, 0, 0 give 10000.
		return (res[3] & 0xff) << 24 | (res[2] & 0xff) << 16
				| (res[1] & 0xff) << 8 | res[0] & 0xff;
	}

	/**
	 * The high byte keeps its sign: 0x00, 0xFF give -256, and 0xFF, 0x7F give 32767.
	 */
	public static short byte2short(byte[] b) {
		return (short) (b[1] * 256 + (b[0] & 0xff));
	}

	// little-endian, unsigned
	public static long byte2long(byte[] res) {
		// Four 0xFF bytes give 4294967295 rather than -1.
		return (res[3] & 0xffL) * 16777216L + (res[2] & 0xffL) * 65536L
				+ (res[1] & 0xffL) * 256 + (res[0] & 0xff);
	}

	/**
	 * Parses the part's text headers in order; the first missing or bad value is logged and leaves
	 * the fields after it unchanged.
	 */
	private void parsingVideoInfo(VideoInfo imageInfo, byte[] videoData) {
		try {
			String videoInfo = new String(videoData);

			imageInfo.sec = Long.parseLong(getHeaderValue(videoInfo,
					"x-ts-sec:"));
			imageInfo.usec = Long.parseLong(getHeaderValue(videoInfo,
					"x-ts-usec:"));
			imageInfo.contentLength = Integer.parseInt(getHeaderValue(
					videoInfo, "Content-Length:"));
		} catch (Exception e) {

			System.out.println("parsingVideoInfo Error!!!!!!    data: "
					+ new String(videoData));

		}
	}

	/**
	 * Offsets are counted from the signature position: length at 8, seconds at 16, microseconds at
	 * 20, frame type at 28.
	 */
	private void parsingMP4Info(mp4Info imageInfo, byte[] videoData, int start) {
		imageInfo.contentLength = byte2int(Arrays.copyOfRange(videoData, 8
				+ start, 12 + start));

		imageInfo.sec = byte2long(Arrays.copyOfRange(videoData, 16 + start,
				20 + start));
		imageInfo.usec = byte2long(Arrays.copyOfRange(videoData, 20 + start,
				24 + start));
		imageInfo.frameType = byte2short(Arrays.copyOfRange(videoData,
				28 + start, 30 + start));
		imageInfo.dataPath = clientPath;
	}

	/**
	 * Tests for key anywhere in the buffer decoded with the platform charset, not only in the
	 * status line.
	 */
	private boolean checkHttpOK(byte[] byteBuf, String key) {
		String httpOKStr = new String(byteBuf);

		boolean isOK = false;

		if (httpOKStr.indexOf(key) != -1) {
			isOK = true;
		}

		return isOK;
	}

	/**
	 * Parameters are set before signalling so the new session uses them. Signalling needs the lock
	 * held, and setting recordFlag under it pairs with the worker's check-then-await.
	 */
	public void startWriteAVI(int profile, String videoType, int width,
			int height) {
		this.videoType = videoType.trim();

		this.prifileID = profile;
		this.imageWidth = width;
		this.imageHeight = height;

		lock.lock();
		recordFlag = true;
		goRecord.signal();
		lock.unlock();
	}

	/**
	 * No lock is taken; the worker sees the volatile flag during its next key or select pass,
	 * shuts the session down and waits again.
	 */
	public void stopWriteAvi() {
		recordFlag = false;

		System.out.println("set recordFlag= " + recordFlag);
	}

	/**
	 * The flag is set before signalling, so a waiting worker wakes and exits; a running session
	 * ends after its current select pass.
	 */
	public void destoryThread() {
		isDestoryFlag = true;

		lock.lock();
		goRecord.signal();
		lock.unlock();
	}

	/**
	 * Takes effect at the next aviOpen, which passes clientPath to the writer.
	 */
	public void setRecordPath(String path) {
		this.clientPath = path;
		System.out.println("recording setPath=" + this.clientPath);
	}

	public void testReconnect() {
	}

	/**
	 * Passes the failed file name to callJavaScriptAPI together with cParent.
	 */
	public void showRecordFailMsg(String filename) {
		String[] param = new String[1];
		param[0] = filename;
		callJavaScriptAPI("showDiscWritingError", param, cParent);
	}

	/**
	 * Passes the literal "filename", not a real name.
	 */
	public void hindRecordFailMsg() {
		String[] param = new String[1];
		param[0] = "filename";
		callJavaScriptAPI("hideDiscWritingError", param, cParent);
	}

	/**
	 * Writes two bytes per input byte into the shared decodedData, so input may be at most 512
	 * bytes. It returns that same array, which the next call overwrites.
	 */
	private byte[] muLawDecode(byte[] b) {
		for (int i = 0; i < b.length; i++) {
			int unsignedIndex = b[i];
			unsignedIndex += 128;

			decodedData[2 * i] = (byte) (muLawToPcmMap[unsignedIndex] & 0x00ff);
			decodedData[2 * i + 1] = (byte) (muLawToPcmMap[unsignedIndex] >> 8);
		}

		return decodedData;
	}

	/**
	 * Example: muLaw -128 widens to 0xFFFFFF80; inverted that is 127, so seg = 7 + 3 = 10, t = 31
	 * << 10 - 132 = 31612, and bit 0x80 is clear, giving -31612.
	 */
	private short createMuLawTableEntry(int i) {
		int t;
		int seg;

		i = ~i;
		seg = ((i & 0x70) >> 4) + 3;
		t = (((i & 0x0F) + 0x10) << seg) - 132;

		return (short) (((i & 0x80) != 0) ? t : -t);

	}

	/**
	 * Decodes one block using status[0] only; nchans only changes the header size. The header
	 * holds a predictor index clipped to 0..6 for the seven coefficient pairs, then little-endian
	 * idelta, sample1 and sample2. sample2 is output first. With blocksize 262, n = 255 bytes add
	 * 510 samples, 512 in all.
	 */
	public void decodeBlock(int nchans, byte[] data, short[] samples,
			int blocksize) {
		int idx = 0;
		int n;
		n = blocksize - 7 * nchans;
		block_predictor[0] = clip(data[idx++], 0, 6);
		block_predictor[1] = 0;
		status[0].idelta = ((data[idx] & 0xFF) | (data[idx + 1] << 8 & 0xFF00));
		idx += 2;
		status[0].coeff1 = AdaptCoeff1[block_predictor[0]];
		status[0].coeff2 = AdaptCoeff2[block_predictor[0]];
		status[0].sample1 = (short) ((data[idx] & 0xFF) | (data[idx + 1] << 8 & 0xFF00));
		idx += 2;
		status[0].sample2 = (short) ((data[idx] & 0xFF)
				| (data[idx + 1] << 8 & 0xFF00));
		idx += 2;
		int sridx = 0;
		samples[sridx++] = status[0].sample2;
		samples[sridx++] = status[0].sample1;
		// each remaining byte holds two nibbles, high nibble first
		for (; n > 0; n--) {
			samples[sridx++] = adpcm_ms_expand_nibble(status[0],
					(char) (data[idx] >> 4 & 0xF));

			samples[sridx++] = adpcm_ms_expand_nibble(status[0],
					(char) (data[idx] & 0xF));
			idx++;
		}
	}

	/**
	 * Predicts from the last two samples and adds the nibble as a signed 4-bit step (0x9 means -7)
	 * times idelta, clamped to 16 bits. It then scales idelta by stepAdjustTable over 256, with a
	 * floor of 16. Example: idelta 16 and nibble 0 give 230*16>>8 = 14, raised to 16.
	 */
	private short adpcm_ms_expand_nibble(ADPCMChannelStatus c, char nibble) {
		int predictor;
		predictor = ((c.sample1 * c.coeff1) + (c.sample2 * c.coeff2)) / 256;
		predictor += ((nibble & 0x08) > 0 ? (nibble - 0x10) : (nibble))
				* c.idelta;
		c.sample2 = c.sample1;
		c.sample1 = (short) CLAMP_TO_SHORT(predictor);
		c.idelta = (stepAdjustTable[nibble] * c.idelta) >> 8;
		if (c.idelta < 16)
			c.idelta = 16;
		return c.sample1;
	}

	/**
	 * Example: 40000 becomes 32767 and -40000 becomes -32768.
	 */
	private int CLAMP_TO_SHORT(int value) {
		if (value > 32767)
			value = 32767;
		else if (value < -32768)
			value = -32768;
		return (value);
	}

	/**
	 * Example: a predictor byte of -3 clips to 0 and 9 clips to 6.
	 */
	private int clip(int value, int low, int high) {
		if (value < low)
			return low;
		if (value > high)
			return high;
		return value;
	}
}
