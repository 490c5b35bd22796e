package commands;

import java.util.HashMap;

/**
 * Requests of the dispatch endpoint "/DispatchApp/dispatch" (DispatchApi). Each request's path is its name without the GET_/POST_ prefix, in lower case with "-" for
 * "_"; RequestClient reports that path as the request name, and fromName maps it back.
 */
public enum ApiCommand {
    GET_ACCOUNT("account"),
    GET_AVAILABLEVEHICLEINFOS("availablevehicleinfos"),
    GET_BUSBOOKINGS("busbookings"),
    GET_BUSLINE("busline"),
    GET_BUSLINES("buslines"),
    GET_BUSRUNS("busruns"),
    GET_BUSTIMETABLE("bustimetable"),
    GET_CARDPAYSTATE("cardpaystate"),
    GET_CLIENTNOTIFY("clientnotify"),
    GET_COMPANYEXTRAS("companyextras"),
    GET_COMPANYJOBS("companyjobs"),
    GET_COMPANYSTATE("companystate"),
    GET_JOBOFFER("joboffer"),
    GET_JOBS("jobs"),
    GET_MESSAGE("message"),
    GET_NODES("nodes"),
    GET_RECENTVEHICLESHIFTS("recentvehicleshifts"),
    GET_REFRESHJOBQUEUE("refreshjobqueue"),
    GET_USERINFOS("userinfos"),
    GET_VEHICLESHIFTSJOBS("vehicleshiftsjobs"),
    GET_VERIFYVOUCHER("verifyvoucher"),
    GET_ZONEQUEUEDELTA("zonequeuedelta"),
    GET_ZONEQUEUESUMMARY("zonequeuesummary"),
    POST_ACCEPTOFFER("acceptoffer"),
    POST_ASSIGNJOB("assignjob"),
    POST_AWAYSTATE("awaystate"),
    POST_CANCELCARDPAYMENT("cancelcardpayment"),
    POST_CANCELJOB("canceljob"),
    POST_CONFIRMPRESENCE("confirmpresence"),
    POST_CONSUMEVOUCHER("consumevoucher"),
    POST_CONSUME_ETICKET("consume-eticket"),
    POST_DECLINEOFFER("declineoffer"),
    POST_ENDSHIFT("endshift"),
    POST_FARERECEIPT("farereceipt"),
    POST_HAILEDJOB("hailedjob"),
    POST_JOB("job"),
    POST_JOBFINISHED("jobfinished"),
    POST_JOBSTATE("jobstate"),
    POST_OBNEDEX_RELAY("obnedex-relay"),
    POST_RATING("rating"),
    POST_REJECTJOB("rejectjob"),
    POST_REQUESTCARDPAYMENT("requestcardpayment"),
    POST_SCHEDULEDAWAY("scheduledaway"),
    POST_SENDMESSAGE("sendmessage"),
    POST_SETALARM("setalarm"),
    POST_SETJOBCLEARING("setjobclearing"),
    POST_STARTBUSRUN("startbusrun"),
    POST_STARTSHIFT("startshift"),
    POST_UPDATEJOB("updatejob");

    public final String path;

    private static final HashMap<String, ApiCommand> byPath = new HashMap<>();

    ApiCommand(String path) {
        this.path = path;
    }

    /**
     * Fills the path lookup; DriverApp calls it at start, fromName calls it when that has not run.
     */
    public static synchronized void register() {
        for (ApiCommand command : values()) {
            byPath.put(command.path, command);
        }
    }

    public static synchronized ApiCommand fromName(String path) {
        if (byPath.isEmpty()) {
            register();
        }
        return byPath.get(path);
    }
}
