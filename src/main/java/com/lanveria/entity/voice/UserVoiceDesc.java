/*
 * Holds one voice message's sender id, name, key and duration. Its audio bytes are stored under
 * the key both in the SoftRefer cache and through SDTools, and reads try the cache first before
 * falling back to SDTools.
 */
package com.lanveria.entity.voice;

import android.util.Log;

import com.lanveria.entity.common.SDTools;
import com.lanveria.entity.voice.util.SoftRefer;

public class UserVoiceDesc {
    private int UID;
    private String name;
    private String mKey;
    private short nSec;
    private final String Tag = "UserVoiceDesc";

    public UserVoiceDesc(int uID,String mkey, String name, short nSec) {
        super();
        this.UID = uID;
        this.mKey = mkey;
        this.name = name;
        this.nSec = nSec;
    }

    public int getUID() {
        return UID;
    }

    public String getName() {
        return name;
    }

    public short getnSec() {
        return nSec;
    }

    /**
     * The cache write happens even when the save fails; the result reports only the outcome of the
     * SDTools save.
     */
    public boolean setSzContent(byte[] mbyte) {
        boolean mbool = false;
        SoftRefer.getInstance().put(mKey, mbyte);
        if(SDTools.saveByteArray(mKey, mbyte)) {
            mbool = true;
            Log.d(Tag, mKey+"save success");
        }else {
            mbool = false;
            Log.d(Tag, mKey+"save fail");
        }
        return mbool;
    }

    /**
     * Looks up the key passed in, not this object's mKey.
     */
    public byte[] getSzCentent(final String key) {
        return SoftRefer.tryToGet(key, new SoftRefer.IBaseGetter<byte[]>() {
            @Override
            public byte[] fromExtSpace() {
                return SDTools.getByteArray(key);
            }

        });
    }

}
