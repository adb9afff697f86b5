/*
 * A runnable entry point that builds a handler without calling initNotifierConn and sends one
 * sample feedback event. The message is parsed and serialized, then the null endpoint makes the
 * socket check throw, and sendMessage logs the error.
 */
package com.bralanor.nativenotifierClient.handlers;

public class test {
    public static void main(String[] args) {
        NotifierRequestHandler obj = new NotifierRequestHandler();
        // The sample has a non-zero timestamp, so sendMessage keeps it instead of using the
        // current time.
        String notificationId = "feedback",
                messageJson = "{" +
                                  "\"trackingIdentifier\":\"player$@$all$@$resultScreenZone$@$pathTestLessThan3hrs$@$None$@$english$@$ResultPath0-Result_Screen_Zone$@$613$@$\"," +
                                  "\"channelId\":4," +
                                  "\"zoneId\":104," +
                                  "\"action\":1," +
                                  "\"timestamp\":1593426084461," +
                                  "\"userId\":37913061," +
                                  "\"eventType\":\"feedbackevent\"," +
                                  "\"id\":\"5ef8e0d6e25583000d9d09e6::5::ResultPath0::NOOFFER::1\"" +
                              "}";

        obj.sendMessage(notificationId, messageJson);
    }
}
