/*
 * Three nested incident types talk to a device over HTTP at an IP address taken from login
 * parameters. Login puts the user name and password into a login string, passes it through
 * FrankCrypt.frankEncrypt, sends it as a query parameter and keeps the "Session" response header.
 * Snapshot and Live cast their login to this Login and send that session back as a request header,
 * so they rely on a Login whose onPerform has already stored it. Snapshot downloads one picture
 * into a byte array. Live opens a streaming request and, on an executor thread, splits the stream
 * into framed packets that go into audio or video queues.
 */
package com.nordatra.ipctester.base.network;

import android.os.Bundle;
import android.util.Log;

import com.nordatra.ipctester.base.media.DataPacket;
import com.nordatra.ipctester.base.utils.FrankCrypt;
import com.nordatra.ipctester.base.utils.RecycleQueue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;

import org.apache.http.conn.ConnectTimeoutException;

public class PieCake {
    
    private static final String TAG =  PieCake.class.getSimpleName();
    
    /**
     * When true, the guarded Log.d and Log.i calls run; the Log.v in onDoStart and the Log.e in
     * run are not guarded.
     */
    private static final boolean DEBUG = true;
    
    /**
     * Performs the login request and holds the session value that Snapshot and Live read through
     * getSession().
     */
    public static class Login extends Incidents.BaseLogin {
        
        private static final String FIELD_SESSION = "Session";
        
        private static final String LOGIN_STRING = "PieCake:@USERNAME@:@PASSWORD@";
        
        private static final String LOGIN_URL = "http://@IP ADDRESS@/PieCake/Login?authorization=@LOGIN@";
        
        /**
         * Stays null until a request returns HTTP 200, and keeps its old value when a request
         * fails.
         */
        private String mSession;
        
        public Login(ExecutorService service, Bundle params) {
            super(service, params);
        }
        
        public String getSession() {
            return mSession;
        }

        @Override
        protected boolean onPerform(Incidents.IncidentData data) {
            HttpURLConnection urlConn = null;
            
            // Get the username and password
            String userName = getParamsHelper()
                    .getString(LoginParamsHelper.KEY_IPADDR_USER_NAME);
            // All three parameters are read from the same params helper: the user name, the
            // password and, further down, the IP address.
            String password = getParamsHelper()
                    .getString(LoginParamsHelper.KEY_IPADDR_PASSWORD);

            // Replace the user name and password placeholder in the login string
            String loginStr = LOGIN_STRING.replace("@USERNAME@", userName)
                    .replace("@PASSWORD@", password);

            // Encrypt the login string
            String encryptedStr = FrankCrypt.frankEncrypt(loginStr);

            // Replace the login string placeholder in the URL.
            String urlString = LOGIN_URL.replace("@LOGIN@", encryptedStr);

            // Set the IP address.
            String ipAddress = getParamsHelper().getString(LoginParamsHelper.KEY_IPADDR);

            urlString = urlString.replace("@IP ADDRESS@", ipAddress);
            // new URL throws MalformedURLException, which is an IOException, so a bad IP string
            // ends in the catch block with ERROR_UNKNOWN.
            try {

                // Initialize the URL
                URL url = new URL(urlString);

                // Open the connection
                urlConn = (HttpURLConnection) url.openConnection();

                // Set timeout threshold to 3 seconds.
                urlConn.setReadTimeout(3000);

                // Set connection timeout threshold to 5 seconds.
                urlConn.setConnectTimeout(5000);

                urlConn.setDoInput(true); // Enable receiving data

                // Connect to the target.
                urlConn.connect();

                // HttpURLConnection returns -1 when the reply has no valid HTTP status line; that
                // case is reported as ERROR_RESPOND_INVALID, and any other non-200 code as
                // ERROR_UNKNOWN.
                int responseCode = urlConn.getResponseCode();

                if (DEBUG) {

                    Log.d(TAG, "Login Respon code is " + responseCode);
                }
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    if (responseCode == -1) {
                        setErrorCode(ErrorCode.ERROR_RESPOND_INVALID);
                        return false;
                    }
                    setErrorCode(ErrorCode.ERROR_UNKNOWN);
                    return false;
                }

                // Read the HTTP header named "Session".
                mSession = urlConn.getHeaderField(FIELD_SESSION);

            } catch (IOException e1) {

                // A timeout calls setErrorCode twice, first with ERROR_UNKNOWN and then with
                // ERROR_CONNECT_TIMEOUT.
                setErrorCode(ErrorCode.ERROR_UNKNOWN);
                if (e1 instanceof SocketTimeoutException) {
                    setErrorCode(ErrorCode.ERROR_CONNECT_TIMEOUT);
                }
                e1.printStackTrace();
                return false;
            } finally {

                // Disconnect the target
                if (urlConn != null) {
                    // The finally block runs on every exit from the try, including the early
                    // returns for non-200 codes.
                    urlConn.disconnect();
                }
            }

            // Success does not depend on the header being present; if there is no "Session"
            // header, mSession becomes null and is sent on later requests as is.
            return true;
        }
        
        @Override
        protected void onIncidentGone(Incidents.IncidentData data) {
            super.onIncidentGone(data);
            if (DEBUG) {
                Log.d(TAG, "login incident gone");
            }
        }
    }
    
    /**
     * Fetches a single picture from the device, using the session of the login it was given.
     */
    public static class Snapshot extends Incidents.BaseSnapshot {
        
        private static final String SNAPSHOT_URL = "http://@IP ADDRESS@/PieCake/live/picture";
        
        /**
         * Null until onPerform succeeds; afterwards it holds exactly the bytes read, with no
         * padding.
         */
        private byte[] mBuffer;
        
        private int mChannel;
        
        /**
         * A caller-supplied object that is handed back unchanged by getTag().
         */
        private Object mTag;
        
        public Snapshot(ExecutorService service, Incidents.BaseLogin login, int channel, Object tag) {
            super(service, login);
            mChannel = channel;
            mTag = tag;
        }
        
        public Object getTag() {
            return mTag;
        }
        
        public byte[] getBuffer() {
            return mBuffer;
        }
        
        public int getChannel() {
            return mChannel;
        }

        @Override
        protected boolean onPerform(Incidents.IncidentData data) {
            HttpURLConnection urlConn = null;
            
            // The IP comes from the login's params helper, so Snapshot uses the same address as
            // the login.
            String ipAddress = getLogin().getParamsHelper().getString(LoginParamsHelper.KEY_IPADDR);
            String urlString = SNAPSHOT_URL;
            
            // Replace the IP address.
            urlString = urlString.replace("@IP ADDRESS@", ipAddress);
            InputStream input = null;

            try {

                // Initialize the URL
                URL url = new URL(urlString);

                // Open the connection
                urlConn = (HttpURLConnection) url.openConnection();

                // Set timeout threshold to 3 seconds.
                urlConn.setReadTimeout(3000);

                // Set connection timeout threshold to 5 seconds.
                urlConn.setConnectTimeout(5000);

                // Set the HTTP header named "Session".
                Login login = (Login) getLogin();
                // getLogin() must be a PieCake.Login, or this cast throws ClassCastException.
                String sessionId = login.getSession();
                urlConn.setRequestProperty(Login.FIELD_SESSION, sessionId);

                // Enable receiving data.
                urlConn.setDoInput(true);

                // Read data from the connection.
                input = urlConn.getInputStream();

                // Get the response code.
                int responseCode = urlConn.getResponseCode();

                if (DEBUG) {
                    Log.d(TAG, "snapshot code is " + responseCode);
                }

                // getInputStream has already succeeded at this point, and HttpURLConnection throws
                // from it for statuses of 400 and above, so those end in the catch block. This
                // branch handles the other non-200 codes.
                if (responseCode != HttpURLConnection.HTTP_OK) {

                    if (responseCode == -1) {
                        setErrorCode(ErrorCode.ERROR_RESPOND_INVALID);
                    } else {
                        setErrorCode(ErrorCode.ERROR_UNKNOWN);
                    }
                    urlConn.disconnect();
                     return false;
                }
            } catch (IOException ioe) {

                if (DEBUG) {
                    Log.d(TAG, "Exception : " + ioe.getClass().getName() + " : " + ioe.getMessage());
                }
                    setErrorCode(ErrorCode.ERROR_UNKNOWN);
                    // ERROR_CONNECT_TIMEOUT is set after ERROR_UNKNOWN only when the exception is
                    // a SocketTimeoutException.
                    if (ioe instanceof SocketTimeoutException) {
                        setErrorCode(ErrorCode.ERROR_CONNECT_TIMEOUT);
                    }
                    
                    ioe.printStackTrace();

                    // Release the connection.
                    if (urlConn != null) {
                        urlConn.disconnect();
                    }

                    return false;
            }
            
            // The body is read into a list of 1024-byte blocks, because its length is not known in
            // advance, and then joined into mBuffer.
            LinkedList<byte[]> dataBlockList = new LinkedList<byte[]>();
            byte[] readBuffer = null;
            int readLength = 0;
            int lastBlockLength = 0;
            int readoutBytes = 0;
            boolean hasData = true;
            
            while (hasData) {
                // A new array on each pass means every list entry is a distinct object, which the
                // identity check in the copy loop relies on.
                readBuffer = new byte[1024];
                readLength = 0;
                // A block is filled until it is full or the stream ends, so only the last block in
                // the list can be partly filled.
                while (readLength < readBuffer.length && hasData) {

                    try {
                        // A read error returns false and leaves mBuffer as it was from any earlier
                        // run.
                        readoutBytes = input.read(readBuffer, readLength,
                                readBuffer.length - readLength);
                    } catch (IOException e) {

                        if (e instanceof SocketTimeoutException) {
                            setErrorCode(ErrorCode.ERROR_READ_TIMEOUT);
                        } else {
                            setErrorCode(ErrorCode.ERROR_UNKNOWN);
                        }
                        if (urlConn != null) {
                            urlConn.disconnect();
                        }
                        return false;
                    }
                    if (DEBUG) {
                        Log.d(TAG, "read out bytes = " + readoutBytes);
                      
                    }
                    if (readoutBytes >= 0) {
                        readLength += readoutBytes;
                    } else {
                        hasData = false;
                    }
                }

                // A pass that reads nothing adds no block and leaves lastBlockLength at its old
                // value. For a 2048-byte body, two full blocks are stored, the third pass hits the
                // end at once, and lastBlockLength stays 1024, which gives (2-1)*1024+1024 = 2048.
                if (readLength > 0) {
                    dataBlockList.add(readBuffer);
                    lastBlockLength = readLength;
                }
            }
            
            // Every block but the last one is full.
            int totalBufferLegnth = dataBlockList.isEmpty() ? 0
                    : (dataBlockList.size() - 1) * 1024 + lastBlockLength;
            if (DEBUG) {
                Log.d(TAG, "total size of the picture is " + totalBufferLegnth);
            }
            // For example, three blocks with 200 bytes in the last one give 2*1024+200 = 2248
            // bytes. An empty body gives a zero-length array and still returns true.
            mBuffer = new byte[totalBufferLegnth];
            
            int index = 0;
            for (byte[] block : dataBlockList) {
                // Arrays use Object.equals, which compares identity, so only the last block
                // matches and only its first lastBlockLength bytes are copied.
                if (block.equals(dataBlockList.get(dataBlockList.size() - 1))) {
                    for (int i = 0; i < lastBlockLength; i++) {
                        mBuffer[index] = block[i];
                        index++;
                    }
                    
                } else {
                    for (int i = 0; i < 1024; i++) {
                        mBuffer[index] = block[i];
                        index++;
                    }
                }
            }
            // Release the connection.
            if (urlConn != null) {
                urlConn.disconnect();
            }
            return true;
        }
    }
    
    /**
     * Streams live media. onDoStart opens the request, and run parses the body on the executor
     * until onDoStop clears mKeepLiving.
     */
    public static class Live extends Incidents.BaseLive implements Runnable {
        
        /**
         * The stream number from the constructor is appended after venc=.
         */
        private static final String LIVE_URL = "http://@IP ADDRESS@/PieCake/live?venc=";
        
        /**
         * Set directly from outside; when it is null, USERDATA packets are parsed and then
         * dropped.
         */
        public CameraStateCallbacks mStateCallbacks;
        
        public static final int STATE_IDLE = 0;
        public static final int STATE_PENDING = 1;
        public static final int STATE_LIVING = 2;
        
        /**
         * The XML length field takes two bytes and is read as a signed big-endian short.
         */
        private static final int XML_LENGTH_BYTE_SIZE = 2;
        
        /**
         * Each frame starts with these two bytes. The parser searches for them, then reads the
         * length, the XML and the content.
         */
        private static final byte[] MAGIC_HEAD = { 'P', 'C' };
        
        private ExecutorService mExecutorService;
        
        private HttpURLConnection mURLConnection;
        
        private InputStream mInputStream;
        
        /**
         * The stream number appended to LIVE_URL.
         */
        private int streamWhich;
        
        /**
         * Receives each read. Since frames can span several reads, all parser progress is kept in
         * fields rather than in locals.
         */
        private byte[] mNetData;
        
        /**
         * The number of magic-head bytes matched so far, 0 or 1 between reads.
         */
        private int mMagicHeadIndex;
        
        private int mXmlLength;
        
        private int mXmlBufIndex;
        
        /**
         * Holds the XML of the current frame; its length also serves as the upper limit for
         * mXmlLength.
         */
        private byte[] mXmlBuf;
        
        private int mDataIndex;
        
        private int mXmlLengthBufIndex;
        
        /**
         * Backing array of byteBuffer, so bytes written here are seen through
         * xmlLengthShortBuffer.
         */
        private byte[] xmlLengthBuf;
        
        private ByteBuffer byteBuffer;
        
        private ShortBuffer xmlLengthShortBuffer;
        
        /**
         * Parser state: 0 searches for the magic head, 1 reads the length, 2 reads the XML, 3
         * reads the content.
         */
        private int mStep;
        
        private RecycleQueue<DataPacket> mCurrentQueue;
        
        /**
         * Reused for every frame header. Its content array is swapped with the queue element's
         * array, so no new content array is created for each packet.
         */
        private final DataPacket mPrePacket;
        
        /**
         * Volatile so that the worker thread sees onDoStop clearing it. The flag is only checked
         * between reads, so a blocked read delays the stop until data arrives or the 10-second
         * read timeout ends it.
         */
        private volatile boolean mKeepLiving;
        
        private DataPacket mDataPacket;
        
        /**
         * Set by run under this object's lock as its last action; onDoStop waits on it.
         */
        private boolean mKnownStop;

        /**
         * The audio and video queues passed to the constructor are what getAudioQueue() and
         * getVideoQueue() return in run.
         */
        public Live(ExecutorService service, Login login, int channel, int stream,
                RecycleQueue<DataPacket> audioQueue, RecycleQueue<DataPacket> videoQueue) {
            super(service, login, channel, audioQueue, videoQueue);
            mExecutorService = service;
            mNetData = new byte[1024];
            xmlLengthBuf = new byte[2];
            // The byte order must be set before asShortBuffer, because the view takes the buffer's
            // order when it is created.
            byteBuffer = ByteBuffer
                    .wrap(xmlLengthBuf);
            byteBuffer
                    .order(ByteOrder.BIG_ENDIAN);
            xmlLengthShortBuffer = byteBuffer
                    .asShortBuffer();

            // Maximum accepted XML content length; longer headers are
            // rejected and parsing restarts.
            mXmlBuf = new byte[2048];
            mPrePacket = new DataPacket();
            mKeepLiving = false;
            streamWhich = stream;
            // Puts the parser in state 0 with no pending packet.
            resetMembers();
        }
        
        /**
         * Clears only the parser position and queue choice; it does not touch the connection,
         * mPrePacket or mKeepLiving.
         */
        private void resetMembers() {
            mStep = 0;
            mMagicHeadIndex = 0;
            mXmlLengthBufIndex = 0;
            mXmlLength = 0;
            mXmlBufIndex = 0;
            mDataPacket = null;
            mDataIndex = 0;
            mCurrentQueue = null;
        }

        @Override
        protected boolean onDoStart(Incidents.IncidentData data) {
            if (DEBUG) {
                Log.d(TAG, "PieCake live thread start");
            }
            String ipAddress = getLogin().getParamsHelper().getString(LoginParamsHelper.KEY_IPADDR);
            // For example, a stream value of 1 gives a URL ending in venc=1.
            String urlStr = LIVE_URL + streamWhich;
            
            // Replace the IP address.
            urlStr = urlStr.replace("@IP ADDRESS@", ipAddress);
            Log.v("live", urlStr);
            
            try {
                URL url = new URL(urlStr);
                
                // Open the connection
                mURLConnection = (HttpURLConnection) url.openConnection();

                // Set timeout threshold to 10 seconds.
                mURLConnection.setReadTimeout(10000);

                // Set connection timeout threshold to 5 seconds.
                mURLConnection.setConnectTimeout(5000);

                // Set the HTTP header named "Session".
                Login login = (Login) getLogin();
                String sessionID = login.getSession();

                mURLConnection.setRequestProperty(Login.FIELD_SESSION, sessionID);
                mURLConnection.setDoInput(true);
                // The stream is opened before the status code is read, so statuses of 400 and
                // above throw here and are handled in the catch block.
                mInputStream = mURLConnection.getInputStream();

                int responseCode = mURLConnection.getResponseCode();

                if (DEBUG) {
                    Log.d(TAG, "live code is " + responseCode);
                }

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    if (responseCode == -1) {
                        setErrorCode(ErrorCode.ERROR_RESPOND_INVALID);
                    } else {
                        setErrorCode(ErrorCode.ERROR_UNKNOWN);
                    }
                    if (DEBUG) {
                        Log.d(TAG, "PieCake live thread stopped");
                    }
                    if (mURLConnection != null) {
                        mURLConnection.disconnect();
                    }
                    return false;
                }
            } catch (IOException e) {
                // Both the Apache ConnectTimeoutException and SocketTimeoutException are reported
                // as ERROR_CONNECT_TIMEOUT.
                if (e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException) {
                    setErrorCode(ErrorCode.ERROR_CONNECT_TIMEOUT);
                } else {
                    setErrorCode(ErrorCode.ERROR_UNKNOWN);
                }
                e.printStackTrace();
                if (mURLConnection != null) {
                    mURLConnection.disconnect();
                }
                return false;
            }
            // The flags are set before submit, so the worker's loop sees mKeepLiving as true from
            // its first check.
            mKeepLiving = true;
            mKnownStop = false;
            mExecutorService.submit(this);
            
            return true;
        }
        
        /**
         * Blocks the caller until run has left its loop, closed the connection and set mKnownStop.
         */
        @Override
        protected void onDoStop(Incidents.IncidentData data) {
            mKeepLiving = false;
            synchronized (this) {
                try {
                    // Waiting in a loop covers spurious wakeups; any exception, such as an
                    // interrupt, ends the wait early.
                    while (!mKnownStop) {
                        wait();
                    }
                } catch (Exception e) {
                }
            }
        }
        
        @Override
        protected void onIncidentGone(Incidents.IncidentData data) {
            super.onIncidentGone(data);
            if (DEBUG) {
                Log.d(TAG, "live incident gone");
            }
        }

        /**
         * Reads the body in chunks of up to 1024 bytes and passes each byte through the four-state
         * parser. A frame may be split across any number of reads.
         */
        @Override
        public void run() {
            
            while (mKeepLiving) {

                int length = 0; // The returned value by InputStream.read(...)

                try {

                    // Get data from the connection.
                    length = mInputStream.read(mNetData);
                    // Reaching the end of the stream counts as an error, since a live stream is
                    // expected to keep going.
                    if (length < 0) {
                        unexpected(ErrorCode.ERROR_UNKNOWN);
                        break; // end of stream
                    }

                } catch (IOException e) {

                    if (e instanceof SocketTimeoutException) {
                        setErrorCode(ErrorCode.ERROR_READ_TIMEOUT);
                    } else {
                        setErrorCode(ErrorCode.ERROR_UNKNOWN);
                    }
                    // unexpected is always given ERROR_UNKNOWN here, after setErrorCode has
                    // recorded the more specific code.
                    unexpected(ErrorCode.ERROR_UNKNOWN);
                    Log.e(TAG, "Living was crashed in an accident !!");
                    e.printStackTrace();
                    break;
                }

                // Each state moves i forward on its own, so one chunk can finish one frame and
                // start the next.
                int i = 0; // The pointer to the content of the buffer

                while (i < length) {

                    if (mStep == 0) {

                        // Check the magic head.
                        if (mNetData[i] == MAGIC_HEAD[mMagicHeadIndex]) {
                            mMagicHeadIndex++;
                        } else {
                            // A mismatching byte may itself start the magic head.
                            mMagicHeadIndex = (mNetData[i] == MAGIC_HEAD[0]) ? 1 : 0;
                        }
                        i++;

                        if (mMagicHeadIndex == MAGIC_HEAD.length) {

                            // Magic head confirmed, go to read XML content
                            // length.
                            mMagicHeadIndex = 0;
                            mStep = 1;
                        }
                    } else if (mStep == 1) {

                        // Read XML content length.
                        xmlLengthBuf[mXmlLengthBufIndex] = mNetData[i];
                        // The two length bytes may arrive in different reads; mXmlLengthBufIndex
                        // keeps its place between reads.
                        mXmlLengthBufIndex++;
                        i++;

                        if (mXmlLengthBufIndex == XML_LENGTH_BYTE_SIZE) {

                            mXmlLengthBufIndex = 0;

                            // Parse length.
                            mXmlLength = xmlLengthShortBuffer.get(0);

                            // Bytes 0x01 0x00 give 256, which is accepted. Bytes 0x08 0x01 give
                            // 2049, which is longer than mXmlBuf, and bytes starting at 0x80 or
                            // higher give a negative value; both restart the search for the magic
                            // head.
                            if (mXmlLength <= mXmlBuf.length && mXmlLength >= 0) {

                                // Length correct, go to read XML content.
                                mStep = 2;

                            } else {

                                // Length invalid.
                                if (DEBUG) {
                                    Log.i("TAG", "Invalid XML Content Length !!");
                                }

                                // Restart
                                resetMembers();
                            }
                        }
                    } else if (mStep == 2) {

                        // Read XML Content.
                        int copyLength = Math.min(mXmlLength - mXmlBufIndex, length - i);
                        // Copies only what the XML still needs or what this chunk holds, whichever
                        // is smaller. For example, 300 bytes still needed with 100 left in the
                        // chunk copies 100 and waits for the next read. A length of 0 matches
                        // right away.
                        System.arraycopy(mNetData, i, mXmlBuf, mXmlBufIndex, copyLength);
                        mXmlBufIndex += copyLength;
                        i += copyLength;

                        if (mXmlBufIndex == mXmlLength) {

                            // XML content has been completely read.

                            mXmlBufIndex = 0;
                            // The packet's type and dataLength come from the XML parsed here and
                            // decide what happens to the content that follows.
                            mPrePacket.parseByXML(mXmlBuf, 0, mXmlLength);

                            if (mPrePacket.type == DataPacket.PacketType.VIDEO) {

                                // Get the video queue pointer.
                                mCurrentQueue = getVideoQueue();

                            } else if (mPrePacket.type == DataPacket.PacketType.AUDIO) {

                                mCurrentQueue = getAudioQueue();
                            } else if (mPrePacket.type == DataPacket.PacketType.USERDATA) {
                                // USERDATA frames carry no content stage; after the callback the
                                // parser goes straight back to searching for the magic head.
                                if (mStateCallbacks != null) {
                                    mStateCallbacks.onGetState(mPrePacket.testorUserDate);
                                }

                                mStep = 0; // Clear
                                // continue keeps i where it is, so the loop carries on from the
                                // next byte in the same chunk.
                                continue;
                            } else {

                                mStep = 0; // Clear
                                if (DEBUG) {
                                    Log.i(TAG,
                                            "Get an unknown type packet !! Ignore it");
                                }
                                continue;
                            }

                            // A negative dataLength skips the content stage; the parser goes back
                            // to the magic head.
                            if (mPrePacket.dataLength < 0) {
                                mStep = 0; // No data length, ignore it
                                continue;
                            }
                            mPrePacket.reuseContentBuffer();
                            mStep = 3;
                        }
                    } else if (mStep == 3) {
                        // Like the XML copy, this copies across reads until dataLength bytes have
                        // arrived; a dataLength of 0 finishes at once with empty content.
                        int copyLength = Math.min(mPrePacket.dataLength - mDataIndex, length - i);
                        System.arraycopy(mNetData, i, mPrePacket.content, mDataIndex, copyLength);
                        i += copyLength;
                        mDataIndex += copyLength;

                        if (mDataIndex == mPrePacket.dataLength) {
                            // Content has been completely read.
                            mDataIndex = 0;
                            // The argument is true for the audio queue and false for the video
                            // queue. On interrupt, mDataPacket stays null and the packet is
                            // dropped below.
                            try {
                                mDataPacket = mCurrentQueue
                                        .cleanElementOut(mCurrentQueue != getVideoQueue());
                            } catch (InterruptedException e) {
                            }
                            if (mDataPacket == null) {
                                Log.d(TAG, "Null element !!!!");
                                mStep = 0; // No element to hold it, drop this packet
                                continue;
                            }
                            
                            // After the parameters are copied, the content arrays are swapped: the
                            // queue element gets the filled array, and mPrePacket keeps the
                            // element's old array for the next frame.
                            DataPacket.copyParams(mDataPacket, mPrePacket);
                            byte[] tmp = mPrePacket.content;
                            mPrePacket.content = mDataPacket.content;
                            mDataPacket.content = tmp;
                            
                            // The element goes back into the queue only after its parameters and
                            // content are set.
                            mCurrentQueue.cleanElementQueueIn();
                            mDataPacket = null;

                            mStep = 0; // Clear
                        }
                    }
                }

            }
            // Runs on every exit from the loop: a stop request, end of stream or a read error.
            resetMembers();
            if (mURLConnection != null) {
                mURLConnection.disconnect();
            }
            // mKnownStop is set and notify is called under the same lock that onDoStop waits on,
            // so the waiting thread cannot miss the signal.
            synchronized (this) {
                mKnownStop = true;
                this.notify();
            }
        }
    }

}
