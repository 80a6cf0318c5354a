/*
 * Holds the details of one live session (room, live URL, user, config endpoint) and changes its
 * server-side output configuration: a list of up to five CDN publish URLs, a mix layout, and the
 * inner CDN switch. Each change is serialized to JSON and sent through the RTC engine singleton to
 * the config URL. Results are reported both to ReportUtil and to the caller's callback. The
 * publish URL list is the only mutable state. It is edited before the request is sent, rolled back
 * if the request fails, and handed to callers only as array copies. The object can also be passed
 * through an Android Parcel.
 */
package cn.rongcloud.rtc.center.stream;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCMixConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.ReportUtil;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;

public class RCRTCLiveInfoImpl implements RCRTCLiveInfo, Parcelable {
    /**
     * Most publish URLs the list may hold; an add beyond it fails with
     * RongRTCCodeCDNCountReachToLimit and sends no request.
     */
    private static final int CDN_PUSHURL_LIMIT = 5;

    private static final String TAG = "RongRTCLiveInfo";

    public static final Creator<RCRTCLiveInfoImpl> CREATOR =
            new Creator<RCRTCLiveInfoImpl>() {
                @Override
                public RCRTCLiveInfoImpl createFromParcel(Parcel in) {
                    return new RCRTCLiveInfoImpl(in);
                }

                @Override
                public RCRTCLiveInfoImpl[] newArray(int size) {
                    return new RCRTCLiveInfoImpl[size];
                }
            };

    private final String roomId;
    private final String liveUrl;
    private final String userId;
    private final String configUrl;
    /**
     * URLs currently pushed to, set in each constructor and never null. It is copy-on-write, so
     * the loop that builds a request and the array copies read a snapshot even if another add or
     * remove runs at the same time.
     */
    private CopyOnWriteArrayList<String> mPubStreamUrls;

    public RCRTCLiveInfoImpl(String roomId, String liveUrl, String userId, String configUrl) {
        this.roomId = roomId;
        this.liveUrl = liveUrl;
        this.userId = userId;
        this.configUrl = configUrl;
        mPubStreamUrls = new CopyOnWriteArrayList<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.roomId);
        dest.writeString(this.liveUrl);
        dest.writeString(this.userId);
        dest.writeString(this.configUrl);
        // Field order here must match the reading order in the Parcel constructor; the URL list is
        // written last.
        dest.writeStringList(this.mPubStreamUrls);
    }

    public RCRTCLiveInfoImpl(Parcel in) {
        this.roomId = in.readString();
        this.liveUrl = in.readString();
        this.userId = in.readString();
        this.configUrl = in.readString();
        this.mPubStreamUrls = new CopyOnWriteArrayList<>();
        // Fills the fresh list in place, reading the URL list last to match writeToParcel.
        in.readStringList(this.mPubStreamUrls);
    }

    @Override
    public void addPublishStreamUrl(final String streamUrl, final IRCRTCResultDataCallback<String[]> callBack) {
        onSetPubStreamUrl(streamUrl, true, callBack);
    }

    /**
     * Shared path for add and remove. It rejects an empty URL, applies the change to the local
     * list, then sends the whole resulting list rather than just the change, so the server config
     * follows the local list. Every outcome calls back with a copy of the list as it stands at
     * that moment.
     */
    private void onSetPubStreamUrl(final String streamUrl, final boolean isAdd, final IRCRTCResultDataCallback<String[]> callBack) {
        final ReportUtil.TAG tag = isAdd ? ReportUtil.TAG.ADDPUBLISHSTREAMURL : ReportUtil.TAG.REMOVEPUBLISHSTREAMURL;
        // Empty or null URL: no change and no request; the caller gets a parameter error and the
        // unchanged list.
        if (TextUtils.isEmpty(streamUrl)) {
            RTCErrorCode code = RTCErrorCode.RongRTCCodeParameterError;
            ReportUtil.appError(tag, 2, "code|desc", code.getValue(), "PubStreamUrl is Null");
            if (null != callBack) {
                callBack.onFailed(copyPublishStreamUrlArray(), code);
            }
            return;
        }else {
            ReportUtil.appTask(tag, "url", streamUrl);
        }

        if (isAdd) {
            // There is no duplicate check, so adding the same URL twice stores it twice and counts
            // twice toward the limit. Example: with 5 stored URLs a sixth add fails here and the
            // list keeps 5.
            if (mPubStreamUrls.size() < CDN_PUSHURL_LIMIT) {
                mPubStreamUrls.add(streamUrl);
            } else {
                RTCErrorCode code = RTCErrorCode.RongRTCCodeCDNCountReachToLimit;
                ReportUtil.appError(tag, code);
                if (null != callBack) {
                    callBack.onFailed(copyPublishStreamUrlArray(), code);
                }
                return;
            }
        } else {
            if(mPubStreamUrls.contains(streamUrl)) {
                // Removes only the first matching entry.
                mPubStreamUrls.remove(streamUrl);
            } else {
                // An absent URL is reported as a success with the unchanged list.
                ReportUtil.appRes(tag, "code|desc", 0, "removePublishStreamUrl Success");
                if (null != callBack) {
                    callBack.onSuccess(copyPublishStreamUrlArray());
                }
                return;  // 要移除的url不存在则不需要刷新
            }
        }
        // Rebuilds the full push list: each stored URL becomes one CDNPushUrl, wrapped in an
        // RCRTCMixConfig and serialized with Gson. For example, two stored URLs give a config with
        // two CDNPushUrl entries.
        ArrayList<RCRTCMixConfig.MediaConfig.CDNPushUrl> cdnPushUrls = new ArrayList<>(mPubStreamUrls.size());
        for (String url : mPubStreamUrls) {
            cdnPushUrls.add(new RCRTCMixConfig.MediaConfig.CDNPushUrl(url));
        }
        RCRTCMixConfig rtcMixConfig = new RCRTCMixConfig(cdnPushUrls);
        Gson gson = new Gson();
        String cdnConfig = gson.toJson(rtcMixConfig);
        ReportUtil.appStatus(tag, "cdnConfig", cdnConfig);

        // The list was already changed above, so other calls see the new list while this request
        // is in flight.
        onRequestMCUConfig(tag, cdnConfig, new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
                ReportUtil.appRes(tag, "code|desc", 0, tag.getTag() + " Success");
                if (null != callBack) {
                    callBack.onSuccess(copyPublishStreamUrlArray());
                }
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                // Undoes the early change so the list matches the last accepted state. A re-added
                // URL goes to the end, so order can change after a failed remove, and it is not
                // re-added once an add made meanwhile has filled the list.
                if (isAdd) {
                    mPubStreamUrls.remove(streamUrl);
                } else if (mPubStreamUrls.size() < CDN_PUSHURL_LIMIT) {
                    mPubStreamUrls.add(streamUrl);
                }
                ReportUtil.appError(tag, errorCode);
                if (null != callBack) {
                    callBack.onFailed(copyPublishStreamUrlArray(), errorCode);
                }
            }
        });
    }

    @Override
    public void removePublishStreamUrl(String streamUrl, IRCRTCResultDataCallback<String[]> callBack) {
        onSetPubStreamUrl(streamUrl, false, callBack);
    }

    /**
     * Sends a caller-built mix configuration as is after Gson serialization. No local state
     * changes, so a failure needs no rollback. A null config fails at once with a parameter error.
     */
    @Override
    public void setMixConfig(RCRTCMixConfig mixConfig, IRCRTCResultCallback callBack) {
        if (null == mixConfig) {
            RTCErrorCode code = RTCErrorCode.RongRTCCodeParameterError;
            ReportUtil.appError(ReportUtil.TAG.SETMIXCONFIG, 2, "code|desc", code.getValue(),
                    "mixConfig or rtcRoom or rtcRoom.getSessionId() is Null");
            if (null != callBack) {
                callBack.onFailed(code);
            }
            return;
        }
        Gson gson = new Gson();
        String config = gson.toJson(mixConfig);
        ReportUtil.appTask(ReportUtil.TAG.SETMIXCONFIG, "roomId|configUrl|config", roomId, configUrl, config);
        onRequestMCUConfig(ReportUtil.TAG.SETMIXCONFIG, config, new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
                if(null != callBack) {
                    callBack.onSuccess();
                }
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                if(null != callBack) {
                    callBack.onFailed(errorCode);
                }
            }
        });
    }

    /**
     * Builds {"output":{"inCDNModel":1},"version":2} when enabling and the same with 2 when
     * disabling. It sends this with engine message 5035 rather than the 5020 used by
     * onRequestMCUConfig, and also passes the flag itself.
     */
    @Override
    public void enableInnerCDN(boolean isEnable, final IRCRTCResultCallback callBack) {
        String config;
        try {
            JSONObject object = new JSONObject();
            object.putOpt("inCDNModel", isEnable ? 1 : 2);
            JSONObject outputObject = new JSONObject();
            outputObject.putOpt("output", object);
            outputObject.putOpt("version", 2);
            config = outputObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            RTCErrorCode code = RTCErrorCode.RongRTCCodeParameterError;
            ReportUtil.appError(ReportUtil.TAG.ENABLE_INNER_CDN, "code|desc", code.getValue(), e.getMessage());
            if (null != callBack) {
                callBack.onFailed(code);
            }
            return;
        }
        ReportUtil.appTask(ReportUtil.TAG.ENABLE_INNER_CDN, "roomId|json", roomId, config);
        if (TextUtils.isEmpty(config)) {
            RTCErrorCode code = RTCErrorCode.RongRTCCodeParameterError;
            ReportUtil.appError(ReportUtil.TAG.ENABLE_INNER_CDN, "code|desc", code.getValue(), code.getReason());
            if (null != callBack) {
                callBack.onFailed(code);
            }
            return;
        }
        RTCEngineImpl.getInstance().sendMessage(5035, getConfigUrl(), config, isEnable,
                new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        ReportUtil.appRes(ReportUtil.TAG.ENABLE_INNER_CDN, "roomId", roomId);
                        if (null != callBack) {
                            callBack.onSuccess();
                        }
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.appError(ReportUtil.TAG.ENABLE_INNER_CDN, "code|desc", errorCode.getValue(), errorCode.getReason());
                        if (null != callBack) {
                            callBack.onFailed(errorCode);
                        }
                    }
                });
    }

    /**
     * Common sender for the publish URL and mix config changes: posts the JSON to the normalized
     * config URL, reports the outcome, then forwards it to the given callback.
     */
    private void onRequestMCUConfig(final ReportUtil.TAG tag, String config, final IRCRTCResultCallback callBack) {
        RTCEngineImpl.getInstance()
                .sendMessage(5020,
                        getConfigUrl(),
                        config,
                        new IRCRTCResultCallback() {
                            @Override
                            public void onSuccess() {
                                ReportUtil.appRes(tag, roomId);
                                if (null != callBack) {
                                    callBack.onSuccess();
                                }
                            }

                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                ReportUtil.appError(ReportUtil.TAG.SETMIXCONFIG, "code|desc", errorCode.getValue(), errorCode.getReason());
                                if (null != callBack) {
                                    callBack.onFailed(errorCode);
                                }
                            }
                        });
    }

    @Override
    public String getLiveUrl() {
        return liveUrl;
    }

    @Override
    public String getRoomId() {
        return roomId;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    public String getConfigUrl() {
        if (!TextUtils.isEmpty(configUrl) && !configUrl.startsWith("http")) {
            return "http://" + configUrl;
        }
        return configUrl;
    }

    /**
     * Returns a new array snapshot, so callbacks can keep or change it without touching the stored
     * list.
     */
    public String[] copyPublishStreamUrlArray() {
        String[] pushUrls = new String[mPubStreamUrls.size()];
        return mPubStreamUrls.toArray(pushUrls);
    }
}
