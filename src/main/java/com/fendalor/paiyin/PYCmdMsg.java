/*
 * Defines a custom Rong IM message type that carries two strings, a name and a data payload.
 * encode writes them as UTF-8 JSON, adding user and mention info when present, and the byte-array
 * constructor parses that same JSON back. The Parcel path writes data, name, user, mention,
 * destruct flag and destruct time in a fixed order, which the Parcel constructor reads back in the
 * same order through CREATOR.
 */
package com.fendalor.paiyin;

import android.os.Parcel;
import android.util.Log;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tag value identifies this message type to the library and must match on every client
 * exchanging it.
 */
@MessageTag(value = "PY:CmdMsg", flag = 3)
public class PYCmdMsg extends MessageContent {
    public static final String  TAG = "PY:CmdMsg";
    private String name;
    private String data;

    public PYCmdMsg() {}

    public static PYCmdMsg obtain(String name, String data) {
        PYCmdMsg model = new PYCmdMsg();
        model.setName(name);
        model.setData(data);
        return model;
    }

    @Override
    public byte[] encode() {
        final JSONObject jsonObj = new JSONObject();
        try {
            // Keys are added only for non-null values, so a null field is left out of the JSON
            // rather than written as null. For example, obtain("ping", null) encodes as
            // {"name":"ping"}.
            if (getJSONUserInfo() != null) jsonObj.putOpt("user", getJSONUserInfo());
            if (getJsonMentionInfo() != null) jsonObj.putOpt("mentionedInfo", getJsonMentionInfo());
            if (name != null) jsonObj.putOpt("name", getName());
            if (data != null) jsonObj.putOpt("data", getData());
        } catch (JSONException e) {
            Log.e(TAG, "JSONException " + e.getMessage());
        }

        try {
            // UTF-8 is a charset every Java platform must support, so the null return after the
            // catch is not expected in practice.
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UnsupportedEncodingException ", e);
        }
        return null;
    }

    public String getData() {
        return data;
    }

    public String getName() {
        return name;
    }

    @Override
    public List<String> getSearchableWord() {
        List<String> wordList = new ArrayList<>();
        wordList.add(getName());
        wordList.add(getData());
        return wordList;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, getData());
        ParcelUtils.writeToParcel(dest, getName());
        ParcelUtils.writeToParcel(dest, getUserInfo());
        ParcelUtils.writeToParcel(dest, getMentionedInfo());
        ParcelUtils.writeToParcel(dest, isDestruct() ? 1 : 0);
        ParcelUtils.writeToParcel(dest, getDestructTime());
    }

    /**
     * On null input or a failed decode the constructor returns early, leaving every field unset.
     */
    public PYCmdMsg(byte[] data) {
        if (data == null) {
            Log.e(TAG, "data is null ");
            return;
        }

        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UnsupportedEncodingException ", e);
        }

        if (jsonStr == null) {
            Log.e(TAG, "jsonStr is null ");
            return;
        }

        Log.e(TAG, "收到自定义消息:" + jsonStr);
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // Every key is optional. If getJSONObject throws because "user" is not an object, the
            // catch logs it, and fields set before the failure are kept.
            if (jsonObj.has("user")) {
                setUserInfo(parseJsonToUserInfo(jsonObj.getJSONObject("user")));
            }
            if (jsonObj.has("mentionedInfo")) {
                setMentionedInfo(parseJsonToMentionInfo(jsonObj.getJSONObject("mentionedInfo")));
            }

            if (jsonObj.has("name")) {
                setName(jsonObj.getString("name"));
            }
            if (jsonObj.has("data")) {
                setData(jsonObj.getString("data"));
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException " + e.getMessage());
        }
    }

    public PYCmdMsg(Parcel in) {
        setData(ParcelUtils.readFromParcel(in));
        setName(ParcelUtils.readFromParcel(in));
        setUserInfo(ParcelUtils.readFromParcel(in, UserInfo.class));
        setMentionedInfo(ParcelUtils.readFromParcel(in, MentionedInfo.class));
        // Only the int 1 restores destruct as true, matching what writeToParcel wrote.
        setDestruct(ParcelUtils.readIntFromParcel(in) == 1);
        setDestructTime(ParcelUtils.readLongFromParcel(in));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcelable contract requires this static field; it rebuilds instances through the Parcel
     * constructor.
     */
    public static final Creator<PYCmdMsg> CREATOR = new Creator<PYCmdMsg>() {

        @Override
        public PYCmdMsg createFromParcel(Parcel source) {
            return new PYCmdMsg(source);
        }

        @Override
        public PYCmdMsg[] newArray(int size) {
            return new PYCmdMsg[size];
        }
    };
}
