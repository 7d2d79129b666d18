package com.lanveria.entity.voice.socket.speex;

import android.util.Log;

import com.lanveria.activity.Game;
import com.lanveria.entity.voice.RecordThread;
import com.lanveria.entity.voice.SpeexManager;
import com.lanveria.entity.voice.VoiceManager;

public class PacketProcesser_Speex {
    public static final int PACKET_INIT_SIZE = 1000;
    public static final int PACKET_EXTEND_SIZE = 100;

    private Game mContext;
    private SpeexManager speexManager;

    public PacketProcesser_Speex(Game mContext) {
        this.mContext = mContext;
        speexManager = SpeexInfo.speexManager;
    }

    /**
     * cmd decides the handler. Unknown commands are ignored.
     */
    public void pro(DataPacket_Speex packet_in, int cmd) {
        CMD_Speex.toProString(cmd);

        switch (cmd) {
            // 8193 is 0x2001, the value DataPacket_Speex treats as login success.
            case 8193://登录语音服务器成功
                CMD_Speex.voiceServerState = 8193;

                VoiceManager.connectSocket(200);
                break;

            case 8194:// 登录语音服务器失败
                CMD_Speex.voiceServerState = 8194;

                speexManager.processLoginFailed(packet_in);
                break;

            case 8195:// 语音服务器返回退出
                // 如果录音的channel不为空，则断开;
                if (speexManager.mSender_Speex != null) {
                    speexManager.mSender_Speex.close();
                }
                // Both sender and receiver are cleared after the server exits. The receive cases
                // below dereference mReceive_Speex.
                speexManager.setmSender_Speex(null);
                speexManager.mReceive_Speex = null;
                break;
            case 8217:// 分段开始

                Log.i("voice", "packerProcesser_speex --> SEGMENT_BEGIN " + SpeexManager.getVoiceState());
                if (SpeexManager.getVoiceState() != 0) {
                    //正常
                    SpeexManager.speexState = 8193;
                    SpeexManager.voiceSpeakState = 4102;
                } else {
                    //语音有误
                    VoiceManager.sendAudioError();
                }

                break;
            case 8224:
                SpeexManager.speexState = 8194;
                // Counts each segment the server acknowledged.
                SpeexManager.responseSpeexCutNum++;
                break;
            // Flags are set inside the lock before notify, so the woken recording thread sees
            // them. notify wakes only one waiting thread.
            case 8225:// 分段结束，唤醒录音线程
                synchronized (RecordThread.mLocker) {
                    SpeexManager.speexState = 8195;
                    SpeexManager.voiceSpeakState = 4097;
                    SpeexManager.responseSpeexCutEnd = true;
                    RecordThread.mLocker.notify();
                    SpeexManager.Logger("RecordThread", "cut end");
                }
                break;
            case 8226:
                speexManager.mReceive_Speex.receiveCutBegin(packet_in);
                break;
            case 8227:
                speexManager.mReceive_Speex.receiveCutTrans(packet_in);
                break;
            case 8228:
                speexManager.mReceive_Speex.receiveCutEnd(packet_in);
                break;

            case 8211:
                speexManager.getVoiceCount(packet_in);
                break;

            case 8213:
                // Decrypts the body before it is read. The other cases here pass the packet on
                // without this call.
                packet_in.readBegin();
                speexManager.getVoiceContent(packet_in);
                break;

            default:
                break;
        }
    }
}
