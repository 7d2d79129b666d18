/*
 * Runs VoiceManager's Lua jobs against a VoiceServer on a local port and against Peer, a second
 * client that speaks the same packet format. The lua helper calls a job and pumps once. Replies to
 * Lua arrive as JSON strings in socket_voice_group and are matched with Start.await, and state
 * held on other threads is polled with until. tearDown restores auto play and shielding, then logs
 * out and waits, so the shared SpeexInfo.speexManager is idle before the server closes.
 */
package com.lanveria.entity.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.lanveria.activity.Game;
import com.lanveria.entity.common.SDTools;
import com.lanveria.entity.voice.socket.speex.CMD_Speex;
import com.lanveria.entity.voice.socket.speex.DataPacket_Speex;
import com.lanveria.entity.voice.socket.speex.SpeexInfo;
import com.lanveria.stubs.engine.Engine;
import com.lanveria.stubs.engine.Start;
import com.lanveria.stubs.voice.VoiceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VoiceManagerTest {

    private static final String V = "com.lanveria.entity.voice.VoiceManager";
    /**
     * openSpeex is answered with action 3 and connect 200 or 404. A received message comes as
     * action 1, and startRecord without a login gives action 2.
     */
    private static final String REPLY = "dict_set_string socket_voice_group socket_voice_group ";

    private VoiceServer server;
    private Peer peer;

    @Before
    public void setUp() throws Exception {
        Start.start(null);
        // With port 0 the server takes a free port, which is read back through getPort.
        server = new VoiceServer(0);
    }

    @After
    public void tearDown() throws Exception {
        lua("setAutoPlay", "{\"auto\":1}");
        lua("setShielding", "{\"mtype\":0}");
        lua("logoutSpeex", "{}");
        // Waiting for the sender to become null ensures the logout has finished before the server
        // socket closes.
        until(() -> SpeexInfo.speexManager.getmSender_Speex() == null);
        server.close();
    }

    /** 让主线程和 Lua 线程跑,最多 5 秒,直到 done */
    private static void until(BooleanSupplier done) throws Exception {
        // 500 rounds of a 10 pump and a 10 ms sleep bound the wait. The final assert fails the
        // test if done is still false.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Start.pump(10);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void lua(String method, String param) throws Exception {
        Start.lua(V, method, param, false);
        Start.pump();
    }

    private void login(long mid) throws Exception {
        // mid 0 is refused (connect 404) and 1001 logs in. gameId 1006 and roomId 7 are the values
        // Peer sends, so both clients share a room.
        lua("openSpeex", "{\"gameId\":1006,\"mid\":" + mid + ",\"roomId\":7,\"nick\":\"ann\",\"ip\":\"127.0.0.1\",\"port\":"
                + server.getPort() + "}");
    }

    /** 登录成功,同房间里再进一个客户端 */
    private void join() throws Exception {
        login(1001);
        Start.await(REPLY + "{\"action\":3,\"connect\":200}");
        peer = new Peer(server.getPort(), 1002);
    }

    /** 对方发一条 1 秒的语音(Game 的 speex 编码),返回 key */
    private String peerSpeaks(String key) throws Exception {
        // 16000 bytes hold 8000 16-bit samples, one second at 8000 Hz: a 440 Hz sine of amplitude
        // 8000, low byte first.
        byte[] pcm = new byte[16000];
        for (int i = 0; i < pcm.length / 2; i++) {
            short s = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        Game g = Game.mGame;
        // clear runs before encode and again after getcontent, so the coder holds only this
        // message while its bytes are read.
        g.create();
        g.clear();
        g.encode(pcm, pcm.length);
        byte[] spx = g.getcontent();
        g.clear();
        // A message is three packets with the same key: begin, one trans with all the speex bytes,
        // and end, whose short 1 matches the nSec 1 reported to Lua.
        peer.send(CMD_Speex.CLIENT_COMMAND_SEGMENT_BEGIN, key, (byte) 0, (short) 0, (byte) 2, 1);
        peer.send(CMD_Speex.CLIENT_COMMAND_SEGMENT_TRANS, key, 2, spx);
        peer.send(CMD_Speex.CLIENT_COMMAND_SEGMENT_END, key, (short) 1, 3);
        // Waiting for the server's SEGMENT_END reply ensures the whole message went out before the
        // caller looks for Lua's answer.
        peer.expect(CMD_Speex.SERVER_COMMAND_SEGMENT_END).Recycle();
        return key;
    }

    @Test
    public void openSpeexConnectsAndRefusedLoginGives404() throws Exception {
        login(0);
        Start.await(REPLY + "{\"action\":3,\"connect\":404}");
        lua("startRecord", "{\"uids\":\"\"}");
        Start.await(REPLY + "{\"action\":2,\"msgType\":1}");
        lua("logoutSpeex", "{}");
        until(() -> SpeexInfo.speexManager.getmSender_Speex() == null);
        // reset clears the earlier 404 line, so the await below can only match the new login.
        Engine.reset();
        login(1001);
        Start.await(REPLY + "{\"action\":3,\"connect\":200}");
    }

    @Test
    public void recordingReachesTheOtherClient() throws Exception {
        join();
        // Each read sleeps 100 ms and reports the whole buffer as filled, which keeps recording
        // slow but steady.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                return sizeInBytes;
            }
        });
        lua("startRecord", "{\"uids\":\"1002\"}");
        DataPacket_Speex dp = peer.expect(CMD_Speex.SERVER_COMMAND_SEGMENT_BEGIN_PUSH);
        // BEGIN_PUSH starts with the speaker's uid, 1001 here.
        assertEquals(1001, dp.readInt());
        dp.Recycle();
        dp = peer.expect(CMD_Speex.SERVER_COMMAND_SEGMENT_TRANS_PUSH);
        dp.readString();
        assertEquals(2, dp.readInt());
        // 40000 字节 PCM(10 倍最小缓冲)是 125 帧
        assertEquals(0, dp.readBytes().length % 125);
        dp.Recycle();
        lua("recordOver", "{}");
        // expect(0) takes any voice push, so trans pushes are skipped, however many there are,
        // until the end push.
        while ((dp = peer.expect(0)).getCmd() != CMD_Speex.SERVER_COMMAND_SEGMENT_END_PUSH) {
            dp.Recycle();
        }
        dp.readString();
        assertTrue(dp.readShort() >= 0);
        dp.Recycle();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void receivedMessageAutoPlaysOrIsListed() throws Exception {
        join();
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        // With auto play on, the message plays at once, and AudioTrack gets exactly the 16000 PCM
        // bytes the peer encoded.
        Start.await(REPLY + "{\"action\":1,\"isPlay\":1,\"mKey\":\"" + peerSpeaks("k1") + "\",\"nSec\":1,\"uid\":1002}");
        until(() -> played.get() > 0);
        assertEquals(16000, played.get());
        lua("setAutoPlay", "{\"auto\":0}");
        Start.await(REPLY + "{\"action\":1,\"isPlay\":0,\"mKey\":\"" + peerSpeaks("k2") + "\",\"nSec\":1,\"uid\":1002}");
        // With auto play off, the message is only listed, with state 0 in mKeyStateMap.
        assertEquals(0, (int) SpeexInfo.speexManager.mKeyStateMap.get("k2"));
    }

    @Test
    public void startPlayPlaysPausesResumesAndStops() throws Exception {
        join();
        lua("setAutoPlay", "{\"auto\":0}");
        Start.await(REPLY + "{\"action\":1,\"isPlay\":0,\"mKey\":\"" + peerSpeaks("k3") + "\",\"nSec\":1,\"uid\":1002}");
        String play = "{\"mKey\":\"k3\",\"mtype\":1}";
        // Repeated startPlay calls with mtype 1 move from play to pause to play again.
        lua("startPlay", play);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, SpeexInfo.track.getPlayState());
        lua("startPlay", play);
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, SpeexInfo.track.getPlayState());
        lua("startPlay", play);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, SpeexInfo.track.getPlayState());
        lua("startPlay", "{\"mKey\":\"k3\",\"mtype\":3}");
        // mtype 3 stops the message. After two such calls the track is released (null) and the
        // key's state is 3.
        lua("startPlay", "{\"mKey\":\"k3\",\"mtype\":3}");
        assertNull(SpeexInfo.track);
        assertEquals(3, (int) SpeexInfo.speexManager.mKeyStateMap.get("k3"));
    }

    @Test
    public void shieldingPlaysOnlyTheListedUids() throws Exception {
        join();
        lua("setShielding", "{\"mtype\":1}");
        // Shielding mode 1 plays only the uids in playIds. 1002 is not among them, so k4 arrives
        // but must never reach Lua.
        lua("updateUids", "{\"uids\":\"1002\",\"playIds\":\"1003\"}");
        peerSpeaks("k4");
        // k4 counts as handled once it is in the key map and no play thread is running.
        until(() -> SpeexInfo.speexManager.getmKeyToUserVoice().containsKey("k4")
                && !SpeexInfo.speexManager.mPlayThread.isAlive());
        lua("updateUids", "{\"uids\":\"1002\",\"playIds\":\"1002,1003\"}");
        Start.await(REPLY + "{\"action\":1,\"isPlay\":1,\"mKey\":\"" + peerSpeaks("k5") + "\",\"nSec\":1,\"uid\":1002}");
        assertFalse(Engine.lines().toString().contains("k4"));
    }

    @Test
    public void exitSpeexLogsOutAndDropsTheMaps() throws Exception {
        join();
        lua("exitSpeex", "{}");
        until(() -> SpeexInfo.speexManager.getmSender_Speex() == null);
        // exitSpeex also drops mVoiceMap, and a second join must still work afterwards.
        assertEquals(null, SpeexInfo.speexManager.mVoiceMap);
        Engine.reset();
        join();
        Start.await(REPLY + "{\"action\":1,\"isPlay\":1,\"mKey\":\"" + peerSpeaks("k6") + "\",\"nSec\":1,\"uid\":1002}");
    }

    @Test
    public void initVoiceDirDeletesACacheOver60MB() throws Exception {
        File dir = new File(SDTools.getTempPath(), "voice");
        dir.mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(new File(dir, "old"), "rw")) {
            // 61 << 20 bytes is 61 MiB, just over the 60 MB limit, so initVoiceDir removes the
            // whole voice directory.
            f.setLength(61L << 20);
        }
        lua("initVoiceDir", "{}");
        until(() -> !dir.exists());
    }

    /** 第二个客户端:直接用 DataPacket_Speex 收发 */
    private static class Peer {
        final InputStream in;
        final OutputStream out;
        /**
         * seq counts the packets this peer has written and is passed to writePacket.
         */
        int seq;

        Peer(int port, long uid) throws IOException {
            Socket s = new Socket("127.0.0.1", port);
            in = s.getInputStream();
            out = s.getOutputStream();
            // Logs in as uid with game 1006 and room 7, the same as login, and blocks until the
            // server accepts.
            send(CMD_Speex.CLIENT_COMMAND_LOGIN, (short) 1006, uid, 7, "bob", "demo", "demo");
            expect(CMD_Speex.SERVER_COMMAND_LOGIN_SUCCESS).Recycle();
        }

        void send(int cmd, Object... fields) throws IOException {
            DataPacket_Speex dp = DataPacket_Speex.allocPacket();
            dp.writeBegin(cmd, CMD_Speex.SERVER_PACKET_VER, CMD_Speex.SERVER_SUBPACKET_VER2);
            // The boxed type of each field picks its writer, so callers cast: (short) for 16 bits,
            // (byte) for 8 bits and a long for int64. Anything else is treated as a byte array.
            for (Object f : fields) {
                if (f instanceof String) {
                    dp.writeString((String) f);
                } else if (f instanceof Byte) {
                    dp.writeByte((Byte) f);
                } else if (f instanceof Short) {
                    dp.writeShort((Short) f);
                } else if (f instanceof Long) {
                    dp.writeInt64((Long) f);
                } else if (f instanceof Integer) {
                    dp.writeInt((Integer) f);
                } else {
                    dp.writeBytes((byte[]) f);
                }
            }
            VoiceServer.writePacket(out, dp, seq++);
        }

        /** 下一个 cmd 包(0 为下一个语音推送),跳过其它 */
        DataPacket_Speex expect(int cmd) throws IOException {
            for (DataPacket_Speex dp; (dp = VoiceServer.readPacket(in)) != null; dp.Recycle()) {
                // cmd 0 takes the first packet whose command is at or above SEGMENT_BEGIN_PUSH.
                // Other packets are recycled and skipped.
                if (dp.getCmd() == cmd || cmd == 0 && dp.getCmd() >= CMD_Speex.SERVER_COMMAND_SEGMENT_BEGIN_PUSH) {
                    return dp;
                }
            }
            // A null read means the stream ended before the wanted packet arrived.
            throw new IOException("closed");
        }
    }
}
