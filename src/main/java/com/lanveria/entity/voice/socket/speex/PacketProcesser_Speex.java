/*
 * Dispatches each decoded voice-server packet by its command. Login, logout and segment
 * acknowledgements update shared static state on CMD_Speex and SpeexManager. Push and query
 * results go to the SpeexManager that was read from SpeexInfo when this object was built.
 * SpeexInfo.initSpeexManager therefore has to run before construction, or that reference stays
 * null.
 */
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
        // Read once here; if SpeexInfo.speexManager is replaced later, this object keeps the old
        // instance.
        speexManager = SpeexInfo.speexManager;
    }

    public void pro(DataPacket_Speex packet_in, int cmd) {
        CMD_Speex.toProString(cmd);

        switch (cmd) {
            case CMD_Speex.SERVER_COMMAND_LOGIN_SUCCESS://登录语音服务器成功
                CMD_Speex.voiceServerState = CMD_Speex.SERVER_COMMAND_LOGIN_SUCCESS;

                VoiceManager.connectSocket(200);
                break;

            case CMD_Speex.SERVER_COMMAND_LOGIN_FAILED:// 登录语音服务器失败
                CMD_Speex.voiceServerState = CMD_Speex.SERVER_COMMAND_LOGIN_FAILED;

                speexManager.processLoginFailed(packet_in);
                break;

            case CMD_Speex.SERVER_COMMAND_LOGOUT_SUCCESS:// 语音服务器返回退出
                // 如果录音的channel不为空，则断开;
                if (speexManager.mSender_Speex != null) {
                    speexManager.mSender_Speex.close();
                }
                // Both the sender and the receiver are cleared, so the push cases below depend on
                // a later session setting mReceive_Speex again.
                speexManager.setmSender_Speex(null);
                speexManager.mReceive_Speex = null;
                break;
            case CMD_Speex.SERVER_COMMAND_SEGMENT_BEGIN:// 分段开始

                Log.i("voice", "packerProcesser_speex --> SEGMENT_BEGIN " + SpeexManager.getVoiceState());
                // A segment start that arrives while the voice state is idle is reported as an
                // audio error instead of switching to the recording state.
                if (SpeexManager.getVoiceState() != SpeexManager.VOICE_SERVER_IDLE) {
                    //正常
                    SpeexManager.speexState = SpeexManager.VOICE_SPEEX_BEGIN;
                    SpeexManager.voiceSpeakState = SpeexManager.VOICE_RECODER_SHOW;
                } else {
                    //语音有误
                    VoiceManager.sendAudioError();
                }

                break;
            case CMD_Speex.SERVER_COMMAND_SEGMENT_TRANS:
                SpeexManager.speexState = SpeexManager.VOICE_SPEEX_CUT;
                // Counts every transfer segment the server acknowledges.
                SpeexManager.responseSpeexCutNum++;
                break;
            case CMD_Speex.SERVER_COMMAND_SEGMENT_END:// 分段结束，唤醒录音线程
                // The flags are set while holding mLocker because notify requires that monitor,
                // otherwise it throws IllegalMonitorStateException. A thread woken from wait on
                // this lock sees the updated flags.
                synchronized (RecordThread.mLocker) {
                    SpeexManager.speexState = SpeexManager.VOICE_SPEEX_END;
                    SpeexManager.voiceSpeakState = SpeexManager.VOICE_RECODER_IDLE;
                    SpeexManager.responseSpeexCutEnd = true;
                    RecordThread.mLocker.notify();
                    SpeexManager.Logger("RecordThread", "cut end");
                }
                break;
            case CMD_Speex.SERVER_COMMAND_SEGMENT_BEGIN_PUSH:
                speexManager.mReceive_Speex.receiveCutBegin(packet_in);
                break;
            case CMD_Speex.SERVER_COMMAND_SEGMENT_TRANS_PUSH:
                speexManager.mReceive_Speex.receiveCutTrans(packet_in);
                break;
            case CMD_Speex.SERVER_COMMAND_SEGMENT_END_PUSH:
                speexManager.mReceive_Speex.receiveCutEnd(packet_in);
                break;

            case CMD_Speex.SERVER_COMMAND_GET_INDEX_SUCC:
                speexManager.getVoiceCount(packet_in);
                break;

            case CMD_Speex.SERVER_COMMAND_RECV_MSG_SUCC:
                // Decrypts the body and rewinds to its start before getVoiceContent reads it,
                // because readEnd only decrypts the table-info packet.
                packet_in.readBegin();
                speexManager.getVoiceContent(packet_in);
                break;

            default:
                break;
        }
    }
}
