package com.meldelix.toybox.utils;

public class ValidationUtils {
    public static boolean isValidEmailAddress(String emailAddress) {
        //if the e-mail address is null, it is not a valid address
        if (emailAddress == null) {
            return false;
        }

        //create a few local variables to store the location of certain characters that we're interested in
        int indexOfAtSign = -1;
        int indexOfDot = -1;

        //get the length of the e-mail address
        int length = emailAddress.length();

        //if the length is too short or too long, the e-mail is not valid
        if (length < 6 || length > 100) {
            return false;
        }

        //get the location of the @ sign
        indexOfAtSign = emailAddress.indexOf("@");

        //if there is an @ sign
        if (indexOfAtSign >= 0 && indexOfAtSign < length) {
            //get the location of the first . after the @ sign
            indexOfDot = emailAddress.substring(indexOfAtSign, length).indexOf(".");
        }

        //if the e-mail address has no...
        if (//@ sign
        indexOfAtSign == -1 || //@ sign in the proper spot
         indexOfAtSign < 1 || //at least 5 characters after the @ sign
         (length - indexOfAtSign) < 5 || //dot that appears after the @ sign
         indexOfDot == -1 || //dot at least 2 characters after the @ sign
         indexOfDot < 2 || //enough characters after the dot
        (length - indexOfDot) < 3) {
            return false;
        }
        return true;
    }

    public static String stripPhoneNumber(String phoneNumber) {
        // Removes parentheses, hyphens, plus signs, dots and all whitespace, leaving any other
        // characters in place. A null argument throws NullPointerException.
        phoneNumber = phoneNumber.replaceAll("\\(|\\)|\\-|\\+|\\.|\\s", "");
        return phoneNumber;
    }
}
