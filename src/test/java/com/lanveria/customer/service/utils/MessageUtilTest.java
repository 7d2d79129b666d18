/*
 * Checks that a HINT message survives being turned into a database row by MqttMessage2DBMessage
 * and read back by DBMessage2MqttMessage, coming back still typed HINT.
 */
package com.lanveria.customer.service.utils;

import static org.junit.Assert.assertEquals;

import com.lanveria.customer.service.client.mqttv3.MqttMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageUtilTest {

    @Test
    public void storedHintReadsBackAsHint() {
        MqttMessage hint = new MqttMessage();
        hint.setId(5);
        hint.setType(MqttMessage.Type.HINT);
        hint.setDirect(MqttMessage.Direct.SEND);
        MqttMessage back = MessageUtil.DBMessage2MqttMessage(MessageUtil.MqttMessage2DBMessage(hint), RuntimeEnvironment.getApplication());
        assertEquals(MqttMessage.Type.HINT, back.getType());
    }
}
