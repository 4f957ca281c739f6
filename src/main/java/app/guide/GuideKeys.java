package app.guide;

/**
 * Setting keys, broadcast actions and in-memory flags used by the guide pages.
 */
public class GuideKeys {
    /**
     * The boolean fields live only in memory and start false in each process. The string fields
     * are setting keys or broadcast actions; renaming one orphans the values already stored under
     * it.
     */
    public static boolean              buyNumberGuideShown   = false;
    public static boolean              chatBuyNumberShown      = false;
    public static String               buyNumberJump         = "buy_number_jump";
    public static String buyNumberJumpKeypadPhoneNumber = "buy_number_jump_keypad_phone_number";
    public static String buyNumberJumpToKeypad          = "buy_number_jump_to_keypad";
    public static String msg2To1EnterBuyNumber          = "Msg_2To1_Enter_Buy_Number";
    public static String buyNumberJumpToChatChooseFriend = "buy_number_jump_to_chat_choose_Friend";
    public static String buyNumberJumpToChat             = "buy_number_jump_to_chat";
    public static boolean keypadBuyNumberShown = false;
    //jump to call
    public static String buyNumberJumpToCall = "buy_number_jump_to_call";
    public static String moreProfileGiftEnterBuyNumber = "More_Profile_Gift_Enter_Buy_Number";
    public static String clickCallKeypadAfterBuyNumber = "BroadCast_Click_Call_KeyPad_After_Buy_Number";
    public static String callKeypadEnterBuyNumber = "Call_Keypad_Enter_Buy_Number";
    public static String clickMsgChooseFriendAfterBuyNumber = "BroadCast_Click_Msg_Choose_friend_After_Buy_Number";
    public static String msgGuideEnterBuyNumber             = "Msg_Guide_Enter_Buy_Number";
    public static String callGuideEnterBuyNumber            = "Call_Guide_Enter_Buy_Number";
    public static boolean friendBuyNumberShown = false;
    public static String telviVexGuideCount = "GuidePagePrivateNumberShow3Count";
    public static String addFriendGuideOnce      = "GuidePageAddFriendOnce";
    public static String guideNone                    = "";
    //the key for the call guide flag
    public static String haveCallGuideOnce = "GuidePageHaveCallOnce";
    public static String telviVexGuideOnce = "GuidePageTelviVexOnce";
    public static String telviVexGuideEveryLogin =
            "GuidePageTelviVexEveryLoginShow";//show on every login.
    //the key for the msg guide flag
    public static String haveMsgGuideOnce = "GuidePageHaveMsgOnce";
    /**
     * In-memory mirror of haveMsgGuideOnce, set together with it by
     * GuideManager.setHaveMsgGuideShown.
     */
    public static boolean haveMsgGuideShown = false;
    public static String telviVexAfterAddFriendGuide =
            "GuidePageShowTelviVexAfterAddFriendOnce";
    public static String cloudStorageGuideOnce = "GuidePageCloudStorageOnce";
    public static String cloudStorageGuideEveryLogin = "GuidePageCloudStorageEveryLoginShow";
    //JSON array of contact labels for the guide page
    public static String recordContactsGuideJson     = "GuidePageRecordContactsPhoneNumberJsonArray";
    public static String guidePageSwitchTabAction =
            "Broadcast_Guide_Page_Switch_MainActivity_TabHost";
    public static String vaultGuideShown = "GuidePageAddedSomethingInVault";
    /**
     * In-memory mirror of haveCallGuideOnce; isHaveCallGuideShown checks this first.
     */
    public static boolean haveCallGuideShown  = false;
    public static String  msgThreeViewGuideOnce = "Guide_Page_Msg_3_View_Show_Once";
    public static String  vaultThreeViewGuideOnce = "Guide_Page_Vault_3_View_Show_Once";
    public static String  callThreeViewGuideOnce = "Guide_Page_Call_3_View_Show_Once";
    public static String  newTelviVexGuideOnce = "Guide_Page_New_Private_Number_Once";
    public static String setLockScreenAlert            = "SetLockScreenFirstAlert";
    public static String enterLockScreenAlert          = "EnterInLockScreenFirstAlert";
    public static String newCustomerGuideShowAll = "GuidePageNewCustomerShowAllActivity";
    /**
     * Where the buy-number screens were entered from, kept in guideNone: the guide pages, the
     * compose screen, or elsewhere. None of them asks for a special jump after the purchase.
     */
    public static final String SOURCE_GUIDE = "Guide_Page_Enter_Buy_Number";
    public static final String SOURCE_COMPOSE = "Compose_Enter_Buy_Number";
    public static final String SOURCE_OTHER = "Other_Enter_Buy_Number";
    /**
     * The same entry sources under the names the package screens use: keypad, choose a friend,
     * chat, call, number details.
     */
    public static String guideToKeypad = callKeypadEnterBuyNumber;
    public static String guideToChooseFriend = msg2To1EnterBuyNumber;
    public static String guideToChat = msgGuideEnterBuyNumber;
    public static String guideToCall = callGuideEnterBuyNumber;
    public static String guideToDetails = moreProfileGiftEnterBuyNumber;
    /** The message guide's shown flag and the choose-friend broadcast, as the chat screens name them. */
    public static String CHAT_GUIDE_SHOWN = haveMsgGuideOnce;
    public static String OPEN_CHOOSE_FRIEND = clickMsgChooseFriendAfterBuyNumber;
}
