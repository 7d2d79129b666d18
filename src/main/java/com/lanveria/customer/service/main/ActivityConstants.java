package com.lanveria.customer.service.main;

import com.lanveria.customer.service.client.mqttv3.MqttMessage;

/**
 * Constants shared by the MQTT client classes.
 */
public class ActivityConstants {
	
	// Identifies the application for logging purposes.
	public final static String TAG = "MQTT Android";

   // App configuration.
   public final static String empty = new String();

   /* Platform values */
   public final static String space                         = " ";
   /**
    * This has the same text as historyProperty below, but the two constants are separate, so
    * changing one leaves the other as it is.
    */
   public final static String history                       = "history";
   /**
    * The standard port for unencrypted MQTT connections.
    */
   public final static int defaultPort                      = 1883;
   public final static int defaultQos                       = 1;
   public final static boolean defaultRetained              = false;
   public final static boolean defaultSsl                   = false;
   public final static int defaultTimeOut                   = 1000;
   public final static int defaultKeepAlive                 = 60;
   /**
    * Null means no last-will message is set by default.
    */
   public final static MqttMessage defaultLastWill          = null;

   /* Shared Preference keys/values */
   public final static String connections                   = "connections";
   /**
    * These strings are used as stored keys. Renaming one means values saved under the old key will
    * no longer be found.
    */
   public final static String server                        = "server";
   public final static String port                          = "port";
   public final static String clientId                      = "clientId";
   public final static String cleanSession                  = "cleanSession";
   public final static String username                      = "username";
   public final static String password                      = "password";
   public final static String timeout                       = "timeout";
   public final static String keepalive                     = "keepalive";
   public final static String ssl                           = "ssl";
   public final static String ssl_key                       = "ssl_key";
   public final static String topic                         = "topic";
   public final static String qos                           = "qos";
   public final static String retained                      = "retained";
   public final static String action                        = "action";

   /* Information per Connection instance */
   public final static String ConnectionStatusProperty      = "connectionStatus";
   public final static String historyProperty               = "history";

   /* Application Action Codes */
   public final static int connect                          = 0;
   public final static int advancedConnect                  = 1;
   public final static int lastWill                         = 2;
   public final static int showHistory                      = 3;

   /* Android MQTT Application */
   public final static String message                       = "message";
   
  /**
   * Unlike the other fields, this one is not final, so it can be reassigned at run time.
   */
  public static String PATH_UPLOAD_TO_SERVER = "http://203.0.113.10:8080/day0827//servlet/UploadHandleServlet";
}
