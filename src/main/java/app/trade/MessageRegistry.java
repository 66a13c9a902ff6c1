/*
 * Maps message-type strings to the response classes that represent them, and logs responses that
 * report failure. The map is static and shared by all callers. registerMessages fills it, and
 * isKnownMessage calls registerMessages the first time it finds the map empty. getMessageClass
 * never fills the map, so it finds a class only after isKnownMessage has run once. checkSuccess
 * works on its own and does not touch the map.
 */
package app.trade;

import com.telvezo.nstd.msg.AccountResponse;
import com.telvezo.nstd.msg.CancelIPOResponse;
import com.telvezo.nstd.msg.CancelOrderResponse;
import com.telvezo.nstd.msg.ChangePasswordResponse;
import com.telvezo.nstd.msg.CheckVersionResponse;
import com.telvezo.nstd.msg.ClientInfoResponse;
import com.telvezo.nstd.msg.ConnectionUpdate;
import com.telvezo.nstd.msg.ExChangeRateResponse;
import com.telvezo.nstd.msg.ExRateUpdateResponse;
import com.telvezo.nstd.msg.ExpIPOResponse;
import com.telvezo.nstd.msg.ForceUserLogout;
import com.telvezo.nstd.msg.HeartbeatResponse;
import com.telvezo.nstd.msg.IPOBookResponse;
import com.telvezo.nstd.msg.IPODetailResponse;
import com.telvezo.nstd.msg.IPODisclaimerResponse;
import com.telvezo.nstd.msg.IPOHistoryResponse;
import com.telvezo.nstd.msg.IPOReqBookResponse;
import com.telvezo.nstd.msg.IPOReqDetailResponse;
import com.telvezo.nstd.msg.IPORequestQueryResponse;
import com.telvezo.nstd.msg.LoginResponse;
import com.telvezo.nstd.msg.LogoutResponse;
import com.telvezo.nstd.msg.ModSettingsResponse;
import com.telvezo.nstd.msg.ModifyOrderResponse;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.NewOrderResponse;
import com.telvezo.nstd.msg.OrderBookResponse;
import com.telvezo.nstd.msg.OrderHistResponse;
import com.telvezo.nstd.msg.PortfolioResponse;
import com.telvezo.nstd.msg.ResponseMsg;
import com.telvezo.nstd.msg.ResumeSessionResponse;
import com.telvezo.nstd.msg.SubscribeIPOResponse;
import com.telvezo.nstd.msg.SystemStatusUpdate;
import com.telvezo.nstd.msg.TOTPAuthResponse;
import com.telvezo.nstd.msg.TradeBookResponse;
import com.telvezo.nstd.msg.ZalteFenResponse;
import com.telvezo.nstd.msg.UpdateResponse;
import com.telvezo.nstd.msg.UserSettingsResponse;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.quote4.AppLogger;

public class MessageRegistry {
    /**
     * Keyed by the message-type text of a response. The map stays empty until registerMessages
     * runs, and that emptiness is the only marker of whether it has run.
     */
    private static Map<String, Class<? extends MsgBase>> messageClasses = new HashMap<String, Class<? extends MsgBase>>();

    /**
     * Reads the map as it is, so it returns null for unknown types and for every type before
     * isKnownMessage has filled the map.
     */
    public static Class<? extends MsgBase> getMessageClass(String msgType) {
        return messageClasses.get(msgType);
    }

    /**
     * Keys are case-sensitive, so "Login" does not match "login". A response type not listed here
     * is rejected by isKnownMessage and has no class from getMessageClass.
     */
    private static void registerMessages() {
        messageClasses.put("login", LoginResponse.class);
        messageClasses.put("newOrder", NewOrderResponse.class);
        messageClasses.put("cancelOrder", CancelOrderResponse.class);
        messageClasses.put("modOrder", ModifyOrderResponse.class);
        messageClasses.put("tradeUpdate", UpdateResponse.class);
        messageClasses.put("accountInfo", AccountResponse.class);
        messageClasses.put("orderBook", OrderBookResponse.class);
        messageClasses.put("portfolio", PortfolioResponse.class);
        messageClasses.put("tradeBook", TradeBookResponse.class);
        messageClasses.put("heartbeat", HeartbeatResponse.class);
        messageClasses.put("checkVersion", CheckVersionResponse.class);
        messageClasses.put("modSettings", ModSettingsResponse.class);
        messageClasses.put("resumeSession", ResumeSessionResponse.class);
        messageClasses.put("logout", LogoutResponse.class);
        messageClasses.put("sysStatus", SystemStatusUpdate.class);
        messageClasses.put("forceLogout", ForceUserLogout.class);
        messageClasses.put("changePwd", ChangePasswordResponse.class);
        messageClasses.put("orderHist", OrderHistResponse.class);
        messageClasses.put("zalteFen", ZalteFenResponse.class);
        messageClasses.put("connection", ConnectionUpdate.class);

        messageClasses.put("exRate", ExChangeRateResponse.class);
        messageClasses.put("exRateUpdate", ExRateUpdateResponse.class);

        messageClasses.put("ipoBook", IPOBookResponse.class);
        messageClasses.put("expIPO", ExpIPOResponse.class);
        messageClasses.put("ipoReqBook", IPOReqBookResponse.class);
        messageClasses.put("ipoDetail", IPODetailResponse.class);
        messageClasses.put("subscribeIPO", SubscribeIPOResponse.class);
        messageClasses.put("ipoReqDetail", IPOReqDetailResponse.class);
        messageClasses.put("cancelIPOReq", CancelIPOResponse.class);
        messageClasses.put("ipoHist", IPOHistoryResponse.class);
        messageClasses.put("ipoDisclaimer", IPODisclaimerResponse.class);
        messageClasses.put("ipoReqQuery", IPORequestQueryResponse.class);
        messageClasses.put("clientInfo", ClientInfoResponse.class);

        messageClasses.put("totpAuth", TOTPAuthResponse.class);
        messageClasses.put("userSettings", UserSettingsResponse.class);
    }

    /**
     * Fills the registry on first use and tells whether the message type is known.
     */
    public static boolean isKnownMessage(String msgType) {
        // Once filled, the map never becomes empty again, so in single-threaded use the
        // registration runs once.
        if (messageClasses.isEmpty())
            registerMessages();

        // A null or unlisted type gets null from the HashMap, so the result is false.
        return (messageClasses.get(msgType) != null);
    }

    public static boolean checkSuccess(ResponseMsg responseMsg) {
        boolean success = true;
        // Only a failed response is logged. A null responseMsg throws NullPointerException here.
        if (!responseMsg.isSuccessful()) {
            success = false;
            // The default locale only affects formatting; all three values are inserted as %s.
            AppLogger.log("MsgUtil", String.format(Locale.getDefault(),
                    "Response [%s] returnCode [%s], returnMsg [%s].",
                    responseMsg.getMsgType(),
                    responseMsg.getReturnCode(),
                    responseMsg.getReturnMsg()));
        }
        return success;
    }
}
