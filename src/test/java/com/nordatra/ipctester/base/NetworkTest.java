/*
 * Checks three things the live view rests on. DataPacket must fill its type, timing, size and
 * userData fields from a packet's XML. A MediaSupplier login must succeed with the parameters from
 * Box and fail once the password is changed. The live reader must skip junk and malformed headers
 * in the byte stream and still deliver the next good packets. The login helper and the stream test
 * both drive MediaSupplier through its LoginCallBacks. They hand results back in atomic holders,
 * which are then polled with Box.waitFor or read from the video queue.
 */
package com.nordatra.ipctester.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.nordatra.ipctester.base.domain.TestorUserDate;
import com.nordatra.ipctester.base.media.DataPacket;
import com.nordatra.ipctester.base.network.LoginParamsHelper;
import com.nordatra.ipctester.base.network.MediaSupplier;
import com.nordatra.ipctester.base.utils.RecycleQueue;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** The rules the live view rests on: packets, the box login, and finding packets in the stream. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /**
     * A whole packet XML with a video element but no dataLength. Here it checks that a missing
     * length gives empty content. Framed in the stream test, it must not come out of the video
     * queue, since the first packet that test expects holds 1, 2, 3.
     */
    private static final String NO_LENGTH = "<PieCake><video><timeStamp>1</timeStamp></video></PieCake>";

    /**
     * Wraps the fragment in the root element, as stream packets carry it, and parses the full byte
     * range. The fields are asserted straight after the call returns.
     */
    private static DataPacket parse(String xml) {
        byte[] bytes = ("<PieCake>" + xml + "</PieCake>").getBytes(StandardCharsets.UTF_8);
        DataPacket packet = new DataPacket();
        packet.parseByXML(bytes, 0, bytes.length);
        return packet;
    }

    @Test
    public void dataPacketParsesVideoAudioAndUserData() {
        DataPacket video = parse("<video><timeStamp>40</timeStamp><resolutionWidth>160</resolutionWidth>"
                + "<resolutionHeight>120</resolutionHeight><frameRate>25</frameRate><dataLength>77</dataLength></video>");
        assertEquals(DataPacket.PacketType.VIDEO, video.type);
        assertEquals(40, video.timeStamp);
        assertEquals(160, video.width);
        assertEquals(120, video.height);
        assertEquals(77, video.dataLength);

        // The encryption element sits beside audio, not inside it, yet hasEncryption must still be
        // true. So the parser reads that flag at the root level.
        DataPacket audio = parse("<audio><timeStamp>7</timeStamp><sampleRate>8000</sampleRate><dataLength>320</dataLength>"
                + "</audio><encryption>true</encryption>");
        assertEquals(DataPacket.PacketType.AUDIO, audio.type);
        assertEquals(8000, audio.sampleRate);
        assertEquals(320, audio.dataLength);
        assertTrue(audio.hasEncryption);

        // userName is empty here and must come back as null, not as an empty string. netLock is
        // false, so it adds no bit to the state.
        String userData = "<userData><deviceInfo><model>M</model><version>V</version><build>B</build></deviceInfo>"
                + "<cameraState><portOn>true</portOn><netLock>false</netLock><ipcamLock>true</ipcamLock>"
                + "<bufferFull>true</bufferFull></cameraState><cameraInfo><ipaddr>10.0.0.5</ipaddr><port>554</port>"
                + "<userName></userName><protocol>RTSP</protocol><profile><stream0><streamName>S0</streamName>"
                + "<enc_type>1</enc_type></stream0><other><streamName>X</streamName></other><stream1>"
                + "<streamName>S1</streamName></stream1></profile></cameraInfo></userData>";
        DataPacket user = parse(userData);
        assertEquals(DataPacket.PacketType.USERDATA, user.type);
        TestorUserDate data = user.testorUserDate;
        // state is a bit set: portOn, ipcamLock and bufferFull, all true, give PORT_ON |
        // IPCAM_LOCK | BUFFER_FULL.
        assertEquals(TestorUserDate.PORT_ON | TestorUserDate.IPCAM_LOCK | TestorUserDate.BUFFER_FULL, data.state);
        assertEquals("M", data.deviceInfo.model);
        assertEquals("10.0.0.5", data.camerInfo.ipAddr);
        assertEquals(null, data.camerInfo.userName);
        // profile has three children (stream0, other and stream1), but only two profiles are
        // expected, with stream1 second. So the element named other must be skipped.
        assertEquals(2, data.camerInfo.profiles.size());
        assertEquals("1", data.camerInfo.profiles.get(0).encType);
        assertEquals("S1", data.camerInfo.profiles.get(1).streamName);

        // the same with whitespace between the elements, at every level
        TestorUserDate spaced = parse("\n " + userData.replace("><", ">\n  <") + "\n").testorUserDate;
        // The replace puts a newline and indent between every pair of adjacent tags. The parser
        // must therefore ignore whitespace text at every level rather than take it as a value or a
        // child.
        assertEquals(data.state, spaced.state);
        assertEquals("M", spaced.deviceInfo.model);
        assertEquals("10.0.0.5", spaced.camerInfo.ipAddr);
        assertEquals("S1", spaced.camerInfo.profiles.get(1).streamName);

        // These bytes already include the root element, unlike the input to parse().
        // newInstanceByXML must give a zero-length content array when dataLength is absent.
        byte[] noLength = NO_LENGTH.getBytes(StandardCharsets.UTF_8);
        assertEquals(0, DataPacket.newInstanceByXML(noLength, 0, noLength.length).content.length);
    }

    /** Logs in through MediaSupplier as the live view does; the result of the login. */
    static boolean login(Bundle params) throws Exception {
        // Stays null until onLoginFinished runs, so the Box.waitFor condition below treats null as
        // "not finished yet".
        AtomicReference<Boolean> result = new AtomicReference<Boolean>();
        MediaSupplier supplier = new MediaSupplier(params, Executors.newCachedThreadPool());
        supplier.setLoginCallBacks(new MediaSupplier.LoginCallBacks() {
            @Override
            public void onLoginFinished(MediaSupplier s, boolean successful, int code) {
                result.set(successful);
            }

            @Override
            public void onLogout(MediaSupplier s) {
            }

            @Override
            public void onUnexpectedDisconnect(MediaSupplier s, int code) {
            }
        });
        supplier.login(1);
        Box.waitFor("login", () -> result.get() != null);
        supplier.logout();
        return result.get();
    }

    @Test
    public void wrongBoxPasswordFailsTheLogin() throws Exception {
        // Box.get() is called here only for what it sets up; the returned object is not used.
        Box.get();
        Bundle params = Box.loginParams();
        assertTrue(login(params));
        // The same Bundle is reused with only the password key changed, so the two logins differ
        // in that key alone.
        params.putString(LoginParamsHelper.KEY_IPADDR_PASSWORD, "wrong");
        assertFalse(login(params));
    }

    /**
     * Frames data as the stream carries it: 'P', 'C', the XML length as a high byte and a low
     * byte, the XML, then the data. For three data bytes the XML is 60 bytes long, so the length
     * bytes are 0 and 60.
     */
    private static byte[] packet(byte[] data) {
        byte[] xml = ("<PieCake><video><dataLength>" + data.length + "</dataLength></video></PieCake>")
                .getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('P');
        out.write('C');
        // write(int) keeps only the low 8 bits, so shifting by 8 gives the high byte and the plain
        // length gives the low byte.
        out.write(xml.length >> 8);
        out.write(xml.length);
        out.write(xml, 0, xml.length);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    @Test
    public void liveFindsTheNextPacketAfterStrayBytesAnOverlongXmlAndNoDataLengthThenEnds() throws Exception {
        // The reader must resynchronise past stray bytes whose lone 'P's are not followed by 'C'.
        // It must also get past a framed packet with no dataLength before reaching the packet
        // holding 1, 2, 3.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write("xxPxP".getBytes(StandardCharsets.US_ASCII));
        // NO_LENGTH is 58 ASCII characters, so a high byte of 0 and the length cast to one byte
        // frame it correctly.
        stream.write(new byte[] { 'P', 'C', 0, (byte) NO_LENGTH.length() });
        stream.write(NO_LENGTH.getBytes(StandardCharsets.US_ASCII));
        stream.write(packet(new byte[] { 1, 2, 3 }));
        // This header announces 0x7000 (28672) XML bytes but is followed by only 'x', 'y' and a
        // roughly 64-byte packet. Reading the announced length would swallow the packet holding 4,
        // 5, so the reader must reject the length instead.
        stream.write(new byte[] { 'P', 'C', 0x70, 0x00, 'x', 'y' });
        stream.write(packet(new byte[] { 4, 5 }));
        // Keeps the live response open after all bytes are written until both packets have been
        // taken. The handler's close is then the single end of stream the supplier must report.
        CountDownLatch read = new CountDownLatch(1);
        // Port 0 lets the system pick a free port; the test reads it back from getAddress() when
        // building the address.
        HttpServer box = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Accepts any login without checking credentials and hands out a fixed Session header with
        // an empty body.
        box.createContext("/PieCake/Login", exchange -> {
            exchange.getResponseHeaders().add("Session", "s1");
            // A response length of -1 tells HttpServer there is no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        box.createContext("/PieCake/live", exchange -> {
            // A response length of 0 makes HttpServer send a chunked body of any length, so the
            // test can write the stream and keep it open.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(stream.toByteArray());
            out.flush();
            try {
                read.await();
            } catch (InterruptedException e) {
                // close now
            }
            exchange.close(); // the end of the stream
        });
        box.start();
        try {
            Bundle params = Box.loginParams();
            // Replaces the address from Box.loginParams with the local server's port, so only this
            // server is contacted.
            params.putString(LoginParamsHelper.KEY_IPADDR, "127.0.0.1:" + box.getAddress().getPort());
            MediaSupplier supplier = new MediaSupplier(params, Executors.newCachedThreadPool());
            AtomicInteger ends = new AtomicInteger();
            supplier.setLoginCallBacks(new MediaSupplier.LoginCallBacks() {
                @Override
                public void onLoginFinished(MediaSupplier s, boolean successful, int code) {
                    // Live view 0 starts from inside the callback whatever the login result,
                    // matching the getMediaQueues(0) read below.
                    s.startLive(0);
                }

                @Override
                public void onLogout(MediaSupplier s) {
                }

                @Override
                public void onUnexpectedDisconnect(MediaSupplier s, int code) {
                    ends.incrementAndGet();
                }
            });
            supplier.login(1);
            // The queues are fetched right after login(1), before the callback may have run, so
            // they must already exist at this point.
            RecycleQueue<DataPacket> videos = supplier.getMediaQueues(0).videoQueue;
            byte[][] expected = { { 1, 2, 3 }, { 4, 5 } };
            for (byte[] data : expected) {
                DataPacket packet = videos.dirtyElementOut(500);
                // content can be longer than the packet, so only its first dataLength bytes are
                // compared.
                assertArrayEquals(data, Arrays.copyOf(packet.content, packet.dataLength));
                // Each taken packet is handed back with dirtyRecycle before the next
                // dirtyElementOut.
                videos.dirtyRecycle();
            }
            // Releasing the latch lets the handler close the response, which must produce
            // onUnexpectedDisconnect.
            read.countDown();
            Box.waitFor("the end of the stream", () -> ends.get() > 0);
            // The extra 200 ms gives a second disconnect callback time to arrive, because the
            // assert below demands exactly one.
            Thread.sleep(200);
            assertEquals(1, ends.get());
            supplier.logout();
        } finally {
            // Counted down again so that a failed assertion does not leave the handler blocked and
            // box.stop(0) can finish. A latch already at zero stays at zero.
            read.countDown();
            box.stop(0);
        }
    }
}
