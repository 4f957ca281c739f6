/*
 * Maps an integer issue code to a localized label by reading a string resource through the
 * supplied Context. Codes 0 through 16 each have their own case, and because every case breaks,
 * the order of the cases does not matter.
 */
package app.help.tips;

import android.content.Context;

import ws.cysano.burnerline.R;

public class IssueLabels {
	/**
	 * The context is read only when the code falls in 0–16, so a null context throws only for
	 * those codes.
	 */
	public String getIssueLabel(Context context, int i_Issue_label) {
		// Any code outside 0–16 skips every case, so the method returns the empty string rather
		// than null, and callers can treat an empty result as an unknown code.
		String issue_label = "";
		switch (i_Issue_label) {
		case 0:
			issue_label = context.getString(R.string.Key_6125_cannot_login);
			break;
		case 2:
			issue_label = context
					.getString(R.string.issue_connection_problem);
			break;
		case 8:
			issue_label = context.getString(R.string.issue_export_conversation);
			break;
		case 10:
			issue_label = context.getString(R.string.issue_login_another_device);
			break;
		case 3:
			issue_label = context.getString(R.string.issue_message_not_received);
			break;
		case 7:
			issue_label = context.getString(R.string.issue_message_photo_video);
			break;
		case 5:
			issue_label = context.getString(R.string.issue_no_notification);
			break;
		case 6:
			issue_label = context.getString(R.string.issue_personal_notification);
			break;
		case 1:
			issue_label = context.getString(R.string.issue_product_feedback);
			break;
		case 4:
			issue_label = context.getString(R.string.issue_self_destruct);
			break;
		case 9:
			issue_label = context.getString(R.string.issue_my_info_is_gone);
			break;
		case 14:
			issue_label = context.getString(R.string.issue_other_issue);
			break;
		case 11:
			issue_label = context.getString(R.string.issue_phone_number);
			break;
		case 13:
			issue_label = context.getString(R.string.issue_payment);
			break;
		case 12:
			issue_label = context.getString(R.string.issue_call_plan);
			break;
		case 15:
			issue_label = context.getString(R.string.Key_7060);
			break;
		case 16:
			issue_label = context.getString(R.string.key_feedback_package_problem);
			break;
		default:
			break;
		}

		return issue_label;
	}

}
