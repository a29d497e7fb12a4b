/*
 * Bridges to the native "jnnat" and "esee" libraries to log in to a device by its ID and to stream
 * its channels. Login builds a NativeLogin from its parameters, passes it and itself to the native
 * login, and routes onGetVideo/onGetAudio calls to the Live registered for that channel. A Live
 * turns its channel on or off through setChannel(). For each video frame it takes a clean packet,
 * swaps that packet's buffer with the login's shared videoBuffer, and queues it. The login's
 * buffer therefore changes on every frame, and no array is copied after the first frame.
 */
package com.nordatra.ipctester.base.network;

import android.os.Bundle;

import com.nordatra.ipctester.base.media.DataPacket;
import com.nordatra.ipctester.base.utils.RecycleQueue;

import java.util.concurrent.ExecutorService;

public final class Esee
{
    private static final String TAG = Esee.class.getSimpleName();

    private static final boolean DEBUG = false;

    public static final int MSG_ON_CONNECT = 1;

    public static final int MSG_ON_DISCONNECT = 2;

    public static final int MSG_ON_LOGIN_RESULT = 3;

    public static final int MSG_ON_PTZ_RESULT = 4;

    public static final int MSG_ON_RECV_FRAME = 5;

    public static final int GOT_MSG_TYPE = 0;

    public static final int GOT_RETURN = 1;

    public static final int GOT_FRAME_TYPE = 2;

    public static final int GOT_MEDIA_TYPE = 3;

    public static final int GOT_DATA_LENGTH = 4;

    /**
     * Equals the number of GOT_ indices above, 0 through 4.
     */
    public static final int GOTS_SIZE = 5;

    public static final int FRAME_TYPE_VIDEO = 2;

    public static final int FRAME_TYPE_AUDIO = 1;

    private static boolean hasBeenSetup = false;

    /**
     * Maximum byte size of each audio and video buffer (64 KiB).
     */
    public static final int MAX_DATA_SIZE = 65536;

    private static final int MAX_CHANNEL_COUNT = 64;

    private static final int MAX_AUDIO_BUFFER_LENGTH = MAX_DATA_SIZE;

    private static final int MAX_VIDEO_BUFFER_LENGTH = MAX_DATA_SIZE;

    /**
     * Runs when the class is first used; if a library cannot be loaded, class loading fails with
     * UnsatisfiedLinkError.
     */
    static
    {
        System.loadLibrary("jnnat");
        System.loadLibrary("esee");
    }

    private Esee()
    {
    }

    /**
     * Carries the credentials and per-login buffers passed to the native calls; the instance
     * initializer gives every instance two 64 KiB arrays.
     */
    private static class NativeLogin
    {
        public String eseeId;

        public String userName;

        public String password;

        public byte[] videoBuffer;

        public byte[] audioBuffer;

        {
            this.videoBuffer = new byte[MAX_VIDEO_BUFFER_LENGTH];
            this.audioBuffer = new byte[MAX_AUDIO_BUFFER_LENGTH];
        }

        public int contextId;
    }

    public static class Login
            extends
                Incidents.BaseLogin
    {

        /**
         * One slot per channel, indexed 0 to MAX_CHANNEL_COUNT - 1; empty slots are null.
         */
        private Live[] mLives;

        public Login(ExecutorService executor, Bundle arguments)
        {
            super(executor, arguments);

            mLives = new Live[MAX_CHANNEL_COUNT];
        }

        @Override
        protected boolean onPerform(Incidents.IncidentData data)
        {
            // The cast holds because getLoginData() always creates a LoginData.
            LoginData loginData = (LoginData) data;

            return eseeLogin(loginData.mData, this);
        }

        @Override
        protected void onTerminate(Incidents.IncidentData data)
        {
            // The base class runs first, and then the native session is logged out.
            super.onTerminate(data);

            LoginData loginData = (LoginData) data;

            eseeLogout(loginData.mData);
        }

        @Override
        protected Incidents.BaseLogin.Data getLoginData()
        {
            // Builds a fresh NativeLogin with new buffers from three string parameters on each
            // call.
            LoginData data = new LoginData();

            data.mData = new NativeLogin();

            data.mData.eseeId = getParamsHelper().getString(LoginParamsHelper.KEY_ESSID);
            data.mData.userName = getParamsHelper().getString(
                    LoginParamsHelper.KEY_ESSID_USER_NAME);
            data.mData.password = getParamsHelper().getString(
                    LoginParamsHelper.KEY_ESSID_PASSWORD);

            return data;
        }

        public class LoginData
                extends
                    Incidents.BaseLogin.Data
        {
            NativeLogin mData;
        }

        public void addLive(int channel, Live live)
        {
            if (channel < 0 || channel >= MAX_CHANNEL_COUNT)
            {
                throw new IllegalArgumentException();
            }
            // A null live is ignored, so a channel can only be cleared through removeLive().
            if (live != null)
            {
                mLives[channel] = live;
            }
        }

        public Live getLive(int channel)
        {

            // No range check here: an out-of-range channel throws ArrayIndexOutOfBoundsException.
            return mLives[channel];
        }

        public void removeLive(int channel)
        {
            if (channel < 0 || channel >= MAX_CHANNEL_COUNT)
            {
                throw new IllegalArgumentException();
            }

            mLives[channel] = null;

        }

        public void onGetVideo(int channel, int mediaType, int frameType,
                int length)
        {
           
            // mediaType and frameType are not used; frame type 0 is always passed on.
            if (mLives[channel] != null)
            {
                mLives[channel].onReceiveVideoFrame(this, 0, length);
            }
        }

        public void onGetAudio(int channel, int mediaType, int frameType,
                int length)
        {
           
            if (mLives[channel] != null)
            {
                // Routed the same way as video; Live's audio handler does nothing.
                mLives[channel].onReceiveAudioFrame(this, 0, length);
            }
        }

    }

    private static int mLoginCount = 0;

    private interface OnReceive
    {
        public void onReceiveVideoFrame(Login login, int frameType,
                int dataLength);

        public void onReceiveAudioFrame(Login login, int frameType,
                int dataLength);
    }

    public static class Live
            extends
                Incidents.BaseLive
            implements
                OnReceive

    {

        public Live(ExecutorService executor, Login login, int channel,
                RecycleQueue<DataPacket> audioQueue, RecycleQueue<DataPacket> videoQueue)
        {
            super(executor, login, channel, audioQueue, videoQueue);

        }

        @Override
        public void onReceiveVideoFrame(Login login, int frameType,
                int dataLength)
        {
            DataPacket dataPacket = null;
            
            // With no video queue the frame is dropped.
            RecycleQueue<DataPacket> videoQueue = getVideoQueue();

            if (videoQueue != null)
            {
                try
                {
                    dataPacket = videoQueue.cleanElementOut(true);
                } catch (InterruptedException e)
                {
                   
                }

                if (dataPacket == null)
                {
                    throw new IllegalStateException(RecycleQueue.class
                            .getSimpleName()
                            + ".cleanElementOut Returns null");
                }

                // First use of a packet: it gets a copy, so the login keeps its own buffer.
                if (dataPacket.content == null)
                {
                    dataPacket.content = ((Login.LoginData) login.getCurrentData()).mData.videoBuffer
                            .clone();
                } else
                {
                    // Swap buffers so the native side writes into the packet's old buffer next time
                    byte[] buffer = ((Login.LoginData) login.getCurrentData()).mData.videoBuffer;

                    ((Login.LoginData) login.getCurrentData()).mData.videoBuffer = dataPacket.content;

                    dataPacket.content = buffer;
                }

                // Only the first dataLength bytes of content hold this frame.
                dataPacket.dataLength = dataLength;
                
                // Publishes the filled packet to the queue's consumers.
                videoQueue.cleanElementQueueIn();
                
            }
        }

        @Override
        public void onReceiveAudioFrame(Login login, int frameType,
                int dataLength)
        {
        }

        @Override
        protected boolean onDoStart(Incidents.IncidentData data)
        {
            Login.LoginData loginData = (Login.LoginData) getLogin().getCurrentData();

            // Turns the channel on with type 1, using the current login's native data; the boolean
            // result reports whether it started.
            return setChannel(loginData.mData, getChannel(),
                    1, true);
        }

        @Override
        protected void onDoStop(Incidents.IncidentData data)
        {
            Login.LoginData loginData = (Login.LoginData) getLogin().getCurrentData();

            // Same call with state false; its result is ignored.
            setChannel(loginData.mData, getChannel(),
                    1, false);
        }
    };

    /**
     * Native entry points; each takes the NativeLogin built by getLoginData().
     */
    private static native boolean eseeLogin(NativeLogin login, Login esee);

    private static native void eseeLogout(NativeLogin login);

    private static native boolean setChannel(NativeLogin login, int channel,
            int type, boolean state);
}
