/*
 * Holds voice-chat session settings and counters as static fields with plain getters and setters,
 * shared by everything in the process. initSpeexManager lazily creates the single SpeexManager
 * that other classes, such as the packet processor, read through speexManager. The recording
 * length is computed from the stored start and end times, not kept as a separate value.
 */
package com.lanveria.entity.voice.socket.speex;

import android.media.AudioTrack;

import com.lanveria.activity.Game;
import com.lanveria.entity.voice.SpeexManager;

import java.util.ArrayList;

public class SpeexInfo
{

    public static final int NATIVE_ACTION_ADDHISTORY = 0x00000001;
    public static final int NATIVE_ACTION_TOAST = 0x00000002;
    public static final int NATIVE_ACTION_CONNECT = 0x00000003;
    public static final int NATIVE_ACTION_SENDERROR = 0x00000004;    //通知java发送语音异常

    public static SpeexManager speexManager;

    /**
     * Stays 1006 until setGameID changes it.
     */
    private static int gameID = 1006;
    private static int roomId;
    private static long mid;
    private static String mnick;

    private static String ip;
    private static int port;
    private static boolean autoPlay = true;
    private static int openAi = 0;

    /**
     * getSpeexLen divides the difference of these two times by 1000 to get seconds, so both are
     * expected in milliseconds.
     */
    private static long startRecordTime = 0;//开始录音值
    private static long endRecordTime = 0;//结束录音时间
    private static int shield = 0;//屏蔽词过滤状态

    private static ArrayList<Integer> userIDs;
    private static short speexLen;
    private static int playerNum;//总共多少人语音

    private static ArrayList<Integer> playIDs;//正在播放的语音ID

    public static String lastPlayKey;//上一次播放key

    public static AudioTrack track;


    /**
     * prepare to use
     */
    public static void initSpeexManager()
    {
        // Creates and initializes the manager only when none exists yet, so repeated calls keep
        // the first instance built with Game.mGame.
        if (speexManager == null)
        {
            speexManager = new SpeexManager(Game.mGame);
            speexManager.init();
        }
    }

    public static int getPort()
    {
        return port;
    }

    public static void setPort(int port)
    {
        SpeexInfo.port = port;
    }

    public static String getIp()
    {
        return ip;
    }

    public static void setIp(String ip)
    {
        SpeexInfo.ip = ip;
    }

    public static short getGameID()
    {
        // The cast keeps only the low 16 bits of gameID; the default 1006 fits unchanged.
        return (short) gameID;
    }

    public static void setGameID(int gameID)
    {
        SpeexInfo.gameID = gameID;
    }

    public static int getRoomId()
    {
        return roomId;
    }

    public static void setRoomId(int roomId)
    {
        SpeexInfo.roomId = roomId;
    }

    public static long getMid()
    {
        return mid;
    }

    public static void setMid(long mid)
    {
        SpeexInfo.mid = mid;
    }

    public static String getMnick()
    {
        return mnick;
    }

    public static void setMnick(String mnick)
    {
        SpeexInfo.mnick = mnick;
    }

    public static int getOpenAi()
    {
        return openAi;
    }

    public static void setOpenAi(int openAi)
    {
        SpeexInfo.openAi = openAi;
    }

    public static ArrayList<Integer> getUserIDs()
    {
        return userIDs;
    }

    public static void setUserIDs(ArrayList<Integer> userIDs)
    {
        SpeexInfo.userIDs = userIDs;
    }

    public static short getSpeexLen()
    {
        // 录音时长，四舍五入到秒
        short len = (short) ((double) (endRecordTime-startRecordTime)/1000+0.5);
        if (len < 0) {
            len = 0;
        }
        return len;
    }

    public static void setSpeexLen(short speexLen)
    {
        SpeexInfo.speexLen = speexLen;
    }

    public static int getPlayerNum()
    {
        return playerNum;
    }

    public static void setPlayerNum(int playerNum)
    {
        SpeexInfo.playerNum = playerNum;
    }

    public static boolean isAutoPlay()
    {
        return autoPlay;
    }

    public static void setAutoPlay(boolean autoPlay)
    {
        SpeexInfo.autoPlay = autoPlay;
    }

    public static long getStartRecordTime()
    {
        return startRecordTime;
    }

    public static void setStartRecordTime(long startRecordTime)
    {
        SpeexInfo.startRecordTime = startRecordTime;
    }

    public static long getEndRecordTime()
    {
        return endRecordTime;
    }

    public static void setEndRecordTime(long endRecordTime)
    {
        SpeexInfo.endRecordTime = endRecordTime;
    }

    public static int getShield()
    {
        return shield;
    }

    public static void setShield(int shield)
    {
        SpeexInfo.shield = shield;
    }


    public static ArrayList<Integer> getPlayIDs()
    {
        return playIDs;
    }

    public static void setPlayIDs(ArrayList<Integer> playIDs)
    {
        SpeexInfo.playIDs = playIDs;
    }

    public static boolean isPlaying(int id)
    {
        // Each entry is unboxed to an int, so matching is by value rather than Integer identity;
        // an empty list returns false, and the list must first be set through setPlayIDs.
        for (Integer key : playIDs)
        {
            if (key == id)
            {
                return true;
            }
        }
        return false;
    }

}
