/*
 * Base for the game request operations below: a null-tolerant string comparison, a helper that
 * copies the signed-in customer's name and id from the app profile into an outgoing attribute map,
 * and base param and result types. The result carries the server's error code, message, inner code
 * and session id, and prints them in one fixed form.
 */
package com.cynonex.Common.game.operation;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvUtils.EvSDKRequest;

import java.util.Map;

public class EvGameBaseOperation extends EvSDKRequest
{
    /**
     * Two nulls count as equal and a single null as unequal, so ("a", null) gives false; otherwise
     * compareTo returns 0 exactly when the strings are equal.
     */
    public static boolean equalsNullable(String a, String b) {
        if (a == null && b == null)
            return true;
        if (a == null || b == null)
            return false;
        return a.compareTo(b) == 0;
    }

    final protected void putCustomerInfo(Map<String, String> map) {
        String cId = EvAppState.getInstance().getProfile().getCustomerId();
        String cName = EvAppState.getInstance().getProfile().getCustomer();

        // Each value is added only when it is non-null, so a profile without a customer leaves
        // that key out of the map.
        if (cName != null)
            map.put("customer", cName);
        if (cId != null)
            map.put("customerid", cId);
    }

    /********************************** Param class Definition *********************************/
    public static class EvGameBaseParam extends OperationParam
    {
    }

    /********************************** Result class Definition *********************************/
    public static class EvGameBaseResult extends OperationResult
    {
        public int errorCode = 0;
        public String errorMsg = null;
        public String innerErrorCode = null;
        public String sessionId;

        @Override
        public String toString() {
            // With an empty extraInfo this gives, for example, "<Failed (3, timeout) >"; a null
            // errorMsg prints as "null".
            String r = "";
            r += "<";
            r += resultType.toString();
            r += " (";
            r += String.valueOf(errorCode);
            r += ", ";
            r += errorMsg;
            r += ") ";
            r += extraInfo();
            r += ">";
            return r;
        }

        protected String extraInfo() {
            return "";
        }
    }
}
