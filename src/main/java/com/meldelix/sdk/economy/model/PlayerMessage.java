/*
 * Holds one message addressed to a player, such as a grant, transfer, gift or manual adjustment,
 * along with the lists of currency and good adjustment records it carries. Instances are built
 * either through the constructor or from JSON by fromJsonObject. toJsonObject writes the same keys
 * back, so a message can round-trip through a string. Identity is the message code: equals looks
 * only at it, so two messages with the same code but different text compare equal. Only the
 * acknowledged flag can change after construction.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.model.json.JsonSerializingHelper;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerMessage implements JsonSerializingConstants, JsonSerializable {

    /**
     * Creation time, written as an ISO 8601 string through DateUtils and parsed back the same way.
     */
    private Date mDate;
    /**
     * Acts as the message's identity in equals, where it is compared without regard to case.
     */
    private String mCode;
    private String mTitle;
    private String mMessage;
    private PlayerMessageType mType;
    private int mSenderSnid;
    private long mSenderZid;
    private boolean mAcknowledged;
    private List<AccountAdjustmentRecord> mCurrencyAdjustments;
    private List<AccountAdjustmentRecord> mGoodAdjustments;

    public String getCode() {
        return mCode;
    }

    public Date getDate() {
        return mDate;
    }

    public PlayerMessageType getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }

    public int getSenderSnid() {
        return mSenderSnid;
    }

    public long getSenderZid() {
        return mSenderZid;
    }

    public List<AccountAdjustmentRecord> getCurrencyAdjustments() {
        return mCurrencyAdjustments;
    }

    public List<AccountAdjustmentRecord> getGoodAdjustments() {
        return mGoodAdjustments;
    }

    public void setAcknowledged(boolean acknowledged) {
        mAcknowledged = acknowledged;
    }

    /**
     * Stores every argument as given, including the list references, so later changes the caller
     * makes to those lists show through the getters.
     */
    public PlayerMessage(String code, PlayerMessageType messageType, Date createdDate, String title, String message, int senderSnid, long senderZid, List<AccountAdjustmentRecord> currencyAdjustments, List<AccountAdjustmentRecord> goodAdjustments, boolean acknowledged) {
        this.mCode = code;
        this.mType = messageType;
        this.mDate = createdDate;
        this.mTitle = title;
        this.mMessage = message;
        this.mSenderSnid = senderSnid;
        this.mSenderZid = senderZid;
        this.mCurrencyAdjustments = currencyAdjustments;
        this.mGoodAdjustments = goodAdjustments;
        this.mAcknowledged = acknowledged;
    }

    /**
     *
     * JsonSerializable implementation
     *
     */
    @Override
    public String toJsonString() throws JSONException {
        return this.toJsonObject().toString();
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // Written for readers of the JSON; fromJsonObject does not read it back.
        jsonObject.put("class", this.getClass().getName());
        jsonObject.put("code", this.mCode);
        jsonObject.put("title", this.mTitle);
        jsonObject.put("date", DateUtils.dateToISO8601(this.mDate));
        jsonObject.put("message", this.mMessage);
        // Types are stored 1-based: PLAYER_GIFT has ordinal 2 and is written as 3, and
        // fromJsonObject subtracts 1. Reordering or inserting enum constants therefore changes
        // what already stored numbers mean.
        jsonObject.put("type", this.mType.ordinal() + 1);
        jsonObject.put("senderSnid", this.mSenderSnid);
        jsonObject.put("senderZid", this.mSenderZid);

        // Both adjustment lists are converted to arrays by JsonSerializingHelper and read back
        // from arrays under the same keys.
        jsonObject.put("currencyAdjustments", JsonSerializingHelper.adjustmentsToJsonArray(this.mCurrencyAdjustments));
        jsonObject.put("goodAdjustments", JsonSerializingHelper.adjustmentsToJsonArray(this.mGoodAdjustments));

        jsonObject.put("acknowledged", mAcknowledged);
        return jsonObject;
    }

    public static PlayerMessage fromJsonString(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        return fromJsonObject(jsonObject);
    }

    public static PlayerMessage fromJsonObject(JSONObject jsonObject) throws JSONException {
        String code = jsonObject.getString("code");
        // A stored type outside 1 to 4 indexes past the values array and throws
        // ArrayIndexOutOfBoundsException rather than JSONException.
        PlayerMessageType type = PlayerMessageType.values()[jsonObject.getInt("type") - 1];
        String title = jsonObject.getString("title");
        String message = jsonObject.getString("message");
        Date date = DateUtils.dateFromISO8601(jsonObject.getString("date"));
        // Sender ids are optional and become 0 when the key is absent. The code, title, message,
        // date, both adjustment arrays and the acknowledged flag are required, and a missing one
        // makes its getter throw JSONException.
        int senderSnid = jsonObject.optInt("senderSnid", 0);
        long senderZid = jsonObject.optLong("senderZid", 0);
        List<AccountAdjustmentRecord> currencyAdjustments = JsonSerializingHelper.adjustmentsFromJsonArray(jsonObject.getJSONArray("currencyAdjustments"));
        List<AccountAdjustmentRecord> goodAdjustments = JsonSerializingHelper.adjustmentsFromJsonArray(jsonObject.getJSONArray("goodAdjustments"));
        boolean ack = jsonObject.getBoolean("acknowledged");
        return new PlayerMessage(code, type, date, title, message, senderSnid, senderZid, currencyAdjustments, goodAdjustments, ack);
    }

    /**
     *
     * standard overrides implementation
     *
     */
    @Override
    public boolean equals(Object object) {
        // Because codes are compared ignoring case, messages coded ABC and abc count as the same
        // message.
        if ((object != null) && (object instanceof PlayerMessage)) {
            PlayerMessage gift = (PlayerMessage) object;
            return (this == gift) || gift.getCode().equalsIgnoreCase(this.getCode());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return HashCodeUtils.hash(23, getCode());
    }

    @Override
    public String toString() {
        // Fields are joined with no separators; title Hi and code A1 give Title:HiCode:A1Message:
        // followed by the text.
        return "Title:" + mTitle +
                "Code:" + mCode +
                "Message:" + mMessage;
    }


    /**
     * Four kinds of message; their declaration order fixes the numeric codes 1 to 4 used in JSON.
     */
    public static enum PlayerMessageType {
        GLOBAL_GRANT,
        PLAYER_TRANSFER,
        PLAYER_GIFT,
        MANUAL_ADJUSTMENT;

        /**
         * Names are compared after lowercasing the input with Locale.US, against the constant's
         * toString() lowercased the same way. A null or unmatched value falls back to
         * MANUAL_ADJUSTMENT and never throws.
         */
        public static PlayerMessageType fromString(String typeValue) {
            if (typeValue != null) {
                for (PlayerMessageType type : PlayerMessageType.values()) {
                    if (type.toString().toLowerCase(Locale.US).equals(typeValue.toLowerCase(Locale.US))) {
                        return type;
                    }
                }
            }
            return MANUAL_ADJUSTMENT;
        }
    }
}
