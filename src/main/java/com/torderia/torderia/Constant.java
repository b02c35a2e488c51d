/*
 * Holds package-visible static strings that other classes read by name; none is final, so any
 * class in the package can reassign them at runtime.
 */
package com.torderia.torderia;

public class Constant {
	static String collectionName = "center";
	static String cellNibName = "MessageCell";
	static String cellIdentifier = "ReusableCell";
	static String mainGroupTitle = "All";
	static String mainGroupName = "Accueil";
	static String toID = "toID";
	static String senderID = "senderID";
	static String senderName = "senderName";
	static String toName = "toName";
	static String messageID = "messageID";
	static String dateField = "date";
	static String bodyField = "body";
	static String placeHolder = "Message for";
	static String placeHolderSending = "Sending...";

	static String chatPassword = "CHAT_PASSWORD_PLACEHOLDER";
}
