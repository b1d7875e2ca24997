package com.torvirix.apprec.msgs.resps;

/**
 * The reply to a profile update: the updated user's attributes, decoded from "data.user" as the
 * registration reply decodes them.
 */
public class RegisterUserUpdateResponseMsg extends RegisterUserResponseMsg
{
}
