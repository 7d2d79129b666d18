package com.lanveria.entity.huodong;

/**
 * Shared holder for the activity page, room, seat and invite values. HuodongManager writes them
 * here before calling into the popup window. Each value stays until it is replaced or release()
 * runs.
 */
public class HuodongInfo {
    
	private static HuodongInfo instance;
	
	private String huodongAc;			//关闭页面跳转地址
	private String huodongAuser;
	private String huodongUrl;			//活动链接
	/**
	 * Numbers default to 0 and strings to null. release() brings every field back to these
	 * defaults.
	 */
	private int gameScene = 0;			//当前场景
	private long roomId = 0;			//房间号
	private int roomType = 0;			//房间类型
	private long smallBlind = 0;		//小盲注
	private String roomName = null;			//房间名
    private long venueCosts = 0;		//入场费
    /**
     * loginRoom stores "{}" here in place of an empty string, so after that call this holds JSON
     * object text or null.
     */
    private String attr = null;					//房间属性（{"match_id":"714026","m_room_type":2,"match_points":0,"m_is_fake":0,"lbs":0}）
    private int seatId = 0;             //坐下自动分配的椅子号
	private String subKey = null;
	private long signMoney = 0;
	private String inmid = null;
	private String inaid = null;
	private String insid = null;
	private String infmid = null;
	private boolean isInvited = false;
	
	private String ccgateOpen = null;
    
    /**
     * Replaces the shared object. Passing null makes the next getInstance() build a fresh default
     * one.
     */
    public static void setInstance(HuodongInfo info){
    	instance = info;
    }
    
    /**
     * Builds a default instance on first use, or again after setInstance(null) or release() has
     * run.
     */
    public static HuodongInfo getInstance(){
    	
    	if (instance == null) {
			instance = new HuodongInfo();
		}
    	
    	return instance;
    }

    /**
     * Swaps in a new default object instead of clearing this one. A caller still holding the old
     * reference keeps the old values.
     */
    public void release(){
        instance = new HuodongInfo();
    }
    
	/**
	 * @param signMoney the signMoney to set
	 */
	public void setSignMoney(long signMoney) {
		this.signMoney = signMoney;
	}

	/**
	 * @return the signMoney
	 */
	public long getSignMoney() {
		return signMoney;
	}

    /**
     * @return the huodongAc
     */
    public String getHuodongAc() {
        return huodongAc;
    }

    /**
     * @param huodongAc the huodongAc to set
     */
    public void setHuodongAc(String huodongAc) {
        this.huodongAc = huodongAc;
    }

    /**
     * @return the huodongAuser
     */
    public String getHuodongAuser() {
        return huodongAuser;
    }

    /**
     * @param huodongAuser the huodongAuser to set
     */
    public void setHuodongAuser(String huodongAuser) {
        this.huodongAuser = huodongAuser;
    }

    /**
     * @param huodongUrl the huodongUrl to set
     */
    public void setHuodongUrl(String huodongUrl) {
        this.huodongUrl = huodongUrl;
    }

    /**
     * @return the huodongUrl
     */
    public String getHuodongUrl() {
        return huodongUrl;
    }

    /**
     * @param gameScene the gameScene to set
     */
    public void setGameScene(int gameScene) {
        this.gameScene = gameScene;
    }

    /**
     * @return the gameScene
     */
    public int getGameScene() {
        return gameScene;
    }

    /**
     * @param roomId the roomId to set
     */
    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    /**
     * @return the roomId
     */
    public long getRoomId() {
        return roomId;
    }

    /**
     * @param roomType the roomType to set
     */
    public void setRoomType(int roomType) {
        this.roomType = roomType;
    }

    /**
     * @return the roomType
     */
    public int getRoomType() {
        return roomType;
    }

    /**
     * @param smallBlind the smallBlind to set
     */
    public void setSmallBlind(long smallBlind) {
        this.smallBlind = smallBlind;
    }

    /**
     * @return the smallBlind
     */
    public long getSmallBlind() {
        return smallBlind;
    }

	/**
	 * @return the roomName
	 */
	public String getRoomName() {
		return roomName;
	}

	/**
	 * @param roomName the roomName to set
	 */
	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	/**
	 * @return the venueCosts
	 */
	public long getVenueCosts() {
		return venueCosts;
	}

	/**
	 * @param venueCosts the venueCosts to set
	 */
	public void setVenueCosts(long venueCosts) {
		this.venueCosts = venueCosts;
	}

	/**
	 * @return the attr
	 */
	public String getAttr() {
		return attr;
	}

	/**
	 * @param attr the attr to set
	 */
	public void setAttr(String attr) {
		this.attr = attr;
	}

	/**
	 * @return the seatId
	 */
	public int getSeatId() {
		return seatId;
	}

	/**
	 * @param seatId the seatId to set
	 */
	public void setSeatId(int seatId) {
		this.seatId = seatId;
	}
	
	/**
	 * @return the subKey
	 */
	public String getsubKey() {
		return subKey;
	}

	/**
	 * @param subKey the subKey to set
	 */
	public void setsubKey(String subKey) {
		this.subKey = subKey;
	}

	/**
	 * Sets the invite flag that showHuodongPop checks before it reports the invite. The mid is not
	 * set here; setInmid sets it separately.
	 */
	public void initInvite(String fmid,String aid,String sid){
	    this.infmid = fmid;
		this.insid = sid;
		this.inaid = aid;
		this.isInvited = true;

	}

	public String getInmid() {
		return inmid;
	}

	public void setInmid(String mid) {
		this.inmid = mid;
	}

	public String getInaid() {
		return inaid;
	}

	public String getInsid() {
		return insid;
	}

	public String getInfmid() {
		return infmid;
	}

	public boolean isInvited() {
		return isInvited;
	}

	/**
	 * Only this setter or release() clears the flag once initInvite has set it.
	 */
	public void setIsInvited(boolean isInvited) {
		this.isInvited = isInvited;
	}

	/**
	 * @return the ccgateOpen
	 */
	public String getccgateOpen() {
		return ccgateOpen;
	}

	/**
	 * @param ccgateOpen the ccgateOpen to set
	 */
	public void setccgateOpen(String ccgateOpen) {
		this.ccgateOpen = ccgateOpen;
	}

}
