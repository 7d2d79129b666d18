/*
 * Holds five on/off flags for the appeal, report, advise, bot and chat tabs, and converts them to
 * and from a bitmask with weights 1, 2, 4, 8 and 16. The flags are static fields, so the Builder,
 * both private constructors and setDynamicTabsShow all write one shared set that every instance
 * reads. isSPRecord loads the stored mask into static tabValues. setDynamicTabsShow then decodes
 * it into the flags, and dynamicValue encodes the current flags back into a decimal string.
 */
package com.lanveria.customer.service.main;

import android.content.Context;
import android.util.Log;

import com.lanveria.customer.service.utils.IMSharedPreferencesUtils;

import org.json.JSONObject;

public class DynamicInfoConfig {
    private static final String TAG = "DynamicInfoConfig";
    /**
     * Each flag adds its own power of two when set, so the total is a bitmask: appeal plus chat
     * gives 1 + 16 = 17, and all five give 31.
     */
    private final int DEFAULT_VALUE = 0 ;
    private final int APPEAL_VALUE = 1 ;
    private final int REPORT_VALUE = 2 ;
    private final int ADVISE_VALUE = 4 ;
    private final int BOT_VALUE = 8 ;
    private final int CHAT_VALUE = 16 ;

    private static boolean appeal ;
    private static boolean report;
    private static boolean advise ;
    private static boolean bot ;
    private static boolean chat ;

    private static int tabValues ;

    private DynamicInfoConfig(Builder builder) {
        this.appeal = builder.appeal;
        this.report = builder.report;
        this.advise = builder.advise;
        this.bot= builder.bot;
        this.chat= builder.chat;
    }

    private DynamicInfoConfig(boolean appeal1,boolean report1,boolean advise1,boolean bot1,boolean chat1) {
        appeal = appeal1;
        report = report1;
        advise = advise1;
        bot= bot1;
        chat= chat1;
    }

    /**
     * 是否有申诉
     */
    public boolean isAppear(){
        return appeal ;
    }
    /**
     * 是否返回投诉通知
     */
    public boolean isInform(){
        return report;
    }
    /**
     * 是否返回投诉建议
     */
    public boolean isComment(){
        return advise ;
    }
    /**
     * 是否返聊天
     */
    public boolean isChat(){
        return chat;
    }

    /**
     * 是否返机器人
     */
    public boolean isBot() {
        return bot;
    }

    private int getAppealValue (){
        return isAppear()?APPEAL_VALUE :DEFAULT_VALUE ;
    }
    private int getReportValue (){
        return isInform()?REPORT_VALUE :DEFAULT_VALUE ;
    }
    private int getAdviseValue (){
        return isComment()?ADVISE_VALUE :DEFAULT_VALUE ;
    }
    private int getBotValue (){
        return isBot()?BOT_VALUE :DEFAULT_VALUE ;
    }

    private int getChatValue() {
        return isChat()?CHAT_VALUE :DEFAULT_VALUE ;
    }

    private int getTabValues() {
        return getAppealValue()+getReportValue()+getAdviseValue()+getBotValue()+ getChatValue();
    }

    public String dynamicValue (){
        return String.valueOf(getTabValues());
    }
    public static class Builder {
        private final int ABLE_SHOW = 1;
        /**
         * Flags the caller never sets stay true, so a bare new Builder().build() turns every tab
         * on and encodes as 31.
         */
        private boolean appeal = true ;
        private boolean report = true ;
        private boolean advise = true ;
        private boolean chat = true ;
        private boolean bot  = true ;
        public Builder appeal(int abletoshow){
            // Only exactly 1 enables the tab; 0, 2 or any other value disables it.
            this.appeal = (abletoshow==ABLE_SHOW)?true:false;
            return this ;
        }
        public Builder inform(int abletoshow){
            this.report = (abletoshow==ABLE_SHOW)?true:false;
            return this ;
        }
        public Builder comment(int abletoshow){
            this.advise = (abletoshow==ABLE_SHOW)?true:false;
            return this ;
        }

        public Builder bot(int abletoshow) {
            this.bot = (abletoshow==ABLE_SHOW)?true:false;
            return this;
        }

        public Builder chat(int abletoshow){
            this.chat = (abletoshow==ABLE_SHOW)?true:false;
            return this ;
        }
        public DynamicInfoConfig build() {
            return new DynamicInfoConfig(this) ;
        }
    }

    /**
     * Tests each bit of tabValues; for example, 5 decodes to appeal and advise true and the rest
     * false. With isReturnObject true the new instance is returned, and its constructor also
     * writes the static flags; with false the flags are written directly and null is returned.
     */
    public static DynamicInfoConfig setDynamicTabsShow(boolean isReturnObject){
        boolean appear = ((tabValues&1)==1)?true:false;
        boolean report = ((tabValues&2)==2)?true:false;
        boolean advise = ((tabValues&4)==4)?true:false;
        boolean bot = ((tabValues&8)==8)?true:false;
        boolean chat = ((tabValues&16)==16)?true:false;
        Log.d(TAG,"setDynamicTabsShow: tabValues: "+tabValues+",isAppear: "+appear+",isInform: "+report
                +",isAdvise: "+advise+",isBot: "+bot+",isChat: "+chat);
        if(isReturnObject){
            return new DynamicInfoConfig(appear,report,advise,bot,chat);
        }
        DynamicInfoConfig.appeal = appear ;
        DynamicInfoConfig.report = report ;
        DynamicInfoConfig.advise = advise ;
        DynamicInfoConfig.bot= bot ;
        DynamicInfoConfig.chat= chat ;
        return null ;
    }

    /**
     * Must run before setDynamicTabsShow, because it is what fills tabValues. An empty record
     * returns false and leaves tabValues unchanged. A record that is not a decimal integer makes
     * Integer.valueOf throw NumberFormatException.
     */
    public static boolean isSPRecord(Context context){
        String tabsRecord = IMSharedPreferencesUtils.getCurDynamicTabsHistory(context);
        boolean hasSPRecord = false ;
        if(!"".equals(tabsRecord)){
            hasSPRecord = true ;
            tabValues = Integer.valueOf(tabsRecord) ;
        }
        return  hasSPRecord;
    }
    @Override
    public String toString() {
        JSONObject jobj = null;
        try {
            // Produces text such as {"appeal":true,"report":false,...}. A JSON error is only
            // printed, and the object built so far is still returned as text.
            jobj = new JSONObject() ;
            jobj.put("appeal",isAppear());
            jobj.put("report",isInform());
            jobj.put("advise",isComment());
            jobj.put("bot",isBot());
            jobj.put("chat",isChat());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }
}
