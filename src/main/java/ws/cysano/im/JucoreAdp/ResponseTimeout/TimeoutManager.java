/*
 * Tracks commands that await a reply and, when one waits too long, delivers a synthetic timeout
 * response to the matching callback. Two static collections are shared: timeoutItems holds pending
 * entries with their start time and wait, and validResponse records which command cookies may
 * still accept a real reply. AddTimeoutItem registers a command and marks its cookie valid,
 * DeleteTimeoutItem removes it and invalidates the cookie, and handleTimeout, called repeatedly
 * from elsewhere, expires at most one overdue entry per call. Once a cookie is expired or deleted,
 * isValidResponse returns false for it, so a reply that arrives after the timeout can be
 * discarded.
 */
package ws.cysano.im.JucoreAdp.ResponseTimeout;

import java.util.HashMap;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Trace.CMJTracer;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeActiveResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeleteFriendsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeleteGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QuerySystemContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SearchUserResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;

public class TimeoutManager {
    /**
     * Placed in errCode, or in result for the connection indication, of each synthetic response so
     * that receivers can tell a local timeout from a server reply.
     */
    public final static int TIME_OUT_ERROR_CODE = -70867086;
    /**
     * Default wait used by the three-argument AddTimeoutItem.
     */
    private final static int TIME_OUT_MILLISECOND = 1000*15; // 15 seconds
    /**
     * Pending commands in insertion order; handleTimeout scans from index 0, so among several
     * overdue entries the earliest added fires first.
     */
    private static Vector<TimeoutItem> timeoutItems = new Vector<TimeoutItem>();
    /**
     * Maps cookie to timeout type; isValidResponse checks only whether the key is present and does
     * not read the stored type.
     */
    private static HashMap<Long, Integer> validResponse = new HashMap<Long, Integer>();

    /**
     * The method is not synchronized itself, but each step runs under a lock: DeleteTimeoutItem
     * and validateResponse take the class lock, and Vector.add takes the vector's own lock. Order
     * matters: the delete first drops any entry with the same type, cookie and tag and invalidates
     * the cookie, then the new entry is added and the cookie revalidated. Re-adding a command
     * therefore restarts its timer instead of duplicating it.
     */
    public static void AddTimeoutItem(int timeoutType, int waitMilliSeconds, long cmdCookie, int ptTag)
    {
        if(timeoutItems == null) {
            return;
        }
        DeleteTimeoutItem(cmdCookie, ptTag, timeoutType);

        TimeoutItem timeoutItem = new TimeoutItem();
        timeoutItem.timeoutType = timeoutType;
        // Wall-clock start time; handleTimeout compares it against System.currentTimeMillis, so a
        // change of the system clock shifts when the entry expires.
        timeoutItem.timeStamp = System.currentTimeMillis();
        timeoutItem.waitMilliSeconds = waitMilliSeconds;
        timeoutItem.cmdCookie = cmdCookie;
        timeoutItem.commandTag = ptTag;
        timeoutItems.add(timeoutItem);

        //for handle of invalid response after command timeout
        validateResponse(timeoutType, cmdCookie);
    }

    /**
     * An entry matches only if type, cookie and tag all agree, and only the first match is
     * removed. The cookie is invalidated even when nothing matched, so calling this for an unknown
     * cookie still makes later replies for it count as invalid.
     */
    public synchronized static void DeleteTimeoutItem(long cmdCookie, int ptTag, int timeoutType)
    {
        if(timeoutItems == null) {
            return;
        }

        int itemsNum = timeoutItems.size();
        if(itemsNum > 0) {
            for(int i=0; i<itemsNum; i++) {
                TimeoutItem item = timeoutItems.get(i);
                if(item.timeoutType == timeoutType && item.cmdCookie == cmdCookie && item.commandTag == ptTag) {
                    // Breaking right after remove keeps the loop from reading indexes that have
                    // shifted down.
                    timeoutItems.remove(i);
                    break;
                }
            }
        }

        //for handle of invalid response after command timeout
        invalidateResponse(cmdCookie);
    }

    /**
     * Meant to be called periodically; each call fires at most one expired entry because of the
     * break below, so n overdue entries need n calls. The timeout callback runs while the class
     * lock is held.
     */
    public synchronized static void handleTimeout()
    {
        if(timeoutItems == null) {
            return;
        }

        int itemsNum = timeoutItems.size();
        if(itemsNum > 0) {
            long timeNow = System.currentTimeMillis();

            // Builds a comma-separated list of all pending cookies for the trace line, e.g. "11,
            // 12, ".
            String timeoutItemsDetail = "";
            for(int i=0; i<itemsNum; i++) {
                timeoutItemsDetail += timeoutItems.get(i).cmdCookie + "";
                timeoutItemsDetail += ", ";
            }

            CMJTracer.i("handleTimeout", "timeoutItems: " + timeoutItemsDetail + " itemsNum: " + itemsNum);
            for(int i=0; i<itemsNum; i++) {
                TimeoutItem item = timeoutItems.get(i);
                // An entry expires when elapsed time reaches its wait: an entry stamped at 1000
                // with a wait of 15000 fires on the first call at or after 16000, since 16000 -
                // 1000 = 15000.
                if((timeNow - item.timeStamp) >= item.waitMilliSeconds) {
                    CMJTracer.i("handleTimeout", "one item timeouted - cookie :" + item.cmdCookie);
                    // The timeout response is delivered before the entry is removed and the cookie
                    // invalidated. All three steps run under the class lock, so DeleteTimeoutItem,
                    // which takes the same lock, cannot run between them.
                    invokeTimeoutResponse(item); //handle the command timeout
                    timeoutItems.remove(i);
                    invalidateResponse(item.cmdCookie); //invalidate the later response
                    // Stopping after one removal also avoids indexing past the shrunk list, since
                    // itemsNum was read before the loop.
                    break;
                }
            }
            if(timeoutItems.size() == 0)
            {
                CMJTracer.i("handleTimeout", "has no timeoutItem now");
            }
        } else {
            return;
        }
    }

    /**
     * Removing an absent key from a HashMap does nothing, so this can be called for cookies that
     * were never validated.
     */
    public synchronized static void invalidateResponse(long cmdCookie) {

        CMJTracer.i("invalidateResponse", "cmdCookie: " + cmdCookie + ". response invalidated, the next rsp(if has) will be discarded!");
        validResponse.remove(cmdCookie);
    }

    /**
     * Maps the numeric timeout type to the callback for that command and hands it a fresh response
     * carrying TIME_OUT_ERROR_CODE and the reason "timeout". Types with no case, such as 3 or 6,
     * fall to default and deliver nothing, although handleTimeout still removes and invalidates
     * the entry.
     */
    private static void invokeTimeoutResponse(TimeoutItem timeoutItem)
    {
        CMJTracer.i("invokeTimeoutResponse", "time out type: " + timeoutItem.timeoutType);
        switch (timeoutItem.timeoutType) {
            case 0:
                RegisterResponse registerResponse = new RegisterResponse();
                registerResponse.errCode = TIME_OUT_ERROR_CODE;
                registerResponse.errReason = "timeout";
                Jucore.getInstance().getInstCallback().OnRegisterResponse(timeoutItem.cmdCookie, timeoutItem.commandTag, registerResponse);
                break;
            case 1:
                ActivationResponse actResponse = new ActivationResponse();
                actResponse.errCode = TIME_OUT_ERROR_CODE;
                actResponse.errReason = "timeout";
                Jucore.getInstance().getInstCallback().OnActivationResponse(timeoutItem.cmdCookie, timeoutItem.commandTag, actResponse);
                break;
            case 2:
                DeActiveResponse deActiveResponse = new DeActiveResponse();
                deActiveResponse.errCode = TIME_OUT_ERROR_CODE;
                deActiveResponse.errReason = "timeout";
                Jucore.getInstance().getInstCallback().OnDeActiveResponse(timeoutItem.cmdCookie, timeoutItem.commandTag, deActiveResponse);
                break;
            case 4:
                QuerySystemContactsResponse querySystemContactsResponse = new QuerySystemContactsResponse();
                querySystemContactsResponse.errCode = TIME_OUT_ERROR_CODE;
                querySystemContactsResponse.errReason = "timeout";
                Jucore.getInstance().getInstCallback().OnQuerySystemContactsResponse(timeoutItem.cmdCookie, timeoutItem.commandTag, querySystemContactsResponse);
                break;
            case 5:
                DeleteFriendsResponse deleteFriendsResponse = new DeleteFriendsResponse();
                deleteFriendsResponse.errCode = TIME_OUT_ERROR_CODE;
                deleteFriendsResponse.errReason = "timeout";
                Jucore.getInstance().getInstCallback().OnDeleteFriendsResponse(timeoutItem.cmdCookie, timeoutItem.commandTag, deleteFriendsResponse);
                break;
            case 7:
                SearchUserResponse searchUserResponse = new SearchUserResponse();
                searchUserResponse.errCode = TIME_OUT_ERROR_CODE;
                searchUserResponse.errReason = "timeout";
                Jucore.getInstance().getInstCallback().OnSearchUserResponse(timeoutItem.cmdCookie, timeoutItem.commandTag, searchUserResponse);
                break;
            case 8:
                UpdateProfileResponse updateMyProfileResponse = new UpdateProfileResponse();
                updateMyProfileResponse.errCode = TIME_OUT_ERROR_CODE;
                updateMyProfileResponse.errReason = "timeout";
                Jucore.getInstance().getInstCallback().OnUpdateMyProfileResponse(timeoutItem.cmdCookie, timeoutItem.commandTag, updateMyProfileResponse);
                break;
            case 9:
                UpdateProfileResponse updateMyHeadImageResponse = new UpdateProfileResponse();
                updateMyHeadImageResponse.errCode = TIME_OUT_ERROR_CODE;
                updateMyHeadImageResponse.errReason = "timeout";
                Jucore.getInstance().getInstCallback().OnUpdateMyHeadImageResponse(timeoutItem.cmdCookie, timeoutItem.commandTag, updateMyHeadImageResponse);
                break;
            case 10:
                AddGroupResponse addGroupResponse = new AddGroupResponse();
                addGroupResponse.errCode = TIME_OUT_ERROR_CODE;
                addGroupResponse.errReason = "timeout";
                Jucore.getInstance().getInstCallback().OnAddGroupResponse(timeoutItem.cmdCookie, timeoutItem.commandTag, addGroupResponse);
                break;
            case 11:
                DeleteGroupResponse deleteGroupResponse = new DeleteGroupResponse();
                deleteGroupResponse.errCode = TIME_OUT_ERROR_CODE;
                deleteGroupResponse.errReason = "timeout";
                Jucore.getInstance().getInstCallback().OnDeleteGroupResponse(timeoutItem.cmdCookie, timeoutItem.commandTag, deleteGroupResponse);
                break;
            case 12:
                UpdateGroupResponse updateGroupUserResponse = new UpdateGroupResponse();
                updateGroupUserResponse.errCode = TIME_OUT_ERROR_CODE;
                updateGroupUserResponse.errReason = "timeout";
                Jucore.getInstance().getInstCallback().OnUpdateGroupUsersResponse(timeoutItem.cmdCookie, timeoutItem.commandTag, updateGroupUserResponse);
                break;
            case 13:
            {
                CommonCmdResponse rsp = new CommonCmdResponse();
                rsp.errCode = TIME_OUT_ERROR_CODE;
                rsp.errReason = "timeout";
                // This callback takes an extra argument, which is filled with -1 in the timeout
                // case.
                Jucore.getInstance().getInstCallback().OnRegisterPrimaryPhoneNumberResponse(timeoutItem.cmdCookie, timeoutItem.commandTag, -1, rsp);
                break;
            }
            case 14:
            {
                CommonCmdResponse rsp = new CommonCmdResponse();
                rsp.errCode = TIME_OUT_ERROR_CODE;
                rsp.errReason = "timeout";
                Jucore.getInstance().getInstCallback().OnActivatePrimaryPhoneNumberResponse(timeoutItem.cmdCookie, timeoutItem.commandTag, rsp);
                break;
            }
            case 15:
            {
                ClientConnectedIndication clientConnectedIndication = new ClientConnectedIndication();
                clientConnectedIndication.result = TIME_OUT_ERROR_CODE;
                // The connection indication carries no cookie or tag; only its result field is set
                // to the timeout code.
                Jucore.getInstance().getInstCallback().OnClientConnected(clientConnectedIndication);
                break;
            }
            case 16:
            {
                UpdateProfileResponse rspMsg = new UpdateProfileResponse();
                rspMsg.errReason = "timeout";
                rspMsg.errCode = TIME_OUT_ERROR_CODE;
                Jucore.getInstance().getInstCallback().OnDeleteMyHeadImageResponse(timeoutItem.cmdCookie, timeoutItem.commandTag, rspMsg);
                break;
            }
            case 18:
            {
                CommonCmdResponse rspMsg = new CommonCmdResponse();
                rspMsg.errReason = "timeout";
                rspMsg.errCode = TIME_OUT_ERROR_CODE;
                // -1L fills the extra argument of OnQuitGroupResponse, as in case 13.
                Jucore.getInstance().getInstCallback().OnQuitGroupResponse(timeoutItem.cmdCookie, timeoutItem.commandTag, -1L, rspMsg);
                break;
            }
            case 17:
            {
                UpdateGroupResponse rspMsg = new UpdateGroupResponse();
                rspMsg.errReason = "timeout";
                rspMsg.errCode = TIME_OUT_ERROR_CODE;
                Jucore.getInstance().getInstCallback().OnUpdateGroupNameResponse(timeoutItem.cmdCookie, timeoutItem.commandTag, rspMsg);
                break;
            }
            case 1000:
                // uploader timeout
                Jucore.getInstance().getUploaderCallback().OnCreateObject(TIME_OUT_ERROR_CODE, 0L);
                break;
            default:
                break;
        }
    }

    /**
     * Convenience form that uses the fixed 15-second wait.
     */
    public static void AddTimeoutItem(int timeoutType, long cmdCookie, int ptTag)
    {
        AddTimeoutItem(timeoutType, TIME_OUT_MILLISECOND, cmdCookie, ptTag);
    }

    /**
     * Returns true while the cookie is registered, that is, after AddTimeoutItem and before
     * DeleteTimeoutItem or expiry; a cookie that was never added also yields false.
     */
    public synchronized static boolean isValidResponse(long cmdCookie) {
        Integer identityFlag = validResponse.get(cmdCookie);
        if(identityFlag != null) {
            CMJTracer.i("checkValidResponse", "cmdCookie: " + cmdCookie + ". this jucore response is OK!");
            return true;
        }
        else {
            CMJTracer.i("checkValidResponse", "cmdCookie: " + cmdCookie+ ". this jucore response is already time out, will be discarded!");
            return false;
        }

    }

    //add a valid identity
    public synchronized static void validateResponse(int timeoutType, long cmdCookie) {
        CMJTracer.i("validateResponse", "cmdCookie: " + cmdCookie+ ". wait this jucore response for 15s, then invalidate it!");
        // put overwrites any earlier entry for the same cookie, so a cookie is stored at most once
        // however many times it is added.
        validResponse.put(cmdCookie, timeoutType);
    }
}
