package com.meldelix.wfframework.payments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFAppConfig;
import com.meldelix.wfframework.remoteservice.ThreadMode;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

/**
 * Listens for the verification SMS of a carrier-billed purchase. A message from the configured
 * short code carries the verification code as its last word; that code is sent to the server, and
 * the callback learns whether the phone number was verified.
 */
public class WFSmsReceiver extends BroadcastReceiver {

    private final WFRemoteServiceCallback<Boolean> mCallback;

    public WFSmsReceiver(WFRemoteServiceCallback<Boolean> callback) {
        mCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // The "pdus" extra holds the raw parts of the message, one byte array each.
        Object[] pdus = extras != null ? (Object[]) extras.get("pdus") : null;
        if (pdus == null) {
            return;
        }

        // Compared exactly with the originating address, so it must match the form the carrier
        // reports.
        String shortCode = WFAppConfig.getSmsShortCode();
        for (Object pdu : pdus) {
            SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
            // Parts that do not match are skipped, and the other parts of the same broadcast are
            // still checked.
            if (message == null || !shortCode.equals(message.getOriginatingAddress())
                    || message.getMessageBody() == null) {
                continue;
            }

            // Trimmed first so that leading spaces do not produce an empty first word. For
            // example, "Your code is 4821" gives "4821".
            String[] words = message.getMessageBody().trim().split("\\s+");
            String code = words[words.length - 1];
            WFFramework.getRemoteService().initiateAttVerification(context, code, mCallback,
                    ThreadMode.BackgroundThreadCallbackToUI);
        }
    }
}
