/*
 * Builds a map from translation keys to localized texts by looking up each resource name in
 * resourceKeys at run time, by name, within the context's package. Entries whose string is
 * missing, blank or fails to load are left out, so the result holds only keys with usable text.
 * The object keeps no state between calls. Each call reads the resources again, so the texts
 * follow the Context's configuration at the time of the call.
 */
package app.device

import android.content.Context
import app.text.util.Logger

/**
 * A singleton with a fixed name-to-key table, so callers need no instance and no setup before
 * calling loadTranslations.
 */
object TranslationLoader {
    // Maps Android string resource names to the Beacon translation keys
    private val resourceKeys = mapOf(
        "hs_beacon_suggested_for_you" to "suggestedForYou",
        "hs_beacon_get_in_touch" to "getInTouch",
        "hs_beacon_search" to "searchLabel",
        "hs_beacon_try_again" to "tryAgain",
        "hs_beacon_default_message_error" to "defaultMessageErrorText",
        "hs_beacon_beacon_button_close" to "beaconButtonClose",
        "hs_beacon_beacon_button_chat_minimize" to "beaconButtonChatMinimize",
        "hs_beacon_beacon_button_chat_open" to "beaconButtonChatOpen",
        "hs_beacon_answer" to "answer",
        "hs_beacon_ask" to "ask",
        "hs_beacon_message_button" to "messageButtonLabel",
        "hs_beacon_no_time_to_wait" to "noTimeToWaitAround",
        "hs_beacon_chat_button" to "chatButtonLabel",
        "hs_beacon_chat_button_description" to "chatButtonDescription",
        "hs_beacon_were_here_to_help" to "wereHereToHelp",
        "hs_beacon_what_method_works" to "whatMethodWorks",
        "hs_beacon_previous_messages" to "previousMessages",
        "hs_beacon_cant_find_any_articles" to "cantFindAnswer",
        "hs_beacon_related_articles" to "relatedArticles",
        "hs_beacon_nothing_found" to "nothingFound",
        "hs_beacon_docs_search_empty" to "docsSearchEmptyText",
        "hs_beacon_try_broader_term" to "tryBroaderTerm",
        "hs_beacon_docs_article_error" to "docsArticleErrorText",
        "hs_beacon_docs_search_error" to "docsSearchErrorText",
        "hs_beacon_escalation_question_feedback" to "escalationQuestionFeedback",
        "hs_beacon_escalation_question_feedback_no" to "escalationQuestionFeedbackNo",
        "hs_beacon_escalation_question_feedback_yes" to "escalationQuestionFeedbackYes",
        "hs_beacon_escalation_search_text" to "escalationSearchText",
        "hs_beacon_escalation_search_title" to "escalationSearchTitle",
        "hs_beacon_escalation_talk_text" to "escalationTalkText",
        "hs_beacon_escalation_talk_title" to "escalationTalkTitle",
        "hs_beacon_escalation_thanks_feedback" to "escalationThanksFeedback",
        "hs_beacon_escalation_what_next" to "escalationWhatNext",
        "hs_beacon_send_a_message_title" to "sendAMessage",
        "hs_beacon_first_a_few_questions" to "firstAFewQuestions",
        "hs_beacon_what_help_with" to "howCanWeHelp",
        "hs_beacon_response_time" to "responseTime",
        "hs_beacon_history" to "history",
        "hs_beacon_upload_image" to "uploadAnImage",
        "hs_beacon_add_attachment" to "attachAFile",
        "hs_beacon_continue_writing" to "continueEditing",
        "hs_beacon_last_updated" to "lastUpdated",
        "hs_beacon_you" to "you",
        "hs_beacon_name" to "nameLabel",
        "hs_beacon_subject" to "subjectLabel",
        "hs_beacon_email_address" to "emailLabel",
        "hs_beacon_message" to "messageLabel",
        "hs_beacon_send" to "messageSubmitLabel",
        "hs_beacon_next" to "next",
        "hs_beacon_we_are_on_it" to "weAreOnIt",
        "hs_beacon_message_confirmation" to "messageConfirmationText",
        "hs_beacon_view_and_update" to "viewAndUpdateMessage",
        "hs_beacon_error_field_required" to "mayNotBeEmpty",
        "hs_beacon_custom_fields_validation" to "customFieldsValidationLabel",
        "hs_beacon_email_not_valid" to "emailValidationLabel",
        "hs_beacon_attachment_error" to "attachmentErrorText",
        "hs_beacon_attachment_size_error" to "attachmentSizeErrorText",
        "hs_beacon_reply" to "addReply",
        "hs_beacon_add_your_message_here" to "addYourMessageHere",
        "hs_beacon_send_message" to "sendMessage",
        "hs_beacon_received" to "received",
        "hs_beacon_waiting_answer" to "waitingForAnAnswer",
        "hs_beacon_previous_message_error" to "previousMessageErrorText",
        "hs_beacon_just_now" to "justNow",
        "hs_beacon_chat_heading" to "chatHeadingTitle",
        "hs_beacon_chat_sub_label" to "chatHeadingSublabel",
        "hs_beacon_chat_end_callout_heading" to "chatEndCalloutHeading",
        "hs_beacon_chat_end_callout_message" to "chatEndCalloutMessage",
        "hs_beacon_chat_end_callout_link" to "chatEndCalloutLink",
        "hs_beacon_chat_end_unassigned_heading" to "chatEndUnassignedCalloutHeading",
        "hs_beacon_chat_end_unassigned_message" to "chatEndUnassignedCalloutMessage",
        "hs_beacon_chat_end_waiting_heading" to "chatEndWaitingCustomerHeading",
        "hs_beacon_chat_end_waiting_message" to "chatEndWaitingCustomerMessage",
        "hs_beacon_ending" to "ending",
        "hs_beacon_chat_end" to "endChat",
        "hs_beacon_chat_ended" to "chatEnded",
        "hs_beacon_chat_connected" to "chatConnected",
        "hs_beacon_chatbot_name" to "chatbotName",
        "hs_beacon_chatbot_greet" to "chatbotGreet",
        "hs_beacon_chatbot_prompt_email" to "chatbotPromptEmail",
        "hs_beacon_chatbot_confirmation" to "chatbotConfirmationMessage",
        "hs_beacon_chatbot_generic_error" to "chatbotGenericErrorMessage",
        "hs_beacon_chatbot_inactivity_prompt" to "chatbotInactivityPrompt",
        "hs_beacon_chatbot_invalid_email" to "chatbotInvalidEmailMessage",
        "hs_beacon_chatbot_agent_disconnected" to "chatbotAgentDisconnectedMessage",
        "hs_beacon_chat_availability_change" to "chatAvailabilityChangeMessage",
        "hs_beacon_email_heading" to "emailHeading",
        "hs_beacon_email_greeting" to "emailGreeting",
        "hs_beacon_email_copy_of_discussion" to "emailCopyOfDiscussion",
        "hs_beacon_email_continue_conversation" to "emailContinueConversation",
        "hs_beacon_email_joined" to "emailJoinedLineItem",
        "hs_beacon_email_ended" to "emailEndedLineItem",
        "hs_beacon_email_you" to "emailYou",
        "hs_beacon_welcome_message" to "welcomeMessage",
    )

    /**
     * Walks resourceKeys in map order and returns translation key to text. If two resource names
     * ever map to one key, the later entry in map order overwrites the earlier one.
     */
    fun loadTranslations(context: Context): Map<String, String> {
        // Built as a mutable map but returned under the read-only Map type, so callers see only
        // reads.
        val translations = mutableMapOf<String, String>()
        val resources = context.resources
        // Every name is resolved under this package, so a string defined under another package
        // name is not found and its key stays absent.
        val packageName = context.packageName

        // Each entry is destructured into the resource name to look up and the key to store under.
        for ((resourceName, key) in resourceKeys) {
            try {
                // Looking up by name means a string that is not defined yields 0 here instead of
                // failing the build, so absent strings are simply skipped.
                val resId = resources.getIdentifier(resourceName, "string", packageName)
                // 0 is never a valid resource ID, so it marks a name with no matching string
                // resource.
                if (resId != 0) {
                    // getString resolves the text for the Context's current configuration,
                    // including its locale.
                    val text = context.getString(resId)
                    // Blank texts such as "" or "   " are dropped, so the caller sees the key as
                    // absent rather than getting empty text.
                    if (text.isNotBlank()) {
                        translations[key] = text
                    }
                }
            } catch (_: Exception) {
                // Only a fixed message is logged, without the resource name or exception. The loop
                // then continues, so one failing entry does not drop the others.
                Logger.debug(TAG, "Failed to load translation resource")
            }
        }

        // The map is empty when no name resolves to non-blank text.
        return translations
    }

    /**
     * Log tag shared by the debug messages in loadTranslations.
     */
    private const val TAG = "TranslationLoader"
}
