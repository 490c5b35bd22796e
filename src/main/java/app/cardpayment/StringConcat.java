/*
 * Joins two strings through a StringBuilder.
 */
package app.cardpayment;

public final class StringConcat {

    /**
     * A null left throws NullPointerException; a null right is appended as the text null.
     */
    public static String concat(String left, String right) {
        return new StringBuilder(left).append(right).toString();
    }

}
